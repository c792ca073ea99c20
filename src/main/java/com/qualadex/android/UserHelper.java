package com.qualadex.android;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.qualadex.android.model.App;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;

import java.util.ArrayList;

public final class UserHelper {

    private static final String PREF_ACTIVE_USER_ID = "active_user_id";
    /** Product var: true keeps the upgrade screen from popping up at app start. */
    private static final String PRODUCT_VAR_DISABLE_UPGRADE_SCREEN_POPUP = "disable_upgrade_screen_popup";
    private static final String TYPE_TIERED_PRICING = "Tiered Pricing";

    /**
     * Where the active user stands with the app's plans (the orders of the app's purchase order
     * type). Each order carries the user's receipt of it.
     */
    public static final class UpgradeStatus {

        public enum Status {
            /** A paid plan is in force and there is no higher one. */
            NO_UPGRADE_AVAILABLE,
            /** The app sells no plan. */
            NOT_UPGRADEABLE_APP,
            UPGRADE_AVAILABLE,
            /** No paid plan, but a trial is in force. */
            TRIAL_ACTIVE
        }

        @NonNull
        public Status status = Status.UPGRADE_AVAILABLE;
        /** The last in rank order (sort_order, id) of the trials in force. */
        @Nullable
        public PurchaseOrderAsset highestTrialActivePurchaseOrder;
        /** The last in rank order of the other orders in force, a paid one before any free one. */
        @Nullable
        public PurchaseOrderAsset highestNonTrialActivePurchaseOrder;
        /** Of those, the one whose receipt expires last (0 = never), a paid one before any free one. */
        @Nullable
        public PurchaseOrderAsset highestNonTrialExpiresAtPurchaseOrder;
        /** The paid plan (not a trial) bought first, in force or not. */
        @Nullable
        public PurchaseOrderAsset firstPurchaseOrder;
    }

    private UserHelper() {
    }

    /**
     * The id of the signed-in user, or 0 when no one is signed in.
     */
    public static int getActiveUser(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_ACTIVE_USER_ID, 0);
    }

    /**
     * Makes userId the signed-in user; 0 signs everyone out.
     */
    public static void setActiveUser(Context context, int userId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_ACTIVE_USER_ID, userId).apply();
    }

    /** In force: not deleted and never expiring (0) or expiring after now (milliseconds). */
    public static boolean isPurchaseReceiptActive(@Nullable PurchaseReceiptAsset receipt, long now) {
        return receipt != null && !receipt.isDeleted() && (receipt.getExpiresAt() == 0 || receipt.getExpiresAt() > now);
    }

    /** A trial: a paid order that is not sold in the store (no google_product_id); the server grants it. */
    static boolean isTrial(@NonNull PurchaseOrderAsset order) {
        // Free orders are never trials; a null or empty product id counts as not sold.
        return !order.isFree() && TextUtils.isEmpty(order.getGoogleProductId());
    }

    public static boolean isUpgradeScreenPopupDisabled(@NonNull Context context) {
        return AssetHelper.loadProductVar(context, PRODUCT_VAR_DISABLE_UPGRADE_SCREEN_POPUP, false);
    }

    /**
     * From the active user's realized receipts of the app's plans: a paid plan (not a trial) in
     * force gives NO_UPGRADE_AVAILABLE (UPGRADE_AVAILABLE for tiered pricing below the top tier),
     * else a trial in force TRIAL_ACTIVE; a synced app without paid plans is NOT_UPGRADEABLE_APP.
     */
    @NonNull
    public static UpgradeStatus getUpgradeStatus(@NonNull Context context) {
        ContentResolver resolver = context.getContentResolver();
        String type = App.getInstance(context).getPurchaseOrderTypeName();
        long now = System.currentTimeMillis();
        UpgradeStatus upgradeStatus = new UpgradeStatus();
        PurchaseOrderAsset highestPaid = null;
        // The field comments rely on this list coming in rank order: each later match replaces the
        // earlier one.
        for (PurchaseOrderAsset order : AssetHelper.loadPurchaseOrdersOwned(resolver, type, true, true, false, false, true)) {
            PurchaseReceiptAsset receipt = order.getPurchaseReceipt();
            boolean paid = !order.isFree() && !isTrial(order);
            // Earliest purchased_at wins among paid plans, expired ones included. The receipt is
            // read here, so every owned order must carry one.
            if (paid && (upgradeStatus.firstPurchaseOrder == null
                    || receipt.getPurchasedAt() < upgradeStatus.firstPurchaseOrder.getPurchaseReceipt().getPurchasedAt())) {
                upgradeStatus.firstPurchaseOrder = order;
            }
            // firstPurchaseOrder is settled before this check, so expired purchases still count
            // for it.
            if (!isPurchaseReceiptActive(receipt, now)) {
                continue;
            }
            if (isTrial(order)) {
                upgradeStatus.highestTrialActivePurchaseOrder = order;
                continue;
            }
            // a paid order beats a free one; else the later in rank, or the later expiry
            PurchaseOrderAsset highest = upgradeStatus.highestNonTrialActivePurchaseOrder;
            // Once a paid order is held, a free one never replaces it; among paid orders, or among
            // free ones, the later one wins.
            if (highest == null || highest.isFree() || paid) {
                upgradeStatus.highestNonTrialActivePurchaseOrder = order;
            }
            PurchaseOrderAsset latest = upgradeStatus.highestNonTrialExpiresAtPurchaseOrder;
            // Only an order of the same kind competes on expiry, and with equal expiries the later
            // order wins.
            if (latest == null || (latest.isFree() && paid) || (latest.isFree() != paid
                    && AssetHelper.expiry(receipt) >= AssetHelper.expiry(latest.getPurchaseReceipt()))) {
                upgradeStatus.highestNonTrialExpiresAtPurchaseOrder = order;
            }
            // Since the list is in rank order, this ends as the highest paid plan in force.
            highestPaid = paid ? order : highestPaid;
        }
        // All non-free plans of the type, owned or not; removing trials leaves the store tiers in
        // their loaded order.
        ArrayList<PurchaseOrderAsset> plans = AssetHelper.loadPurchaseOrders(resolver,
                "IFNULL(free, 0) = 0 AND purchase_order_type_id IN (SELECT id FROM purchase_order_types WHERE name = ?)", type);
        plans.removeIf(UserHelper::isTrial);
        if (highestPaid != null) {
            // The top tier is the last plan: with three tiers, owning the second (index 1) leaves
            // an upgrade.
            upgradeStatus.status = TYPE_TIERED_PRICING.equals(type) && plans.indexOf(highestPaid) < plans.size() - 1
                    ? UpgradeStatus.Status.UPGRADE_AVAILABLE : UpgradeStatus.Status.NO_UPGRADE_AVAILABLE;
        } else if (upgradeStatus.highestTrialActivePurchaseOrder != null) {
            upgradeStatus.status = UpgradeStatus.Status.TRIAL_ACTIVE;
        } else if (plans.isEmpty() && AssetHelper.loadAppAsset(resolver, App.APP_ASSET_ID) != null) {
            upgradeStatus.status = UpgradeStatus.Status.NOT_UPGRADEABLE_APP;
        }
        return upgradeStatus;
    }
}
