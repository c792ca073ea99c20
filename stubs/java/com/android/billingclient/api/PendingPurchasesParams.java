/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api, the 7.x API as this
 * app calls it), written for this project from its callers. See BillingClient for how the
 * stand-in answers. PendingPurchasesParams says which pending purchases the app accepts; nothing is ever pending
 * here, so it only records the choice.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public final class PendingPurchasesParams {
    private PendingPurchasesParams() {
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        @NonNull
        public Builder enableOneTimeProducts() {
            return this;
        }

        @NonNull
        public Builder enablePrepaidPlans() {
            return this;
        }

        /**
         * Keeps neither choice, unlike the library's params.
         */
        @NonNull
        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
