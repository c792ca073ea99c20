/*
 * Covers the start screen's two routes, and the daily credit limit for free users, which is set up
 * when a user session starts. Each test gets a fresh provider and a test WorkManager. runSplash
 * builds the splash and polls the main looper until the splash has queued a started activity, or
 * up to 300 rounds. With no user, the splash starts the sign-in screen for a result. With a
 * signed-in user, it starts home and finishes. The credit test calls RateLimitHelper directly and
 * opens no screen.
 */
package com.qualadex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.qualadex.android.SampleCourse;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseProvider;
import com.qualadex.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

/** The start chain: splash to sign-in or home, and the free-credit rule it starts. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Context context;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseContract.CONTENT_AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        // Sets up the test WorkManager for the application context, so code that enqueues work
        // during the test runs against it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
    }

    /** Starts the splash and runs the main looper (the animation, the billing answers) while the view model loads. */
    private static SplashActivity runSplash() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // peekNextStartedActivity leaves the intent in the queue for the test to read. 300 rounds
        // give 30 s of looper time and about 6 s of real sleep.
        for (int i = 0; i < 300 && shadowOf(splash).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return splash;
    }

    @Test
    public void withNoUserTheSignInScreenOpens() throws Exception {
        // The sign-in screen is started for a result, with request code 71 and user action 105 in
        // its navigation item.
        ShadowActivity.IntentForResult started = shadowOf(runSplash()).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(UserAccountActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(71, started.requestCode);
        NavigationItemAsset item = started.intent.getBundleExtra("key_intent_extra").getParcelable("key_navigation_item_asset");
        assertEquals(105, item.getExtraBundle().getInt("key_user_action"));
    }

    @Test
    public void aSignedInUserGoesHome() throws Exception {
        // This test alone needs the server; the finally block stops it even when an assertion
        // fails.
        StubServer server = StubServer.startFromSystemProperties();
        try {
            // Signing in before the splash is built means the splash finds an active user.
            SampleCourse.signIn(context, "free@example.com", "freepass1");

            SplashActivity splash = runSplash();
            Intent home = shadowOf(splash).getNextStartedActivity();
            assertNotNull(home);
            assertEquals(HomeWidgetActivity.class.getName(), home.getComponent().getClassName());
            // After starting home, the splash is finishing, so it does not stay in the back stack.
            assertTrue(splash.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void freeCreditsRunOutAndLockTheFreeCategories() {
        // The product variable is inserted before initUserSession, which picks it up: with the
        // value 2, getTotalCredits returns 2.
        ContentValues productVar = new ContentValues();
        productVar.put(DatabaseContract.ProductVars.COLUMN_NAME, "rate_limit_daily_credits");
        productVar.put(DatabaseContract.ProductVars.COLUMN_VALUE, "2");
        context.getContentResolver().insert(DatabaseContract.ProductVars.CONTENT_URI, productVar);
        // An unpaid user, id 501, so the rate limit is enabled.
        UserAsset user = AssetFactory.createAssetFromResponse(UserAsset.class, "{\"id\":501,\"paid\":false}");
        RateLimitHelper.initUserSession(context, user);
        assertTrue(RateLimitHelper.getRateLimitEnabled());
        assertEquals(2, RateLimitHelper.getTotalCredits());

        CategoryAsset free = new CategoryAsset();
        free.setPurchaseOrderFree(true);
        CategoryAsset bought = new CategoryAsset();
        bought.setPurchaseOrderPremiumPurchased(true);
        FlashcardAsset card = new FlashcardAsset();
        RateLimitHelper.questionAnswered(context, card, "qotd"); // not rate limited: no credit taken
        // Answering from flashcards uses one credit, leaving 1 of 2, so the free category passed
        // to checkRateLimit is still free.
        RateLimitHelper.questionAnswered(context, card, "flashcards");
        RateLimitHelper.checkRateLimit("flashcard_categories", Arrays.asList(free, bought));
        assertTrue(free.isPurchaseOrderFree(context));

        // The second credit is used here, so all 2 are used.
        RateLimitHelper.questionAnswered(context, card, "quiz_categories");
        RateLimitHelper.initUserSession(context, user); // a new start keeps today's credits used
        CategoryAsset terms = new CategoryAsset();
        terms.setPurchaseOrderFree(true);
        // term_categories keeps its free category free, while flashcard_categories now loses its
        // free status; the premium purchase of the bought category is untouched.
        RateLimitHelper.checkRateLimit("term_categories", Arrays.asList(terms));
        RateLimitHelper.checkRateLimit("flashcard_categories", Arrays.asList(free, bought));
        assertTrue(terms.isPurchaseOrderFree(context));
        assertFalse(free.isPurchaseOrderFree(context));
        assertTrue(bought.isPurchaseOrderPremiumPurchased());

        // A paid user's session turns the limit off.
        RateLimitHelper.initUserSession(context, AssetFactory.createAssetFromResponse(UserAsset.class, "{\"id\":502,\"paid\":true}"));
        assertFalse(RateLimitHelper.getRateLimitEnabled());
    }
}
