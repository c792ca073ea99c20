/*
 * Holds one quiz grouping from the quiz_groupings path. Only its name comes from JSON; the
 * question list and progress state are transient, so Gson neither reads nor writes them, and other
 * code fills them through the setters. Parcelling carries all three after the base fields, so a
 * grouping handed between Android components keeps its questions and state. The question getter
 * returns an empty list instead of null.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

import java.util.ArrayList;

/**
 * A quiz made of a grouping of questions. Its questions and the user's progress on it are
 * attached by the loader: {@link #getState()} is 1 not started, 2 in progress, 4 completed.
 */
@Api(path = "quiz_groupings")
public class QuizGroupingAsset extends BaseAsset {

    /**
     * The values are 1, 2 and 4; state holds whatever number setState was given, and nothing here
     * checks that it is one of them.
     */
    public static final int STATE_NOT_STARTED = 1;
    public static final int STATE_IN_PROGRESS = 2;
    public static final int STATE_COMPLETED = 4;

    @SerializedName("name")
    private String name;

    private transient ArrayList<FlashcardAsset> flashcardAssets;

    private transient int state;

    public QuizGroupingAsset() {
    }

    /**
     * Reads in the same order writeToParcel writes: base fields, then name, questions, state.
     * Changing one order without the other shifts every later read.
     */
    protected QuizGroupingAsset(Parcel in) {
        super(in);
        name = in.readString();
        flashcardAssets = in.createTypedArrayList(FlashcardAsset.CREATOR);
        state = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeTypedList(flashcardAssets);
        dest.writeInt(state);
    }

    public static final Creator<QuizGroupingAsset> CREATOR = new Creator<QuizGroupingAsset>() {
        @Override
        public QuizGroupingAsset createFromParcel(Parcel in) {
            return new QuizGroupingAsset(in);
        }

        @Override
        public QuizGroupingAsset[] newArray(int size) {
            return new QuizGroupingAsset[size];
        }
    };

    /** The grouping's questions in quiz order; never null. */
    @NonNull
    public ArrayList<FlashcardAsset> getFlashcardAssets() {
        // The new list is stored before it is returned, so items a caller adds to the returned
        // list stay on this grouping.
        if (flashcardAssets == null) {
            flashcardAssets = new ArrayList<>();
        }
        return flashcardAssets;
    }

    public void setFlashcardAssets(@NonNull ArrayList<FlashcardAsset> flashcardAssets) {
        this.flashcardAssets = flashcardAssets;
    }

    /** One of the STATE_ values. */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @NonNull
    @Override
    public String toString() {
        // The question list is left out; only id, name and state are printed.
        return "QuizGroupingAsset{id=" + getId() + ", name='" + name + "', state=" + state + "}";
    }
}
