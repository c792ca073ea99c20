package com.qualadex.android.fragment;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * A widget of the home dashboard: the dashboard's navigation item and the widget, read from the
 * arguments that {@link #setArguments(Fragment, NavigationItemAsset, DashboardWidgetAsset)} wrote.
 */
public abstract class WidgetBaseFragment extends BaseFragment {

    /**
     * Package-private, so only fragments in this package read the widget back.
     */
    static final String ARGS_DASHBOARD_WIDGET_ASSET = "args_dashboard_widget_asset";

    DashboardWidgetAsset dashboardWidgetAsset;

    /**
     * Static, so that subclasses' newInstance can fill arguments before the fragment exists. The
     * navigation item goes under FragmentFactory's key.
     */
    public static void setArguments(@NonNull Fragment fragment, @NonNull NavigationItemAsset navigationItemAsset,
            @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Bundle args = new Bundle();
        args.putParcelable(FragmentFactory.KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        args.putParcelable(ARGS_DASHBOARD_WIDGET_ASSET, dashboardWidgetAsset);
        fragment.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if setArguments was never called.
        dashboardWidgetAsset = requireArguments().getParcelable(ARGS_DASHBOARD_WIDGET_ASSET);
    }

    /** Shows the widget's name in its header title, where the layout has one. */
    public void setupView() {
        // mainView must already be inflated; layouts without a widget_title give null and are
        // skipped.
        TextView title = mainView.findViewById(R.id.widget_title);
        if (title != null) {
            title.setText(dashboardWidgetAsset.getName());
        }
    }
}
