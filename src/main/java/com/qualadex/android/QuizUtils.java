/*
 * Routes a request to open a quiz to one of three paths, chosen from saved progress: start fresh,
 * ask whether to continue or start over, or ask whether to start over or review. The two public
 * entry points load the flashcards and the saved state, then hand off to the dialog or start
 * methods. Each of those ends by calling FragmentFactory.setFragment, either with the flashcards
 * and a ProgressMeterData or with a review navigation item. Starting fresh first resets the saved
 * category and flashcard state, while continuing keeps it and works out where to resume. Every
 * path that opens a fragment casts the Context to Activity, so callers must pass an Activity.
 */
package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.CategoryStatus;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.model.QuizGroupingAsset;

import java.util.ArrayList;
import java.util.HashMap;

public class QuizUtils {
    /**
     * Grouping quizzes carry their own state code instead of a CategoryState, so null is passed as
     * the category state and shuffling is off. A state other than 1, 2 or 4 matches no case, and
     * nothing happens.
     */
    public static void checkForGroupingQuizStart(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, @NonNull QuizGroupingAsset quizGroupingAsset) {
        ArrayList<FlashcardAsset> flashcardAssets = quizGroupingAsset.getFlashcardAssets();

        Debug.v("Quiz count: %d; State: %s", flashcardAssets.size(), quizGroupingAsset.getState());

        switch (quizGroupingAsset.getState()) {
            case 1: { // not started
                startNewQuizSession(context, navigationItemAsset, flashcardAssets, null, false);
                break;
            }
            case 2: { // in progress
                showQuizInProgressDialog(context, navigationItemAsset, flashcardAssets, null, false);
                break;
            }
            case 4: { // completed
                showQuizCompletedProgressDialog(context, navigationItemAsset, flashcardAssets, null, false);
                break;
            }
        }
    }

    /**
     * A missing category state is created on the spot, so a first visit still reaches the status
     * checks below. User quizzes load their flashcards by the item's resource id; every other
     * destination loads by category id.
     */
    public static void checkForQuizStart(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, int categoryId) {
        Debug.v("categoryId: %d", categoryId);

        CategoryState categoryState = AssetHelper.loadCategoryState(context, categoryId);
        if (categoryState == null) {
            categoryState = AssetHelper.createCategoryState(context, categoryId, false);
        }

        ArrayList<FlashcardAsset> flashcardAssets = new ArrayList<>();
        switch (navigationItemAsset.getNavigationDestination()) {
            case "internal_user_quiz_item_quiz_style":
            case "internal_user_quiz_item_questions_style": {
                flashcardAssets.addAll(AssetHelper.loadUserQuizFlashcards(context, navigationItemAsset.getResourceId()));
                break;
            }
            default: {
                flashcardAssets.addAll(AssetHelper.loadFlashcards(context, categoryId, false));
            }
        }
        // Shuffling is turned on only for plain quizzes. User quizzes and scenarios keep their
        // stored question order.
        boolean randomize = !NavigationDestination.isUserQuiz(navigationItemAsset.getNavigationDestination()) && !NavigationDestination.isScenario(navigationItemAsset.getNavigationDestination());
        // Any status other than in progress or completed, such as not started, begins a new
        // session.
        if (CategoryStatus.getInstance(context).inProgress == categoryState.getCategoryStatusId()) {
            showQuizInProgressDialog(context, navigationItemAsset, flashcardAssets, categoryState, randomize);
        } else if (CategoryStatus.getInstance(context).completed == categoryState.getCategoryStatusId()) {
            showQuizCompletedProgressDialog(context, navigationItemAsset, flashcardAssets, categoryState, randomize);
        } else {
            startNewQuizSession(context, navigationItemAsset, flashcardAssets, categoryState, randomize);
        }
    }

    /**
     * Resumes without resetting any saved answers. An empty list shows a toast and returns before
     * any analytics event or navigation.
     */
    private static void continueQuizSession(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, @NonNull ArrayList<FlashcardAsset> flashcardAssets, @Nullable CategoryState categoryState, boolean randomizeNewQuestions) {
        Debug.v();

        // Check for invalid number of flashcards.
        if (flashcardAssets.size() == 0) {
            Toast.makeText(context, R.string.could_not_display_items, Toast.LENGTH_LONG).show();
            return;
        }

        HashMap<String, String> properties = new HashMap<>();
        if (NavigationDestination.isUserQuiz(navigationItemAsset.getNavigationDestination())) {
            properties.put(context.getString(R.string.property_name_of_quiz), navigationItemAsset.getName());
            Analytics.trackEvent(context.getString(R.string.event_continued_custom_quiz), properties);
        } else {
            if (categoryState != null) {
                properties.put(context.getString(R.string.property_quiz_category_id), String.valueOf(categoryState.getCategoryId()));
            }
            if (NavigationDestination.isScenario(navigationItemAsset.getNavigationDestination())) {
                Analytics.trackEvent(context.getString(R.string.event_continued_case_quiz), properties);
            } else {
                Analytics.trackEvent(context.getString(R.string.event_continued_quiz), properties);
            }
        }

        // Without a CategoryState (grouping quizzes), the resume point is the first flashcard
        // whose correct value is null, that is, not yet answered. If every card has an answer, the
        // position stays 0. With a CategoryState, the stored number is used as it is. Either way,
        // the position is taken from the list as passed in, before the reordering below.
        int currentPosition = 0;
        if (categoryState == null) {
            for (FlashcardAsset flashcard : flashcardAssets) {
                if (flashcard.getCorrect() == null) {
                    currentPosition = flashcardAssets.indexOf(flashcard);
                    break;
                }
            }
        } else {
            currentPosition = categoryState.getNumber();
        }

        // In this path the flag does not shuffle. It moves already answered cards ahead of
        // unanswered ones and keeps each group in its original order.
        if (randomizeNewQuestions) {
            flashcardAssets = orderFinishedFirst(flashcardAssets);
        }

        int questionStatusId = FlashcardStatus.getInstance(context).unanswered;
        // The meter is built with the same zero counts and unanswered status as a new session; the
        // only difference is the setIndex call, which points it at the resume position.
        ProgressMeterData progressMeterData = new ProgressMeterData(context, flashcardAssets.size(), 0, 0, 0, false, questionStatusId);
        progressMeterData.setIndex(currentPosition);

        FragmentFactory.setFragment((Activity) context, navigationItemAsset, flashcardAssets, progressMeterData);
    }

    /**
     * Picks the text by status. A status of 0 or not started gives the not-started string.
     * Completed with at least one question gives the score and the time. In progress gives
     * answered out of total. Anything else, including completed with zero questions, gives an
     * empty string; the questionsTotal > 0 check also keeps the percentage from dividing by zero.
     */
    @NonNull
    public static String getQuizStatusText(@NonNull Context context, int categoryStatus, int questionsAnswered, int questionsTotal, int questionsCorrect, long timeSpentSeconds) {
        String statusText;
        if (categoryStatus == 0 || categoryStatus == CategoryStatus.getInstance(context).notStarted) {
            statusText = context.getString(R.string.not_started);
        } else if (categoryStatus == CategoryStatus.getInstance(context).completed && questionsTotal > 0) {
            Debug.v("time: %d", timeSpentSeconds);

            // Splits the total into clock parts. For example, 3725 seconds gives 1 hour, 2 minutes
            // (3725 % 3600 = 125, and 125 / 60 = 2) and 5 seconds.
            long seconds = timeSpentSeconds % 60;
            long minutes = timeSpentSeconds % 3600 / 60;
            long hours = timeSpentSeconds / 3600;
            // The float division avoids integer truncation before rounding to a whole percent: 7
            // correct out of 9 is 77.78, shown as 78.
            statusText = context.getString(R.string.quiz_status_completed, Math.round(((float) questionsCorrect * 100) / (float) questionsTotal), hours, minutes, seconds);
        } else if (categoryStatus == CategoryStatus.getInstance(context).inProgress) {
            statusText = context.getString(R.string.quiz_status_in_progress, questionsAnswered, questionsTotal);
        } else {
            statusText = "";
        }

        return statusText;
    }

    /**
     * Builds a stable partition into a new list and leaves the input list unchanged. Each
     * unanswered card is inserted at its loop index, which equals the new list's current size
     * because every pass adds exactly one element, so it lands at the end. Each answered card is
     * inserted right after the answered cards already placed, which pushes the unanswered ones
     * back. Example: [U1, A1, U2, A2] becomes [U1], then [A1, U1], then [A1, U1, U2], then [A1,
     * A2, U1, U2].
     */
    private static ArrayList<FlashcardAsset> orderFinishedFirst(@NonNull ArrayList<FlashcardAsset> flashcards) {
        Debug.v(flashcards.size());

        ArrayList<FlashcardAsset> orderedCards = new ArrayList<>();
        int answeredCount = 0;
        for (int index = 0; index < flashcards.size(); index++) {
            FlashcardAsset flashcard = flashcards.get(index);
            if (flashcard.getCorrect() != null) {
                orderedCards.add(answeredCount, flashcard);
                answeredCount++;
            } else {
                orderedCards.add(index, flashcard);
            }
        }
        return orderedCards;
    }

    /**
     * Clears saved progress before a new session. A category state, if present, is reset and then
     * marked in progress. Every flashcard is reset with one timestamp taken before the loop, so
     * all cards share the same time.
     */
    private static void resetQuiz(@NonNull Context context, @NonNull ArrayList<FlashcardAsset> flashcards, @Nullable CategoryState categoryState) {
        Debug.v();

        long now = System.currentTimeMillis();
        if (categoryState != null) {
            AssetHelper.resetCategoryState(context, categoryState, true);
            AssetHelper.updateCategoryState(context, categoryState, CategoryStatus.getInstance(context).inProgress, null, null);
        }
        for (FlashcardAsset asset : flashcards) {
            AssetHelper.resetFlashcardState(context, asset, true, true, now);
        }
    }

    /**
     * Logs a restart event and then delegates to startNewQuizSession, which logs its own start
     * event, so a restart records both. Scenario is checked before user quiz, so a destination
     * that passes both checks is logged as a case quiz.
     */
    private static void restartedQuizSession(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, @NonNull ArrayList<FlashcardAsset> flashcardAssets, @Nullable CategoryState categoryState, boolean randomizeNewQuestions) {
        Debug.v();

        HashMap<String, String> properties = new HashMap<>();
        if (categoryState != null) {
            properties.put(context.getString(R.string.property_quiz_category_id), String.valueOf(categoryState.getCategoryId()));
        }
        if (NavigationDestination.isScenario(navigationItemAsset.getNavigationDestination())) {
            Analytics.trackEvent(context.getString(R.string.event_restarted_case_quiz), properties);
        } else if (NavigationDestination.isUserQuiz(navigationItemAsset.getNavigationDestination())) {
            Analytics.trackEvent(context.getString(R.string.event_restarted_custom_quiz), properties);
        } else {
            Analytics.trackEvent(context.getString(R.string.event_restarted_quiz), properties);
        }

        startNewQuizSession(context, navigationItemAsset, flashcardAssets, categoryState, randomizeNewQuestions);
    }

    /**
     * Opens review on a new NavigationItemAsset built from the current one, with only the
     * destination replaced. The checks run in order and the first match decides, so grouping takes
     * precedence over the later kinds, and an unmatched kind goes to internal_undefined.
     */
    private static void reviewQuizSession(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);

        final NavigationItemAsset resultsNavigationItem = new NavigationItemAsset(context, navigationItemAsset);

        String reviewNavigationDestination;
        if (NavigationDestination.isQuizGrouping(navigationItemAsset.getNavigationDestination())) {
            reviewNavigationDestination = "internal_quiz_grouping_review";
        } else if (NavigationDestination.isUserQuiz(navigationItemAsset.getNavigationDestination())) {
            reviewNavigationDestination = "internal_custom_quiz_review";
        } else if (NavigationDestination.isScenario(navigationItemAsset.getNavigationDestination())) {
            reviewNavigationDestination = "internal_scenario_review";
        } else if (NavigationDestination.isQuiz(navigationItemAsset.getNavigationDestination())) {
            reviewNavigationDestination = "internal_quiz_review";
        } else {
            reviewNavigationDestination = "internal_undefined";
        }
        resultsNavigationItem.setNavigationDestination(reviewNavigationDestination);

        FragmentFactory.setFragment((Activity) context, resultsNavigationItem);
    }

    /**
     * Offered for a finished quiz: start over runs the restart path, and review opens the results.
     * For destinations that are neither quiz nor scenario, the subtitle stays the empty-value
     * string. The lambdas capture the list and the state, so nothing runs until a button is
     * tapped.
     */
    private static void showQuizCompletedProgressDialog(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, @NonNull ArrayList<FlashcardAsset> flashcardAssets, @Nullable CategoryState categoryState, boolean randomizeNewQuestions) {
        Debug.v("COMPLETED");

        int dialogSubtitle = R.string.empty_value;
        if (NavigationDestination.isQuiz(navigationItemAsset.getNavigationDestination())) {
            dialogSubtitle = R.string.start_over_quiz;
        } else if (NavigationDestination.isScenario(navigationItemAsset.getNavigationDestination())) {
            dialogSubtitle = R.string.start_over_scenario;
        }

        CustomDialogFragment.Builder dialog = new CustomDialogFragment.Builder(context)
                .setSubTitle(dialogSubtitle)
                .setPositiveButton(R.string.choice_start_over, (dialogInterface, i) -> restartedQuizSession(context, navigationItemAsset, flashcardAssets, categoryState, randomizeNewQuestions))
                .setNegativeButton(R.string.review, (dialogInterface, i) -> reviewQuizSession(context, navigationItemAsset));
        dialog.create().show();
    }

    /**
     * Offered for a quiz in progress: continue keeps the saved answers, and start over resets them
     * through the restart path.
     */
    private static void showQuizInProgressDialog(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, @NonNull ArrayList<FlashcardAsset> flashcardAssets, @Nullable CategoryState categoryState, boolean randomizeNewQuestions) {
        Debug.v("IN_PROGRESS");

        CustomDialogFragment.Builder dialog = new CustomDialogFragment.Builder(context)
                .setSubTitle(R.string.continue_or_start_over)
                .setPositiveButton(R.string.choice_continue, (dialogInterface, i) -> continueQuizSession(context, navigationItemAsset, flashcardAssets, categoryState, randomizeNewQuestions))
                .setNegativeButton(R.string.choice_start_over, (dialogInterface, i) -> restartedQuizSession(context, navigationItemAsset, flashcardAssets, categoryState, randomizeNewQuestions));
        dialog.create().show();
    }

    /**
     * Begins a fresh run. An empty list stops with a toast before any event, shuffle or reset, so
     * saved progress is left as it was.
     */
    private static void startNewQuizSession(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset, @NonNull ArrayList<FlashcardAsset> flashcardAssets, @Nullable CategoryState categoryState, boolean randomizeNewQuestions) {
        Debug.v();

        // Check for invalid number of flashcards.
        if (flashcardAssets.size() == 0) {
            Toast.makeText(context, R.string.could_not_display_items, Toast.LENGTH_LONG).show();
            return;
        }

        HashMap<String, String> properties = new HashMap<>();
        if (categoryState != null) {
            properties.put(context.getString(R.string.property_quiz_category_id), String.valueOf(categoryState.getCategoryId()));
        }
        if (NavigationDestination.isScenario(navigationItemAsset.getNavigationDestination())) {
            Analytics.trackEvent(context.getString(R.string.event_started_case_quiz), properties);
        } else {
            Analytics.trackEvent(context.getString(R.string.event_started_quiz), properties);
        }

        // Shuffling happens before resetQuiz, so the reset and the fragment both receive the
        // shuffled list.
        if (randomizeNewQuestions) {
            flashcardAssets = Utils.randomizeFlashcards(context, flashcardAssets);
        }

        resetQuiz(context, flashcardAssets, categoryState);

        int questionStatusId = FlashcardStatus.getInstance(context).unanswered;
        ProgressMeterData progressMeterData = new ProgressMeterData(context, flashcardAssets.size(), 0, 0, 0, false, questionStatusId);
        // setIndex is not called here, unlike in continueQuizSession.
        FragmentFactory.setFragment((Activity) context, navigationItemAsset, flashcardAssets, progressMeterData);
    }
}
