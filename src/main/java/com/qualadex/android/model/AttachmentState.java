/*
 * Records the seconds a user spent on one attachment as per-user state; it is parceled as JSON
 * through BaseState, so its fields need no parcel code.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * Time the user spent on an attachment. elapsedSeconds accumulates locally and is cleared once the
 * server has it.
 */
@Api(path = "attachment_states")
public class AttachmentState extends BaseState {

    @Expose
    @SerializedName("attachment_id")
    private int attachmentId;

    /**
     * A count in whole seconds; it is cleared once the server has it, so the stored value is only
     * time not yet uploaded.
     */
    @Expose
    @SerializedName("elapsed_seconds")
    private int elapsedSeconds;

    public AttachmentState() {
    }

    public int getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(int attachmentId) {
        this.attachmentId = attachmentId;
    }

    public int getElapsedSeconds() {
        return elapsedSeconds;
    }

    public void setElapsedSeconds(int elapsedSeconds) {
        this.elapsedSeconds = elapsedSeconds;
    }

    public static final Creator<AttachmentState> CREATOR = new Creator<AttachmentState>() {
        @Override
        public AttachmentState createFromParcel(Parcel in) {
            // Reads back the JSON of every field, including the local _id.
            return fromParcel(in, AttachmentState.class);
        }

        @Override
        public AttachmentState[] newArray(int size) {
            return new AttachmentState[size];
        }
    };
}
