/*
 * Walks a priority list of checklist ids and returns the first checklist the user has started that
 * also has an open item, unless completed ones are allowed. setArguments must be called first; a
 * null priority list yields no value.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.ChecklistItemAsset;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * The checklist a checklist widget shows: the first of its priority list that the user has started
 * and (unless includeCompleted) not finished; none (no value) otherwise.
 */
public class ChecklistViewModel extends BaseViewModel<ChecklistAsset> {

    private NavigationItemAsset mNavigationItemAsset;
    private boolean mIncludeCompleted;
    @Nullable
    private int[] mChecklistIdPriority;

    public void setArguments(NavigationItemAsset navigationItemAsset, boolean includeCompleted, @Nullable int[] checklistIdPriority) {
        mNavigationItemAsset = navigationItemAsset;
        mIncludeCompleted = includeCompleted;
        mChecklistIdPriority = checklistIdPriority;
    }

    @Override
    public ChecklistAsset doWork(@NonNull Context context) {
        if (mChecklistIdPriority == null) {
            return null;
        }
        // The array order picks the result: for {4, 9}, if 4 is started but every item is complete
        // and completed ones are excluded, 9 is tried next.
        for (int id : mChecklistIdPriority) {
            ChecklistAsset checklist = ChecklistHelper.loadStartedChecklist(context, id);
            if (checklist != null && (mIncludeCompleted || hasOpenItem(checklist))) {
                return checklist;
            }
        }
        return null;
    }

    /**
     * A checklist is open when any item's id is missing from the state's completed ids. One with
     * no items counts as finished, so it is skipped unless completed ones are included.
     */
    private static boolean hasOpenItem(@NonNull ChecklistAsset checklist) {
        for (ChecklistItemAsset item : checklist.getChecklistItems()) {
            if (!checklist.getChecklistState().getCompletedChecklistItemIds().contains(item.getId())) {
                return true;
            }
        }
        return false;
    }
}
