/*
 * Provides an abstract base for pager fragments that show one flashcard. It loads the flashcard,
 * its category and its bookmark state through three view models, and passes each update to
 * subclasses or to the options menu. In onCreate the flashcard load is set up first, and the
 * category and bookmark loads then read the category id from mAsset cast to FlashcardAsset. Each
 * observer stores the new value in a field before reacting, so the menu callbacks and helpers all
 * read that shared state. A menu provider, active only while resumed, redraws the importance item
 * from mBookmarkState and sends the importance, expert and share actions to private helpers.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.ItemDeliveryHelper;
import com.qualadex.android.R;
import com.qualadex.android.ShareHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.BookmarkState;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardShareData;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.sync.SyncUserService;
import com.qualadex.android.viewmodel.BookmarkStateViewModel;
import com.qualadex.android.viewmodel.CategoryAssetViewModel;
import com.qualadex.android.viewmodel.FlashcardAssetViewModel;

import java.util.Locale;

public abstract class FlashcardContainerFragment extends BasePagerFragment {

    /**
     * Bundle key under which the navigation item's extra bundle carries the share data; when no
     * value is stored there, the share menu item is hidden and disabled.
     */
    public static final String KEY_FLASHCARD_SHARE_DATA = "key_flaschard_share_data";

    /**
     * Tip timings in milliseconds: 5500 ms is 5.5 seconds and 2000 ms is 2 seconds.
     */
    public static final long TIP_DELAY_HIDE_TIME = 5500L;
    public static final long TIP_DELAY_SHOW_TIME = 2000L;

    protected boolean mFlipped;

    /**
     * Method references bound to showTip and hideTip, kept as fields so the same Runnable instance
     * can be posted to mHandler and later removed with removeCallbacks, which matches by instance.
     */
    protected Runnable mRunnableShowTip = this::showTip;
    protected Runnable mRunnableHideTip = this::hideTip;
    /**
     * Created in onCreate with the no-argument constructor, which binds it to the Looper of the
     * calling thread, the main thread for a fragment callback.
     */
    protected Handler mHandler;

    // FlashcardContainerFragment needs the status of the flashcard
    protected FlashcardStatus mFlashcardStatus;

    /**
     * Read from the navigation item's extras in onCreate and may be null, in which case
     * onCreateMenu hides the share action.
     */
    protected FlashcardShareData mFlashcardShareData;

    /**
     * Set by the category observer; it stays null for quiz-grouping destinations, where no
     * category view model is created, so updateCategoryTitle never sets a title there.
     */
    protected CategoryAsset mCategoryAsset;

    /**
     * Null until the first bookmark load arrives; while null, updateFavoriteMenuItem leaves the
     * importance item unchanged.
     */
    protected BookmarkState mBookmarkState;

    FlashcardAssetViewModel mFlashcardAssetViewModel;

    CategoryAssetViewModel mCategoryAssetViewModel;

    /**
     * Created only when the destination is not the learning-module asset, and null otherwise.
     */
    BookmarkStateViewModel mBookmarkStateViewModel;

    //---------------------------------------------
    // Methods
    //---------------------------------------------

    // ---------------------
    // Lifecycle Methods
    // ---------------------

    public static void resetFlashcard(@NonNull Context context,
                                      @NonNull FlashcardAsset flashcardAsset,
                                      boolean save) {
        // Needs no fragment instance; only the save flag varies, while the other flag passed to
        // AssetHelper is fixed at false.
        Debug.v("save: %b", save);
        AssetHelper.resetFlashcardState(context, flashcardAsset, false, save);
    }

    /**
     * Builds state in a set order: handler and share data first, then the flashcard view model
     * that loadFlashcard needs, then the category and bookmark view models, which read the
     * category id from mAsset, and last the menu provider and the item-delivery analytics
     * property.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // --------------------------------------
        // Members
        // --------------------------------------

        // Create all members
        mHandler = new Handler();
        // Used later by updateFlashcardStatus to turn a numeric status into the string stored as
        // an analytics property.
        mFlashcardStatus = FlashcardStatus.getInstance(activityContext);
        mFlashcardShareData = navigationItemAsset.getExtraBundle().getParcelable(KEY_FLASHCARD_SHARE_DATA);

        // Built straight from the factory rather than through ViewModelProvider, so the instance
        // is not kept in the fragment's ViewModelStore and a new one is made on each onCreate.
        mFlashcardAssetViewModel = FlashcardAssetViewModel.getFactory().create(FlashcardAssetViewModel.class,
                FlashcardAssetViewModel.creationExtras(new FlashcardAssetViewModel.RepositoryImpl()));
        // The observer is tied to this fragment's lifecycle, and each new FlashcardAsset replaces
        // mAsset before subclasses hear of it through onFlashcardUpdated.
        mFlashcardAssetViewModel.getData().observe(this, flashcardAsset -> {
            this.mAsset = flashcardAsset;
            onFlashcardUpdated();
        });

        // Runs after the observer is registered, so the loaded flashcard reaches
        // onFlashcardUpdated.
        loadFlashcard();

        // --------------------------------------
        // CategoryAsset
        // --------------------------------------

        if (!NavigationDestination.isQuizGrouping(navigationItemAsset.getNavigationDestination())) {
            // Skipped for quiz-grouping destinations; unlike the other two view models, this one
            // comes from ViewModelProvider and so is retained across configuration changes.
            mCategoryAssetViewModel = new ViewModelProvider(this).get(CategoryAssetViewModel.class);
            // setArguments runs before loadData so that the load knows the navigation item and the
            // category id of the current mAsset.
            mCategoryAssetViewModel.setArguments(navigationItemAsset, ((FlashcardAsset) mAsset).getCategoryId());
            mCategoryAssetViewModel.getData().observe(this, categoryAsset -> {
                this.mCategoryAsset = categoryAsset;
                onCategoryUpdated();
            });
            mCategoryAssetViewModel.loadData(activityContext);
        }

        // The learning-module destination gets no bookmark tracking, so mBookmarkStateViewModel
        // and mBookmarkState stay null there.
        if (!"internal_learning_module_asset".equals(navigationItemAsset.getNavigationDestination())) {
            mBookmarkStateViewModel = BookmarkStateViewModel.getFactory().create(BookmarkStateViewModel.class,
                    BookmarkStateViewModel.creationExtras(new BookmarkStateViewModel.RepositoryImpl()));
            // Each new bookmark state invalidates the options menu, which makes onCreateMenu run
            // again and redraw the importance item from mBookmarkState.
            mBookmarkStateViewModel.getData().observe(this, bookmarkState -> {
                this.mBookmarkState = bookmarkState;
                ((Activity) activityContext).invalidateOptionsMenu();
            });
            // The last argument is null here, whereas setFlashcardFavorite passes the chosen
            // favorite flag through the same call.
            mBookmarkStateViewModel.loadData(activityContext, mAsset.getId(), ((FlashcardAsset) mAsset).getCategoryId(), null);
        }

        // --------------------------------------
        // Options Menu
        // --------------------------------------

        requireActivity().addMenuProvider(new MenuProvider() {
            // Inflates nothing and only adjusts items that are already in the menu; each findItem
            // may return null when that item is absent, and the provider is registered only for
            // the RESUMED state.
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Update the favorite item (if it is being shown)
                MenuItem markImportance = menu.findItem(R.id.action_mark_importance);
                if (markImportance != null) {
                    updateFavoriteMenuItem(markImportance);
                }

                MenuItem shareMenuItem = menu.findItem(R.id.action_share);
                if (shareMenuItem != null) {
                    // Visible and enabled together, only when share data came with the navigation
                    // item.
                    shareMenuItem.setVisible(mFlashcardShareData != null);
                    shareMenuItem.setEnabled(mFlashcardShareData != null);
                }
            }

            // Returns true for the three handled ids so the event stops here; any other id returns
            // false and is left to other menu handlers.
            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                Debug.v(menuItem);

                int itemId = menuItem.getItemId();
                if (itemId == R.id.action_mark_importance) {
                    // Toggle the favorite menu item
                    toggleFavoriteMenuItem(menuItem);
                    return true;
                } else if (itemId == R.id.action_talk_to_an_expert) {
                    // Show "Talk to an Expert" activity
                    showTalkToAnExpert();
                    Analytics.trackEvent(activityContext.getString(R.string.event_improved_asset), mAnalyticsProperties);
                    return true;
                } else if (itemId == R.id.action_share) {
                    // Show the share activity
                    addAnalyticsProperty(R.string.property_source, activityContext.getString(R.string.value_question));
                    // The source property is added to mAnalyticsProperties first, so the share
                    // receives it with the other properties.
                    ShareHelper.shareFlashcard((Activity) activityContext, mFlashcardShareData, mAsset.getId(), mAnalyticsProperties);
                    return true;
                }

                return false;
            }
        }, this, Lifecycle.State.RESUMED);

        // Records the widget item-delivery flag as the string "true" or "false"; getBoolean yields
        // false when the extra is missing.
        addAnalyticsProperty(R.string.property_item_delivery,
                String.valueOf(navigationItemAsset.getExtraBundle().getBoolean("extra_start_widget_item_delivery")));
    }

    /**
     * Retries the title on every resume, because the category may have arrived while the fragment
     * was not resumed, when updateCategoryTitle skips it.
     */
    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

        updateCategoryTitle();
    }

    //---------------------------------------------
    // Methods (implementations)
    //---------------------------------------------

    public void loadFlashcard() {
        // Passes the current mAsset and destination; the result arrives through the observer set
        // in onCreate rather than as a return value, so this must only be called after onCreate
        // has created mFlashcardAssetViewModel.
        mFlashcardAssetViewModel.loadData(activityContext, (FlashcardAsset) mAsset, navigationItemAsset.getNavigationDestination(), true, true);
    }

    public void updateCategoryTitle() {
        // Sets a title only when the fragment is resumed and a category has loaded; otherwise the
        // toolbar is left as it is.
        Debug.v("visible: %b, category: %s", isResumed(), mCategoryAsset == null ? "null" : mCategoryAsset.getName());

        // Only set the toolbar title if the current fragment is visible
        if (isResumed() && mCategoryAsset != null) {
            setToolbarTitle(mCategoryAsset.getName());
        }
    }

    /**
     * A status of 0 or a null mAsset does nothing; any other value is saved, added as an analytics
     * property in its string form and, when item delivery is enabled, followed by scheduling a
     * user sync with the argument 3.
     */
    public void updateFlashcardStatus(int status) {
        Debug.v(status);

        if (mAsset != null && status != 0) {
            AssetHelper.updateFlashcardState(activityContext, (FlashcardAsset) mAsset, status, null, null, null, null);
            addAnalyticsProperty(R.string.property_asset_marked_as, mFlashcardStatus.getStatusString(status));

            if (ItemDeliveryHelper.isItemDeliveryEnabled(activityContext)) {
                SyncUserService.schedule(activityContext, 3);
            }
        }
    }

    //---------------------------------------------
    // Listeners / Callbacks
    //---------------------------------------------

    public abstract void onCategoryUpdated();

    /**
     * Called from the flashcard observer after mAsset is replaced, just as onCategoryUpdated
     * follows a new mCategoryAsset.
     */
    public abstract void onFlashcardUpdated();

    /**
     * Empty here; it runs when mRunnableShowTip runs, so any behavior comes from an override, and
     * hideTip works the same way with mRunnableHideTip.
     */
    public void showTip() {

    }

    public void hideTip() {

    }

    //---------------------------------------------
    // Helper Methods
    //---------------------------------------------

    private void setFavoriteMenuItem(MenuItem menuItem, boolean favorite) {
        // The title also holds state: a favorite gets the mark-unimportant title, which
        // toggleFavoriteMenuItem later compares against to pick the next state; the icon is
        // changed only when the drawable resolves.
        Debug.v("menuItem: %s, favorite: %b", menuItem, favorite);

        if (menuItem != null) {
            int imageResource;

            if (favorite) {
                // Set title to "Mark Unimportant"
                menuItem.setTitle(R.string.mark_unimportant);

                // Add icon
                imageResource = R.drawable.ic_action_important;
            } else {
                // Set title to "Mark Important"
                menuItem.setTitle(R.string.mark_important);

                // Add icon
                imageResource = R.drawable.ic_action_not_important;
            }

            Drawable drawable = ContextCompat.getDrawable(activityContext, imageResource);
            if (drawable != null) {
                menuItem.setIcon(drawable);
            }
        }
    }

    /**
     * Writes through the bookmark view model, whose observer then updates mBookmarkState and
     * redraws the menu; only becoming a favorite is tracked as an analytics event.
     */
    private void setFlashcardFavorite(boolean favorite) {
        Debug.v(favorite);

        if (mAsset != null) {
            mBookmarkStateViewModel.loadData(activityContext, mAsset.getId(), ((FlashcardAsset) mAsset).getCategoryId(), favorite);
            if (favorite) {
                Analytics.trackEvent(activityContext.getString(R.string.event_bookmarked_practice_question), mAnalyticsProperties);
            }
        }
    }

    /**
     * Builds an HTML body from the category path, question, id and rationale; with no mAsset,
     * content stays null and goes into the email_intro format as it is, followed by app and device
     * info.
     */
    private void showTalkToAnExpert() {
        Debug.v();

        String content = null;
        if (mAsset != null) {
            // Add category path, question, flashcard id and explanation to the email.
            String categoryPathString = Utils.generateCategoryPathString(activityContext, mCategoryAsset);
            content = String.format(Locale.getDefault(), "%s<p>%s: %s</p><p>%s: %s</p><p>%s: %s</p>",
                    categoryPathString, getString(R.string.question), ((FlashcardAsset) mAsset).getQuestion(),
                    getString(R.string.flashcard_id), mAsset.getId(), getString(R.string.explanation), ((FlashcardAsset) mAsset).getRationale());
        }

        Utils.SupportEmailIntentBuilder builder = new Utils.SupportEmailIntentBuilder((Activity) activityContext);
        builder.setBody(getString(R.string.email_intro, content) + Utils.getAppAndDeviceInfo(activityContext));
        builder.startIntent();
    }

    private void toggleFavoriteMenuItem(MenuItem menuItem) {
        Debug.v();

        // Derives the next state from the current title: mark unimportant means the card is a
        // favorite now, so favorite becomes false, and any other title makes it true. Example: a
        // title of mark_important gives true, so the item switches to mark_unimportant and the
        // bookmark is set.
        if (menuItem != null) {
            // Get the menu item's title
            String title = (String) menuItem.getTitle();

            // If it is marked as important show the marked as unimportant item
            boolean favorite = !title.equals(getString(R.string.mark_unimportant));

            // Toggle the favorite menu item
            setFavoriteMenuItem(menuItem, favorite);

            // Update the flashcard
            setFlashcardFavorite(favorite);
        }
    }

    /**
     * Does nothing until a bookmark state has arrived; a state that is not deleted counts as a
     * favorite.
     */
    private void updateFavoriteMenuItem(MenuItem menuItem) {
        Debug.v();

        if (mBookmarkState != null) {
            setFavoriteMenuItem(menuItem, !mBookmarkState.isDeleted());
        }
    }
}
