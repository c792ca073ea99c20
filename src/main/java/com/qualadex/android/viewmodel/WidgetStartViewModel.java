/*
 * Chooses the flashcards a start widget shows. Configured start flashcards come first, optionally
 * capped by the item delivery initial question count, and any that already have a stored state are
 * skipped and set answeredQuestions. Once none remain, the start set is marked completed, and the
 * code tries item delivery flashcards, then the regular start widget flashcards for the configured
 * grouping and category. setWidgetStartConfig must be called first; without a config, doWork
 * returns an empty Data with every flag false.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.ItemDeliveryHelper;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.WidgetStartConfig;

import java.util.ArrayList;
import java.util.Arrays;

public class WidgetStartViewModel extends BaseViewModel<WidgetStartViewModel.Data> {

    /**
     * Result of doWork: the flashcards to show, plus flags telling which source filled the list
     * and whether any start question was already answered.
     */
    public static class Data {
        public ArrayList<FlashcardAsset> flashcardAssets;
        public boolean completedStartFlashcards;
        public boolean itemDelivery;
        public boolean answeredQuestions;

        public Data() {
            this.flashcardAssets = new ArrayList<>();
        }

        @NonNull
        @Override
        public String toString() {
            return "Data{" +
                    "flashcardAssets.size()=" + flashcardAssets.size() +
                    ", completedStartFlashcards=" + completedStartFlashcards +
                    ", itemDelivery=" + itemDelivery +
                    ", answeredQuestions=" + answeredQuestions +
                    '}';
        }
    }

    private WidgetStartConfig mWidgetStartConfig;

    public void setWidgetStartConfig(@NonNull WidgetStartConfig widgetStartConfig) {
        mWidgetStartConfig = widgetStartConfig;
    }

    @Override
    public Data doWork(@NonNull Context context) {
        Debug.v();

        Data data = new Data();

        if (mWidgetStartConfig != null) {
            // First filter out start questions already answered in the database before selecting additional questions.
            WidgetStartConfig.Flashcard[] flashcards = mWidgetStartConfig.start_flashcards;
            if (flashcards != null && flashcards.length != 0) {
                Debug.v("Start flashcards count: %d", flashcards.length);

                // If item delivery is enabled, limit the start flashcards to the number of initial questions.
                if (ItemDeliveryHelper.isItemDeliveryEnabled(context)) {
                    Integer limit = ItemDeliveryHelper.getNumberOfInitialQuestions(context);
                    Debug.v("limit: %d", limit);
                    // The cap replaces the array on the config object itself, so it lasts across
                    // later doWork calls with the same config. A null or non-positive limit keeps
                    // all start flashcards. With 8 configured and a limit of 5, only the first 5
                    // are considered.
                    if (limit != null && limit > 0 && mWidgetStartConfig.start_flashcards.length > limit) {
                        Debug.v("Reducing flashcards count");
                        mWidgetStartConfig.start_flashcards = Arrays.copyOf(mWidgetStartConfig.start_flashcards, limit);
                    }
                }

                // Loops over the possibly trimmed array on the config, not the flashcards local,
                // which still refers to the untrimmed array.
                for (WidgetStartConfig.Flashcard flashcard : mWidgetStartConfig.start_flashcards) {
                    boolean flashcardState = AssetHelper.flashcardHasState(context, flashcard.flashcard_id, flashcard.category_id);
                    Debug.v("Flashcard %d has state: %b", flashcard.flashcard_id, flashcardState);
                    // A flashcard with a stored state counts as answered and is left out. An
                    // unanswered one whose load returns null is skipped without being added.
                    if (flashcardState) {
                        data.answeredQuestions = true;
                    } else {
                        FlashcardAsset flashcardAsset = AssetHelper.loadFlashcard(context,
                                null,
                                flashcard.flashcard_id,
                                flashcard.category_id,
                                false,
                                false);
                        if (flashcardAsset != null) {
                            data.flashcardAssets.add(flashcardAsset);
                            Debug.v("Flashcard %d added", flashcard.flashcard_id);
                        }
                    }
                }
            }

            // If start flashcards have all been answered then try showing actual suggested items if item delivery is enabled.
            if (data.flashcardAssets.isEmpty()) {
                // This branch is also reached when no start flashcards are configured, so an empty
                // start list counts as completed.
                data.completedStartFlashcards = true;

                if (ItemDeliveryHelper.isItemDeliveryEnabled(context)) {

                    // itemDelivery stays true only if item delivery supplies at least one
                    // flashcard. Otherwise the following empty check resets it to false and falls
                    // back to the regular start widget flashcards.
                    ItemDeliveryHelper.ItemDeliveryFlashcards itemDeliveryFlashcards = ItemDeliveryHelper.loadItemDeliveryFlashcards(context);
                    data.itemDelivery = true;
                    data.flashcardAssets.addAll(itemDeliveryFlashcards.flashcardAssets);

                }

                // Otherwise fall back to the regular start widget flashcards.
                if (data.flashcardAssets.isEmpty()) {
                    data.itemDelivery = false;
                    data.flashcardAssets.addAll(AssetHelper.loadFlashcardsForStartWidget(
                            context, mWidgetStartConfig.grouping_id, mWidgetStartConfig.start_category_id));
                }
            }
        }

        Debug.v(data);

        return data;
    }
}
