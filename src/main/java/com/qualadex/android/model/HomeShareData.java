package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * The "share this app" prompt of the home screen (product var "home_share_message"): the dialog's
 * texts and image, the shared message (message_text, then the link url?sc=share code), and when to
 * offer it: message_delay days after the free purchase, then every message_interval days.
 */
public class HomeShareData extends Asset {

    @SerializedName("title")
    public String title;

    @SerializedName("text")
    public String text;

    @SerializedName("button_text")
    public String button_text;

    @SerializedName("message_text")
    public String message_text;

    @SerializedName("url")
    public String url;

    @SerializedName("sc")
    public String sc;

    /**
     * The attachment whose image the dialog shows.
     */
    @SerializedName("attachment_id")
    public int attachment_id;

    /** Days. */
    @SerializedName("message_delay")
    public int message_delay;

    /** Days. */
    @SerializedName("message_interval")
    public int message_interval;

    public HomeShareData() {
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
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(button_text);
        dest.writeString(message_text);
        dest.writeString(url);
        dest.writeString(sc);
        dest.writeInt(attachment_id);
        dest.writeInt(message_delay);
        dest.writeInt(message_interval);
    }

    /**
     * Only the title, url and timing appear; the texts and the share code are left out.
     */
    @NonNull
    @Override
    public String toString() {
        return "HomeShareData{title='" + title + "', url='" + url + "', message_delay=" + message_delay
                + ", message_interval=" + message_interval + "}";
    }
}
