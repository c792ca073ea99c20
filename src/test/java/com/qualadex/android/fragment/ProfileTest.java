/*
 * Robolectric tests that drive the account profile screen against a stub server shared by every
 * test in the class, checking both the views and what the server and local database then hold.
 * Each test first calls signIn, which syncs the sample course, activates a signed-in user and
 * starts the rate-limit session, and then opens the profile with openProfile. The tests find rows
 * by their exact visible text, tap them, and work the dialogs they open through ShadowDialog.
 * Network and sync work runs in the background, so idle advances the main looper and sleeps until
 * a condition holds before each assertion.
 */
package com.qualadex.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualadex.android.SampleCourse;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.HapticFeedbackHelper;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.StudyGoalHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.activity.ContentActivity;
import com.qualadex.android.activity.UpgradeActivity;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.activity.ViewPagerActivity;
import com.qualadex.android.dialog.DatePickerDialog;
import com.qualadex.android.dialog.PhoneNumberDialog;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserProfileStateEntry;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseProvider;
import com.qualadex.android.sync.SyncUtils;
import com.qualadex.android.ui.ProfileSection;
import com.qualadex.android.ui.ProfileSectionDefaultItem;
import com.qualadex.stub.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The profile (UserAccountActivity, action 106) on the sample course against the stub server, and the study goal. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Base URL that post and fromServer prefix to a path such as "users" or "user_profiles".
     */
    private static final String API = "https://api.example/api/v3/";
    /**
     * Static so that one stub server is started once for the class and shared by all tests.
     */
    private static StubServer server;
    private Context context;

    /**
     * Runs once before any test, so the server's state carries over between tests in the same run.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.startFromSystemProperties();
    }

    @AfterClass
    public static void stopServer() {
        // Stops the shared server once every test in the class has run.
        server.stop();
    }

    @Before
    public void setUp() {
        // The provider is registered before each test so that the content resolver calls in signIn
        // and productVar reach the app's database.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseContract.CONTENT_AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        com.qualadex.android.model.App.destroy(); // the product is read again from the synced app asset
    }

    /** Syncs the course and signs in with the user's receipts; classification: the user's instead of none. */
    private UserAsset signIn(String email, String password, String classification) {
        // The course must be synced before signing in, so that the product vars and app asset
        // exist for the signed-in user.
        SampleCourse.sync(context);
        Response response = SampleCourse.signInReply(context, email, password);
        // Stops the test right away if the credentials are refused, before activate is handed a
        // failed reply.
        assertTrue(response.getSuccessful());
        // An empty classification keeps the reply as it is; otherwise the literal
        // null-classification fragment is swapped for the given JSON text, so the user is
        // activated with that classification and id.
        UserAsset user = SampleCourse.activate(context, classification.isEmpty() ? response.getContent()
                : response.getContent().replace("\"classification\":null,\"classification_id\":0", classification));
        // Purchase receipts are downloaded before the rate-limit session starts, so the session
        // starts with the user's receipts already stored.
        SyncUtils.downloadStates(context, user, PurchaseReceiptAsset.class);
        RateLimitHelper.initUserSession(context, user);
        return user;
    }

    private Response post(String path, String body) {
        // Sent without a user asset, so it works before anyone signs in, as when
        // aDeletedAccountCanNoLongerSignIn creates its account.
        return new NetworkClient.Builder(context).url(API + path).method(NetworkClient.Method.POST).requestBody(body).buildAndRunSynchronously();
    }

    /** What the server holds on path for the user (the user itself for "users"). */
    private String fromServer(UserAsset user, String path) {
        // The user asset is attached to the request, so the server answers for that user; the raw
        // reply body is returned unparsed.
        return new NetworkClient.Builder(context).url(API + path).userAsset(user).buildAndRunSynchronously().getContent();
    }

    private JsonObject serverUser(UserAsset user) {
        // Takes the first element of the reply's "data" array as the user; it fails if the array
        // is empty.
        return JsonParser.parseString(fromServer(user, "users")).getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject();
    }

    private void productVar(String name, String value) {
        // Writes one name and value row into the product vars table; the tests call this before
        // opening the profile so that the screen reads the new value.
        ContentValues values = new ContentValues();
        values.put(DatabaseContract.ProductVars.COLUMN_NAME, name);
        values.put(DatabaseContract.ProductVars.COLUMN_VALUE, value);
        context.getContentResolver().insert(DatabaseContract.ProductVars.CONTENT_URI, values);
    }

    private UserAsset user() {
        // Loads the stored user again instead of reusing the asset from signIn, so the assertions
        // see what the app wrote locally.
        return AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
    }

    /** Runs the main looper (and lets background work run) until the condition holds, at most about 15 s; null: a little while. */
    private static void idle(BooleanSupplier until) throws InterruptedException {
        // With no condition this runs 10 rounds; with one it runs up to 250 rounds and stops as
        // soon as the condition is true. It never fails on timeout, so the assertion that follows
        // a call is what reports a condition that never held.
        for (int i = 0; i < (until == null ? 10 : 250) && (until == null || !until.getAsBoolean()); i++) {
            // Each round moves the main looper's clock 50 ms forward and runs what is due, then
            // sleeps 20 ms of real time so that background threads can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static UserAccountActivity openProfile() throws InterruptedException {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination(NavigationDestination.USER_ACCOUNT);
        // Action 106 selects the profile screen inside UserAccountActivity, where action 104 is
        // the change-password screen.
        item.getExtraBundle().putInt(FragmentFactory.KEY_USER_ACTION, 106);
        // setup runs the activity through its creation and resume steps, and the short idle after
        // it lets the sections finish their first layout.
        UserAccountActivity activity = Robolectric.buildActivity(UserAccountActivity.class,
                FragmentFactory.createIntent(RuntimeEnvironment.getApplication(), UserAccountActivity.class, item, null, null)).setup().get();
        idle(null);
        return activity;
    }

    /** The visible texts under the view. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible or gone view hides its whole subtree, so nothing under it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            // A view's own text comes before its children's texts, in depth-first order; buttons
            // and edit texts count too, since they are text views.
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static TextView find(View view, String text) {
        // Unlike texts, visibility is not checked, and the text must match exactly, so "Phone "
        // with its trailing space differs from "Phone".
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        // Returns the first match found depth-first, or null when no view under the given view
        // shows the text.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The profile row showing the text. */
    private static ProfileSectionDefaultItem row(Activity activity, String text) {
        View view = find(activity.findViewById(R.id.sections), text);
        // The text doubles as the failure message, so a missing row names itself.
        assertNotNull(text, view);
        // The walk up requires the text to sit inside a ProfileSectionDefaultItem; the click
        // handlers and the item widgets hang off that row, not off the label.
        while (!(view instanceof ProfileSectionDefaultItem)) {
            view = (View) view.getParent();
        }
        return (ProfileSectionDefaultItem) view;
    }

    /** Taps the row, and then confirms in the dialog it opens. */
    private static void tap(Activity activity, String text, boolean confirm) throws InterruptedException {
        row(activity, text).performClick();
        idle(null);
        if (confirm) {
            // Confirmation always takes the most recent dialog, so the tap must be the thing that
            // opened it.
            ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
            idle(null);
        }
    }

    /** Selects the study goal option in the dialog. */
    private static void option(View dialog, String goal) {
        ((View) find(dialog.findViewById(R.id.study_goal_options_holder), goal).getParent()).performClick();
    }

    /**
     * Phone edits: a formatted number is stored digits only, and an empty one leaves the stored
     * phone unchanged.
     */
    @Test
    public void accountShowsTheUserAndPutsAChangedPhone() throws Exception {
        UserAsset user = signIn("free@example.com", "freepass1", "");
        // The phone row only appears when this product var is set, so it is written before the
        // profile is opened.
        productVar("show_phone_number", "true");
        UserAccountActivity activity = openProfile();
        List<String> texts = texts(activity.findViewById(R.id.sections));
        assertTrue(texts.toString(), texts.contains("Riley") && texts.contains("free@example.com") && texts.contains("Change Password"));

        // The label has a trailing space while no phone is set; after a save the label text
        // changes, which is why the second edit finds the row by prefix.
        row(activity, "Phone ").performClick();
        PhoneNumberDialog dialog = (PhoneNumberDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.phone)).setText("(555) 123-4567");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The wait compares the JSON text, quotes included, because toString on a JSON element
        // keeps the string quotes: "(555) 123-4567" must arrive as the quoted digits only.
        idle(() -> serverUser(user).get("phone").toString().equals("\"5551234567\""));
        assertEquals("5551234567", user().getPhone());

        // an empty number is no number: nothing is sent
        idle(null);
        row(activity, texts(activity.findViewById(R.id.sections)).stream().filter(t -> t.startsWith("Phone")).findFirst().get()).performClick();
        dialog = (PhoneNumberDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.phone)).setText("");
        // getPhone turns an empty entry into null, and the stored phone checked afterwards stays
        // at the earlier digits.
        assertNull(dialog.getPhone());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(null);
        assertEquals("5551234567", user().getPhone());
    }

    @Test
    public void changePasswordOpensTheAccountScreenWithAction104() throws Exception {
        signIn("free@example.com", "freepass1", "");
        UserAccountActivity activity = openProfile();
        tap(activity, "Change Password", false);
        // Opening the next screen is asynchronous, so the test waits on the peek, which does not
        // consume the intent, before getNextStartedActivity takes it.
        idle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        NavigationItemAsset item = shadowOf(activity).getNextStartedActivity().getBundleExtra(FragmentFactory.KEY_INTENT_EXTRA)
                .getParcelable(FragmentFactory.KEY_NAVIGATION_ITEM_ASSET);
        assertEquals(104, item.getExtraBundle().getInt(FragmentFactory.KEY_USER_ACTION));
    }

    @Test
    public void theAvatarIsPutAsMultipartAndAnEmptyOneDeletesIt() throws Exception {
        UserAsset user = signIn("free@example.com", "freepass1", "");
        // Sends six bytes as a multipart avatar part straight to the users endpoint, so only the
        // stored result is tested here, not the picker.
        Response response = new NetworkClient.Builder(context).method(NetworkClient.Method.PUT)
                .requestBody(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, 1}, "multipart/form-data", "avatar", "avatar.png", "image/png")
                .url("https://web-service.example/api/v3/users").userAsset(user).buildAndRunSynchronously();
        assertTrue(response.getSuccessful());
        String url = serverUser(user).get("avatar_thumb_url").getAsString();
        // A plain OkHttp client with no user attached fetches the thumbnail URL; a length of 6
        // shows that the server kept all six bytes that were sent.
        byte[] avatar = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute().body().bytes();
        assertEquals(6, avatar.length);

        UserAccountActivity activity = openProfile();
        activity.findViewById(R.id.action_delete).performClick();
        idle(null);
        // The delete dialog's confirm button is found by its label in the dialog's window, since
        // it has no id used here.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete").performClick();
        // Deletion succeeds when the server's avatar_thumb_url becomes JSON null, not when the
        // field is missing.
        idle(() -> serverUser(user).get("avatar_thumb_url").isJsonNull());
        assertTrue(serverUser(user).get("avatar_thumb_url").isJsonNull());
    }

    @Test
    public void aGoalAboveTheFreeCreditsNeedsAnUpgradeForAnUnpaidUser() throws Exception {
        // With 10 daily credits, goal 20 exceeds the free allowance and goal 10 does not, for a
        // user with no subscription.
        productVar("rate_limit_daily_credits", "10");
        signIn("free@example.com", "freepass1", "");
        UserAccountActivity activity = openProfile();
        tap(activity, "Daily Study Goal", false);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        option(dialog, "20");
        // The estimate text changes as soon as an option is picked, before saving: above the
        // credits it reads "Requires a subscription".
        assertEquals("Requires a subscription", ((TextView) dialog.findViewById(R.id.time_estimate)).getText().toString());
        dialog.findViewById(R.id.save).performClick();
        idle(null);
        // The over-limit goal is still saved as 20; the upgrade screen is started in addition and
        // does not block the save.
        assertEquals(20, StudyGoalHelper.getUserStudyGoal(context));
        assertEquals(UpgradeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tap(activity, "Daily Study Goal", false);
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        option(dialog, "10");
        assertEquals("About 10 minutes a day", ((TextView) dialog.findViewById(R.id.time_estimate)).getText().toString());
        dialog.findViewById(R.id.save).performClick();
        idle(null);
        assertEquals(10, StudyGoalHelper.getUserStudyGoal(context));
        // getNextStartedActivity consumed the upgrade intent above, so null here means goal 10,
        // equal to the credits, started nothing new.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPaidUserMayChooseAnyGoal() throws Exception {
        productVar("rate_limit_daily_credits", "10");
        // Same credit limit as the unpaid test; the premium user's goal 30 shows a plain estimate
        // and starts no upgrade screen.
        signIn("premium@example.com", "premiumpass1", "");
        UserAccountActivity activity = openProfile();
        tap(activity, "Daily Study Goal", false);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        option(dialog, "30");
        assertEquals("About 30 minutes a day", ((TextView) dialog.findViewById(R.id.time_estimate)).getText().toString());
        dialog.findViewById(R.id.save).performClick();
        idle(null);
        assertEquals(30, StudyGoalHelper.getUserStudyGoal(context));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theJourneyDateIsSavedAndUploaded() throws Exception {
        // The classification string replaces the null fragment in the sign-in reply, so the
        // journey section is built for that classification.
        UserAsset user = signIn("free@example.com", "freepass1", "\"classification\":\"pharmacy_technician_student\",\"classification_id\":21");
        UserAccountActivity activity = openProfile();
        List<String> texts = texts(activity.findViewById(R.id.sections));
        assertTrue(texts.toString(), texts.contains("My Journey") && texts.contains("Pharmacy technician student") && texts.contains("Exam Status"));
        // The row is absent because profile entries of another classification are hidden while
        // they have no value.
        assertFalse(texts.contains("Certification Date")); // another classification's entry without a value

        tap(activity, "Exam Date", false);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based: index 4 reaches the server as month 05.
        picker.updateDate(2030, 4, 17);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(() -> fromServer(user, "user_profiles").contains("2030-05-17"));
        assertTrue(fromServer(user, "user_profiles").contains("\"exam_date\":\"2030-05-17\""));
        for (UserProfileStateEntry entry : AssetHelper.loadUserProfileStateEntries(context)) {
            // Written as "not exam_date, or equal", so entries with other keys pass and any
            // exam_date entry must hold the picked date.
            assertTrue(!"exam_date".equals(entry.getKey()) || "2030-05-17".equals(entry.getValue()));
        }
    }

    @Test
    public void theJourneyKeepsTheUsersEntriesInTheirSectionAfterAnEntryWithAValue() throws Exception {
        signIn("free@example.com", "freepass1", "\"classification\":\"pharmacy_technician_student\",\"classification_id\":21");
        // Stores a goal before the profile opens, so the journey section is built with a goal
        // entry that has a value already present.
        StudyGoalHelper.setUserStudyGoal(context, 10, false); // as the start sets it, before the user's own entries
        UserAccountActivity activity = openProfile();
        View section = row(activity, "Exam Date");
        while (!(section instanceof ProfileSection)) {
            section = (View) section.getParent();
        }
        // The section's content description carries the classification key, showing the user's
        // exam entry stayed in its own classification's section.
        assertEquals("pharmacy_technician_student", section.getContentDescription());
    }

    @Test
    public void thePlanSectionFollowsTheUpgradeStatus() throws Exception {
        signIn("free@example.com", "freepass1", "");
        // The status is read straight from UserHelper after signIn, before any view exists, so the
        // screen is checked against it.
        assertEquals(UserHelper.UpgradeStatus.Status.UPGRADE_AVAILABLE, UserHelper.getUpgradeStatus(context).status);
        UserAccountActivity activity = openProfile();
        List<String> texts = texts(activity.findViewById(R.id.sections));
        assertTrue(texts.contains("Become a Member"));
        assertFalse(texts.contains("Manage Subscription"));
        tap(activity, "Become a Member", false);
        assertEquals(UpgradeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Hiding the upgrade only needs a new profile instance; the var stays set for the rest of
        // this test.
        productVar("hide_profile_upgrade", "true");
        assertFalse(texts(openProfile().findViewById(R.id.sections)).contains("Become a Member"));

        // a web subscription: its expiry, member since, and a manage link (product var manage_subscription_url)
        signIn("premium@example.com", "premiumpass1", "");
        assertEquals(UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE, UserHelper.getUpgradeStatus(context).status);
        texts = texts(openProfile().findViewById(R.id.sections));
        assertTrue(texts.toString(), texts.contains("Manage Subscription") && texts.contains("Member since November 2024"));
        // With no upgrade available, neither the join row nor a plan-change row appears.
        assertFalse(texts.contains("Become a Member") || texts.contains("Change Plan"));
    }

    @Test
    public void contentListsTheAddOnsAndDiscussions() throws Exception {
        signIn("premium@example.com", "premiumpass1", "");
        UserAccountActivity activity = openProfile();
        // The add-on row loads after the first layout, so the test waits until its label is
        // present before reading texts.
        idle(() -> find(activity.findViewById(R.id.sections), "PTCE Premium") != null);
        List<String> texts = texts(activity.findViewById(R.id.sections));
        assertTrue(texts.toString(), texts.contains("Add-Ons") && texts.contains("Discussions") && texts.contains("Your Photo"));
        tap(activity, "PTCE Premium", false);
        // The add-on's page replaces the list inside the same activity, so its buttons are looked
        // up on the activity.
        View page = activity.findViewById(R.id.action_open);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.action_disable).getVisibility());
        // back from the add-on's page returns to the profile
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle(null);
        assertFalse(activity.isFinishing());
        // After back, the page's open button is gone while the activity stays open and the add-on
        // row is shown again.
        assertNull(activity.findViewById(R.id.action_open));
        assertNotNull(row(activity, "PTCE Premium"));
    }

    @Test
    public void discussionsListTheUsersCommentsAndOpenOneInThePager() throws Exception {
        signIn("student@example.com", "studentpass1", "");
        UserAccountActivity profile = openProfile();
        tap(profile, "Discussions", false);
        // Robolectric does not launch started activities itself, so the intent from the
        // Discussions tap is built into a ContentActivity by hand.
        ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        String comment = "bid is twice a day and tid three times: b for bi, t for tri.";
        // The comments load asynchronously, and the list is only read once this comment is shown.
        idle(() -> find(activity.findViewById(R.id.recycler_view), comment) != null);
        assertTrue(texts(activity.findViewById(R.id.recycler_view)).contains("The sig code bid means:"));

        ((View) find(activity.findViewById(R.id.recycler_view), comment).getParent()).performClick();
        Intent pager = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), pager.getComponent().getClassName());
        NavigationItemAsset item = pager.getBundleExtra(FragmentFactory.KEY_INTENT_EXTRA).getParcelable(FragmentFactory.KEY_NAVIGATION_ITEM_ASSET);
        assertEquals(NavigationDestination.INTERNAL_DISCUSSION_FLASHCARD, item.getNavigationDestination());
        // The pager receives the chosen discussion as a parcel inside the item's extra bundle,
        // with the id 9803 it has on the stub server.
        assertEquals(9803, ((DiscussionAsset) item.getExtraBundle().getParcelable(FragmentFactory.KEY_EXTRA_BUNDLE_ASSET)).getId());
    }

    @Test
    public void resetProgressClearsTheStatesAndSyncNowUploadsThem() throws Exception {
        UserAsset user = signIn("free@example.com", "freepass1", "");
        FlashcardState state = new FlashcardState();
        state.setFlashcardId(1001);
        state.setCategoryId(102);
        // A creation time one minute in the past gives the state a plausible timestamp before the
        // sync uploads it.
        state.setMobileCreatedAt(System.currentTimeMillis() - 60000);
        AssetHelper.saveState(context, state);
        UserAccountActivity activity = openProfile();

        tap(activity, "Sync Progress", false);
        // Sync is done when loading states with the flag true returns none, and the server must
        // then hold flashcard 1001.
        idle(() -> AssetHelper.loadFlashcardStates(context.getContentResolver(), user, true).isEmpty());
        assertTrue(fromServer(user, "flashcard_states").contains("\"flashcard_id\":1001"));
        // The completion broadcast is sent by hand, and the row's progress indicator must then be
        // hidden.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(SyncUtils.SYNC_CONTENT_COMPLETED));
        idle(null);
        assertEquals(View.GONE, row(activity, "Sync Progress").findViewById(R.id.item_progress).getVisibility());

        // Reset asks for confirmation, so the positive button is pressed; afterwards no states
        // remain locally even with the flag false, and none remain on the server.
        tap(activity, "Reset Progress", true);
        idle(() -> AssetHelper.loadFlashcardStates(context.getContentResolver(), user, false).isEmpty());
        assertTrue(AssetHelper.loadFlashcardStates(context.getContentResolver(), user, false).isEmpty());
        assertFalse(fromServer(user, "flashcard_states").contains("\"flashcard_id\":1001"));

        // With this var false, a newly opened profile has no reset row at all.
        productVar("resettable_progress", "false");
        assertFalse(texts(openProfile().findViewById(R.id.sections)).contains("Reset Progress"));
    }

    @Test
    public void settingsTurnHapticsOff() throws Exception {
        signIn("free@example.com", "freepass1", "");
        UserAccountActivity activity = openProfile();
        assertTrue(HapticFeedbackHelper.isHapticFeedbackSettingsEnabled(context));
        // The switch inside the row changes the stored setting at once, with no idle needed.
        row(activity, "Haptic Feedback").findViewById(R.id.item_switch).performClick();
        assertFalse(HapticFeedbackHelper.isHapticFeedbackSettingsEnabled(context));
        // Reads the whole content view instead of only the sections, since the version and links
        // lie outside them.
        List<String> texts = texts(activity.findViewById(android.R.id.content));
        assertTrue(texts.toString(), texts.contains("Version 9.15.6874") && texts.contains("Terms and Conditions") && texts.contains("Contact Us"));
    }

    @Test
    public void signOutReturnsToTheStart() throws Exception {
        signIn("free@example.com", "freepass1", "");
        UserAccountActivity activity = openProfile();
        // The sign-out control is found by id, and its dialog's confirm button by its label.
        activity.findViewById(R.id.signout).performClick();
        idle(null);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Sign Out").performClick();
        idle(null);
        // An active user of 0 means no one is signed in, and some activity must be started in
        // place of the profile.
        assertEquals(0, UserHelper.getActiveUser(context));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aDeletedAccountCanNoLongerSignIn() throws Exception {
        // A new account is created for this test so that deleting it leaves the shared test users
        // intact.
        Response signUp = post("users", "{\"email\":\"gone@example.com\",\"password\":\"gonepass1\",\"first_name\":\"Gone\"}");
        assertTrue(signUp.getSuccessful());
        UserAsset user = signIn("gone@example.com", "gonepass1", "");
        UserAccountActivity activity = openProfile();
        tap(activity, "Delete Account", true);
        // Deletion signs the user out in the background, so the wait ends once no user is active.
        idle(() -> UserHelper.getActiveUser(context) == 0);
        assertNull(AssetHelper.loadUser(context, user.getId()));
        // After deletion, signing in again with the same credentials must be refused by the
        // server.
        assertFalse(SampleCourse.signInReply(context, "gone@example.com", "gonepass1").getSuccessful());
    }
}
