package com.qualadex.android;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.model.TodoListItemState;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The user's to-do lists. Their items come from product var {@code todo_list_items}, a JSON array
 * of {id, list, todo_item_type, navigation_destination, resource_id}; a list is generated for the
 * user as one uncompleted {@link TodoListItemState} per item, and an item is completed when the user
 * does what its type says (e.g. "start_free_trial", or "view_asset_type" on its destination).
 */
public final class TodoListHelper {

    static final String PRODUCT_VAR_TODO_LIST_ITEMS = "todo_list_items";

    static final class TodoListItem {
        @SerializedName("id")
        int id;
        @SerializedName("list")
        String list;
        @SerializedName("todo_item_type")
        String todoItemType;
        @SerializedName("navigation_destination")
        String navigationDestination;
        @SerializedName("resource_id")
        int resourceId;
    }

    private TodoListHelper() {
    }

    @NonNull
    private static List<TodoListItem> loadItems(@NonNull Context context) {
        try {
            // A missing product var falls back to "[]"; malformed JSON makes Gson throw a runtime
            // exception, which is logged and gives no items.
            TodoListItem[] items = new Gson().fromJson(AssetHelper.loadProductVar(context, PRODUCT_VAR_TODO_LIST_ITEMS, "[]"), TodoListItem[].class);
            // Gson gives null for JSON null or empty text, which is also no items.
            return items != null ? Arrays.asList(items) : Collections.emptyList();
        } catch (RuntimeException e) {
            Debug.w(e);
            return Collections.emptyList();
        }
    }

    @Nullable
    private static TodoListItemState findState(@NonNull List<TodoListItemState> states, int itemId) {
        for (TodoListItemState state : states) {
            if (state.getTodoListItemId() == itemId) {
                return state;
            }
        }
        return null;
    }

    /** Gives the active user the list's items; reset: also starts the items they had over. */
    public static void generateTodoList(@NonNull Context context, @NonNull String listName, boolean reset) {
        // Loaded once, before any save in the loop.
        List<TodoListItemState> states = AssetHelper.loadTodoListItemStates(context, null, false);
        long now = System.currentTimeMillis();
        for (TodoListItem item : loadItems(context)) {
            TodoListItemState state = findState(states, item.id);
            // Items of other lists are skipped, and an item the user already has is only restarted
            // with reset.
            if (!listName.equals(item.list) || (state != null && !reset)) {
                continue;
            }
            if (state == null) {
                state = new TodoListItemState();
                state.setTodoListItemId(item.id);
            }
            // Restarting clears completion, stamps a new creation time and flags the state
            // unsynced.
            state.setCompleted(false);
            state.setCreatedAt(now);
            state.setSynced(false);
            AssetHelper.saveState(context, state);
        }
    }

    public static void updateTodoListItemStatesForTodoItemType(@NonNull Context context, @NonNull String todoItemType) {
        // Without a destination, every item of the type completes, whatever its destination or
        // resource.
        updateTodoListItemStatesForTodoItemType(context, todoItemType, null, 0);
    }

    /**
     * Completes the active user's items of the type; with a destination, only the items for it (and
     * for the resource, when the item names one).
     */
    public static void updateTodoListItemStatesForTodoItemType(@NonNull Context context, @NonNull String todoItemType,
            @Nullable String navigationDestination, int resourceId) {
        List<TodoListItemState> states = AssetHelper.loadTodoListItemStates(context, null, false);
        for (TodoListItem item : loadItems(context)) {
            TodoListItemState state = findState(states, item.id);
            // Only states the user already has, and only uncompleted ones, change; nothing is
            // created here. An item with resource id 0 matches any resource of its destination.
            if (state == null || state.isCompleted() || !todoItemType.equals(item.todoItemType)
                    || (navigationDestination != null && (!TextUtils.equals(navigationDestination, item.navigationDestination)
                    || (item.resourceId != 0 && item.resourceId != resourceId)))) {
                continue;
            }
            state.setCompleted(true);
            state.setSynced(false);
            AssetHelper.saveState(context, state);
            Debug.v("Completed to-do item %d (%s)", item.id, todoItemType);
        }
    }
}
