/*
 * Builds the catalog's sections with their pages from the content provider in three levels. Each
 * section row's JSON is parsed with Gson, then the section-to-page link table gives that section's
 * page ids, then each page row is read with a projection built from the section's id. Each section
 * gets its page list before the whole list is returned. One page query runs per link, so the
 * number of queries grows with the number of links.
 */
package com.qualadex.android.viewmodel;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.qualadex.android.Debug;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.CatalogSectionAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

/**
 * The add-on catalog's sections in order, each with its pages in section order (from
 * catalog_pages_catalog_sections), the pages with the user's receipt expiries.
 */
public class CatalogSectionsViewModel extends BaseViewModel<ArrayList<CatalogSectionAsset>> {

    @NonNull
    @Override
    public ArrayList<CatalogSectionAsset> doWork(@NonNull Context context) {
        ContentResolver resolver = context.getContentResolver();
        ArrayList<CatalogSectionAsset> sections = new ArrayList<>();
        // Sections are ordered by sort_order, with id breaking ties; a null cursor leaves the list
        // empty.
        try (Cursor cursor = resolver.query(DatabaseContract.CatalogSections.CONTENT_URI, new String[]{DatabaseContract.COLUMN_JSON},
                null, null, "sort_order, id")) {
            while (cursor != null && cursor.moveToNext()) {
                sections.add(new Gson().fromJson(cursor.getString(0), CatalogSectionAsset.class));
            }
        }
        for (CatalogSectionAsset section : sections) {
            String sectionId = String.valueOf(section.getId());
            ArrayList<CatalogPageAsset> pages = new ArrayList<>();
            // Links come in the section's sort_order, then page id, which sets the order of the
            // section's pages.
            try (Cursor links = resolver.query(DatabaseContract.CatalogPagesCatalogSections.CONTENT_URI, new String[]{"catalog_page_id"},
                    "catalog_section_id = ?", new String[]{sectionId}, "sort_order, catalog_page_id")) {
                while (links != null && links.moveToNext()) {
                    try (Cursor page = resolver.query(DatabaseContract.CatalogPages.CONTENT_URI,
                            CatalogPageAsset.getProjectionCatalogSection(section.getId()), "catalog_pages.id = ?",
                            new String[]{links.getString(0)}, null)) {
                        // A link whose page row is missing adds nothing, so a section can hold
                        // fewer pages than it has links.
                        if (page != null && page.moveToFirst()) {
                            pages.add(new CatalogPageAsset(page));
                        }
                    }
                }
            }
            // Every section gets a list, empty when it has no links.
            section.setCatalogPageAssets(pages);
            Debug.v("section: %s, pages: %d", section, pages.size());
        }
        return sections;
    }
}
