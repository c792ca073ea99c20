package com.qualadex.android;

/**
 * Told when a piece of background work has finished.
 */
public interface Callback {
    /**
     * Receives whether the work finished; false when it did not.
     */
    void onCompleted(boolean completed);
}
