package com.qualadex.android.model;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.qualadex.android.Debug;
import com.qualadex.android.provider.DatabaseContract;

/**
 * The product the app sells, read once from the stored {@link AppAsset} and kept until
 * {@link #destroy()} (the splash screen reloads it after each sync). Before the app asset is
 * synced every value is null.
 */
public final class App {

    /** The server id of this product's app asset. */
    public static final int APP_ASSET_ID = 965029725;

    /**
     * Held until destroy(); getInstance reads the database only while this is null.
     */
    private static App sInstance;

    private final String productName;
    private final String productEmail;
    private final String purchaseOrderTypeName;

    private App(AppAsset appAsset) {
        productName = appAsset != null ? appAsset.getName() : null;
        productEmail = appAsset != null ? appAsset.getProductEmail() : null;
        purchaseOrderTypeName = appAsset != null ? appAsset.getPurchaseOrderTypeName() : null;
    }

    @NonNull
    public static synchronized App getInstance(@NonNull Context context) {
        // A missing app asset still builds an App with every value null, and it is not read again
        // until destroy().
        if (sInstance == null) {
            sInstance = new App(loadAppAsset(context));
        }
        return sInstance;
    }

    private static AppAsset loadAppAsset(@NonNull Context context) {
        AppAsset appAsset = null;
        try (Cursor cursor = context.getContentResolver().query(DatabaseContract.Apps.CONTENT_URI,
                new String[]{DatabaseContract.COLUMN_JSON}, "id=?", new String[]{String.valueOf(APP_ASSET_ID)}, null)) {
            // No row, or a NULL json column, leaves appAsset null.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                appAsset = new Gson().fromJson(cursor.getString(0), AppAsset.class);
            }
        } catch (RuntimeException e) {
            Debug.w(e);
        }
        Debug.v("appAsset: %s", appAsset);
        return appAsset;
    }

    /**
     * The next getInstance reads the stored app asset again, so call this once that asset has
     * changed.
     */
    public static synchronized void destroy() {
        sInstance = null;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductEmail() {
        return productEmail;
    }

    /** "Subscription", "Tiered Pricing", ...; null before the app asset is synced. */
    public String getPurchaseOrderTypeName() {
        return purchaseOrderTypeName;
    }
}
