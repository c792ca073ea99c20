/*
 * Holds the five texts of a social proof widget's share prompt, which Gson reads by their
 * snake_case keys. It moves between components as a Parcelable that writes the five strings in
 * field order. The reading constructor must read them back in that same order, since a parcel
 * keeps values by position and not by name.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Configuration of a social proof widget's share prompt: its title and button text, and the shared
 * message (description, link and share code).
 */
public class WidgetSocialProofConfig extends Asset {

    @SerializedName("social_proof_share_title")
    public String social_proof_share_title;

    @SerializedName("social_proof_share_text")
    public String social_proof_share_text;

    @SerializedName("social_proof_share_description")
    public String social_proof_share_description;

    @SerializedName("social_proof_share_url")
    public String social_proof_share_url;

    @SerializedName("social_proof_share_sc")
    public String social_proof_share_sc;

    public WidgetSocialProofConfig() {
    }

    /**
     * A string written as null comes back null. A JSON key that is missing also leaves its field
     * null.
     */
    protected WidgetSocialProofConfig(Parcel in) {
        social_proof_share_title = in.readString();
        social_proof_share_text = in.readString();
        social_proof_share_description = in.readString();
        social_proof_share_url = in.readString();
        social_proof_share_sc = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here is title, text, description, url, social_proof_share_sc. Change it only
     * together with the constructor above, or the title, for example, would be read into the text
     * field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(social_proof_share_title);
        dest.writeString(social_proof_share_text);
        dest.writeString(social_proof_share_description);
        dest.writeString(social_proof_share_url);
        dest.writeString(social_proof_share_sc);
    }

    public static final Parcelable.Creator<WidgetSocialProofConfig> CREATOR = new Parcelable.Creator<WidgetSocialProofConfig>() {
        @Override
        public WidgetSocialProofConfig createFromParcel(Parcel in) {
            return new WidgetSocialProofConfig(in);
        }

        @Override
        public WidgetSocialProofConfig[] newArray(int size) {
            return new WidgetSocialProofConfig[size];
        }
    };
}
