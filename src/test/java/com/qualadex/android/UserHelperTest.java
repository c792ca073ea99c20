/*
 * Builds a small purchase catalogue in a Robolectric-backed provider and moves one user through
 * three receipt states, checking the upgrade status and the purchased features after each. The
 * steps must run in order because each one builds on the receipts saved before it. First a receipt
 * for the free order is saved, then a paid receipt that is still in force, then that same paid
 * receipt with its expiry moved just into the past. Every expiry is set relative to a single `now`
 * taken before the first receipt.
 */
package com.qualadex.android;

import static com.qualadex.android.AssetHelperTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;

import com.qualadex.android.UserHelper.UpgradeStatus.Status;
import com.qualadex.android.model.App;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Paid status comes only from a receipt in force of a paid order. */
@RunWith(RobolectricTestRunner.class)
public class UserHelperTest {

    @Test
    public void upgradeStatusFollowsReceipts() {
        // The provider is registered first, so the inserts and saves below reach DatabaseProvider
        // through the resolver under its authority.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseContract.CONTENT_AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        // Sets active user id 1 before any receipt is saved, so each save and status read below
        // runs with that user in force.
        UserHelper.setActiveUser(context, 1);
        // Runs before the app row is inserted, so later reads of App meet the row naming the
        // Subscription order type rather than App state left from earlier.
        App.destroy();
        insert(resolver, DatabaseContract.Apps.CONTENT_URI, "{\"id\":" + App.APP_ASSET_ID + ",\"purchase_order_type_name\":\"Subscription\"}");
        // Order type 1 is named Subscription to match the app row; orders 10 (paid, product
        // monthly, feature Progress) and 11 (free) are both of this type.
        insert(resolver, DatabaseContract.PurchaseOrderTypes.CONTENT_URI, "{\"id\":1,\"name\":\"Subscription\"}");
        insert(resolver, DatabaseContract.PurchaseOrders.CONTENT_URI, "{\"id\":10,\"free\":false,\"google_product_id\":\"monthly\",\"purchase_order_type_id\":1,\"features\":[\"Progress\"]}");
        insert(resolver, DatabaseContract.PurchaseOrders.CONTENT_URI, "{\"id\":11,\"free\":true,\"purchase_order_type_id\":1}");
        // Taken once so both expiries are relative to it: +60_000 ms is one minute ahead, -1 ms is
        // just past.
        long now = System.currentTimeMillis();

        // Order 11 is free, so its receipt leaves an upgrade available even with no other receipt
        // saved.
        PurchaseReceiptAsset free = receipt(11, 0);
        AssetHelper.saveState(context, free);
        assertEquals(Status.UPGRADE_AVAILABLE, UserHelper.getUpgradeStatus(context).status);

        PurchaseReceiptAsset paid = receipt(10, now + 60_000);
        AssetHelper.saveState(context, paid);
        UserHelper.UpgradeStatus status = UserHelper.getUpgradeStatus(context);
        assertEquals(Status.NO_UPGRADE_AVAILABLE, status.status);
        // The paid order in force is reported as the highest non-trial order by expiry.
        assertEquals(10, status.highestNonTrialExpiresAtPurchaseOrder.getId());
        assertTrue(PurchaseOrderHelper.getInstance(context).getPurchaseData().purchasedFeatures.contains("Progress"));

        // Changes the same receipt object and saves it again, now expiring 1 ms before `now`.
        paid.setExpiresAt(now - 1);
        AssetHelper.saveState(context, paid);
        status = UserHelper.getUpgradeStatus(context);
        assertEquals(Status.UPGRADE_AVAILABLE, status.status);
        // The expired order is still reported as the first purchase order while the status returns
        // to UPGRADE_AVAILABLE.
        assertEquals(10, status.firstPurchaseOrder.getId());
        // Checked with the same `now`: an expiry of now - 1 is before now, so the receipt is not
        // active.
        assertFalse(UserHelper.isPurchaseReceiptActive(paid, now));
        assertFalse(PurchaseOrderHelper.getInstance(context).getPurchaseData().purchasedFeatures.contains("Progress"));
    }

    /**
     * Every receipt has purchasedAt 1000, so only the order id and the expiry differ between them.
     */
    private static PurchaseReceiptAsset receipt(int purchaseOrderId, long expiresAt) {
        PurchaseReceiptAsset receipt = new PurchaseReceiptAsset();
        receipt.setPurchaseOrderId(purchaseOrderId);
        receipt.setExpiresAt(expiresAt);
        receipt.setPurchasedAt(1000);
        return receipt;
    }
}
