package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

import java.util.ArrayList;

/**
 * Totals the server computes for the user; downloaded only. Holds the questions answered per day.
 */
@Api(path = "user_stats")
public class UserStats extends Asset {

    /**
     * Null when the response has no such key. The list holds one entry per day.
     */
    @SerializedName("questions_answered_count_states")
    public ArrayList<QuestionsAnsweredCountState> questionsAnsweredCountStates;

    public UserStats() {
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
