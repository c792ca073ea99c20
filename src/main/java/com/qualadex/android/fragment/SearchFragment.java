/*
 * Runs a text search over questions and topics through a SearchViewModel and lists each hit as a
 * row. The view model is created and observed in onCreate. search() hands it the typed text and
 * asks it to load, and it runs from either the keyboard's search action or the search button. Each
 * delivered result list is turned into rows by showResults. A tap on a row goes to open(), which
 * uses the hit's owned and flashcard flags to pick the upgrade screen, the question pager with
 * that one card, or an information page.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.adapter.RowsAdapter;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;
import com.qualadex.android.viewmodel.CategoriesViewModel;
import com.qualadex.android.viewmodel.SearchViewModel;

import java.util.ArrayList;

/**
 * Searches the content's questions and topics by text. A question opens in the question pager, a
 * topic as an information page; a locked one opens the upgrade screen.
 */
public class SearchFragment extends BaseFragment {

    private final RowsAdapter mAdapter = new RowsAdapter();
    private SearchViewModel mViewModel;
    private EditText mSearchText;
    private TextView mEmpty;

    public static SearchFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The provider scopes the view model to this fragment, so the query and its results
        // outlive a recreated view. Observing with the fragment as owner means updates arrive only
        // while it is at least started.
        mViewModel = new ViewModelProvider(this).get(SearchViewModel.class);
        mViewModel.getData().observe(this, this::showResults);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_search, container, false);
        mSearchText = mainView.findViewById(R.id.search_text);
        mEmpty = mainView.findViewById(R.id.search_empty);
        // The && short-circuits, so search() runs only for the search action and the listener
        // returns true only then. Any other editor action returns false and keeps its default
        // handling.
        mSearchText.setOnEditorActionListener((view, actionId, event) -> actionId == EditorInfo.IME_ACTION_SEARCH && search());
        mainView.findViewById(R.id.search_button).setOnClickListener(view -> search());
        RecyclerView recyclerView = mainView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activityContext));
        recyclerView.addItemDecoration(new RecyclerViewListDivider(activityContext));
        recyclerView.setAdapter(mAdapter);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setToolbarTitle(navigationItemAsset.getName() != null ? navigationItemAsset.getName() : getString(R.string.search));
    }

    /**
     * Always returns true so the editor listener reports the action as handled. The query is the
     * raw, untrimmed text.
     */
    private boolean search() {
        mViewModel.setQuery(mSearchText.getText().toString());
        mViewModel.loadData(activityContext);
        return true;
    }

    private void showResults(ArrayList<SearchViewModel.Result> results) {
        ArrayList<RowsAdapter.Row> rows = new ArrayList<>();
        for (SearchViewModel.Result result : results) {
            // Titles may carry HTML, so they are rendered to plain text and trimmed, and a null
            // title becomes an empty string. The same plain title goes to open(), so the next
            // screen's name matches the row.
            String title = Html.fromHtml(result.title != null ? result.title : "", Html.FROM_HTML_MODE_COMPACT).toString().trim();
            // The row's third flag is set for every hit the user does not own.
            rows.add(new RowsAdapter.Row(title, getString(result.flashcard ? R.string.question : R.string.topic), !result.owned,
                    view -> open(result, title)));
        }
        mAdapter.setRows(rows);
        // The message text is refreshed on every update but shown only for an empty result with a
        // non-empty field. For example, no hits for " xyz " shows the message with "xyz". A field
        // holding only spaces still counts as non-empty and shows it with an empty term.
        mEmpty.setText(getString(R.string.search_no_results, mSearchText.getText().toString().trim()));
        mEmpty.setVisibility(results.isEmpty() && mSearchText.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Ownership is checked first, so an unowned question also leads to the upgrade screen. An
     * owned question opens the pager with its category id in the extras. If the card fails to
     * load, the pager gets an empty list. A topic opens an information page with the hit's content
     * under the row's title.
     */
    private void open(SearchViewModel.Result result, String title) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setName(title);
        if (!result.owned) {
            FragmentFactory.showUpgradeScreen(activityContext);
        } else if (result.flashcard) {
            FlashcardAsset flashcard = AssetHelper.loadFlashcard(activityContext, null, result.id, result.categoryId, false, false);
            ArrayList<FlashcardAsset> flashcards = new ArrayList<>();
            if (flashcard != null) {
                flashcards.add(flashcard);
            }
            item.setNavigationDestination(NavigationDestination.FLASHCARDS);
            item.getExtraBundle().putInt(CategoriesViewModel.EXTRA_CATEGORIES_CATEGORY_ID, result.categoryId);
            FragmentFactory.setFragment((Activity) activityContext, item, flashcards);
        } else {
            item.getExtraBundle().putString(InformationFragment.KEY_TOOLBAR_TITLE, title);
            item.getExtraBundle().putString(InformationFragment.KEY_CONTENT, result.content);
            // Unlike the question branch, the information page is committed through the parent
            // fragment manager instead of FragmentFactory.setFragment.
            FragmentFactory.commitFragment(getParentFragmentManager(), InformationFragment.newInstance(item));
        }
    }
}
