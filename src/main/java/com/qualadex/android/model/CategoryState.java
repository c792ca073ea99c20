/*
 * Carries one user's progress in one category as Gson reads it, through plain getters and setters
 * over four integer fields. The category is referenced by its id only, not by an object. CREATOR
 * rebuilds an instance by passing the Parcel and this class to fromParcel, instead of using a
 * constructor that reads the fields one by one.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * The user's progress in one category's quiz: its status (see {@link CategoryStatus}), the
 * position reached ({@code number}) and the longest run of correct answers.
 */
@Api(path = "category_states")
public class CategoryState extends BaseState {

    @Expose
    @SerializedName("category_id")
    private int categoryId;

    @Expose
    @SerializedName("category_status_id")
    private int categoryStatusId;

    @Expose
    @SerializedName("number")
    private int number;

    @Expose
    @SerializedName("longest_streak")
    private int longestStreak;

    public CategoryState() {
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getCategoryStatusId() {
        return categoryStatusId;
    }

    public void setCategoryStatusId(int categoryStatusId) {
        this.categoryStatusId = categoryStatusId;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getLongestStreak() {
        return longestStreak;
    }

    public void setLongestStreak(int longestStreak) {
        this.longestStreak = longestStreak;
    }

    public static final Creator<CategoryState> CREATOR = new Creator<CategoryState>() {
        @Override
        public CategoryState createFromParcel(Parcel in) {
            return fromParcel(in, CategoryState.class);
        }

        @Override
        public CategoryState[] newArray(int size) {
            return new CategoryState[size];
        }
    };
}
