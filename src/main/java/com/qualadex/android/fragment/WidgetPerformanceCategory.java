/*
 * Shows up to a few category progress rows in a dashboard widget. A CategoriesViewModel is created
 * in onCreate and its LiveData feeds updateCategories, which hands the list to a ProgressAdapter.
 * Data is reloaded for the flashcard destinations on every onResume. onViewCreated wires the
 * RecyclerView to that adapter and picks the tap action: the upgrade screen when progress is
 * locked, the progress screen otherwise.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.ProgressAdapter;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.CategoriesViewModel;

public class WidgetPerformanceCategory extends WidgetPerformanceBase {

    /**
     * Passed to the adapter with every update, so the widget receives 3 as its limit no matter how
     * many categories come back.
     */
    private static final int LIST_LIMIT = 3;

    private ProgressAdapter mProgressAdapter;
    private CategoriesViewModel mCategoriesViewModel;

    /**
     * Factory that builds the fragment and attaches both assets through
     * WidgetBaseFragment.setArguments, which keeps them available if the system recreates the
     * fragment.
     */
    public static @NonNull
    WidgetPerformanceCategory newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                          @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);

        WidgetPerformanceCategory result = new WidgetPerformanceCategory();
        WidgetBaseFragment.setArguments(result, navigationItemAsset, dashboardWidgetAsset);
        return result;
    }

    /**
     * Runs on the main thread whenever the view model's LiveData emits, and replaces the adapter's
     * data with the new category list.
     */
    private void updateCategories(CategoryInfoHolder data) {
        mProgressAdapter.updateData(data.categoryInfoList, LIST_LIMIT, true);
    }

    // ------------------------------------------------------------------------------------------ //
    // Fragment Overrides
    // ------------------------------------------------------------------------------------------ //

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built here, before any view exists, so onViewCreated can attach it and
        // updates that arrive earlier already have a target.
        mProgressAdapter = new ProgressAdapter(activityContext, navigationItemAsset, getParentFragmentManager());
        mCategoriesViewModel = CategoriesViewModel.getFactory().create(CategoriesViewModel.class,
                CategoriesViewModel.creationExtras(new CategoriesViewModel.RepositoryImpl()));

        // The observer is tied to the fragment lifecycle rather than the view's, so LiveData
        // delivers only once the fragment is at least started, which is after onViewCreated has
        // set up the list.
        mCategoriesViewModel.getData().observe(this, this::updateCategories);
    }

    @Nullable
    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        Debug.v();

        mainView = inflater.inflate(R.layout.fragment_widget_performance_category, container, false);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume refreshes the counts after the user comes back from studying;
        // the trailing strings name the destinations whose data is requested.
        mCategoriesViewModel.loadData(
            activityContext,
            createNavigationItem(),
            false,
            "flashcard_categories",
            "flashcards",
            "flashcard_quickstart"
        );
    }

    @Override
    public void onViewCreated(final @NonNull View view, final @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Debug.v();

        // This widget always shows the "view all" header.
        mainView.findViewById(R.id.view_all).setVisibility(View.VISIBLE);

        final RecyclerView recyclerView = mainView.findViewById(R.id.recycler_view_progress_category);
        recyclerView.setLayoutManager(new LinearLayoutManager(activityContext));
        recyclerView.addItemDecoration(new RecyclerViewListDivider(activityContext));
        // Nested scrolling is turned off so the short list scrolls with the dashboard instead of
        // on its own.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(mProgressAdapter);

        // The whole-widget tap goes to the upgrade screen when progress is locked, while the
        // view-all button below always opens progress.
        mainView.findViewById(R.id.widget_click).setOnClickListener(isProgressLocked() ?
            createClickListenerUpgrade() : createClickListenerProgress()
        );

        mainView.findViewById(R.id.view_all_button).setOnClickListener(createClickListenerProgress());

        // The lock overlay is shown only in the locked case and is left as the layout defines it
        // otherwise.
        if (isProgressLocked()) {
            ((ViewGroup) mainView.findViewById(R.id.lock_overlay)).setVisibility(View.VISIBLE);
        }
    }
}
