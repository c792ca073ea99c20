package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.QuizGroupingAsset;

import java.util.List;

/**
 * The results of a finished quiz, scenario or quiz grouping, as {@link CustomQuizReviewViewModel}
 * gives those of a custom quiz (which it does for the custom quiz review). The quiz's category is
 * the one a category list put in the extras, else the item's resource id; a grouping's is its id.
 */
public class QuizReviewViewModel extends CustomQuizReviewViewModel {

    private NavigationItemAsset mItem;

    /**
     * doWork reads the item kept here, so this must be called before loading.
     */
    @Override
    public void setArguments(@NonNull NavigationItemAsset navigationItemAsset) {
        super.setArguments(navigationItemAsset);
        mItem = navigationItemAsset;
    }

    /** The most answers in a row that are right, in quiz order. */
    public static int getLongestCorrectRun(@NonNull List<FlashcardAsset> flashcards) {
        int longest = 0;
        int run = 0;
        for (FlashcardAsset flashcard : flashcards) {
            // A wrong or unanswered (null) answer ends the run. Right, right, wrong, right gives
            // 2, and an empty list gives 0.
            run = Boolean.TRUE.equals(flashcard.getCorrect()) ? run + 1 : 0;
            longest = Math.max(longest, run);
        }
        return longest;
    }

    @Override
    public Data doWork(@NonNull Context context) {
        String destination = mItem.getNavigationDestination();
        // A custom quiz review is left entirely to the parent class.
        if (NavigationDestination.INTERNAL_CUSTOM_QUIZ_REVIEW.equals(destination)) {
            return super.doWork(context);
        }
        Data data = new Data();
        // a quiz opened from a category list names its category in the extras, else by the resource id
        int categoryId = mItem.getExtraBundle().getInt(CategoriesViewModel.EXTRA_CATEGORIES_CATEGORY_ID, mItem.getResourceId());
        boolean grouping = NavigationDestination.isQuizGrouping(destination);
        QuizGroupingAsset quizGrouping = grouping ? AssetHelper.loadQuizGrouping(context, mItem.getResourceId()) : null;
        if (grouping) {
            // A grouping that does not load keeps the flashcard list Data starts with.
            data.flashcardAssets = quizGrouping != null ? quizGrouping.getFlashcardAssets() : data.flashcardAssets;
        } else {
            data.flashcardAssets = AssetHelper.loadFlashcards(context, categoryId, false);
        }
        for (FlashcardAsset flashcard : data.flashcardAssets) {
            data.categoryInfoHolder.allCorrectTotal += Boolean.TRUE.equals(flashcard.getCorrect()) ? 1 : 0;
            data.categoryInfoHolder.allTime += flashcard.getTimeInSeconds();
        }
        // Everything not answered right counts as incorrect, unanswered cards included: 6 cards
        // with 4 right give 2.
        data.categoryInfoHolder.allIncorrectTotal = data.flashcardAssets.size() - data.categoryInfoHolder.allCorrectTotal;
        // A grouping has no category state, so its longest streak always comes from this quiz's
        // own answers. So does a quiz whose state does not load.
        CategoryState state = grouping ? null : AssetHelper.loadCategoryState(context, categoryId);
        CategoryInfo info = new CategoryInfo();
        info.setName(mItem.getName());
        info.longestStreak = state != null ? state.getLongestStreak() : getLongestCorrectRun(data.flashcardAssets);
        data.categoryInfoHolder.categoryInfoList.add(info);
        return data;
    }
}
