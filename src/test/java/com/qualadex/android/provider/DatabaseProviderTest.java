/*
 * Tests DatabaseProvider through a ContentResolver after Robolectric registers it under the
 * contract's authority and makes user 1 active. Each row is inserted as one "json" value, whose
 * members the provider maps onto columns. rows() reads them back as bracketed five-column strings
 * ordered by _id. The single test runs the scoping, reset and wipe steps in this order, because
 * each step checks the state left by the one before.
 */
package com.qualadex.android.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.qualadex.android.UserHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Provider rules: per-user rows and their reset, the wipe, and JSON-to-column mapping.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseContract.CONTENT_AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Makes user 1 the owner of rows written and read through URIs without an override.
        UserHelper.setActiveUser(RuntimeEnvironment.getApplication(), 1);
    }

    private void insertState(Uri uri, int flashcardId) {
        ContentValues values = new ContentValues();
        // The JSON gives user_id 0, but the stored row takes the URI's user: the expected "[1 10
        // ...]" shows user 1.
        values.put("json", "{\"_id\":null,\"user_id\":0,\"flashcard_id\":" + flashcardId
                + ",\"correct\":true,\"synced\":false,\"mobile_created_at\":1000,\"note\":\"x\"}");
        resolver.insert(uri, values);
    }

    private String rows(Uri uri) {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = resolver.query(uri,
                new String[]{"user_id", "flashcard_id", "correct", "synced", "mobile_created_at"}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                // Boolean members come back as ints: correct true becomes 1 and synced false
                // becomes 0, so each row reads e.g. "[1 10 1 0 1000]".
                rows.append(String.format("[%d %d %d %d %d]", cursor.getInt(0), cursor.getInt(1),
                        cursor.getInt(2), cursor.getInt(3), cursor.getLong(4)));
            }
        }
        return rows.toString();
    }

    @Test
    public void perUserRowsJsonColumnsResetAndWipe() {
        Uri states = DatabaseContract.FlashcardStates.CONTENT_URI;
        // Same table, but the URI carries an override that scopes the insert and queries to user
        // 2.
        Uri user2 = DatabaseContractHelper.addOverrideUserId(states, "2");
        insertState(states, 10);
        insertState(user2, 20);

        // each user sees only their rows; the JSON members filled the columns
        assertEquals("[1 10 1 0 1000]", rows(states));
        assertEquals("[2 20 1 0 1000]", rows(user2));

        // the reset URI removes only that user's rows
        assertEquals(1, resolver.delete(DatabaseContractHelper.addOverrideUserId(
                DatabaseContract.FlashcardStates.CONTENT_URI_RESET, "2"), null, null));
        assertEquals("", rows(user2));
        assertEquals("[1 10 1 0 1000]", rows(states));

        // the base URI wipes every table
        ContentValues flashcard = new ContentValues();
        // A flashcard with one nested answer, so the wipe below is checked against non-empty
        // content.
        flashcard.put("json", "{\"id\":7,\"content\":\"Q\",\"answers\":[{\"id\":1,\"choice\":\"A\",\"is_correct\":true}]}");
        resolver.insert(DatabaseContract.Flashcards.CONTENT_URI, flashcard);
        resolver.delete(DatabaseContract.BASE_CONTENT_URI, null, null);
        assertEquals("", rows(states));
        // Checked by row count with every column, since rows() only knows the flashcard-state
        // columns.
        for (Uri uri : new Uri[]{DatabaseContract.Flashcards.CONTENT_URI, DatabaseContract.Answers.CONTENT_URI}) {
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                assertEquals(0, cursor.getCount());
            }
        }
    }
}
