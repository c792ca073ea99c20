/*
 * Supplies the resume widget's data by returning AppWidgetResumeHelper.loadResumeData for the
 * context.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;
import com.qualadex.android.appwidget.AppWidgetResumeHelper;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * The resume widget's data: the category studied last.
 */
public class ResumeViewModel extends BaseViewModel<AppWidgetResumeHelper.ResumeData> {

    private NavigationItemAsset mNavigationItemAsset;

    public void setNavigationItemAsset(NavigationItemAsset navigationItemAsset) {
        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    public AppWidgetResumeHelper.ResumeData doWork(@NonNull Context context) {
        Debug.v("dashboard: %s", mNavigationItemAsset);
        // The result depends on the context alone, so it does not vary with the navigation item
        // that was set; the item appears only in the verbose log above.
        return AppWidgetResumeHelper.loadResumeData(context);
    }
}
