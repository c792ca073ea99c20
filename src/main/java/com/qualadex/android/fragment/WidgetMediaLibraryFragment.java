/*
 * Shows media library navigation items in a horizontally snapping list, with a summary line of
 * purchased and total assets. Loading, adapter binding and view model observation come from
 * WidgetNavItemsBaseFragment. This class adds the description view and overrides the adapter
 * update to compute the totals after the list itself is updated.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.StartSnapHelper;

import java.util.ArrayList;

public class WidgetMediaLibraryFragment extends WidgetNavItemsBaseFragment {

  /**
   * Assigned in onViewCreated; it is hidden when the loaded items hold no assets at all.
   */
  private TextView mDescription;

  public static WidgetMediaLibraryFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
    Debug.v("dashboard widget: %s; navigation group id: %s", dashboardWidgetAsset.getName(), dashboardWidgetAsset.getNavigationGroupId());
    WidgetMediaLibraryFragment widgetMediaLibraryFragment = new WidgetMediaLibraryFragment();
    setArguments(widgetMediaLibraryFragment, navigationItemAsset, dashboardWidgetAsset);
    return widgetMediaLibraryFragment;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
    mainView = layoutInflater.inflate(R.layout.fragment_widget_media_library, parent, false);
    return mainView;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    // setupView must run first because it assigns mRecyclerView, which the snap helper attaches to
    // below.
    setupView();

    // Cache description view
    mDescription = view.findViewById(R.id.description);

    new StartSnapHelper().attachToRecyclerView(mRecyclerView);
  }

  @Override
  public void updateWidgetAdapterData(@NonNull ArrayList<NavigationItemAsset> navigationItems) {
    // The adapter is updated first, and the counts are then derived from the same list.
    super.updateWidgetAdapterData(navigationItems);

    // Both sums start at zero, so an empty list gives a total of 0 and hides the description.
    int widgetPurchasedAssetsCount = 0;
    int widgetTotalAssetsCount = 0;

    // Accumulate purchased and total asset counts
    for (NavigationItemAsset navigationItemAsset : navigationItems) {
      // Sums over all items; for example purchased 1, 0 and 2 with totals 4, 5 and 1 gives 3 of
      // 10.
      widgetPurchasedAssetsCount += navigationItemAsset.getPurchasedAssetsCount();
      widgetTotalAssetsCount += navigationItemAsset.getTotalAssetsCount();
    }

    // Hide if no assets found
    if (widgetTotalAssetsCount == 0) {
      // The text is left unchanged while hidden.
      mDescription.setVisibility(View.GONE);
    } else {
      mDescription.setVisibility(View.VISIBLE);
      // Passes the singular and plural item labels along with the purchased and total sums, for
      // example 3 and 10.
      mDescription.setText(Utils.getStatusText(activityContext, activityContext.getString(R.string.item), activityContext.getString(R.string.items), widgetPurchasedAssetsCount, widgetTotalAssetsCount));
    }
  }

}
