package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * A review shown on the splash screen (product var "splash_screen_text", a list of these):
 * {@code {"segment": null, "title": "...", "rating": 5, "text": "...", "author": "...", "date": "..."}}.
 * A review with a segment is shown only to users of that segment.
 */
public class SplashScreenTextAsset extends Asset {

    /**
     * There are no setters, so every field is filled from the JSON. A null segment means a review
     * for all users.
     */
    @Nullable
    @SerializedName("segment")
    private String segment;

    @Nullable
    @SerializedName("title")
    private String title;

    /** Stars, 0 for none. */
    @SerializedName("rating")
    private float rating;

    @Nullable
    @SerializedName("text")
    private String text;

    @Nullable
    @SerializedName("author")
    private String author;

    /**
     * This is kept as the string the JSON sends and is not parsed here.
     */
    @Nullable
    @SerializedName("date")
    private String date;

    public SplashScreenTextAsset() {
    }

    @Nullable
    public String getSegment() {
        return segment;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public float getRating() {
        return rating;
    }

    @Nullable
    public String getText() {
        return text;
    }

    @Nullable
    public String getAuthor() {
        return author;
    }

    @Nullable
    public String getDate() {
        return date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in order: segment, title, rating, text, author, date. A reader must
        // take them in the same order.
        dest.writeString(segment);
        dest.writeString(title);
        dest.writeFloat(rating);
        dest.writeString(text);
        dest.writeString(author);
        dest.writeString(date);
    }

    @NonNull
    @Override
    public String toString() {
        // This leaves out text, author and date.
        return "SplashScreenTextAsset{segment='" + segment + "', title='" + title + "', rating=" + rating + "}";
    }
}
