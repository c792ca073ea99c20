/*
 * Drives the sample course's browse screens under Robolectric against a stub server: category
 * counts and locks, progress, attachments, content source and search. Each test syncs the course
 * and signs in through signIn, which also downloads purchase receipts and saves three answers and
 * one bookmark. Tests then either load a CategoriesViewModel directly and read its LiveData, or
 * launch ContentActivity with a navigation item and poll the concatenated text of every shown
 * view. The tall-screen qualifier keeps every row laid out, so text lookups and row taps can reach
 * them. Helpers sleep between looper passes so loads that finish asynchronously get time to
 * arrive.
 */
package com.qualadex.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.media3.ui.PlayerView;

import com.qualadex.android.SampleCourse;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.activity.ContentActivity;
import com.qualadex.android.activity.FullscreenActivity;
import com.qualadex.android.activity.UpgradeActivity;
import com.qualadex.android.model.BookmarkState;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.CategoryStatus;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseProvider;
import com.qualadex.android.sync.SyncUtils;
import com.qualadex.android.viewmodel.CategoriesViewModel;
import com.qualadex.stub.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The browse screens on the sample course: category lists and their counting and locks, progress, attachments, content source, search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // every row on the screen
public class BrowseTest {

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
        // Registers the content provider on this test's fresh application before the sync writes
        // the course into it.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseContract.CONTENT_AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        SampleCourse.sync(context);
    }

    /** Signs in as sign-in does, with the user's receipts; then some answers: 2001 red and wrong and saved, 2002 green, 2004 yellow. */
    private UserAsset signIn(String email, String password) {
        UserAsset user = SampleCourse.signIn(context, email, password);
        // Asserts the receipt download succeeded, because owned-against-total counts and every
        // lock checked later depend on which products the user has bought.
        assertTrue(SyncUtils.downloadStates(context, user, PurchaseReceiptAsset.class).getSuccessful());
        // Three answers of 20 seconds each with statuses 2, 4 and 3; the Medications time of 60
        // asserted later is 3 × 20 s.
        answer(2001, 102, 2, false);
        answer(2002, 102, 4, true);
        answer(2004, 103, 3, true);
        BookmarkState bookmark = new BookmarkState();
        bookmark.setAssetId(2001);
        bookmark.setAssetType("Flashcard");
        // This bookmark on 2001 is the single saved question in the later counts and in the saved
        // filter.
        AssetHelper.saveState(context, bookmark);
        return user;
    }

    /**
     * Each answer records 20 seconds, and that is what the category time sums.
     */
    private void answer(int flashcardId, int categoryId, int statusId, boolean correct) {
        FlashcardState state = new FlashcardState();
        state.setFlashcardId(flashcardId);
        state.setCategoryId(categoryId);
        state.setFlashcardStatusId(statusId);
        state.setCorrect(correct);
        state.setTimeInSeconds(20);
        AssetHelper.saveState(context, state);
    }

    /**
     * Builds the navigation item a screen is opened with; name may be null when only the view
     * model reads it.
     */
    private static NavigationItemAsset item(String destination, int resourceId, String name) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination(destination);
        item.setResourceId(resourceId);
        item.setName(name);
        return item;
    }

    /**
     * Polls up to 300 times, each advancing the main looper's clock by 50 ms and then sleeping 10
     * ms, so at most 15 s of looper time and 3 s of real sleep; it ends with an assertion, so a
     * timeout fails here.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Stores each value the LiveData emits; a null value counts as not yet delivered, so waitFor
     * fails if only null ever arrives.
     */
    private static <T> T await(LiveData<T> data) throws InterruptedException {
        AtomicReference<T> value = new AtomicReference<>();
        data.observeForever(value::set);
        waitFor(() -> value.get() != null);
        return value.get();
    }

    /**
     * A new view model with a fresh repository on every call, so each call reads the database as
     * it is now; tests reload after changing state for that reason.
     */
    private CategoryInfoHolder loadCategories(String destination, int resourceId) throws InterruptedException {
        CategoriesViewModel viewModel = CategoriesViewModel.getFactory().create(CategoriesViewModel.class,
                CategoriesViewModel.creationExtras(new CategoriesViewModel.RepositoryImpl()));
        viewModel.loadData(context, item(destination, resourceId, null), false);
        return await(viewModel.getData());
    }

    private static CategoryInfo find(CategoryInfoHolder holder, String name) {
        // Matches on the exact name and throws AssertionError when no category has it, so a
        // missing row fails at the lookup.
        return holder.categoryInfoList.stream().filter(info -> name.equals(info.getName())).findFirst().orElseThrow(AssertionError::new);
    }

    /**
     * Depth-first walk that appends the text of each shown TextView followed by '|', in child
     * order; isShown is false when the view or any ancestor is hidden, so hidden subtrees add
     * nothing. Assertions such as "Locked|" rely on this order.
     */
    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            texts.append(((TextView) view).getText()).append('|');
        }
        // The instanceof check runs on every pass, so a view that is not a group ends the loop at
        // once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** Taps the row (the parent) of the text. */
    private static boolean tapRow(View view, String text) {
        // The first TextView whose text equals the given string, depth-first, gets its parent
        // clicked, whether or not it is shown.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // performClick returns true only when the parent handles the click; on false the
            // search carries on to later views with the same text.
            return ((View) view.getParent()).performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapRow(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the destination as FragmentFactory does and waits for the text. */
    private ContentActivity open(NavigationItemAsset item, String text) throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible, so the fragment
        // named by the intent is in place.
        ContentActivity activity = Robolectric.buildActivity(ContentActivity.class,
                FragmentFactory.createIntent(context, ContentActivity.class, item, null, null)).setup().get();
        // The expected text appearing shows the asynchronous load has reached the screen.
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains(text));
        return activity;
    }

    @Test
    public void categoriesCountStatusesAndOwnedAgainstTotal() throws Exception {
        signIn("free@example.com", "freepass1");
        CategoryInfoHolder holder = loadCategories("flashcard_categories", 8);
        CategoryInfo medications = find(holder, "Medications");
        // Six counts joined into one string so a single failure shows them all; correct 2 comes
        // from 2002 and 2004, incorrect 1 from 2001, saved 1 from the bookmark.
        assertEquals("red yellow green saved correct incorrect", "1 1 1 1 2 1", medications.red + " " + medications.yellow + " "
                + medications.green + " " + medications.saved + " " + medications.correct + " " + medications.incorrect);
        // Three answers of 20 s each give 60.
        assertEquals(60, medications.time);
        // The free user owns all six Medications questions, so owned and total unanswered counts
        // agree: 6 - 3 = 3.
        assertEquals(3, medications.unansweredPurchased); // 6 owned, 3 answered
        assertEquals(3, medications.unansweredTotal);
        CategoryInfo federal = find(holder, "Federal Requirements"); // premium only: 5 questions, none owned
        assertEquals(0, federal.unansweredPurchased);
        // The unanswered total still counts the five questions the user does not own.
        assertEquals(5, federal.unansweredTotal);
        // Holder totals span all categories: only 2001 is red and only 2002 and 2004 are correct.
        assertEquals(1, holder.allRedTotal);
        assertEquals(2, holder.allCorrectTotal);
        assertEquals(1, holder.allSavedPurchased);

        // quizzes: a parent counts each subcategory as a quiz, and the free ones; a completed quiz counts
        CategoryState state = AssetHelper.createCategoryState(context, 124, false);
        // Category 124 marked completed, so the quiz list counts one completed quiz.
        AssetHelper.updateCategoryState(context, state, CategoryStatus.getInstance(context).completed, null, null);
        CategoryInfoHolder quizzes = loadCategories("quiz_categories", 2);
        CategoryInfo exams = find(quizzes, "PTCE Practice Exams");
        // The parent counts its two subcategories as quizzes, one of them free.
        assertEquals(2, exams.quizTotal);
        assertEquals(1, exams.quizFreeTotal);
        // Three quizzes across the whole list, with the one completed above.
        assertEquals(3, quizzes.quizTotal);
        assertEquals(1, quizzes.quizCompleted);
    }

    @Test
    public void categoriesLockWhatIsNotOwnedAndWhenTheFreeCreditsRunOut() throws Exception {
        UserAsset free = signIn("free@example.com", "freepass1");
        CategoryInfoHolder holder = loadCategories("flashcard_categories", 8);
        // The free user's own category opens on the free path.
        assertTrue(find(holder, "Medications").isPurchaseOrderFree(context));
        CategoryInfo federal = find(holder, "Federal Requirements");
        // Neither free nor bought: the category is locked.
        assertFalse(federal.isPurchaseOrderFree(context) || federal.isPurchaseOrderPremiumPurchased());

        // Sets the product var rate_limit_daily_credits to 1 straight in the provider, so one
        // answered question uses up the day's credits.
        ContentValues credits = new ContentValues();
        credits.put(DatabaseContract.ProductVars.COLUMN_NAME, "rate_limit_daily_credits");
        credits.put(DatabaseContract.ProductVars.COLUMN_VALUE, "1");
        context.getContentResolver().insert(DatabaseContract.ProductVars.CONTENT_URI, credits);
        // Starts a rate-limit session for the free user; it is ended with null below so the limit
        // does not carry into the paid sign-in.
        RateLimitHelper.initUserSession(context, free);
        // Spends the one credit on the first question of category 102 under the flashcard
        // destination.
        RateLimitHelper.questionAnswered(context, AssetHelper.loadFlashcards(context, 102, false).get(0), "flashcard_categories");
        // Reloaded after the credit is spent, Medications is no longer open for free.
        assertFalse(find(loadCategories("flashcard_categories", 8), "Medications").isPurchaseOrderFree(context));
        assertTrue(find(loadCategories("term_categories", 1), "Pharmacy Abbreviations").isPurchaseOrderFree(context)); // not rate limited
        RateLimitHelper.initUserSession(context, null);

        signIn("premium@example.com", "premiumpass1");
        // The paid user's receipts unlock the category the free user could not open.
        assertTrue(find(loadCategories("flashcard_categories", 8), "Federal Requirements").isPurchaseOrderPremiumPurchased());
    }

    @Test
    public void categoriesScreenShowsCountsFiltersAndOpens() throws Exception {
        signIn("free@example.com", "freepass1");
        // Opening waits until the Medications row is on screen.
        ContentActivity activity = open(item("flashcard_categories", 8, "Practice Questions"), "Medications");
        String texts = texts(activity.getWindow().getDecorView());
        // The Medications row: its counts, its question count and the filter's match count, joined
        // by newlines in one TextView.
        assertTrue(texts, texts.contains("Red 1 · Yellow 1 · Green 1 · Saved 1 · Correct 2\n6 questions\n6 match the filter"));
        // '|' marks the boundary between the name view and its detail; none of the five questions
        // is owned, so 0 of 5 are available.
        assertTrue(texts, texts.contains("Federal Requirements|Red 0 · Yellow 0 · Green 0 · Saved 0 · Correct 0\n0 of 5 questions available"));
        // The saved filter narrows Medications to its one bookmarked question.
        activity.findViewById(R.id.filter_saved).performClick();
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("1 match the filter"));

        tapRow(activity.findViewById(R.id.category_list), "Federal Requirements"); // locked
        // A locked row starts the upgrade screen instead of opening.
        assertEquals(UpgradeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tapRow(activity.findViewById(R.id.category_list), "Medications"); // its subcategories
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("Drug Classes"));
    }

    @Test
    public void progressIsLockedForTheFreeUserAndShownToThePremiumUser() throws Exception {
        signIn("free@example.com", "freepass1");
        // For the free user the progress screen shows its dialog.
        ContentActivity activity = open(item("progress", 0, "Progress"), "Medications");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(context.getString(R.string.ready_for_your_exam), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // The dialog's positive button leads to the upgrade screen.
        dialog.findViewById(R.id.button_positive).performClick();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        signIn("premium@example.com", "premiumpass1");
        // The earlier dialog is cleared, so the null check below only sees dialogs from this
        // second opening.
        ShadowDialog.reset();
        // The three answers saved at sign-in.
        activity = open(item("progress", 0, "Progress"), "Questions Answered: 3");
        String texts = texts(activity.getWindow().getDecorView());
        // 2 of 3 correct is 66.7 %, shown here rounded to 67 %.
        assertTrue(texts, texts.contains("Percent Correct: 67%"));
        // The paid user gets no dialog.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void attachmentsShowTheOwnedThenTheLockedSections() throws Exception {
        signIn("free@example.com", "freepass1");
        ContentActivity activity = open(item("attachments", 5, "Videos and Charts"), "Included with PTCE Premium");
        String texts = texts(activity.getWindow().getDecorView());
        // Owned items come first with their durations, then the section header, then each locked
        // item followed by "Locked".
        assertTrue(texts, texts.contains("Top 200 Drugs: Cardiovascular|9:00|Dosage Calculations Walkthrough|12:00|"
                + "Included with PTCE Premium|Sig Codes Chart|Locked|Controlled Substance Schedules Chart|Locked|"));
    }

    @Test
    public void anOwnedAttachmentPlaysOrIsHandedToTheAppForItsType() throws Exception {
        signIn("free@example.com", "freepass1");
        ContentActivity list = open(item("attachments", 5, "Videos and Charts"), "Top 200 Drugs: Cardiovascular");
        // Tapping the owned video starts FullscreenActivity; the test builds it from the captured
        // intent, since Robolectric records started activities without launching them.
        tapRow(list.findViewById(R.id.recycler_view), "Top 200 Drugs: Cardiovascular");
        ActivityController<FullscreenActivity> video = Robolectric.buildActivity(FullscreenActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        PlayerView player = video.get().findViewById(R.id.player_view);
        // The player's current media item points at the video file's URL.
        assertEquals("https://api.example/files/top200_cardio.mp4", player.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        // The video activity is torn down before the user switches.
        video.pause().stop().destroy();

        signIn("premium@example.com", "premiumpass1");
        ContentActivity charts = open(item("attachments", 5, "Videos and Charts"), "Sig Codes Chart");
        tapRow(charts.findViewById(R.id.recycler_view), "Sig Codes Chart");
        // The chart's FullscreenActivity is built from the intent the list started.
        FullscreenActivity chart = Robolectric.buildActivity(FullscreenActivity.class, shadowOf(charts).getNextStartedActivity()).setup().get();
        Intent view = shadowOf(chart).getNextStartedActivity();
        // A PDF chart is handed on: FullscreenActivity starts an ACTION_VIEW intent with the
        // file's URL and MIME type.
        assertEquals(Intent.ACTION_VIEW + " https://api.example/files/sig_codes.pdf application/pdf",
                view.getAction() + " " + view.getData() + " " + view.getType());
        // After handing the chart on, FullscreenActivity finishes itself.
        assertTrue(chart.isFinishing());
    }

    @Test
    public void contentSourceShowsItsNameAndDescription() throws Exception {
        signIn("free@example.com", "freepass1");
        ContentActivity activity = open(item("content_source", 9701, "Content Outline"), "PTCE Content Outline Review");
        View description = activity.findViewById(R.id.description_html);
        // The description goes into a WebView as HTML; the shadow keeps the data of the last
        // loadDataWithBaseURL call.
        assertTrue(shadowOf((android.webkit.WebView) description).getLastLoadDataWithBaseURL().data.contains("four PTCE knowledge domains"));

        // its view made again, as after another screen in its place and back: it shows the source again
        Fragment source = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Detach and attach rebuild the fragment's view while the fragment instance stays.
        activity.getSupportFragmentManager().beginTransaction().detach(source).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(source).commitNow();
        // Looks the name up in the rebuilt view; waitFor asserts, so a view left blank fails here.
        waitFor(() -> ((TextView) source.requireView().findViewById(R.id.name)).getText().toString().equals("PTCE Content Outline Review"));
    }

    @Test
    public void searchFindsQuestionsAndTopicsOrSaysThereAreNone() throws Exception {
        signIn("free@example.com", "freepass1");
        // Waits for the screen's "Search" text before typing.
        ContentActivity activity = open(item("search", 0, "Search"), "Search");
        EditText text = activity.findViewById(R.id.search_text);
        text.setText("DEA");
        activity.findViewById(R.id.search_button).performClick();
        // A question hit shows its text and then its kind.
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("Which DEA form is used to order Schedule II drugs?|Question|"));
        // A topic the free user does not own is listed but marked "Locked".
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Controlled Substance Schedules|Topic|Locked|"));
        text.setText("zzzz");
        activity.findViewById(R.id.search_button).performClick();
        // A term with no hits shows the quoted empty-result message.
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("No results for \"zzzz\""));
    }
}
