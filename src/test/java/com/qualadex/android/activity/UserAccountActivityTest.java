/*
 * Runs UserAccountActivity against a stub server that is started once for the class, with a fresh
 * provider for each test. start() puts a user action into a NavigationItemAsset, wraps it with
 * FragmentFactory.createIntent along with an optional data link, and builds and resumes the
 * activity. tapAndWait taps a button and polls the main looper until the screen finishes or shows
 * an error again. The tests cover a successful sign-in, which stores the active user and its
 * token; an empty email and a wrong password, which keep the screen open; and an admin link, which
 * signs in with no tap.
 */
package com.qualadex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.provider.DatabaseContract;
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

import java.time.Duration;

/** Signing in against the stub server: the result for the splash, and the errors that keep the screen. */
@RunWith(RobolectricTestRunner.class)
public class UserAccountActivityTest {

    private static StubServer server;
    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.startFromSystemProperties();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseContract.CONTENT_AUTHORITY);
        context = RuntimeEnvironment.getApplication();
    }

    private UserAccountActivity start(int userAction, Uri link) {
        NavigationItemAsset item = new NavigationItemAsset();
        // The action goes into the item's extra bundle under KEY_USER_ACTION, where the screen
        // reads it.
        item.getExtraBundle().putInt(FragmentFactory.KEY_USER_ACTION, userAction);
        // A null link leaves the intent with no data, as for an ordinary sign-in.
        Intent intent = FragmentFactory.createIntent(context, UserAccountActivity.class, item, null, null).setData(link);
        return Robolectric.buildActivity(UserAccountActivity.class, intent).setup().get();
    }

    /** Taps the button, then runs the main looper until the screen finishes or shows an error (no longer busy). */
    private static void tapAndWait(Activity activity, int buttonId) throws InterruptedException {
        activity.findViewById(buttonId).performClick();
        // The error only ends the wait once the button is enabled as well, so an error view that
        // is visible while a request is still running does not end it.
        for (int i = 0; i < 300 && !activity.isFinishing()
                && !(activity.findViewById(R.id.error).getVisibility() == View.VISIBLE && activity.findViewById(buttonId).isEnabled()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static String error(Activity activity) {
        TextView error = activity.findViewById(R.id.error);
        // Returns "" when the error is hidden, so an assertion fails on any text left in a hidden
        // view.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
    }

    @Test
    public void signingInStoresTheActiveUserAndReturnsTheSignInCode() throws Exception {
        // Started with user action 105, the action the splash sends when no user is signed in.
        UserAccountActivity activity = start(105, null);
        ((TextView) activity.findViewById(R.id.email)).setText("free@example.com");
        ((TextView) activity.findViewById(R.id.password)).setText("freepass1");
        tapAndWait(activity, R.id.sign_in);

        assertEquals(UserAccountActivity.RESULT_SIGNED_IN, shadowOf(activity).getResultCode());
        assertEquals(501, UserHelper.getActiveUser(context));
        assertNotNull(AssetHelper.loadUser(context, 501).getAuthenticationToken());
    }

    @Test
    public void anEmptyEmailOrAWrongPasswordShowsTheErrorAndStays() throws Exception {
        UserAccountActivity activity = start(105, null);
        // With both fields empty, the email-required error is the one shown.
        tapAndWait(activity, R.id.sign_in);
        assertEquals(context.getString(R.string.ua_error_email_required), error(activity));

        ((TextView) activity.findViewById(R.id.email)).setText("free@example.com");
        ((TextView) activity.findViewById(R.id.password)).setText("wrongpass");
        tapAndWait(activity, R.id.sign_in);
        assertEquals(context.getString(R.string.ua_error_invalid_email_or_password), error(activity));
        assertFalse(activity.isFinishing());
        // The failed sign-in leaves the screen open and no active user set, which reads as 0.
        assertEquals(0, UserHelper.getActiveUser(context));
    }

    @Test
    public void theAdminLinkSignsInWithItsToken() throws Exception {
        // Action 107 with an admin_login link that carries an email and a token; the screen signs
        // in by itself, so the loop waits only for it to finish.
        UserAccountActivity activity = start(107, Uri.parse("qualadexptce://admin_login?email=free@example.com&token=admin-link-501"));
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // An admin-link sign-in finishes with its own result code, different from
        // RESULT_SIGNED_IN.
        assertEquals(UserAccountActivity.RESULT_ADMIN_SIGNED_IN, shadowOf(activity).getResultCode());
        assertEquals(501, UserHelper.getActiveUser(context));
    }
}
