/*
 * One checklist step as Gson reads it from a checklist's items array: the owning checklist's id,
 * the text to show and its sort order. It holds the checklist only by id, with no reference to the
 * checklist object. The Parcel holds the superclass part first and then these three fields, read
 * back in the same order.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * One item of a checklist, sent in the checklist's {@code checklist_items} array.
 */
public class ChecklistItemAsset extends BaseAsset {

    @SerializedName("checklist_id")
    private int checklistId;

    @SerializedName("display_name")
    private String displayName;

    /**
     * No getter exposes it. Within this class it is only read from JSON and carried through the
     * Parcel.
     */
    @SerializedName("sort_order")
    private int order;

    public ChecklistItemAsset() {
    }

    protected ChecklistItemAsset(Parcel in) {
        super(in);
        checklistId = in.readInt();
        displayName = in.readString();
        order = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(checklistId);
        dest.writeString(displayName);
        dest.writeInt(order);
    }

    public static final Creator<ChecklistItemAsset> CREATOR = new Creator<ChecklistItemAsset>() {
        @Override
        public ChecklistItemAsset createFromParcel(Parcel in) {
            return new ChecklistItemAsset(in);
        }

        @Override
        public ChecklistItemAsset[] newArray(int size) {
            return new ChecklistItemAsset[size];
        }
    };

    public int getChecklistId() {
        return checklistId;
    }

    public String getDisplayName() {
        return displayName;
    }

    @NonNull
    @Override
    public String toString() {
        return "ChecklistItemAsset{id=" + getId() + ", displayName='" + displayName + "'}";
    }
}
