/*
 * Creates a discussion view model from its factory with a repository, observes its data and asks
 * it to load the user's comments. For each comment, the question is loaded by flashcard id and
 * reduced to plain text for the row's detail line. A row whose question loads opens a one-card
 * pager at that question, with the comment passed in the navigation extras. The empty-state label
 * shows only after a successful load that returns no comments.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.adapter.RowsAdapter;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.DiscussionViewModel;

import java.util.ArrayList;

/**
 * The comments the user has written, newest first, each with its question. A comment opens its
 * question in the question pager, where the back of the card highlights it.
 */
public class DiscussionsFragment extends BaseFragment {

    private final RowsAdapter mAdapter = new RowsAdapter();
    private TextView mEmpty;

    public static DiscussionsFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        DiscussionsFragment fragment = new DiscussionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created through the factory directly rather than ViewModelProvider, so the instance is
        // not kept in the fragment's view model store and a new one is made on each onCreate.
        DiscussionViewModel viewModel = DiscussionViewModel.getFactory().create(DiscussionViewModel.class,
                DiscussionViewModel.creationExtras(new DiscussionViewModel.RepositoryImpl()));
        // Results are delivered once the fragment is started, which is after onCreateView has set
        // mEmpty.
        viewModel.getData().observe(this, this::showComments);
        viewModel.loadUserData(activityContext);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_discussions, container, false);
        mEmpty = mainView.findViewById(R.id.discussions_empty);
        RecyclerView recyclerView = mainView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activityContext));
        recyclerView.addItemDecoration(new RecyclerViewListDivider(activityContext));
        recyclerView.setAdapter(mAdapter);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setToolbarTitle(getString(R.string.discussions));
    }

    private void showComments(DiscussionViewModel.DiscussionData data) {
        ArrayList<RowsAdapter.Row> rows = new ArrayList<>();
        for (DiscussionAsset comment : data.getDiscussionAssets()) {
            // One flashcard load per comment, run on the main thread where LiveData delivers,
            // while the rows are built.
            FlashcardAsset flashcard = AssetHelper.loadFlashcard(activityContext, null, comment.getFlashcardId(), 0, false, false);
            // The HTML question becomes trimmed plain text for the detail line; it is null when
            // the card or its question is missing.
            String question = flashcard != null && flashcard.getQuestion() != null
                    ? Html.fromHtml(flashcard.getQuestion(), Html.FROM_HTML_MODE_COMPACT).toString().trim() : null;
            // A row gets a click action only when its flashcard was found.
            rows.add(new RowsAdapter.Row(comment.getMessage(), question, false, flashcard != null ? view -> open(comment, flashcard) : null));
        }
        mAdapter.setRows(rows);
        // The empty label needs both a successful load and no rows, so a failed load does not show
        // the "no comments" label.
        mEmpty.setVisibility(data.getSuccessful() && rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void open(DiscussionAsset comment, FlashcardAsset flashcard) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination(NavigationDestination.INTERNAL_DISCUSSION_FLASHCARD);
        // The comment goes in the extras under the asset key, and the flashcard list passed along
        // holds only this one card.
        item.getExtraBundle().putParcelable(FragmentFactory.KEY_EXTRA_BUNDLE_ASSET, comment);
        ArrayList<FlashcardAsset> flashcards = new ArrayList<>();
        flashcards.add(flashcard);
        FragmentFactory.setFragment((Activity) activityContext, item, flashcards);
    }
}
