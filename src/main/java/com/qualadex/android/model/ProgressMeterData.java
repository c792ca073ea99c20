package com.qualadex.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * What the progress meter of a question set shows: how many questions there are, how many are
 * marked red, yellow and green, the position (index) of the current question and its status id
 * (a FlashcardStatus value).
 */
public class ProgressMeterData extends Asset {

    private final int total;
    private int red;
    private int yellow;
    private int green;
    /**
     * total and animate are fixed at construction. The counts, the status and the index are not
     * final.
     */
    private final boolean animate;
    /**
     * A FlashcardStatus id, e.g. 1 for unanswered or 4 for green.
     */
    private int questionStatusId;
    /**
     * Not a constructor argument: it stays 0, the first question, until setIndex is called.
     */
    private int index;

    public ProgressMeterData(@NonNull Context context, int total, int red, int yellow, int green,
                             boolean animate, int questionStatusId) {
        this.total = total;
        this.red = red;
        this.yellow = yellow;
        this.green = green;
        this.animate = animate;
        this.questionStatusId = questionStatusId;
    }

    /**
     * Reads in the order writeToParcel writes. animate is one byte, and any nonzero byte is true.
     */
    protected ProgressMeterData(Parcel in) {
        total = in.readInt();
        red = in.readInt();
        yellow = in.readInt();
        green = in.readInt();
        animate = in.readByte() != 0;
        questionStatusId = in.readInt();
        index = in.readInt();
    }

    /** The question the meter starts at (0-based). */
    public int getIndex() {
        return index;
    }

    /** Starts the meter at the question at index (0-based). */
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // index is written last, so the Parcel constructor must read it last too.
        dest.writeInt(total);
        dest.writeInt(red);
        dest.writeInt(yellow);
        dest.writeInt(green);
        dest.writeByte((byte) (animate ? 1 : 0));
        dest.writeInt(questionStatusId);
        dest.writeInt(index);
    }

    public static final Parcelable.Creator<ProgressMeterData> CREATOR = new Parcelable.Creator<ProgressMeterData>() {
        @Override
        public ProgressMeterData createFromParcel(Parcel in) {
            return new ProgressMeterData(in);
        }

        @Override
        public ProgressMeterData[] newArray(int size) {
            return new ProgressMeterData[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        return "ProgressMeterData{total=" + total + ", red=" + red + ", yellow=" + yellow + ", green=" + green
                + ", questionStatusId=" + questionStatusId + ", index=" + index + "}";
    }
}
