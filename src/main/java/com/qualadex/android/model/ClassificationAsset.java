package com.qualadex.android.model;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * A kind of user (e.g. "student"), chosen in the profile journey. It may name the purchase order
 * to offer such users first.
 */
@Api(path = "classifications")
public class ClassificationAsset extends BaseAsset {

    @SerializedName("name")
    private String name;

    @SerializedName("display_name")
    private String displayName;

    /**
     * Integer rather than int, so an absent or null id stays null instead of reading as 0.
     */
    @SerializedName("preferred_purchase_order_id")
    private Integer preferredPurchaseOrderId;

    public ClassificationAsset() {
    }

    /** The classification's key, e.g. "pharmacy_technician"; never null. */
    public String getName() {
        // A missing name reads as "", so callers can compare or switch on it without a null check.
        return name != null ? name : "";
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The purchase order to offer users of this classification; null for none. */
    public Integer getPreferredPurchaseOrderId() {
        return preferredPurchaseOrderId;
    }
}
