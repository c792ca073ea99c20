package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.ChecklistItemAsset;
import com.qualadex.android.model.ChecklistState;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.provider.DatabaseContract;

/**
 * The user's checklists: a checklist (content, by name) is started for the user with a
 * {@link ChecklistState}, and its item named as an action is completed when the user does it.
 */
public final class ChecklistHelper {

    private ChecklistHelper() {
    }

    /**
     * Looks up by name when one is given, and then ignores id; otherwise looks up by id. Only the
     * first matching row is read, and its JSON column becomes the asset. Null when no row matches.
     */
    @Nullable
    private static ChecklistAsset loadChecklist(@NonNull Context context, @Nullable String name, int id) {
        try (Cursor cursor = context.getContentResolver().query(DatabaseContract.Checklists.CONTENT_URI,
                new String[]{DatabaseContract.COLUMN_JSON}, name != null ? "name = ?" : "id = ?",
                new String[]{name != null ? name : String.valueOf(id)}, null)) {
            return cursor != null && cursor.moveToFirst() ? AssetFactory.createAssetFromResponse(ChecklistAsset.class, cursor.getString(0)) : null;
        }
    }

    /** The active user's state of the checklist; null when it was not started. */
    @Nullable
    private static ChecklistState loadState(@NonNull Context context, int checklistId) {
        // Goes through all of the active user's states; the first one for this checklist wins.
        for (ChecklistState state : AssetHelper.loadChecklistStates(context.getContentResolver(), null, false)) {
            if (state.getChecklistId() == checklistId) {
                return state;
            }
        }
        return null;
    }

    /** The checklist with the active user's state of it; null when it is not in the content or not started. */
    @Nullable
    public static ChecklistAsset loadStartedChecklist(@NonNull Context context, int checklistId) {
        ChecklistAsset checklist = loadChecklist(context, null, checklistId);
        // The states are read only when the checklist exists, so a state whose checklist is gone
        // also gives null.
        ChecklistState state = checklist != null ? loadState(context, checklistId) : null;
        if (state == null) {
            return null;
        }
        checklist.setChecklistState(state);
        return checklist;
    }

    /** Opens the item's checklist on the item. */
    public static void startChecklistItem(@NonNull Context context, @NonNull ChecklistItemAsset item) {
        NavigationItemAsset navigationItem = new NavigationItemAsset();
        navigationItem.setNavigationDestination(NavigationDestination.INTERNAL_CHECKLIST);
        navigationItem.setResourceId(item.getChecklistId());
        navigationItem.getExtraBundle().putParcelable("checklist_asset", loadStartedChecklist(context, item.getChecklistId()));
        navigationItem.getExtraBundle().putParcelable("checklist_item_asset", item);
        // The context must be an Activity. The checklist extra is null when the checklist was not
        // started.
        FragmentFactory.setFragment((Activity) context, navigationItem);
    }

    /** Starts the named checklist for the active user, unless started already or not in the content. */
    public static void createNewClassificationChecklistState(@NonNull Context context, @NonNull String checklistName) {
        ChecklistAsset checklist = loadChecklist(context, checklistName, 0);
        // A repeated start returns here and leaves the existing state, and its completed items,
        // untouched.
        if (checklist == null || loadState(context, checklist.getId()) != null) {
            return;
        }
        // Created and updated share one timestamp, so a new state shows no later update.
        long now = System.currentTimeMillis();
        ChecklistState state = new ChecklistState();
        state.setChecklistId(checklist.getId());
        state.setCreatedAt(now);
        state.setUpdatedAt(now);
        AssetHelper.saveState(context, state);
        Debug.v("Started checklist %s", checklistName);
    }

    /** Completes the items named as the action in the active user's started checklists. */
    public static void completedChecklistAction(@NonNull Context context, @NonNull String action) {
        for (ChecklistState state : AssetHelper.loadChecklistStates(context.getContentResolver(), null, false)) {
            ChecklistAsset checklist = loadChecklist(context, null, state.getChecklistId());
            if (checklist == null) {
                continue;
            }
            for (ChecklistItemAsset item : checklist.getChecklistItems()) {
                // The action is matched exactly, case included, against display names. Items
                // already completed are skipped, so repeating an action saves nothing.
                if (action.equals(item.getDisplayName()) && !state.getCompletedChecklistItemIds().contains(item.getId())) {
                    state.getCompletedChecklistItemIds().add(item.getId());
                    state.setUpdatedAt(System.currentTimeMillis());
                    // Each newly completed item is saved at once and marked unsynced.
                    state.setSynced(false);
                    AssetHelper.saveState(context, state);
                }
            }
        }
    }
}
