package com.qualadex.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.qualadex.android.analytics.Analytics;

/**
 * The app side of the app-update push notification: its tap opens the app with action
 * {@code com.qualadex.ptce.app_update_push_notification}, and then the store page to update it.
 */
public final class AppUpdateService {

    private static final String STORE_URI = "market://details?id=com.qualadex.ptce";
    private static final String STORE_WEB_URI = "https://play.google.com/store/apps/details?id=com.qualadex.ptce";

    private AppUpdateService() {
    }

    /** Records the tap and opens the app's store page (the web page when there is no store app). */
    public static void notificationClicked(@NonNull Context context, @NonNull Intent intent) {
        Debug.v("intent: %s", intent);
        Analytics.trackEvent(context.getString(R.string.event_opened_app_update_notification));
        try {
            // NEW_TASK is required because the context may not be an activity, e.g. the
            // application or a receiver.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URI)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // Reached only when no installed app handles market: URIs. The same page then opens in
            // whatever handles https links.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB_URI)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
