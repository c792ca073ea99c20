/*
 * Shows the categories for a navigation item's destination in a vertical list with dividers.
 * onCreate reads the title, filter state and parent-category flag from the arguments, prefers a
 * saved filter state, builds the adapter and updates to-do item states. It also observes a view
 * model, whose data goes into the adapter. Each onResume sets the toolbar title and loads the data
 * again. The filter state survives recreation through onSaveInstanceState.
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
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.adapter.CategoriesItemAdapter;
import com.qualadex.android.model.FilterState;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.CategoriesViewModel;

public class CategoriesFragment extends BaseFragment {

    private static final String ARGS_FILTER_STATE = "args_filter_state";
    private static final String ARGS_CATEGORY_TITLE = "args_category_title";
    private static final String ARGS_DISPLAY_PARENT_CATEGORY = "args_display_parent_category";

    private CategoriesItemAdapter mAdapter;

    private CategoriesViewModel mCategoriesViewModel;

    FilterState mFilterState;

    private String mTitle;

    boolean mDisplayParentCategory;

    /**
     * Checks the destinations in order, so flashcard wins over later matches; a destination that
     * matches none gives the empty-value string.
     */
    private String getDefaultScreenTitle() {
        int stringId = R.string.empty_value;

        String nav = navigationItemAsset.getNavigationDestination();
        if (NavigationDestination.isFlashcard(nav)) {
            stringId = R.string.practice_questions;
        } else if (NavigationDestination.isTerminology(nav)) {
            stringId = R.string.terminology;
        } else if (NavigationDestination.isQuiz(nav) || NavigationDestination.isUserQuiz(nav)) {
            stringId = R.string.quizzes;
        } else if (NavigationDestination.isScenario(nav)) {
            stringId = R.string.scenarios;
        } else if (NavigationDestination.isLearningModule(nav)) {
            stringId = R.string.learning_modules;
        }
        return activityContext.getString(stringId);
    }

    public CategoriesFragment() { }

    /**
     * Uses the item's name as the title and turns the parent-category display off.
     */
    public static CategoriesFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        return newInstance(navigationItemAsset,
                navigationItemAsset.getName(),
                false);
    }

    public static CategoriesFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                 @NonNull String title,
                                                 boolean displayParentCategory) {
        Debug.v();
        CategoriesFragment fragment = new CategoriesFragment();
        setupInstance(navigationItemAsset, fragment,
                null, title, displayParentCategory);
        return fragment;
    }

    /**
     * Replaces the instance's arguments. A null filter state leads onCreate to build a default
     * one.
     */
    public static void setupInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                     @NonNull CategoriesFragment fragment,
                                     @Nullable FilterState filterState,
                                     @NonNull String title,
                                     boolean displayParentCategory) {
        Debug.v();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putParcelable(ARGS_FILTER_STATE, filterState);
        args.putString(ARGS_CATEGORY_TITLE, title);
        args.putBoolean(ARGS_DISPLAY_PARENT_CATEGORY, displayParentCategory);
        fragment.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        Bundle args = getArguments();
        if (args != null) {
            Debug.v("bundle");
            mFilterState = args.getParcelable(ARGS_FILTER_STATE);
            mTitle = args.getString(ARGS_CATEGORY_TITLE);
            mDisplayParentCategory = args.getBoolean(ARGS_DISPLAY_PARENT_CATEGORY);
        }

        // A saved filter state overrides the one in the arguments, so the user's filter survives
        // recreation.
        if (savedInstanceState != null) {
            Debug.v("savedInstanceState");
            mFilterState = savedInstanceState.getParcelable(ARGS_FILTER_STATE);
        }

        if (mFilterState == null) {
            // Create default filter state
            mFilterState = new FilterState(activityContext);
        }

        // Built after the filter state is resolved, because the adapter receives mFilterState.
        mAdapter = setupAdapter();

        TodoListHelper.updateTodoListItemStatesForTodoItemType(activityContext, "view_asset_type",
                navigationItemAsset.getNavigationDestination(), navigationItemAsset.getResourceId());

        // Creation extras give the view model a new repository instance.
        mCategoriesViewModel = CategoriesViewModel.getFactory().create(CategoriesViewModel.class,
                CategoriesViewModel.creationExtras(new CategoriesViewModel.RepositoryImpl()));

        // Each delivery replaces the adapter's category info.
        mCategoriesViewModel.getData().observe(this, categoryInfoHolder ->
                mAdapter.setCategoryInfo(categoryInfoHolder));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mainView = inflater.inflate(R.layout.fragment_categories, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        Debug.v();
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

        // Runs only when the arguments gave no title; the result is kept, so the lookup happens
        // once.
        if (mTitle == null) {
            mTitle = getDefaultScreenTitle();
        }

        setToolbarTitle(mTitle);

        // Loads again on every resume, not only on the first.
        mCategoriesViewModel.loadData(activityContext, navigationItemAsset, mDisplayParentCategory);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Debug.v();
        // Saved under the same key as the argument, which onCreate reads back.
        outState.putParcelable(ARGS_FILTER_STATE, mFilterState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.category_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new RecyclerViewListDivider(activityContext));
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Depends on mFilterState, so call it only after onCreate has resolved the filter state.
     */
    public CategoriesItemAdapter setupAdapter() {
        return new CategoriesItemAdapter(activityContext, getParentFragmentManager(), navigationItemAsset, mFilterState);
    }
}
