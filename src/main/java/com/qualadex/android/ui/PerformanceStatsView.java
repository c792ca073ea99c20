/*
 * Lays out five text views one under the other: a title, then four figures. setData fills the
 * figures from one category's counts or from the holder's totals. Each figure reads the category
 * first, so a category passed with a holder takes precedence on every line. Until either is
 * passed, each figure shows its label with a dash. The streak row can be hidden, and loaded
 * figures can fade in.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.R;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * A title over the performance figures of all categories, or of one category: questions answered,
 * percent correct, time per question and the longest streak.
 */
public class PerformanceStatsView extends LinearLayout {

    private final TextView mTitle;
    private final TextView mAnswered;
    private final TextView mCorrect;
    private final TextView mTime;
    private final TextView mStreak;

    public PerformanceStatsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.global_padding_medium);
        setPadding(padding, padding, padding, padding);
        // The order of these calls sets the order on screen: title, answered, correct, time, then
        // streak.
        mTitle = addText(android.R.style.TextAppearance_Material_Subhead);
        mAnswered = addText(android.R.style.TextAppearance_Material_Body1);
        mCorrect = addText(android.R.style.TextAppearance_Material_Body1);
        mTime = addText(android.R.style.TextAppearance_Material_Body1);
        mStreak = addText(android.R.style.TextAppearance_Material_Body1);
    }

    /**
     * Creates a text view in the given appearance and appends it to this layout.
     */
    private TextView addText(int appearance) {
        TextView text = new TextView(getContext());
        text.setTextAppearance(appearance);
        addView(text);
        return text;
    }

    /** The title; a tap on it calls the listener (the explanation of the figures). */
    public void setTitle(@NonNull String title, @Nullable View.OnClickListener listener) {
        mTitle.setText(title);
        mTitle.setOnClickListener(listener);
    }

    /**
     * Shows the category's figures, else the totals of the holder; without either (still loading),
     * dashes. animate fades the figures in.
     */
    public void setData(@NonNull NavigationItemAsset navigationItemAsset, @Nullable CategoryInfoHolder holder,
            @Nullable CategoryInfo category, boolean showLongestStreak, boolean animate) {
        // loaded decides between figures and dashes; with no source, the zeros below are computed
        // but never shown.
        boolean loaded = category != null || holder != null;
        int correct = category != null ? category.correct : holder != null ? holder.allCorrectTotal : 0;
        // Answered is correct plus incorrect; for example, 30 correct and 10 incorrect give 40
        // answered.
        int answered = correct + (category != null ? category.incorrect : holder != null ? holder.allIncorrectTotal : 0);
        long time = category != null ? category.time : holder != null ? holder.allTime : 0;
        int streak = category != null ? category.longestStreak : holder != null ? holder.allLongestStreak : 0;
        // Total time divided by answers, in integer division; zero answers give zero instead of
        // dividing by zero.
        long perQuestion = answered > 0 ? time / answered : 0;
        Context context = getContext();
        setFigure(mAnswered, R.string.performance_widget_questions_answered, loaded ? String.valueOf(answered) : null);
        // Rounded to a whole percent: 30 of 40 gives 75%, and 2 of 3 gives 66.67, shown as 67%.
        // Zero answers show 0%.
        setFigure(mCorrect, R.string.performance_widget_percent_correct, loaded ? (answered > 0 ? Math.round(correct * 100f / answered) : 0) + "%" : null);
        // Splits the per-question value by 60 for the time format; for example, 130 is passed as 2
        // and 10.
        setFigure(mTime, R.string.performance_widget_time_per_question,
                loaded ? context.getString(R.string.performance_widget_time_format, (int) (perQuestion / 60), (int) (perQuestion % 60)) : null);
        setFigure(mStreak, R.string.performance_widget_longest_streak, loaded ? String.valueOf(streak) : null);
        mStreak.setVisibility(showLongestStreak ? VISIBLE : GONE);
        // Only loaded figures fade. Each is made transparent and animated back to opaque,
        // including the streak when it is hidden.
        if (animate && loaded) {
            for (TextView figure : new TextView[]{mAnswered, mCorrect, mTime, mStreak}) {
                figure.setAlpha(0f);
                figure.animate().alpha(1f);
            }
        }
    }

    private void setFigure(TextView view, int label, @Nullable String value) {
        // Joins the label and value with a colon; a null value shows a dash.
        view.setText(getContext().getString(label) + ": " + (value != null ? value : "–"));
    }
}
