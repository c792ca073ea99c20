/*
 * Holds a content source read from JSON by its Gson field names and carries it between Android
 * components as a Parcelable. The base class handles its own fields first. The parcel constructor
 * then reads the four strings in exactly the order writeToParcel writes them, so the two methods
 * must be changed together.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * A source of the app's content (a book, a body of knowledge): its name, description and images.
 */
@Api(path = "content_sources")
public class ContentSourceAsset extends BaseAsset {

    @SerializedName("name")
    private String name;

    @SerializedName("description_html")
    private String descriptionHtml;

    @SerializedName("featured_attachment_url")
    private String featuredAttachmentUrl;

    @SerializedName("preview_attachment_url")
    private String previewAttachmentUrl;

    public ContentSourceAsset() {
    }

    protected ContentSourceAsset(Parcel in) {
        // This must run first because the base class's fields were written ahead of these. Reading
        // in any other order would shift every string that follows.
        super(in);
        name = in.readString();
        descriptionHtml = in.readString();
        featuredAttachmentUrl = in.readString();
        previewAttachmentUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first so the layout matches the order in which the parcel constructor
        // reads them back.
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(descriptionHtml);
        dest.writeString(featuredAttachmentUrl);
        dest.writeString(previewAttachmentUrl);
    }

    public static final Creator<ContentSourceAsset> CREATOR = new Creator<ContentSourceAsset>() {
        @Override
        public ContentSourceAsset createFromParcel(Parcel in) {
            return new ContentSourceAsset(in);
        }

        @Override
        public ContentSourceAsset[] newArray(int size) {
            return new ContentSourceAsset[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getDescriptionHtml() {
        return descriptionHtml;
    }

    public String getFeaturedAttachmentUrl() {
        return featuredAttachmentUrl;
    }

    public String getPreviewAttachmentUrl() {
        return previewAttachmentUrl;
    }

    @NonNull
    @Override
    public String toString() {
        // Only the id and name are shown, so the long HTML description and the image URLs stay out
        // of the text.
        return "ContentSourceAsset{id=" + getId() + ", name='" + name + "'}";
    }
}
