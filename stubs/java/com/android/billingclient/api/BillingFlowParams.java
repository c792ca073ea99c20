/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api, the 7.x API as this
 * app calls it), written for this project from its callers. See BillingClient for how the
 * stand-in answers. BillingFlowParams says what a purchase flow buys: the product (and offer), and
 * for a change of subscription, the purchase it replaces.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds what one purchase flow buys, as a list of product details with optional offer tokens, and
 * optionally the subscription purchase it replaces. Instances are made only through the nested
 * builders, and getProductDetails hands package code the first product's details, or null for an
 * empty list.
 */
public final class BillingFlowParams {
    @NonNull
    private final List<ProductDetailsParams> productDetailsParamsList;
    @Nullable
    private final SubscriptionUpdateParams subscriptionUpdateParams;

    private BillingFlowParams(@NonNull List<ProductDetailsParams> productDetailsParamsList, @Nullable SubscriptionUpdateParams subscriptionUpdateParams) {
        this.productDetailsParamsList = productDetailsParamsList;
        this.subscriptionUpdateParams = subscriptionUpdateParams;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    /** The details of the first product bought, or null. */
    @Nullable
    ProductDetails getProductDetails() {
        return productDetailsParamsList.isEmpty() ? null : productDetailsParamsList.get(0).productDetails;
    }

    public static final class Builder {
        @NonNull
        private List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        @Nullable
        private SubscriptionUpdateParams subscriptionUpdateParams;

        private Builder() {
        }

        @NonNull
        public Builder setProductDetailsParamsList(@NonNull List<ProductDetailsParams> productDetailsParamsList) {
            this.productDetailsParamsList = new ArrayList<>(productDetailsParamsList);
            return this;
        }

        @NonNull
        public Builder setSubscriptionUpdateParams(@NonNull SubscriptionUpdateParams subscriptionUpdateParams) {
            this.subscriptionUpdateParams = subscriptionUpdateParams;
            return this;
        }

        @NonNull
        public BillingFlowParams build() {
            return new BillingFlowParams(productDetailsParamsList, subscriptionUpdateParams);
        }
    }

    /** One product bought: its details and, for a subscription, the offer token chosen. */
    public static final class ProductDetailsParams {
        @NonNull
        private final ProductDetails productDetails;
        @Nullable
        private final String offerToken;

        private ProductDetailsParams(@NonNull ProductDetails productDetails, @Nullable String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        @NonNull
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            @Nullable
            private ProductDetails productDetails;
            @Nullable
            private String offerToken;

            private Builder() {
            }

            @NonNull
            public Builder setProductDetails(@NonNull ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            @NonNull
            public Builder setOfferToken(@NonNull String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            @NonNull
            public ProductDetailsParams build() {
                if (productDetails == null) {
                    throw new IllegalArgumentException("ProductDetails is required for constructing ProductDetailsParams.");
                }
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }
    }

    /** The subscription purchase (by its token) that the flow replaces. */
    public static final class SubscriptionUpdateParams {
        @NonNull
        private final String oldPurchaseToken;

        private SubscriptionUpdateParams(@NonNull String oldPurchaseToken) {
            this.oldPurchaseToken = oldPurchaseToken;
        }

        @NonNull
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            @Nullable
            private String oldPurchaseToken;

            private Builder() {
            }

            @NonNull
            public Builder setOldPurchaseToken(@NonNull String oldPurchaseToken) {
                this.oldPurchaseToken = oldPurchaseToken;
                return this;
            }

            @NonNull
            public SubscriptionUpdateParams build() {
                if (oldPurchaseToken == null || oldPurchaseToken.isEmpty()) {
                    throw new IllegalArgumentException("Old purchase token must be provided.");
                }
                return new SubscriptionUpdateParams(oldPurchaseToken);
            }
        }
    }
}
