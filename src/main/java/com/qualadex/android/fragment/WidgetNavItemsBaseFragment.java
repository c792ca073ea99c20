/*
 * Base for dashboard widgets that list navigation items through a WidgetAdapter fed by a
 * WidgetViewModel. onCreate builds the adapter and then the view model, whose observer pushes each
 * non-null result into the adapter. setupView attaches the adapter to recycler_view when the
 * layout has one, and each onResume reloads the items for the widget's navigation group.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.adapter.WidgetAdapter;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.WidgetViewModel;

import java.util.ArrayList;

public abstract class WidgetNavItemsBaseFragment extends WidgetBaseFragment {

  /**
   * Package-visible so subclasses can reach it; it is null when the layout has no recycler_view.
   */
  RecyclerView mRecyclerView;
  private WidgetViewModel mWidgetViewModel;
  private WidgetAdapter mWidgetAdapter;

  public void loadData() {
    // Loads the items of the widget's navigation group for the current navigation item.
    mWidgetViewModel.loadData(activityContext, navigationItemAsset, dashboardWidgetAsset.getNavigationGroupId(), true);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The adapter must exist before setupViewModel, because the observer writes into it, and
    // before setupView attaches it.
    mWidgetAdapter = new WidgetAdapter(activityContext, dashboardWidgetAsset.getWidgetType());
    setupViewModel();
  }

  @Override
  public void onResume() {
    super.onResume();
    loadData();
  }

  @Override
  public void setupView() {
    super.setupView();

    mRecyclerView = mainView.findViewById(R.id.recycler_view);

    if (mRecyclerView != null) {
      mRecyclerView.setAdapter(mWidgetAdapter);
    }
  }

  public void setupViewModel() {
    // The factory's create call builds a new view model instance each time onCreate runs.
    mWidgetViewModel = WidgetViewModel.getFactory().create(
            WidgetViewModel.class,
            WidgetViewModel.creationExtras(new WidgetViewModel.RepositoryImpl()));
    mWidgetViewModel.getData().observe(this, data -> {
      // Null results are ignored, so the list keeps its previous items.
      if (data != null) {
        updateWidgetAdapterData(data.getNavigationItems());
      }
    });
  }

  /**
   * Subclasses override this to derive extra display data, and they call super so the adapter
   * still receives the list.
   */
  public void updateWidgetAdapterData(@NonNull ArrayList<NavigationItemAsset> navigationItems) {
    Debug.v("navigation items: %s", navigationItems);
    mWidgetAdapter.setNavigationItemAssets(navigationItems);
  }

}
