/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api, the 7.x API as this
 * app calls it), written for this project from its callers. See BillingClient for how the
 * stand-in answers. This is the listener of BillingClient.startConnection.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface BillingClientStateListener {
    void onBillingSetupFinished(@NonNull BillingResult billingResult);

    /**
     * Never called by this stub.
     */
    void onBillingServiceDisconnected();
}
