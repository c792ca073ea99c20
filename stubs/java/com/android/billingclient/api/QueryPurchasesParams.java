/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api, the 7.x API as this
 * app calls it), written for this project from its callers. See BillingClient for how the
 * stand-in answers. QueryPurchasesParams names the product type whose owned purchases are asked for.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class QueryPurchasesParams {
    @Nullable
    private final String productType;

    private QueryPurchasesParams(@Nullable String productType) {
        this.productType = productType;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @Nullable
    String getProductType() {
        return productType;
    }

    public static final class Builder {
        @Nullable
        private String productType;

        private Builder() {
        }

        /** One of BillingClient.ProductType. */
        @NonNull
        public Builder setProductType(@NonNull String productType) {
            this.productType = productType;
            return this;
        }

        @NonNull
        public QueryPurchasesParams build() {
            // An unset product type gives null here, where the library's build throws instead.
            return new QueryPurchasesParams(productType);
        }
    }
}
