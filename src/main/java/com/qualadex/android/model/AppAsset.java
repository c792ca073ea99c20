package com.qualadex.android.model;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * The product (this app) as the server describes it: its name, the support email shown to users,
 * its purchase order type ("Subscription", "Tiered Pricing", ...) and its theme.
 */
@Api(path = "apps")
public class AppAsset extends BaseAsset {

    @SerializedName("name")
    private String name;

    @SerializedName("product_email")
    private String productEmail;

    @SerializedName("purchase_order_type_name")
    private String purchaseOrderTypeName;

    /**
     * Gson leaves 0 when theme_id is missing or null.
     */
    @SerializedName("theme_id")
    private int themeId;

    /**
     * Gson fills the fields by their SerializedName; this class has no Parcel form.
     */
    public AppAsset() {
    }

    public String getName() {
        return name;
    }

    public String getProductEmail() {
        return productEmail;
    }

    public String getPurchaseOrderTypeName() {
        return purchaseOrderTypeName;
    }

    /** The app's theme ({@link ThemeAsset}), 0 for none. */
    public int getThemeId() {
        return themeId;
    }
}
