/*
 * Marks one asset, given by id and type, as bookmarked by a user; the row outlives removal so that
 * the removal can be uploaded. Parceling is JSON through BaseState.fromParcel.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * A saved (bookmarked) asset. Removing a bookmark keeps the row with {@code deleted} set, so the
 * removal can be uploaded (DELETE bookmarks).
 */
@Api(path = "bookmarks")
public class BookmarkState extends BaseState {

    @Expose
    @SerializedName("asset_id")
    private int assetId;

    @Expose
    @SerializedName("asset_type")
    private String assetType;

    /**
     * True after removal. The row stays until the DELETE is sent, so a removed bookmark is shown
     * by this flag and not by a missing row.
     */
    @Expose
    @SerializedName("deleted")
    private boolean deleted;

    public BookmarkState() {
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

    public static final Creator<BookmarkState> CREATOR = new Creator<BookmarkState>() {
        @Override
        public BookmarkState createFromParcel(Parcel in) {
            // The JSON carries every field, including deleted.
            return fromParcel(in, BookmarkState.class);
        }

        @Override
        public BookmarkState[] newArray(int size) {
            return new BookmarkState[size];
        }
    };
}
