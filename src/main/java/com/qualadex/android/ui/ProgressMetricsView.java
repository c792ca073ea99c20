/*
 * Builds a seven-day bar chart from plain views. setupChart creates seven equal-width columns,
 * each holding a count text, a bar and a weekday text. refreshChartData fills them from a map
 * keyed by the date string that QuestionsAnsweredCountState.getFormattedDate produces, scaling
 * bars against the week's largest count. refreshChartData does nothing before setupChart has run,
 * and it reads columns by child index, so each column must keep the order setupChart gives it.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.qualadex.android.R;
import com.qualadex.android.model.QuestionsAnsweredCountState;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * A title over a bar chart of the questions answered on each of the last seven days (today last),
 * with each day's count over its bar and its weekday under it.
 */
public class ProgressMetricsView extends LinearLayout {

    /**
     * Number of columns, which is also how many days back the chart reaches, today included.
     */
    private static final int DAYS = 7;
    /**
     * Bar height in dp for the week's largest count; the chart adds 48 dp for the texts above and
     * below the bars.
     */
    private static final int BAR_HEIGHT_DP = 96;

    private final TextView mTitle;
    /**
     * Null until setupChart runs; replaced on each call to it.
     */
    private LinearLayout mChart;

    public ProgressMetricsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.global_padding_medium);
        setPadding(padding, padding, padding, padding);
        mTitle = new TextView(context);
        mTitle.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
        addView(mTitle);
    }

    public void setTitle(@NonNull String title) {
        mTitle.setText(title);
    }

    /** Builds the chart's seven columns (count, bar, weekday), empty until refreshChartData. */
    public void setupChart() {
        // Removes any earlier chart so repeated calls don't stack charts.
        if (mChart != null) {
            removeView(mChart);
        }
        mChart = new LinearLayout(getContext());
        mChart.setGravity(Gravity.BOTTOM);
        for (int i = 0; i < DAYS; i++) {
            LinearLayout column = new LinearLayout(getContext());
            column.setOrientation(VERTICAL);
            column.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            column.addView(new TextView(getContext()));
            View bar = new View(getContext());
            bar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.mastery_blue_500));
            // Bars start at zero height until refreshChartData sets them.
            column.addView(bar, new LayoutParams(dp(16), 0));
            column.addView(new TextView(getContext()));
            // A width of 0 with weight 1 gives each column an equal share of the row.
            mChart.addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(mChart, new LayoutParams(LayoutParams.MATCH_PARENT, dp(BAR_HEIGHT_DP + 48)));
    }

    /** Shows the counts (by QuestionsAnsweredCountState date key) of the last seven days. */
    public void refreshChartData(@NonNull Map<String, Integer> questionCounts) {
        if (mChart == null) {
            return;
        }
        Calendar day = Calendar.getInstance();
        // Starts six days back, so the seventh and last column is today.
        day.add(Calendar.DAY_OF_YEAR, -(DAYS - 1));
        int[] counts = new int[DAYS];
        String[] weekdays = new String[DAYS];
        // Starts at 1 so a week with no answers scales against 1 and avoids dividing by zero.
        int max = 1;
        SimpleDateFormat weekday = new SimpleDateFormat("EEE", Locale.getDefault());
        for (int i = 0; i < DAYS; i++, day.add(Calendar.DAY_OF_YEAR, 1)) {
            // Days missing from the map count as zero.
            Integer count = questionCounts.get(QuestionsAnsweredCountState.getFormattedDate(day));
            counts[i] = count != null ? count : 0;
            weekdays[i] = weekday.format(day.getTime());
            max = Math.max(max, counts[i]);
        }
        for (int i = 0; i < DAYS; i++) {
            LinearLayout column = (LinearLayout) mChart.getChildAt(i);
            ((TextView) column.getChildAt(0)).setText(String.valueOf(counts[i]));
            View bar = column.getChildAt(1);
            // Height is proportional to the count, with at least 2 dp so empty days still show a
            // line. For example, 5 against a maximum of 10 gives half of 96 dp.
            bar.getLayoutParams().height = Math.max(dp(2), dp(BAR_HEIGHT_DP) * counts[i] / max);
            bar.requestLayout();
            ((TextView) column.getChildAt(2)).setText(weekdays[i]);
        }
    }

    /**
     * Converts dp to pixels using the screen density, rounded.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
