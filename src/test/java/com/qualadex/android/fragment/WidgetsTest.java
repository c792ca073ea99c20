/*
 * Robolectric tests that sign a free or a premium user into the stub server's sample course, then
 * build each dashboard widget's fragment as home does and host it alone in a FullscreenActivity.
 * Each test calls signIn first, because it installs the provider and sets the context that show
 * reads. show waits on the main looper until a predicate over the widget's view holds, then lays
 * the view out; texts flattens its visible text into one "|"-joined string for the assertions. tap
 * clicks a view and answers which activity the current host was asked to start. One stub server
 * serves every test in the class.
 */
package com.qualadex.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.SampleCourse;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.activity.ContentActivity;
import com.qualadex.android.activity.FullscreenActivity;
import com.qualadex.android.activity.HomeWidgetActivity;
import com.qualadex.android.activity.UpgradeActivity;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.activity.ViewPagerActivity;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserProfileStateEntry;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseProvider;
import com.qualadex.android.sync.SyncUtils;
import com.qualadex.stub.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.Predicate;

/**
 * The sample dashboard's widgets through their real view models and fragments, hosted in a plain
 * activity, for the free and the premium user: what each shows and counts, locked or open, and
 * what a tap opens.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Started once before all tests from system properties and stopped after the last one.
     */
    private static StubServer server;
    private Context context;
    /**
     * Replaced by each show call, so tap only sees activities started from the most recently shown
     * widget.
     */
    private FullscreenActivity host;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.startFromSystemProperties();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Syncs the sample course, signs the user in with their receipts, and marks one question of a premium category wrong (red). */
    private void signIn(String email, String password) {
        // Must come before the sync, since the helpers below reach the database through this
        // authority.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseContract.CONTENT_AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        SampleCourse.sync(context);
        UserAsset user = SampleCourse.signIn(context, email, password);
        // The receipts are downloaded before recreateNow so that it works from this user's
        // purchases.
        SyncUtils.downloadStates(context, user, PurchaseReceiptAsset.class);
        PurchaseOrderHelper.getInstance(context).recreateNow();
        // The checklist widget and the third test read this Onboarding checklist state.
        ChecklistHelper.createNewClassificationChecklistState(context, "Onboarding");
        // The 90 is the answer time in seconds, later asserted as "1:30" per question, with 1
        // answered and 0% correct.
        AssetHelper.updateFlashcardState(context, AssetHelper.loadFlashcard(context, null, 2017, 105, false, false), 2, false, null, null, 90);
    }

    /** The sample dashboard's widget of the type, as home makes it, hosted once its view holds what the test waits for. */
    private View show(String type, Predicate<View> loaded) throws InterruptedException {
        // Takes the first widget of that type on dashboard 1; get() throws if the sample has none.
        DashboardWidgetAsset widget = AssetHelper.loadDashboardWidgets(context, 1).stream()
                .filter(w -> type.equals(w.getWidgetType())).findFirst().get();
        Fragment fragment = HomeWidgetActivity.newWidgetFragment(AssetHelper.loadNavigationItems(context, "dashboard").get(0), widget);
        // A new host per call keeps each widget alone on screen.
        host = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        // commitNow makes the fragment's view exist before the polling below reads it.
        host.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitNow();
        // At most 200 rounds, each moving the looper clock 50 ms and sleeping 10 ms so loaders on
        // other threads can post their results; if the predicate never holds, the assertion below
        // fails with the texts seen.
        for (int i = 0; i < 200 && !loaded.test(fragment.requireView()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        View view = fragment.requireView();
        assertTrue(type + " loaded: " + texts(view), loaded.test(view));
        // An exact 1080 px width with unbounded height makes RecyclerViews lay out their rows,
        // which the tests then read by child index.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, 1080, view.getMeasuredHeight());
        return view;
    }

    /** The visible texts under the view, "|"-separated. */
    private static String texts(View view) {
        // An invisible or gone view hides its whole subtree, so hidden labels never reach an
        // assertion.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Buttons are TextViews too, so their labels appear; a layout holding only a "1/5" label
        // yields "1/5|".
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder texts = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup contributes nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private static Predicate<View> shows(String text) {
        return view -> texts(view).contains(text);
    }

    private static boolean locked(TextView view) {
        // Relative index 0 is the start drawable, which here marks the lock.
        return view.getCompoundDrawablesRelative()[0] != null;
    }

    /** Taps the view and answers the screen it opened (null: none). */
    private String tap(View view) {
        view.performClick();
        // Idling runs what the click posted, so a start made from a posted handler is also seen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(host).getNextStartedActivity();
        // The regex keeps the text after the last dot, so ".activity.UpgradeActivity" gives
        // "UpgradeActivity"; getNextStartedActivity consumes the intent it returns.
        return next != null ? next.getComponent().getShortClassName().replaceAll(".*\\.", "") : null;
    }

    @Test
    public void theFreeUserSeesEachWidgetWithItsCountsAndLockedStates() throws Exception {
        signIn("free@example.com", "freepass1");

        View start = show("start", shows("Answer 3 questions"));
        assertEquals(ViewPagerActivity.class.getSimpleName(), tap(start.findViewById(R.id.start_button)));

        View resume = show("resume", shows("Federal Requirements"));
        // The free user is on the first of five sections here.
        assertEquals("1/5|", texts(resume.findViewById(R.id.progress_text)));
        assertEquals(View.VISIBLE, resume.findViewById(R.id.lock_icon).getVisibility());
        assertEquals(UpgradeActivity.class.getSimpleName(), tap(resume.findViewById(R.id.card_view)));

        // Waits for more than one row because rows 0 and 1 are used below.
        RecyclerView days = show("question_of_the_day", view -> ((RecyclerView) view.findViewById(R.id.recycler_view)).getChildCount() > 1)
                .findViewById(R.id.recycler_view);
        assertEquals(7, days.getAdapter().getItemCount());
        // Row 1 is locked for the free user, while row 0 opens a quiz.
        assertTrue(locked(days.getChildAt(1).findViewById(R.id.day)));
        assertEquals(UpgradeActivity.class.getSimpleName(), tap(days.getChildAt(1)));
        assertEquals(ViewPagerActivity.class.getSimpleName(), tap(days.getChildAt(0)));

        View carousel = show("carousel", shows("Practice Questions"));
        // The free user sees a partial count such as "3 of 22".
        assertTrue(texts(carousel), texts(carousel).matches(".*\\|Practice Questions\\|\\d+ of 22 Questions available\\|.*"));
        ViewGroup cards = carousel.findViewById(R.id.cards);
        // The last card of the carousel is the one expected to carry the lock.
        TextView lockedCard = cards.getChildAt(cards.getChildCount() - 1).findViewById(R.id.title);
        assertTrue(locked(lockedCard));
        assertEquals(UpgradeActivity.class.getSimpleName(), tap(cards.getChildAt(cards.getChildCount() - 1)));

        View customQuiz = show("custom_quiz", shows("Customize Your First Study Session"));
        assertTrue(locked(customQuiz.findViewById(R.id.create_quiz).findViewById(R.id.title)));
        // The free user has no quiz list to view.
        assertEquals(View.GONE, customQuiz.findViewById(R.id.view_quiz_list).getVisibility());
        assertEquals(UpgradeActivity.class.getSimpleName(), tap(customQuiz.findViewById(R.id.create_quiz)));

        // one question answered, wrong, in 90 s
        View overall = show("performance_overall", shows("Questions Answered"));
        assertTrue(texts(overall), texts(overall).contains("Questions Answered|1|Percent Correct|0%|Time per Question|1:30|"));
        // Waits until at least one category row exists before checking the overlay.
        View category = show("performance_category", view -> ((RecyclerView) view.findViewById(R.id.recycler_view_progress_category)).getChildCount() > 0);
        assertEquals(View.VISIBLE, category.findViewById(R.id.lock_overlay).getVisibility());
        assertEquals(UpgradeActivity.class.getSimpleName(), tap(category.findViewById(R.id.widget_click)));

        assertNotNull(show("checklist", shows("Answer your first question")));
        View countdown = show("countdown", shows("Set your exam date"));
        assertEquals(UserAccountActivity.class.getSimpleName(), tap(countdown));
        View deck = show("deck", shows("Sig Codes in 5 Minutes"));
        assertEquals(ViewPagerActivity.class.getSimpleName(), tap(deck.findViewById(R.id.header)));
        // Both counts are digits, so the exact numbers do not matter here.
        assertTrue(texts(show("media_library", shows("available"))).matches(".*\\d+ of \\d+ Items available.*"));
        assertNotNull(show("navigation_items", shows("Custom Quizzes")));
        assertNotNull(show("catalog", shows("PTCE Premium")));
    }

    @Test
    public void thePremiumUserSeesNoLockedStates() throws Exception {
        signIn("premium@example.com", "premiumpass1");

        View resume = show("resume", shows("Federal Requirements"));
        assertEquals(View.GONE, resume.findViewById(R.id.lock_icon).getVisibility());
        RecyclerView days = show("question_of_the_day", view -> ((RecyclerView) view.findViewById(R.id.recycler_view)).getChildCount() > 1)
                .findViewById(R.id.recycler_view);
        // The same row that opens the upgrade screen for the free user opens a quiz for the
        // premium one.
        assertTrue(!locked(days.getChildAt(1).findViewById(R.id.day)));
        assertEquals(ViewPagerActivity.class.getSimpleName(), tap(days.getChildAt(1)));
        View carousel = show("carousel", shows("Practice Questions"));
        // The premium user sees the whole count, with no "of".
        assertTrue(texts(carousel), texts(carousel).contains("|Practice Questions|22 Questions|"));
        ViewGroup sections = carousel.findViewById(R.id.sections);
        View quizCard = null; // a quiz's card starts the quiz
        for (int i = 0; i < sections.getChildCount(); i++) {
            ViewGroup cards = sections.getChildAt(i).findViewById(R.id.cards);
            for (int j = 0; j < cards.getChildCount(); j++) {
                // Keeps the last card in any section whose text begins with the quiz's title; null
                // if none matches.
                quizCard = texts(cards.getChildAt(j)).startsWith("Calculations Quiz|") ? cards.getChildAt(j) : quizCard;
            }
        }
        assertNotNull(texts(carousel), quizCard);
        assertEquals(ViewPagerActivity.class.getSimpleName(), tap(quizCard));
        assertTrue(!locked(customQuizTitle(show("custom_quiz", shows("Customize Your")))));
        // The predicate holds at once, since only the overlay's visibility is checked.
        assertEquals(View.GONE, show("performance_category", view -> true).findViewById(R.id.lock_overlay).getVisibility());

        // the countdown counts whole days to the exam date of the profile
        UserProfileStateEntry examDate = new UserProfileStateEntry();
        examDate.setKey("exam_date");
        // An ISO date three days ahead must show as "3 days".
        examDate.setValue(java.time.LocalDate.now().plusDays(3).toString());
        AssetHelper.saveState(context, examDate);
        assertNotNull(show("countdown", shows("3 days until your exam")));
    }

    @Test
    public void theChecklistWidgetsNextUpItemOpensTheChecklistWithItsItemsInOrderAndDoneMarks() throws Exception {
        signIn("free@example.com", "freepass1");
        // Marks one item done so the list below shows a mix of marks.
        ChecklistHelper.completedChecklistAction(context, "Create Custom Quiz");

        show("checklist", shows("Answer your first question")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Builds the screen from the intent the widget's click requested, since the host starts
        // nothing on its own.
        ContentActivity screen = Robolectric.buildActivity(ContentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Onboarding", String.valueOf(screen.getSupportActionBar().getTitle()));
        // The items in checklist order, each followed by its mark; only "Create Custom Quiz" is
        // Done.
        assertEquals("Answer your first question|Not done|Create Custom Quiz|Done|Set your exam date|Not done|Read a study guide|Not done|",
                texts(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView()));
    }

    /**
     * The same lookup as in the free user's test, where the lock sits on the create card's title.
     */
    private static TextView customQuizTitle(View view) {
        return view.findViewById(R.id.create_quiz).findViewById(R.id.title);
    }
}
