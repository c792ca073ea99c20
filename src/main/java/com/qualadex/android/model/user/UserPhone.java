package com.qualadex.android.model.user;

import android.os.Parcel;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.qualadex.android.model.Asset;

/**
 * A change of the user's phone number; {@link #toString()} is the request body for PUT users:
 * {"user":{"phone":"..."}}.
 */
public class UserPhone extends Asset {

    private final String phone;

    public UserPhone(@NonNull String phone) {
        this.phone = phone;
    }

    @NonNull
    @Override
    public String toString() {
        // JsonObject escapes quotes and backslashes in the value; phone "555" gives
        // {"user":{"phone":"555"}}.
        JsonObject user = new JsonObject();
        user.addProperty("phone", phone);
        JsonObject body = new JsonObject();
        body.add("user", user);
        return body.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the phone.
        dest.writeString(phone);
    }
}
