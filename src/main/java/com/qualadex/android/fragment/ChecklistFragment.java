/*
 * Takes a checklist from the navigation item's extras in onCreate, then in onCreateView builds one
 * row per checklist item with a done or not-done label. There is no view model and no reload, so
 * the rows reflect the state the checklist carried when the item was created.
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

import com.qualadex.android.R;
import com.qualadex.android.adapter.RowsAdapter;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.ChecklistItemAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;

import java.util.ArrayList;

/**
 * A started checklist (the item's "checklist_asset" extra): its name as the title and its items in
 * order, each marked done or not done from the user's state of the checklist.
 */
public class ChecklistFragment extends BaseFragment {

    /**
     * Filled once in onCreateView.
     */
    private final RowsAdapter mAdapter = new RowsAdapter();
    /**
     * Set in onCreate and read by onCreateView and onResume, so the extra must be present before
     * either runs.
     */
    private ChecklistAsset mChecklistAsset;

    public static ChecklistFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        ChecklistFragment fragment = new ChecklistFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChecklistAsset = navigationItemAsset.getExtraBundle().getParcelable("checklist_asset");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_list, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(activityContext));
        recyclerView.addItemDecoration(new RecyclerViewListDivider(activityContext));
        recyclerView.setAdapter(mAdapter);
        ArrayList<RowsAdapter.Row> rows = new ArrayList<>();
        for (ChecklistItemAsset item : mChecklistAsset.getChecklistItems()) {
            // An item counts as done when its id is among the completed ids in the checklist's
            // state.
            boolean done = mChecklistAsset.getChecklistState().getCompletedChecklistItemIds().contains(item.getId());
            // Rows have no click action.
            rows.add(new RowsAdapter.Row(item.getDisplayName(), getString(done ? R.string.done : R.string.not_done), false, null));
        }
        mAdapter.setRows(rows);
        return mainView = recyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is the checklist's own name, not the navigation item's name.
        setToolbarTitle(mChecklistAsset.getName());
    }
}
