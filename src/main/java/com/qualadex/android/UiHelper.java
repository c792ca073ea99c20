package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.model.CategoryInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Orders lists for the screens.
 */
public final class UiHelper {

    private UiHelper() {
    }

    /**
     * Puts the open categories (free or purchased) before the locked ones, or the locked first,
     * keeping the content's order within each; with parentFirst the first entry (the parent) stays.
     */
    public static void sortCategoryInfos(@NonNull Context context, @NonNull ArrayList<CategoryInfo> categoryInfos, boolean parentFirst,
            boolean lockedFirst) {
        // subList is a view, so sorting it reorders categoryInfos itself, past the parent.
        List<CategoryInfo> sorted = categoryInfos.subList(parentFirst && !categoryInfos.isEmpty() ? 1 : 0, categoryInfos.size());
        // Boolean keys sort false before true, and List.sort is stable, so each group keeps its
        // order. The key is false for the group that goes first.
        sorted.sort(Comparator.comparing(category ->
                (category.isPurchaseOrderFree(context) || category.isPurchaseOrderPremiumPurchased()) == lockedFirst));
    }
}
