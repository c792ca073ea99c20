/*
 * Holds one per-user number, the longest streak, as a state under the API path user_states. It is
 * rebuilt from a parcel through the inherited fromParcel helper, given this class.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * Per-user totals kept on the device and on the server (the longest daily streak).
 */
@Api(path = "user_states")
public class UserState extends BaseState {

    @Expose
    @SerializedName("longest_streak")
    private int longestStreak;

    public UserState() {
    }

    public int getLongestStreak() {
        return longestStreak;
    }

    public void setLongestStreak(int longestStreak) {
        this.longestStreak = longestStreak;
    }

    /**
     * Unpacking passes the parcel and this class to the inherited fromParcel, so this class keeps
     * no per-field parcel constructor.
     */
    public static final Creator<UserState> CREATOR = new Creator<UserState>() {
        @Override
        public UserState createFromParcel(Parcel in) {
            return fromParcel(in, UserState.class);
        }

        @Override
        public UserState[] newArray(int size) {
            return new UserState[size];
        }
    };
}
