package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

import java.util.Map;

/**
 * Facts about the user's device and app that the server keeps for support (app version, device,
 * A/B test variants, session count), each a text value. Sent as {"data": {...}}.
 */
@Api(path = "user_data")
public class UserDatum extends Asset {

    /**
     * The key set is open: every key put in this map goes up as it is, and each value is text,
     * counts included.
     */
    @Expose
    @SerializedName("data")
    public Map<String, String> data;

    public UserDatum() {
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only ever serialised to JSON for a request.
    }
}
