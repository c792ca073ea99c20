/*
 * Describes how a start widget begins: with onboarding flashcards, each a flashcard id and its
 * category id, plus a grouping id and a start category id. Gson fills it from JSON. For a parcel,
 * the flashcard list is split into two parallel int arrays written before the two ints, and the
 * reading constructor zips those arrays back into Flashcard objects by index.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Configuration of a start widget: the onboarding questions it starts with (start_flashcards), and
 * the grouping and category its later questions come from.
 */
public class WidgetStartConfig extends Asset {

    /** One onboarding question: the flashcard in its category. */
    public static class Flashcard {

        @SerializedName("flashcard_id")
        public int flashcard_id;

        @SerializedName("category_id")
        public int category_id;
    }

    /**
     * This is null when the JSON lacks start_flashcards. Single entries may also be null.
     */
    @SerializedName("start_flashcards")
    public Flashcard[] start_flashcards;

    @SerializedName("grouping_id")
    public int grouping_id;

    @SerializedName("start_category_id")
    public int start_category_id;

    public WidgetStartConfig() {
    }

    protected WidgetStartConfig(Parcel in) {
        // Reads in write order: flashcard ids, category ids, then the two ints. A null list was
        // written as two null arrays and stays null. Pairs written as (12,4) and (15,4) come back
        // as two Flashcards with those ids.
        int[] flashcardIds = in.createIntArray();
        int[] categoryIds = in.createIntArray();
        if (flashcardIds != null && categoryIds != null) {
            start_flashcards = new Flashcard[flashcardIds.length];
            for (int i = 0; i < flashcardIds.length; i++) {
                Flashcard flashcard = new Flashcard();
                flashcard.flashcard_id = flashcardIds[i];
                flashcard.category_id = categoryIds[i];
                start_flashcards[i] = flashcard;
            }
        }
        grouping_id = in.readInt();
        start_category_id = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int[] flashcardIds = null;
        int[] categoryIds = null;
        if (start_flashcards != null) {
            flashcardIds = new int[start_flashcards.length];
            categoryIds = new int[start_flashcards.length];
            for (int i = 0; i < start_flashcards.length; i++) {
                Flashcard flashcard = start_flashcards[i];
                // A null entry is written as 0 and 0, so after a round trip it comes back as a
                // Flashcard with both ids 0, not as null.
                flashcardIds[i] = flashcard != null ? flashcard.flashcard_id : 0;
                categoryIds[i] = flashcard != null ? flashcard.category_id : 0;
            }
        }
        dest.writeIntArray(flashcardIds);
        dest.writeIntArray(categoryIds);
        dest.writeInt(grouping_id);
        dest.writeInt(start_category_id);
    }

    public static final Parcelable.Creator<WidgetStartConfig> CREATOR = new Parcelable.Creator<WidgetStartConfig>() {
        @Override
        public WidgetStartConfig createFromParcel(Parcel in) {
            return new WidgetStartConfig(in);
        }

        @Override
        public WidgetStartConfig[] newArray(int size) {
            return new WidgetStartConfig[size];
        }
    };
}
