/*
 * The signed-in user, exchanged with the users path and passed between Android components as a
 * Parcelable. @Expose marks the fields that a Gson built to require it would read and write:
 * email, authentication token, first name, phone, classification and its id, longest streak and
 * last shown share message. The Parcel constructor and writeToParcel handle all twenty fields in
 * the same order, so both must change together.
 */
package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * The signed-in user, as the server sends it (GET users) and as the app sends it back (PUT users).
 * Times: createdAt, lastResetAt, lastForcedMobileDataResetAt and lastShownShareMessage are in
 * seconds.
 */
@Api(path = "users")
public class UserAsset extends Asset {

    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("authentication_token")
    private String authenticationToken;

    @SerializedName("facebook_authentication_token")
    private String facebookAuthenticationToken;

    @SerializedName("google_authentication_token")
    private String googleAuthenticationToken;

    @SerializedName("admin_login_token")
    private String adminLoginToken;

    @Expose
    @SerializedName("first_name")
    private String firstName;

    @Expose
    @SerializedName("phone")
    private String phone;

    @SerializedName("avatar_thumb_url")
    private String avatarThumbUrl;

    @Expose
    @SerializedName("classification")
    private String classification;

    /**
     * The numeric id paired with the classification name above.
     */
    @Expose
    @SerializedName("classification_id")
    private int classificationId;

    @SerializedName("tester")
    private boolean tester;

    @SerializedName("previewer")
    private boolean previewer;

    @SerializedName("ab_test_opt_out")
    private boolean abTestOptOut;

    @SerializedName("paid")
    private boolean paid;

    /**
     * Seconds, as are lastResetAt, lastForcedMobileDataResetAt and lastShownShareMessage. Multiply
     * by 1000 before comparing with millisecond clocks; for example, 1,500,000,000 s is
     * 1,500,000,000,000 ms.
     */
    @SerializedName("created_at")
    private long createdAt;

    @SerializedName("last_reset_at")
    private long lastResetAt;

    @SerializedName("last_forced_mobile_data_reset_at")
    private long lastForcedMobileDataResetAt;

    @Expose
    @SerializedName("longest_streak")
    private int longestStreak;

    @Expose
    @SerializedName("last_shown_share_message")
    private long lastShownShareMessage;

    public UserAsset() {
    }

    /**
     * Reads in writeToParcel's order. Two swapped fields of the same type load silently into each
     * other, and a type mismatch misaligns every later read.
     */
    protected UserAsset(Parcel in) {
        id = in.readInt();
        email = in.readString();
        authenticationToken = in.readString();
        facebookAuthenticationToken = in.readString();
        googleAuthenticationToken = in.readString();
        adminLoginToken = in.readString();
        firstName = in.readString();
        phone = in.readString();
        avatarThumbUrl = in.readString();
        classification = in.readString();
        classificationId = in.readInt();
        // Each boolean arrives as a byte 1 or 0, and any nonzero byte reads as true.
        tester = in.readByte() != 0;
        previewer = in.readByte() != 0;
        abTestOptOut = in.readByte() != 0;
        paid = in.readByte() != 0;
        createdAt = in.readLong();
        lastResetAt = in.readLong();
        lastForcedMobileDataResetAt = in.readLong();
        longestStreak = in.readInt();
        lastShownShareMessage = in.readLong();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    public String getFacebookAuthenticationToken() {
        return facebookAuthenticationToken;
    }

    public void setFacebookAuthenticationToken(String facebookAuthenticationToken) {
        this.facebookAuthenticationToken = facebookAuthenticationToken;
    }

    public String getGoogleAuthenticationToken() {
        return googleAuthenticationToken;
    }

    public void setGoogleAuthenticationToken(String googleAuthenticationToken) {
        this.googleAuthenticationToken = googleAuthenticationToken;
    }

    public String getAdminLoginToken() {
        return adminLoginToken;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAvatarThumbUrl() {
        return avatarThumbUrl;
    }

    /** The classification's name, e.g. "student"; empty or null when the user has none. */
    public String getClassification() {
        return classification;
    }

    public int getClassificationId() {
        return classificationId;
    }

    public boolean isTester() {
        return tester;
    }

    public boolean isPreviewer() {
        return previewer;
    }

    public boolean isABTestOptOut() {
        return abTestOptOut;
    }

    public boolean isPaid() {
        return paid;
    }

    /** Seconds. */
    public long getCreatedAt() {
        return createdAt;
    }

    /** Seconds. */
    public long getLastResetAt() {
        return lastResetAt;
    }

    /**
     * Seconds, as the class comment says, though this getter does not note it.
     */
    public long getLastForcedMobileDataResetAt() {
        return lastForcedMobileDataResetAt;
    }

    public int getLongestStreak() {
        return longestStreak;
    }

    /** Seconds; 0 when the share message was never shown. */
    public long getLastShownShareMessage() {
        return lastShownShareMessage;
    }

    /**
     * Takes seconds to match the getter. Passing milliseconds would store a value 1000 times too
     * large, which reads as a time far in the future.
     */
    public void setLastShownShareMessage(long lastShownShareMessage) {
        this.lastShownShareMessage = lastShownShareMessage;
    }

    @Override
    public String toString() {
        // Prints only id, email and classification, so none of the four tokens appears in the
        // output.
        return "UserAsset{id=" + id + ", email=" + email + ", classification=" + classification + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes every field, all four tokens included, so a parcelled user carries its
        // credentials to the receiving component.
        dest.writeInt(id);
        dest.writeString(email);
        dest.writeString(authenticationToken);
        dest.writeString(facebookAuthenticationToken);
        dest.writeString(googleAuthenticationToken);
        dest.writeString(adminLoginToken);
        dest.writeString(firstName);
        dest.writeString(phone);
        dest.writeString(avatarThumbUrl);
        dest.writeString(classification);
        dest.writeInt(classificationId);
        // Booleans go as one byte each, 1 or 0, read back with != 0.
        dest.writeByte((byte) (tester ? 1 : 0));
        dest.writeByte((byte) (previewer ? 1 : 0));
        dest.writeByte((byte) (abTestOptOut ? 1 : 0));
        dest.writeByte((byte) (paid ? 1 : 0));
        dest.writeLong(createdAt);
        dest.writeLong(lastResetAt);
        dest.writeLong(lastForcedMobileDataResetAt);
        dest.writeInt(longestStreak);
        dest.writeLong(lastShownShareMessage);
    }

    public static final Creator<UserAsset> CREATOR = new Creator<UserAsset>() {
        @Override
        public UserAsset createFromParcel(Parcel in) {
            // Rebuilds the user through the Parcel constructor, which must mirror writeToParcel.
            return new UserAsset(in);
        }

        @Override
        public UserAsset[] newArray(int size) {
            return new UserAsset[size];
        }
    };
}
