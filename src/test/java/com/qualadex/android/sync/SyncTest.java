package com.qualadex.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualadex.android.SampleCourse;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.network.AssetData;
import com.qualadex.android.network.Interceptors;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;
import com.qualadex.android.provider.DatabaseProvider;
import com.qualadex.stub.StubServer;


import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Content and state sync against the stub server, through the provider. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private static final String API = "https://api.example/api/v3/";
    private static StubServer server;
    private Context context;
    private ContentResolver resolver;

    @BeforeClass
    public static void startServer() throws Exception {
        // One stub server serves every test in the class, so the data it holds carries over from
        // test to test.
        server = StubServer.startFromSystemProperties();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Registered before each test so every test talks to a newly set up provider.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseContract.CONTENT_AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /** Signs in as sign-in does: users/sign_in, then the user is stored and made active. */
    private UserAsset signIn(String email, String password) {
        return SampleCourse.signIn(context, email, password);
    }

    private Response send(UserAsset user, NetworkClient.Method method, String path, String body) {
        return new NetworkClient.Builder(context).url(API + path).method(method).requestBody(body).userAsset(user)
                .buildAndRunSynchronously();
    }

    private List<String> broadcasts(String... actions) {
        // The list fills only when the main looper runs, so callers idle it before reading.
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Each entry is "action:extra", and the extra is 0 when the broadcast has no
                // key_user_action.
                received.add(intent.getAction() + ":" + intent.getIntExtra("key_user_action", 0));
            }
        }, filter);
        return received;
    }

    private void syncContent() {
        SampleCourse.sync(context);
    }

    private FlashcardState saveFlashcardState(UserAsset user, int flashcardId) {
        FlashcardState state = new FlashcardState();
        state.setUserId(user.getId());
        state.setFlashcardId(flashcardId);
        // Category 102 is the one the content sync loads, so the state points at real content.
        state.setCategoryId(102);
        state.setFlashcardStatusId(4);
        state.setCorrect(true);
        // Creation time is taken in milliseconds, unlike the updated_at values in seconds used
        // elsewhere in this class.
        state.setMobileCreatedAt(System.currentTimeMillis());
        AssetHelper.saveState(context, state);
        return state;
    }

    @Test
    public void contentSyncFillsTheProviderKeepingTheServersJson() {
        List<String> received = broadcasts(SyncUtils.SYNC_CONTENT_COMPLETED);
        syncContent();
        syncContent(); // nothing changed since: nothing is stored twice
        shadowOf(Looper.getMainLooper()).idle();

        // One completion broadcast per sync, including the second sync that stores nothing new.
        assertEquals(2, received.size());
        assertEquals("Drug Classes", AssetHelper.loadCategory(context, 102, true, false).getName());
        assertEquals(3, AssetHelper.loadFlashcards(context, 102, false).size());
        assertEquals(3, AssetHelper.loadProductVar(context, "display_upgrade_session_interval", 0));
        assertTrue(AssetHelper.loadSyncHistoryItem(resolver, CategoryAsset.class).updated_at > 0);
        // The json column still holds members such as "features", so the server's JSON is kept as
        // a whole and not only the mapped columns.
        try (Cursor cursor = resolver.query(DatabaseContract.PurchaseOrders.CONTENT_URI, new String[]{"json"}, "id = 1002", null, null)) {
            assertTrue(cursor.moveToFirst() && cursor.getString(0).contains("\"features\""));
        }
    }

    @Test
    public void aSyncNotAskedWaitsADayAfterTheLastAppAssetUpdateUnlessTheAppIsRunning() {
        syncContent();
        Bundle manual = new Bundle();
        manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        // Right after a sync, an unrequested sync stops; a manual extra or a started activity lets
        // it go on.
        assertFalse(SyncUtils.shouldContinueSyncContent(context, Bundle.EMPTY));
        assertTrue(SyncUtils.shouldContinueSyncContent(context, manual));
        org.robolectric.android.controller.ActivityController<android.app.Activity> screen =
                Robolectric.buildActivity(android.app.Activity.class).create().start();
        assertTrue(SyncUtils.shouldContinueSyncContent(context, Bundle.EMPTY)); // while the app is running
        screen.stop();

        ContentValues values = new ContentValues();
        values.put("asset_uri", "apps");
        // Seconds, not milliseconds: two days back, so the one-day wait since the last app asset
        // update has passed.
        values.put("updated_at", System.currentTimeMillis() / 1000 - 2 * 86400);
        resolver.insert(DatabaseContract.SyncHistory.buildSyncHistoryAssetUri("apps"), values);
        assertTrue(SyncUtils.shouldContinueSyncContent(context, Bundle.EMPTY));
    }

    @Test
    public void anUploadedStateIsMarkedSyncedAndComesBackOnce() {
        UserAsset user = signIn("free@example.com", "freepass1");
        saveFlashcardState(user, 2001);

        SyncUtils.uploadStatesNetworkRequest(context, user);
        // The true argument yields nothing once the upload has marked the state synced.
        assertTrue(AssetHelper.loadFlashcardStates(resolver, user, true).isEmpty());
        SyncUtils.downloadStatesNetworkRequest(context, user);
        // The download returns the uploaded state once, with no copy next to the local row.
        assertEquals(1, AssetHelper.loadFlashcardStates(resolver, user, false).size());

        // a fresh device: no states, never downloaded
        String id = String.valueOf(user.getId());
        resolver.delete(DatabaseContractHelper.addOverrideUserId(DatabaseContract.FlashcardStates.CONTENT_URI_RESET, id), null, null);
        // Clearing the user's sync history along with the states makes the next download start
        // from nothing, as on a new device.
        resolver.delete(DatabaseContractHelper.addOverrideUserId(DatabaseContract.SyncUserHistory.CONTENT_URI_RESET, id), null, null);
        SyncUtils.downloadStatesNetworkRequest(context, user);
        ArrayList<FlashcardState> states = AssetHelper.loadFlashcardStates(resolver, user, false);
        assertEquals(1, states.size());
        assertEquals(2001, states.get(0).getFlashcardId());
        assertTrue(states.get(0).getCorrect() && states.get(0).isSynced());
    }

    @Test
    public void whatTheServerNoLongerHasOrDeletedIsRemovedLocally() {
        UserAsset user = signIn("free@example.com", "freepass1");
        UserQuizAsset localQuiz = new UserQuizAsset();
        // Quiz 77 exists only on the device; the server gets quiz 78 and a receipt flagged
        // deleted.
        localQuiz.setQuizId(77);
        localQuiz.setQuizName("Gone");
        AssetHelper.saveState(context, localQuiz);
        PurchaseReceiptAsset receipt = new PurchaseReceiptAsset();
        receipt.setPurchaseOrderId(1002);
        receipt.setPlatformReceipt("revoked-1");
        receipt.setSynced(true);
        AssetHelper.saveState(context, receipt);
        assertTrue(send(user, NetworkClient.Method.POST, "user_quizzes", "{\"user_quiz_asset\":{\"quiz_id\":78,\"quiz_name\":\"Kept\"}}").getSuccessful());
        assertTrue(send(user, NetworkClient.Method.POST, "purchase_receipts",
                "{\"purchase_receipts\":[{\"purchase_order_id\":1002,\"platform_receipt\":\"revoked-1\",\"deleted\":true}]}").getSuccessful());

        assertTrue(SyncUtils.downloadStates(context, user, UserQuizAsset.class).getSuccessful());
        assertTrue(SyncUtils.downloadStates(context, user, PurchaseReceiptAsset.class).getSuccessful());

        ArrayList<UserQuizAsset> quizzes = AssetHelper.loadUserQuizzesWithStates(context, false);
        assertEquals(1, quizzes.size());
        assertEquals(78, quizzes.get(0).getQuizId());
        assertTrue(AssetHelper.loadPurchaseReceipts(resolver, user, false).isEmpty());

        // a later sync, with nothing changed on the server since, keeps the quiz
        SyncUtils.setLastUpdatedAtForUserStates(context, user, UserQuizAsset.class, System.currentTimeMillis() / 1000 + 60);
        assertTrue(SyncUtils.downloadStates(context, user, UserQuizAsset.class).getSuccessful());
        quizzes = AssetHelper.loadUserQuizzesWithStates(context, false);
        assertEquals(1, quizzes.size());
        assertEquals(78, quizzes.get(0).getQuizId());
    }

    @Test
    public void aLaterPageThatFailsEndsTheDownloadAsFailedAndKeepsNothing() throws Exception {
        UserAsset user = signIn("free@example.com", "freepass1");
        String states = API + "flashcard_states?limit=500";
        // The first page claims 2 records but holds 1, so the client asks for offset 1, and that
        // page answers 500.
        Interceptors.getInterceptors().add(new Interceptors.Interceptor(states,
                "{\"total_records\":2,\"data\":[{\"id\":1,\"user_id\":501,\"flashcard_id\":2001,\"category_id\":102}]}", 200));
        Interceptors.getInterceptors().add(new Interceptors.Interceptor(states + "&offset=1", null, 500));
        try {
            // Runs on a worker thread, and the 10 second bound turns a download that never returns
            // into a failure instead of a hang.
            Future<AssetData<FlashcardState>> download = Executors.newSingleThreadExecutor()
                    .submit(() -> SyncUtils.downloadStates(context, user, FlashcardState.class));
            AssetData<FlashcardState> data = download.get(10, TimeUnit.SECONDS);
            assertFalse(data.getSuccessful());
            assertEquals(500, data.getStatus());
            // The first page's record is not kept once the later page fails.
            assertTrue(AssetHelper.loadFlashcardStates(resolver, user, false).isEmpty());
        } finally {
            // The interceptor list is shared across tests, so it is emptied even when an assertion
            // fails.
            Interceptors.getInterceptors().clear();
        }
    }

    @Test
    public void aRejectedTokenAsksForReAuthentication() {
        UserAsset user = signIn("free@example.com", "freepass1");
        // Only the local copy of the token changes; the server still expects the real one and
        // rejects this request.
        user.setAuthenticationToken("not-the-token");
        List<String> received = broadcasts(SyncUtils.SYNC_AUTHENTICATE);

        SyncUtils.downloadStatesNetworkRequest(context, user);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(received.isEmpty());
        assertEquals(SyncUtils.SYNC_AUTHENTICATE + ":100", received.get(0));
        // The rejection clears the stored token, which leaves the user signed out locally.
        assertNull(AssetHelper.loadUser(context, user.getId()).getAuthenticationToken());
    }

    @Test
    public void aForcedResetResyncsContentAndRestoresTheUser() {
        syncContent();
        UserAsset user = signIn("premium@example.com", "premiumpass1");
        saveFlashcardState(user, 2002); // uploaded by the reset before the database is emptied
        ContentValues localOnly = new ContentValues();
        localOnly.put(DatabaseContract.ProductVars.COLUMN_NAME, "local_only");
        localOnly.put(DatabaseContract.ProductVars.COLUMN_VALUE, "1");
        resolver.insert(DatabaseContract.ProductVars.CONTENT_URI, localOnly);
        // The reset time is in seconds, a minute ahead of now.
        long resetAt = System.currentTimeMillis() / 1000 + 60;
        assertTrue(send(user, NetworkClient.Method.PUT, "users",
                "{\"user\":{\"last_forced_mobile_data_reset_at\":" + resetAt + "}}").getSuccessful());

        assertTrue(SyncUtils.downloadStates(context, user, UserAsset.class).getSuccessful());

        UserAsset restored = AssetHelper.loadUser(context, user.getId());
        assertEquals(user.getAuthenticationToken(), restored.getAuthenticationToken());
        assertEquals(resetAt, restored.getLastForcedMobileDataResetAt());
        // The local-only product var is gone, so the reset emptied the database.
        assertEquals("none", AssetHelper.loadProductVar(context, "local_only", "none"));
        assertEquals(3, AssetHelper.loadFlashcards(context, 102, false).size());
        ArrayList<FlashcardState> states = AssetHelper.loadFlashcardStates(resolver, user, false);
        assertEquals(1, states.size());
        assertEquals(2002, states.get(0).getFlashcardId());
        // The receipt comes back from the server after the wipe.
        assertEquals("stub-receipt-502-premium", AssetHelper.loadPurchaseReceipts(resolver, user, false).get(0).getPlatformReceipt());
    }
}
