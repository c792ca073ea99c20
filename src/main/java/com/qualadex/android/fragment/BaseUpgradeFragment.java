/*
 * Base screen for upgrade purchases that drives Google Play Billing from start to finish. onCreate
 * builds a BillingClient with this fragment as both the purchase listener and the connection
 * listener, then starts the connection. When setup succeeds, getProductInfos asks for product
 * details for the orders in mPurchaseOrderAssets, attaches each result to its order, and posts
 * onPurchaseInfoReady so the subclass can show prices. A buy click launches the billing flow from
 * those attached details, and onPurchasesUpdated hands the returned purchases to PurchaseHelper.
 * On success it marks the activity result OK, syncs user and receipt data on a background thread,
 * and resets the activity. Reconnect attempts share one counter that is capped at two.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Callback;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseHelper;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserUtils;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.LoadingDialogFragment;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.sync.SyncUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Subclasses supply the purchase order type name and the info-ready hook, and must fill
 * mPurchaseOrderAssets; getProductInfos does nothing while that list is empty.
 */
public abstract class BaseUpgradeFragment extends BaseFragment implements BillingClientStateListener, PurchasesUpdatedListener {

    // *********************************************************************************************
    // CONSTANTS
    // *********************************************************************************************

    static final String ARGS_ACTIVE_PURCHASE_ORDER = "args_active_purchase_order";

    public static final String ARGS_PURCHASE_ORDER = "args_purchase_order";

    // *********************************************************************************************
    // PRIVATE VARIABLES
    // *********************************************************************************************

    BillingClient mBillingClient;

    /**
     * Orders offered on this screen, matched to Play results by Google product id; purchase
     * callbacks get null for a product id that no order here carries.
     */
    ArrayList<PurchaseOrderAsset> mPurchaseOrderAssets = new ArrayList<>();

    /**
     * Never reset, so over the fragment's whole life at most two extra startConnection calls
     * follow the one in onCreate, whether a disconnect or a failed launch asked for them.
     */
    private int mReconnectCount = 0;

    // *********************************************************************************************
    // SETUP
    // *********************************************************************************************

    private void purchaseItem(@NonNull Activity activity, @NonNull PurchaseOrderAsset purchaseOrderAsset, @Nullable PurchaseOrderAsset oldPurchaseOrderAsset, boolean reconnect) {
        // Launches the purchase only once product details have been attached by getProductInfos;
        // an order without usable details is silently ignored.
        Debug.v("productDetails: %s, purchaseOrderAsset: %s", purchaseOrderAsset.getProductDetails(), purchaseOrderAsset);
        ProductDetails productDetails = purchaseOrderAsset.getProductDetails();
        // Details missing, or lacking an id or type, mean the product query has not answered yet
        // or found nothing for this order.
        if (productDetails != null
                && !TextUtils.isEmpty(productDetails.getProductId())
                && !TextUtils.isEmpty(productDetails.getProductType())) {
            BillingFlowParams.ProductDetailsParams productDetailsParams = PurchaseHelper.buildProductDetailsParams(productDetails);
            BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams = PurchaseHelper.buildSubscriptionUpdateParams(oldPurchaseOrderAsset);
            // A plan change needs update params derived from the old order; if they cannot be
            // built, the user gets a toast and no flow is started.
            if (oldPurchaseOrderAsset != null && subscriptionUpdateParams == null) {
                Debug.v("Unable to change subscription. Missing old subscription data");
                Toast.makeText(activityContext, R.string.cannot_modify_subscription, Toast.LENGTH_LONG).show();
                return;
            }
            BillingFlowParams billingFlowParams = PurchaseHelper.buildBillingFlowParams(productDetailsParams, subscriptionUpdateParams);
            // A null flow params value skips both the launch and the analytics event.
            if (billingFlowParams != null) {
                BillingResult billingResult = mBillingClient.launchBillingFlow(activity, billingFlowParams);
                Debug.v("Launch billing response: %d", billingResult.getResponseCode());
                // Only two codes get special handling; every other result, including OK, just
                // falls through to the analytics event.
                switch (billingResult.getResponseCode()) {
                    case BillingResponseCode.SERVICE_DISCONNECTED:
                        // Only the first attempt may reconnect, because the retry below passes
                        // false, so a second disconnect cannot loop.
                        if (reconnect) {
                            reconnectClient(new BillingClientStateListener() {
                                @Override
                                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        // Retries the same purchase only when the fresh connection
                                        // reports OK.
                                        purchaseItem(activity, purchaseOrderAsset, oldPurchaseOrderAsset, false);
                                    }
                                }

                                // A disconnect during this retry is ignored; the fragment's own
                                // listener is not involved here.
                                @Override
                                public void onBillingServiceDisconnected() {

                                }
                            });
                        }
                        break;

                    case BillingResponseCode.ITEM_ALREADY_OWNED:
                        Debug.v("Attempted to purchase owned item. Resetting activity...");
                        // Resetting the activity reloads the screen so it reflects the product the
                        // user already owns.
                        UserUtils.resetActivity(activity);
                        break;
                }

                // Track subscription request
                HashMap<String, String> eventMap = new HashMap<>();
                // Sent for every launch result, including disconnected and already-owned ones.
                eventMap.put(activityContext.getString(R.string.property_billing_service_purchase_response_code), String.valueOf(billingResult.getResponseCode()));
                eventMap.put(activityContext.getString(R.string.property_product_id), productDetails.getProductId());
                Analytics.trackEvent(activityContext.getString(R.string.event_billing_service_launch_purchase_flow_response), eventMap);
            }
        }
    }

    /**
     * Each call spends one of two attempts; for example, disconnects at counts 0 and 1 reconnect,
     * and a third call does nothing, so its listener never fires.
     */
    private void reconnectClient(@NonNull BillingClientStateListener listener) {
        if (mReconnectCount < 2) {
            mBillingClient.startConnection(listener);
            mReconnectCount++;
        }
    }

    private void setResults(int resultCode) {
        // Sends the activity's own intent back as the result data, so any extras it carries reach
        // the caller; activityContext must be an Activity here.
        Debug.v("results: %d", resultCode);
        Activity activity = (Activity) activityContext;
        activity.setResult(resultCode, activity.getIntent());
    }

    /**
     * Called through handler after every product query that gets a reply, including failed ones,
     * so details may still be missing.
     */
    public abstract void onPurchaseInfoReady();

    /**
     * Passed to PurchaseHelper to build both the product details query and the purchase query.
     */
    public abstract String getPurchaseOrderTypeName();

    // *********************************************************************************************
    // PURCHASING
    // *********************************************************************************************

    public void getProductInfos() {
        // Queries Play for every order's product and attaches the returned ProductDetails, which
        // purchaseItem needs before it can launch a flow.
        Debug.v("purchaseOrders: %s", mPurchaseOrderAssets);

        if (mPurchaseOrderAssets.size() == 0) {
            return;
        }

        QueryProductDetailsParams queryProductDetailsParams = PurchaseHelper.buildQueryProductDetailsParams(mPurchaseOrderAssets, getPurchaseOrderTypeName());
        // A null params value means no query, and onPurchaseInfoReady is not called.
        if (queryProductDetailsParams != null) {
            mBillingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    (billingResult, productDetailsList) -> {
                        // The reply can arrive after the fragment is detached; stopping here
                        // avoids using a stale context.
                        if (!isAdded()) {
                            return;
                        }
                        Debug.v("Response code: %d", billingResult.getResponseCode());
                        StringBuilder rawBillingInfoBuffer = new StringBuilder();
                        // On a failed response no details are attached, but the response code is
                        // still logged and the hook still runs.
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            for (ProductDetails details : productDetailsList) {
                                // Collect the raw response data from Google Play
                                rawBillingInfoBuffer.append(details.toString())
                                        .append("; ");
                                // Each result goes to the first order with the same Google product
                                // id, so a duplicated id leaves later orders without details.
                                for (PurchaseOrderAsset purchaseOrderAsset : mPurchaseOrderAssets) {
                                    if (details.getProductId().equals(purchaseOrderAsset.getGoogleProductId())) {
                                        purchaseOrderAsset.setProductDetails(details);
                                        break;
                                    }
                                }
                            }
                        }

                        // Log the raw response data
                        rawBillingInfoBuffer.append("Response code: ")
                                .append(billingResult.getResponseCode());
                        HashMap<String, String> eventMap = new HashMap<>();
                        eventMap.put(activityContext.getString(R.string.property_billing_raw_data), rawBillingInfoBuffer.toString());
                        Analytics.trackEvent(activityContext.getString(R.string.event_billing_service_info_response), eventMap);
                        // Posted so the subclass hook runs through handler rather than on the
                        // billing callback thread.
                        handler.post(this::onPurchaseInfoReady);
                    }
            );
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Reconnecting with this listener means a successful reconnect reruns getProductInfos
        // through onBillingSetupFinished.
        reconnectClient(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // A failed setup leaves orders without details, so buy clicks do nothing until a later
        // connection succeeds.
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            getProductInfos();
        }
    }

    /**
     * The one-argument form starts a new purchase with no subscription change.
     */
    public void onBuyButtonClick(@NonNull PurchaseOrderAsset purchaseOrderAsset) {
        Debug.v("purchaseOrderAsset: %s", purchaseOrderAsset);
        onBuyButtonClick(purchaseOrderAsset, null);
    }

    @Override
    public void onClick(View view) {
        Debug.v(view.getId());
        // Both the close button and the other button act as a back press.
        if (view.getId() == R.id.btn_close || view.getId() == R.id.nrn_btn) {
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    // *********************************************************************************************
    // LIFECYCLE HOOKS
    // *********************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        // Pending purchases are enabled for one-time products and prepaid plans.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build();
        mBillingClient = BillingClient.newBuilder(activityContext)
                .enablePendingPurchases(pendingPurchasesParams)
                .setListener(this)
                .build();
        // The result arrives in onBillingSetupFinished, which loads product details.
        mBillingClient.startConnection(this);
        setToolbarTitle(navigationItemAsset.getName());

        // Make sure the result code defaults to RESULT_CANCELED
        setResults(Activity.RESULT_CANCELED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the billing connection that onCreate started.
        mBillingClient.endConnection();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Receives every purchase flow result; only OK and USER_CANCELED lead to any further
        // processing.
        Debug.v("responseCode: %d", billingResult.getResponseCode());
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put(activityContext.getString(R.string.property_billing_service_purchase_response_code), String.valueOf(billingResult.getResponseCode()));
        // The raw event is sent for every callback, with an empty string when no purchase list
        // came back.
        eventMap.put(activityContext.getString(R.string.property_billing_raw_data), purchases != null ? purchases.toString() : "");
        Analytics.trackEvent(activityContext.getString(R.string.event_billing_service_raw_purchase_response), eventMap);

        // Create the purchase finished event data
        HashMap<String, String> purchaseFinishedEventMap = new HashMap<>();
        // Starts false and becomes true once any purchase processes successfully.
        purchaseFinishedEventMap.put(activityContext.getString(R.string.property_billing_service_valid_purchase_data), String.valueOf(false));
        purchaseFinishedEventMap.put(activityContext.getString(R.string.property_billing_service_purchase_response_code), String.valueOf(billingResult.getResponseCode()));
        boolean hasValidPurchase = false;
        switch (billingResult.getResponseCode()) {
            // With several purchases, the raw data, product id and order id entries are
            // overwritten on each pass, so the event keeps the last purchase's values.
            case BillingResponseCode.OK:
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        Debug.v("purchase: %s", purchase);
                        String productId = PurchaseHelper.getProductIdFromPurchase(purchase);
                        purchaseFinishedEventMap.put(activityContext.getString(R.string.property_billing_raw_data), purchase.toString());
                        purchaseFinishedEventMap.put(activityContext.getString(R.string.property_product_id), productId);
                        purchaseFinishedEventMap.put(activityContext.getString(R.string.property_order_id), purchase.getOrderId());
                        // A purchase whose product matches no order passes null on to
                        // processPurchase.
                        final PurchaseOrderAsset purchaseOrderAsset = mPurchaseOrderAssets.stream().filter(purchaseOrder -> purchaseOrder.getGoogleProductId().equals(productId)).findFirst().orElse(null);
                        boolean processPurchaseSuccess = PurchaseHelper.processPurchase(activityContext, mBillingClient, purchase, purchaseOrderAsset, navigationItemAsset.getExtraBundle(), false);
                        if (processPurchaseSuccess) {
                            purchaseFinishedEventMap.put(activityContext.getString(R.string.property_billing_service_valid_purchase_data), String.valueOf(true));
                            hasValidPurchase = true;
                        }
                    }
                }
                break;

            case BillingResponseCode.USER_CANCELED:
                // Handle an error caused by a user cancelling the purchase flow.
                // This is an error, but we are seeing this error when the user successfully performs the transaction and the callback fires without any purchase details
                // We query purchases to see if we missed a purchase completion callback
                Debug.v("Purchase Canceled");
                // A null params value skips the check, so a cancel then does nothing more.
                QueryPurchasesParams queryPurchasesParams = PurchaseHelper.buildQueryPurchasesParamsWithPurchaseType(getPurchaseOrderTypeName());
                if (queryPurchasesParams != null) {
                    // Runs after onPurchasesUpdated has returned, so for this case completion can
                    // only come through this callback, never through hasValidPurchase.
                    mBillingClient.queryPurchasesAsync(queryPurchasesParams, (queryPurchaseBillingResult, activePurchases) -> {
                        boolean hasValidPurchase2 = false;
                        if (queryPurchaseBillingResult.getResponseCode() == BillingResponseCode.OK) {
                            for (Purchase purchase : activePurchases) {
                                long timePurchased = System.currentTimeMillis() - purchase.getPurchaseTime();
                                // Only purchases made in the last five minutes count; one made 3
                                // minutes ago (180000 ms) is below 300000 ms and is processed,
                                // while one made 10 minutes ago is skipped.
                                if (timePurchased < DateUtils.MINUTE_IN_MILLIS * 5) {
                                    String productId = PurchaseHelper.getProductIdFromPurchase(purchase);
                                    final PurchaseOrderAsset purchaseOrderAsset = mPurchaseOrderAssets.stream().filter(purchaseOrder -> purchaseOrder.getGoogleProductId().equals(productId)).findFirst().orElse(null);
                                    boolean processPurchaseSuccess = PurchaseHelper.processPurchase(activityContext, mBillingClient, purchase, purchaseOrderAsset, navigationItemAsset.getExtraBundle(), false);
                                    if (processPurchaseSuccess) {
                                        purchaseFinishedEventMap.put(activityContext.getString(R.string.property_billing_service_valid_purchase_data), String.valueOf(true));
                                        purchaseFinishedEventMap.put(activityContext.getString(R.string.property_product_id), productId);
                                        purchaseFinishedEventMap.put(activityContext.getString(R.string.property_order_id), purchase.getOrderId());
                                        purchaseFinishedEventMap.put(getString(R.string.property_caught_google_play_response_bug), String.valueOf(true));
                                        hasValidPurchase2 = true;
                                    }
                                }
                            }
                        }
                        // Returning here keeps the preference below from being set when a recent
                        // purchase was found.
                        if (hasValidPurchase2) {
                            onPurchaseCompleted(purchaseFinishedEventMap);
                            return;
                        }
                        // Set pref that interested user config is ready
                        Debug.v("Set interested user shared pref");
                        // With no recent purchase found, stores a per-user flag whose key includes
                        // the active user id.
                        PreferenceManager.getDefaultSharedPreferences(activityContext)
                                .edit()
                                .putBoolean(String.format("pref_show_preferred_po_interested_user_config_%1$s", UserHelper.getActiveUser(activityContext)), true)
                                .apply();
                    });
                }
                break;
        }
        // Only the OK branch reaches here with true; the cancel branch finishes in its own
        // callback.
        if (hasValidPurchase) {
            onPurchaseCompleted(purchaseFinishedEventMap);
        }
    }

    /**
     * Finishes a successful purchase: logs the event, shows a verifying dialog, refreshes user and
     * receipt data off the main thread, then resets the activity.
     */
    private void onPurchaseCompleted(@NonNull HashMap<String, String> purchaseFinishedEventMap) {
        Debug.v();
        // Track the purchase finished request
        Analytics.trackEvent(activityContext.getString(R.string.event_billing_service_purchase_response), purchaseFinishedEventMap);

        if (activityContext != null) {
            // Replaces the RESULT_CANCELED default set in onCreate, so the caller learns that a
            // purchase went through.
            setResults(Activity.RESULT_OK);
            LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.newInstance(activityContext.getString(R.string.verifying_purchase));
            loadingDialogFragment.show(activityContext);
            // Runs through handler after the sync, and skips dismissing and resetting if the
            // activity is already finishing.
            Callback callback = completed -> {
                Debug.v();
                if (!((Activity) activityContext).isFinishing()) {
                    loadingDialogFragment.cancel();
                    UserUtils.resetActivity(activityContext);
                }
            };

            // Create a background task
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // A new single-thread executor is created for each completion and shut down from
            // inside its own task once the work is queued.
            executor.execute(() -> {
                Debug.v("Updating user and receipt data from api");
                try {
                    // Load the active local user
                    int userId = UserHelper.getActiveUser(activityContext);
                    UserAsset user = AssetHelper.loadUser(activityContext, userId);
                    if (user != null) {
                        // Waits 3 seconds before downloading the user and then the purchase
                        // receipts.
                        Thread.sleep(3000);
                        // Sync user
                        SyncUtils.downloadStates(activityContext, user, UserAsset.class);

                        // Sync purchase receipts
                        SyncUtils.downloadStates(activityContext, user, PurchaseReceiptAsset.class);
                    }
                } catch (Exception e) {
                    // Do nothing
                }
                // Posted after the try block, so a sync failure that raises an Exception still
                // dismisses the dialog and resets the activity.
                handler.post(() -> callback.onCompleted(true));
                executor.shutdown();
            });
        }
    }

    /**
     * Both links are optional in a subclass's layout; a missing view just gets no click listener.
     */
    public void setupLegalViews() {
        Debug.v();
        View privacyTextView = mainView.findViewById(R.id.privacy_policy);
        if (privacyTextView != null) {
            // Opens the policy page in a Custom Tab, passing the upgrade label string along.
            privacyTextView.setOnClickListener(v -> Utils.openUrlInCustomTabs(activityContext, "https://vendor.example/privacy", activityContext.getString(R.string.value_upgrade)));
        }
        View termsTextView = mainView.findViewById(R.id.terms_conditions);
        if (termsTextView != null) {
            termsTextView.setOnClickListener(v -> Utils.openUrlInCustomTabs(activityContext, "https://vendor.example/eula", activityContext.getString(R.string.value_upgrade)));
        }
    }

    // *********************************************************************************************
    // ANALYTICS
    // *********************************************************************************************

    public void trackSelectedPurchaseOrder(@NonNull PurchaseOrderAsset purchaseOrderAsset) {
        // Logs the chosen order's id and name together with the navigation item's extras.
        Debug.v();
        HashMap<String, String> eventPropertyMap = new HashMap<>();
        eventPropertyMap.put(getString(R.string.property_purchase_order_id), String.valueOf(purchaseOrderAsset.getId()));
        eventPropertyMap.put(getString(R.string.property_purchase_order_name), purchaseOrderAsset.getName());

        BaseBundle baseBundle = navigationItemAsset.getExtraBundle();
        if (baseBundle != null) {
            // Add all navigation item bundle data to event
            // Every non-null bundle extra is copied into the event as a string. A key that matches
            // one of the order properties above replaces that value.
            for (String key : baseBundle.keySet()) {
                Object value = baseBundle.get(key);
                if (value != null) {
                    eventPropertyMap.put(key, value.toString());
                }
            }
        }
        // The event is sent even when the navigation item has no extra bundle.
        Analytics.trackEvent(activityContext.getString(R.string.event_selected_subscription_type), eventPropertyMap);
    }

    // *********************************************************************************************
    // RECYCLER
    // *********************************************************************************************

    public void onBuyButtonClick(@NonNull PurchaseOrderAsset purchaseOrderAsset, @Nullable PurchaseOrderAsset oldPurchaseOrderAsset) {
        // Starts the purchase for the chosen order, passing the old order when this is a
        // subscription change.
        Debug.v(purchaseOrderAsset);
        // requireActivity throws if the fragment is not attached.
        purchaseItem(requireActivity(), purchaseOrderAsset, oldPurchaseOrderAsset, true);

        // Create purchase started event
        HashMap<String, String> purchaseStartedEventMap = new HashMap<>();
        // Both events below are sent even when purchaseItem launched nothing, for example because
        // details were missing.
        purchaseStartedEventMap.put(activityContext.getString(R.string.property_purchase_order_id), String.valueOf(purchaseOrderAsset.getId()));
        Analytics.trackEvent(activityContext.getString(R.string.event_started_purchase_transaction), purchaseStartedEventMap);

        // Track upgrade button pressed event
        Analytics.trackEvent(activityContext.getString(R.string.event_upgrade_button_pressed), purchaseStartedEventMap);
    }
}
