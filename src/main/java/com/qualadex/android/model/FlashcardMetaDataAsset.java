/*
 * Carries a single float statistic, p, read from JSON and passed through a Parcel as one float.
 * For example, p is 0.75 when three answers in four were right.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Statistics of a question over all users: p, the share of answers that were correct (0..1; 0 when
 * unknown), which grades its difficulty.
 */
public class FlashcardMetaDataAsset extends Asset {

    /**
     * A public field that callers read and write directly. Gson fills it from "p" and leaves it at
     * 0 when the key is absent.
     */
    @SerializedName("p")
    public float p;

    public FlashcardMetaDataAsset() {
    }

    protected FlashcardMetaDataAsset(Parcel in) {
        p = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The only value parcelled; the constructor reads it back the same way.
        dest.writeFloat(p);
    }

    public static final Parcelable.Creator<FlashcardMetaDataAsset> CREATOR = new Parcelable.Creator<FlashcardMetaDataAsset>() {
        @Override
        public FlashcardMetaDataAsset createFromParcel(Parcel in) {
            return new FlashcardMetaDataAsset(in);
        }

        @Override
        public FlashcardMetaDataAsset[] newArray(int size) {
            return new FlashcardMetaDataAsset[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        return "FlashcardMetaDataAsset{p=" + p + "}";
    }
}
