/*
 * Models a file that the content shows. It is read from the server's attachments JSON through the
 * Gson names and passed between screens as a Parcel. The Parcel constructor and writeToParcel must
 * list the same fields in the same order, after BaseAsset's id and type. The two purchase flags
 * come from the JSON but also have setters, so a loader can overwrite them before the asset is
 * shown.
 */
package com.qualadex.android.model;

import android.content.Context;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * A file (image, audio, video, document) with its URL and MIME type ({@code content_content_type}).
 * Ownership flags are selected or set by the loader.
 */
@Api(path = "attachments", limit = 100)
public class AttachmentAsset extends BaseAsset {

    @SerializedName("name")
    private String name;

    @SerializedName("content_content_type")
    private String contentContentType;

    @SerializedName("content_url")
    private String contentUrl;

    /** The large rendition of an image (preloaded by the splash screen). */
    @SerializedName("large_content_url")
    private String largeContentUrl;

    /** Length of audio and video, in seconds; 0 for other media. */
    @SerializedName("duration")
    private int duration;

    @SerializedName("sort_order")
    private int order;

    /**
     * A plain boolean, so JSON without the key leaves it false.
     */
    @SerializedName("purchase_order_free")
    private boolean purchaseOrderFree;

    @SerializedName("purchase_order_premium_purchased")
    private boolean purchaseOrderPremiumPurchased;

    public AttachmentAsset() {
    }

    /**
     * Reads in writeToParcel's order; adding a field to only one side shifts every later read, for
     * example a string read where an int was written.
     */
    protected AttachmentAsset(Parcel in) {
        super(in);
        name = in.readString();
        contentContentType = in.readString();
        contentUrl = in.readString();
        largeContentUrl = in.readString();
        duration = in.readInt();
        order = in.readInt();
        // Each boolean takes one byte, and any nonzero value reads as true.
        purchaseOrderFree = in.readByte() != 0;
        purchaseOrderPremiumPurchased = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(contentContentType);
        dest.writeString(contentUrl);
        dest.writeString(largeContentUrl);
        dest.writeInt(duration);
        dest.writeInt(order);
        // Written as 1 or 0 to match the readByte() != 0 reads.
        dest.writeByte((byte) (purchaseOrderFree ? 1 : 0));
        dest.writeByte((byte) (purchaseOrderPremiumPurchased ? 1 : 0));
    }

    /**
     * Rebuilds through the Parcel constructor, so the field order there decides what comes back.
     */
    public static final Creator<AttachmentAsset> CREATOR = new Creator<AttachmentAsset>() {
        @Override
        public AttachmentAsset createFromParcel(Parcel in) {
            return new AttachmentAsset(in);
        }

        @Override
        public AttachmentAsset[] newArray(int size) {
            return new AttachmentAsset[size];
        }
    };

    public String getName() {
        return name;
    }

    /** The MIME type, e.g. "image/png", "video/mp4". */
    public String getContentContentType() {
        return contentContentType;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    /**
     * Null when the JSON has no large_content_url.
     */
    @Nullable
    public String getLargeContentUrl() {
        return largeContentUrl;
    }

    public int getDuration() {
        return duration;
    }

    /** In a free purchase order. */
    public boolean isPurchaseOrderFree(@NonNull Context context) {
        // Returns the flag as the JSON gave it, or as setPurchaseOrderFree last set it.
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

    @NonNull
    @Override
    public String toString() {
        // Shows only the id, the name and the MIME type.
        return "AttachmentAsset{id=" + getId() + ", name='" + name + "', contentContentType='" + contentContentType + "'}";
    }
}
