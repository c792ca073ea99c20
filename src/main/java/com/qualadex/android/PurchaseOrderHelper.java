/*
 * Caches what the active user's purchases unlock. A single instance holds lazily built Data.
 * Content observers on receipts, orders and the user clear it, and the next getPurchaseData reads
 * it again. load goes through the orders in rank order. Each order either adds its feature names,
 * when the user holds it, or joins the list of orders the user can buy.
 */
package com.qualadex.android;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * What the active user's purchases unlock. Kept until purchase orders, receipts or the user change.
 */
public final class PurchaseOrderHelper {

    /**
     * Only the application context is kept (see the constructor), so the static field holds no
     * activity.
     */
    @SuppressLint("StaticFieldLeak") // the application context
    private static PurchaseOrderHelper sInstance;

    /**
     * Also serves as the identity check in getInstance.
     */
    private final Context mContext;
    /**
     * Null means stale; clear sets it and getPurchaseData fills it again.
     */
    @Nullable
    private Data mData;

    public static final class Data {
        /** The "features" names of the orders the user holds: free ones and those with a realized receipt in force. */
        @NonNull
        public final Set<String> purchasedFeatures = new HashSet<>();
        /** Paid top-level orders the user does not hold, not trials, for the user's classification or any; in rank order. */
        @NonNull
        public final ArrayList<PurchaseOrderAsset> availableOrderAssets = new ArrayList<>();
    }

    private PurchaseOrderHelper(@NonNull Context context) {
        mContext = context.getApplicationContext();
        // With a null handler, onChange may run on any thread; clear is synchronized like the
        // readers, so a clear never interleaves with a load.
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                clear();
            }
        };
        ContentResolver resolver = mContext.getContentResolver();
        // notifyForDescendants is true, so a change to any row under these URIs also clears the
        // cache.
        resolver.registerContentObserver(DatabaseContract.PurchaseReceipts.CONTENT_URI, true, observer);
        resolver.registerContentObserver(DatabaseContract.PurchaseOrders.CONTENT_URI, true, observer);
        resolver.registerContentObserver(DatabaseContract.User.CONTENT_URI, true, observer);
    }

    @NonNull
    public static synchronized PurchaseOrderHelper getInstance(@NonNull Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) { // a new application (as in tests)
            sInstance = new PurchaseOrderHelper(context);
        }
        return sInstance;
    }

    @NonNull
    public synchronized Data getPurchaseData() {
        // Loads lazily: only the first call after a clear does the query work. Later callers get
        // the same Data object until the next change.
        if (mData == null) {
            recreateNow();
        }
        return mData;
    }

    /** Reads the purchase data again now. */
    public synchronized void recreateNow() {
        mData = load();
    }

    private synchronized void clear() {
        mData = null;
    }

    private Data load() {
        Data data = new Data();
        ContentResolver resolver = mContext.getContentResolver();
        Set<Integer> owned = AssetHelper.ownedPurchaseOrderIds(resolver, false);
        UserAsset user = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));
        String classification = user != null ? user.getClassification() : null;
        // Column 1 is the JSON and column 2 the classification. Sorting by sort_order, then id,
        // gives availableOrderAssets its rank order.
        try (Cursor cursor = resolver.query(DatabaseContract.PurchaseOrders.CONTENT_URI,
                new String[]{"id", DatabaseContract.COLUMN_JSON, "user_classification"}, null, null, "sort_order, id")) {
            while (cursor != null && cursor.moveToNext()) {
                PurchaseOrderAsset order = new PurchaseOrderAsset(cursor);
                // An order counts as held when it is free or its id is owned, and it yields
                // features only when its JSON is present.
                if ((order.isFree() || owned.contains(order.getId())) && !cursor.isNull(1)) {
                    JsonElement features = JsonParser.parseString(cursor.getString(1)).getAsJsonObject().get("features");
                    // A missing or non-array "features" adds nothing. {"features":["a","b"]} adds
                    // "a" and "b".
                    for (JsonElement feature : features != null && features.isJsonArray() ? features.getAsJsonArray() : new JsonArray()) {
                        data.purchasedFeatures.add(feature.getAsString());
                    }
                } else if (!order.isFree() && order.getParentId() == 0 && !UserHelper.isTrial(order)
                        && (TextUtils.isEmpty(cursor.getString(2)) || cursor.getString(2).equals(classification))) {
                    data.availableOrderAssets.add(order);
                }
            }
        }
        Debug.v("purchasedFeatures: %s, availableOrderAssets: %d", data.purchasedFeatures, data.availableOrderAssets.size());
        return data;
    }
}
