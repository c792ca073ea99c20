package com.qualadex.android.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * An entry of a navigation group (bottom bar, dashboard carousel, shortcuts...): a name and a
 * {@link NavigationDestination} with the id of what it opens ({@code resource_id}). Screens also
 * use it, with no server id, to say what to open next; {@link #getExtraBundle()} carries their
 * extras (never stored, kept in Parcels).
 * <p>
 * Ownership flags and asset counts are not sent by the server: a loader selects or sets them.
 */
@Api(path = "navigation_items", limit = 100)
public class NavigationItemAsset extends BaseAsset {

    @SerializedName("name")
    private String name;

    @SerializedName("navigation_destination")
    private String navigationDestination;

    @SerializedName("resource_id")
    private int resourceId;

    @SerializedName("navigation_group_id")
    private int navigationGroupId;

    /**
     * Position within the navigation group.
     */
    @SerializedName("sort_order")
    private int order;

    /** The icon is the drawable "nav_icon_&lt;id&gt;"; 0 for none. */
    @SerializedName("navigation_icon_id")
    private int navigationIconId;

    @SerializedName("purchase_order_free")
    private boolean purchaseOrderFree;

    @SerializedName("purchase_order_premium_purchased")
    private boolean purchaseOrderPremiumPurchased;

    /**
     * Not sent by the server; 0 until a loader sets it, like totalAssetsCount and the two
     * purchase-order flags.
     */
    @SerializedName("purchased_assets_count")
    private int purchasedAssetsCount;

    @SerializedName("total_assets_count")
    private int totalAssetsCount;

    /**
     * transient, so Gson neither reads nor writes it. Extras exist only in memory, in Parcels and
     * in copies.
     */
    private transient Bundle extraBundle = new Bundle();

    public NavigationItemAsset() {
    }

    /** A copy of other with a copy of its extras. */
    public NavigationItemAsset(@NonNull Context context, @NonNull NavigationItemAsset other) {
        setId(other.getId());
        setType(other.getType());
        name = other.name;
        navigationDestination = other.navigationDestination;
        resourceId = other.resourceId;
        navigationGroupId = other.navigationGroupId;
        order = other.order;
        navigationIconId = other.navigationIconId;
        purchaseOrderFree = other.purchaseOrderFree;
        purchaseOrderPremiumPurchased = other.purchaseOrderPremiumPurchased;
        purchasedAssetsCount = other.purchasedAssetsCount;
        totalAssetsCount = other.totalAssetsCount;
        extraBundle = new Bundle(other.getExtraBundle());
    }

    /**
     * Reads in exactly the order writeToParcel writes, base class fields first. Each boolean is
     * one byte, and any nonzero byte is true.
     */
    protected NavigationItemAsset(Parcel in) {
        super(in);
        name = in.readString();
        navigationDestination = in.readString();
        resourceId = in.readInt();
        navigationGroupId = in.readInt();
        order = in.readInt();
        navigationIconId = in.readInt();
        purchaseOrderFree = in.readByte() != 0;
        purchaseOrderPremiumPurchased = in.readByte() != 0;
        purchasedAssetsCount = in.readInt();
        totalAssetsCount = in.readInt();
        // With the class's own loader, the Bundle can unparcel app classes stored in the extras.
        extraBundle = in.readBundle(NavigationItemAsset.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first, to match the Parcel constructor; reordering either side breaks
        // reading.
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(navigationDestination);
        dest.writeInt(resourceId);
        dest.writeInt(navigationGroupId);
        dest.writeInt(order);
        dest.writeInt(navigationIconId);
        dest.writeByte((byte) (purchaseOrderFree ? 1 : 0));
        dest.writeByte((byte) (purchaseOrderPremiumPurchased ? 1 : 0));
        dest.writeInt(purchasedAssetsCount);
        dest.writeInt(totalAssetsCount);
        // Goes through the getter, so a null field still writes an empty Bundle and the reader
        // always gets one.
        dest.writeBundle(getExtraBundle());
    }

    public static final Creator<NavigationItemAsset> CREATOR = new Creator<NavigationItemAsset>() {
        @Override
        public NavigationItemAsset createFromParcel(Parcel in) {
            return new NavigationItemAsset(in);
        }

        @Override
        public NavigationItemAsset[] newArray(int size) {
            return new NavigationItemAsset[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNavigationDestination() {
        return navigationDestination;
    }

    public void setNavigationDestination(String navigationDestination) {
        this.navigationDestination = navigationDestination;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getOrder() {
        return order;
    }

    public int getNavigationIconId() {
        return navigationIconId;
    }

    /** The item's extras; never null. */
    @NonNull
    public Bundle getExtraBundle() {
        // Recreated here whenever the field is null, so callers never see null.
        if (extraBundle == null) {
            extraBundle = new Bundle();
        }
        return extraBundle;
    }

    /** In a free purchase order. */
    public boolean isPurchaseOrderFree(@NonNull Context context) {
        return purchaseOrderFree;
    }

    public void setPurchaseOrderFree(boolean purchaseOrderFree) {
        this.purchaseOrderFree = purchaseOrderFree;
    }

    /** In a paid purchase order the user bought. */
    public boolean isPurchaseOrderPremiumPurchased() {
        return purchaseOrderPremiumPurchased;
    }

    public void setPurchaseOrderPremiumPurchased(boolean purchaseOrderPremiumPurchased) {
        this.purchaseOrderPremiumPurchased = purchaseOrderPremiumPurchased;
    }

    /** Assets under this item the user owns (media library widgets). */
    public int getPurchasedAssetsCount() {
        return purchasedAssetsCount;
    }

    public void setPurchasedAssetsCount(int purchasedAssetsCount) {
        this.purchasedAssetsCount = purchasedAssetsCount;
    }

    /** All assets under this item (media library widgets). */
    public int getTotalAssetsCount() {
        return totalAssetsCount;
    }

    public void setTotalAssetsCount(int totalAssetsCount) {
        this.totalAssetsCount = totalAssetsCount;
    }

    @NonNull
    @Override
    public String toString() {
        // Extras and the ownership data are left out.
        return "NavigationItemAsset{id=" + getId() + ", name='" + name + "', navigationDestination='" + navigationDestination
                + "', resourceId=" + resourceId + "}";
    }
}
