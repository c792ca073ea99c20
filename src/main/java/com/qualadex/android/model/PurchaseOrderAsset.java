package com.qualadex.android.model;

import android.database.Cursor;
import android.os.Parcel;

import androidx.annotation.NonNull;

import com.android.billingclient.api.ProductDetails;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

import java.util.Arrays;

/**
 * Something the user can buy or is given: a subscription, a one-time product, an add-on or the
 * free base order. It holds the assets its {@code *_ids} arrays name. Its type ("Subscription",
 * "Tiered Pricing", ...) is a purchase order type's name. Two orders are equal when their ids are.
 * <p>
 * Not stored: the user's receipt for the order ({@link #getPurchaseReceipt()}, set by whoever loads
 * owned orders) and the store's product details.
 */
@Api(path = "purchase_orders")
public class PurchaseOrderAsset extends BaseAsset {

    /**
     * Columns for the purchase order queries (PurchaseOrders asset type URIs, joined with
     * purchase_order_types); read back with {@link #PurchaseOrderAsset(Cursor)}.
     */
    public static final String[] PROJECTION = new String[]{
            "purchase_orders.id AS id",
            "purchase_orders.json AS json",
            "purchase_order_types.name AS purchase_order_type_name"
    };

    @SerializedName("name")
    private String name;

    @SerializedName("google_product_id")
    private String googleProductId;

    @SerializedName("parent_id")
    private int parentId;

    @SerializedName("purchase_order_type_id")
    private int purchaseOrderTypeId;

    /**
     * The cursor constructor fills this from purchase_order_types.name and overrides the value in
     * the stored JSON.
     */
    @SerializedName("purchase_order_type_name")
    private String purchaseOrderTypeName;

    @SerializedName("user_classification")
    private String userClassification;

    @SerializedName("free")
    private boolean free;

    @SerializedName("one_time_sub")
    private boolean oneTimeSub;

    @SerializedName("days_until_expiration")
    private int daysUntilExpiration;

    @SerializedName("attachment_ids")
    private int[] attachmentIds;

    @SerializedName("category_ids")
    private int[] categoryIds;

    @SerializedName("flashcard_ids")
    private int[] flashcardIds;

    @SerializedName("topic_ids")
    private int[] topicIds;

    @SerializedName("learning_module_ids")
    private int[] learningModuleIds;

    @SerializedName("navigation_item_ids")
    private int[] navigationItemIds;

    /**
     * transient, so it is left out of both the stored and the parcelled JSON.
     */
    private transient PurchaseReceiptAsset purchaseReceipt;

    /**
     * transient and never written to a Parcel, so it exists only on the in-memory object.
     */
    private transient ProductDetails productDetails;

    public PurchaseOrderAsset() {
    }

    /** An order from a cursor over {@link #PROJECTION}: its stored JSON, then the id and type name. */
    public PurchaseOrderAsset(@NonNull Cursor cursor) {
        // The stored JSON is applied first. The id and type name columns come after it, so they
        // win over what the JSON holds. A missing or NULL column leaves the earlier value in
        // place.
        int index = cursor.getColumnIndex("json");
        if (index != -1 && !cursor.isNull(index)) {
            PurchaseOrderAsset stored = new Gson().fromJson(cursor.getString(index), PurchaseOrderAsset.class);
            // Gson returns null for empty JSON text; the order then keeps its default values.
            if (stored != null) {
                copyFrom(stored);
            }
        }
        index = cursor.getColumnIndex("id");
        if (index != -1 && !cursor.isNull(index)) {
            setId(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("purchase_order_type_name");
        if (index != -1 && !cursor.isNull(index)) {
            purchaseOrderTypeName = cursor.getString(index);
        }
    }

    protected PurchaseOrderAsset(Parcel in) {
        // Base fields first. copyFrom then sets the id and type again from the JSON.
        super(in);
        // The whole order travels as its JSON, which leaves out the transient fields. The receipt
        // is read separately after it, and product details are not carried across a Parcel.
        copyFrom(new Gson().fromJson(in.readString(), PurchaseOrderAsset.class));
        purchaseReceipt = in.readParcelable(PurchaseReceiptAsset.class.getClassLoader());
    }

    /**
     * Array fields are shared with other, not copied.
     */
    private void copyFrom(@NonNull PurchaseOrderAsset other) {
        setId(other.getId());
        setType(other.getType());
        name = other.name;
        googleProductId = other.googleProductId;
        parentId = other.parentId;
        purchaseOrderTypeId = other.purchaseOrderTypeId;
        purchaseOrderTypeName = other.purchaseOrderTypeName;
        userClassification = other.userClassification;
        free = other.free;
        oneTimeSub = other.oneTimeSub;
        daysUntilExpiration = other.daysUntilExpiration;
        attachmentIds = other.attachmentIds;
        categoryIds = other.categoryIds;
        flashcardIds = other.flashcardIds;
        topicIds = other.topicIds;
        learningModuleIds = other.learningModuleIds;
        navigationItemIds = other.navigationItemIds;
    }

    public String getName() {
        return name;
    }

    /** The store's product id of this order. */
    public String getGoogleProductId() {
        return googleProductId;
    }

    /** The order this one is a child of (an upgrade or extension), 0 for none. */
    public int getParentId() {
        return parentId;
    }

    public String getPurchaseOrderTypeName() {
        return purchaseOrderTypeName;
    }

    public boolean isFree() {
        return free;
    }

    /** A one-time purchase sold like a subscription (no renewal). */
    public boolean isOneTimeSub() {
        return oneTimeSub;
    }

    public int getDaysUntilExpiration() {
        return daysUntilExpiration;
    }

    /** Never null. */
    public int[] getAttachmentIds() {
        // An empty array stands in for a missing one. When the field is set, the field itself is
        // returned, so writing into it changes this order.
        return attachmentIds != null ? attachmentIds : new int[0];
    }

    /** The user's receipt for this order, when loaded with one. */
    public PurchaseReceiptAsset getPurchaseReceipt() {
        return purchaseReceipt;
    }

    public void setPurchaseReceipt(PurchaseReceiptAsset purchaseReceipt) {
        this.purchaseReceipt = purchaseReceipt;
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    public void setProductDetails(ProductDetails productDetails) {
        this.productDetails = productDetails;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PurchaseOrderAsset)) {
            return false;
        }
        // Only ids count, so the receipt and product details never affect equality.
        return getId() == ((PurchaseOrderAsset) o).getId();
    }

    @Override
    public int hashCode() {
        // The id itself, consistent with equals: equal orders have equal ids.
        return getId();
    }

    @Override
    public String toString() {
        return "PurchaseOrderAsset{id=" + getId() + ", name=" + name + ", type=" + purchaseOrderTypeName
                + ", free=" + free + ", googleProductId=" + googleProductId
                + ", attachmentIds=" + Arrays.toString(attachmentIds) + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Gson skips the transient receipt and product details; the receipt is added on the next
        // line.
        dest.writeString(new Gson().toJson(this));
        // Must stay after the JSON string, because the Parcel constructor reads in that order. A
        // null receipt is written as null and read back as null.
        dest.writeParcelable(purchaseReceipt, flags);
    }

    public static final Creator<PurchaseOrderAsset> CREATOR = new Creator<PurchaseOrderAsset>() {
        @Override
        public PurchaseOrderAsset createFromParcel(Parcel in) {
            return new PurchaseOrderAsset(in);
        }

        @Override
        public PurchaseOrderAsset[] newArray(int size) {
            return new PurchaseOrderAsset[size];
        }
    };
}
