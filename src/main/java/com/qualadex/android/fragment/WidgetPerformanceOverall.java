/*
 * Fills a dashboard widget with four overall performance rows: questions answered, percent
 * correct, time per question and longest streak. A CategoriesViewModel is created in onCreate, and
 * its LiveData drives updateStats. Data is reloaded on every onResume. updateStats derives the
 * figures from the category totals plus a streak read through AssetHelper, then rebuilds the rows
 * inside mItemHolderView. Any tap on the widget opens the progress screen.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.WidgetPerformanceOverallItemView;
import com.qualadex.android.viewmodel.CategoriesViewModel;

import java.text.NumberFormat;

public class WidgetPerformanceOverall extends WidgetPerformanceBase {

    /**
     * Created in onCreate and observed for the fragment's whole lifecycle; onResume asks it to
     * reload.
     */
    private CategoriesViewModel mCategoryViewModel;
    /**
     * Container for the generated rows, looked up in onCreateView so it exists before the first
     * emission can be delivered.
     */
    private ViewGroup mItemHolderView;

    @NonNull
    public static WidgetPerformanceOverall newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                       @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);

        WidgetPerformanceOverall result = new WidgetPerformanceOverall();
        WidgetBaseFragment.setArguments(result, navigationItemAsset, dashboardWidgetAsset);
        return result;
    }

    /**
     * A null emission leaves the previous rows untouched, because the whole body is skipped.
     */
    private void updateStats(CategoryInfoHolder data) {
        Debug.v("data: %s", data);

        if (data != null) {
            int correctTotal = data.allCorrectTotal;
            int incorrectTotal = data.allIncorrectTotal;

            // Total answered is correct plus incorrect, for example 7 + 3 = 10.
            int questionsAnswered = correctTotal + incorrectTotal;
            int percentCorrect = 0;
            int timePerQuestion = 0;

            // Guards against dividing by zero; with no answers both percent and time per question
            // stay 0.
            if (questionsAnswered != 0) {
                // The float math keeps the fraction before rounding, for example (100f / 10) * 7 =
                // 70.0, which gives 70, and 2 of 3 gives 66.67, which rounds to 67.
                percentCorrect = Math.round((100f/questionsAnswered) * correctTotal);
                // Integer average of the total time over answered questions; the value is later
                // split into its quotient and remainder by 60, so 125 shows as 2 and 5.
                timePerQuestion = (int) (data.allTime / questionsAnswered);
            }

            // The four rows added next use NumberFormat for locale grouping of the answered count,
            // and the singular string only when the streak is exactly 1.
            int longestStreak = AssetHelper.getLongestStreak(activityContext, null);

            // Clearing first matters because this runs after every reload; without it each resume
            // would append another four rows.
            mItemHolderView.removeAllViews();

            // Questions Answered
            mItemHolderView.addView(new WidgetPerformanceOverallItemView(activityContext).setData(
                "questions_answered",
                R.string.performance_widget_questions_answered,
                R.drawable.ic_questions_answered,
                R.color.mastery_blue_500,
                activityContext.getString(
                    R.string.x_value,
                    NumberFormat.getInstance().format(questionsAnswered)
                ))
            );

            // Percent Correct
            mItemHolderView.addView(new WidgetPerformanceOverallItemView(activityContext).setData(
                "percent_correct",
                R.string.performance_widget_percent_correct,
                R.drawable.ic_percent_correct,
                R.color.mastery_green,
                activityContext.getString(R.string.value_percent, percentCorrect))
            );

            // Time Per Questions
            mItemHolderView.addView(new WidgetPerformanceOverallItemView(activityContext).setData(
                "time_per_question",
                R.string.performance_widget_time_per_question,
                R.drawable.ic_time_per_question,
                R.color.mastery_navy,
                activityContext.getString(R.string.performance_widget_time_format, timePerQuestion / 60, timePerQuestion % 60))
            );

            // Longest Streak
            mItemHolderView.addView(new WidgetPerformanceOverallItemView(activityContext).setData(
                "longest_streak",
                R.string.performance_widget_longest_streak,
                R.drawable.ic_longest_streak,
                R.color.mastery_orange,
                activityContext.getString(longestStreak == 1 ? R.string.performance_x_question : R.string.performance_x_questions, longestStreak)
            ));
        }
    }

    // ------------------------------------------------------------------------------------------ //
    // Fragment Overrides
    // ------------------------------------------------------------------------------------------ //

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model comes straight from its factory with a fresh repository rather than
        // through a ViewModelProvider.
        mCategoryViewModel = CategoriesViewModel.getFactory().create(CategoriesViewModel.class,
                CategoriesViewModel.creationExtras(new CategoriesViewModel.RepositoryImpl()));
        mCategoryViewModel.getData().observe(this, this::updateStats);
    }

    @Nullable
    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        Debug.v();

        mainView = inflater.inflate(R.layout.fragment_widget_performance_overall, container, false);
        mItemHolderView = mainView.findViewById(R.id.item_holder);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same reload as the category widget, so stats refresh each time the dashboard returns to
        // the foreground.
        mCategoryViewModel.loadData(
            activityContext,
            createNavigationItem(),
            false,
            "flashcard_categories",
            "flashcards",
            "flashcard_quickstart"
        );
    }

    @Override
    public void onViewCreated(final @NonNull View view, final @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Debug.v();

        // Unlike the category widget, this one has no locked state, and the tap always opens
        // progress.
        mainView.findViewById(R.id.widget_click).setOnClickListener(createClickListenerProgress());
    }
}
