/*
 * Holds the id of the attachment whose image a resume widget's card shows. Gson reads it from
 * JSON, and it moves between components as a Parcelable of one int.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Configuration of a resume widget: the attachment whose image the card shows (0 for none).
 */
public class WidgetResumeConfig extends Asset {

    /**
     * Being an int, a missing JSON key leaves 0, which means no attachment.
     */
    @SerializedName("resume_card_attachment_id")
    public int resume_card_attachment_id;

    public WidgetResumeConfig() {
    }

    /**
     * Reads back the single int that writeToParcel writes. Both sides must change together if
     * fields are added.
     */
    protected WidgetResumeConfig(Parcel in) {
        resume_card_attachment_id = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resume_card_attachment_id);
    }

    public static final Parcelable.Creator<WidgetResumeConfig> CREATOR = new Parcelable.Creator<WidgetResumeConfig>() {
        @Override
        public WidgetResumeConfig createFromParcel(Parcel in) {
            return new WidgetResumeConfig(in);
        }

        @Override
        public WidgetResumeConfig[] newArray(int size) {
            return new WidgetResumeConfig[size];
        }
    };
}
