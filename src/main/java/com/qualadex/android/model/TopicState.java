/*
 * Marks one topic as read by the user. It holds only the topic id, which is marked for Gson for
 * upload at topic_states, and it unparcels through the base class's generic fromParcel.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * A topic the user has read.
 */
@Api(path = "topic_states")
public class TopicState extends BaseState {

    @Expose
    @SerializedName("topic_id")
    private int topicId;

    public TopicState() {
    }

    public int getTopicId() {
        return topicId;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public static final Creator<TopicState> CREATOR = new Creator<TopicState>() {
        @Override
        public TopicState createFromParcel(Parcel in) {
            // Passes this class to BaseState's fromParcel to rebuild it.
            return fromParcel(in, TopicState.class);
        }

        @Override
        public TopicState[] newArray(int size) {
            return new TopicState[size];
        }
    };
}
