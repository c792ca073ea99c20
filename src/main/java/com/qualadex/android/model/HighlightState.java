/*
 * Holds one user highlight as a Gson-mapped state row for the "highlights" API path: the
 * highlighted asset by id and type, plus a deletion flag. Parcel round trips go through the
 * inherited fromParcel helper rather than field-by-field code.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * A highlight the user made on an asset. A removed highlight keeps the row with {@code deleted}
 * set until the removal is uploaded (DELETE highlights).
 */
@Api(path = "highlights")
public class HighlightState extends BaseState {

    /**
     * Together with assetType, names the asset the highlight sits on.
     */
    @Expose
    @SerializedName("asset_id")
    private int assetId;

    @Expose
    @SerializedName("asset_type")
    private String assetType;

    @Expose
    @SerializedName("deleted")
    private boolean deleted;

    public HighlightState() {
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

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * No field is read here: fromParcel gets the class and builds the instance, so the parcel
     * format is kept in the superclass code.
     */
    public static final Creator<HighlightState> CREATOR = new Creator<HighlightState>() {
        @Override
        public HighlightState createFromParcel(Parcel in) {
            return fromParcel(in, HighlightState.class);
        }

        @Override
        public HighlightState[] newArray(int size) {
            return new HighlightState[size];
        }
    };
}
