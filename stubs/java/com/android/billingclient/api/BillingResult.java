/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api, the 7.x API as this
 * app calls it), written for this project from its callers. See BillingClient for how the
 * stand-in answers. A BillingResult is the response code of one billing call.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

/**
 * Lacks the library's getDebugMessage and newBuilder.
 */
public final class BillingResult {
    private final int responseCode;
    @NonNull
    private final String debugMessage;

    BillingResult(int responseCode, @NonNull String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    /** One of BillingClient.BillingResponseCode. */
    public int getResponseCode() {
        return responseCode;
    }

    @NonNull
    @Override
    public String toString() {
        return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
    }
}
