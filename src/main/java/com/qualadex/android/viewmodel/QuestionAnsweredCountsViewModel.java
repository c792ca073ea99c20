/*
 * Maps each date string in the questions-answered count table to its count for the daily streak,
 * reading rows through the content resolver. Rows that share a date are added together, so 3 and 4
 * give 7.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.qualadex.android.provider.DatabaseContract;

import java.util.HashMap;

/**
 * The active user's number of questions answered, by day (QuestionsAnsweredCountState dates), for
 * the daily streak.
 */
public class QuestionAnsweredCountsViewModel extends BaseViewModel<HashMap<String, Integer>> {

    @Override
    public HashMap<String, Integer> doWork(@NonNull Context context) {
        HashMap<String, Integer> counts = new HashMap<>();
        try (Cursor cursor = context.getContentResolver().query(DatabaseContract.QuestionsAnsweredCountStates.CONTENT_URI,
                new String[]{"date", "count"}, null, null, null)) {
            // A null cursor gives an empty map.
            while (cursor != null && cursor.moveToNext()) {
                counts.merge(cursor.getString(0), cursor.getInt(1), Integer::sum);
            }
        }
        return counts;
    }
}
