/*
 * Shows how many questions the start widget has waiting and a button that starts them. The widget
 * and its start config come from the arguments. A config that parses is handed to the view model
 * before the first load. The view model reloads on every resume and each result redraws the
 * description and the button. The widget hides itself when no questions wait. The description
 * speaks of onboarding until the start flashcards are completed, and after that of delivered items
 * or practice.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WidgetStartConfig;
import com.qualadex.android.viewmodel.WidgetStartViewModel;

/**
 * The start widget: how many questions wait (the onboarding ones first, then the delivered or the
 * start category's); its button starts them. Hidden while none wait.
 */
public class WidgetStartFragment extends BaseWidgetStartFragment {

    private WidgetStartViewModel mViewModel;

    /**
     * The widget is stored under BaseWidgetStartFragment's key, the one onCreate reads back.
     */
    public static WidgetStartFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
            @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        WidgetStartFragment fragment = new WidgetStartFragment();
        Bundle args = new Bundle();
        args.putParcelable(FragmentFactory.KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        args.putParcelable(ARGS_DASHBOARD_WIDGET, dashboardWidgetAsset);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDashboardWidgetAsset = requireArguments().getParcelable(ARGS_DASHBOARD_WIDGET);
        // A config that fails to parse is only logged. The view model is then not given a config.
        try {
            mWidgetStartConfig = AssetFactory.createAssetFromResponse(WidgetStartConfig.class, mDashboardWidgetAsset.getConfig());
        } catch (Exception e) {
            Debug.w(e);
        }
        mViewModel = new ViewModelProvider(this).get(WidgetStartViewModel.class);
        if (mWidgetStartConfig != null) {
            mViewModel.setWidgetStartConfig(mWidgetStartConfig);
        }
        mViewModel.getData().observe(this, this::showData);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_widget_start, container, false);
        ((TextView) mainView.findViewById(R.id.widget_title)).setText(mDashboardWidgetAsset.getName());
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mViewModel.loadData(activityContext);
    }

    private void showData(@NonNull WidgetStartViewModel.Data data) {
        // A count of 0 hides the widget, for example once every waiting question has been answered
        // and the next resume reloads.
        int count = data.flashcardAssets.size();
        mainView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        ((TextView) mainView.findViewById(R.id.description)).setText(getString(!data.completedStartFlashcards
                ? R.string.start_widget_onboarding_x : data.itemDelivery ? R.string.start_widget_item_delivery_x
                : R.string.start_widget_practice_x, count));
        // The listener is replaced on each update, so a tap starts exactly the list and flags of
        // the latest data.
        mainView.findViewById(R.id.start_button).setOnClickListener(v ->
                startQuestions(data.flashcardAssets, !data.completedStartFlashcards, data.itemDelivery));
    }
}
