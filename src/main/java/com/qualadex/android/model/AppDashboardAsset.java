package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;

/**
 * An app dashboard: a home screen of widgets (the dashboard_widgets with its app_dashboard_id),
 * opened by a navigation item with destination "dashboard" and the dashboard's id as resource id.
 */
public class AppDashboardAsset extends BaseAsset {

    public AppDashboardAsset() {
    }

    protected AppDashboardAsset(Parcel in) {
        super(in);
    }

    public static final Creator<AppDashboardAsset> CREATOR = new Creator<AppDashboardAsset>() {
        @Override
        public AppDashboardAsset createFromParcel(Parcel in) {
            return new AppDashboardAsset(in);
        }

        @Override
        public AppDashboardAsset[] newArray(int size) {
            return new AppDashboardAsset[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        return "AppDashboardAsset{id=" + getId() + "}";
    }
}
