/*
 * Models a comment thread on a flashcard as a tree: each asset holds its own replies as further
 * DiscussionAssets. Parcelling recurses through that tree with this class's CREATOR. The
 * highlighted flag is transient, so Gson neither reads nor writes it, yet it is carried in the
 * Parcel. This lets the flag survive when the object is passed between components.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A comment on a flashcard, with its replies (a reply's parent_id is its comment's id, 0 for a
 * comment), and who wrote it. Whether it is highlighted (it is the comment a
 * notification opened) is screen state only.
 */
public class DiscussionAsset extends BaseAsset {

    @SerializedName("flashcard_id")
    private int flashcardId;

    @SerializedName("message")
    private String message;

    @SerializedName("parent_id")
    private int parentId;

    @SerializedName("user_id")
    private int userId;

    @SerializedName("user_name")
    private String userName;

    @NonNull
    @SerializedName("replies")
    public ArrayList<DiscussionAsset> replies = new ArrayList<>();

    /**
     * The transient modifier keeps this out of JSON, but it is still written to and read from the
     * Parcel as one byte.
     */
    private transient boolean highlighted;

    public DiscussionAsset() {
    }

    protected DiscussionAsset(Parcel in) {
        super(in);
        flashcardId = in.readInt();
        message = in.readString();
        parentId = in.readInt();
        userId = in.readInt();
        userName = in.readString();
        // Reads the nested replies with this same CREATOR, so each reply's parcel constructor
        // reads its own replies in turn, one level at a time.
        ArrayList<DiscussionAsset> list = in.createTypedArrayList(CREATOR);
        // A null list read from the parcel is replaced with an empty one, keeping replies non-null
        // as its annotation declares.
        replies = list != null ? list : new ArrayList<>();
        // This must stay last to match writeToParcel, which writes the highlight byte after the
        // replies list.
        highlighted = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(flashcardId);
        dest.writeString(message);
        dest.writeInt(parentId);
        dest.writeInt(userId);
        dest.writeString(userName);
        dest.writeTypedList(replies);
        // Writes 1 for true and 0 for false; the reader treats any nonzero byte as true.
        dest.writeByte((byte) (highlighted ? 1 : 0));
    }

    public static final Creator<DiscussionAsset> CREATOR = new Creator<DiscussionAsset>() {
        @Override
        public DiscussionAsset createFromParcel(Parcel in) {
            return new DiscussionAsset(in);
        }

        @Override
        public DiscussionAsset[] newArray(int size) {
            return new DiscussionAsset[size];
        }
    };

    public String getMessage() {
        return message;
    }

    public int getFlashcardId() {
        return flashcardId;
    }

    public void setFlashcardId(int flashcardId) {
        this.flashcardId = flashcardId;
    }

    public int getParentId() {
        return parentId;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @NonNull
    @Override
    public String toString() {
        return "DiscussionAsset{id=" + getId() + ", flashcardId=" + flashcardId + ", replies=" + replies.size() + "}";
    }
}
