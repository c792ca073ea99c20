package com.qualadex.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.sync.SyncContentAdapter;
import com.qualadex.android.sync.SyncUtils;

/** The stub server's sample course and users as the tests put them in the app: synced, and signed in as sign-in does. */
public final class SampleCourse {

    private SampleCourse() {
    }

    /** A manual content sync of the course into the provider. */
    public static void sync(Context context) {
        Bundle manual = new Bundle();
        // Marks the sync as a manual request, as when a user asks for one.
        manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        // onPerformSync is called directly on the test thread, so the course is in the provider
        // once this returns. The client argument is null, and the fresh SyncResult is never read.
        new SyncContentAdapter(context, true).onPerformSync(SyncUtils.getContentAccount(), manual,
                DatabaseContract.CONTENT_AUTHORITY, null, new SyncResult());
    }

    /** The stub server's answer to users/sign_in. */
    public static Response signInReply(Context context, String email, String password) {
        // Email and password go into the JSON without escaping, so they must not contain a quote
        // or a backslash.
        return new NetworkClient.Builder(context).url("https://api.example/api/v3/users/sign_in").method(NetworkClient.Method.POST)
                .requestBody("{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}").buildAndRunSynchronously();
    }

    /** Stores the user of a sign-in reply and makes it the active user, as sign-in does. */
    public static UserAsset activate(Context context, String reply) {
        // Takes the first asset of the reply; a reply with no user throws here.
        UserAsset user = AssetFactory.createAssetsFromResponse(UserAsset.class, reply).assets.get(0);
        AssetHelper.saveUser(context, user);
        // The user is saved before it is made active, so the active id always points to a stored
        // user.
        UserHelper.setActiveUser(context, user.getId());
        return user;
    }

    /**
     * Same as signing in through the screen: ask the stub server, then store and activate the user
     * it returns.
     */
    public static UserAsset signIn(Context context, String email, String password) {
        return activate(context, signInReply(context, email, password).getContent());
    }
}
