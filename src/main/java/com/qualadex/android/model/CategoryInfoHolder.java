/*
 * Wraps the list of categories for one screen together with totals across all of them, as public
 * fields filled by the code that builds the screen's data. The category list goes first in the
 * Parcel, each entry keeping its own class. The time and the counters follow in a fixed order,
 * which the Parcel constructor reads back in the same order.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * The categories of a list or progress screen with the totals over all of them.
 */
public class CategoryInfoHolder extends Asset {

    /**
     * readList in the Parcel constructor appends into this list, so the list must already exist.
     * It does, because field initializers run before the constructor body.
     */
    @NonNull
    public ArrayList<CategoryInfo> categoryInfoList = new ArrayList<>();

    /** Seconds spent, over all categories. */
    public long allTime;

    public int allCorrectTotal;
    public int allIncorrectTotal;
    public int allRedTotal;
    public int allYellowTotal;
    public int allGreenTotal;
    public int allSavedTotal;
    public int allRedPurchased;
    public int allYellowPurchased;
    public int allGreenPurchased;
    public int allSavedPurchased;
    public int allUnansweredPurchased;
    public int allUnansweredTotal;
    /**
     * A single figure across all categories, kept alongside the summed counts. The code that fills
     * it decides how the categories' streaks combine.
     */
    public int allLongestStreak;
    public int quizTotal;
    public int quizCompleted;

    public CategoryInfoHolder() {
    }

    /**
     * Nothing is read for Asset here, and writeToParcel writes nothing for it, so the Parcel holds
     * only this class's own fields.
     */
    protected CategoryInfoHolder(Parcel in) {
        in.readList(categoryInfoList, CategoryInfo.class.getClassLoader());
        allTime = in.readLong();
        allCorrectTotal = in.readInt();
        allIncorrectTotal = in.readInt();
        allRedTotal = in.readInt();
        allYellowTotal = in.readInt();
        allGreenTotal = in.readInt();
        allSavedTotal = in.readInt();
        allRedPurchased = in.readInt();
        allYellowPurchased = in.readInt();
        allGreenPurchased = in.readInt();
        allSavedPurchased = in.readInt();
        allUnansweredPurchased = in.readInt();
        allUnansweredTotal = in.readInt();
        allLongestStreak = in.readInt();
        quizTotal = in.readInt();
        quizCompleted = in.readInt();
    }

    @Override
    public int describeContents() {
        // 0 because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each entry keeps its class (ParentCategoryInfo, CategoriesSection).
        dest.writeList(categoryInfoList);
        dest.writeLong(allTime);
        dest.writeInt(allCorrectTotal);
        dest.writeInt(allIncorrectTotal);
        dest.writeInt(allRedTotal);
        dest.writeInt(allYellowTotal);
        dest.writeInt(allGreenTotal);
        dest.writeInt(allSavedTotal);
        dest.writeInt(allRedPurchased);
        dest.writeInt(allYellowPurchased);
        dest.writeInt(allGreenPurchased);
        dest.writeInt(allSavedPurchased);
        dest.writeInt(allUnansweredPurchased);
        dest.writeInt(allUnansweredTotal);
        dest.writeInt(allLongestStreak);
        dest.writeInt(quizTotal);
        dest.writeInt(quizCompleted);
    }

    public static final Creator<CategoryInfoHolder> CREATOR = new Creator<CategoryInfoHolder>() {
        @Override
        public CategoryInfoHolder createFromParcel(Parcel in) {
            return new CategoryInfoHolder(in);
        }

        @Override
        public CategoryInfoHolder[] newArray(int size) {
            return new CategoryInfoHolder[size];
        }
    };
}
