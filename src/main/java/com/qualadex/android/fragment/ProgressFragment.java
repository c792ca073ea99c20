/*
 * Shows the user's progress screen: a questions-answered chart, an overall performance view and a
 * list of categories, which can be scoped to a parent category passed in the arguments. onCreate
 * starts two view model loads whose observers store results in mCategoryInfoHolder and
 * mQuestionCounts, and those results may arrive before or after the views exist. Each observer
 * updates a view only if it is already bound, and onViewCreated replays whatever data has already
 * arrived, so neither order loses data. onResume shows a non-cancelable locked dialog unless
 * Progress is purchased or the item is unlocked, and dismissing it navigates back.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.adapter.ProgressAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.PerformanceStatsView;
import com.qualadex.android.ui.ProgressMetricsView;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.CategoriesViewModel;
import com.qualadex.android.viewmodel.UserMetricsViewModel;

import java.util.HashMap;

public class ProgressFragment extends BaseFragment {

    /**
     * Argument key for the optional parent category; a null value means the top-level progress
     * screen.
     */
    private static final String ARGS_CATEGORY_INFO = "args_category_info";

    // Views
    private PerformanceStatsView mPerformanceStatsView;
    private ProgressMetricsView mProgressMetricsView;
    private RecyclerView mRecyclerView;
    /**
     * Non-null only while the locked dialog is up; onPause dismisses and clears it so that
     * onResume can build it again.
     */
    private CustomDialogFragment mCustomDialogFragment;

    // Data
    private CategoryInfo mParentCategoryInfo;
    /**
     * Starts empty rather than null, so the size check in onViewCreated works before any metrics
     * arrive.
     */
    private HashMap<String, Integer> mQuestionCounts = new HashMap<>();
    private ProgressAdapter mAdapter;

    // View Models
    private CategoriesViewModel mCategoriesViewModel;
    private UserMetricsViewModel mUserMetricsViewModel;

    /**
     * Null until the categories load; onViewCreated reads it to tell the stats view whether data
     * is still pending.
     */
    private CategoryInfoHolder mCategoryInfoHolder;

    //---------------------------------------------
    // Methods
    //---------------------------------------------

    // ---------------------
    // Factory Methods
    // ---------------------

    public static ProgressFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                               @Nullable CategoryInfo parentCategoryInfo) {
        // Puts both values in the argument bundle, so they are restored when the fragment is
        // recreated; parentCategoryInfo may be null.
        Debug.v(parentCategoryInfo);

        ProgressFragment fragment = new ProgressFragment();

        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putParcelable(ARGS_CATEGORY_INFO, parentCategoryInfo);
        fragment.setArguments(args);

        return fragment;
    }

    // ---------------------
    // Lifecycle Methods
    // ---------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Track the event
        Analytics.trackEvent(getString(R.string.event_viewed_my_progress));

        // Pre-set the parent category
        Bundle args = getArguments();
        // The arguments come from newInstance; the null check covers a fragment created without
        // them.
        if (args != null) {
            mParentCategoryInfo = args.getParcelable(ARGS_CATEGORY_INFO);
        }

        // Create the adapter
        mAdapter = new ProgressAdapter(activityContext, navigationItemAsset, getParentFragmentManager());

        // --------------------------------------
        // Categories
        // --------------------------------------

        mCategoriesViewModel = CategoriesViewModel.getFactory().create(CategoriesViewModel.class,
                CategoriesViewModel.creationExtras(new CategoriesViewModel.RepositoryImpl()));
        // The adapter is created above, before this observer is registered, because
        // updateCategories uses it unconditionally, even before any view exists.
        mCategoriesViewModel.getData().observe(this, categoryInfoHolder -> updateCategories(categoryInfoHolder));
        mCategoriesViewModel.loadData(activityContext, navigationItemAsset, false,
                "flashcard_categories", "flashcards", "flashcard_quickstart");

        // --------------------------------------
        // User Metrics
        // --------------------------------------

        mUserMetricsViewModel = new ViewModelProvider(this).get(UserMetricsViewModel.class);
        // Question counts may also arrive before the chart view is bound, in which case
        // updateStats only stores them.
        mUserMetricsViewModel.getData().observe(this, userMetrics -> updateStats(userMetrics));
        mUserMetricsViewModel.loadData(activityContext);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_progress, container, false);
        return mainView;
    }

    @Override
    public void onPause() {
        // Clearing the field lets onResume rebuild and show the dialog on the next resume if the
        // screen is still locked.
        super.onPause();
        Debug.v();

        // Clean up the custom dialog
        if (mCustomDialogFragment != null) {
            mCustomDialogFragment.dismiss();
            mCustomDialogFragment = null;
        }
    }

    /**
     * Checks the lock on every resume: the dialog is built only when none is showing, the
     * purchased features lack Progress and the navigation item is not flagged unlocked, with
     * getBoolean giving false for a missing flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

        // --------------------------------------
        // Custom Dialog
        // --------------------------------------

        if (mCustomDialogFragment == null &&
                !PurchaseOrderHelper.getInstance(activityContext).getPurchaseData().purchasedFeatures.contains("Progress") &&
                !navigationItemAsset.getExtraBundle().getBoolean("key_extra_item_unlocked")) {
            // Prepare the performance "Locked" dialog
            mCustomDialogFragment = new CustomDialogFragment.Builder(activityContext)
                    .setIcon(R.drawable.ic_daily_progress)
                    .setIconHeight(R.dimen.dialog_ic_daily_progress_height)
                    .setTitle(R.string.ready_for_your_exam)
                    .setSubTitle(R.string.start_a_free_trial_to_unlock_performance)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.start_your_free_trial), (dialog, which) -> {
                        // Show the upgrade screen
                        FragmentFactory.showUpgradeScreen(activityContext, activityContext.getString(
                                R.string.property_upgrade_screen_source_locked_progress_modal), String.valueOf(navigationItemAsset.getId()));
                    })
                    .setNegativeButton(R.string.not_right_now, null)
                    .setOnDismissListener(v -> {
                        // Navigate back when the dialog is dismissed
                        requireActivity().getOnBackPressedDispatcher().onBackPressed();
                        // The dismiss listener navigates back before tracking the event, so
                        // closing the dialog by either button leaves the screen.
                        Analytics.trackEvent(getString(R.string.event_dismissed_locked_progress_modal));
                    })
                    .create();

            // Show the performance "Locked" dialog
            mCustomDialogFragment.show();

            // Track the event
            Analytics.trackEvent(getString(R.string.event_viewed_locked_progress_modal));
        }

        // --------------------------------------
        // Toolbar
        // --------------------------------------

        // Update the toolbar title
        setToolbarTitle(mParentCategoryInfo != null ? mParentCategoryInfo.getName() : getString(R.string.my_progress));
    }

    /**
     * Runs after onCreate has started both loads, so it binds the views first and then pushes in
     * any data that has already arrived.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // ---------------------------------------------
        // Views
        // ---------------------------------------------

        if (mParentCategoryInfo == null && !navigationItemAsset.getNavigationDestination().equalsIgnoreCase("progress_grouping")) {
            // Questions Answered
            view.findViewById(R.id.progress_metrics_upper_divider).setVisibility(View.VISIBLE);
            view.findViewById(R.id.progress_metrics_lower_divider).setVisibility(View.VISIBLE);
            // Bound only on the top-level screen, when there is no parent category and the
            // destination is not progress_grouping; otherwise mProgressMetricsView stays null and
            // updateStats skips the chart.
            mProgressMetricsView = view.findViewById(R.id.progress_metrics);
            mProgressMetricsView.setVisibility(View.VISIBLE);
            mProgressMetricsView.setTitle(activityContext.getString(R.string.questions_answered));
            mProgressMetricsView.setupChart();
            // Replays counts that loaded before the view existed; an empty map means none have
            // arrived yet.
            if (mQuestionCounts.size() != 0) {
                mProgressMetricsView.refreshChartData(mQuestionCounts);
            }
        }

        // Overall Performance
        mPerformanceStatsView = view.findViewById(R.id.performance_stats);
        // The last argument is true exactly when no categories have arrived yet; updateCategories
        // later calls setData again with true in that position.
        mPerformanceStatsView.setData(navigationItemAsset, mCategoryInfoHolder, mParentCategoryInfo, true, mCategoryInfoHolder == null);
        mPerformanceStatsView.setTitle(activityContext.getString(R.string.overall_performance), clickedView -> {
            Debug.v();
            // Build a navigation item for the performance information screen
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
            navigationItemAsset.getExtraBundle().putString("key_toolbar_title", activityContext.getString(R.string.performance));
            navigationItemAsset.getExtraBundle().putString("key_content", activityContext.getString(R.string.performance_info_dialog));
            FragmentFactory.commitFragment(getParentFragmentManager(), InformationFragment.newInstance(navigationItemAsset));

            // Track the event
            Analytics.trackEvent(activityContext.getString(R.string.event_viewed_informational_progress_modal));
        });

        // Update the categories adapter
        if (mCategoryInfoHolder != null) {
            // Replays categories that loaded before the view existed, passing false where the
            // observer path passes true.
            mAdapter.updateData(mCategoryInfoHolder.categoryInfoList, false);
        }

        // Categories
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activityContext));
        mRecyclerView.addItemDecoration(new RecyclerViewListDivider(activityContext));
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setAdapter(mAdapter);
    }

    //---------------------------------------------
    // Methods (implementations)
    //---------------------------------------------

    private void updateCategories(CategoryInfoHolder data) {
        // Update the data
        mCategoryInfoHolder = data;
        // The stats view is updated only once onViewCreated has bound it, while the adapter, which
        // exists from onCreate, is always updated.
        if (mPerformanceStatsView != null) {
            mPerformanceStatsView.setData(navigationItemAsset, mCategoryInfoHolder, mParentCategoryInfo, true, true);
        }
        mAdapter.updateData(mCategoryInfoHolder.categoryInfoList, true);
    }

    private void updateStats(HashMap<String, Integer> data) {
        // Replaces the previous counts and keeps the map, so onViewCreated can replay it if the
        // view is created later.
        mQuestionCounts = data;
        if (mProgressMetricsView != null) {
            mProgressMetricsView.refreshChartData(mQuestionCounts);
        }
    }
}
