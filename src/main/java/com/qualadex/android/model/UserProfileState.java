package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

import java.util.Map;

/**
 * The user's whole profile as one map of key to value (see {@link UserProfileStateEntry}).
 * Downloaded as [{"user_profile": {...}}]; uploaded with PUT as {"user_profile": {...}}.
 */
@Api(path = "user_profiles")
public class UserProfileState extends Asset {

    /**
     * Keys are profile entry keys and values are text; date values use
     * UserProfileStateEntry.API_DATE_FORMAT.
     */
    @Expose
    @SerializedName("user_profile")
    public Map<String, String> user_profile;

    public UserProfileState() {
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only read from a response.
    }
}
