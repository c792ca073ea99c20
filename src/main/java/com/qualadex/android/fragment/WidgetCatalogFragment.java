package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.adapter.WidgetCatalogAdapter;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.StartSnapHelper;
import com.qualadex.android.viewmodel.WidgetCatalogViewModel;

import java.util.HashMap;

/**
 * Class that handles the custom behavior of catalog dashboard widget types.
 */
public class WidgetCatalogFragment extends WidgetBaseFragment {

    private WidgetCatalogAdapter mWidgetCatalogAdapter;
    private WidgetCatalogViewModel mWidgetCatalogViewModel;



    public static WidgetCatalogFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);

        // Create instance of fragment
        WidgetCatalogFragment fragment = new WidgetCatalogFragment();

        // Add in the widget arguments as this is the implementation class of base
        WidgetBaseFragment.setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);

        return fragment;
    }

// BaseFragment

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Initialize the widget adapter with activity context and this widget object
        mWidgetCatalogAdapter = new WidgetCatalogAdapter(activityContext, dashboardWidgetAsset);

        // Initialize the view model and bind the data
        mWidgetCatalogViewModel = new ViewModelProvider(this).get(WidgetCatalogViewModel.class);
        mWidgetCatalogViewModel.setDashboardWidgetAsset(dashboardWidgetAsset);
        // The observer is tied to the fragment lifecycle, not the view, and it touches mainView,
        // so it expects data to arrive only while the view exists.
        mWidgetCatalogViewModel.getData().observe(this, data -> {
            // Update adapter data
            mWidgetCatalogAdapter.updateData(data);

            // Hide the widget if this is zero items else show
            mainView.setVisibility((data.size() > 0) ? View.VISIBLE : View.GONE);
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_widget_catalog, container, false);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Load data and update view
        mWidgetCatalogViewModel.loadData(activityContext);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Start with button to view general information about this widget
        setupView();

        // Handle showing/hiding initially based on catalog adapter items count
        // This makes it so that when we load data into the instance we don't flash the view
        // if we have zero items to display
        view.setVisibility((mWidgetCatalogAdapter.getItemCount() == 0) ? View.GONE : View.VISIBLE);
        // Always show the view all link
        view.findViewById(R.id.view_all).setVisibility(View.VISIBLE);

        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view_catalog);
        // Attach the adapter to the recyclerview to populate items
        recyclerView.setAdapter(mWidgetCatalogAdapter);
        // Attach the snap helper when we want to show full cards
        new StartSnapHelper().attachToRecyclerView(recyclerView);

        // Hookup click listener on the header view
        view.findViewById(R.id.header).setOnClickListener((v) -> {
            Debug.v();
            // We need to send the user to the catalog screen that displays all items
            final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
            // Set the destination to the catalog screen
            navigationItemAsset.setNavigationDestination("catalog");
            // Set the analytics info so we know the source widget of the catalog screen
            final HashMap<String, String> map = new HashMap<>();
            // Store the source widget id
            map.put(activityContext.getString(R.string.property_source_id), String.valueOf(dashboardWidgetAsset.getId()));
            // Store the source widget name
            map.put(activityContext.getString(R.string.property_source_name), dashboardWidgetAsset.getName());
            // Store the source widget type
            map.put(activityContext.getString(R.string.property_source_type), dashboardWidgetAsset.getType());
            // Now store these map values into the navigationItemAsset bundle
            navigationItemAsset.getExtraBundle().putSerializable("bundle_extra_analytics_source_catalog_home_screen", map);
            // Navigate to the catalog screen
            FragmentFactory.setFragment((Activity)activityContext, navigationItemAsset);
        });
    }
}
