package com.qualadex.android.model;

import android.database.Cursor;
import android.os.Parcel;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * The user's answer to one flashcard: whether it was right ({@code correct} is null while
 * unanswered), the status the user gave it (see {@link FlashcardStatus}), the seconds spent, and
 * the answer itself. {@code bookmarked} is not stored; it comes from a query that joins bookmarks
 * ({@link #PROJECTION_BOOKMARKS}).
 */
@Api(path = "flashcard_states", limit = 500)
public class FlashcardState extends BaseState {

    /**
     * Columns for a query over the flashcards join (ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS)
     * that reads each flashcard's state and whether it is bookmarked; read back with
     * {@link #FlashcardState(Cursor)}. A flashcard without a state gives null state columns.
     */
    public static final String[] PROJECTION_BOOKMARKS = new String[]{
            "flashcards.id AS flashcard_id",
            "flashcard_states._id AS _id",
            "flashcard_states.category_id AS category_id",
            "flashcard_states.correct AS correct",
            "flashcard_states.time_in_seconds AS time_in_seconds",
            "flashcard_states.flashcard_status_id AS flashcard_status_id",
            "flashcard_states.mobile_created_at AS mobile_created_at",
            "CASE WHEN bookmarks._id IS NULL THEN 0 ELSE 1 END AS bookmarked"
    };

    @Expose
    @SerializedName("flashcard_id")
    private int flashcardId;

    @Expose
    @SerializedName("category_id")
    private int categoryId;

    /**
     * Compared with the FlashcardStatus ids (unanswered, red, yellow, green).
     */
    @Expose
    @SerializedName("flashcard_status_id")
    private int flashcardStatusId;

    /**
     * Boolean rather than boolean, so "unanswered" (null) is kept apart from "wrong" (false).
     */
    @Expose
    @SerializedName("correct")
    private Boolean correct;

    @Expose
    @SerializedName("time_in_seconds")
    private int timeInSeconds;

    @Expose
    @SerializedName("selected_answers")
    private int[] selectedAnswers;

    @Expose
    @SerializedName("raw_answer_data")
    private String rawAnswerData;

    @SerializedName("bookmarked")
    private boolean bookmarked;

    public FlashcardState() {
    }

    /**
     * A state from a cursor row. Reads whichever of the state's columns the projection holds
     * (unqualified names, e.g. "flashcard_id", as {@code flashcard_states.flashcard_id} or
     * {@link #PROJECTION_BOOKMARKS} give them); the others keep their defaults.
     */
    public FlashcardState(@NonNull Cursor cursor) {
        // With PROJECTION_BOOKMARKS, _id comes from flashcard_states. A flashcard without a state
        // therefore gets id 0, while flashcardId is still set from flashcards.id.
        setId(getInt(cursor, "_id"));
        // user_id and synced are not in PROJECTION_BOOKMARKS, so those rows get 0 and false.
        setUserId(getInt(cursor, "user_id"));
        setSynced(getInt(cursor, "synced") != 0);
        setMobileCreatedAt(getLong(cursor, "mobile_created_at"));
        flashcardId = getInt(cursor, "flashcard_id");
        categoryId = getInt(cursor, "category_id");
        flashcardStatusId = getInt(cursor, "flashcard_status_id");
        timeInSeconds = getInt(cursor, "time_in_seconds");
        // Only PROJECTION_BOOKMARKS supplies this column; other projections give false.
        bookmarked = getInt(cursor, "bookmarked") != 0;
        // Read apart from getInt, because getInt would turn SQL NULL into 0 and so into false.
        // Here NULL stays null and means unanswered.
        int index = cursor.getColumnIndex("correct");
        correct = (index == -1 || cursor.isNull(index)) ? null : cursor.getInt(index) != 0;
        // Null when the column is absent or NULL. selected_answers is not read here, so
        // selectedAnswers stays null.
        index = cursor.getColumnIndex("raw_answer_data");
        rawAnswerData = (index == -1 || cursor.isNull(index)) ? null : cursor.getString(index);
    }

    /**
     * Gives 0 both when the column is absent and when it is NULL, so those cannot be told apart
     * from a stored 0.
     */
    private static int getInt(@NonNull Cursor cursor, @NonNull String column) {
        int index = cursor.getColumnIndex(column);
        return (index == -1 || cursor.isNull(index)) ? 0 : cursor.getInt(index);
    }

    private static long getLong(@NonNull Cursor cursor, @NonNull String column) {
        int index = cursor.getColumnIndex(column);
        return (index == -1 || cursor.isNull(index)) ? 0 : cursor.getLong(index);
    }

    public int getFlashcardId() {
        return flashcardId;
    }

    public void setFlashcardId(int flashcardId) {
        this.flashcardId = flashcardId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getFlashcardStatusId() {
        return flashcardStatusId;
    }

    public void setFlashcardStatusId(int flashcardStatusId) {
        this.flashcardStatusId = flashcardStatusId;
    }

    /** Null while the flashcard is unanswered. */
    public Boolean getCorrect() {
        return correct;
    }

    public void setCorrect(Boolean correct) {
        this.correct = correct;
    }

    public int getTimeInSeconds() {
        return timeInSeconds;
    }

    public void setTimeInSeconds(int timeInSeconds) {
        this.timeInSeconds = timeInSeconds;
    }

    /** Ids of the answers the user selected. */
    public int[] getSelectedAnswers() {
        // Null for a state built from a cursor, since that constructor does not read it.
        return selectedAnswers;
    }

    public void setSelectedAnswers(int[] selectedAnswers) {
        this.selectedAnswers = selectedAnswers;
    }

    /** The answer as typed or arranged, for question types that have no answer ids. */
    public String getRawAnswerData() {
        return rawAnswerData;
    }

    public void setRawAnswerData(String rawAnswerData) {
        this.rawAnswerData = rawAnswerData;
    }

    /** Whether the flashcard is bookmarked; only set by {@link #FlashcardState(Cursor)}. */
    public boolean getBookmarked() {
        return bookmarked;
    }

    /**
     * Built by BaseState's fromParcel from the class, like ChecklistState; this class writes no
     * Parcel fields of its own.
     */
    public static final Creator<FlashcardState> CREATOR = new Creator<FlashcardState>() {
        @Override
        public FlashcardState createFromParcel(Parcel in) {
            return fromParcel(in, FlashcardState.class);
        }

        @Override
        public FlashcardState[] newArray(int size) {
            return new FlashcardState[size];
        }
    };
}
