/*
 * Shows the social proof widget's header. When the widget's JSON config parses into a
 * WidgetSocialProofConfig, the whole view becomes a tap target that opens the share message built
 * from that config.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.qualadex.android.R;
import com.qualadex.android.ShareHelper;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WidgetSocialProofConfig;

/**
 * The social proof widget: its name, and a tap offers to share the app as its configuration
 * (a {@link WidgetSocialProofConfig}) says.
 */
public class WidgetSocialProofFragment extends WidgetBaseFragment {

    public static WidgetSocialProofFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
            @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        WidgetSocialProofFragment fragment = new WidgetSocialProofFragment();
        setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_widget_social_proof, container, false);
        return mainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        setupView();
        // Gson returns null for a null or empty config string. In that case no listener is set and
        // the widget does nothing on tap.
        WidgetSocialProofConfig config = new Gson().fromJson(dashboardWidgetAsset.getConfig(), WidgetSocialProofConfig.class);
        if (config != null) {
            // The activity is required only at tap time, when the fragment is attached to it.
            view.setOnClickListener(v -> ShareHelper.showSocialProofShareMessage(requireActivity(), config));
        }
    }
}
