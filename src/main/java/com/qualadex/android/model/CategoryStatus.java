package com.qualadex.android.model;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The status ids a category state (a category's quiz) can have, as the server numbers them. A
 * category without a state (status 0) counts as not started.
 */
public final class CategoryStatus {

    private static CategoryStatus sInstance;

    public final int notStarted = 1;
    public final int inProgress = 2;
    public final int completed = 3;

    private CategoryStatus() {
    }

    @NonNull
    public static synchronized CategoryStatus getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new CategoryStatus();
        }
        return sInstance;
    }
}
