/*
 * Holds one link a user made from an asset to an associated asset, each named by an int id and a
 * type string, plus the time of the last change. None of the setters here sets the timestamp, so
 * the caller must call setTimestamp on each change. Parceling goes through BaseState.fromParcel,
 * which carries the whole object as JSON, so a new field needs only its Gson annotations and no
 * parcel code.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * A link the user made between two assets. Its {@code timestamp} (milliseconds) is set on each
 * change; uploads match the row on it.
 */
@Api(path = "asset_association_states")
public class AssetAssociationState extends BaseState {

    @Expose
    @SerializedName("asset_id")
    private int assetId;

    @Expose
    @SerializedName("asset_type")
    private String assetType;

    @Expose
    @SerializedName("associated_asset_id")
    private int associatedAssetId;

    @Expose
    @SerializedName("associated_asset_type")
    private String associatedAssetType;

    /**
     * A long, because millisecond times are far past the range of an int.
     */
    @Expose
    @SerializedName("timestamp")
    private long timestamp;

    public AssetAssociationState() {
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

    public int getAssociatedAssetId() {
        return associatedAssetId;
    }

    public void setAssociatedAssetId(int associatedAssetId) {
        this.associatedAssetId = associatedAssetId;
    }

    public String getAssociatedAssetType() {
        return associatedAssetType;
    }

    public void setAssociatedAssetType(String associatedAssetType) {
        this.associatedAssetType = associatedAssetType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public static final Creator<AssetAssociationState> CREATOR = new Creator<AssetAssociationState>() {
        @Override
        public AssetAssociationState createFromParcel(Parcel in) {
            // Reads the JSON that BaseState.writeToParcel wrote; its Gson ignores @Expose, so the
            // local _id and the synced flag come back as well.
            return fromParcel(in, AssetAssociationState.class);
        }

        @Override
        public AssetAssociationState[] newArray(int size) {
            return new AssetAssociationState[size];
        }
    };
}
