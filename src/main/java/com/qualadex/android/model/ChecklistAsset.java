/*
 * Holds one checklist as Gson reads it, with its items nested in the same JSON, plus the user's
 * progress that a loader attaches later. The state field is transient, so Gson ignores it, but it
 * is written to and read from the Parcel together with the items. getChecklistItems replaces a
 * missing item list with an empty one, and toString goes through that getter for the item count.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

import java.util.ArrayList;

/**
 * A checklist of steps for the user, with its items (the {@code checklist_items} array). The
 * user's progress on it is attached by the loader ({@link #setChecklistState}).
 */
@Api(path = "checklists")
public class ChecklistAsset extends BaseAsset {

    @SerializedName("name")
    private String name;

    @SerializedName("checklist_items")
    private ArrayList<ChecklistItemAsset> checklistItems;

    @Nullable
    private transient ChecklistState checklistState;

    public ChecklistAsset() {
    }

    protected ChecklistAsset(Parcel in) {
        super(in);
        name = in.readString();
        // A null list written by writeTypedList comes back as null here; getChecklistItems covers
        // that case.
        checklistItems = in.createTypedArrayList(ChecklistItemAsset.CREATOR);
        checklistState = in.readParcelable(ChecklistState.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeTypedList(checklistItems);
        dest.writeParcelable(checklistState, flags);
    }

    public static final Creator<ChecklistAsset> CREATOR = new Creator<ChecklistAsset>() {
        @Override
        public ChecklistAsset createFromParcel(Parcel in) {
            return new ChecklistAsset(in);
        }

        @Override
        public ChecklistAsset[] newArray(int size) {
            return new ChecklistAsset[size];
        }
    };

    public String getName() {
        return name;
    }

    /** The items in checklist order; never null. */
    @NonNull
    public ArrayList<ChecklistItemAsset> getChecklistItems() {
        // The empty list is stored, not just returned, so items a caller adds to it stay with the
        // checklist. Because toString calls this getter, calling toString can also set this field.
        if (checklistItems == null) {
            checklistItems = new ArrayList<>();
        }
        return checklistItems;
    }

    @Nullable
    public ChecklistState getChecklistState() {
        return checklistState;
    }

    public void setChecklistState(@Nullable ChecklistState checklistState) {
        this.checklistState = checklistState;
    }

    @NonNull
    @Override
    public String toString() {
        return "ChecklistAsset{id=" + getId() + ", name='" + name + "', items=" + getChecklistItems().size() + "}";
    }
}
