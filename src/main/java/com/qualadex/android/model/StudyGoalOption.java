/*
 * A study goal the user can pick: a daily question count and a text estimate of the time it takes.
 * Both are read from JSON by their serialized names and passed between components as a Parcelable,
 * with only these two fields in the parcel.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * A study goal the user can pick: a number of questions a day and how long that takes
 * ({@code {"goal": 10, "time_estimate": "About 10 minutes a day"}}).
 */
public class StudyGoalOption extends Asset {

    @SerializedName("goal")
    public int goal;

    @SerializedName("time_estimate")
    public String time_estimate;

    public StudyGoalOption() {
    }

    /**
     * Reads goal and then time_estimate, the order writeToParcel writes them. A new field must be
     * added to both methods at the same position.
     */
    protected StudyGoalOption(Parcel in) {
        goal = in.readInt();
        time_estimate = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the int before the string; the Parcel constructor relies on this order.
        dest.writeInt(goal);
        dest.writeString(time_estimate);
    }

    public static final Parcelable.Creator<StudyGoalOption> CREATOR = new Parcelable.Creator<StudyGoalOption>() {
        @Override
        public StudyGoalOption createFromParcel(Parcel in) {
            return new StudyGoalOption(in);
        }

        @Override
        public StudyGoalOption[] newArray(int size) {
            return new StudyGoalOption[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        return "StudyGoalOption{goal=" + goal + ", time_estimate='" + time_estimate + "'}";
    }
}
