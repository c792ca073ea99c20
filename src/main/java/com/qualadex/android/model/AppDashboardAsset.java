package com.qualadex.android.model;

import android.content.Context;
import android.os.Parcel;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * An app dashboard: a home screen of widgets (the dashboard_widgets with its app_dashboard_id),
 * opened by a navigation item with destination "dashboard" and the dashboard's id as resource id.
 * One with hidden_show_on_purchase shows only when a purchase order holding it is free or bought.
 */
@Api(path = "app_dashboards")
public class AppDashboardAsset extends BaseAsset {

    @SerializedName("name")
    private String name;

    /**
     * From the server. When it is true, the two purchase flags below decide whether the dashboard
     * shows.
     */
    @SerializedName("hidden_show_on_purchase")
    private boolean hiddenShowOnPurchase;

    @SerializedName("purchase_order_free")
    private boolean purchaseOrderFree;

    @SerializedName("purchase_order_premium_purchased")
    private boolean purchaseOrderPremiumPurchased;

    public AppDashboardAsset() {
    }

    /**
     * Reads in the order writeToParcel writes: name, then the three flags. Each flag is one byte,
     * and any non-zero byte is true.
     */
    protected AppDashboardAsset(Parcel in) {
        super(in);
        name = in.readString();
        hiddenShowOnPurchase = in.readByte() != 0;
        purchaseOrderFree = in.readByte() != 0;
        purchaseOrderPremiumPurchased = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeByte((byte) (hiddenShowOnPurchase ? 1 : 0));
        dest.writeByte((byte) (purchaseOrderFree ? 1 : 0));
        dest.writeByte((byte) (purchaseOrderPremiumPurchased ? 1 : 0));
    }

    public static final Creator<AppDashboardAsset> CREATOR = new Creator<AppDashboardAsset>() {
        @Override
        public AppDashboardAsset createFromParcel(Parcel in) {
            return new AppDashboardAsset(in);
        }

        @Override
        public AppDashboardAsset[] newArray(int size) {
            return new AppDashboardAsset[size];
        }
    };

    public String getName() {
        return name;
    }

    public boolean getHiddenShowOnPurchase() {
        return hiddenShowOnPurchase;
    }

    /** In a free purchase order. */
    public boolean isPurchaseOrderFree(@NonNull Context context) {
        return purchaseOrderFree;
    }

    /**
     * Replaces the value read from JSON. The Parcel carries the new value, so the next screen sees
     * it too.
     */
    public void setPurchaseOrderFree(boolean purchaseOrderFree) {
        this.purchaseOrderFree = purchaseOrderFree;
    }

    /** In a paid purchase order the user bought. */
    public boolean isPurchaseOrderPremiumPurchased() {
        return purchaseOrderPremiumPurchased;
    }

    /**
     * Also travels in the Parcel, so set it before the dashboard is handed on.
     */
    public void setPurchaseOrderPremiumPurchased(boolean purchaseOrderPremiumPurchased) {
        this.purchaseOrderPremiumPurchased = purchaseOrderPremiumPurchased;
    }

    @NonNull
    @Override
    public String toString() {
        return "AppDashboardAsset{id=" + getId() + ", name='" + name + "'}";
    }
}
