/*
 * Loads what a set catalog page sells by querying the purchase orders that are not free and are
 * either the page's own order or its children, splitting them by whether they have a parent, then
 * attaching the receipt loaded for the page's order id. setCatalogPageAsset must be called before
 * doWork, which is the only reader of the page. The result is a Parcelable whose constructor reads
 * the two lists and the receipt back in the order writeToParcel writes them.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;

import java.util.ArrayList;

/**
 * What a catalog page sells: its paid purchase order (add-on) and the paid child orders that
 * extend it (extensions), in rank order, and the user's newest paid receipt of them.
 */
public class CatalogPageDataViewModel extends BaseViewModel<CatalogPageDataViewModel.CatalogPageData> {

    @Nullable
    private CatalogPageAsset mCatalogPageAsset;

    public void setCatalogPageAsset(@Nullable CatalogPageAsset catalogPageAsset) {
        mCatalogPageAsset = catalogPageAsset;
    }

    @Nullable
    @Override
    public CatalogPageData doWork(@NonNull Context context) {
        // Without a page there is no order id to query, so the load produces no value.
        if (mCatalogPageAsset == null) {
            return null;
        }
        int orderId = mCatalogPageAsset.getPurchaseOrderId();
        CatalogPageData data = new CatalogPageData();
        // Rows pass when their free flag is 0 or null and their id or parent_id equals the page's
        // order id; the same id is bound to both placeholders. A row with parentId > 0 becomes an
        // extension, any other an add-on: for order id 7, order 7 with parent 0 is an add-on and
        // order 12 with parent_id 7 is an extension.
        for (PurchaseOrderAsset order : AssetHelper.loadPurchaseOrders(context.getContentResolver(),
                "IFNULL(free, 0) = 0 AND (id = ? OR parent_id = ?)", orderId, orderId)) {
            (order.getParentId() > 0 ? data.extensions : data.addOns).add(order);
        }
        data.purchaseReceiptAsset = AssetHelper.loadPurchaseReceiptCatalog(context, orderId, false);
        Debug.v("page: %s, addOns: %d, extensions: %d", mCatalogPageAsset, data.addOns.size(), data.extensions.size());
        return data;
    }

    public static class CatalogPageData implements Parcelable {
        @NonNull
        public ArrayList<PurchaseOrderAsset> addOns = new ArrayList<>();
        @NonNull
        public ArrayList<PurchaseOrderAsset> extensions = new ArrayList<>();
        /** The user's newest paid receipt of the page's orders (it may not be activated yet); null for none. */
        @Nullable
        public PurchaseReceiptAsset purchaseReceiptAsset;

        public CatalogPageData() {
        }

        /**
         * Must read in the same order as writeToParcel (add-ons, extensions, receipt), or the
         * parcel is misread. readTypedList fills the lists the field initialisers already created.
         */
        protected CatalogPageData(Parcel in) {
            in.readTypedList(addOns, PurchaseOrderAsset.CREATOR);
            in.readTypedList(extensions, PurchaseOrderAsset.CREATOR);
            purchaseReceiptAsset = in.readParcelable(PurchaseReceiptAsset.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(addOns);
            dest.writeTypedList(extensions);
            dest.writeParcelable(purchaseReceiptAsset, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<CatalogPageData> CREATOR = new Creator<CatalogPageData>() {
            @Override
            public CatalogPageData createFromParcel(Parcel in) {
                return new CatalogPageData(in);
            }

            @Override
            public CatalogPageData[] newArray(int size) {
                return new CatalogPageData[size];
            }
        };
    }
}
