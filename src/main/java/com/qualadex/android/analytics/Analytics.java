package com.qualadex.android.analytics;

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
}
