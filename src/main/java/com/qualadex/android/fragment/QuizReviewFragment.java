/*
 * Gets review data for the destination from a view model, reloading on each resume, and fills in a
 * score line, a details line and a list of question rows. The flashcards from the latest result
 * are kept, so a tap on a row, or on the review button, opens the pager over all of them at that
 * row. The score is the share of correct answers, rounded to a whole percent.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.viewmodel.CustomQuizReviewViewModel;
import com.qualadex.android.viewmodel.QuizReviewViewModel;

import java.util.ArrayList;

/**
 * The review of a finished quiz, scenario, quiz grouping or custom quiz (the internal_*_review
 * destinations): the score, the counts and time, and each question right or wrong; a question (or
 * Review Answers) opens the answers, one page each.
 */
public class QuizReviewFragment extends BaseFragment {

    private QuizReviewViewModel mViewModel;
    /**
     * Starts empty, so a tap before any data arrives does nothing; each result replaces it.
     */
    private ArrayList<FlashcardAsset> mFlashcards = new ArrayList<>();

    @NonNull
    public static QuizReviewFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        QuizReviewFragment fragment = new QuizReviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewModel = new ViewModelProvider(this).get(QuizReviewViewModel.class);
        // The item is set before the first load, which happens in onResume.
        mViewModel.setArguments(navigationItemAsset);
        mViewModel.getData().observe(this, this::showResults);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_quiz_review, container, false);
        // Review Answers opens the pager at the first question.
        mainView.findViewById(R.id.review_all).setOnClickListener(v -> openAnswers(0));
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setToolbarTitle(getString(R.string.review_title_x, navigationItemAsset.getName() != null ? navigationItemAsset.getName() : ""));
        // Loaded on every resume, so returning from the answers shows fresh totals.
        mViewModel.loadData(activityContext);
    }

    private void showResults(@NonNull CustomQuizReviewViewModel.Data data) {
        mFlashcards = data.flashcardAssets;
        CategoryInfoHolder totals = data.categoryInfoHolder;
        // Only correct and incorrect answers count toward the total; for example, 7 right and 3
        // wrong give round(700 / 10) = 70 percent, and no answers give 0 instead of dividing by
        // zero.
        int total = totals.allCorrectTotal + totals.allIncorrectTotal;
        // The streak comes from the first category entry only, and is 0 when there are none. The
        // details line shows time as minutes and seconds, for example 95 gives 1 and 35.
        int streak = totals.categoryInfoList.isEmpty() ? 0 : totals.categoryInfoList.get(0).longestStreak;
        ((TextView) mainView.findViewById(R.id.review_score)).setText(getString(R.string.review_score_x,
                total > 0 ? Math.round(totals.allCorrectTotal * 100f / total) : 0));
        ((TextView) mainView.findViewById(R.id.review_details)).setText(getString(R.string.review_details_x,
                totals.allCorrectTotal, totals.allIncorrectTotal, totals.allTime / 60, totals.allTime % 60, streak));
        LinearLayout list = mainView.findViewById(R.id.review_questions);
        // Cleared so a reload on resume does not add the rows twice.
        list.removeAllViews();
        for (int i = 0; i < mFlashcards.size(); i++) {
            FlashcardAsset flashcard = mFlashcards.get(i);
            TextView row = (TextView) LayoutInflater.from(activityContext).inflate(R.layout.item_flashcard_text, list, false);
            // Image tags are stripped before the HTML becomes text, so rows carry only words;
            // String.valueOf turns a null question into the text "null" instead of throwing.
            String question = Html.fromHtml(String.valueOf(flashcard.getQuestion()).replaceAll("<img[^>]*>", ""), Html.FROM_HTML_MODE_COMPACT)
                    .toString().trim();
            // A check mark for a correct answer and a cross otherwise, including a null correct
            // value; numbering starts at 1, so the first row of a wrong answer reads as a cross
            // followed by "1." and the question.
            row.setText(String.format("%s %d. %s", Boolean.TRUE.equals(flashcard.getCorrect()) ? "\u2713" : "\u2717", i + 1, question));
            // Copied into an effectively final local, so each lambda captures its own row's index.
            int index = i;
            row.setOnClickListener(v -> openAnswers(index));
            list.addView(row);
        }
    }

    private void openAnswers(int index) {
        // With no flashcards there is nothing to page through.
        if (mFlashcards.isEmpty()) {
            return;
        }
        // The meter is sized to the number of flashcards and given the unanswered status.
        ProgressMeterData progressMeterData = new ProgressMeterData(activityContext, mFlashcards.size(), 0, 0, 0, false,
                FlashcardStatus.getInstance(activityContext).unanswered);
        // The pager starts at the chosen row.
        progressMeterData.setIndex(index);
        FragmentFactory.setFragment((Activity) activityContext, navigationItemAsset, mFlashcards, progressMeterData);
    }
}
