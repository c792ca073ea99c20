package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

/**
 * Tours: short messages that explain a part of a screen the first time it shows. A tour (key) has
 * numbered steps; each step shows once per user, on the view that carries its tag.
 */
public final class TourHelper {

    /**
     * Keyed by tour, step and user, so each user sees every step once: tour "home", step 2, user 7
     * is pref_tour_home_2_user_7.
     */
    static final String PREF_TOUR_STEP_SHOWN = "pref_tour_%s_%d_user_%d";

    private TourHelper() {
    }

    private static String key(Context context, String tourKey, int step) {
        return String.format(Locale.US, PREF_TOUR_STEP_SHOWN, tourKey, step, UserHelper.getActiveUser(context));
    }

    /**
     * Shows the step of the tour unless the user saw it: title and message over the view tagged
     * tag, once it is on screen (else it waits for a later call), with buttonText (null: "Got it")
     * to close it. With inOrder a step also waits until the steps before it were shown.
     */
    public static void checkForTour(@NonNull Context context, @NonNull String tourKey, @NonNull String title, @NonNull String message,
            @Nullable String buttonText, @NonNull String tag, boolean inOrder, int step) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Only an Activity has a window to look the tagged view up in.
        if (!(context instanceof Activity) || preferences.getBoolean(key(context, tourKey, step), false)) {
            return;
        }
        // Steps number from 0, so step 2 in order needs steps 0 and 1 shown.
        for (int i = 0; inOrder && i < step; i++) {
            if (!preferences.getBoolean(key(context, tourKey, i), false)) {
                return;
            }
        }
        View decor = ((Activity) context).getWindow().getDecorView();
        // the anchor is looked up once the screen that asked for the tour is laid out
        decor.post(() -> {
            View anchor = decor.findViewWithTag(tag);
            // Checked again in the posted task: by then the view may be gone or hidden, or another
            // queued call for the same step may already have shown it.
            if (anchor == null || !anchor.isShown() || preferences.getBoolean(key(context, tourKey, step), false)) {
                return;
            }
            Debug.v("tour: %s, step: %d", tourKey, step);
            // Marked shown before it shows; apply updates the in-memory value at once, so a queued
            // duplicate sees it.
            preferences.edit().putBoolean(key(context, tourKey, step), true).apply();
            // Title and message are read as HTML. The action only closes the snackbar.
            Snackbar.make(anchor, Html.fromHtml("<b>" + title + "</b><br>" + message, Html.FROM_HTML_MODE_COMPACT), Snackbar.LENGTH_LONG)
                    .setAction(buttonText != null ? buttonText : context.getString(R.string.got_it), v -> { })
                    .show();
        });
    }
}
