/*
 * Holds a user's progress on one checklist as a state row: the checklist id, the ids of the
 * completed items and two timestamps, all four fields marked @Expose for JSON. The class writes no
 * Parcel code of its own. Its CREATOR rebuilds instances through the inherited fromParcel helper,
 * passing the concrete class, so parcelling is handled entirely by the base type.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

import java.util.ArrayList;

/**
 * Which items of a checklist the user has completed. createdAt and updatedAt are milliseconds;
 * uploads match the row on updatedAt.
 */
@Api(path = "checklist_states")
public class ChecklistState extends BaseState {

    @Expose
    @SerializedName("checklist_id")
    private int checklistId;

    @Expose
    @SerializedName("completed_checklist_item_ids")
    private ArrayList<Integer> completedChecklistItemIds;

    @Expose
    @SerializedName("created_at")
    private long createdAt;

    @Expose
    @SerializedName("updated_at")
    private long updatedAt;

    public ChecklistState() {
    }

    public int getChecklistId() {
        return checklistId;
    }

    public void setChecklistId(int checklistId) {
        this.checklistId = checklistId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /** Never null; an empty list when nothing is completed. */
    public ArrayList<Integer> getCompletedChecklistItemIds() {
        // The list is created lazily because JSON without the key leaves the field null. The new
        // list is stored in the field, so items a caller adds to the returned list stay in this
        // state.
        if (completedChecklistItemIds == null) {
            completedChecklistItemIds = new ArrayList<>();
        }
        return completedChecklistItemIds;
    }

    /**
     * Stores the given reference as it is. Null is accepted, since the getter replaces it with an
     * empty list on the next read.
     */
    public void setCompletedChecklistItemIds(ArrayList<Integer> completedChecklistItemIds) {
        this.completedChecklistItemIds = completedChecklistItemIds;
    }

    public static final Creator<ChecklistState> CREATOR = new Creator<ChecklistState>() {
        @Override
        public ChecklistState createFromParcel(Parcel in) {
            // Passing the concrete class lets the shared base helper build a ChecklistState rather
            // than a plain base instance.
            return fromParcel(in, ChecklistState.class);
        }

        @Override
        public ChecklistState[] newArray(int size) {
            return new ChecklistState[size];
        }
    };
}
