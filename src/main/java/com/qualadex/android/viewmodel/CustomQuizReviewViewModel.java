/*
 * Summarises a user quiz for review. It loads the quiz's flashcards for the navigation item's
 * resource ID and counts correct answers and total seconds. It then puts these, with the item name
 * and the category's longest streak, into a CategoryInfoHolder that has one CategoryInfo entry.
 * setArguments must supply the navigation item before doWork runs.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

public class CustomQuizReviewViewModel extends BaseViewModel<CustomQuizReviewViewModel.Data> {

    public static class Data {
        public CategoryInfoHolder categoryInfoHolder;
        public ArrayList<FlashcardAsset> flashcardAssets;

        public Data() {
            this.categoryInfoHolder = new CategoryInfoHolder();
            this.flashcardAssets = new ArrayList<>();
        }
    }

    private NavigationItemAsset mNavigationItemAsset;

    public void setArguments(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigation item: %s", navigationItemAsset);

        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    public Data doWork(@NonNull Context context) {
        Debug.v();

        Data data = new Data();

        int correctCount = 0;
        int incorrectCount = 0;
        int time = 0;

        data.flashcardAssets = AssetHelper.loadUserQuizFlashcards(context, mNavigationItemAsset.getResourceId());

        for (FlashcardAsset flashcardAsset : data.flashcardAssets){
            // getCorrect returns a Boolean that may be null; a null counts as not correct, the
            // same as false.
            if (flashcardAsset.getCorrect() != null && flashcardAsset.getCorrect()) {
                correctCount++;
            }
            time += flashcardAsset.getTimeInSeconds();
        }

        CategoryState categoryState = AssetHelper.loadCategoryState(context, mNavigationItemAsset.getResourceId());

        CategoryInfo categoryInfo = new CategoryInfo();
        categoryInfo.setName(mNavigationItemAsset.getName());
        // Without a stored category state, the longest streak defaults to 0.
        categoryInfo.longestStreak = categoryState != null ? categoryState.getLongestStreak() : 0;

        data.categoryInfoHolder.categoryInfoList.add(categoryInfo);

        // Incorrect is every card not counted as correct, so cards with a null result count as
        // incorrect: 10 cards with 7 correct give 3.
        incorrectCount = data.flashcardAssets.size() - correctCount;

        data.categoryInfoHolder.allCorrectTotal = correctCount;
        data.categoryInfoHolder.allIncorrectTotal = incorrectCount;
        data.categoryInfoHolder.allTime = time;

        return data;
    }
}
