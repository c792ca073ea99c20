/*
 * Shows the navigation-items widget: it inflates its layout and, once the view exists, fills the
 * header title through setupView. All other behaviour is inherited from
 * WidgetNavItemsBaseFragment.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.R;

/**
 * The navigation-items widget: its navigation group's items as cards.
 */
public class WidgetNavigationItemsFragment extends WidgetNavItemsBaseFragment {

    /**
     * The shared static setArguments writes the navigation item and widget under the keys that
     * WidgetBaseFragment.onCreate reads back.
     */
    public static WidgetNavigationItemsFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
            @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        WidgetNavigationItemsFragment fragment = new WidgetNavigationItemsFragment();
        setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_widget_navigation_items, container, false);
        return mainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // setupView looks up the title in mainView, so it has to run after onCreateView has
        // assigned it.
        setupView();
    }
}
