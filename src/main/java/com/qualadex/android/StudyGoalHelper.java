/*
 * Keeps the study goal as a profile state entry and reads it back by scanning the entries. A
 * dialog lets the user pick a goal from the configured options. A unique periodic WorkManager job
 * wakes daily. Its worker compares today's answered count with the goal read at that moment and
 * notifies when the user is short. schedulePushNotification replaces any existing job by name, so
 * calling it again only moves the start time.
 */
package com.qualadex.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.dialog.StudyGoalDialogFragment;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.model.UserProfileConfigurationAsset;
import com.qualadex.android.model.UserProfileStateEntry;
import com.qualadex.android.provider.DatabaseContract;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * The user's study goal (questions a day), kept as the profile entry {@code study_goal} (synced
 * with the profile), and its daily reminder: at {@link #REMINDER_HOUR} o'clock a notification
 * when fewer questions than the goal were answered that day.
 */
public final class StudyGoalHelper {

    /**
     * Shared by the profile entries and the profile configuration.
     */
    static final String KEY_STUDY_GOAL = "study_goal";
    /**
     * Enqueueing under this name replaces the earlier job instead of adding a second one.
     */
    static final String WORK_NAME = "study_goal_reminder";
    /**
     * Used as HOUR_OF_DAY, so 19 means 7 p.m. local time.
     */
    static final int REMINDER_HOUR = 19;
    private static final String CHANNEL_ID = "study_goal_reminder";
    /**
     * Serves as both the notification id and the PendingIntent request code, so each day's
     * reminder replaces the one before.
     */
    private static final int NOTIFICATION_ID = 7301;

    private StudyGoalHelper() {
    }

    /** The active user's goal; 0 when none is set. */
    public static int getUserStudyGoal(@NonNull Context context) {
        // The first entry with the key wins, in the order the loader returns them.
        for (UserProfileStateEntry entry : AssetHelper.loadUserProfileStateEntries(context)) {
            if (KEY_STUDY_GOAL.equals(entry.getKey())) {
                try {
                    return Integer.parseInt(entry.getValue());
                } catch (NumberFormatException e) {
                    // A value that is not a number, such as "abc", counts as no goal.
                    return 0;
                }
            }
        }
        return 0;
    }

    /** Sets the active user's goal (uploaded with the next sync); rescheduleReminder: also reschedules the reminder. */
    public static void setUserStudyGoal(@NonNull Context context, int goal, boolean rescheduleReminder) {
        // A new entry is saved on each call, stamped with the current time, rather than an
        // existing one being changed.
        UserProfileStateEntry entry = new UserProfileStateEntry();
        entry.setKey(KEY_STUDY_GOAL);
        entry.setValue(String.valueOf(goal));
        entry.setMobileCreatedAt(System.currentTimeMillis());
        AssetHelper.saveState(context, entry);
        // The worker reads the goal when it runs, so a new goal affects the next reminder even
        // without rescheduling.
        if (rescheduleReminder) {
            schedulePushNotification(context);
        }
    }

    /** The study goal's profile configuration (its name and options); null when the app has none. */
    @Nullable
    public static UserProfileConfigurationAsset getStudyGoalConfig(@NonNull Context context) {
        // The first configuration with the key wins.
        for (UserProfileConfigurationAsset configuration : AssetHelper.loadUserProfileConfigurations(context)) {
            if (KEY_STUDY_GOAL.equals(configuration.getKey())) {
                return configuration;
            }
        }
        return null;
    }

    /**
     * Lets the user choose a goal from the configured options (destination internal_study_goal).
     * The result "upgrade" opens the upgrade screen, "profile" the profile (unless it is open).
     */
    public static void showStudyGoalDialog(@NonNull FragmentActivity activity) {
        UserProfileConfigurationAsset config = getStudyGoalConfig(activity);
        // No dialog appears without options to choose from.
        if (config == null || config.getOptions().isEmpty()) {
            return;
        }
        StudyGoalDialogFragment dialog = StudyGoalDialogFragment.Companion.newInstance(config.getOptions());
        // Results other than upgrade and profile do nothing.
        dialog.setOnDismissListener(result -> {
            Debug.v("result: %s", result);
            if (StudyGoalDialogFragment.RESULT_UPGRADE.equals(result)) {
                FragmentFactory.showUpgradeScreen(activity, activity.getString(R.string.property_upgrade_screen_source_study_goal), null);
            } else if (StudyGoalDialogFragment.RESULT_PROFILE.equals(result) && !(activity instanceof UserAccountActivity)) {
                NavigationItemAsset item = new NavigationItemAsset();
                item.setNavigationDestination(NavigationDestination.USER_ACCOUNT);
                item.getExtraBundle().putInt(FragmentFactory.KEY_USER_ACTION, 106);
                FragmentFactory.setFragment(activity, item);
            }
        });
        dialog.show(activity);
    }

    /** Schedules the daily reminder from the next {@link #REMINDER_HOUR} o'clock on, replacing the one scheduled. */
    public static void schedulePushNotification(@NonNull Context context) {
        Calendar next = Calendar.getInstance();
        long now = next.getTimeInMillis();
        // Moves today's date to 19:00:00.000 in the device's time zone.
        next.set(Calendar.HOUR_OF_DAY, REMINDER_HOUR);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Equality counts as passed. At 20:30 the next run is tomorrow at 19:00, a delay of 22.5
        // hours. At 08:00 the delay is 11 hours. At exactly 19:00:00.000 the run moves to the next
        // day.
        if (next.getTimeInMillis() <= now) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        // CANCEL_AND_REENQUEUE cancels the pending job and enqueues this one with the new initial
        // delay. After that the job repeats once a day.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                new PeriodicWorkRequest.Builder(ReminderWorker.class, 1, TimeUnit.DAYS)
                        .setInitialDelay(next.getTimeInMillis() - now, TimeUnit.MILLISECONDS).build());
    }

    /** Sends the reminder when a signed-in user is short of the goal today. */
    public static final class ReminderWorker extends Worker {

        /**
         * WorkManager's default factory creates workers through this (Context, WorkerParameters)
         * constructor.
         */
        public ReminderWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
            super(context, parameters);
        }

        @NonNull
        @Override
        public Result doWork() {
            Context context = getApplicationContext();
            int goal = getUserStudyGoal(context);
            int answered = 0;
            // Reads today's count, using the same date format as RateLimitHelper. Without a row,
            // answered stays 0, and only the first row is read.
            try (Cursor cursor = context.getContentResolver().query(DatabaseContract.QuestionsAnsweredCountStates.CONTENT_URI,
                    new String[]{"count"}, "date = ?", new String[]{QuestionsAnsweredCountState.getFormattedDate(System.currentTimeMillis())}, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    answered = cursor.getInt(0);
                }
            }
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            Debug.v("goal: %d, answered: %d", goal, answered);
            // With no goal set (0), this never notifies. A goal of 20 with 12 answered notifies
            // with the text built from 12 and 20.
            if (UserHelper.getActiveUser(context) > 0 && goal > answered && manager.areNotificationsEnabled()) {
                // This runs on each reminder. Creating a channel that already exists does not
                // reset the user's settings for it.
                manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName(context.getString(R.string.study_goal_reminder_channel)).build());
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.ic_popup_reminder)
                        .setContentTitle(context.getString(R.string.study_goal_reminder_title))
                        .setContentText(context.getString(R.string.study_goal_reminder_text, answered, goal))
                        .setAutoCancel(true);
                // Without a launch intent the notification is still posted, only without a tap
                // action.
                if (launch != null) {
                    // Android 12 and later require PendingIntents to declare mutability.
                    builder.setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, launch, PendingIntent.FLAG_IMMUTABLE));
                }
                // A SecurityException from posting is logged instead of failing the work.
                try {
                    manager.notify(NOTIFICATION_ID, builder.build());
                } catch (SecurityException e) {
                    Debug.w(e);
                }
            }
            // Success is returned in every case, including when no notification was sent.
            return Result.success();
        }
    }
}
