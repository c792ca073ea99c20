/*
 * Exercises AssetHelper against the real DatabaseProvider registered in Robolectric. One test
 * saves and reloads a user, reads product variables as int, as float and with defaults, then
 * checks that deleting the base URI wipes both. The other test builds a category, a flashcard and
 * their association from JSON rows, then checks flashcard state updates, the daily answered count
 * and the category state reset.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** Users, product vars and flashcard states through the real provider. */
@RunWith(RobolectricTestRunner.class)
public class AssetHelperTest {

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Registers the app's provider under its authority, so the resolver calls below reach the
        // real database code.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseContract.CONTENT_AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // Every test runs as user 1, the id the first test saves and loads.
        UserHelper.setActiveUser(context, 1);
    }

    /**
     * Inserts one row whose JSON column holds the whole asset; it is package-visible so other
     * tests here can seed data too.
     */
    static void insert(ContentResolver resolver, Uri uri, String json) {
        ContentValues values = new ContentValues();
        values.put(DatabaseContract.COLUMN_JSON, json);
        resolver.insert(uri, values);
    }

    @Test
    public void userAndProductVarsAreLoadedBackAndWiped() {
        UserAsset user = new UserAsset();
        user.setId(1);
        user.setEmail("a@example.com");
        user.setAuthenticationToken("token");
        AssetHelper.saveUser(context, user);
        assertEquals("token", AssetHelper.loadUser(context, 1).getAuthenticationToken());
        assertNull(AssetHelper.loadUser(context, 2));

        ContentValues productVar = new ContentValues();
        productVar.put(DatabaseContract.ProductVars.COLUMN_NAME, "limit");
        productVar.put(DatabaseContract.ProductVars.COLUMN_VALUE, "40");
        resolver.insert(DatabaseContract.ProductVars.CONTENT_URI, productVar);
        // The stored value is the string 40, read back as int and as float. Missing names give
        // back the default, whatever its type.
        assertEquals(40, AssetHelper.loadProductVar(context, "limit", 100));
        assertEquals(40f, AssetHelper.loadProductVar(context, "limit", 100f), 0f);
        assertEquals(3, AssetHelper.loadProductVar(context, "missing", 3));
        assertTrue(AssetHelper.loadProductVar(context, "missing", true));

        // Deleting the base URI with no selection clears both the user and the product variable.
        resolver.delete(DatabaseContract.BASE_CONTENT_URI, null, null);
        assertNull(AssetHelper.loadUser(context, 1));
        assertEquals("default", AssetHelper.loadProductVar(context, "limit", "default"));
    }

    @Test
    public void flashcardStateIsUpdatedAndCounted() throws Exception {
        insert(resolver, DatabaseContract.Categories.CONTENT_URI, "{\"id\":3,\"name\":\"C\"}");
        insert(resolver, DatabaseContract.Flashcards.CONTENT_URI, "{\"id\":7,\"category_id\":3}");
        // The association row links flashcard 7 to category 3, which is how loadFlashcards for
        // category 3 finds the card.
        insert(resolver, DatabaseContract.ProductAssociations.CONTENT_URI, "{\"id\":1,\"category_id\":3,\"flashcard_id\":7}");
        FlashcardAsset flashcard = AssetHelper.loadFlashcards(context, 3, false).get(0);
        assertNull(flashcard.getCorrect());

        // The first update sets correct and 12 seconds, and the second sets only status 4. Each
        // adds a state row, and the reloaded card shows all three values.
        AssetHelper.updateFlashcardState(context, flashcard, null, true, new int[]{1}, null, 12);
        Thread.sleep(2); // a state is one answer at one moment (ms): the next is another
        AssetHelper.updateFlashcardState(context, flashcard, 4, null, null, null, null);
        flashcard = AssetHelper.loadFlashcards(context, 3, false).get(0);
        assertEquals(Boolean.TRUE, flashcard.getCorrect());
        assertEquals(12, flashcard.getTimeInSeconds());
        assertEquals(4, flashcard.getFlashcardState().getFlashcardStatusId());
        assertEquals(2, AssetHelper.loadFlashcardStates(resolver, null, true).size());
        assertTrue(AssetHelper.flashcardHasState(context, 7, 3));

        Calendar today = Calendar.getInstance();
        // Two increments on the same day give one row with count 2, not two rows.
        AssetHelper.incrementQuestionsAnsweredCountState(resolver, today);
        AssetHelper.incrementQuestionsAnsweredCountState(resolver, today);
        try (Cursor cursor = resolver.query(DatabaseContract.QuestionsAnsweredCountStates.CONTENT_URI, new String[]{"count"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(2, cursor.getInt(0));
        }

        // the category state reset URI removes only category states
        AssetHelper.createCategoryState(context, 3, true);
        resolver.delete(DatabaseContract.CategoryStates.CONTENT_URI_RESET, null, null);
        assertNull(AssetHelper.loadCategoryState(context, 3));
        assertEquals(2, AssetHelper.loadFlashcardStates(resolver, null, false).size());
    }
}
