package com.qualadex.android.model;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Leaves out of a state upload what only the device keeps or what is sent elsewhere: the local
 * row id and sync flag, and the user's credentials (they go in request headers). Also skips any
 * Android or store object a model holds (a Context, store product details).
 */
public class SerializationExclusionStrategy implements ExclusionStrategy {

    private static final Set<String> EXCLUDED_NAMES = new HashSet<>(Arrays.asList(
            "_id",
            "synced",
            "authentication_token",
            "facebook_authentication_token",
            "google_authentication_token",
            "admin_login_token"));

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        SerializedName serializedName = f.getAnnotation(SerializedName.class);
        // This matches on the JSON key when there is one, else on the Java name.
        // authenticationToken is caught by "authentication_token", and an unannotated field named
        // synced is caught by its own name.
        String name = serializedName != null ? serializedName.value() : f.getName();
        return EXCLUDED_NAMES.contains(name);
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        String name = clazz.getName();
        // Any class under these packages is skipped, but androidx classes do not match these
        // prefixes.
        return name.startsWith("android.") || name.startsWith("com.android.");
    }
}
