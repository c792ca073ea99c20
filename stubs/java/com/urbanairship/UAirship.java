/*
 * Stand-in for the Airship (Urban Airship) push SDK's entry point, com.urbanairship.UAirship,
 * written for this project from its callers. isFlying() answers whether the SDK took off; nothing
 * in this app calls takeOff, so it never flies here: isFlying() is false and shared() refuses.
 */
package com.urbanairship;

import androidx.annotation.NonNull;

import com.urbanairship.push.PushManager;

public final class UAirship {
    private final PushManager pushManager = new PushManager();

    private UAirship() {
    }

    /** Whether takeOff has completed: never here, as nothing in this app takes off. */
    public static boolean isFlying() {
        return false;
    }

    /** The instance made by takeOff. Call only when {@link #isFlying()}; here it always refuses. */
    @NonNull
    public static UAirship shared() {
        throw new IllegalStateException("UAirship has not taken off");
    }

    @NonNull
    public PushManager getPushManager() {
        return pushManager;
    }
}
