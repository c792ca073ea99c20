package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;

import com.qualadex.android.annotation.Api;

/**
 * A note the content attaches to a passage of a question or topic, shown over the screen.
 */
@Api(path = "annotations")
public class AnnotationAsset extends BaseAsset {

    public AnnotationAsset() {
    }

    /**
     * Reads only what BaseAsset wrote; this class adds no fields, so the inherited writeToParcel
     * writes nothing more.
     */
    protected AnnotationAsset(Parcel in) {
        super(in);
    }

    /**
     * Needed by the Parcelable contract; without it a parcelled annotation cannot be read back.
     */
    public static final Creator<AnnotationAsset> CREATOR = new Creator<AnnotationAsset>() {
        @Override
        public AnnotationAsset createFromParcel(Parcel in) {
            return new AnnotationAsset(in);
        }

        @Override
        public AnnotationAsset[] newArray(int size) {
            return new AnnotationAsset[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        return "AnnotationAsset{id=" + getId() + "}";
    }
}
