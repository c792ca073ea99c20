package com.qualadex.android.fragment;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.adapter.FlashcardAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.ui.AssetTrayResizableHolderLayout;

import java.util.HashMap;

public abstract class BaseFlashcardFragment extends SuperFlashcardFragment
{
    public static final String KEY_FLASHCARD_META_DATA = "key_flashcard_meta_data";

    protected int mIndex;
    protected int mSize;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLinearLayoutManager;
    protected FlashcardAdapter mFlashcardAdapter;
    private RecyclerView.AdapterDataObserver mAdapterObserver;

    /*
     * Lifecycle methods
     */

    @Override
    public void onPause()
    {
        super.onPause();
        // The observer is assigned in onCreate, so it is normally set by the time onPause or
        // onResume runs.
        if (mAdapterObserver != null)
        {
            mFlashcardAdapter.unregisterAdapterDataObserver(mAdapterObserver);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mAdapterObserver != null)
        {
            // Registering in onResume pairs with unregistering in onPause, so the observer is
            // never registered twice on the adapter.
            mFlashcardAdapter.registerAdapterDataObserver(mAdapterObserver);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Debug.v();

        View holderView = mainView.findViewById(R.id.asset_tray_holder);

        // Reset resizable holder height for orientation change.
        if (holderView instanceof AssetTrayResizableHolderLayout)
        {
            ((AssetTrayResizableHolderLayout) holderView).resetHeight();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Save arguments into member variables.
        Bundle extras = getArguments();
        if (extras != null)
        {
            // Both values stay 0 when no arguments are set or the keys are missing.
            mIndex = extras.getInt("key_index");
            mSize = extras.getInt("key_size");
        }

        // Create an adapter data observer for certain data changes.
        mAdapterObserver = new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount)
            {
                // Calculate expected item view type at the positionStart.
                int viewType = mFlashcardAdapter.getItemViewType(positionStart);

                // For these inserted item types, scroll to the inserted item.
                if (viewType == FlashcardAdapter.TYPE_ANSWER || viewType == FlashcardAdapter.TYPE_LEGEND)
                {
                    scrollToPosition(positionStart);
                }
            }
        };
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Debug.v();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Detach the adapter from the recycler view.
        if (mRecyclerView != null)
        {
            // Clearing the adapter lets the recycler view be torn down while the adapter itself
            // stays with the fragment.
            mRecyclerView.setAdapter(null);
        }
    }

    @Override
    public void onFlashcardUpdated()
    {
        if (mFlashcardAsset != null)
        {
            mFlashcardAdapter.updateFlashcard(mFlashcardAsset);
        }
    }

    @Override
    public void onCategoryUpdated()
    {
        if (mCategoryAsset != null)
        {
            mFlashcardAdapter.updateCategory(mCategoryAsset);
        }
    }

    /*
     * Public methods
     */

    public void updateFlashcardStats(@NonNull FlashcardMetaDataAsset flashcardMetaData)
    {
        Debug.v();

        if (mRecyclerView != null)
        {
            mFlashcardAdapter.updateFlashcardStats(mRecyclerView, flashcardMetaData);
        }
    }

    @Override
    public void onClick(View v)
    {
        Debug.v();
        Fragment parentFragment = this.getParentFragment();

        int id = v.getId();
        // These casts assume the parent fragment is a QuestionContainerFragment. Any other parent
        // throws ClassCastException.
        if (id == R.id.btn_previous)
        {
            Debug.v("Click Previous");
            ((QuestionContainerFragment) parentFragment).previousModel();
        }
        else if (id == R.id.btn_next)
        {
            Debug.v("Click Next");
            ((QuestionContainerFragment) parentFragment).nextModel();
        }
    }

    public void scrollToPosition(int position)
    {
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(activityContext)
        {
            @Override
            public int calculateDyToMakeVisible(View view, int snapPreference)
            {
                // Get the normal calculated smooth scroll value.
                int dy = super.calculateDyToMakeVisible(view, snapPreference);

                // Next add an extra scroll distance based on the following rules:
                //   1. If scrolling up, scroll a further distance equal to the height of the button bar.
                //   2. If scrolling down, scroll further by how much the view's bottom overlaps the button bar.

                // Find the button bar (know buttons if present, otherwise navigation buttons).
                int extraScroll = 0;
                View buttonBarView = mainView.findViewById(R.id.navigation_buttons);
                View knowButtonsView = mainView.findViewById(R.id.know_buttons);
                // The know buttons take precedence when both views exist. When neither exists, dy
                // is returned unchanged.
                if(knowButtonsView != null)
                {
                    buttonBarView = knowButtonsView;
                }
                if (buttonBarView != null)
                {
                    // If scrolling up, scroll past the view by the height of the button bar.
                    if (dy < 0)
                    {
                        // A negative dy scrolls toward earlier content. Subtracting the bar height
                        // makes that scroll go one bar height further.
                        extraScroll = -buttonBarView.getHeight();
                    }
                    // Otherwise, if scrolling down, scroll past the view by its overlap with the button bar.
                    else
                    {
                        // Scrolling down: diff is how far the view's bottom reaches below the
                        // bar's top. For example, a view at y=900 with height 300 over a bar at
                        // y=1100 gives diff=100, so 100px more is scrolled and the view ends above
                        // the bar.
                        float diff = view.getY() + view.getHeight() - buttonBarView.getY();
                        if(diff > 0)
                        {
                            // Adding a negative value to dy moves the view further up. When diff
                            // is zero or less, the view already ends above the bar and no extra
                            // distance is added.
                            extraScroll = (int) -diff;
                        }
                    }
                }

                return dy + extraScroll;
            }
        };
        smoothScroller.setTargetPosition(position);
        mLinearLayoutManager.startSmoothScroll(smoothScroller);
    }

    public void setupAssetTray(int groupingId)
    {
        Debug.v("groupingId: %d", groupingId);

        // If there is a valid grouping id, init the asset tray.
        if (groupingId > 0)
        {
            // Get the asset tray holder view.
            View holderView = mainView.findViewById(R.id.asset_tray_holder);

            // Only set up the tray if we find the view, and the fragment doesn't already exist in the child fragment manager.
            if (holderView instanceof AssetTrayResizableHolderLayout && getChildFragmentManager().findFragmentById(R.id.asset_tray_fragment_container) == null)
            {
                // Initialize the asset tray passing the grouping id.
                final AssetTrayFragment assetTrayFragment = AssetTrayFragment.newInstance(groupingId);

                getChildFragmentManager()
                        .beginTransaction()
                        .add(R.id.asset_tray_fragment_container, assetTrayFragment)
                        .commitAllowingStateLoss();

                holderView.setVisibility(View.VISIBLE);

                Resources resources = getResources();
                int minHeight = resources.getDimensionPixelSize(R.dimen.asset_tray_height_min);
                int bottomBarHeight = resources.getDimensionPixelSize(R.dimen.navigation_bar_height);
                // The bottom padding is the part of the minimum tray height that reaches above the
                // navigation bar. This keeps the last list items from staying under the tray.
                int padding = minHeight - bottomBarHeight;
                mRecyclerView.setPadding(
                        mRecyclerView.getPaddingLeft(),
                        mRecyclerView.getPaddingTop(),
                        mRecyclerView.getPaddingRight(),
                        padding
                );

                // Build the properties map.
                final HashMap<String, String> properties = new HashMap<>();
                properties.put(activityContext.getString(R.string.property_asset_id), String.valueOf(groupingId));
                if (mFlashcardAsset != null)
                {
                    properties.put(activityContext.getString(R.string.property_parent_asset_id), String.valueOf(mFlashcardAsset.getId()));
                    properties.put(activityContext.getString(R.string.property_parent_asset_type), String.valueOf(mFlashcardAsset.getType()));
                    properties.put(activityContext.getString(R.string.property_parent_category_id), String.valueOf(mFlashcardAsset.getCategoryId()));
                }

                // When the asset tray is resized, opened or closed, track an event.
                ((AssetTrayResizableHolderLayout) holderView).setOnResizeNotification(new AssetTrayResizableHolderLayout.ResizeNotification()
                {
                    @Override
                    public void onResize(int startSize)
                    {
                        Debug.v("AssetTray onResize: %d", startSize);

                        // Put the resize dimension in property, track event.
                        properties.put(activityContext.getString(R.string.property_asset_tray_size), String.valueOf(startSize));
                        Analytics.trackEvent(activityContext.getString(R.string.event_resized_asset_tray), properties);
                    }

                    @Override
                    public void onClose()
                    {
                        Debug.v("AssetTray onClose");
                        assetTrayFragment.setOpened(false);
                        properties.put(activityContext.getString(R.string.property_asset_tray_size), String.valueOf(0));
                        Analytics.trackEvent(activityContext.getString(R.string.event_closed_asset_tray), properties);
                    }

                    @Override
                    public void onOpen()
                    {
                        Debug.v("AssetTray onOpen");
                        assetTrayFragment.setOpened(true);
                        properties.put(activityContext.getString(R.string.property_asset_tray_size), String.valueOf(0));
                        Analytics.trackEvent(activityContext.getString(R.string.event_viewed_asset_tray), properties);
                    }
                });

                // When the user selects a tab in the asset tray, notify the holder.
                assetTrayFragment.setUserTabSelectedNotification(() -> {
                    Debug.v("AssetTray onTabSelected");
                    ((AssetTrayResizableHolderLayout) holderView).tabSelected(false);
                });

                // Make asset tray bigger for rate limited users
                if (RateLimitHelper.getRateLimitEnabled()
                        && RateLimitHelper.isRateLimitedDestination(navigationItemAsset.getNavigationDestination()))
                {
                    // Opening is posted so it runs after the holder has been laid out.
                    holderView.post(() -> {
                        ((AssetTrayResizableHolderLayout) holderView).popOpenAssetTray(getResources().getDimensionPixelSize(R.dimen.rate_limit_extra_asset_tray));
                    });
                }
            }
        }
    }

}
