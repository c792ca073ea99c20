package com.qualadex.android.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Map;

/**
 * The body of a state upload: the one field the request is about is set, the others stay null
 * (and are left out of the JSON). The field names are the JSON keys the server reads, e.g.
 * {"flashcard_states": [...]}, {"bookmark": {...}}, {"user": {...}}, {"user_profile": {...}},
 * {"user_quiz_asset": {...}}.
 */
public class StatesHolder extends Asset {

    @Expose
    public UserAsset user;

    /**
     * An empty list is still sent, as [], unlike null.
     */
    @Expose
    public ArrayList<FlashcardState> flashcard_states;

    @Expose
    public ArrayList<CategoryState> category_states;

    @Expose
    public ArrayList<UserState> user_states;

    @Expose
    public BookmarkState bookmark;

    @Expose
    public HighlightState highlight;

    @Expose
    public NoteState note;

    @Expose
    public ArrayList<TopicState> topic_states;

    @Expose
    public ArrayList<AssetAssociationState> asset_association_states;

    @Expose
    public ArrayList<AttachmentState> attachment_states;

    @Expose
    public ArrayList<RatingState> ratings;

    @Expose
    public ChecklistState checklist_state;

    @Expose
    public ArrayList<TodoListItemState> todo_list_item_states;

    @Expose
    public ArrayList<PurchaseReceiptAsset> purchase_receipts;

    @Expose
    public Map<String, String> user_profile;

    @Expose
    public UserQuizAsset user_quiz_asset;

    public StatesHolder() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only ever serialised to JSON for a request.
    }
}
