package com.qualadex.android;

/**
 * Told when what the user picked on a question changes, so the submit (flip) button can be enabled
 * once an answer can be submitted.
 */
public interface SubmitButtonStateCallback {

    /**
     * Called after each change of what is picked; the implementer rechecks whether an answer can
     * now be submitted.
     */
    void updateSubmitButtonState();
}
