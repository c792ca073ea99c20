/*
 * Holds one catalog section as Gson reads it from the server (its name and sort order), plus the
 * pages a loader attaches afterwards. The page list is transient, so Gson neither reads nor writes
 * it. It still travels through the Parcel, so a section handed between components keeps its pages.
 * Parcel reading and writing both go superclass part first, then name, order and pages in that
 * same order.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

import java.util.ArrayList;

/**
 * A section (tab) of the add-on catalog. Its pages are read by the loader from
 * catalog_pages_catalog_sections and attached with {@link #setCatalogPageAssets}.
 */
@Api(path = "catalog_sections")
public class CatalogSectionAsset extends BaseAsset {

    @SerializedName("name")
    private String name;

    @SerializedName("sort_order")
    private int order;

    /**
     * Null until it is set or first read through getCatalogPageAssets. A null list written by
     * writeTypedList comes back as null from createTypedArrayList, and that getter turns it into
     * an empty list that it stores.
     */
    private transient ArrayList<CatalogPageAsset> catalogPageAssets;

    public CatalogSectionAsset() {
    }

    protected CatalogSectionAsset(Parcel in) {
        super(in);
        name = in.readString();
        order = in.readInt();
        catalogPageAssets = in.createTypedArrayList(CatalogPageAsset.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeInt(order);
        dest.writeTypedList(catalogPageAssets);
    }

    public static final Creator<CatalogSectionAsset> CREATOR = new Creator<CatalogSectionAsset>() {
        @Override
        public CatalogSectionAsset createFromParcel(Parcel in) {
            return new CatalogSectionAsset(in);
        }

        @Override
        public CatalogSectionAsset[] newArray(int size) {
            return new CatalogSectionAsset[size];
        }
    };

    public String getName() {
        return name;
    }

    /** The section's pages in section order; never null. */
    @NonNull
    public ArrayList<CatalogPageAsset> getCatalogPageAssets() {
        if (catalogPageAssets == null) {
            catalogPageAssets = new ArrayList<>();
        }
        return catalogPageAssets;
    }

    public void setCatalogPageAssets(@NonNull ArrayList<CatalogPageAsset> catalogPageAssets) {
        this.catalogPageAssets = catalogPageAssets;
    }

    @NonNull
    @Override
    public String toString() {
        return "CatalogSectionAsset{id=" + getId() + ", name='" + name + "'}";
    }
}
