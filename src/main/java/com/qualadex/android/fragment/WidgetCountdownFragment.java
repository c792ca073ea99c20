/*
 * Shows a dashboard widget with one line of countdown text from a view model, and opens the user
 * account screen when tapped. onCreate binds the view model to the widget asset and observes its
 * data. onCreateView inflates the layout into mainView, and onViewCreated starts the widget hidden
 * and wires the tap. Every onResume asks the view model to load again, and the observer then shows
 * or hides the widget and fills its text.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.CountdownViewModel;

import java.util.HashMap;

public class WidgetCountdownFragment extends WidgetBaseFragment {

  private CountdownViewModel mCountdownViewModel;

  public static WidgetCountdownFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
    Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);
    WidgetCountdownFragment widgetCountdownFragment = new WidgetCountdownFragment();
    setArguments(widgetCountdownFragment, navigationItemAsset, dashboardWidgetAsset);
    return widgetCountdownFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Debug.v();

    // Create view model
    mCountdownViewModel = new ViewModelProvider(this).get(CountdownViewModel.class);
    // The view model needs the widget asset before any load, so it is set here; onResume calls
    // loadData later.
    mCountdownViewModel.setDashboardWidgetAsset(dashboardWidgetAsset);
    mCountdownViewModel.getData().observe(this, value -> {
      // LiveData delivers only while the fragment is at least started, which is after onCreateView
      // has assigned mainView. A null value hides the whole widget, and any non-null value shows
      // it.
      mainView.setVisibility(value != null ? View.VISIBLE : View.GONE);
      ((TextView)mainView.findViewById(R.id.test_date_info)).setText(value);
    });

  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
    mainView = layoutInflater.inflate(R.layout.fragment_widget_countdown, parent, false);
    return mainView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, so the countdown text is refreshed each time the dashboard returns to
    // the foreground.
    mCountdownViewModel.loadData(activityContext);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    // Starts hidden, so nothing shows until the observer receives a non-null value.
    view.setVisibility(View.GONE);
    // Tapping anywhere on the widget opens the "user_account" destination first and then logs the
    // widget-viewed event.
    view.setOnClickListener(v -> {
      Debug.v();
      NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
      navigationItemAsset.setNavigationDestination("user_account");
      FragmentFactory.setFragment((Activity)activityContext, navigationItemAsset);

      // Track event
      String eventName = activityContext.getString(R.string.event_viewed_widget);
      HashMap<String, String> params = new HashMap<>();
      params.put(activityContext.getString(R.string.property_widget_id), String.valueOf(dashboardWidgetAsset.getId()));
      params.put(activityContext.getString(R.string.property_widget_type), dashboardWidgetAsset.getWidgetType());
      params.put(activityContext.getString(R.string.property_widget_title), dashboardWidgetAsset.getName());
      Analytics.trackEvent(eventName, params);

    });

    // Runs after the click listener is attached.
    setupView();
  }

}
