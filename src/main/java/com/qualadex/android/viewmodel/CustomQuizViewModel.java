/*
 * Builds one navigation entry per user quiz that is loaded with its states. The entry points at a
 * quiz screen when the "Custom Quizzes" feature is purchased and at the upgrade screen otherwise.
 * For each quiz it runs two aggregate queries on the flashcard states provider, keyed by the
 * quiz's category ID. The status text built from those results is stored in the entry's extra
 * bundle under EXTRA_CUSTOM_QUIZ_STATUS_TEXT.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.QuizUtils;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.List;

public class CustomQuizViewModel extends BaseViewModel<ArrayList<NavigationItemAsset>> {

    /** {@link NavigationItemAsset} extra bundle key for Custom Quiz Status Text (String) */
    public static final String EXTRA_CUSTOM_QUIZ_STATUS_TEXT = "extra_custom_quiz_status_text";

    /**
     * Reads a single count(*) value for the category's state rows whose correct column equals 1. A
     * null cursor or a cursor with no row yields 0. The cursor is closed before returning.
     */
    private int getCorrectAnswerCount(Context context, int categoryId) {
        int correctAnswerCount = 0;
        Cursor cursor = context.getContentResolver().query(DatabaseContract.FlashcardStates.CONTENT_URI,
                new String[]{"count(*)"},
                "category_id=? AND correct=?",
                new String[]{String.valueOf(categoryId), "1"}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                correctAnswerCount = cursor.getInt(0);
            }
            cursor.close();
        }
        return correctAnswerCount;
    }

    /**
     * Reads a single sum(time_in_seconds) value over every state row of the category, answered
     * correctly or not. A null cursor or a cursor with no row yields 0.
     */
    private int getTotalTime(Context context, int categoryId) {
        int totalTime = 0;
        Cursor cursor = context.getContentResolver().query(DatabaseContract.FlashcardStates.CONTENT_URI,
                new String[]{"sum(time_in_seconds)"},
                "category_id=?",
                new String[]{String.valueOf(categoryId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                totalTime = cursor.getInt(0);
            }
            cursor.close();
        }
        return totalTime;
    }


    @Override
    public ArrayList<NavigationItemAsset> doWork(@NonNull Context context) {
        Debug.v();

        ArrayList<NavigationItemAsset> navigationItemAssets = new ArrayList<>();

        List<UserQuizAsset> userQuizAssets = AssetHelper.loadUserQuizzesWithStates(context, true);
        for (UserQuizAsset userQuizAsset : userQuizAssets) {
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
            navigationItemAsset.setId(userQuizAsset.getQuizId());
            navigationItemAsset.setName(userQuizAsset.getQuizName());

            PurchaseOrderHelper.Data purchaseData = PurchaseOrderHelper.getInstance(context).getPurchaseData();

            // Set the navigation destination and resource ID based on if the user purchased the feature.
            if (purchaseData.purchasedFeatures.contains("Custom Quizzes")) {
                // Quizzes flagged review-after-finish open the quiz-style screen and others open
                // the questions-style screen. The category ID becomes the resource ID only on this
                // purchased branch, so upgrade entries are left without it.
                navigationItemAsset.setNavigationDestination(userQuizAsset.isReviewAfterFinish() ?
                    "internal_user_quiz_item_quiz_style" :
                    "internal_user_quiz_item_questions_style");
                navigationItemAsset.setResourceId(userQuizAsset.getCategoryId());
            } else {
                navigationItemAsset.setNavigationDestination("upgrade");
            }

            int correctAnswerCount = getCorrectAnswerCount(context, userQuizAsset.getCategoryId());
            int totalTime = getTotalTime(context, userQuizAsset.getCategoryId());
            // Along with the category state's status ID and number, the length of the quiz's
            // product association ID array is passed as a count, next to the two query results.
            String statusText = QuizUtils.getQuizStatusText(context,
                    userQuizAsset.getCategoryStateStatusId(), userQuizAsset.getCategoryStateNumber(),
                    userQuizAsset.getProductAssociationIds().length,
                    correctAnswerCount, totalTime);

            navigationItemAsset.getExtraBundle().putString(EXTRA_CUSTOM_QUIZ_STATUS_TEXT, statusText);

            navigationItemAssets.add(navigationItemAsset);
        }

        return navigationItemAssets;
    }
}
