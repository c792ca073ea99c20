/*
 * Tests custom quizzes under Robolectric with a stub server. It covers the three-step builder from
 * launch to a created quiz in the pager, backing out while creation is still running, the list's
 * open, edit and delete flows, and the upgrade gate for users without the feature. It also checks
 * the question pool that loadProductAssociations draws from. Each test syncs the course and signs
 * in through signIn, which also downloads receipts, so ownership decides what is locked. Screens
 * are driven by clicking found views and then polling with idle until a step label or row count
 * appears.
 */
package com.qualadex.android.fragment;

import static com.qualadex.android.CustomQuizBuilderHelper.EXTRA_CQ_BOOKMARKED;
import static com.qualadex.android.CustomQuizBuilderHelper.EXTRA_CQ_CATEGORY_TYPE_IDS;
import static com.qualadex.android.CustomQuizBuilderHelper.EXTRA_CQ_FLASHCARD_STATUS_IDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.slider.Slider;
import com.qualadex.android.SampleCourse;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.CustomQuizBuilderHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.activity.CustomQuizActivity;
import com.qualadex.android.activity.FullscreenActivity;
import com.qualadex.android.activity.UpgradeActivity;
import com.qualadex.android.activity.ViewPagerActivity;
import com.qualadex.android.model.BookmarkState;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseProvider;
import com.qualadex.android.sync.SyncUtils;
import com.qualadex.stub.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Custom quizzes against the stub server: the three-step builder, the list, and the rules of the pool and the feature. */
@RunWith(RobolectricTestRunner.class)
public class CustomQuizTest {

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
        // Installs the test WorkManager before the sync and sign-in, so any work they schedule
        // goes to it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        SampleCourse.sync(context);
    }

    /** Signs in as sign-in does, with the user's receipts. */
    private UserAsset signIn(String email, String password) {
        UserAsset user = SampleCourse.signIn(context, email, password);
        // The receipt download result is not checked here.
        SyncUtils.downloadStates(context, user, PurchaseReceiptAsset.class);
        return user;
    }

    /** Runs the main looper (and lets background work run) until the condition holds, at most about 10 s. */
    private static void idle(BooleanSupplier until) throws InterruptedException {
        // Up to 200 passes of 50 ms looper time and 20 ms real sleep; unlike an asserting wait, it
        // returns quietly when the condition never holds, so callers assert afterwards.
        for (int i = 0; i < 200 && !until.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Goes on from the builder's step, and waits for the next one. */
    private static void next(Activity builder, int stepText) throws InterruptedException {
        // contentEquals compares the label's text as characters, whatever CharSequence type the
        // TextView holds.
        builder.findViewById(R.id.continue_button).performClick();
        idle(() -> builder.getString(stepText).contentEquals(((TextView) builder.findViewById(R.id.step)).getText()));
    }

    private static RecyclerView rows(Activity activity, int count) throws InterruptedException {
        return rows(activity.getWindow().getDecorView(), count);
    }

    /** The screen's list once it shows count rows. */
    private static RecyclerView rows(View screen, int count) throws InterruptedException {
        // Waits until the list exists and has laid out exactly count row views, then asserts that
        // count; getChildCount counts laid-out children, so every row must fit on screen.
        idle(() -> {
            RecyclerView list = screen.findViewById(R.id.recycler_view);
            return list != null && list.getChildCount() == count;
        });
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertEquals(count, list.getChildCount());
        return list;
    }

    /**
     * row is a child index among the laid-out rows, and id names the TextView read inside that
     * row.
     */
    private static String text(RecyclerView rows, int row, int id) {
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Opens a destination the way the app does, by calling setFragment on a throwaway launcher and
     * returning the intent it started, which the caller builds into an activity.
     */
    private static Intent open(String destination) {
        FullscreenActivity launcher = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination(destination);
        FragmentFactory.setFragment(launcher, item);
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void aQuizBuiltInThreeStepsIsCreatedOnTheServerAndOpens() throws Exception {
        signIn("premium@example.com", "premiumpass1");
        // An onboarding checklist state is created so building a quiz can tick its item, checked
        // near the end.
        ChecklistHelper.createNewClassificationChecklistState(context, "Onboarding");
        FullscreenActivity launcher = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        NavigationItemAsset list = new NavigationItemAsset();
        list.setNavigationDestination(NavigationDestination.USER_QUIZZES);
        CustomQuizBuilderHelper.startCustomQuizBuilder(launcher, list, 0);
        ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
        // 74 is the request code the builder is started with; the same code is handed back to
        // onActivityResult below.
        assertEquals(74, started.requestCode);
        CustomQuizActivity builder = Robolectric.buildActivity(CustomQuizActivity.class, started.intent).setup().get();

        RecyclerView rows = rows(builder, 6); // 1: all questions (chosen), the statuses, saved
        assertEquals("All Questions", text(rows, 0, R.id.name));
        assertTrue(rows.getChildAt(0).isSelected());
        next(builder, R.string.step_2_of_3);
        rows = rows(builder, 5); // 2: the top question categories
        rows.getChildAt(0).performClick(); // Medications (two subjects)
        rows.getChildAt(1).performClick(); // Pharmacy Calculations
        next(builder, R.string.step_3_of_3);
        rows = rows(builder, 5); // 3: Library, all questions, Categories, the two categories
        assertEquals("Pharmacy Calculations", text(rows, 4, R.id.name));
        assertEquals("All subjects", text(rows, 3, R.id.description));
        rows.getChildAt(3).findViewById(R.id.options_menu).performClick(); // Medications' subjects: leave out Drug Classes
        // The options button opens a popup; its subjects entry opens the subject bottom sheet.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.subjects).performClick();
        // The sheet arrives through a fragment transaction that runs later, so the test waits for
        // its tag.
        idle(() -> builder.getSupportFragmentManager().findFragmentByTag("CustomQuizSubjectBottomSheetDialogFragment") != null);
        View sheet = builder.getSupportFragmentManager().findFragmentByTag("CustomQuizSubjectBottomSheetDialogFragment").requireView();
        assertEquals("Drug Classes", text(rows(sheet, 3), 1, R.id.name)); // after All
        // Tapping Drug Classes takes it out of the selection, and select_subjects applies it.
        rows(sheet, 3).getChildAt(1).performClick();
        sheet.findViewById(R.id.select_subjects).performClick();
        // One of Medications' two subjects is left, and its row shows that count.
        idle(() -> "1 subjects".equals(text(builder.findViewById(R.id.recycler_view), 3, R.id.description)));
        assertEquals("1 subjects", text(builder.findViewById(R.id.recycler_view), 3, R.id.description));

        Slider slider = builder.findViewById(R.id.questions_slider);
        assertEquals(25, slider.getValue(), 0); // by default
        assertEquals(50, slider.getValueTo(), 0); // product var custom_quiz_questions_limit
        // Five questions for the quiz.
        slider.setValue(5);
        TextView name = builder.findViewById(R.id.test_name);
        // A name is filled in by default.
        assertEquals("Custom Test 1", name.getText().toString());
        name.setText("");
        // With an empty name, continue is disabled, so a quiz cannot be made without one.
        assertFalse(builder.findViewById(R.id.continue_button).isEnabled());
        name.setText("Week 1");
        builder.findViewById(R.id.continue_button).performClick();
        // The builder finishes once the quiz is created.
        idle(builder::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(builder).getResultCode());
        UserQuizAsset quiz = AssetHelper.loadUserQuizzesWithStates(context, true).get(0);
        assertEquals("Week 1", quiz.getQuizName());
        // Five ids, the slider's value.
        assertEquals(5, quiz.getProductAssociationIds().length);
        for (int id : quiz.getProductAssociationIds()) {
            assertTrue(id >= 7004 && id <= 7010); // from Brand and Generic Names and Pharmacy Calculations
        }
        assertTrue(AssetHelper.loadChecklistStates(context.getContentResolver(), null, false).get(0)
                .getCompletedChecklistItemIds().contains(9612)); // "Create Custom Quiz"
        // The builder's result is passed to the launcher by hand, because Robolectric does not
        // route results between built activities; the launcher then opens the quiz in the pager.
        launcher.onActivityResult(74, Activity.RESULT_OK, shadowOf(builder).getResultIntent());
        Intent pager = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), pager.getComponent().getClassName());
        // The pager gets one asset per question, five in all.
        assertEquals(5, pager.getBundleExtra(FragmentFactory.KEY_INTENT_EXTRA).getParcelableArrayList(FragmentFactory.KEY_ASSETS).size());
    }

    @Test
    public void goingBackWhileTheQuizIsCreatedLeavesTheBuilderOnStepTwoWithTheQuizKept() throws Exception {
        signIn("premium@example.com", "premiumpass1");
        FullscreenActivity launcher = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        NavigationItemAsset list = new NavigationItemAsset();
        list.setNavigationDestination(NavigationDestination.USER_QUIZZES);
        CustomQuizBuilderHelper.startCustomQuizBuilder(launcher, list, 0);
        CustomQuizActivity builder = Robolectric.buildActivity(CustomQuizActivity.class,
                shadowOf(launcher).getNextStartedActivityForResult().intent).setup().get();
        rows(builder, 6);
        next(builder, R.string.step_2_of_3);
        rows(builder, 5).getChildAt(0).performClick();
        next(builder, R.string.step_3_of_3);
        ((Slider) builder.findViewById(R.id.questions_slider)).setValue(5);
        List<Throwable> crashes = new ArrayList<>(); // what would end the app on a device
        // The previous handler is saved and put back in finally, so later tests run with the usual
        // handler.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Records uncaught exceptions from any thread instead of letting them end the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            builder.findViewById(R.id.continue_button).performClick();
            builder.getOnBackPressedDispatcher().onBackPressed(); // before the server answers
            // Waits until the quiz created on the server is saved locally.
            idle(() -> !AssetHelper.loadUserQuizzesWithStates(context, true).isEmpty());
            for (int i = 0; i < 10; i++) { // the answer reaches the step left
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
        // Back moved the builder from step 3 to step 2, and the late reply neither moved it on nor
        // finished it.
        assertEquals(builder.getString(R.string.step_2_of_3), ((TextView) builder.findViewById(R.id.step)).getText().toString());
        assertFalse(builder.isFinishing());
        // The quiz created before going back is kept, once.
        assertEquals(1, AssetHelper.loadUserQuizzesWithStates(context, true).size());
    }

    @Test
    public void theListShowsAQuizThatOpensAndIsDeletedOnTheServerBySync() throws Exception {
        UserAsset user = signIn("premium@example.com", "premiumpass1");
        // Created through the helper with callbacks that do nothing; the test polls the local quiz
        // count instead.
        CustomQuizBuilderHelper.Companion.createUserQuiz(context, "Week 2", new int[]{7001, 7002}, true, new NetworkClient.Callback() {
            @Override
            public void success(Response response) {
            }

            @Override
            public void failed(Response response) {
            }
        });
        idle(() -> AssetHelper.loadUserQuizzesCount(context) == 1);
        CustomQuizActivity list = Robolectric.buildActivity(CustomQuizActivity.class, open(NavigationDestination.USER_QUIZZES)).setup().get();
        RecyclerView rows = rows(list, 1);
        assertEquals("Week 2", text(rows, 0, R.id.name));
        // A quiz with no progress is described as not started.
        assertEquals(context.getString(R.string.not_started), text(rows, 0, R.id.description));
        rows.getChildAt(0).performClick();
        Intent pager = shadowOf(list).getNextStartedActivity();
        // Opening it passes one asset for each of its two ids.
        assertEquals(2, pager.getBundleExtra(FragmentFactory.KEY_INTENT_EXTRA).getParcelableArrayList(FragmentFactory.KEY_ASSETS).size());

        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_edit, 0);
        // With edit mode on, tapping the row selects it for deletion instead of opening it.
        rows.getChildAt(0).performClick();
        list.findViewById(R.id.btn_delete_quizzes).performClick();
        // Deleting the only quiz leaves the empty state showing.
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_state).getVisibility());
        // Loading with false still returns the quiz, now flagged deleted.
        UserQuizAsset deleted = AssetHelper.loadUserQuizzesWithStates(context, false).get(0);
        assertTrue(deleted.isDeleted()); // until the server has it
        // The upload sends the deletion; afterwards the local row is gone.
        assertTrue(SyncUtils.uploadUserQuizzes(context, user).getSuccessful());
        assertTrue(AssetHelper.loadUserQuizzesWithStates(context, false).isEmpty());
        // The server's list no longer holds the deleted quiz's id.
        for (UserQuizAsset kept : SyncUtils.downloadStates(context, user, UserQuizAsset.class).getAssets()) {
            assertFalse(kept.getQuizId() == deleted.getQuizId());
        }
    }

    @Test
    public void withoutTheFeatureCreatingAndOpeningShowTheUpgradeScreen() throws Exception {
        signIn("free@example.com", "freepass1");
        // A quiz saved locally for the free user, who lacks the feature.
        UserQuizAsset quiz = new UserQuizAsset();
        quiz.setQuizId(5);
        quiz.setQuizName("Kept from a plan");
        AssetHelper.saveState(context, quiz);
        CustomQuizActivity list = Robolectric.buildActivity(CustomQuizActivity.class, open(NavigationDestination.USER_QUIZZES)).setup().get();
        RecyclerView rows = rows(list, 1);
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.icon).getVisibility()); // the lock

        rows.getChildAt(0).performClick();
        // Opening a quiz starts the upgrade screen.
        assertEquals(UpgradeActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.findViewById(R.id.btn_create_quiz).performClick();
        // Creating a quiz starts the upgrade screen too.
        assertEquals(UpgradeActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /** The pool of a Pharmacy Calculations (104, free) or Federal Requirements (105, paid) quiz. */
    private List<Integer> pool(int categoryId, int count, ArrayList<Integer> statusIds, boolean saved) {
        // Category type 8, the given statuses and the saved flag go in the item's extras; the ids
        // come back sorted so the helper's order does not matter.
        NavigationItemAsset item = new NavigationItemAsset();
        item.getExtraBundle().putIntegerArrayList(EXTRA_CQ_CATEGORY_TYPE_IDS, new ArrayList<>(Arrays.asList(8)));
        item.getExtraBundle().putIntegerArrayList(EXTRA_CQ_FLASHCARD_STATUS_IDS, statusIds);
        item.getExtraBundle().putBoolean(EXTRA_CQ_BOOKMARKED, saved);
        int[] ids = CustomQuizBuilderHelper.Companion.loadProductAssociations(context, item, Arrays.asList(categoryId), count);
        return Arrays.stream(ids).sorted().boxed().collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void thePoolHoldsTheUsersQuestionsOfTheChosenStatusesUpToTheCount() {
        UserAsset free = signIn("free@example.com", "freepass1");
        // The free user's Pharmacy Calculations pool holds its four questions, under the limit of
        // 25.
        assertEquals(Arrays.asList(7007, 7008, 7009, 7010), pool(104, 25, null, false));
        assertEquals(Arrays.asList(7013), pool(105, 25, null, false)); // a paid category: its question also in a free quiz
        // The count caps the pool: 2 of the 4.
        assertEquals(2, pool(104, 2, null, false).size());

        BookmarkState bookmark = new BookmarkState();
        bookmark.setAssetId(2008);
        // A bookmark on 2008, which maps to 7008 in the pool below.
        bookmark.setAssetType("flashcard");
        AssetHelper.saveState(context, bookmark);
        FlashcardState red = new FlashcardState();
        red.setUserId(free.getId());
        red.setFlashcardId(2010);
        red.setCategoryId(104);
        // Status 2 on 2010, which maps to 7010 in the pool below.
        red.setFlashcardStatusId(2);
        AssetHelper.saveState(context, red);
        assertEquals(Arrays.asList(7008), pool(104, 25, new ArrayList<>(), true)); // saved only
        assertEquals(Arrays.asList(7010), pool(104, 25, new ArrayList<>(Arrays.asList(2)), false)); // red only
        // Saved and red together give both: 7008 from the bookmark and 7010 from the red answer.
        assertEquals(Arrays.asList(7008, 7010), pool(104, 25, new ArrayList<>(Arrays.asList(2)), true));

        signIn("premium@example.com", "premiumpass1");
        // The paid user's pool for category 105 holds five questions, not just the one shared with
        // a free quiz.
        assertEquals(5, pool(105, 25, null, false).size());
    }
}
