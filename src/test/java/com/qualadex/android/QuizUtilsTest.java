/*
 * Drives QuizUtils and FragmentFactory from a live ViewPagerActivity over the course that
 * StudyTest loads, checking the intent each start sends and the category state it leaves. Quiz 122
 * is started fresh, continued or restarted while in progress, and reviewed or restarted once
 * completed. Grouping 9901 moves from not started to in progress with its first answer. started()
 * consumes the next started intent, so each test calls it once per start to keep the two in step.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qualadex.android.activity.ViewPagerActivity;
import com.qualadex.android.fragment.StudyTest;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.CategoryStatus;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.model.QuizGroupingAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** QuizUtils' branches: a quiz started, continued, restarted or reviewed as its category state says; a grouping by its own. */
@RunWith(RobolectricTestRunner.class)
public class QuizUtilsTest {

    private Context context;
    private ViewPagerActivity host;
    private NavigationItemAsset quiz;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseContract.CONTENT_AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        UserHelper.setActiveUser(context, 501);
        // The loaded course supplies category 122 with six questions and grouping 9901 starting
        // with question 2001, as the assertions below rely on.
        StudyTest.loadCourse(context.getContentResolver());
        quiz = new NavigationItemAsset();
        quiz.setNavigationDestination("quiz_categories");
        quiz.setResourceId(122);
        NavigationItemAsset hostItem = new NavigationItemAsset();
        hostItem.setNavigationDestination("internal_quiz_review");
        // setup() takes the host through its lifecycle to resumed, so dialogs shown on it can be
        // pressed.
        host = Robolectric.buildActivity(ViewPagerActivity.class,
                FragmentFactory.createIntent(context, ViewPagerActivity.class, hostItem, null, null)).setup().get();
    }

    private Bundle started() {
        // Throws a NullPointerException if nothing was started, so a start that only shows a
        // dialog needs its button pressed first.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getBundleExtra(FragmentFactory.KEY_INTENT_EXTRA);
    }

    private void answerAll() {
        for (FlashcardAsset card : AssetHelper.loadFlashcards(context, 122, false)) {
            // Marks every card correct with three seconds, so the completed state set afterwards
            // matches the answers.
            AssetHelper.updateFlashcardState(context, card, null, true, new int[0], null, 3);
        }
    }

    @Test
    public void aNewQuizStartsShuffledAndInProgress() {
        // With no category state yet, no dialog is shown and the quiz starts at once with all six
        // cards.
        QuizUtils.checkForQuizStart(host, quiz, 122);
        Bundle extras = started();
        assertEquals(6, extras.getParcelableArrayList(FragmentFactory.KEY_ASSETS).size());
        assertEquals(0, ((ProgressMeterData) extras.getParcelable(FragmentFactory.KEY_PROGRESS_METER_DATA)).getIndex());
        CategoryState state = AssetHelper.loadCategoryState(context, 122);
        assertEquals(CategoryStatus.getInstance(context).inProgress, state.getCategoryStatusId());
        assertEquals(0, state.getNumber());
    }

    @Test
    public void aQuizInProgressContinuesAtItsNumberOrStartsOver() throws Exception {
        QuizUtils.checkForQuizStart(host, quiz, 122);
        started();
        ArrayList<FlashcardAsset> cards = AssetHelper.loadFlashcards(context, 122, false);
        AssetHelper.updateFlashcardState(context, cards.get(3), null, false, new int[0], null, 3);
        // Number 1 records one question done, matching the single answer on the fourth card.
        AssetHelper.updateCategoryState(context, AssetHelper.loadCategoryState(context, 122), null, 1, null);

        // A quiz in progress asks first: the positive button continues and the negative one starts
        // over.
        QuizUtils.checkForQuizStart(host, quiz, 122);
        StudyTest.pressDialogButton(host, R.id.button_positive); // Continue
        Bundle extras = started();
        assertEquals(1, ((ProgressMeterData) extras.getParcelable(FragmentFactory.KEY_PROGRESS_METER_DATA)).getIndex());
        // the answered question first, so the number points past it
        assertEquals(cards.get(3).getId(), ((FlashcardAsset) extras.getParcelableArrayList(FragmentFactory.KEY_ASSETS).get(0)).getId());

        QuizUtils.checkForQuizStart(host, quiz, 122);
        StudyTest.pressDialogButton(host, R.id.button_negative); // Start Over
        started();
        // Starting over clears every answer in the category.
        assertTrue(AssetHelper.loadFlashcards(context, 122, false).stream().allMatch(card -> card.getCorrect() == null));
    }

    @Test
    public void aCompletedQuizStartsOverOrOpensItsReview() throws Exception {
        QuizUtils.checkForQuizStart(host, quiz, 122);
        started();
        answerAll();
        // Marks the category completed after all six answers.
        AssetHelper.updateCategoryState(context, AssetHelper.loadCategoryState(context, 122), CategoryStatus.getInstance(context).completed, 6, 6);

        // For a completed quiz the buttons swap roles: negative opens the review and positive
        // starts over.
        QuizUtils.checkForQuizStart(host, quiz, 122);
        StudyTest.pressDialogButton(host, R.id.button_negative); // Review
        Bundle review = started();
        // The review intent carries no cards, only a navigation item for the review screen.
        assertNull(review.getParcelableArrayList(FragmentFactory.KEY_ASSETS));
        assertEquals("internal_quiz_review", ((NavigationItemAsset) review.getParcelable(FragmentFactory.KEY_NAVIGATION_ITEM_ASSET)).getNavigationDestination());

        QuizUtils.checkForQuizStart(host, quiz, 122);
        StudyTest.pressDialogButton(host, R.id.button_positive); // Start Over
        started();
        // Starting over from completed puts the state back to in progress.
        assertEquals(CategoryStatus.getInstance(context).inProgress, AssetHelper.loadCategoryState(context, 122).getCategoryStatusId());
        assertTrue(AssetHelper.loadFlashcards(context, 122, false).stream().allMatch(card -> card.getCorrect() == null));
    }

    @Test
    public void aQuizGroupingGoesByItsAnswers() throws Exception {
        NavigationItemAsset grouping = new NavigationItemAsset();
        grouping.setNavigationDestination("quiz_grouping");
        grouping.setResourceId(9901);
        // The grouping's state is read from the grouping itself, and before any answer it is not
        // started.
        assertEquals(QuizGroupingAsset.STATE_NOT_STARTED, AssetHelper.loadQuizGrouping(context, 9901).getState());
        // setFragment opens the grouping straight away while nothing is answered.
        FragmentFactory.setFragment(host, grouping);
        ArrayList<FlashcardAsset> cards = started().getParcelableArrayList(FragmentFactory.KEY_ASSETS);
        assertEquals(2001, cards.get(0).getId()); // in the grouping's order

        AssetHelper.updateFlashcardState(context, cards.get(0), null, true, new int[0], null, 3);
        // One answer is enough to make the grouping in progress, so the next open asks first.
        assertEquals(QuizGroupingAsset.STATE_IN_PROGRESS, AssetHelper.loadQuizGrouping(context, 9901).getState());
        FragmentFactory.setFragment(host, grouping);
        StudyTest.pressDialogButton(host, R.id.button_positive); // Continue at the first unanswered
        assertEquals(1, ((ProgressMeterData) started().getParcelable(FragmentFactory.KEY_PROGRESS_METER_DATA)).getIndex());
    }
}
