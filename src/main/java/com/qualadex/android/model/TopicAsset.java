/*
 * A topic from the topics path, whose Api annotation sets a limit of 100. Its title, HTML content,
 * source, sort order and two purchase-order flags are read from JSON by their serialized names,
 * and the loader may overwrite the flags through the setters. Parcelling writes the base fields
 * first and then these six, in a fixed order that the Parcel constructor reads back, with each
 * boolean stored as one byte.
 */
package com.qualadex.android.model;

import android.content.Context;
import android.os.Parcel;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * A topic: a titled text (HTML) about a subject, associated with categories through
 * product_associations. Ownership flags are selected or set by the loader.
 */
@Api(path = "topics", limit = 100)
public class TopicAsset extends BaseAsset {

    @SerializedName("title")
    private String title;

    @SerializedName("content")
    private String content;

    @SerializedName("source")
    private String source;

    /**
     * The JSON key is sort_order, but the field is named order.
     */
    @SerializedName("sort_order")
    private int order;

    @SerializedName("purchase_order_free")
    private boolean purchaseOrderFree;

    @SerializedName("purchase_order_premium_purchased")
    private boolean purchaseOrderPremiumPurchased;

    public TopicAsset() {
    }

    /**
     * Must match writeToParcel field for field, after the base fields. A reordered pair of strings
     * would silently land in the wrong fields.
     */
    protected TopicAsset(Parcel in) {
        super(in);
        title = in.readString();
        content = in.readString();
        source = in.readString();
        order = in.readInt();
        // Any nonzero byte reads back as true.
        purchaseOrderFree = in.readByte() != 0;
        purchaseOrderPremiumPurchased = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(source);
        dest.writeInt(order);
        // Each flag is written as byte 1 or 0, which the constructor turns back into a boolean
        // with != 0.
        dest.writeByte((byte) (purchaseOrderFree ? 1 : 0));
        dest.writeByte((byte) (purchaseOrderPremiumPurchased ? 1 : 0));
    }

    public static final Creator<TopicAsset> CREATOR = new Creator<TopicAsset>() {
        @Override
        public TopicAsset createFromParcel(Parcel in) {
            return new TopicAsset(in);
        }

        @Override
        public TopicAsset[] newArray(int size) {
            return new TopicAsset[size];
        }
    };

    public String getTitle() {
        return title;
    }

    /** The topic's text, HTML. */
    public String getContent() {
        return content;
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

    /**
     * Lets the loader set ownership after download, overriding any value parsed from JSON.
     */
    public void setPurchaseOrderPremiumPurchased(boolean purchaseOrderPremiumPurchased) {
        this.purchaseOrderPremiumPurchased = purchaseOrderPremiumPurchased;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints only the id and title, leaving out the HTML content.
        return "TopicAsset{id=" + getId() + ", title='" + title + "'}";
    }
}
