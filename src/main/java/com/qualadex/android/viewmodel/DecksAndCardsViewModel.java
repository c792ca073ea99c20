/*
 * Reads every deck from the provider ordered by id, then keeps those listed in the widget config's
 * "deck_ids" array, in the config's order. Any failure while reading the config falls back to all
 * decks. setDashboardWidgetAsset must be called before doWork.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.Debug;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

/**
 * The deck widget's decks: those its config names ("deck_ids", in that order), else every deck.
 */
public class DecksAndCardsViewModel extends BaseViewModel<ArrayList<DeckAsset>> {

    private DashboardWidgetAsset mDashboardWidgetAsset;

    public void setDashboardWidgetAsset(@NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        mDashboardWidgetAsset = dashboardWidgetAsset;
    }

    @Override
    public ArrayList<DeckAsset> doWork(@NonNull Context context) {
        ArrayList<DeckAsset> decks = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(DatabaseContract.Decks.CONTENT_URI,
                new String[]{DatabaseContract.COLUMN_JSON}, null, null, "id")) {
            while (cursor != null && cursor.moveToNext()) {
                decks.add(AssetFactory.createAssetFromResponse(DeckAsset.class, cursor.getString(0)));
            }
        }
        ArrayList<DeckAsset> named = new ArrayList<>();
        try {
            JsonObject config = JsonParser.parseString(mDashboardWidgetAsset.getConfig()).getAsJsonObject();
            // Every deck is scanned for each listed id. An id that matches no deck adds nothing,
            // and an id listed twice adds its deck twice: deck_ids [5, 2] with decks 2, 5, 8 gives
            // 5 then 2.
            for (JsonElement id : config.getAsJsonArray("deck_ids")) {
                for (DeckAsset deck : decks) {
                    if (deck.getId() == id.getAsInt()) {
                        named.add(deck);
                    }
                }
            }
        } catch (RuntimeException e) {
            // Bad JSON, a missing or non-array "deck_ids", or a non-integer id all land here. An
            // empty "deck_ids" array parses fine and gives an empty list, not all decks.
            Debug.v("No deck_ids in the config: %s", e);
            return decks;
        }
        return named;
    }
}
