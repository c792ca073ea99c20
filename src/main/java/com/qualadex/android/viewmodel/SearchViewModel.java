/*
 * Searches question text, and topic titles or text, for the trimmed query and returns one result
 * per question or topic, with questions first. Both searches share a cache of which categories the
 * user owns, so each category is loaded at most once per call. Within a search, an asset found
 * under several categories is reported under the first owned one, else under the first category
 * seen. It keeps the list position of its first row.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds the questions (by their text) and topics (by title or text) that hold the query, each once,
 * in the category that gives the user access to it when one does (owned: its category is free or
 * bought).
 */
public class SearchViewModel extends BaseViewModel<ArrayList<SearchViewModel.Result>> {

    public static class Result {
        public boolean flashcard;
        public int id;
        public int categoryId;
        public String title;
        public String content;
        public boolean owned;
    }

    /**
     * Stays empty until setQuery runs. An empty or blank query makes doWork return an empty list
     * without querying.
     */
    private String mQuery = "";

    public void setQuery(@NonNull String query) {
        mQuery = query.trim();
    }

    @Override
    public ArrayList<Result> doWork(@NonNull Context context) {
        ArrayList<Result> results = new ArrayList<>();
        if (!mQuery.isEmpty()) {
            // Backslash is escaped first so the backslashes added for % and _ are not doubled:
            // 50%_off becomes %50\%\_off%, which matches that literal text anywhere in a column.
            String like = "%" + mQuery.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
            Map<Integer, Boolean> owned = new HashMap<>();
            // The flashcard projection reads content twice, so a question's title and its content
            // are both its text.
            results.addAll(search(context, owned, true, DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS,
                    new String[]{"flashcards.id", "categories.id", "flashcards.content", "flashcards.content"},
                    "flashcards.content LIKE ? ESCAPE '\\'", "flashcards.sort_order, flashcards.id", like));
            // The topic selection has two placeholders, so like is passed twice.
            results.addAll(search(context, owned, false, DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS,
                    new String[]{"topics.id", "categories.id", "topics.title", "topics.content"},
                    "(topics.title LIKE ? ESCAPE '\\' OR topics.content LIKE ? ESCAPE '\\')", "topics.sort_order, topics.id", like, like));
        }
        return results;
    }

    /** The matches of one kind, each asset once, through an owned category when it has one. */
    private static ArrayList<Result> search(Context context, Map<Integer, Boolean> owned, boolean flashcard, Uri uri,
            String[] projection, String selection, String sortOrder, String... args) {
        // Keyed by asset id. Replacing a value keeps the key's first position, so the sort order
        // of first sightings holds.
        LinkedHashMap<Integer, Result> results = new LinkedHashMap<>();
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, args, sortOrder)) {
            while (cursor != null && cursor.moveToNext()) {
                Result result = results.get(cursor.getInt(0));
                if (result != null && result.owned) {
                    continue;
                }
                int categoryId = cursor.getInt(1);
                Boolean categoryOwned = owned.get(categoryId);
                if (categoryOwned == null) {
                    CategoryAsset category = AssetHelper.loadCategory(context, categoryId, false, false);
                    categoryOwned = category.isPurchaseOrderFree(context) || category.isPurchaseOrderPremiumPurchased();
                    owned.put(categoryId, categoryOwned);
                }
                // A first row for an asset is stored under whatever category it comes with, and an
                // unowned result is replaced only by an owned category. For example, rows for
                // asset 5 in unowned category 2 and then in owned category 9 leave one result,
                // under 9, marked owned.
                if (result == null || categoryOwned) {
                    result = new Result();
                    result.flashcard = flashcard;
                    result.id = cursor.getInt(0);
                    result.categoryId = categoryId;
                    result.title = cursor.getString(2);
                    result.content = cursor.getString(3);
                    result.owned = categoryOwned;
                    results.put(result.id, result);
                }
            }
        }
        return new ArrayList<>(results.values());
    }
}
