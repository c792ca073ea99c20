/*
 * Names what a performance widget's progress screen reports on, either a grouping id or a category
 * type id. Gson fills it from JSON, and it moves between components as a Parcelable of two ints.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Configuration of a performance widget: what its progress screen reports on. A positive
 * grouping_id opens the grouping's progress, else a positive category_type_id that type's.
 */
public class WidgetPerformanceConfig extends Asset {

    /**
     * A missing JSON key leaves 0, which counts as unset, so the choice falls to category_type_id.
     */
    @SerializedName("grouping_id")
    public int grouping_id;

    @SerializedName("category_type_id")
    public int category_type_id;

    public WidgetPerformanceConfig() {
    }

    /**
     * Reads the two ints in the order writeToParcel writes them, grouping_id then
     * category_type_id. Swapping one side swaps the values: 7 and 3 written would come back as 3
     * and 7.
     */
    protected WidgetPerformanceConfig(Parcel in) {
        grouping_id = in.readInt();
        category_type_id = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(grouping_id);
        dest.writeInt(category_type_id);
    }

    public static final Parcelable.Creator<WidgetPerformanceConfig> CREATOR = new Parcelable.Creator<WidgetPerformanceConfig>() {
        @Override
        public WidgetPerformanceConfig createFromParcel(Parcel in) {
            return new WidgetPerformanceConfig(in);
        }

        @Override
        public WidgetPerformanceConfig[] newArray(int size) {
            return new WidgetPerformanceConfig[size];
        }
    };
}
