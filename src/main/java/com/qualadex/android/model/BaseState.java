package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * What every per-user state shares: its local row id ({@code _id}), its owner, whether the server
 * has it, and when it was made on the device (milliseconds).
 * <p>
 * The row id is null until the state is stored, so a new state serialises {@code "_id": null} and
 * the table gives it the next id. It is never uploaded.
 * <p>
 * A state travels in a Parcel as its JSON (all fields, the same names as the database), so a
 * subclass only adds {@code CREATOR = ...createFromParcel(in) { return fromParcel(in, X.class); }}.
 */
public abstract class BaseState extends Asset {

    /**
     * serializeNulls makes a new state write "_id": null rather than leaving the member out.
     * Members take their SerializedName, the same names as the database columns.
     */
    private static final Gson PARCEL_GSON = new GsonBuilder().serializeNulls().create();

    /**
     * An Integer, not an int, so an unstored state has no id rather than 0.
     */
    @SerializedName("_id")
    private Integer id;

    @Expose
    @SerializedName("user_id")
    private int userId;

    @SerializedName("synced")
    private boolean synced;

    @Expose
    @SerializedName("mobile_created_at")
    private long mobileCreatedAt;

    protected BaseState() {
    }

    /** The local row id ({@code _id}); 0 while the state is not stored. */
    public int getId() {
        return id != null ? id : 0;
    }

    public void setId(int id) {
        // Zero or a negative id clears it back to null. For example, setId(0) makes the state
        // unstored, and getId then returns 0.
        this.id = id > 0 ? id : null;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    /** Milliseconds. */
    public long getMobileCreatedAt() {
        return mobileCreatedAt;
    }

    public void setMobileCreatedAt(long mobileCreatedAt) {
        this.mobileCreatedAt = mobileCreatedAt;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + PARCEL_GSON.toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole state as one JSON string, including _id and synced, which Expose-only output
        // leaves out.
        dest.writeString(PARCEL_GSON.toJson(this));
    }

    /**
     * Gson gives null when the string read is null.
     */
    protected static <T extends BaseState> T fromParcel(Parcel in, Class<T> tClass) {
        return PARCEL_GSON.fromJson(in.readString(), tClass);
    }
}
