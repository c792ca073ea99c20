/*
 * Stand-in for the Airship (Urban Airship) push SDK's PushManager, com.urbanairship.push, written
 * for this project from its callers (reached through UAirship.shared().getPushManager()). It keeps
 * the user's notification opt-in in memory; no push service is here.
 */
package com.urbanairship.push;

public class PushManager {
    private volatile boolean userNotificationsEnabled;

    public PushManager() {
    }

    /** Records whether the user opted in to notifications. */
    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }
}
