package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * What the preferred purchase order (upgrade) screen shows, from a product var such as
 * "preferred_po_default". Texts may hold Mustache tags ({{categoryItemCount}}, {{categoryName}}).
 * purchase_order_id 0 in the onboarding config means no onboarding upgrade screen.
 */
public class PreferredPOConfig extends Asset {

    @SerializedName("purchase_order_id")
    public int purchase_order_id;

    @SerializedName("title_text")
    public String titleText;

    @SerializedName("title_text_no_trial")
    public String titleTextNoTrial;

    @SerializedName("footer_text")
    public String footerText;

    @SerializedName("footer_text_no_trial")
    public String footerTextNoTrial;

    /** HTML shown under the title. */
    @SerializedName("description")
    public String description;

    @SerializedName("button_text")
    public String buttonText;

    @SerializedName("button_text_trial")
    public String buttonTextTrial;

    /** The attachment whose image the screen shows; 0 for none. */
    @SerializedName("attachment_id")
    public int attachmentId;

    /**
     * No-arg constructor, for Gson when it parses the product var.
     */
    public PreferredPOConfig() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the parcel format. A reader must take these nine values in the same
     * order, and any of the strings may be null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(purchase_order_id);
        dest.writeString(titleText);
        dest.writeString(titleTextNoTrial);
        dest.writeString(footerText);
        dest.writeString(footerTextNoTrial);
        dest.writeString(description);
        dest.writeString(buttonText);
        dest.writeString(buttonTextTrial);
        dest.writeInt(attachmentId);
    }

    @NonNull
    @Override
    public String toString() {
        // Only the id, title, button text and attachment appear; the other texts are left out.
        return "PreferredPOConfig{purchase_order_id=" + purchase_order_id + ", titleText='" + titleText
                + "', buttonText='" + buttonText + "', attachmentId=" + attachmentId + "}";
    }
}
