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

import com.qualadex.android.AssetFactory;
import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.ChecklistItemAsset;
import com.qualadex.android.model.ChecklistState;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WidgetChecklistConfig;
import com.qualadex.android.viewmodel.ChecklistViewModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Dashboard widget that shows the first checklist item not yet completed and opens the checklist
 * from the pinned icon.
 */
public class WidgetChecklistFragment extends WidgetBaseFragment {

  private ChecklistViewModel mChecklistViewModel;

  private ChecklistAsset mChecklistAsset;
  private ChecklistItemAsset mNextUpChecklistItem;
  private TextView mNextUpTitle;

  @Nullable
  private WidgetChecklistConfig mWidgetChecklistConfig;

  public static WidgetChecklistFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
    WidgetChecklistFragment widgetChecklistFragment = new WidgetChecklistFragment();
    setArguments(widgetChecklistFragment, navigationItemAsset, dashboardWidgetAsset);
    return widgetChecklistFragment;
  }

  /**
   * Observer for the view model; a null asset hides the whole widget.
   */
  private void onUpdateData(ChecklistAsset checklistAsset) {

    // Save reference to ChecklistAsset, might be null, if so, display nothing
    mChecklistAsset = checklistAsset;

    // Make sure we have data
    if (mChecklistAsset != null) {

      // Get checklist state and checklist items
      ChecklistState checklistState = mChecklistAsset.getChecklistState();
      // Items are scanned in list order, so the first incomplete one in that order becomes "next
      // up".
      ArrayList<ChecklistItemAsset> allChecklistItemAssests = mChecklistAsset.getChecklistItems();

      // Set visibility of main view
      mainView.setVisibility(View.VISIBLE);

      // Find next up checklist item
      mNextUpChecklistItem = null;
      for (ChecklistItemAsset checklistItemAsset : allChecklistItemAssests) {
        // An item counts as done when its id is in the completed ids; if every item is done,
        // there is no next-up item.
        if (!checklistState.getCompletedChecklistItemIds().contains(checklistItemAsset.getId())) {
          mNextUpChecklistItem = checklistItemAsset;
          break;
        }
      }

      // If found, update title; when all items are complete it is empty, as on a first load.
      if (mNextUpChecklistItem != null) {
        mNextUpTitle.setText(mNextUpChecklistItem.getDisplayName());
      } else {
        mNextUpTitle.setText(null);
      }

    } else {

      // Set visibility of main view
      mainView.setVisibility(View.GONE);

    }

  }

  /**
   * Clicks on the pinned icon open the checklist; any other click on the widget starts the next-up
   * item, if there is one.
   */
  @Override
  public void onClick(View view) {

    // Derive which click handler to call
    if (view.getId() == R.id.pinned_widgets_icon && mChecklistAsset != null) {

      // Create navigation item
      NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
      navigationItemAsset.setNavigationDestination("internal_checklist");
      // The loaded checklist asset is passed in the extras, so the click is ignored until data has
      // arrived.
      navigationItemAsset.getExtraBundle().putParcelable("checklist_asset", mChecklistAsset);

      // Copy dashboard name bundle extra
      Utils.copyDashboardNameBundleExtra(getNavigationItemAsset(), navigationItemAsset);

      // Switch to fragment
      FragmentFactory.setFragment((Activity) activityContext, navigationItemAsset);

      // Track that we opened checklist
      String eventName = getString(R.string.event_viewed_widget);
      HashMap<String, String> params = new HashMap<>();
      params.put(activityContext.getString(R.string.property_widget_id), String.valueOf(dashboardWidgetAsset.getId()));
      params.put(activityContext.getString(R.string.property_widget_type), dashboardWidgetAsset.getWidgetType());
      params.put(activityContext.getString(R.string.property_widget_title), dashboardWidgetAsset.getName());
      Analytics.trackEvent(eventName, params);

      // Track that we accessed checklist
      eventName = getString(R.string.event_accessed_checklist);
      params = new HashMap<>();
      // The source is the dashboard that the widget is on.
      params.put(getString(R.string.property_source_id), String.valueOf(getNavigationItemAsset().getResourceId()));
      params.put(getString(R.string.property_source_type), getString(R.string.value_dashboard));
      Analytics.trackEvent(eventName, params);

    } else if (mNextUpChecklistItem != null) {
      ChecklistHelper.startChecklistItem(activityContext, mNextUpChecklistItem);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Parse configuration, so we know what to do with this widget type
    try {
      // A missing or malformed config leaves the config null, and loading then runs with no
      // checklist id priority.
      mWidgetChecklistConfig = AssetFactory.createAssetFromResponse(WidgetChecklistConfig.class, dashboardWidgetAsset.getConfig());
    } catch (Exception exception) {
      Debug.w("Error deserializing Checklist widget config");
    }

    // Get checklist ids array
    int[] checklistArray = null;
    if (mWidgetChecklistConfig != null) {
      checklistArray = mWidgetChecklistConfig.checklist_id_priority;
    }

    // Create view model
    mChecklistViewModel = new ViewModelProvider(this).get(ChecklistViewModel.class);
    // The null priority array is passed straight through when the config could not be parsed.
    mChecklistViewModel.setArguments(navigationItemAsset, false, checklistArray);
    // Tied to the fragment lifecycle rather than the view, so updates can arrive before
    // onViewCreated has cached the title view.
    mChecklistViewModel.getData().observe(this, this::onUpdateData);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
    mainView = layoutInflater.inflate(R.layout.fragment_widget_checklist, parent, false);
    return mainView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads on every resume so checklist progress made elsewhere shows when returning to the
    // dashboard.
    mChecklistViewModel.loadData(activityContext);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

    // Set label for "NEXT UP"
    TextView nextUpLabel = view.findViewById(R.id.next_up_label);
    nextUpLabel.setText(R.string.next_up);

    // Cache "mNextUpTitle"
    mNextUpTitle = view.findViewById(R.id.next_up_title);

    // Listen for clicks
    view.setOnClickListener(this);
    // Both the whole widget and the icon share one handler, which tells them apart by view id.
    view.findViewById(R.id.pinned_widgets_icon).setOnClickListener(this);

  }
}
