package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * The user's receipt for a purchase order, from the store ({@code platform}, e.g. "android" or
 * "web_app") or granted by the server. Times are milliseconds; expiresAt 0 means it never expires.
 * An unrealized receipt is bought but not yet started by the user. A receipt the server deleted
 * comes down with {@code deleted} set and is removed locally by its platform receipt.
 */
@Api(path = "purchase_receipts")
public class PurchaseReceiptAsset extends BaseState {

    @Expose
    @SerializedName("purchase_order_id")
    private int purchaseOrderId;

    @Expose
    @SerializedName("platform")
    private String platform;

    /**
     * Local removal of a deleted receipt matches on this value, so a stored receipt must keep the
     * same string the server has.
     */
    @Expose
    @SerializedName("platform_receipt")
    private String platformReceipt;

    @Expose
    @SerializedName("purchased_at")
    private long purchasedAt;

    @Expose
    @SerializedName("expires_at")
    private long expiresAt;

    @Expose
    @SerializedName("auto_renew")
    private boolean autoRenew;

    @Expose
    @SerializedName("unrealized")
    private boolean unrealized;

    /**
     * There is no setter, so the value is filled from the server's JSON or a parcel and is not set
     * by app code through this class.
     */
    @Expose
    @SerializedName("deleted")
    private boolean deleted;

    public PurchaseReceiptAsset() {
    }

    public int getPurchaseOrderId() {
        return purchaseOrderId;
    }

    public void setPurchaseOrderId(int purchaseOrderId) {
        this.purchaseOrderId = purchaseOrderId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPlatformReceipt() {
        return platformReceipt;
    }

    public void setPlatformReceipt(String platformReceipt) {
        this.platformReceipt = platformReceipt;
    }

    /** Milliseconds. */
    public long getPurchasedAt() {
        return purchasedAt;
    }

    public void setPurchasedAt(long purchasedAt) {
        this.purchasedAt = purchasedAt;
    }

    /** Milliseconds; 0 when the receipt does not expire. */
    public long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public boolean isAutoRenew() {
        return autoRenew;
    }

    public void setAutoRenew(boolean autoRenew) {
        this.autoRenew = autoRenew;
    }

    public boolean isUnrealized() {
        return unrealized;
    }

    public void setUnrealized(boolean unrealized) {
        this.unrealized = unrealized;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Android needs a static CREATOR on each Parcelable. This one passes the class to
     * BaseState.fromParcel so that the result is a PurchaseReceiptAsset.
     */
    public static final Creator<PurchaseReceiptAsset> CREATOR = new Creator<PurchaseReceiptAsset>() {
        @Override
        public PurchaseReceiptAsset createFromParcel(Parcel in) {
            return fromParcel(in, PurchaseReceiptAsset.class);
        }

        @Override
        public PurchaseReceiptAsset[] newArray(int size) {
            return new PurchaseReceiptAsset[size];
        }
    };
}
