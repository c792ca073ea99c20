package com.qualadex.android.model;

import android.os.Parcel;

/**
 * When one kind of asset was last downloaded: its API path ({@code asset_uri}) and the server
 * time of that download ({@code updated_at}, seconds; 0 when never). asset_class is the model
 * class downloaded from that path.
 */
public class SyncHistoryItem extends Asset {

    public String asset_uri;

    /**
     * This is in seconds, unlike the millisecond times on receipts and to-do states.
     */
    public long updated_at;

    /**
     * This field is transient and is not written to the parcel, so it must be set again after the
     * item is read from JSON or a parcel.
     */
    public transient Class<? extends Asset> asset_class;

    public SyncHistoryItem() {
    }

    @Override
    public String toString() {
        return "SyncHistoryItem{asset_uri=" + asset_uri + ", updated_at=" + updated_at + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(asset_uri);
        dest.writeLong(updated_at);
    }
}
