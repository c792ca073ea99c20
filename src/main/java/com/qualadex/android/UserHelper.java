package com.qualadex.android;

import android.content.Context;

import androidx.preference.PreferenceManager;

public final class UserHelper {

    private static final String PREF_ACTIVE_USER_ID = "active_user_id";

    private UserHelper() {
    }

    /**
     * The id of the signed-in user, or 0 when no one is signed in.
     */
    public static int getActiveUser(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_ACTIVE_USER_ID, 0);
    }

    /**
     * Makes userId the signed-in user; 0 signs everyone out.
     */
    public static void setActiveUser(Context context, int userId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_ACTIVE_USER_ID, userId).apply();
    }
}
