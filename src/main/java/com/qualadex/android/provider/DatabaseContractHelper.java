package com.qualadex.android.provider;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.Collection;

/**
 * Builds the query parameters that {@link DatabaseProvider} reads from its URIs.
 */
public final class DatabaseContractHelper {

    static final String PARAM_OVERRIDE_USER_ID = "override_user_id";
    static final String PARAM_CALLER_IS_SYNC_ADAPTER = "caller_is_syncadapter";
    static final String PARAM_CATEGORY_INDEX_LEVEL = "category_index_level";
    static final String PARAM_CATEGORY_INDEX_LEVEL_KEEP_OTHERS = "category_index_level_keep_others";

    private DatabaseContractHelper() {
    }

    /**
     * Per-user URIs then read and write the rows of that user instead of the active user's.
     */
    @NonNull
    public static Uri addOverrideUserId(@NonNull Uri uri, @NonNull String userId) {
        // appendQueryParameter adds and does not replace, so calling this on a URI that already
        // has the parameter leaves two values.
        return uri.buildUpon().appendQueryParameter(PARAM_OVERRIDE_USER_ID, userId).build();
    }

    /**
     * Changes made through the URI are announced without asking for a network sync, as a sync
     * adapter's own writes must not start another sync.
     */
    @NonNull
    public static Uri setUriAsCalledFromSyncAdapter(@NonNull Uri uri) {
        return uri.buildUpon().appendQueryParameter(PARAM_CALLER_IS_SYNC_ADAPTER, "true").build();
    }

    /**
     * For {@link DatabaseContract.Flashcards#CONTENT_URI}: each flashcard comes once per category it
     * is associated with whose category_type_id is one of levels, and flashcards.category_id is that
     * category. With keepOthers, flashcards with no such category still come once, with their own
     * category_id; without it they are left out.
     */
    @NonNull
    public static Uri addCategoryIndexLevel(@NonNull Uri uri, @NonNull Collection<Integer> levels, boolean keepOthers) {
        StringBuilder value = new StringBuilder();
        for (Integer level : levels) {
            // Null entries are skipped and the rest are joined by commas, so [1, null, 3] gives
            // "1,3". An empty or all-null collection gives an empty value.
            if (level == null) {
                continue;
            }
            if (value.length() > 0) {
                value.append(',');
            }
            value.append(level.intValue());
        }
        // Both parameters are always added, and the keep-others flag is added even when the level
        // list is empty.
        return uri.buildUpon()
                .appendQueryParameter(PARAM_CATEGORY_INDEX_LEVEL, value.toString())
                .appendQueryParameter(PARAM_CATEGORY_INDEX_LEVEL_KEEP_OTHERS, String.valueOf(keepOthers))
                .build();
    }

    /**
     * The argument of an aggregate that counts each value once, e.g. {@code count(DISTINCT flashcards.id)}.
     */
    @NonNull
    public static String formatQueryDistinctParameter(@NonNull String column) {
        // The column goes in as written, not quoted, so it can be any expression the aggregate
        // accepts.
        return "DISTINCT " + column;
    }
}
