/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api, the 7.x API as this
 * app calls it), written for this project from its callers. See BillingClient for how the
 * stand-in answers. A Purchase is one owned product; here only a test's own call makes one
 * (BillingClient.Testing.purchase).
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's Purchase, this one has no purchase state, signature or acknowledgement.
 */
public final class Purchase {
    @NonNull
    private final List<String> products;
    @NonNull
    private final String orderId;
    @NonNull
    private final String purchaseToken;
    private final long purchaseTime;

    Purchase(@NonNull List<String> products, @NonNull String orderId, @NonNull String purchaseToken, long purchaseTime) {
        this.products = new ArrayList<>(products);
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    /** The product ids bought. */
    @NonNull
    public List<String> getProducts() {
        return new ArrayList<>(products);
    }

    @NonNull
    public String getOrderId() {
        return orderId;
    }

    @NonNull
    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** When it was bought, in milliseconds since the epoch. */
    public long getPurchaseTime() {
        return purchaseTime;
    }

    @NonNull
    @Override
    public String toString() {
        return "Purchase{orderId=" + orderId + ", products=" + products + ", purchaseTime=" + purchaseTime
                + ", purchaseToken=" + purchaseToken + "}";
    }
}
