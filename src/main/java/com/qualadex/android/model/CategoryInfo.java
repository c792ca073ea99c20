/*
 * Extends a category with the per-user figures that a list or progress screen shows, all as public
 * fields that the filling code writes and screens read directly. The copy constructor builds one
 * from any category but takes over the figures only when the source is itself a CategoryInfo.
 * Subcategories nest as a list of further CategoryInfo objects. The whole tree travels through a
 * Parcel: the category part first, then every figure, then the subcategory list.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A category with the user's figures for a category list or progress screen: the counts of its
 * questions by status, the time spent, its quizzes, and its subcategories.
 * <p>
 * The {@code category_state_*} fields are the user's category state, read with the category
 * (columns of that name) or copied from {@link #getCategoryState()}.
 */
public class CategoryInfo extends CategoryAsset {

    @SerializedName("category_state_status_id")
    public int category_state_status_id;

    @SerializedName("category_state_longest_streak")
    public int category_state_longest_streak;

    @SerializedName("category_state_number")
    public int category_state_number;

    /**
     * Set independently of category_state_longest_streak; this class never copies one into the
     * other.
     */
    public int longestStreak;

    /** Seconds spent on the category's questions. */
    public long time;

    public int correct;
    public int incorrect;
    public int red;
    public int yellow;
    public int green;
    public int saved;
    public int savedRed;
    public int savedYellow;
    public int savedGreen;
    public int redPurchased;
    public int yellowPurchased;
    public int greenPurchased;
    public int savedPurchased;
    public int unansweredPurchased;
    public int unansweredTotal;
    public int quizTotal;
    public int quizFreeTotal;

    /**
     * Transient, so Gson leaves it out, yet the Parcel still carries it. Every constructor starts
     * it non-null: the default one through this initializer, the copy constructor with a new list,
     * and the Parcel constructor with a fresh list.
     */
    @NonNull
    public transient ArrayList<CategoryInfo> subcategoryInfos = new ArrayList<>();

    public CategoryInfo() {
    }

    /**
     * The category fields come from CategoryAsset's copy constructor, which shares the state
     * object. For a plain CategoryAsset source every figure stays 0 and the subcategory list stays
     * empty.
     */
    public CategoryInfo(@NonNull CategoryAsset categoryAsset) {
        super(categoryAsset);
        if (categoryAsset instanceof CategoryInfo) {
            CategoryInfo other = (CategoryInfo) categoryAsset;
            category_state_status_id = other.category_state_status_id;
            category_state_longest_streak = other.category_state_longest_streak;
            category_state_number = other.category_state_number;
            longestStreak = other.longestStreak;
            time = other.time;
            correct = other.correct;
            incorrect = other.incorrect;
            red = other.red;
            yellow = other.yellow;
            green = other.green;
            saved = other.saved;
            savedRed = other.savedRed;
            savedYellow = other.savedYellow;
            savedGreen = other.savedGreen;
            redPurchased = other.redPurchased;
            yellowPurchased = other.yellowPurchased;
            greenPurchased = other.greenPurchased;
            savedPurchased = other.savedPurchased;
            unansweredPurchased = other.unansweredPurchased;
            unansweredTotal = other.unansweredTotal;
            quizTotal = other.quizTotal;
            quizFreeTotal = other.quizFreeTotal;
            // A new list holding the same entries. Adding to or removing from either list leaves
            // the other alone, but the subcategory objects themselves are shared between the two.
            subcategoryInfos = new ArrayList<>(other.subcategoryInfos);
        }
    }

    protected CategoryInfo(Parcel in) {
        // Reads mirror writeToParcel field for field. A new field must go in at the same place in
        // both methods, or every later value is read from the wrong position.
        super(in);
        category_state_status_id = in.readInt();
        category_state_longest_streak = in.readInt();
        category_state_number = in.readInt();
        longestStreak = in.readInt();
        time = in.readLong();
        correct = in.readInt();
        incorrect = in.readInt();
        red = in.readInt();
        yellow = in.readInt();
        green = in.readInt();
        saved = in.readInt();
        savedRed = in.readInt();
        savedYellow = in.readInt();
        savedGreen = in.readInt();
        redPurchased = in.readInt();
        yellowPurchased = in.readInt();
        greenPurchased = in.readInt();
        savedPurchased = in.readInt();
        unansweredPurchased = in.readInt();
        unansweredTotal = in.readInt();
        quizTotal = in.readInt();
        quizFreeTotal = in.readInt();
        subcategoryInfos = new ArrayList<>();
        // readList appends into the fresh list and uses this class loader to rebuild each entry as
        // the class it was written with.
        in.readList(subcategoryInfos, CategoryInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass part goes first because the Parcel constructor calls super(in) before it
        // reads anything of its own.
        super.writeToParcel(dest, flags);
        dest.writeInt(category_state_status_id);
        dest.writeInt(category_state_longest_streak);
        dest.writeInt(category_state_number);
        dest.writeInt(longestStreak);
        dest.writeLong(time);
        dest.writeInt(correct);
        dest.writeInt(incorrect);
        dest.writeInt(red);
        dest.writeInt(yellow);
        dest.writeInt(green);
        dest.writeInt(saved);
        dest.writeInt(savedRed);
        dest.writeInt(savedYellow);
        dest.writeInt(savedGreen);
        dest.writeInt(redPurchased);
        dest.writeInt(yellowPurchased);
        dest.writeInt(greenPurchased);
        dest.writeInt(savedPurchased);
        dest.writeInt(unansweredPurchased);
        dest.writeInt(unansweredTotal);
        dest.writeInt(quizTotal);
        dest.writeInt(quizFreeTotal);
        // Each entry keeps its class (ParentCategoryInfo, CategoriesSection).
        dest.writeList(subcategoryInfos);
    }

    public static final Creator<CategoryInfo> CREATOR = new Creator<CategoryInfo>() {
        @Override
        public CategoryInfo createFromParcel(Parcel in) {
            return new CategoryInfo(in);
        }

        @Override
        public CategoryInfo[] newArray(int size) {
            return new CategoryInfo[size];
        }
    };
}
