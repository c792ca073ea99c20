/*
 * Loads every row of the catalog pages table, ordered by sort order then id, and builds a
 * CatalogPageAsset from each cursor row. The dashboard widget item set beforehand is written only
 * to the verbose log.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

/**
 * The catalog widget's add-ons: every catalog page in order, with the user's receipt expiries.
 */
public class WidgetCatalogViewModel extends BaseViewModel<ArrayList<CatalogPageAsset>> {

    private DashboardWidgetAsset mDashboardWidgetAsset;

    public void setDashboardWidgetAsset(@NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        mDashboardWidgetAsset = dashboardWidgetAsset;
    }

    @Override
    public ArrayList<CatalogPageAsset> doWork(@NonNull Context context) {
        Debug.v("widget: %s", mDashboardWidgetAsset);
        ArrayList<CatalogPageAsset> pages = new ArrayList<>();
        // The id in the sort order breaks ties between pages with equal sort order, so the order
        // is the same on every load.
        try (Cursor cursor = context.getContentResolver().query(DatabaseContract.CatalogPages.CONTENT_URI,
                CatalogPageAsset.getProjectionCatalogSection(0), null, null, "catalog_pages.sort_order, catalog_pages.id")) {
            // A null cursor gives an empty list.
            while (cursor != null && cursor.moveToNext()) {
                pages.add(new CatalogPageAsset(cursor));
            }
        }
        return pages;
    }
}
