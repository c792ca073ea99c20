package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.qualadex.android.R;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.FlashcardStatus;

/**
 * A side of a question card (front: the question, back: the answer), inside a
 * {@link QuestionContainerFragment}. It starts with the flashcard and category of its arguments
 * ("key_flashcard", "key_category"); the container hands it the ones it loads.
 */
public abstract class SuperFlashcardFragment extends BaseFragment {

    @Nullable
    protected FlashcardAsset mFlashcardAsset;
    @Nullable
    protected CategoryAsset mCategoryAsset;
    /**
     * True only after setQuestion received a non-null card. A card read from the arguments does
     * not set it, so the container's card replaces it.
     */
    private boolean mQuestionSet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mFlashcardAsset = args.getParcelable("key_flashcard");
            mCategoryAsset = args.getParcelable("key_category");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // what the container loaded before this side had its view
        if (getParentFragment() instanceof QuestionContainerFragment) {
            QuestionContainerFragment container = (QuestionContainerFragment) getParentFragment();
            // Once a side has been handed a card, a later start does not overwrite it with the
            // container's.
            if (!mQuestionSet && container.getLoadedFlashcard() != null) {
                setQuestion(container.getLoadedFlashcard());
            }
            // Reference comparison: the category is pushed, and onCategoryUpdated runs, only when
            // the container holds a different object.
            if (container.mCategoryAsset != null && container.mCategoryAsset != mCategoryAsset) {
                setCategory(container.mCategoryAsset);
            }
        }
    }

    public abstract void onFlashcardUpdated();

    public abstract void onCategoryUpdated();

    public void setQuestion(@Nullable FlashcardAsset flashcardAsset) {
        mFlashcardAsset = flashcardAsset;
        // Passing null clears the flag, so the next onStart may apply the container's card again.
        mQuestionSet = flashcardAsset != null;
        onFlashcardUpdated();
    }

    public void setCategory(@Nullable CategoryAsset categoryAsset) {
        mCategoryAsset = categoryAsset;
        onCategoryUpdated();
    }

    /** The red, yellow and green buttons the user marks the card with; the card's mark is shown selected. */
    protected void renderTagButtons() {
        FlashcardState state = mFlashcardAsset != null ? mFlashcardAsset.getFlashcardState() : null;
        // 0 when there is no card or no state. A button is then selected only if its status id is
        // 0.
        int status = state != null ? state.getFlashcardStatusId() : 0;
        FlashcardStatus statuses = FlashcardStatus.getInstance(activityContext);
        int[][] buttons = {{R.id.btn_red, statuses.red}, {R.id.btn_yellow, statuses.yellow}, {R.id.btn_green, statuses.green}};
        for (int[] button : buttons) {
            View view = mainView.findViewById(button[0]);
            // The fragment itself handles the three buttons' clicks. Listeners are set again on
            // every render.
            view.setOnClickListener(this);
            view.setSelected(status == button[1]);
        }
    }
}
