package com.qualadex.android.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.UserAsset;

import java.util.concurrent.TimeUnit;

/**
 * Uploads the signed-in user's states in the background (WorkManager work), e.g. soon after the
 * user marks flashcards, so that the server has them without waiting for the next full sync.
 */
public class SyncUserService extends Worker {

    private static final String WORK_NAME = "sync_user_states";

    public SyncUserService(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Uploads in delayMinutes, once connected. An upload already scheduled is kept: it takes the
     * states made until it runs.
     */
    public static void schedule(@NonNull Context context, int delayMinutes) {
        // The delay counts from the first schedule call: KEEP ignores later requests while one is
        // still pending.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncUserService.class)
                .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        UserAsset user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        // With no signed-in user or no token there is nothing to upload, and the work just ends.
        if (user != null && user.getAuthenticationToken() != null) {
            SyncUtils.uploadStatesNetworkRequest(context, user);
        }
        // Always success, so WorkManager never retries. An upload that did not go through waits
        // for the next schedule.
        return Result.success();
    }
}
