/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api, the 7.x API as this
 * app calls it), written for this project from its callers. The billing service is not here, so
 * the client answers as a device with nothing paid: the connection succeeds, no purchases are
 * owned, the store lists the sample course's products (Testing's store listing, by the
 * google_product_id of its purchase orders), and a purchase flow ends with USER_CANCELED. Answers
 * go to the listeners on the main looper, as the real service calls back asynchronously. Only a
 * test's own call through BillingClient.Testing can change the listing, add owned purchases or set
 * the answer of the next purchase flow.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {

    /** Response codes of the billing calls. */
    public static final class BillingResponseCode {
        /**
         * Only four of the library's response codes are defined here, with the library's values.
         * Others, such as ERROR or BILLING_UNAVAILABLE, are missing.
         */
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    /** Product types: one-time products and subscriptions. */
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Nullable
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private volatile boolean ready;

    private BillingClient(@Nullable PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        // The context is ignored. The library's client uses it to bind to the Play billing
        // service.
        return new Builder();
    }

    public static final class Builder {
        @Nullable
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        /** Older form of {@link #enablePendingPurchases(PendingPurchasesParams)}; nothing is ever pending here. */
        @Deprecated
        @NonNull
        public Builder enablePendingPurchases() {
            return this;
        }

        @NonNull
        public Builder enablePendingPurchases(@NonNull PendingPurchasesParams params) {
            return this;
        }

        @NonNull
        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        public BillingClient build() {
            // This builds even when no listener was set, unlike the library, which requires one.
            // launchBillingFlow then drops every outcome.
            return new BillingClient(listener);
        }
    }

    /** Connects; the listener hears OK on the main looper. */
    public void startConnection(@NonNull BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /** Answers the owned purchases of the params' product type: none unless a test added some. */
    public void queryPurchasesAsync(@NonNull QueryPurchasesParams params, @NonNull PurchasesResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<Purchase> purchases = Testing.ownedPurchases(params.getProductType());
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases));
    }

    /** Answers the details of the asked products that the store lists. */
    public void queryProductDetailsAsync(@NonNull QueryProductDetailsParams params, @NonNull ProductDetailsResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onProductDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            ProductDetails details = Testing.productDetails(product.getProductId(), product.getProductType());
            if (details != null) {
                found.add(details);
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    /**
     * Opens the purchase flow. As on a device, the flow's outcome goes to the purchases listener
     * and the returned result only says whether the flow could start: SERVICE_DISCONNECTED when not
     * connected, ITEM_ALREADY_OWNED for a product a test made owned, else OK. The outcome is
     * USER_CANCELED (nothing can be bought here) unless a test set the next outcome with
     * {@link Testing#setNextPurchaseResult}.
     */
    @NonNull
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        // The activity is ignored and no purchase screen is shown. The library opens Play's
        // purchase UI over it.
        if (!ready) {
            return disconnected();
        }
        ProductDetails details = params.getProductDetails();
        if (details != null && Testing.isOwned(details.getProductId())) {
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
        }
        Testing.PurchaseResult outcome = Testing.takeNextPurchaseResult();
        if (outcome == null) {
            outcome = new Testing.PurchaseResult(BillingResponseCode.USER_CANCELED, null);
        } else if (outcome.responseCode == BillingResponseCode.OK && outcome.purchases != null && details != null) {
            for (Purchase purchase : outcome.purchases) {
                Testing.addPurchase(details.getProductType(), purchase);
            }
        }
        final Testing.PurchaseResult result = outcome;
        if (purchasesUpdatedListener != null) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(result.responseCode, ""), result.purchases));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    /**
     * FOR TESTS ONLY: the one way to give this stand-in product details, owned purchases or the
     * outcome of the next purchase flow. No app code and no start command calls it; without it the
     * client answers as a device with nothing paid.
     */
    public static final class Testing {
        private static final List<ProductDetails> PRODUCT_DETAILS = new ArrayList<>(storeListing());
        private static final Map<String, List<Purchase>> OWNED = new HashMap<>();
        @Nullable
        private static PurchaseResult nextPurchaseResult;

        private Testing() {
        }

        /** A one-time product with its price. */
        @NonNull
        public static ProductDetails oneTimeProduct(@NonNull String productId, long priceAmountMicros, @NonNull String formattedPrice) {
            return new ProductDetails(productId, ProductType.INAPP, null,
                    new ProductDetails.OneTimePurchaseOfferDetails(priceAmountMicros, formattedPrice));
        }

        /** A subscription with its offers (a base plan offer has one phase; a trial or intro offer has more). */
        @NonNull
        public static ProductDetails subscription(@NonNull String productId, @NonNull ProductDetails.SubscriptionOfferDetails... offers) {
            return new ProductDetails(productId, ProductType.SUBS, Arrays.asList(offers), null);
        }

        @NonNull
        public static ProductDetails.SubscriptionOfferDetails offer(@NonNull String offerToken, @NonNull ProductDetails.PricingPhase... phases) {
            return new ProductDetails.SubscriptionOfferDetails(offerToken, new ProductDetails.PricingPhases(Arrays.asList(phases)));
        }

        /** billingPeriod in ISO 8601 (P1W, P1M, P1Y...); recurrenceMode one of ProductDetails.RecurrenceMode. */
        @NonNull
        public static ProductDetails.PricingPhase pricingPhase(@NonNull String billingPeriod, long priceAmountMicros, @NonNull String formattedPrice, int recurrenceMode) {
            return new ProductDetails.PricingPhase(billingPeriod, priceAmountMicros, formattedPrice, recurrenceMode);
        }

        /** Makes queryProductDetailsAsync answer these details when asked for their product id and type. */
        public static synchronized void addProductDetails(@NonNull ProductDetails details) {
            PRODUCT_DETAILS.removeIf(d -> d.getProductId().equals(details.getProductId()));
            PRODUCT_DETAILS.add(details);
        }

        /** A purchase of one product, made at purchaseTime (millis since the epoch). */
        @NonNull
        public static Purchase purchase(@NonNull String productId, @NonNull String orderId, long purchaseTime) {
            return new Purchase(Collections.singletonList(productId), orderId, "token-" + orderId, purchaseTime);
        }

        /** Makes the purchase owned: queryPurchasesAsync for productType answers it. */
        public static synchronized void addPurchase(@NonNull String productType, @NonNull Purchase purchase) {
            List<Purchase> purchases = OWNED.get(productType);
            if (purchases == null) {
                purchases = new ArrayList<>();
                OWNED.put(productType, purchases);
            }
            purchases.add(purchase);
        }

        /**
         * Sets the outcome that the next launchBillingFlow sends to the purchases listener (used
         * once). With OK, the purchases also become owned under the launched product's type.
         */
        public static synchronized void setNextPurchaseResult(int responseCode, @Nullable Purchase... purchases) {
            nextPurchaseResult = new PurchaseResult(responseCode, purchases != null ? Arrays.asList(purchases) : null);
        }

        /**
         * The store's products: the premium subscription (a monthly base plan, and an offer with a
         * free week first) and the add-on, a one-time product.
         */
        private static List<ProductDetails> storeListing() {
            int recurring = ProductDetails.RecurrenceMode.INFINITE_RECURRING;
            return Arrays.asList(subscription("ptce_premium_monthly",
                            offer("base", pricingPhase("P1M", 9_990_000, "$9.99", recurring)),
                            offer("trial", pricingPhase("P1W", 0, "Free", ProductDetails.RecurrenceMode.FINITE_RECURRING),
                                    pricingPhase("P1M", 9_990_000, "$9.99", recurring))),
                    oneTimeProduct("ptce_addon_sterile_compounding", 29_990_000, "$29.99"));
        }

        /** Empties the store's listing and forgets everything tests added: a test adds the products it needs. */
        public static synchronized void reset() {
            PRODUCT_DETAILS.clear();
            OWNED.clear();
            nextPurchaseResult = null;
        }

        static synchronized List<Purchase> ownedPurchases(@Nullable String productType) {
            List<Purchase> purchases = OWNED.get(productType);
            return purchases != null ? new ArrayList<>(purchases) : new ArrayList<>();
        }

        static synchronized boolean isOwned(String productId) {
            for (List<Purchase> purchases : OWNED.values()) {
                for (Purchase purchase : purchases) {
                    if (purchase.getProducts().contains(productId)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Nullable
        static synchronized ProductDetails productDetails(String productId, String productType) {
            for (ProductDetails details : PRODUCT_DETAILS) {
                if (details.getProductId().equals(productId) && details.getProductType().equals(productType)) {
                    return details;
                }
            }
            return null;
        }

        @Nullable
        static synchronized PurchaseResult takeNextPurchaseResult() {
            PurchaseResult result = nextPurchaseResult;
            nextPurchaseResult = null;
            return result;
        }

        static final class PurchaseResult {
            final int responseCode;
            @Nullable
            final List<Purchase> purchases;

            PurchaseResult(int responseCode, @Nullable List<Purchase> purchases) {
                this.responseCode = responseCode;
                this.purchases = purchases;
            }
        }
    }
}
