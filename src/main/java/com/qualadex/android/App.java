package com.qualadex.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;

import com.qualadex.android.model.NavigationDestination;

/**
 * The application: knows whether any of its screens is showing.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks, Configuration.Provider {

    /**
     * Number of the app's activities between onActivityStarted and onActivityStopped. Each start
     * is matched by one stop, so the count is never above the number of started activities.
     */
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before anything else starts, so the count covers the very first activity.
        registerActivityLifecycleCallbacks(this);
        com.qualadex.android.analytics.Analytics.startSession(this);
        // the assistant's config from the stored product vars, so its button shows on any first screen
        com.qualadex.android.assistant.Assistant.Companion.initialize(this);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Shows the upgrade screen (on the screen showing then) for the timed upgrade popup test. */
    private final Runnable timedUpgradePopup = () -> {
        // The wait keeps running while no screen is showing. If it ends then, nothing is sent and
        // the popup is not posted again.
        if (isAppRunning()) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NavigationDestination.BROADCAST_UPGRADE_SCREEN));
        }
    };

    /**
     * The timed upgrade popup A/B test, checked at start for users who can upgrade: in a variant,
     * the upgrade screen pops up once the app has been open that many seconds (restarted by each
     * check). The baseline, or no variant, does nothing.
     */
    public void checkTimedUpgradePopupTest() {
        long delaySeconds = ApptimizeHelper.getTimedUpgradePopupDelaySeconds(this);
        // A second check restarts the wait instead of adding a second popup. A popup still waiting
        // from an earlier check is dropped even when the new delay is 0.
        mainHandler.removeCallbacks(timedUpgradePopup);
        if (delaySeconds > 0) {
            // Seconds to milliseconds, e.g. 90 → 90000. The popup runs on the main thread.
            mainHandler.postDelayed(timedUpgradePopup, delaySeconds * 1000);
        }
    }

    /**
     * True while at least one of the app's activities is started.
     */
    public boolean isAppRunning() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Counted here rather than on resume, so a screen that is visible but paused still counts
        // as running.
        startedActivities++;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    /**
     * WorkManager starts on first use with this configuration (the library's own start-up entry is
     * not merged into this build's manifest).
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // The default configuration. This method only exists so WorkManager can start on demand.
        return new Configuration.Builder().build();
    }
}
