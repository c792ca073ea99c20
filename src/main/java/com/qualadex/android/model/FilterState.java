package com.qualadex.android.model;

import android.content.Context;
import android.os.Parcel;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * What a categories list shows of each category's flashcards: the flashcard statuses included
 * (all of them by default) and whether only bookmarked flashcards count. Kept across configuration
 * changes in the fragment's state.
 */
public class FilterState extends Asset {

    /**
     * Initialized here because the Parcel constructor fills it with readList, which appends to an
     * existing list rather than creating one.
     */
    private ArrayList<Integer> flashcardStatusIds = new ArrayList<>();
    private boolean bookmarkedOnly;

    /** The default filter: every flashcard status, bookmarked or not. */
    public FilterState(@NonNull Context context) {
        // Adds four ids in the order unanswered, red, yellow, green.
        FlashcardStatus flashcardStatus = FlashcardStatus.getInstance(context);
        flashcardStatusIds.add(flashcardStatus.unanswered);
        flashcardStatusIds.add(flashcardStatus.red);
        flashcardStatusIds.add(flashcardStatus.yellow);
        flashcardStatusIds.add(flashcardStatus.green);
    }

    /**
     * Does not run the Context constructor, so the list holds only the ids that were parceled.
     */
    protected FilterState(Parcel in) {
        in.readList(flashcardStatusIds, Integer.class.getClassLoader());
        bookmarkedOnly = in.readByte() != 0;
    }

    /**
     * Returns the live list; adding or removing ids changes this filter.
     */
    @NonNull
    public ArrayList<Integer> getFlashcardStatusIds() {
        return flashcardStatusIds;
    }

    public boolean isBookmarkedOnly() {
        return bookmarkedOnly;
    }

    public void setBookmarkedOnly(boolean bookmarkedOnly) {
        this.bookmarkedOnly = bookmarkedOnly;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(flashcardStatusIds);
        dest.writeByte((byte) (bookmarkedOnly ? 1 : 0));
    }

    public static final Creator<FilterState> CREATOR = new Creator<FilterState>() {
        @Override
        public FilterState createFromParcel(Parcel in) {
            return new FilterState(in);
        }

        @Override
        public FilterState[] newArray(int size) {
            return new FilterState[size];
        }
    };
}
