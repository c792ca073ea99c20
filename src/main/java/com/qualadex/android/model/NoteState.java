/*
 * Holds one user note as a Gson-mapped state row for the "notes" API path: the asset by id and
 * type, two millisecond timestamps and a deletion flag. Parcel round trips go through the
 * inherited fromParcel helper.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * A note the user wrote on an asset. createdAt and updatedAt are milliseconds; uploads match the
 * row on updatedAt. A removed note keeps the row with {@code deleted} set until uploaded.
 */
@Api(path = "notes")
public class NoteState extends BaseState {

    @Expose
    @SerializedName("asset_id")
    private int assetId;

    /**
     * Paired with assetId to name the noted asset.
     */
    @Expose
    @SerializedName("asset_type")
    private String assetType;

    @Expose
    @SerializedName("created_at")
    private long createdAt;

    /**
     * A long because millisecond times outgrow an int: Integer.MAX_VALUE milliseconds is only
     * about 24.8 days.
     */
    @Expose
    @SerializedName("updated_at")
    private long updatedAt;

    @Expose
    @SerializedName("deleted")
    private boolean deleted;

    public NoteState() {
    }

    public int getAssetId() {
        return assetId;
    }

    public void setAssetId(int assetId) {
        this.assetId = assetId;
    }

    public String getAssetType() {
        return assetType;
    }

    public void setAssetType(String assetType) {
        this.assetType = assetType;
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

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public static final Creator<NoteState> CREATOR = new Creator<NoteState>() {
        @Override
        public NoteState createFromParcel(Parcel in) {
            // Builds the note by handing the class to fromParcel. No field is read here, so the
            // parcel format is defined in the superclass code.
            return fromParcel(in, NoteState.class);
        }

        @Override
        public NoteState[] newArray(int size) {
            return new NoteState[size];
        }
    };
}
