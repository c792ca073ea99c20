/*
 * Gets a list of attachment holders from a view model and turns each into a row of a shared
 * RowsAdapter. A holder without an attachment becomes a section header naming its purchase order.
 * A holder with an attachment becomes a row whose click either opens the upgrade screen or
 * navigates to the attachment through FragmentFactory. Loading starts in onCreate, before the view
 * exists, and the rows go into the adapter that the RecyclerView is given in onCreateView.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.R;
import com.qualadex.android.adapter.RowsAdapter;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.AttachmentsListViewModel;
import com.qualadex.android.viewmodel.AttachmentsListViewModel.AttachmentHolder;

import java.util.ArrayList;

/**
 * The attachments of a category type (or of the categories in the item's extras): the owned ones,
 * then a section for each purchase order that holds locked ones. An owned attachment opens; a
 * locked one, or a section header, opens the upgrade screen.
 */
public class AttachmentsListFragment extends BaseFragment {

    /**
     * Created along with the fragment, so showAttachments always has an adapter to fill, whether
     * or not the list view exists yet.
     */
    private final RowsAdapter mAdapter = new RowsAdapter();

    public static AttachmentsListFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        AttachmentsListFragment fragment = new AttachmentsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the view model belongs to this fragment and lives as long as
        // it does.
        AttachmentsListViewModel viewModel = new ViewModelProvider(this).get(AttachmentsListViewModel.class);
        // Set before loadData is called, so the load uses this item.
        viewModel.setNavigationItemAsset(navigationItemAsset);
        // Observed with the fragment as owner, so results arrive only while the fragment is at
        // least started and stop when it is destroyed.
        viewModel.getData().observe(this, this::showAttachments);
        viewModel.loadData(activityContext);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_list, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(activityContext));
        recyclerView.addItemDecoration(new RecyclerViewListDivider(activityContext));
        recyclerView.setAdapter(mAdapter);
        return mainView = recyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setToolbarTitle(navigationItemAsset.getName());
    }

    private void showAttachments(ArrayList<AttachmentHolder> holders) {
        ArrayList<RowsAdapter.Row> rows = new ArrayList<>();
        for (AttachmentHolder holder : holders) {
            AttachmentAsset attachment = holder.attachmentAsset;
            // A holder with no attachment starts a purchase order's section; the header row names
            // the order and opens its upgrade screen.
            if (attachment == null) {
                rows.add(new RowsAdapter.Row(getString(R.string.attachments_included_with, holder.purchaseOrderAsset.getName()), null, false,
                        view -> FragmentFactory.showUpgradeScreen(activityContext, holder.purchaseOrderAsset, null, null, null)));
                continue;
            }
            // Audio and video rows show their duration as minutes and seconds, for example 125
            // gives 2 and 5; other media types get no detail line.
            String details = MediaHelper.isAttachmentMediaTypeAudioVideo(attachment)
                    ? getString(R.string.performance_widget_time_format, attachment.getDuration() / 60, attachment.getDuration() % 60) : null;
            // The lock flag is the inverse of owned; the click goes through open, which branches
            // on the same flag.
            rows.add(new RowsAdapter.Row(MediaHelper.getMediaTitle(attachment), details, !holder.owned,
                    view -> open(attachment, holder.owned)));
        }
        mAdapter.setRows(rows);
    }

    private void open(AttachmentAsset attachment, boolean owned) {
        // For an attachment the user does not own, the upgrade screen opens for that attachment
        // and no navigation happens.
        if (!owned) {
            FragmentFactory.showUpgradeScreen(activityContext, attachment, null, null, null);
            return;
        }
        // Builds a navigation item for the ATTACHMENT destination, with the attachment's name and
        // id and the attachment itself in its extras under FragmentFactory's asset key.
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination(NavigationDestination.ATTACHMENT);
        item.setName(attachment.getName());
        item.setResourceId(attachment.getId());
        item.getExtraBundle().putParcelable(FragmentFactory.KEY_EXTRA_BUNDLE_ASSET, attachment);
        // activityContext must be an Activity for this cast to succeed.
        FragmentFactory.setFragment((Activity) activityContext, item);
    }
}
