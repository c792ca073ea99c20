package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user.
 */
public class UserAsset extends Asset {

    @Expose
    private String email;

    @Expose
    @SerializedName("authentication_token")
    private String authenticationToken;

    public UserAsset() {
    }

    protected UserAsset(Parcel in) {
        email = in.readString();
        authenticationToken = in.readString();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(authenticationToken);
    }

    public static final Creator<UserAsset> CREATOR = new Creator<UserAsset>() {
        @Override
        public UserAsset createFromParcel(Parcel in) {
            return new UserAsset(in);
        }

        @Override
        public UserAsset[] newArray(int size) {
            return new UserAsset[size];
        }
    };
}
