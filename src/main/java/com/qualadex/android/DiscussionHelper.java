package com.qualadex.android;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;

/**
 * Comments on questions (discussions), kept on the server at {@link #URL}: a comment on a
 * flashcard, or a reply to a comment (parent_id).
 */
public final class DiscussionHelper {

    public static final String URL = "https://api.example/api/v3/discussions";

    private DiscussionHelper() {
    }

    /** Comments show unless product var discussions_enabled turns them off. */
    public static boolean isDiscussionEnabled(@NonNull Context context) {
        return AssetHelper.loadProductVar(context, "discussions_enabled", true);
    }

    /** Whether the user takes part in discussions (and so has a profile photo): a signed-in user when they are on. */
    public static boolean isDiscussionEnabled(@NonNull Context context, @Nullable UserAsset user) {
        return user != null && isDiscussionEnabled(context);
    }

    /**
     * Whether the comment written is a comment rather than a reply: an edit of a comment, or a new
     * one on the flashcard (a discussion without an id) rather than on a comment.
     */
    public static boolean isRootComment(@NonNull DiscussionAsset discussionAsset, boolean isEditing) {
        // When editing, the asset is the comment itself, and it is a root comment when it has no
        // parent. Otherwise the asset is what is replied to, and id 0 means the flashcard rather
        // than a comment.
        return isEditing ? discussionAsset.getParentId() == 0 : discussionAsset.getId() == 0;
    }

    /**
     * Sends the message as the active user: an edit of discussionAsset (PUT), or a new comment on
     * its flashcard, replying to it when it is a comment (POST).
     */
    public static void pushCommentToApi(@NonNull Context context, @NonNull DiscussionAsset discussionAsset, @NonNull String message,
            boolean isEditing, @Nullable NetworkClient.Callback callback) {
        JsonObject discussion = new JsonObject();
        discussion.addProperty("flashcard_id", discussionAsset.getFlashcardId());
        // An edit keeps the comment's own parent. A new comment's parent is the asset replied to,
        // 0 for a comment on the flashcard.
        discussion.addProperty("parent_id", isEditing ? discussionAsset.getParentId() : discussionAsset.getId());
        discussion.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("discussion", discussion);
        new NetworkClient.Builder(context)
                .url(isEditing ? URL + "/" + discussionAsset.getId() : URL)
                .method(isEditing ? NetworkClient.Method.PUT : NetworkClient.Method.POST)
                .userAsset(AssetHelper.loadUser(context, UserHelper.getActiveUser(context)))
                .requestBody(body.toString())
                .callback(callback)
                .buildAndExecute();
    }

    /** Tells the user that a comment was not sent: the server's reason, else a general one. */
    public static void errorResponse(@Nullable Context context, @NonNull Response response) {
        Debug.w("discussion failed: %s", response);
        // Without a context the failure is only logged.
        if (context == null) {
            return;
        }
        String message = context.getString(R.string.comment_failed);
        // A missing body, a body that is not JSON or not an object, or an error value that cannot
        // be read as a string throws here and leaves the general message.
        try {
            JsonObject reply = JsonParser.parseString(String.valueOf(response.getContent())).getAsJsonObject();
            if (reply.has("error")) {
                message = reply.get("error").getAsString();
            }
        } catch (RuntimeException e) {
            Debug.v("no error text: %s", e);
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
