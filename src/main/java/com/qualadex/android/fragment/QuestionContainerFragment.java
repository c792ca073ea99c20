/*
 * Hosts one flashcard side at a time in a child container, swapping between a front fragment and a
 * back fragment. The starting side comes from saved state, or else from the destination and
 * whether the card was answered. onViewCreated adds a side only if none was restored. When the
 * base class reports an updated card, a previously answered card shown on its front is cleared and
 * the card is handed to the current side; category updates reach the side the same way. Moving
 * back, forward or on goes through the hosting ViewPagerActivity, using this page's index.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.qualadex.android.R;
import com.qualadex.android.activity.ViewPagerActivity;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * One question of the pager: its front (the question) until it is answered, then its back (the
 * answer). A review, or an answered question of a quiz, starts on the back; a practice question
 * answered before is answered anew. Marking the back (or Next) goes on to the next question.
 */
public class QuestionContainerFragment extends FlashcardContainerFragment {

    /**
     * Saved-state key for which side is showing.
     */
    private static final String KEY_FLIPPED = "key_flipped";

    /**
     * This page's position and the page count, both from the arguments; both are passed to each
     * side, and the index is used to ask the activity for neighbouring pages.
     */
    private int mIndex;
    private int mSize;
    /**
     * Null until onFlashcardUpdated; after that, new sides are built from this card instead of the
     * argument copy.
     */
    @Nullable
    private FlashcardAsset mLoadedFlashcard;

    @NonNull
    public static QuestionContainerFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull FlashcardAsset flashcardAsset,
            int index, int size) {
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putParcelable(KEY_ASSET, flashcardAsset);
        args.putInt("key_index", index);
        args.putInt("key_size", size);
        QuestionContainerFragment fragment = new QuestionContainerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIndex = requireArguments().getInt("key_index");
        mSize = requireArguments().getInt("key_size");
        String destination = navigationItemAsset.getNavigationDestination();
        // After a restore, the saved side wins. Otherwise the page starts on the back for quiz and
        // scenario reviews, or for a card that already has a correct value when the destination is
        // not plain practice; for example, an answered card in plain practice starts on its front.
        mFlipped = savedInstanceState != null ? savedInstanceState.getBoolean(KEY_FLIPPED)
                : NavigationDestination.isQuizReview(destination) || NavigationDestination.isScenarioReview(destination)
                || (!NavigationDestination.isPlainPracticeQuestion(destination) && ((FlashcardAsset) mAsset).getCorrect() != null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return mainView = inflater.inflate(R.layout.fragment_question_container, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // A side restored by the child fragment manager is kept, so a rotation does not replace it
        // and lose its state.
        if (getChildFragmentManager().findFragmentById(R.id.question_container) == null) {
            showSide(mFlipped);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_FLIPPED, mFlipped);
    }

    /** The flashcard as loaded (with its state), once it is. */
    @Nullable
    FlashcardAsset getLoadedFlashcard() {
        return mLoadedFlashcard;
    }

    @Nullable
    private SuperFlashcardFragment getSide() {
        Fragment side = getChildFragmentManager().findFragmentById(R.id.question_container);
        // Returns only a side whose view exists, so the setters below never touch a side without
        // views.
        return side instanceof SuperFlashcardFragment && side.getView() != null ? (SuperFlashcardFragment) side : null;
    }

    private void showSide(boolean back) {
        // Prefers the loaded card, which carries its state, over the argument copy.
        FlashcardAsset flashcard = mLoadedFlashcard != null ? mLoadedFlashcard : (FlashcardAsset) mAsset;
        Fragment side = back ? FlashcardBackFragment.newInstance(flashcard, mCategoryAsset, navigationItemAsset, null, mIndex, mSize)
                : FlashcardFrontFragment.newInstance(flashcard, mCategoryAsset, navigationItemAsset, null, mIndex, mSize);
        // commitAllowingStateLoss lets a flip go through even after state has been saved, though
        // the change can then be lost on restore.
        getChildFragmentManager().beginTransaction().replace(R.id.question_container, side).commitAllowingStateLoss();
    }

    @Override
    public void onFlashcardUpdated() {
        FlashcardAsset flashcard = (FlashcardAsset) mAsset;
        // Does nothing until an asset is present.
        if (flashcard == null) {
            return;
        }
        // a question answered before, shown on its front: it is answered anew
        if (!mFlipped && flashcard.getCorrect() != null) {
            resetFlashcard(activityContext, flashcard, false);
            // Besides resetFlashcard, each answer's selection and matrix-grid choice are cleared,
            // so the front shows no earlier choice.
            for (AnswerAsset answer : flashcard.getAnswers()) {
                answer.setSelected(false);
                answer.setMatrixGridSelected(null);
            }
        }
        // Kept so that a later flip builds its back from this card.
        mLoadedFlashcard = flashcard;
        SuperFlashcardFragment side = getSide();
        if (side != null) {
            side.setQuestion(flashcard);
        }
    }

    @Override
    public void onCategoryUpdated() {
        SuperFlashcardFragment side = getSide();
        if (side != null) {
            side.setCategory(mCategoryAsset);
        }
        // The category title is updated even when no side with a view is showing.
        updateCategoryTitle();
    }

    /** Shows the answer: the back. */
    public void flip() {
        // Set before showSide so that onSaveInstanceState records the back.
        mFlipped = true;
        showSide(true);
    }

    public void previousModel() {
        if (activityContext instanceof ViewPagerActivity) {
            ((ViewPagerActivity) activityContext).showQuestion(mIndex - 1);
        }
    }

    public void nextModel() {
        if (activityContext instanceof ViewPagerActivity) {
            ((ViewPagerActivity) activityContext).showQuestion(mIndex + 1);
        }
    }

    /** The user marked the answered card (a FlashcardStatus): it is stored, and the next question comes. */
    public void unflipTaggedFlashcard(int status) {
        // Stores the status first, then reports this page as done.
        updateFlashcardStatus(status);
        questionDone();
    }

    /** The user read the answer and goes on (Next, where the marks are hidden). */
    public void unflipReviewedFlashcard(@Nullable CategoryAsset categoryAsset) {
        // Unlike unflipTaggedFlashcard, nothing is stored; the activity is only told that this
        // page is done.
        questionDone();
    }

    /**
     * Shared end of both unflip paths: it reports this page's index to the host when the host is a
     * ViewPagerActivity.
     */
    private void questionDone() {
        if (activityContext instanceof ViewPagerActivity) {
            ((ViewPagerActivity) activityContext).onQuestionDone(mIndex);
        }
    }
}
