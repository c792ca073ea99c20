/*
 * Reads and writes the haptic feedback on/off setting in the app's default shared preferences
 * under one key; a user who never chose reads as enabled, because the default is true.
 */
package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

/**
 * The user's haptic feedback setting (on unless turned off in the profile).
 */
public final class HapticFeedbackHelper {

    static final String PREF_HAPTIC_FEEDBACK = "pref_haptic_feedback";

    private HapticFeedbackHelper() {
    }

    public static boolean isHapticFeedbackSettingsEnabled(@NonNull Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_HAPTIC_FEEDBACK, true);
    }

    /**
     * apply() changes the in-memory value at once and saves to disk in the background.
     */
    public static void setHapticFeedbackSettings(@NonNull Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_HAPTIC_FEEDBACK, enabled).apply();
    }
}
