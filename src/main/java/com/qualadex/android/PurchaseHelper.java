/*
 * Builds Play Billing requests and records finished purchases as receipts. getProductType maps an
 * order's type name to a store product type, and both query builders and the purchase flow use it.
 * buildProductDetailsParams and buildSubscriptionUpdateParams feed buildBillingFlowParams, which
 * starts a purchase that can replace an old subscription. processPurchase writes the product id,
 * order id and purchase token as JSON into the receipt's platform receipt. That same string is
 * used to find duplicates, and buildSubscriptionUpdateParams later reads the token back from it.
 * activatePurchaseReceipt posts one receipt straight to the server and stores it as synced once
 * the server accepts it.
 */
package com.qualadex.android;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.SerializationExclusionStrategy;
import com.qualadex.android.model.StatesHolder;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.sync.SyncUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Play Billing purchases and the app's receipts of them.
 */
public final class PurchaseHelper {

    private PurchaseHelper() {
    }

    /**
     * Takes a BillingClient.ProductType value as is; buildQueryPurchasesParamsWithPurchaseType
     * calls it after mapping an order type name.
     */
    @NonNull
    public static QueryPurchasesParams buildQueryPurchasesParamsWithProductType(@NonNull String productType) {
        return QueryPurchasesParams.newBuilder().setProductType(productType).build();
    }

    /** The store's product type of a purchase order type: subscriptions, one-time add-ons (tiered pricing); null for others. */
    @Nullable
    static String getProductType(@Nullable String purchaseOrderTypeName) {
        // The match is exact and case-sensitive: "Subscription" gives SUBS, "Tiered Pricing" gives
        // INAPP, and "subscription", any other name or null gives null.
        return "Subscription".equals(purchaseOrderTypeName) ? BillingClient.ProductType.SUBS
                : "Tiered Pricing".equals(purchaseOrderTypeName) ? BillingClient.ProductType.INAPP : null;
    }

    /**
     * Null when the order type has no store product type, so callers must check the result before
     * they query purchases.
     */
    @Nullable
    public static QueryPurchasesParams buildQueryPurchasesParamsWithPurchaseType(@Nullable String purchaseOrderTypeName) {
        String productType = getProductType(purchaseOrderTypeName);
        return productType != null ? buildQueryPurchasesParamsWithProductType(productType) : null;
    }

    /** The store products of the orders (those with a product id) as products of the type; null for none. */
    @Nullable
    public static QueryProductDetailsParams buildQueryProductDetailsParams(@NonNull List<PurchaseOrderAsset> purchaseOrders,
            @Nullable String purchaseOrderTypeName) {
        // The product type comes from the one type name and applies to every order in the list;
        // when it is null, every order is skipped and the result is null, even if the orders have
        // product ids.
        String productType = getProductType(purchaseOrderTypeName);
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (PurchaseOrderAsset order : purchaseOrders) {
            // Orders with a null or empty product id are left out. For example, three
            // "Subscription" orders where one has no id give two SUBS products.
            if (productType != null && !TextUtils.isEmpty(order.getGoogleProductId())) {
                products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(order.getGoogleProductId())
                        .setProductType(productType).build());
            }
        }
        // Null instead of an empty request when no order qualified.
        return products.isEmpty() ? null : QueryProductDetailsParams.newBuilder().setProductList(products).build();
    }

    /** The product to buy; of a subscription, its offer with a trial or intro phase if any, else its first (base plan). */
    @NonNull
    public static BillingFlowParams.ProductDetailsParams buildProductDetailsParams(@NonNull ProductDetails productDetails) {
        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        // For one-time products the library returns no subscription offers, so no offer token is
        // set and the builder keeps only the product details.
        if (offers != null && !offers.isEmpty()) {
            ProductDetails.SubscriptionOfferDetails chosen = offers.get(0);
            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                // A base plan alone has one pricing phase, so more than one phase means a trial or
                // intro price comes before the recurring price. The first such offer in the list
                // wins; if none has one, the first offer is kept.
                if (offer.getPricingPhases().getPricingPhaseList().size() > 1) {
                    chosen = offer;
                    break;
                }
            }
            // The billing flow needs an offer token to buy a subscription.
            builder.setOfferToken(chosen.getOfferToken());
        }
        return builder.build();
    }

    /** Replacing the order's store purchase (its receipt's purchase token); null without one (none, or bought elsewhere). */
    @Nullable
    public static BillingFlowParams.SubscriptionUpdateParams buildSubscriptionUpdateParams(@Nullable PurchaseOrderAsset oldPurchaseOrder) {
        // The platform receipt is expected to hold the JSON that processPurchase writes, which
        // carries purchase_token.
        PurchaseReceiptAsset receipt = oldPurchaseOrder != null ? oldPurchaseOrder.getPurchaseReceipt() : null;
        String token = null;
        try {
            JsonObject data = receipt != null ? JsonParser.parseString(receipt.getPlatformReceipt()).getAsJsonObject() : null;
            token = data != null && data.has("purchase_token") ? data.get("purchase_token").getAsString() : null;
        } catch (RuntimeException e) {
            Debug.v("Not a store receipt: %s", receipt);
        }
        // Without a token the flow becomes a plain new purchase instead of replacing an old one.
        return TextUtils.isEmpty(token) ? null : BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(token).build();
    }

    @NonNull
    public static BillingFlowParams buildBillingFlowParams(@NonNull BillingFlowParams.ProductDetailsParams productDetailsParams,
            @Nullable BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams) {
        // Each flow buys exactly one product.
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(productDetailsParams));
        // Update params are attached only when buildSubscriptionUpdateParams found an old purchase
        // token.
        if (subscriptionUpdateParams != null) {
            builder.setSubscriptionUpdateParams(subscriptionUpdateParams);
        }
        return builder.build();
    }

    /** The (first) product id bought; null for none. */
    @Nullable
    public static String getProductIdFromPurchase(@NonNull Purchase purchase) {
        List<String> products = purchase.getProducts();
        // Only the first product is used; callers get null only when the purchase lists no
        // products.
        return products.isEmpty() ? null : products.get(0);
    }

    /**
     * Records a store purchase as the active user's receipt of its purchase order (given, else the
     * order sold as the purchase's product) and uploads it; the server verifies and acknowledges it
     * with the store. A purchase recorded already is not recorded again. restored: an owned purchase
     * checked again (at start), not tracked as a new one; extras: the purchase screen's analytics
     * properties. False when no order sells the product.
     */
    public static boolean processPurchase(@NonNull Context context, @NonNull BillingClient billingClient, @NonNull Purchase purchase,
            @Nullable PurchaseOrderAsset purchaseOrderAsset, @Nullable Bundle extras, boolean restored) {
        String productId = getProductIdFromPurchase(purchase);
        PurchaseOrderAsset order = purchaseOrderAsset;
        // The caller's order takes precedence. Otherwise the order is looked up by its store
        // product id, and the first row is used when several orders share that id.
        if (order == null && productId != null) {
            ArrayList<PurchaseOrderAsset> orders = AssetHelper.loadPurchaseOrders(context.getContentResolver(), "google_product_id = ?", productId);
            order = orders.isEmpty() ? null : orders.get(0);
        }
        Debug.v("productId: %s, order: %s, restored: %b", productId, order, restored);
        // This happens when no order was given and none sells the product, including when the
        // purchase has no product id.
        if (order == null) {
            return false;
        }
        HashMap<String, String> receiptData = new HashMap<>();
        receiptData.put("product_id", productId);
        receiptData.put("order_id", purchase.getOrderId());
        receiptData.put("purchase_token", purchase.getPurchaseToken());
        // The same three keys are inserted into a new HashMap in the same way each time, so the
        // same purchase always serializes to the same string. The duplicate check below depends on
        // this.
        String platformReceipt = new Gson().toJson(receiptData);
        // This compares the new receipt with every stored receipt. On a match it returns true
        // without saving, uploading or tracking anything, so purchases checked again at each start
        // are not recorded twice.
        for (PurchaseReceiptAsset receipt : AssetHelper.loadPurchaseReceipts(context.getContentResolver(), null, false)) {
            if (platformReceipt.equals(receipt.getPlatformReceipt())) {
                return true;
            }
        }
        PurchaseReceiptAsset receipt = new PurchaseReceiptAsset();
        receipt.setPurchaseOrderId(order.getId());
        receipt.setPlatform(context.getString(R.string.api_purchase_receipt_platform_android));
        receipt.setPlatformReceipt(platformReceipt);
        receipt.setPurchasedAt(purchase.getPurchaseTime());
        // With a positive day count, access ends that many days after the purchase time. For
        // example, purchase time T and 30 days give T + 2,592,000,000 ms. Otherwise the value is
        // 0, meaning no end.
        receipt.setExpiresAt(order.getDaysUntilExpiration() > 0
                ? purchase.getPurchaseTime() + TimeUnit.DAYS.toMillis(order.getDaysUntilExpiration()) : 0);
        // Auto-renew is set only for subscriptions that are not one-time subscriptions;
        // tiered-pricing orders never renew.
        receipt.setAutoRenew("Subscription".equals(order.getPurchaseOrderTypeName()) && !order.isOneTimeSub());
        receipt.setMobileCreatedAt(System.currentTimeMillis());
        // The receipt is saved before the upload starts, so the upload can find it among the
        // stored states.
        AssetHelper.saveState(context, receipt);
        SyncUtils.uploadPurchaseReceipts(context);
        if (!restored) {
            HashMap<String, String> properties = new HashMap<>();
            if (extras != null) {
                // Only String values from the screen's extras are copied; values of other types
                // are dropped.
                for (String key : extras.keySet()) {
                    if (extras.get(key) instanceof String) {
                        properties.put(key, extras.getString(key));
                    }
                }
            }
            // These puts come after the extras, so they overwrite any extra with the same key.
            properties.put(context.getString(R.string.property_product_id), productId);
            properties.put(context.getString(R.string.property_order_id), purchase.getOrderId());
            properties.put(context.getString(R.string.property_purchase_order_id), String.valueOf(order.getId()));
            properties.put(context.getString(R.string.property_purchase_order_name), order.getName());
            Analytics.trackEvent(context.getString(R.string.event_processed_purchase), properties);
        }
        // True also for a purchase that was recorded already.
        return true;
    }

    /**
     * Starts an unrealized (bought, not yet started) receipt now: its access runs from now for its
     * order's days (0: no end). The receipt goes to the server and is stored, as synced, once the
     * server has it; callback hears the server's answer on the main thread.
     */
    public static void activatePurchaseReceipt(@NonNull Context context, @NonNull PurchaseReceiptAsset receipt,
            @Nullable NetworkClient.Callback callback) {
        PurchaseOrderAsset order = AssetHelper.loadPurchaseOrder(context.getContentResolver(), receipt.getPurchaseOrderId());
        long now = System.currentTimeMillis();
        // A missing order counts as 0 days, so the receipt never expires. For example, 90 days
        // give now + 7,776,000,000 ms.
        int days = order != null ? order.getDaysUntilExpiration() : 0;
        receipt.setUnrealized(false);
        receipt.setExpiresAt(days > 0 ? now + TimeUnit.DAYS.toMillis(days) : 0);
        receipt.setMobileCreatedAt(now);
        // The body has the same shape as a state upload: a holder with only purchase_receipts set.
        // Only fields marked @Expose are serialized, filtered further by
        // SerializationExclusionStrategy.
        StatesHolder holder = new StatesHolder();
        holder.purchase_receipts = new ArrayList<>(Collections.singletonList(receipt));
        String body = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .addSerializationExclusionStrategy(new SerializationExclusionStrategy())
                .create().toJson(holder);
        // The endpoint path comes from the Api annotation on PurchaseReceiptAsset, and the request
        // is sent as the active user.
        new NetworkClient.Builder(context)
                .url("https://api.example/api/v3/" + PurchaseReceiptAsset.class.getAnnotation(Api.class).path())
                .method(NetworkClient.Method.POST)
                .requestBody(body)
                .userAsset(AssetHelper.loadUser(context, UserHelper.getActiveUser(context)))
                .postExecuteTask(new NetworkClient.PostExecuteTask() {
                    @Override
                    public void success(@NonNull Response response) {
                        // The receipt is stored only here, so after a failure the changes made
                        // above exist only on the caller's object and not in the local store.
                        receipt.setSynced(true);
                        AssetHelper.saveState(context, receipt);
                    }

                    // A failure changes nothing locally; the caller hears about it only through
                    // callback.
                    @Override
                    public void failed(@NonNull Response response) {
                    }
                })
                .callback(callback)
                .buildAndExecute();
    }
}
