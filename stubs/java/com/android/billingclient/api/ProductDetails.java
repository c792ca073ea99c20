/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api, the 7.x API as this
 * app calls it), written for this project from its callers. See BillingClient for how the
 * stand-in answers. ProductDetails is what Play says about one product: for a subscription its
 * offers and their pricing phases, for a one-time product its price. Here only a test's own call
 * makes one (BillingClient.Testing).
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks the library's getName, getTitle and getDescription.
 */
public final class ProductDetails {
    @NonNull
    private final String productId;
    @NonNull
    private final String productType;
    @Nullable
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;
    @Nullable
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    ProductDetails(@NonNull String productId, @NonNull String productType,
                   @Nullable List<SubscriptionOfferDetails> subscriptionOfferDetails,
                   @Nullable OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails) {
        this.productId = productId;
        this.productType = productType;
        this.subscriptionOfferDetails = subscriptionOfferDetails != null ? new ArrayList<>(subscriptionOfferDetails) : null;
        this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
    }

    @NonNull
    public String getProductId() {
        return productId;
    }

    /** One of BillingClient.ProductType. */
    @NonNull
    public String getProductType() {
        return productType;
    }

    /** The offers of a subscription; null for a one-time product. */
    @Nullable
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    /** The price of a one-time product; null for a subscription. */
    @Nullable
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    @NonNull
    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + ", productType=" + productType
                + ", subscriptionOfferDetails=" + subscriptionOfferDetails
                + ", oneTimePurchaseOfferDetails=" + oneTimePurchaseOfferDetails + "}";
    }

    /** How a pricing phase repeats. */
    public static final class RecurrenceMode {
        /** Repeats for as long as the subscription lasts. */
        public static final int INFINITE_RECURRING = 1;
        /** Repeats a fixed number of billing periods, then the next phase starts. */
        public static final int FINITE_RECURRING = 2;
        /** Charged once. */
        public static final int NON_RECURRING = 3;

        private RecurrenceMode() {
        }
    }

    /** One offer of a subscription (base plan, trial or introductory price). */
    public static final class SubscriptionOfferDetails {
        /**
         * Lacks the library's getBasePlanId, getOfferId and getOfferTags.
         */
        @NonNull
        private final String offerToken;
        @NonNull
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(@NonNull String offerToken, @NonNull PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        /** Names this offer when a purchase flow is launched for it. */
        @NonNull
        public String getOfferToken() {
            return offerToken;
        }

        @NonNull
        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }

        @NonNull
        @Override
        public String toString() {
            return "SubscriptionOfferDetails{offerToken=" + offerToken + ", pricingPhases=" + pricingPhases + "}";
        }
    }

    /** The pricing phases of an offer, in the order they apply. */
    public static final class PricingPhases {
        @NonNull
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(@NonNull List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = new ArrayList<>(pricingPhaseList);
        }

        @NonNull
        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }

        @NonNull
        @Override
        public String toString() {
            return pricingPhaseList.toString();
        }
    }

    /** One phase of an offer: a price charged per billing period. */
    public static final class PricingPhase {
        /**
         * Lacks the library's getBillingCycleCount and getPriceCurrencyCode, so a FINITE_RECURRING
         * phase carries no cycle count here.
         */
        @NonNull
        private final String billingPeriod;
        private final long priceAmountMicros;
        @NonNull
        private final String formattedPrice;
        private final int recurrenceMode;

        PricingPhase(@NonNull String billingPeriod, long priceAmountMicros, @NonNull String formattedPrice, int recurrenceMode) {
            this.billingPeriod = billingPeriod;
            this.priceAmountMicros = priceAmountMicros;
            this.formattedPrice = formattedPrice;
            this.recurrenceMode = recurrenceMode;
        }

        /** ISO 8601 period, e.g. P1W, P1M, P3M, P6M, P1Y. */
        @NonNull
        public String getBillingPeriod() {
            return billingPeriod;
        }

        /** The price in millionths of the currency unit; 0 for a free trial. */
        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        @NonNull
        public String getFormattedPrice() {
            return formattedPrice;
        }

        /** One of RecurrenceMode. */
        public int getRecurrenceMode() {
            return recurrenceMode;
        }

        @NonNull
        @Override
        public String toString() {
            return "PricingPhase{billingPeriod=" + billingPeriod + ", priceAmountMicros=" + priceAmountMicros
                    + ", formattedPrice=" + formattedPrice + ", recurrenceMode=" + recurrenceMode + "}";
        }
    }

    /** The price of a one-time product. */
    public static final class OneTimePurchaseOfferDetails {
        /**
         * Lacks the library's getPriceCurrencyCode.
         */
        private final long priceAmountMicros;
        @NonNull
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(long priceAmountMicros, @NonNull String formattedPrice) {
            this.priceAmountMicros = priceAmountMicros;
            this.formattedPrice = formattedPrice;
        }

        /** The price in millionths of the currency unit. */
        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        @NonNull
        public String getFormattedPrice() {
            return formattedPrice;
        }

        @NonNull
        @Override
        public String toString() {
            return "OneTimePurchaseOfferDetails{priceAmountMicros=" + priceAmountMicros + ", formattedPrice=" + formattedPrice + "}";
        }
    }
}
