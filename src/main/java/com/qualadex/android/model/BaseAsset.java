package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

/**
 * What every content asset shares: its server id and its type.
 * Subclasses call {@link #BaseAsset(Parcel)} and {@code super.writeToParcel(dest, flags)} first.
 */
public abstract class BaseAsset extends Asset implements Syncable {

    @SerializedName("id")
    private int id;

    @SerializedName("type")
    private String type;

    protected BaseAsset() {
    }

    /**
     * Reads id, then type. Subclass constructors read their own fields after this, so they must
     * run in the same order as their writeToParcel.
     */
    protected BaseAsset(Parcel in) {
        id = in.readInt();
        type = in.readString();
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written first, so every subclass's fields follow these two in the Parcel.
        dest.writeInt(id);
        dest.writeString(type);
    }
}
