package com.qualadex.android.model;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The status ids a flashcard state can have, as the server numbers them: unanswered, and the
 * red / yellow / green confidence marks the user gives after answering. A state row with no status
 * (NULL) also counts as unanswered.
 */
public final class FlashcardStatus {

    private static FlashcardStatus sInstance;

    public final int unanswered = 1;
    public final int red = 2;
    public final int yellow = 3;
    public final int green = 4;

    private FlashcardStatus() {
    }

    /**
     * One shared instance, created on first call; synchronized so that two threads calling at once
     * still get the same object.
     */
    @NonNull
    public static synchronized FlashcardStatus getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new FlashcardStatus();
        }
        return sInstance;
    }

    /**
     * The next getInstance call after this creates a new instance.
     */
    public static synchronized void destroy() {
        sInstance = null;
    }

    /** The status's name for analytics ("red", ...); the id as text for an unknown one. */
    @NonNull
    public String getStatusString(int status) {
        if (status == red) {
            return "red";
        } else if (status == yellow) {
            return "yellow";
        } else if (status == green) {
            return "green";
        } else if (status == unanswered) {
            return "unanswered";
        }
        // An id none of the checks match comes back as its number, e.g. 7 gives "7".
        return String.valueOf(status);
    }
}
