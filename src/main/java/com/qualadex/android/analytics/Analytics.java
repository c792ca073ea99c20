package com.qualadex.android.analytics;

import android.content.Context;

import androidx.annotation.Nullable;

import com.qualadex.android.Debug;

import java.util.Map;

/**
 * The app's analytics: events are written to the log.
 */
public final class Analytics {

    /**
     * The device's advertising identity.
     */
    public static final class AdInfo {
        private final String id;

        public AdInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    private Analytics() {
    }

    /** Names the signed-in user to analytics, with properties of them. */
    public static void identify(Context context, @Nullable Map<String, String> properties) {
        Debug.v("identify: %s", properties);
    }

    /** Sends what was recorded; appStartTime: when the screen's session started (millis). */
    public static void flush(Context context, long appStartTime) {
        Debug.v("flush, session: %d ms", System.currentTimeMillis() - appStartTime);
    }

    public static void tagScreen(String screen) {
        Debug.v("screen: %s", screen);
    }

    /** An attribute of the user for push notification targeting. */
    public static void setAirshipAttribute(String name, @Nullable String value) {
        Debug.v("push attribute %s: %s", name, value);
    }

    public static void trackEvent(String event) {
        trackEvent(event, null);
    }

    public static void trackEvent(String event, @Nullable Map<String, String> properties) {
        Debug.v("event: %s, properties: %s", event, properties);
    }

    /**
     * The advertising identity comes from the device's ad service; with none on this host there is
     * none to send.
     */
    @Nullable
    public static AdInfo getAdInfo() {
        return null;
    }

    /** Receives a custom dimension's value (null when not set), on the main thread. */
    public interface DimensionCallback {
        /** Returns nothing (null); a value type so the callers can be lambdas that return. */
        Void onDimension(@Nullable String value);
    }

    private static final String PREF_DIMENSION = "analytics_dimension_";
    @Nullable
    private static android.content.SharedPreferences sPreferences;

    /** At each app start: the custom dimensions are kept in the app's preferences; 9 counts the sessions. */
    public static void startSession(Context context) {
        sPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String sessions = getLocalyticsDimension(9);
        sPreferences.edit().putString(PREF_DIMENSION + 9, String.valueOf(sessions == null ? 1 : Integer.parseInt(sessions) + 1)).apply();
    }

    /** A custom dimension's value (9: the number of app sessions); null when not set. */
    @Nullable
    public static String getLocalyticsDimension(int dimension) {
        return sPreferences != null ? sPreferences.getString(PREF_DIMENSION + dimension, null) : null;
    }

    public static void getLocalyticsDimensionOffMainThread(int dimension, DimensionCallback callback) {
        android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        new Thread(() -> {
            String value = getLocalyticsDimension(dimension);
            main.post(() -> callback.onDimension(value));
        }).start();
    }
}
