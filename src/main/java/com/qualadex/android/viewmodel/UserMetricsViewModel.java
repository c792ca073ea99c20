package com.qualadex.android.viewmodel;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.qualadex.android.provider.DatabaseContract;

import java.util.HashMap;

/**
 * The active user's questions answered per day: date key ("2024-03-01") to count (a day stored
 * twice, on the device and from the server, counts once, with the higher count).
 */
public class UserMetricsViewModel extends BaseViewModel<HashMap<String, Integer>> {

    @Override
    public HashMap<String, Integer> doWork(@NonNull Context context) {
        HashMap<String, Integer> counts = new HashMap<>();
        try (Cursor cursor = context.getContentResolver().query(DatabaseContract.QuestionsAnsweredCountStates.CONTENT_URI,
                new String[]{"date", "count"}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // A date in several rows keeps the highest count, so rows of 3 and 2 give 3, not
                // 5.
                counts.merge(cursor.getString(0), cursor.getInt(1), Math::max);
            }
        }
        return counts;
    }
}
