/*
 * A user's rating of one asset, uploaded at the ratings path. The asset id, asset type and rating
 * are all marked for Gson, and unparcelling goes through the base class's generic fromParcel
 * instead of a field-by-field constructor.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * The user's rating of an asset.
 */
@Api(path = "ratings")
public class RatingState extends BaseState {

    @Expose
    @SerializedName("asset_id")
    private int assetId;

    /**
     * Together with assetId, this names the rated asset; the id alone does not say which kind of
     * asset it is.
     */
    @Expose
    @SerializedName("asset_type")
    private String assetType;

    @Expose
    @SerializedName("rating")
    private int rating;

    public RatingState() {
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

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public static final Creator<RatingState> CREATOR = new Creator<RatingState>() {
        @Override
        public RatingState createFromParcel(Parcel in) {
            // Passes this class to the base class's fromParcel to rebuild the object.
            return fromParcel(in, RatingState.class);
        }

        @Override
        public RatingState[] newArray(int size) {
            return new RatingState[size];
        }
    };
}
