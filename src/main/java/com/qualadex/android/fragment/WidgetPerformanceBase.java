/*
 * Base for dashboard performance widgets. It parses an optional config that decides which progress
 * screen a header tap opens, and it supplies click listeners for opening progress or the upgrade
 * screen. onCreate parses the config, and onViewCreated calls setupView and wires the header.
 * Subclasses must call super in onViewCreated for the header to respond, and they can check
 * isProgressLocked to choose between the two listeners.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WidgetPerformanceConfig;

import java.util.HashMap;

public abstract class WidgetPerformanceBase extends WidgetBaseFragment {

  /**
   * Null when the widget has no config or the config fails to parse; taps then open the general
   * "progress" destination.
   */
  @Nullable
  private WidgetPerformanceConfig mWidgetPerformanceConfig;

  /**
   * Navigates first and then logs a widget-viewed event with the widget's id, type and title.
   */
  public View.OnClickListener createClickListenerProgress() {
    return view -> {
      Debug.v();
      FragmentFactory.setFragment((Activity)activityContext, createNavigationItem());

      // Track event
      String eventName = activityContext.getString(R.string.event_viewed_widget);
      HashMap<String, String> params = new HashMap<>();
      params.put(activityContext.getString(R.string.property_widget_id), String.valueOf(dashboardWidgetAsset.getId()));
      params.put(activityContext.getString(R.string.property_widget_type), dashboardWidgetAsset.getWidgetType());
      params.put(activityContext.getString(R.string.property_widget_title), dashboardWidgetAsset.getName());
      Analytics.trackEvent(eventName, params);

    };
  }

  public View.OnClickListener createClickListenerUpgrade() {
    return view -> {
      Debug.v();
      String source = activityContext.getString(R.string.property_upgrade_screen_source_performance_widget);
      // Passes the performance-widget source string; the other arguments are null.
      FragmentFactory.showUpgradeScreen(activityContext, null, source, null, null);
    };
  }

  /**
   * Create navigation item asset used to load progress view.
   */
  public NavigationItemAsset createNavigationItem() {
    // Chooses a destination from the config. For example, grouping_id 3 opens "progress_grouping"
    // with resource 3 even when category_type_id is 7, while grouping 0 with category 7 opens
    // "progress" with resource 7.
    Debug.v();

    // Create navigation item to display
    NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
    navigationItemAsset.setNavigationDestination("progress");

    // Check configuration for specific grouping id or category type id
    if (mWidgetPerformanceConfig != null) {
      // grouping_id takes precedence, and only a positive id counts as set.
      if (mWidgetPerformanceConfig.grouping_id > 0) {
        navigationItemAsset.setNavigationDestination("progress_grouping");
        navigationItemAsset.setResourceId(mWidgetPerformanceConfig.grouping_id);
      } else if (mWidgetPerformanceConfig.category_type_id > 0) {
        // When both ids are 0 or less, neither branch runs, and the item stays "progress" with no
        // resource id set.
        navigationItemAsset.setNavigationDestination("progress");
        navigationItemAsset.setResourceId(mWidgetPerformanceConfig.category_type_id);
      }
    }

    Debug.v("navigationItemAsset(destination: %s, resourceId: %d)", navigationItemAsset.getNavigationDestination(), navigationItemAsset.getResourceId());

    // Return go to progress item
    return navigationItemAsset;
  }

  /**
   * Checks the exact feature name "Progress" in the purchase data.
   */
  public boolean isProgressLocked() {
    // Progress is locked unless the "Progress" feature was purchased
    return !PurchaseOrderHelper.getInstance(activityContext).getPurchaseData().purchasedFeatures.contains("Progress");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Debug.v();

    // Parse configuration so we know if it should directly launch a reporting section
    try {
      // Any exception leaves the config null, so the widget falls back to opening the general
      // progress destination.
      mWidgetPerformanceConfig = AssetFactory.createAssetFromResponse(WidgetPerformanceConfig.class, dashboardWidgetAsset.getConfig());
    } catch (Exception exception) {
      // Do nothing. Launches the performance section instead.
    }

  }

  @Override
  public void onPause() {
    super.onPause();
    Debug.v();
  }

  @Override
  public void onResume() {
    super.onResume();
    Debug.v();
  }

  /**
   * Subclasses must call through, or the header gets no click listener.
   */
  @CallSuper
  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    // setupView comes first, and the header is then looked up inside mainView, so the layout must
    // contain R.id.header.
    Debug.v();

    // Set up base view
    setupView();

    // Make header clickable
    mainView.findViewById(R.id.header).setOnClickListener(createClickListenerProgress());

  }

}
