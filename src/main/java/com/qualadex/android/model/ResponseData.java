package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One page of a list the server sent: the assets it holds and how many there are in all
 * ({@code totalRecords}, for paging; 0 when the server does not page).
 */
public class ResponseData<T extends Asset> extends Asset {

    @SerializedName("total_records")
    public int totalRecords;

    /**
     * The list starts empty so that a body without an assets key still gives a list. An explicit
     * null in the JSON replaces it with null.
     */
    @SerializedName("assets")
    public ArrayList<T> assets = new ArrayList<>();

    public ResponseData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only read from a response.
    }
}
