/*
 * Fills the content provider from the JSON data files under stubs/server/data, then tests two
 * things: answer grading for every question type, and the practice, share, quiz and
 * learning-module flows in the real ViewPagerActivity. setUp registers DatabaseProvider, makes 501
 * the active user and loads the course before each test, so each test starts with the same rows.
 * The flow tests depend on await, which idles the main looper until a supplier gives a value that
 * is neither null nor FALSE. They also use tap, find and texts, which walk the view tree by shown
 * text. side reaches into a pager page for its front or back fragment once that fragment has
 * content.
 */
package com.qualadex.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.QuizUtils;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.ContentActivity;
import com.qualadex.android.activity.ViewPagerActivity;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.CategoryStatus;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/** Studying questions: answering each question type, and a practice run through the real pager and fragments. */
@RunWith(RobolectricTestRunner.class)
public class StudyTest {

    /**
     * The application context, set in setUp; check and the flow tests read and write the provider
     * through it.
     */
    private Context context;

    /** Puts the sample course's categories, questions, their associations, topics and groupings in the provider. */
    public static void loadCourse(ContentResolver resolver) throws Exception {
        // Each row pairs a data file's base name with the provider URI its items are inserted
        // under, and load processes the rows in this order.
        String[][] files = {{"categories", DatabaseContract.Categories.CONTENT_URI.toString()},
                {"flashcards", DatabaseContract.Flashcards.CONTENT_URI.toString()},
                {"product_associations", DatabaseContract.ProductAssociations.CONTENT_URI.toString()},
                {"topics", DatabaseContract.Topics.CONTENT_URI.toString()},
                {"quiz_groupings", DatabaseContract.QuizGroupings.CONTENT_URI.toString()}};
        for (String[] file : files) {
            load(resolver, file[0], Uri.parse(file[1]));
        }
    }

    /** Puts the items of the sample course's data file in the provider at uri. */
    private static void load(ContentResolver resolver, String file, Uri uri) throws Exception {
        // The path is relative to the working directory. getAsJsonArray throws if the file's top
        // level is not an array, so each data file must hold an array of items.
        for (JsonElement item : JsonParser.parseString(Files.readString(Paths.get("stubs/server/data", file + ".json"))).getAsJsonArray()) {
            ContentValues values = new ContentValues();
            // The whole element is stored as its JSON text in COLUMN_JSON, with one insert per
            // element; a file of n items makes n insert calls.
            values.put(DatabaseContract.COLUMN_JSON, item.toString());
            resolver.insert(uri, values);
        }
    }

    /** Runs the main looper (and lets background loads finish) until the value is there. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        // At most 300 rounds, each advancing the main looper by 100 ms and sleeping 10 ms of real
        // time, which is about 30 s of looper time before giving up.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T result = value.get();
            // Both null and Boolean.FALSE mean "not yet", so a lambda returning false keeps
            // polling; any other value, TRUE included, is returned at once.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            // The real sleep gives background threads time to finish, because idleFor only runs
            // the main looper's queue.
            Thread.sleep(10);
        }
        // Reached only when all 300 rounds pass without a usable value.
        throw new AssertionError("not reached");
    }

    /**
     * Joins the text of every TextView in the subtree, depth first, each followed by a newline.
     * Visibility is not checked, so hidden views count too.
     */
    private static String texts(View view) {
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        // The instanceof test sits in the loop condition, so a view that is not a ViewGroup runs
        // zero iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** Taps the view showing text, as a person would: its first clickable parent takes it. */
    private static void tap(View root, String text) {
        View view = find(root, text);
        // Climbs from the matched text to the nearest clickable ancestor, the same view that would
        // receive a real touch.
        while (view != null && !view.isClickable()) {
            view = (View) view.getParent();
        }
        // The text itself is the failure message when no view with that text, or no clickable
        // ancestor, is found.
        assertNotNull(text, view);
        view.performClick();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string. contentEquals
     * also matches styled CharSequences, and unlike the find in UpgradeTest, hidden views can
     * match.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The side (front or back) the question page at position shows, once it has its view. */
    private static <T extends Fragment> T side(ViewPagerActivity activity, int position, Class<T> sideClass) throws InterruptedException {
        // The pager's page fragment is looked up by the tag "f" followed by the position, and the
        // side by the question_container slot inside it. A result is returned only when the side
        // has the wanted class, has a view and its text contains " of "; until then the lambda
        // gives null and await keeps polling.
        return await(() -> {
            Fragment page = activity.getSupportFragmentManager().findFragmentByTag("f" + position);
            Fragment side = page != null ? page.getChildFragmentManager().findFragmentById(R.id.question_container) : null;
            return sideClass.isInstance(side) && side.getView() != null && texts(side.requireView()).contains(" of ") ? sideClass.cast(side) : null;
        });
    }

    @Before
    public void setUp() throws Exception {
        // The provider must be registered under the contract's authority before loadCourse, so
        // that the resolver's inserts reach DatabaseProvider.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseContract.CONTENT_AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        // Sets user 501 as the active user before any rows are loaded or screens open.
        UserHelper.setActiveUser(context, 501);
        loadCourse(context.getContentResolver());
    }

    /**
     * Finds the card by id, throwing if it is absent, and gives it a fresh FlashcardState. It then
     * selects exactly the answers whose ids are listed, so an empty list leaves every answer
     * unselected. The card in the shared list is changed in place, so each call replaces the
     * selection left by the previous call for that card.
     */
    private static FlashcardAsset card(List<FlashcardAsset> cards, int id, Integer... selected) {
        FlashcardAsset card = cards.stream().filter(c -> c.getId() == id).findFirst().orElseThrow();
        card.setFlashcardState(new FlashcardState());
        for (AnswerAsset answer : card.getAnswers()) {
            answer.setSelected(Arrays.asList(selected).contains(answer.getId()));
        }
        return card;
    }

    /**
     * Relies on card having installed a FlashcardState first; raw is always applied to card's
     * result.
     */
    private static FlashcardAsset raw(FlashcardAsset card, String raw) {
        card.getFlashcardState().setRawAnswerData(raw);
        return card;
    }

    /**
     * Returns Utils.isAnsweredCorrectly's Boolean as is, which is what assertTrue and assertFalse
     * receive.
     */
    private Boolean check(FlashcardAsset card) {
        return Utils.isAnsweredCorrectly(context, card);
    }

    @Test
    public void eachQuestionTypeTellsARightAnswerFromAWrongOne() throws Exception {
        // Parses the data file directly rather than reading the provider, so grading here does not
        // depend on the rows setUp inserted.
        List<FlashcardAsset> cards = AssetFactory.createAssetsFromResponse(FlashcardAsset.class,
                Files.readString(Paths.get("stubs/server/data/flashcards.json"))).assets;
        // picking: exactly the right answers
        assertTrue(check(card(cards, 2001, 20011)));                                       // multiple choice
        // The right answer plus an extra one (20011 and 20012) fails, so multiple choice needs the
        // exact set, not a superset.
        assertFalse(check(card(cards, 2001, 20012)));
        assertFalse(check(card(cards, 2001, 20011, 20012)));
        // Select-all passes only with all three right answers; dropping one (next line) or adding
        // a fourth (the line after) fails.
        assertTrue(check(card(cards, 2003, 20031, 20032, 20033)));                         // select all
        assertFalse(check(card(cards, 2003, 20031, 20032)));
        assertFalse(check(card(cards, 2003, 20031, 20032, 20033, 20034)));
        assertFalse(check(card(cards, 2021, 20211, 20212)));                               // single correct select all
        assertTrue(check(card(cards, 2004, 20041)));                                       // drag and drop
        assertFalse(check(card(cards, 2004, 20042)));
        assertTrue(check(card(cards, 2013, 20131, 20132)));                                // highlight
        assertFalse(check(card(cards, 2013, 20131)));
        assertTrue(check(card(cards, 2006, 20061, 20065)));                                // blank text, a choice a blank
        assertFalse(check(card(cards, 2006, 20061, 20066)));
        assertTrue(check(card(cards, 2018, 20181, 20184, 20187)));                          // cloze, a choice a dropdown
        assertFalse(check(card(cards, 2018, 20181, 20184, 20188)));
        assertTrue(check(card(cards, 2017, 20171, 20172, 20175, 20178, 20179)));            // bowtie: 2 actions, the condition, 2 parameters
        assertFalse(check(card(cards, 2017, 20171, 20172, 20175, 20178, 201710)));
        // Bowtie answers are grouped by column, and this card has columns 1, 2 and 3.
        assertEquals("[1, 2, 3]", Utils.getAnswerMapForBowtie(card(cards, 2017).getAnswers()).keySet().toString());
        // Column 3 needs 2 answers and column 2 needs 1, which matches the five-answer right
        // selection above.
        assertEquals(2, Utils.getNumRequiredAnswersForBowtieColumn(3));
        assertEquals(1, Utils.getNumRequiredAnswersForBowtieColumn(2));
        // typed: the number, written as a decimal or a fraction
        assertTrue(check(raw(card(cards, 2007), "300")));
        assertFalse(check(raw(card(cards, 2007), "30")));
        // 25/2 is read as 12.5, which is why the whole number 12 on the next line is rejected.
        assertTrue(check(raw(card(cards, 2008), "25/2")));
        assertFalse(check(raw(card(cards, 2008), "12")));
        // a tap inside the region (380 40 580 90 of the picture)
        assertTrue(check(raw(card(cards, 2014), "400 60")));
        assertFalse(check(raw(card(cards, 2014), "300 150")));
        // ordered: in sort_order
        FlashcardAsset ordered = card(cards, 2012);
        assertTrue(check(ordered));
        // Moving the answers at indexes 1 and 2 out of sort order is enough to fail.
        java.util.Collections.swap(ordered.getAnswers(), 1, 2);
        assertFalse(check(ordered));
        // matrix grid: one cell a row, the first for a right item
        FlashcardAsset matrix = card(cards, 2016);
        for (AnswerAsset answer : matrix.getAnswers()) {
            // Each row gets [isCorrect, !isCorrect]: a right item picks the first cell and any
            // other item the second.
            answer.setMatrixGridSelected(new ArrayList<>(Arrays.asList(answer.isCorrect(), !answer.isCorrect())));
        }
        assertTrue(check(matrix));
        // Two cells picked in one row fails.
        matrix.getAnswers().get(2).setMatrixGridSelected(new ArrayList<>(Arrays.asList(true, true)));
        assertFalse(check(matrix));
        // Row 2 restored to [true, false] still fails. Had it been a right item, this would match
        // the passing state, so row 2's item is not a right one and its first cell is wrong.
        matrix.getAnswers().get(2).setMatrixGridSelected(new ArrayList<>(Arrays.asList(true, false)));
        assertFalse(check(matrix));
    }

    @Test
    public void practiceQuestionsAreAnsweredMarkedAndBookmarked() throws Exception {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination("flashcards");
        item.setName("Drug Classes");
        // Loads set 102's flashcards from the provider; question 2001 is at position 0 and 2002 at
        // position 1.
        ArrayList<FlashcardAsset> flashcards = AssetHelper.loadFlashcards(context, 102, false);
        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class,
                FragmentFactory.createIntent(context, ViewPagerActivity.class, item, flashcards, null)).setup().get();

        // right: the back says so, the state and the day's count are stored
        FlashcardFrontFragment front = side(activity, 0, FlashcardFrontFragment.class);
        // lbl_flip submits the answer; it stays disabled until an answer is chosen.
        View submit = front.requireView().findViewById(R.id.lbl_flip);
        assertFalse(submit.isEnabled());
        tap(front.requireView(), "HMG-CoA reductase inhibitor");
        assertTrue(submit.isEnabled());
        submit.performClick();
        FlashcardBackFragment back = side(activity, 0, FlashcardBackFragment.class);
        assertTrue(texts(back.requireView()).contains("Correct!"));
        // The result is read back from the provider, which shows it was stored and not only shown.
        assertEquals(Boolean.TRUE, AssetHelper.loadFlashcard(context, null, 2001, 102, false, false).getCorrect());
        // After one answered question, the answered-count table's count column is 1.
        try (Cursor count = context.getContentResolver().query(DatabaseContract.QuestionsAnsweredCountStates.CONTENT_URI,
                new String[]{"count"}, null, null, null)) {
            assertTrue(count.moveToFirst());
            assertEquals(1, count.getInt(0));
        }

        // bookmarked from the menu, marked green: the next question comes
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The menu item can appear only after the looper runs, so await waits until findItem stops
        // returning null.
        assertEquals("Mark as Important", await(() -> menu.findItem(R.id.action_mark_importance)).getTitle().toString());
        menu.performIdentifierAction(R.id.action_mark_importance, 0);
        // Bookmarking finishes asynchronously, so this waits until the provider holds a live,
        // undeleted bookmark for 2001.
        await(() -> AssetHelper.loadBookmarkStates(context.getContentResolver(), null, false).stream()
                .anyMatch(bookmark -> bookmark.getAssetId() == 2001 && !bookmark.isDeleted()));
        // The action's title switches once the bookmark exists.
        await(() -> "Remove from Important".contentEquals(menu.findItem(R.id.action_mark_importance).getTitle()));
        // btn_green stores the green status for the card on the back.
        back.requireView().findViewById(R.id.btn_green).performClick();
        assertEquals(FlashcardStatus.getInstance(context).green,
                AssetHelper.loadFlashcard(context, null, 2001, 102, false, false).getFlashcardState().getFlashcardStatusId());

        // wrong
        FlashcardFrontFragment second = side(activity, 1, FlashcardFrontFragment.class);
        // Picks a wrong answer on the second question.
        tap(second.requireView(), "-pril");
        second.requireView().findViewById(R.id.lbl_flip).performClick();
        assertTrue(texts(side(activity, 1, FlashcardBackFragment.class).requireView()).contains("Incorrect"));
        // The wrong result is stored as FALSE for 2002.
        assertEquals(Boolean.FALSE, AssetHelper.loadFlashcard(context, null, 2002, 102, false, false).getCorrect());
    }

    @Test
    public void aQuestionIsSharedFromItsMenuWithItsLink() throws Exception {
        // A product var named flashcard_share_message whose value is itself escaped JSON holding
        // message_text, url and sc; the share text is built from these.
        ContentValues shareVar = new ContentValues();
        shareVar.put(DatabaseContract.COLUMN_JSON, "{\"id\":36,\"name\":\"flashcard_share_message\",\"value\":"
                + "\"{\\\"message_text\\\":\\\"Can you answer this?\\\",\\\"url\\\":\\\"https://api.example/share\\\",\\\"sc\\\":\\\"PTCEQ\\\"}\"}");
        context.getContentResolver().insert(DatabaseContract.ProductVars.CONTENT_URI, shareVar);
        // Registers an app for ACTION_SEND with text/plain, so the package manager can resolve the
        // share intent.
        android.content.pm.ResolveInfo messages = new android.content.pm.ResolveInfo(); // an app that takes plain text
        messages.activityInfo = new android.content.pm.ActivityInfo();
        messages.activityInfo.packageName = "com.example.messages";
        messages.activityInfo.name = "com.example.messages.Send";
        // Without this resolve info, the share intent would have no handler in the package
        // manager.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), messages);
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination("flashcards");
        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class, FragmentFactory.createIntent(context,
                ViewPagerActivity.class, item, AssetHelper.loadFlashcards(context, 102, false), null)).setup().get();
        side(activity, 0, FlashcardFrontFragment.class);
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // await waits for the share item to exist; the assertion then checks it is visible.
        assertTrue(await(() -> menu.findItem(R.id.action_share)).isVisible());
        menu.performIdentifierAction(R.id.action_share, 0);

        // The share is wrapped in a chooser, and the actual send intent is in its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The text is message_text, then ": ", then url with the query sc=<sc>&fid=2001, the id of
        // the shown question.
        assertEquals("Can you answer this?: https://api.example/share?sc=PTCEQ&fid=2001", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Presses a button of the dialog the activity shows. */
    public static void pressDialogButton(androidx.fragment.app.FragmentActivity activity, int buttonId) throws InterruptedException {
        // The cast lambda gives null until a fragment with this tag is added.
        DialogFragment dialog = await(() -> (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CustomDialogFragment"));
        // Waits until the dialog exists and is showing, so findViewById can reach its buttons.
        await(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        dialog.requireDialog().findViewById(buttonId).performClick();
        // Runs whatever work the click posted, before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the quiz question at position (right or wrong) and marks it green. */
    private static void answer(ViewPagerActivity quiz, int position, boolean right) throws InterruptedException {
        // Once the front has content, the card comes from the parent QuestionContainerFragment,
        // which holds the loaded flashcard.
        FlashcardFrontFragment front = side(quiz, position, FlashcardFrontFragment.class);
        FlashcardAsset card = ((QuestionContainerFragment) front.requireParentFragment()).getLoadedFlashcard();
        // Takes the first correct answer. orElseThrow fails the test if the card has none, and for
        // non-numeric cards the same happens when the card has no wrong answer.
        AnswerAsset correct = card.getAnswers().stream().filter(AnswerAsset::isCorrect).findFirst().orElseThrow();
        if (card.getQuestionType().contains("Numeric")) {
            ((TextView) await(() -> front.requireView().findViewById(R.id.numeric_answer))).setText(right ? correct.getChoice() : "1");
        } else {
            // A wrong answer is given by tapping the first incorrect choice; for numeric questions
            // the typed "1" serves as the wrong value.
            AnswerAsset wrong = card.getAnswers().stream().filter(a -> !a.isCorrect()).findFirst().orElseThrow();
            tap(front.requireView(), (right ? correct : wrong).getChoice());
        }
        // Submitting flips to the back, whose green button records the status; this lets the quiz
        // move on to the next question.
        front.requireView().findViewById(R.id.lbl_flip).performClick();
        side(quiz, position, FlashcardBackFragment.class).requireView().findViewById(R.id.btn_green).performClick();
    }

    @Test
    public void aQuizIsTakenContinuedFinishedAndReviewed() throws Exception {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination("quiz_categories");
        item.setName("Calculations Quiz");
        item.setResourceId(124);
        ViewPagerActivity host = Robolectric.buildActivity(ViewPagerActivity.class,
                FragmentFactory.createIntent(context, ViewPagerActivity.class, item, new ArrayList<FlashcardAsset>(), null)).setup().get();

        // taken: two answered (one wrong), then left
        QuizUtils.checkForQuizStart(host, item, 124);
        Intent started = shadowOf(host).getNextStartedActivity();
        ViewPagerActivity quiz = Robolectric.buildActivity(ViewPagerActivity.class, started).setup().get();
        answer(quiz, 0, true);
        answer(quiz, 1, false);
        CategoryState state = AssetHelper.loadCategoryState(context, 124);
        assertEquals(CategoryStatus.getInstance(context).inProgress, state.getCategoryStatusId());
        // The category state records 2 after two questions, one right and one wrong, while the
        // status stays in progress.
        assertEquals(2, state.getNumber());
        // Leaves the quiz half done, so the next start asks whether to continue.
        quiz.finish();

        // continued where it stopped, finished: its review opens
        QuizUtils.checkForQuizStart(host, item, 124);
        // The positive button continues the stored run instead of restarting.
        pressDialogButton(host, R.id.button_positive); // Continue
        quiz = Robolectric.buildActivity(ViewPagerActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The front at page 2 carries key_index 2, so the run picks up at the third question.
        assertEquals(2, side(quiz, 2, FlashcardFrontFragment.class).requireArguments().getInt("key_index"));
        answer(quiz, 2, true);
        answer(quiz, 3, true);
        // After all four questions the status is completed, and the quiz starts the review and
        // finishes itself.
        assertEquals(CategoryStatus.getInstance(context).completed, AssetHelper.loadCategoryState(context, 124).getCategoryStatusId());
        Intent review = shadowOf(quiz).getNextStartedActivity();
        assertTrue(quiz.isFinishing());
        ViewPagerActivity reviewScreen = Robolectric.buildActivity(ViewPagerActivity.class, review).setup().get();
        // 3 right out of 4 gives 3/4 = 75%.
        assertNotNull(await(() -> find(reviewScreen.findViewById(R.id.fragment_container), "Score: 75%")));
    }

    @Test
    public void aLearningModuleOpensItsItemsInThePager() throws Exception {
        // Only this test loads purchase orders; without them the module would not be in the list.
        load(context.getContentResolver(), "purchase_orders", DatabaseContract.PurchaseOrders.CONTENT_URI); // the free plan holds "Getting Started"
        NavigationItemAsset lessons = new NavigationItemAsset();
        lessons.setNavigationDestination("learning_module_categories");
        lessons.setResourceId(4);
        lessons.setName("Lessons");
        ContentActivity list = Robolectric.buildActivity(ContentActivity.class,
                FragmentFactory.createIntent(context, ContentActivity.class, lessons, null, null)).setup().get();
        // Waits until the category list shows the module before tapping it.
        await(() -> find(list.findViewById(R.id.category_list), "Getting Started"));
        tap(list.findViewById(R.id.category_list), "Getting Started");

        Intent pager = shadowOf(list).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), pager.getComponent().getClassName());
        // The module and its items travel in a Bundle extra under FragmentFactory's keys.
        Bundle extras = pager.getBundleExtra(FragmentFactory.KEY_INTENT_EXTRA);
        NavigationItemAsset module = extras.getParcelable(FragmentFactory.KEY_NAVIGATION_ITEM_ASSET);
        assertEquals("internal_learning_module_asset", module.getNavigationDestination());
        ArrayList<FlashcardAsset> items = extras.getParcelableArrayList(FragmentFactory.KEY_ASSETS);
        // The module holds one item, id 2026.
        assertEquals(1, items.size());
        assertEquals(2026, items.get(0).getId());
        // its pages have no bookmark, so the menu offers none
        ViewPagerActivity screen = Robolectric.buildActivity(ViewPagerActivity.class, pager).setup().get();
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Waiting for the share item shows the menu is built, so the null bookmark item below is
        // not just a menu still loading.
        assertNotNull(await(() -> menu.findItem(R.id.action_share)));
        assertNull(menu.findItem(R.id.action_mark_importance));
    }
}
