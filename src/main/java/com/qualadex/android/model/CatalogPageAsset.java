/*
 * Models one page of the add-on catalog and builds it in two ways: from the server's JSON through
 * Gson, or from a provider cursor row whose json column is overlaid with the row's other columns.
 * The cursor path runs rowToJson, then Gson, then copyFrom, because a constructor cannot replace
 * itself with the instance that Gson builds. getProjectionCatalogSection gives the columns that
 * path expects, including the two receipt expiries and the section id, which the server never
 * sends. Parceling writes every field by hand, so the Parcel constructor and writeToParcel must
 * keep one order.
 */
package com.qualadex.android.model;

import android.database.Cursor;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

import java.util.ArrayList;

/**
 * A page of the add-on catalog: a product (its purchase order) with its marquee, and the texts of
 * its add and remove dialogs.
 * <p>
 * {@code purchase_receipt_expires_at_free} / {@code _paid} are not sent by the server: the
 * provider's catalog page queries give them ({@link #getProjectionCatalogSection}) as the user's
 * latest receipt expiry of the page's free / paid purchase orders, in milliseconds; 0 for a
 * receipt that never expires, NULL without a receipt.
 */
@Api(path = "catalog_pages")
public class CatalogPageAsset extends BaseAsset {

    /**
     * These serve as column names and Gson names at once: rowToJson keys each cursor column by its
     * name, so these three columns land on the fields annotated with them.
     */
    public static final String COLUMN_PURCHASE_RECEIPT_EXPIRES_AT_FREE = "purchase_receipt_expires_at_free";
    public static final String COLUMN_PURCHASE_RECEIPT_EXPIRES_AT_PAID = "purchase_receipt_expires_at_paid";
    public static final String COLUMN_CATALOG_SECTION_ID = "catalog_section_id";

    @SerializedName("title")
    private String title;

    @SerializedName("purchase_order_id")
    private int purchaseOrderId;

    @SerializedName("purchase_enabled")
    private boolean purchaseEnabled;

    @SerializedName("sort_order")
    private int order;

    /**
     * The marquee's attachments, parsed from nested JSON; this stays null when the key is absent
     * until getMarqueeAssets fills it.
     */
    @SerializedName("marquee_assets")
    private ArrayList<AttachmentAsset> marqueeAssets;

    @SerializedName("add_icon_url")
    private String addIconUrl;

    @SerializedName("add_title")
    private String addTitle;

    @SerializedName("add_description")
    private String addDescription;

    @SerializedName("add_affirmative_button_text")
    private String addAffirmativeButtonText;

    @SerializedName("add_negative_button_text")
    private String addNegativeButtonText;

    @SerializedName("remove_icon_url")
    private String removeIconUrl;

    @SerializedName("remove_title")
    private String removeTitle;

    @SerializedName("remove_description")
    private String removeDescription;

    @SerializedName("remove_affirmative_button_text")
    private String removeAffirmativeButtonText;

    @SerializedName("remove_negative_button_text")
    private String removeNegativeButtonText;

    /**
     * Boxed so that null can mean no receipt while 0 means a receipt that never expires.
     */
    @SerializedName(COLUMN_PURCHASE_RECEIPT_EXPIRES_AT_FREE)
    private Long purchaseReceiptExpiresAtFree;

    @SerializedName(COLUMN_PURCHASE_RECEIPT_EXPIRES_AT_PAID)
    private Long purchaseReceiptExpiresAtPaid;

    /** The catalog section the page was read for (0 for none). */
    @SerializedName(COLUMN_CATALOG_SECTION_ID)
    private int catalogSectionId;

    public CatalogPageAsset() {
    }

    /**
     * The page of the cursor's row: its {@code json} column, with every other column of the row
     * laid over it (a JSON boolean member takes 0/1 as false/true).
     */
    public CatalogPageAsset(@NonNull Cursor cursor) {
        // Gson builds a temporary page from the merged JSON and copyFrom takes its fields; stored
        // text that is not JSON makes the parse throw instead of giving an empty page.
        copyFrom(new Gson().fromJson(rowToJson(cursor), CatalogPageAsset.class));
    }

    protected CatalogPageAsset(Parcel in) {
        super(in);
        title = in.readString();
        purchaseOrderId = in.readInt();
        purchaseEnabled = in.readByte() != 0;
        order = in.readInt();
        // Null-safe: a null list written by writeTypedList reads back as null.
        marqueeAssets = in.createTypedArrayList(AttachmentAsset.CREATOR);
        addIconUrl = in.readString();
        addTitle = in.readString();
        addDescription = in.readString();
        addAffirmativeButtonText = in.readString();
        addNegativeButtonText = in.readString();
        removeIconUrl = in.readString();
        removeTitle = in.readString();
        removeDescription = in.readString();
        removeAffirmativeButtonText = in.readString();
        removeNegativeButtonText = in.readString();
        // readValue keeps null apart from 0, which readLong could not do.
        purchaseReceiptExpiresAtFree = (Long) in.readValue(Long.class.getClassLoader());
        purchaseReceiptExpiresAtPaid = (Long) in.readValue(Long.class.getClassLoader());
        catalogSectionId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // BaseAsset's id and type go first, because super(in) in the Parcel constructor reads them
        // first.
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeInt(purchaseOrderId);
        dest.writeByte((byte) (purchaseEnabled ? 1 : 0));
        dest.writeInt(order);
        // Writes each attachment with its own writeToParcel, matching createTypedArrayList in the
        // reader.
        dest.writeTypedList(marqueeAssets);
        dest.writeString(addIconUrl);
        dest.writeString(addTitle);
        dest.writeString(addDescription);
        dest.writeString(addAffirmativeButtonText);
        dest.writeString(addNegativeButtonText);
        dest.writeString(removeIconUrl);
        dest.writeString(removeTitle);
        dest.writeString(removeDescription);
        dest.writeString(removeAffirmativeButtonText);
        dest.writeString(removeNegativeButtonText);
        dest.writeValue(purchaseReceiptExpiresAtFree);
        dest.writeValue(purchaseReceiptExpiresAtPaid);
        dest.writeInt(catalogSectionId);
    }

    public static final Creator<CatalogPageAsset> CREATOR = new Creator<CatalogPageAsset>() {
        @Override
        public CatalogPageAsset createFromParcel(Parcel in) {
            return new CatalogPageAsset(in);
        }

        @Override
        public CatalogPageAsset[] newArray(int size) {
            return new CatalogPageAsset[size];
        }
    };

    /**
     * The projection of the catalog page queries (DatabaseContract.CatalogPages asset type URIs):
     * the stored page, the user's receipt expiries and catalogSectionId as catalog_section_id
     * (0 for none).
     */
    @NonNull
    public static String[] getProjectionCatalogSection(int catalogSectionId) {
        // The section id goes into the SQL as a literal, so 7 gives "7 AS catalog_section_id" and
        // every row reports the section it was read for. The two expiry columns are unqualified
        // and must be supplied by the query behind the URI.
        return new String[]{
                "catalog_pages._id AS _id",
                "catalog_pages.id AS id",
                "catalog_pages.json AS json",
                COLUMN_PURCHASE_RECEIPT_EXPIRES_AT_FREE,
                COLUMN_PURCHASE_RECEIPT_EXPIRES_AT_PAID,
                catalogSectionId + " AS " + COLUMN_CATALOG_SECTION_ID};
    }

    @NonNull
    private static JsonObject rowToJson(@NonNull Cursor cursor) {
        JsonObject json = null;
        // getColumnIndex gives -1 when the row has no json column; the page is then built from the
        // other columns alone.
        int jsonIndex = cursor.getColumnIndex("json");
        if (jsonIndex != -1 && !cursor.isNull(jsonIndex)) {
            JsonElement stored = JsonParser.parseString(cursor.getString(jsonIndex));
            if (stored.isJsonObject()) {
                json = stored.getAsJsonObject();
            }
        }
        // No json column, a SQL NULL, or stored JSON that is not an object, such as an array, all
        // lead to an empty object here.
        if (json == null) {
            json = new JsonObject();
        }
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            // The json column is the source itself, and _id is the local row id, which no field of
            // the page maps; the server id comes through the id column instead.
            if (i == jsonIndex || "_id".equals(column)) {
                continue;
            }
            // Read before the overwrite so that the stored type of the member decides how an
            // integer column is put back.
            JsonElement current = json.get(column);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    // A NULL column replaces the stored value, so a receipt that does not exist
                    // reads as a null Long and not as an old expiry.
                    json.add(column, JsonNull.INSTANCE);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    long value = cursor.getLong(i);
                    // SQLite has no boolean type. If the stored JSON has "purchase_enabled": true
                    // and the column holds 0, the member becomes false. A member that is absent or
                    // a number, such as an expiry of 5000, stays a number.
                    if (current != null && current.isJsonPrimitive() && current.getAsJsonPrimitive().isBoolean()) {
                        json.add(column, new JsonPrimitive(value != 0));
                    } else {
                        json.add(column, new JsonPrimitive(value));
                    }
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    json.add(column, new JsonPrimitive(cursor.getDouble(i)));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    json.add(column, new JsonPrimitive(cursor.getString(i)));
                    break;
                // Blob columns are skipped, so the value from the stored json stays.
                default:
                    break;
            }
        }
        return json;
    }

    /**
     * Copies each field by reference from the page that Gson built, so the marquee list is shared
     * with that throwaway instance. A null source leaves every field at its default. A new field
     * must be added here too, or the cursor constructor drops it.
     */
    private void copyFrom(@Nullable CatalogPageAsset other) {
        if (other == null) {
            return;
        }
        setId(other.getId());
        setType(other.getType());
        title = other.title;
        purchaseOrderId = other.purchaseOrderId;
        purchaseEnabled = other.purchaseEnabled;
        order = other.order;
        marqueeAssets = other.marqueeAssets;
        addIconUrl = other.addIconUrl;
        addTitle = other.addTitle;
        addDescription = other.addDescription;
        addAffirmativeButtonText = other.addAffirmativeButtonText;
        addNegativeButtonText = other.addNegativeButtonText;
        removeIconUrl = other.removeIconUrl;
        removeTitle = other.removeTitle;
        removeDescription = other.removeDescription;
        removeAffirmativeButtonText = other.removeAffirmativeButtonText;
        removeNegativeButtonText = other.removeNegativeButtonText;
        purchaseReceiptExpiresAtFree = other.purchaseReceiptExpiresAtFree;
        purchaseReceiptExpiresAtPaid = other.purchaseReceiptExpiresAtPaid;
        catalogSectionId = other.catalogSectionId;
    }

    public String getTitle() {
        return title;
    }

    public int getPurchaseOrderId() {
        return purchaseOrderId;
    }

    public boolean getPurchaseEnabled() {
        return purchaseEnabled;
    }

    /** The marquee (carousel) of the page's pricing screen; never null. */
    @NonNull
    public ArrayList<AttachmentAsset> getMarqueeAssets() {
        // Created on the first call and stored, so items a caller adds stay in this page and are
        // parceled with it.
        if (marqueeAssets == null) {
            marqueeAssets = new ArrayList<>();
        }
        return marqueeAssets;
    }

    public String getAddIconUrl() {
        return addIconUrl;
    }

    public String getAddTitle() {
        return addTitle;
    }

    @Nullable
    public String getAddDescription() {
        return addDescription;
    }

    public String getAddAffirmativeButtonText() {
        return addAffirmativeButtonText;
    }

    public String getAddNegativeButtonText() {
        return addNegativeButtonText;
    }

    public String getRemoveIconUrl() {
        return removeIconUrl;
    }

    public String getRemoveTitle() {
        return removeTitle;
    }

    @Nullable
    public String getRemoveDescription() {
        return removeDescription;
    }

    public String getRemoveAffirmativeButtonText() {
        return removeAffirmativeButtonText;
    }

    public String getRemoveNegativeButtonText() {
        return removeNegativeButtonText;
    }

    /** Expiry (ms) of the user's receipt of the free order; 0 never expires; null without one. */
    @Nullable
    public Long getPurchaseReceiptExpiresAtFree() {
        return purchaseReceiptExpiresAtFree;
    }

    /** Expiry (ms) of the user's receipt of a paid order; 0 never expires; null without one. */
    @Nullable
    public Long getPurchaseReceiptExpiresAtPaid() {
        return purchaseReceiptExpiresAtPaid;
    }

    /** Pages are the same page when their ids are. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Only the id counts: the same page read for two sections, or with different receipt
        // expiries, compares equal.
        return getId() == ((CatalogPageAsset) o).getId();
    }

    @Override
    public int hashCode() {
        // The id itself, which agrees with equals.
        return getId();
    }

    @NonNull
    @Override
    public String toString() {
        return "CatalogPageAsset{id=" + getId() + ", title='" + title + "', purchaseOrderId=" + purchaseOrderId
                + ", purchaseEnabled=" + purchaseEnabled + ", expiresAtFree=" + purchaseReceiptExpiresAtFree
                + ", expiresAtPaid=" + purchaseReceiptExpiresAtPaid + "}";
    }
}
