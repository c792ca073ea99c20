package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.UserProfileStateEntry;

import java.util.Calendar;

/**
 * The countdown widget's text: the days until the exam date of the user's profile ("exam_date"),
 * an invitation to set it without one; none (no value) once the date has passed.
 */
public class CountdownViewModel extends BaseViewModel<String> {

    /**
     * The widget is only used for logging.
     */
    private DashboardWidgetAsset mDashboardWidgetAsset;

    public void setDashboardWidgetAsset(@NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        mDashboardWidgetAsset = dashboardWidgetAsset;
    }

    @Override
    public String doWork(@NonNull Context context) {
        for (UserProfileStateEntry entry : AssetHelper.loadUserProfileStateEntries(context)) {
            // The first exam_date entry with a non-empty value wins. An empty value counts as no
            // date, so the invitation to set one is shown.
            if ("exam_date".equals(entry.getKey()) && entry.getValue() != null && !entry.getValue().isEmpty()) {
                long days = daysUntil(entry.getValueAsCalenderDate(), Calendar.getInstance());
                // A past date gives no value and today gives its own text. Otherwise the day count
                // is the plural quantity: exam on the 12th, today the 10th, gives 2 days.
                return days < 0 ? null : days == 0 ? context.getString(R.string.countdown_exam_today)
                        : context.getResources().getQuantityString(R.plurals.countdown_x_days_until_exam, (int) days, (int) days);
            }
        }
        Debug.v("No exam date for widget %s", mDashboardWidgetAsset);
        return context.getString(R.string.countdown_set_exam_date);
    }

    /** Whole calendar days from today's date to the date. */
    static long daysUntil(@NonNull Calendar date, @NonNull Calendar today) {
        // The difference is taken between day numbers, not timestamps. For example, 12 minus 10
        // gives 2.
        return WidgetQuestionOfTheDayViewModel.dayNumber(date) - WidgetQuestionOfTheDayViewModel.dayNumber(today);
    }
}
