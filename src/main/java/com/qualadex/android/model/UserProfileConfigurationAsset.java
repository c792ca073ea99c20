package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * The configuration of an entry of the user's profile (e.g. the study goal): the entry's key and
 * the name it is shown under.
 */
public class UserProfileConfigurationAsset extends BaseAsset {

    @SerializedName("key")
    private String key;

    @SerializedName("display_name")
    private String displayName;

    public UserProfileConfigurationAsset() {
    }

    protected UserProfileConfigurationAsset(Parcel in) {
        super(in);
        key = in.readString();
        displayName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(key);
        dest.writeString(displayName);
    }

    public static final Creator<UserProfileConfigurationAsset> CREATOR = new Creator<UserProfileConfigurationAsset>() {
        @Override
        public UserProfileConfigurationAsset createFromParcel(Parcel in) {
            return new UserProfileConfigurationAsset(in);
        }

        @Override
        public UserProfileConfigurationAsset[] newArray(int size) {
            return new UserProfileConfigurationAsset[size];
        }
    };

    public String getDisplayName() {
        return displayName;
    }

    @NonNull
    @Override
    public String toString() {
        return "UserProfileConfigurationAsset{id=" + getId() + ", key='" + key + "', displayName='" + displayName + "'}";
    }
}
