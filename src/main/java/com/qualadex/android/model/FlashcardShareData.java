/*
 * Holds the three strings used to share a question: the message, the base URL and the share code.
 * They are filled from JSON by field name and passed through a Parcel in the order message_text,
 * url, sc. The parcel constructor must read them back in that same order.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * How a question is shared (product var "flashcard_share_message"): the message, then the link
 * url?sc=share code&fid=question id.
 */
public class FlashcardShareData extends Asset {

    @SerializedName("message_text")
    public String message_text;

    @SerializedName("url")
    public String url;

    @SerializedName("sc")
    public String sc;

    public FlashcardShareData() {
    }

    protected FlashcardShareData(Parcel in) {
        message_text = in.readString();
        url = in.readString();
        sc = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because only strings are written and no file descriptors travel in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message_text);
        dest.writeString(url);
        dest.writeString(sc);
    }

    public static final Parcelable.Creator<FlashcardShareData> CREATOR = new Parcelable.Creator<FlashcardShareData>() {
        @Override
        public FlashcardShareData createFromParcel(Parcel in) {
            return new FlashcardShareData(in);
        }

        @Override
        public FlashcardShareData[] newArray(int size) {
            return new FlashcardShareData[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        // The message text is left out, so only the two parts that make up the link appear.
        return "FlashcardShareData{url='" + url + "', sc='" + sc + "'}";
    }
}
