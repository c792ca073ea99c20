/*
 * Lists, as cards, the paid purchase orders of one purchase-order type and lets the user buy any
 * order whose store price is known. The navigation item's destination picks the type. onCreate
 * fills the inherited mPurchaseOrderAssets from the database. onViewCreated draws the cards at
 * once and requests product details if the billing client is ready. onPurchaseInfoReady redraws
 * the cards so that prices known by then replace "not available" and their buttons become active.
 * A buy tap records the choice, then passes the order to onBuyButtonClick, together with the
 * current subscription when subscriptions are shown.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.ProductDetails;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;

/**
 * The plans behind "more options": every paid purchase order sold in the store, of the app's type
 * (the tiers of tiered pricing, else subscriptions), with its store price; each one buyable once
 * its price is known.
 */
public class UpgradeOptionsFragment extends BaseUpgradeFragment {

    public static UpgradeOptionsFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle args = new Bundle();
        args.putParcelable(FragmentFactory.KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        UpgradeOptionsFragment fragment = new UpgradeOptionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getPurchaseOrderTypeName() {
        // Only the TIERS_UPGRADE destination yields tiered pricing. Every other destination, null
        // included, falls back to "Subscription", because equals is called on the constant.
        return FragmentFactory.TIERS_UPGRADE.equals(navigationItemAsset.getNavigationDestination()) ? "Tiered Pricing" : "Subscription";
    }

    private boolean isSubscription() {
        return "Subscription".equals(getPurchaseOrderTypeName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null free flag counts as 0, so the order is treated as paid. A null store product id
        // counts as empty and is left out. The type is matched by name through the subquery, using
        // the bound type name.
        mPurchaseOrderAssets.addAll(AssetHelper.loadPurchaseOrders(activityContext.getContentResolver(),
                "IFNULL(free, 0) = 0 AND IFNULL(google_product_id, '') != ''"
                        + " AND purchase_order_type_id IN (SELECT id FROM purchase_order_types WHERE name = ?)", getPurchaseOrderTypeName()));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return mainView = inflater.inflate(R.layout.fragment_addon_items, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        showPurchaseOrders();
        // When the client is not ready yet, the cards keep their "not available" prices and
        // disabled buttons until a later onPurchaseInfoReady redraws them.
        if (mBillingClient.isReady()) {
            getProductInfos();
        }
    }

    @Override
    public void onPurchaseInfoReady() {
        // The callback can come after the fragment has left its activity. isAdded keeps getString
        // and the view lookups from running then.
        if (isAdded()) {
            showPurchaseOrders();
        }
    }

    /** A card for each order: its name, its price (not available without store details) and its buy button. */
    private void showPurchaseOrders() {
        ViewGroup cardsHolder = mainView.findViewById(R.id.cards_holder);
        // Clearing first makes each redraw replace the cards instead of appending a second set.
        cardsHolder.removeAllViews();
        for (PurchaseOrderAsset order : mPurchaseOrderAssets) {
            View card = LayoutInflater.from(activityContext).inflate(R.layout.item_addon_card, cardsHolder, false);
            ((TextView) card.findViewById(R.id.name)).setText(order.getName());
            String price = getPriceText(order.getProductDetails());
            ((TextView) card.findViewById(R.id.price)).setText(price != null ? price : getString(R.string.not_available));
            Button button = card.findViewById(R.id.button);
            // With no price there is no store product to buy, so the button stays disabled until
            // product details arrive.
            button.setEnabled(price != null);
            button.setOnClickListener(v -> {
                trackSelectedPurchaseOrder(order);
                // The subscribed order is looked up at tap time and passed only for subscriptions.
                // Tiers pass null.
                onBuyButtonClick(order, isSubscription() ? SubscriptionHelper.getCurrentlySubscribedPurchaseOrder(activityContext) : null);
            });
            cardsHolder.addView(card);
        }
    }

    /** A subscription's trial or billing text, a one-time product's price; null without a price. */
    @Nullable
    private String getPriceText(@Nullable ProductDetails productDetails) {
        // A one-time offer wins whenever it is present. Anything else is read as a subscription,
        // whose trial text is preferred over its billing-period text. For example, a subscription
        // without a trial shows its period text.
        if (productDetails == null) {
            return null;
        }
        if (productDetails.getOneTimePurchaseOfferDetails() != null) {
            return productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
        SubscriptionHelper.Details details = new SubscriptionHelper.Details(productDetails);
        String trial = SubscriptionHelper.getSubscriptionTrialPeriodText(activityContext, details, false);
        return trial != null ? trial : SubscriptionHelper.getSubscriptionPeriodText(activityContext, details);
    }
}
