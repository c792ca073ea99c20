package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.FlashcardStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Item delivery: questions handed to the user to study next, on when product var
 * "item_delivery_enabled" is true. The start widget first gives the onboarding questions (at most
 * "item_delivery_initial_questions" of them), then the delivered ones: those the user marked red.
 */
public final class ItemDeliveryHelper {

    /** The questions item delivery gives now. */
    public static class ItemDeliveryFlashcards {
        @NonNull
        public final ArrayList<FlashcardAsset> flashcardAssets = new ArrayList<>();
    }

    private ItemDeliveryHelper() {
    }

    public static boolean isItemDeliveryEnabled(@NonNull Context context) {
        return AssetHelper.loadProductVar(context, "item_delivery_enabled", false);
    }

    /** How many onboarding questions to give first; null when not set. */
    @Nullable
    public static Integer getNumberOfInitialQuestions(@NonNull Context context) {
        int number = AssetHelper.loadProductVar(context, "item_delivery_initial_questions", 0);
        // 0, a negative number or a missing var all mean not set.
        return number > 0 ? number : null;
    }

    /** The questions whose newest state of the active user is red, most recently marked first. */
    @NonNull
    public static ItemDeliveryFlashcards loadItemDeliveryFlashcards(@NonNull Context context) {
        Map<String, FlashcardState> newest = new LinkedHashMap<>();
        for (FlashcardState state : AssetHelper.loadFlashcardStates(context.getContentResolver(), null, false)) {
            // The key is question plus category, so the same question in two categories is kept
            // and given twice.
            String key = state.getFlashcardId() + ":" + state.getCategoryId();
            // Removing before putting moves the key to the end of the LinkedHashMap, so the last
            // state read for a question wins and takes the last place; a plain put would keep the
            // place of its first state.
            newest.remove(key);
            newest.put(key, state);
        }
        ItemDeliveryFlashcards result = new ItemDeliveryFlashcards();
        // Only states with the red status id give a question; a question that cannot be loaded is
        // skipped.
        int red = FlashcardStatus.getInstance(context).red;
        for (FlashcardState state : newest.values()) {
            FlashcardAsset flashcard = state.getFlashcardStatusId() == red
                    ? AssetHelper.loadFlashcard(context, null, state.getFlashcardId(), state.getCategoryId(), false, false) : null;
            if (flashcard != null) {
                // Inserting at the front reverses the order, so the question whose state was read
                // last comes first.
                result.flashcardAssets.add(0, flashcard);
            }
        }
        return result;
    }
}
