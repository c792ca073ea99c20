/*
 * Carries the ordered checklist ids a checklist widget may show. Gson fills it from the JSON key
 * checklist_id_priority, and it moves between components as a Parcelable that holds just that one
 * int array.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Configuration of a checklist widget: the checklists it may show, most wanted first.
 */
public class WidgetChecklistConfig extends Asset {

    /**
     * Order is priority, so index 0 is the most wanted checklist. The field stays null when the
     * JSON lacks the key.
     */
    @SerializedName("checklist_id_priority")
    public int[] checklist_id_priority;

    public WidgetChecklistConfig() {
    }

    /**
     * Reads exactly the one array that writeToParcel writes. A null array written comes back null.
     */
    protected WidgetChecklistConfig(Parcel in) {
        checklist_id_priority = in.createIntArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(checklist_id_priority);
    }

    public static final Parcelable.Creator<WidgetChecklistConfig> CREATOR = new Parcelable.Creator<WidgetChecklistConfig>() {
        @Override
        public WidgetChecklistConfig createFromParcel(Parcel in) {
            return new WidgetChecklistConfig(in);
        }

        @Override
        public WidgetChecklistConfig[] newArray(int size) {
            return new WidgetChecklistConfig[size];
        }
    };
}
