package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.model.QuestionsAnsweredCountState;

import java.util.Calendar;
import java.util.Map;

/**
 * The daily streak: the days in a row, back from today, on which the user answered a question.
 */
public final class DailyStreakHelper {

    private DailyStreakHelper() {
    }

    /** The streak from the answered counts by day (keys as QuestionsAnsweredCountState dates); 0 without an answer today. */
    public static int getDailyStreak(@NonNull Context context, @NonNull Map<String, Integer> questionsAnsweredCounts) {
        Calendar day = Calendar.getInstance();
        int streak = 0;
        // Counts back one day at a time and stops at the first day with no entry or a zero count.
        // For example, answers today and yesterday but none the day before give 2.
        for (Integer count; (count = questionsAnsweredCounts.get(QuestionsAnsweredCountState.getFormattedDate(day))) != null && count > 0; ) {
            streak++;
            // Calendar.add rolls over month and year ends, so a streak can span them.
            day.add(Calendar.DAY_OF_YEAR, -1);
        }
        return streak;
    }

    @NonNull
    public static String getDailyStreakText(@NonNull Context context, int streakDays) {
        return context.getResources().getQuantityString(R.plurals.daily_streak_days, streakDays, streakDays);
    }
}
