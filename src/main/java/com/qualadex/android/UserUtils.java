package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.sync.SyncUtils;

/**
 * The user's account on the server (sign out, delete, password, progress reset) and what the
 * device does around it: restarting the app and carrying the user over a forced data reset.
 */
public final class UserUtils {

    /**
     * The path comes from UserAsset's Api annotation. Without it this line throws and the class
     * cannot initialize.
     */
    private static final String USERS_URL = "https://api.example/api/v3/" + UserAsset.class.getAnnotation(Api.class).path();
    /** The user (as JSON) kept aside while a forced reset empties the database. */
    private static final String PREF_APP_RESET_USER = "app_reset_user";
    private static final Gson GSON = new Gson();

    private UserUtils() {
    }

    /** Puts the user aside (credentials included) before a forced reset empties the database. */
    public static void saveUserDataForAppReset(@NonNull Context context, @NonNull UserAsset user) {
        // commit, not apply: the user must be on disk before the database is emptied, even if the
        // process dies right after.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_APP_RESET_USER, GSON.toJson(user)).commit();
    }

    /** Stores the user put aside for a forced reset again, if any (also after a reset cut short). */
    @WorkerThread
    public static void restoreUserForAppReset(@NonNull Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String user = preferences.getString(PREF_APP_RESET_USER, null);
        if (user != null) {
            // Saved before the key is removed, so a crash between the two repeats the restore
            // instead of losing the user.
            AssetHelper.saveUser(context, GSON.fromJson(user, UserAsset.class));
            preferences.edit().remove(PREF_APP_RESET_USER).commit();
        }
    }

    /** Starts the app again from its launcher screen, closing the screens that are open. */
    public static void resetActivity(@NonNull Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launcher activity there is nothing to restart.
        if (intent == null) {
            return;
        }
        // NEW_TASK lets a non-Activity context start it, and CLEAR_TASK drops the open screens so
        // the launcher screen starts alone.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Resets the user's progress from now: the server takes the new reset time (last_reset_at),
     * then the user is downloaded, which deletes the states made up to then (SyncUtils). The user
     * table changes either way, so screens that observe it rebuild.
     */
    public static void clearProgress(@NonNull Context context, @NonNull View view, @NonNull UserAsset user) {
        JsonObject reset = new JsonObject();
        // Seconds, not milliseconds, like the server's other reset times.
        reset.addProperty("last_reset_at", System.currentTimeMillis() / 1000);
        JsonObject body = new JsonObject();
        body.add("user", reset);
        new NetworkClient.Builder(context).url(USERS_URL).method(NetworkClient.Method.PUT).requestBody(body.toString())
                .userAsset(user)
                .postExecuteTask(new NetworkClient.PostExecuteTask() {
                    @Override
                    public void success(Response response) {
                        // Downloading the user brings in the new last_reset_at, which removes the
                        // older states.
                        SyncUtils.downloadStates(context, user, UserAsset.class);
                    }

                    @Override
                    public void failed(Response response) {
                        SyncUtils.checkAuthenticationStatus(context, null, response, user);
                        // No download runs on failure, so observers of the user table are told by
                        // hand.
                        context.getContentResolver().notifyChange(DatabaseContract.User.CONTENT_URI, null);
                    }
                })
                .callback(new NetworkClient.Callback() {
                    @Override
                    public void success(Response response) {
                    }

                    @Override
                    public void failed(Response response) {
                        // The snackbar needs a view that is still attached when the response
                        // arrives.
                        Snackbar.make(view, R.string.something_went_wrong, Snackbar.LENGTH_LONG).show();
                    }
                })
                .buildAndExecute();
    }

    /** Signs the user out on the server and on the device, and starts the app again. */
    public static void logout(@NonNull Context context) {
        UserAsset user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        if (user != null) {
            // The server call is not waited for, so the device signs out even when it fails or
            // there is no network.
            new NetworkClient.Builder(context).url(USERS_URL + "/sign_out").method(NetworkClient.Method.DELETE)
                    .userAsset(user).buildAndExecute();
        }
        signOut(context);
    }

    /** Deletes the user's account on the server; callback on the main thread, with a message when failed. */
    public static void deleteAccount(@NonNull Context context, @NonNull UserAsset user, @NonNull NetworkClient.Callback callback) {
        new NetworkClient.Builder(context).url(USERS_URL).method(NetworkClient.Method.DELETE).userAsset(user)
                .postExecuteTask(failureMessage(context, user)).callback(callback).buildAndExecute();
    }

    /** Asks the server to send the user a link to change the password (to the user's email). */
    public static void changePassword(@NonNull Context context, @NonNull UserAsset user, @NonNull NetworkClient.Callback callback) {
        JsonObject email = new JsonObject();
        email.addProperty("email", user.getEmail());
        JsonObject body = new JsonObject();
        body.add("user", email);
        new NetworkClient.Builder(context).url(USERS_URL + "/password").method(NetworkClient.Method.POST)
                .requestBody(body.toString()).userAsset(user)
                .postExecuteTask(failureMessage(context, user)).callback(callback).buildAndExecute();
    }

    /** Removes the (deleted) user and their states from the device, signs out and starts the app again. */
    public static void resetUserAndRestartApp(@NonNull Context context, @NonNull UserAsset user) {
        // The states go before the user row, and signing out comes last.
        SyncUtils.deleteStates(context, String.valueOf(user.getId()), 0);
        context.getContentResolver().delete(DatabaseContract.User.CONTENT_URI, "id = ?", new String[]{String.valueOf(user.getId())});
        signOut(context);
    }

    private static void signOut(@NonNull Context context) {
        // Cleared before the restart, so the launcher screen finds no one signed in.
        UserHelper.setActiveUser(context, 0);
        SyncUtils.updateSyncLogic(context, null);
        resetActivity(context);
    }

    /** Gives a failed response a message to show, and re-authenticates on a 401. */
    private static NetworkClient.PostExecuteTask failureMessage(@NonNull Context context, @NonNull UserAsset user) {
        return new NetworkClient.PostExecuteTask() {
            @Override
            public void success(Response response) {
            }

            @Override
            public void failed(Response response) {
                // On status 999 the response's own content becomes the message; any other failure
                // gets the generic text.
                response.setMessage(response.getStatus() == 999 ? response.getContent() : context.getString(R.string.something_went_wrong));
                SyncUtils.checkAuthenticationStatus(context, null, response, user);
            }
        };
    }
}
