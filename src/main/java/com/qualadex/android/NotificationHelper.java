package com.qualadex.android;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.qualadex.android.assistant.Assistant;
import com.qualadex.android.assistant.AssistantChatActivity;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * The app's notifications: the assistant's messages, on their own channel.
 */
public final class NotificationHelper {

    static final String CHANNEL_ASSISTANT = "assistant";
    /** When the dashboard's notification modal was last shown (ms); the modal writes it. */
    public static final String PREF_NOTIFICATION_MODAL_SHOWN_AT = "pref_notification_modal_shown_at";
    /** Whether the dashboard may show the notification modal: set after a practice question is answered. */
    public static final String PREF_ELIGIBLE_FOR_DASHBOARD_NOTIFICATION_MODAL = "pref_eligible_for_dashboard_notification_modal";
    /**
     * 7 days: 604,800 s times 1000L is 604,800,000 ms, the last factor making the product a long.
     */
    static final long NOTIFICATION_MODAL_COOL_DOWN_MILLIS = 7 * 24 * 60 * 60 * 1000L;

    private NotificationHelper() {
    }

    /** True when the notification modal was never shown or last shown a cool-down (a week) ago. */
    public static boolean isNotificationModalCoolDownFinished(@NonNull Context context) {
        // The default 0 stands for never shown; the difference is then the current time, far
        // beyond the cool-down.
        long shownAt = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_NOTIFICATION_MODAL_SHOWN_AT, 0);
        // With the clock set back before shownAt the difference is negative, so the modal stays
        // off until that time passes again.
        return System.currentTimeMillis() - shownAt >= NOTIFICATION_MODAL_COOL_DOWN_MILLIS;
    }

    public static void setEligibleForDashboardNotificationModal(@NonNull Context context, boolean eligible) {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_ELIGIBLE_FOR_DASHBOARD_NOTIFICATION_MODAL, eligible).apply();
    }

    /** True when the app may notify and the assistant's channel (made here if new) is not turned off. */
    public static boolean isAssistantChannelEnabled(@NonNull Context context) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Creating a channel that exists keeps the user's importance setting, so this runs on
        // every check without resetting it.
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ASSISTANT, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.assistant)).build());
        NotificationChannelCompat channel = manager.getNotificationChannelCompat(CHANNEL_ASSISTANT);
        // Before Android 8 there are no channels and the channel is null, so only the app-wide
        // switch counts.
        return manager.areNotificationsEnabled()
                && (channel == null || channel.getImportance() != NotificationManagerCompat.IMPORTANCE_NONE);
    }

    /** Posts the assistant's message under id; a tap opens the chat on it, in its thread. */
    public static void showAssistantNotification(@NonNull Context context, int id, @NonNull Assistant.NotificationMessage message,
            @NonNull String threadUUID) {
        // From Android 13 posting also needs the POST_NOTIFICATIONS runtime permission; without it
        // nothing is posted and nothing is reported.
        if (!isAssistantChannelEnabled(context) || (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination(NavigationDestination.INTERNAL_ASSISTANT_CHAT);
        item.getExtraBundle().putInt("extra_notification_id", id);
        item.getExtraBundle().putString("extra_message", message.getText());
        item.getExtraBundle().putString("extra_thread_uuid", threadUUID);
        Intent intent = FragmentFactory.createIntent(context, AssistantChatActivity.class, item, null, null)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The id as request code keeps each notification's PendingIntent apart; UPDATE_CURRENT
        // refreshes the extras of one posted again under the same id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManagerCompat.from(context).notify(id, new NotificationCompat.Builder(context, CHANNEL_ASSISTANT)
                .setSmallIcon(R.drawable.ic_assistant_dark)
                .setContentTitle(message.getTitle())
                .setContentText(message.getShort_text())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getShort_text()))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }
}
