/*
 * Shows one content source: a featured image, an optional preview image, a name and an HTML
 * description. newInstance stores the navigation item in the fragment arguments. onCreate sets the
 * toolbar title from that item, builds the view model, starts loading by the item's resource id
 * and installs an empty options menu. onCreateView binds the views and subscribes onUpdateData,
 * which stores each delivered asset and fills the views from it. Loading starts in onCreate, so
 * data can be ready before any view exists; the subscription made in onCreateView is what carries
 * it to the views.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;

import com.bumptech.glide.Glide;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.ContentSourceAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.ContentWebView;
import com.qualadex.android.viewmodel.ContentSourceViewModel;

public class ContentSourceFragment extends BaseFragment {
    // -------------------------------------------------------------------------------------------------
    // VARIABLES
    // -------------------------------------------------------------------------------------------------
    private ContentSourceAsset mContentSourceAsset;
    private ContentSourceViewModel mContentSourceViewModel;

    private ImageView mFeaturedAttachmentView;
    private View mPreviewAttachmentHolderView;
    private ImageView mPreviewAttachmentView;
    private TextView mNameView;
    private ContentWebView mDescriptionHtmlView;

    // -------------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    // -------------------------------------------------------------------------------------------------
    public static ContentSourceFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        // Packs the navigation item into a fresh Bundle under "key_navigation_item_asset" and
        // attaches it with setArguments, so the item is kept when the system recreates the
        // fragment from its arguments.
        Debug.v("navigationItemAsset: %s", navigationItemAsset);
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);

        ContentSourceFragment contentSourceFragment = new ContentSourceFragment();
        contentSourceFragment.setArguments(args);
        return contentSourceFragment;
    }

    // -------------------------------------------------------------------------------------------------
    // MEMBER METHODS (ViewModel Callback)
    // -------------------------------------------------------------------------------------------------
    private void onUpdateData(ContentSourceAsset data) {
        // Views are touched directly here, so this must only run once onCreateView has bound them;
        // the observer is tied to the view lifecycle, so a re-inflated view gets the data again.
        mContentSourceAsset = data;
        Debug.v("contentSource: %s", mContentSourceAsset);

        // A null asset changes nothing on screen, so whatever was shown last stays visible.
        if (mContentSourceAsset != null) {
            if (!TextUtils.isEmpty(mContentSourceAsset.getFeaturedAttachmentUrl())) {
                mFeaturedAttachmentView.setVisibility(View.VISIBLE);
                // Clearing the drawable first keeps a previously shown image from lingering while
                // Glide fetches the new URL.
                mFeaturedAttachmentView.setImageResource(0);
                Glide.with(activityContext).load(mContentSourceAsset.getFeaturedAttachmentUrl()).into(mFeaturedAttachmentView);
            } else {
                // A null or empty URL hides the view with GONE, so it takes no space in the
                // layout.
                mFeaturedAttachmentView.setVisibility(View.GONE);
            }
            // For the preview, the whole holder is shown or hidden, not just the image inside it.
            if (!TextUtils.isEmpty(mContentSourceAsset.getPreviewAttachmentUrl())) {
                mPreviewAttachmentHolderView.setVisibility(View.VISIBLE);
                mPreviewAttachmentView.setImageResource(0);
                Glide.with(activityContext).load(mContentSourceAsset.getPreviewAttachmentUrl()).into(mPreviewAttachmentView);
            } else {
                mPreviewAttachmentHolderView.setVisibility(View.GONE);
            }
            mNameView.setText(mContentSourceAsset.getName());
            mDescriptionHtmlView.setContent(null, mContentSourceAsset.getDescriptionHtml());
        }
    }

    // -------------------------------------------------------------------------------------------------
    // MEMBER METHODS (Events override)
    // -------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        setToolbarTitle(navigationItemAsset.getName());

        // The view model comes straight from its factory's create call, with the repository passed
        // in through creation extras, rather than from a ViewModelProvider.
        mContentSourceViewModel = ContentSourceViewModel.getFactory().create(ContentSourceViewModel.class,
                ContentSourceViewModel.creationExtras(new ContentSourceViewModel.RepositoryImpl()));
        // Loading starts before the layout is inflated; onCreateView observes the data once the
        // views exist.
        mContentSourceViewModel.loadData(activityContext, navigationItemAsset.getResourceId());

        // Installs an empty menu: onCreateMenu clears whatever items are present, and returning
        // false leaves every selection to other handlers. Registering with this fragment as
        // lifecycle owner removes the provider when the fragment is destroyed.
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menu.clear();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return false;
            }
        };
        requireActivity().addMenuProvider(menuProvider, this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        Debug.v();
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mainView = layoutInflater.inflate(R.layout.fragment_content_source, viewGroup, false);

        mFeaturedAttachmentView = mainView.findViewById(R.id.featured_attachment);
        mPreviewAttachmentView = mainView.findViewById(R.id.preview_attachment);
        mPreviewAttachmentHolderView = mainView.findViewById(R.id.preview_attachment_holder);
        mNameView = mainView.findViewById(R.id.name);
        mDescriptionHtmlView = mainView.findViewById(R.id.description_html);
        mContentSourceViewModel.getData().observe(getViewLifecycleOwner(), this::onUpdateData);

        return mainView;
    }
}
