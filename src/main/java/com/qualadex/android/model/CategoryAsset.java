package com.qualadex.android.model;

import android.content.Context;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * A category of content (questions, topics, attachments...), in a tree through parent_category_id.
 * <p>
 * Ownership: {@code purchase_order_free} and {@code purchase_order_premium_purchased} are not sent
 * by the server; a loader selects them with {@link #getPurchasableInfoQuery} ... AS
 * purchase_order_free / purchase_order_premium_purchased, or sets them.
 */
@Api(path = "categories", limit = 100)
public class CategoryAsset extends BaseAsset {

    @SerializedName("name")
    private String name;

    @SerializedName("category_type_id")
    private int categoryTypeId;

    @SerializedName("parent_category_id")
    private int parentCategoryId;

    @SerializedName("number")
    private int number;

    @SerializedName("image_attachment_url")
    private String imageAttachmentUrl;

    @SerializedName("sort_order")
    private int order;

    /** Where the category opens (e.g. "flashcard_categories"); set by the loader, not the server. */
    @SerializedName("navigation_destination")
    private String navigationDestination;

    /**
     * Filled from the query column aliased purchase_order_free, not from the server. It stays
     * false until a loader selects or sets it.
     */
    @SerializedName("purchase_order_free")
    private boolean purchaseOrderFree;

    @SerializedName("purchase_order_premium_purchased")
    private boolean purchaseOrderPremiumPurchased;

    /** The active user's state of this category, when the loader attached it. */
    @Nullable
    private transient CategoryState categoryState;

    public CategoryAsset() {
    }

    /** A copy of other (its state object is shared). */
    public CategoryAsset(@NonNull CategoryAsset other) {
        setId(other.getId());
        setType(other.getType());
        name = other.name;
        categoryTypeId = other.categoryTypeId;
        parentCategoryId = other.parentCategoryId;
        number = other.number;
        imageAttachmentUrl = other.imageAttachmentUrl;
        order = other.order;
        navigationDestination = other.navigationDestination;
        purchaseOrderFree = other.purchaseOrderFree;
        purchaseOrderPremiumPurchased = other.purchaseOrderPremiumPurchased;
        categoryState = other.categoryState;
    }

    /**
     * Reads in writeToParcel's order, after the base part read by super. Change both together.
     */
    protected CategoryAsset(Parcel in) {
        super(in);
        name = in.readString();
        categoryTypeId = in.readInt();
        parentCategoryId = in.readInt();
        number = in.readInt();
        imageAttachmentUrl = in.readString();
        order = in.readInt();
        navigationDestination = in.readString();
        purchaseOrderFree = in.readByte() != 0;
        purchaseOrderPremiumPurchased = in.readByte() != 0;
        // A null categoryState is written as a null marker and read back as null.
        categoryState = in.readParcelable(CategoryState.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeInt(categoryTypeId);
        dest.writeInt(parentCategoryId);
        dest.writeInt(number);
        dest.writeString(imageAttachmentUrl);
        dest.writeInt(order);
        dest.writeString(navigationDestination);
        // Each boolean goes as one byte, 1 or 0. The reader takes any non-zero byte as true.
        dest.writeByte((byte) (purchaseOrderFree ? 1 : 0));
        dest.writeByte((byte) (purchaseOrderPremiumPurchased ? 1 : 0));
        dest.writeParcelable(categoryState, flags);
    }

    public static final Creator<CategoryAsset> CREATOR = new Creator<CategoryAsset>() {
        @Override
        public CategoryAsset createFromParcel(Parcel in) {
            return new CategoryAsset(in);
        }

        @Override
        public CategoryAsset[] newArray(int size) {
            return new CategoryAsset[size];
        }
    };

    // ---------------------------------------------------------------------------------------------
    // Ownership queries

    /**
     * An SQL expression that is 1 when the category row ({@code categories}) is in a purchase order
     * and 0 otherwise: with free, a free order (purchase_orders.free = 1); else a paid order that
     * the user bought (a live receipt of it or of a child order). A category counts as held when
     * the order holds it or one of its parent categories (up to three levels up).
     *
     * @param time            now, in milliseconds as text (receipts with a later expires_at, or 0, are live)
     * @param userId          the user whose receipts count
     * @param free            true for free orders, false for bought paid orders
     * @param includeExpired  true to count expired receipts too
     */
    @NonNull
    public static String getPurchasableInfoQuery(@NonNull String time, @NonNull String userId, boolean free, boolean includeExpired) {
        // The inner SELECT names categories.id of the enclosing query, so that query must read a
        // table called categories. Example: for category 12 under 5 under 2, an order naming 12,
        // 5, 2 or the parent of 2 holds category 12.
        String held = "(poa.asset_type = 'category' AND poa.asset_id IN (" + ancestorsOf("SELECT categories.id") + "))";
        return purchasableQuery(held, time, userId, free, includeExpired);
    }

    /**
     * The ids of the categories that categoryIdsQuery (a SELECT of category ids) names, and of their
     * parents up to three levels up.
     */
    @NonNull
    static String ancestorsOf(@NonNull String categoryIdsQuery) {
        String level1 = "SELECT c1.parent_category_id FROM categories c1 WHERE c1.id IN (" + categoryIdsQuery + ")";
        String level2 = "SELECT c2.parent_category_id FROM categories c2 WHERE c2.id IN (" + level1 + ")";
        String level3 = "SELECT c3.parent_category_id FROM categories c3 WHERE c3.id IN (" + level2 + ")";
        // Example with ids (12): level1 gives 5, level2 gives 2, level3 gives 2's parent. UNION
        // drops duplicate ids. Once a level matches no category row, the levels above add nothing,
        // and a fourth ancestor is never reached.
        return categoryIdsQuery + " UNION " + level1 + " UNION " + level2 + " UNION " + level3;
    }

    /**
     * The ownership expression around heldCondition, a condition on {@code purchase_order_assets poa}
     * that says the order holds the asset.
     */
    @NonNull
    static String purchasableQuery(@NonNull String heldCondition, @NonNull String time, @NonNull String userId, boolean free, boolean includeExpired) {
        // Both values are numbers; parsing them keeps anything else out of the SQL.
        long timeMillis = Long.parseLong(time.trim());
        // parseLong throws NumberFormatException for text that is not a whole number, so a bad
        // value fails before any SQL is built. Both values are parsed even when free is true,
        // though that branch uses neither.
        long user = Long.parseLong(userId.trim());
        StringBuilder sql = new StringBuilder("(EXISTS (SELECT 1 FROM purchase_order_assets poa")
                .append(" JOIN purchase_orders po ON po.id = poa.purchase_order_id")
                .append(" WHERE ").append(heldCondition);
        if (free) {
            // A free order needs no receipt, so user and time play no part here.
            sql.append(" AND po.free = 1");
        } else {
            // IFNULL makes a NULL free column count as paid. A receipt counts when it is for this
            // order or for a direct child order; grandchildren are not searched. A receipt whose
            // deleted or unrealized flag is non-zero never counts, and NULL in those columns
            // counts as 0.
            sql.append(" AND IFNULL(po.free, 0) = 0 AND EXISTS (SELECT 1 FROM purchase_receipts pr")
                    .append(" WHERE pr.user_id = ").append(user)
                    .append(" AND (pr.purchase_order_id = po.id OR pr.purchase_order_id IN")
                    .append(" (SELECT cpo.id FROM purchase_orders cpo WHERE cpo.parent_id = po.id))")
                    .append(" AND IFNULL(pr.deleted, 0) = 0 AND IFNULL(pr.unrealized, 0) = 0");
            if (!includeExpired) {
                // An expires_at of NULL or 0 never expires. Otherwise it must be strictly after
                // timeMillis: a receipt expiring at 1000 is already expired at time 1000.
                sql.append(" AND (IFNULL(pr.expires_at, 0) = 0 OR pr.expires_at > ").append(timeMillis).append(')');
            }
            // Closes the receipts EXISTS. The final "))" closes the orders EXISTS and the outer
            // bracket, so the result can be ANDed into a WHERE or selected AS a column.
            sql.append(')');
        }
        sql.append("))");
        return sql.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Getters and setters

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCategoryTypeId() {
        return categoryTypeId;
    }

    @Nullable
    public String getNavigationDestination() {
        return navigationDestination;
    }

    public void setNavigationDestination(@Nullable String navigationDestination) {
        this.navigationDestination = navigationDestination;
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

    @Nullable
    public CategoryState getCategoryState() {
        return categoryState;
    }

    public void setCategoryState(@Nullable CategoryState categoryState) {
        this.categoryState = categoryState;
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + getId() + ", name='" + name + "', categoryTypeId=" + categoryTypeId
                + ", parentCategoryId=" + parentCategoryId + "}";
    }
}
