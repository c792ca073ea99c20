package com.qualadex.android.appwidget;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.model.BaseState;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * The category the user studied last (the newest of their question and quiz states), with its
 * progress, for resuming it.
 */
public final class AppWidgetResumeHelper {

    /** The destinations a category can be resumed in. */
    private static final String[] DESTINATIONS = {"flashcard_categories", "quiz_categories", "scenario_categories"};

    /** The category to resume (null: none) with its counts; locked when the user does not own it. */
    public static class ResumeData {
        @Nullable
        public CategoryAsset categoryAsset;
        public String title;
        public int total;
        public int totalAnswered;
        public int red;
        public int yellow;
        public int green;
        public boolean locked;
        @NonNull
        public ArrayList<FlashcardAsset> flashcardAssets = new ArrayList<>();

        @NonNull
        @Override
        public String toString() {
            return "ResumeData{category=" + categoryAsset + ", total=" + total + ", answered=" + totalAnswered + ", red=" + red
                    + ", yellow=" + yellow + ", green=" + green + ", locked=" + locked + "}";
        }
    }

    private AppWidgetResumeHelper() {
    }

    @NonNull
    public static ResumeData loadResumeData(@NonNull Context context) {
        ResumeData data = new ResumeData();
        BaseState newest = null;
        for (BaseState state : AssetHelper.loadFlashcardStates(context.getContentResolver(), null, false)) {
            newest = newer(newest, state);
        }
        for (BaseState state : AssetHelper.loadCategoryStates(context.getContentResolver(), null, false)) {
            newest = newer(newest, state);
        }
        int categoryId = newest instanceof FlashcardState ? ((FlashcardState) newest).getCategoryId()
                : newest instanceof CategoryState ? ((CategoryState) newest).getCategoryId() : 0;
        CategoryAsset category = categoryId > 0 ? AssetHelper.loadCategory(context, categoryId, false, true) : null;
        String destination = category != null ? destinationOf(context, category) : null;
        if (destination == null) {
            return data;
        }
        category.setNavigationDestination(destination);
        data.categoryAsset = category;
        data.title = category.getName();
        data.locked = !category.isPurchaseOrderFree(context) && !category.isPurchaseOrderPremiumPurchased();
        data.flashcardAssets = AssetHelper.loadFlashcards(context, categoryId, true);
        data.total = data.flashcardAssets.size();
        if ("flashcard_categories".equals(destination)) {
            FlashcardStatus status = FlashcardStatus.getInstance(context);
            for (FlashcardAsset flashcard : data.flashcardAssets) {
                int statusId = flashcard.getFlashcardState() != null ? flashcard.getFlashcardState().getFlashcardStatusId() : 0;
                data.red += statusId == status.red ? 1 : 0;
                data.yellow += statusId == status.yellow ? 1 : 0;
                data.green += statusId == status.green ? 1 : 0;
                data.totalAnswered += flashcard.getCorrect() != null ? 1 : 0;
            }
        } else if (category.getCategoryState() != null) {
            data.totalAnswered = Math.min(data.total, category.getCategoryState().getNumber());
        }
        return data;
    }

    private static BaseState newer(@Nullable BaseState a, @NonNull BaseState b) {
        return a == null || b.getMobileCreatedAt() >= a.getMobileCreatedAt() ? b : a;
    }

    /** The destination of the navigation item that lists the category's type; null for none. */
    @Nullable
    private static String destinationOf(@NonNull Context context, @NonNull CategoryAsset category) {
        for (NavigationItemAsset item : AssetHelper.loadNavigationItems(context, DESTINATIONS)) {
            if (item.getResourceId() == category.getCategoryTypeId()) {
                return item.getNavigationDestination();
            }
        }
        return null;
    }

    /** Opens the category's questions. */
    public static void startFlashcardCategories(@NonNull Activity activity, @NonNull NavigationItemAsset navigationItemAsset,
            @NonNull CategoryAsset categoryAsset, @NonNull ArrayList<FlashcardAsset> flashcardAssets) {
        navigationItemAsset.getExtraBundle().putInt("extra_categories_category_id", categoryAsset.getId());
        navigationItemAsset.getExtraBundle().putParcelable(FragmentFactory.KEY_EXTRA_BUNDLE_ASSET, categoryAsset);
        FragmentFactory.setFragment(activity, navigationItemAsset, flashcardAssets);
    }
}
