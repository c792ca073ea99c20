package com.qualadex.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.ResponseData;

/**
 * Models from the server's JSON.
 */
public final class AssetFactory {

    private static final Gson GSON = new Gson();

    private AssetFactory() {
    }

    /**
     * The assets of a reply {@code {"total_records": N, "data": [...]}} ("data" may also be one
     * object), or of a bare JSON array; none for null.
     */
    @NonNull
    public static <T extends Asset> ResponseData<T> createAssetsFromResponse(@NonNull Class<T> tClass, @Nullable String json) {
        ResponseData<T> responseData = new ResponseData<>();
        if (json == null) {
            return responseData;
        }
        JsonElement root = JsonParser.parseString(json);
        JsonElement items = root;
        if (root.isJsonObject()) {
            JsonObject reply = root.getAsJsonObject();
            // A reply object without "data" gives no assets, but its total_records is still read.
            // A bare object root is never one asset; only its "data" member counts.
            items = reply.get("data");
            if (reply.has("total_records") && !reply.get("total_records").isJsonNull()) {
                // getAsInt throws when total_records is present but not a number.
                responseData.totalRecords = reply.get("total_records").getAsInt();
            }
        }
        // A "data" that is a primitive or null adds nothing.
        if (items != null && items.isJsonArray()) {
            for (JsonElement item : items.getAsJsonArray()) {
                // Each element goes through Gson on its own, so a null element in the array adds a
                // null asset.
                responseData.assets.add(GSON.fromJson(item, tClass));
            }
        } else if (items != null && items.isJsonObject()) {
            responseData.assets.add(GSON.fromJson(items, tClass));
        }
        return responseData;
    }

    /** One model from its JSON (e.g. a dashboard widget's config); null for empty JSON. */
    public static <T> T createAssetFromResponse(@NonNull Class<T> tClass, String json) {
        return GSON.fromJson(json, tClass);
    }
}
