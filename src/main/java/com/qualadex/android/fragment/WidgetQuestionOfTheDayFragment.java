/*
 * Shows a horizontally swiping list of question-of-the-day cards, and stays hidden until there is
 * something to show. In onCreate it builds the adapter and view model and observes the view
 * model's LiveData. onResume triggers loadData. Each emission replaces the adapter's data and
 * reveals the widget when the list is non-empty. onViewCreated hides the root view, then attaches
 * a horizontal layout manager, the adapter and a snap helper.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.WidgetQuestionOfTheDayAdapter;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.StartSnapHelper;
import com.qualadex.android.viewmodel.WidgetQuestionOfTheDayViewModel;

public class WidgetQuestionOfTheDayFragment extends WidgetBaseFragment {

    private WidgetQuestionOfTheDayViewModel mWidgetQuestionOfTheDayViewModel;
    private WidgetQuestionOfTheDayAdapter mWidgetQuestionOfTheDayAdapter;

    public static @NonNull WidgetQuestionOfTheDayFragment newInstance(
            @NonNull NavigationItemAsset navigationItemAsset,
            @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);

        WidgetQuestionOfTheDayFragment result = new WidgetQuestionOfTheDayFragment();
        WidgetBaseFragment.setArguments(result, navigationItemAsset, dashboardWidgetAsset);
        return result;
    }

    // ------------------------------------------------------------------------------------------ //
    // Fragment Overrides
    // ------------------------------------------------------------------------------------------ //

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built before the view exists so onViewCreated can attach it and emissions can update it
        // at any time.
        mWidgetQuestionOfTheDayAdapter = new WidgetQuestionOfTheDayAdapter(activityContext, dashboardWidgetAsset);

        mWidgetQuestionOfTheDayViewModel = WidgetQuestionOfTheDayViewModel.getFactory().create(
            WidgetQuestionOfTheDayViewModel.class,
            WidgetQuestionOfTheDayViewModel.creationExtras(new WidgetQuestionOfTheDayViewModel.RepositoryImpl())
        );

        // Delivered only while the fragment is at least started, which follows onViewCreated, so
        // mainView has already been inflated and hidden by then.
        mWidgetQuestionOfTheDayViewModel.getData().observe(this, data -> {
            mWidgetQuestionOfTheDayAdapter.updateData(data);
            // An empty list never shows the widget, and a later empty emission does not hide an
            // already visible one.
            if (!data.isEmpty()){
                mainView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_widget_question_of_the_day, container, false);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, so the cards refresh when the user returns to the dashboard.
        mWidgetQuestionOfTheDayViewModel.loadData(activityContext);
    }

    @Override
    public void onViewCreated(final @NonNull View view, final @Nullable Bundle savedInstanceState) {
        // Starts hidden so the dashboard shows no empty card while data loads.
        view.setVisibility(View.GONE);
        setupView();

        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // Horizontal and not reversed, so cards run left to right.
        recyclerView.setLayoutManager(new LinearLayoutManager(activityContext, RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(mWidgetQuestionOfTheDayAdapter);
        // Snaps the list so a card's start edge lines up after a swipe.
        new StartSnapHelper().attachToRecyclerView(recyclerView);
    }
}
