package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;

/**
 * A to-do list item the user has completed. createdAt is milliseconds; uploads match the row on it.
 */
@Api(path = "todo_list_item_states")
public class TodoListItemState extends BaseState {

    @Expose
    @SerializedName("todo_list_item_id")
    private int todoListItemId;

    @Expose
    @SerializedName("completed")
    private boolean completed;

    /**
     * Milliseconds, unlike the second-based times in UserAsset. Uploads match the stored row on
     * this value, so it works as that row's key, and changing it after the row is created points
     * the upload at a different row.
     */
    @Expose
    @SerializedName("created_at")
    private long createdAt;

    public TodoListItemState() {
    }

    public int getTodoListItemId() {
        return todoListItemId;
    }

    public void setTodoListItemId(int todoListItemId) {
        this.todoListItemId = todoListItemId;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public static final Creator<TodoListItemState> CREATOR = new Creator<TodoListItemState>() {
        @Override
        public TodoListItemState createFromParcel(Parcel in) {
            // Hands this class to BaseState's fromParcel, which builds the object.
            return fromParcel(in, TodoListItemState.class);
        }

        @Override
        public TodoListItemState[] newArray(int size) {
            return new TodoListItemState[size];
        }
    };
}
