/*
 * Moves a signed-in user's per-user states between the local content provider and a remote API,
 * and schedules platform sync for the content account. Uploads send local states as JSON and mark
 * rows synced only after a successful response. Downloads page from a per-path timestamp kept in a
 * sync history table and save the results as synced. Each batch runs its jobs on one shared pool,
 * where a 401 for the active user clears the token, requests sign-in and stops the pool. A newer
 * forced-reset time from the server uploads states, wipes content and then refetches it.
 */
package com.qualadex.android.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.qualadex.android.App;
import com.qualadex.android.ApptimizeHelper;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Callback;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserUtils;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.AppAsset;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.AssetAssociationState;
import com.qualadex.android.model.AttachmentState;
import com.qualadex.android.model.BaseState;
import com.qualadex.android.model.BookmarkState;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.ChecklistState;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.HighlightState;
import com.qualadex.android.model.NoteState;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.model.RatingState;
import com.qualadex.android.model.ResponseData;
import com.qualadex.android.model.SerializationExclusionStrategy;
import com.qualadex.android.model.StatesHolder;
import com.qualadex.android.model.SyncHistoryItem;
import com.qualadex.android.model.ThemeAsset;
import com.qualadex.android.model.TodoListItemState;
import com.qualadex.android.model.TopicState;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserDatum;
import com.qualadex.android.model.UserProfileState;
import com.qualadex.android.model.UserProfileStateEntry;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.model.UserState;
import com.qualadex.android.model.UserStats;
import com.qualadex.android.network.AssetData;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * SyncUtils utilities methods for syncing with the API.
 */
public class SyncUtils {

    // Synchronization frequency (in seconds).
    public static final long SYNC_FREQUENCY = 86400; // 24 hours

    public static final String SYNC_UPDATE = "com.qualadex.ptce.SYNC_UPDATE";
    /**
     * Serves both as a local broadcast action and, through sendUpgradeBroadcast, as the preference
     * key that holds the flag for the upgrade dialog during a forced content reset.
     */
    public static final String SYNC_FORCED_CONTENT_UPDATE = "SYNC_FORCED_CONTENT_UPDATE";
    public static final String SYNC_CONTENT_COMPLETED = "com.qualadex.ptce.SYNC_CONTENT_COMPLETED";
    public static final String SYNC_AUTHENTICATE = "com.qualadex.ptce.SYNC_AUTHENTICATE";
    /**
     * Number of days after the last user-state sync beyond which updateSyncLogic turns periodic
     * sync off; it is converted to milliseconds there.
     */
    public static final int SUSPEND_SYNC_AFTER_INACTIVITY_DAYS = 30;

    /**
     * Saves the user with a null token before broadcasting SYNC_AUTHENTICATE inside the app, so a
     * receiver that reloads the user finds no token. The broadcast goes through
     * LocalBroadcastManager, so it stays within this process.
     */
    public static void authenticate(@NonNull Context context, @NonNull UserAsset userAsset) {
        Debug.v("User token expired. Re authenticate.");
        userAsset.setAuthenticationToken(null);
        AssetHelper.saveUser(context, userAsset);
        Intent intent = new Intent(SyncUtils.SYNC_AUTHENTICATE);
        intent.putExtra("key_user_action", 100);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Cancels the content provider sync for the account only when the framework reports it as
     * pending or active; when neither holds, nothing is cancelled. Both states are read first so
     * that each one is logged separately.
     */
    public static void cancelSync(@NonNull Account account) {
        Debug.v();
        boolean pending = ContentResolver.isSyncPending(account, "com.qualadex.ptce.provider.DatabaseProvider");
        if (pending) {
            Debug.v("Previous sync is pending.");
        }

        boolean active = ContentResolver.isSyncActive(account, "com.qualadex.ptce.provider.DatabaseProvider");
        if (active) {
            Debug.v("Previous sync is active. ");
        }

        if (pending || active) {
            Debug.v("Canceling previous sync.");
            ContentResolver.cancelSync(account, "com.qualadex.ptce.provider.DatabaseProvider");
        }
    }

    /**
     * Acts only on an unsuccessful response with status 401, and only when that response belongs
     * to the active user. Example: active user 42 with userAsset id 42 and status 401 triggers
     * authenticate; status 500, or a userAsset id of 7, does nothing.
     */
    public static void checkAuthenticationStatus(@NonNull Context context, @Nullable ThreadPoolExecutor pool,
            boolean successful, int status, @NonNull UserAsset userAsset) {
        Debug.v("successful: %b, status: %s", successful, status);
        if (!successful && status == 401) {
            Debug.v("User is not authenticated");
            int userId = UserHelper.getActiveUser(context);
            // An active id of zero or less, or a job still running for a different user, leaves
            // the current user's token untouched.
            if (userId > 0 && userId == userAsset.getId()) {
                authenticate(context, userAsset);
                // shutdownNow drains the jobs still waiting in the shared queue and interrupts
                // running ones, so one expired token ends the whole upload or download batch
                // instead of every remaining job failing with its own 401.
                if (pool != null) {
                    pool.shutdownNow();
                }
            }
        }
    }

    /**
     * These overloads forward the success flag and HTTP status of a raw response or a downloaded
     * asset batch to the boolean form, so upload and download jobs share one check.
     */
    public static void checkAuthenticationStatus(@NonNull Context context, @Nullable ThreadPoolExecutor pool,
            @NonNull Response response, @NonNull UserAsset userAsset) {
        checkAuthenticationStatus(context, pool, response.getSuccessful(), response.getStatus(), userAsset);
    }

    public static void checkAuthenticationStatus(@NonNull Context context, @Nullable ThreadPoolExecutor pool,
            @NonNull AssetData<? extends Asset> assetData, @NonNull UserAsset userAsset) {
        checkAuthenticationStatus(context, pool, assetData.getSuccessful(), assetData.getStatus(), userAsset);
    }

    /**
     * Returns true and wipes all content only when the new server reset time is later than both
     * the app install time and the previously known reset time. All three values are compared in
     * the same units. Example: install 1000, previous 1500 and new 2000 resets; new 1200 does not,
     * because it is not after the previous time.
     */
    @WorkerThread
    public static boolean checkForForcedResetContent(@NonNull Context context, @Nullable UserAsset user,
            long previousForceResetTime, long newForceResetTime) {
        Debug.v();
        boolean forcedResetContent = false;
        long appInstallTime = Utils.getAppInstallTime(context);
        if (newForceResetTime > appInstallTime && newForceResetTime > previousForceResetTime) {
            forcedResetContent = true;
        }

        Debug.v("forcedResetContent: %b, appInstallTime: %s, previousForceResetTime: %s, " +
                "newForceResetTime: %s", forcedResetContent, appInstallTime, previousForceResetTime,
                newForceResetTime);

        if (forcedResetContent) {
            // Stores the dialog flag and notifies the UI before the slow work starts.
            // processUserAssetState later clears the flag by sending the same action with false.
            sendUpgradeBroadcast(context, SYNC_FORCED_CONTENT_UPDATE, true);

            // Carry-over data and the cloud backup run only when the user has a token. Without
            // one, the local states are deleted without being uploaded.
            if (user != null && user.getAuthenticationToken() != null) {
                // save user data that needs to be carried over to the new database
                UserUtils.saveUserDataForAppReset(context, user);

                // backup states to the cloud
                uploadStatesNetworkRequest(context, user);
            }

            // reset content
            Debug.v("Resetting all content");
            // The delete runs only after the upload returns, because uploadStatesNetworkRequest
            // blocks until its pool terminates; swapping the two steps would delete states before
            // they were sent.
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.delete(DatabaseContract.BASE_CONTENT_URI, null, null);
        }

        return forcedResetContent;
    }

    /**
     * processUserAssetState calls this after the wipe and the content resync, so the data saved by
     * saveUserDataForAppReset is written back into the refetched content.
     */
    @WorkerThread
    public static void checkForForcedResetContentDataRestore(@NonNull Context context) {
        Debug.v();

        UserUtils.restoreUserForAppReset(context);
    }

    /**
     * Deletes a user's rows from each resettable state table. A positive mobileCreatedAt limits
     * the delete to rows whose timestamp column is at or before that value; zero or less passes no
     * selection, so every row for that user is removed. Tables keep their creation time in
     * different columns, which is why each URI has its own clause.
     */
    public static void deleteStates(@NonNull Context context, String userId, long mobileCreatedAt) {
        Debug.v(userId);
        final ContentResolver contentResolver = context.getContentResolver();
        final Map<Uri, String> uriWhereMap = new HashMap<>();
        uriWhereMap.put(DatabaseContract.FlashcardStates.CONTENT_URI_RESET, "mobile_created_at<=?");
        uriWhereMap.put(DatabaseContract.CategoryStates.CONTENT_URI_RESET, "mobile_created_at<=?");
        uriWhereMap.put(DatabaseContract.UserStates.CONTENT_URI_RESET, "mobile_created_at<=?");
        uriWhereMap.put(DatabaseContract.Bookmarks.CONTENT_URI_RESET, "mobile_created_at<=?");
        uriWhereMap.put(DatabaseContract.Notes.CONTENT_URI_RESET, "created_at<=?");
        uriWhereMap.put(DatabaseContract.TopicStates.CONTENT_URI_RESET, "mobile_created_at<=?");
        uriWhereMap.put(DatabaseContract.AssetAssociationStates.CONTENT_URI_RESET, "timestamp<=?");
        uriWhereMap.put(DatabaseContract.AttachmentStates.CONTENT_URI_RESET, "mobile_created_at<=?");
        uriWhereMap.put(DatabaseContract.RatingStates.CONTENT_URI_RESET, "mobile_created_at<=?");
        uriWhereMap.put(DatabaseContract.ChecklistStates.CONTENT_URI_RESET, "created_at<=?");
        uriWhereMap.put(DatabaseContract.TodoListItemStates.CONTENT_URI_RESET, "created_at<=?");

        // On the main thread the deletes move to a one-off single-thread executor and the method
        // returns before they finish. On any other thread they run inline and are complete on
        // return. The executor shuts itself down after its single job.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Debug.v("Running on main thread, will create async handler.");
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(() -> {
                String where = null;
                String[] whereValues = null;
                // HashMap iteration order is unspecified, so no table is guaranteed to be cleared
                // before another.
                for (Map.Entry<Uri, String> entry : uriWhereMap.entrySet()) {
                    if (mobileCreatedAt > 0) {
                        where = entry.getValue();
                        whereValues = new String[]{String.valueOf(mobileCreatedAt)};
                    }
                    // Each reset URI carries the given user id through addOverrideUserId, which
                    // lets the delete target the user named by the caller.
                    contentResolver.delete(DatabaseContractHelper.addOverrideUserId(entry.getKey(), userId), where, whereValues);
                }
                executorService.shutdown();
            });
        } else {
            Debug.v("Non ui thread.");
            String where = null;
            String[] whereValues = null;
            for (Map.Entry<Uri, String> entry : uriWhereMap.entrySet()) {
                if (mobileCreatedAt > 0) {
                    where = entry.getValue();
                    whereValues = new String[]{String.valueOf(mobileCreatedAt)};
                }
                contentResolver.delete(DatabaseContractHelper.addOverrideUserId(entry.getKey(), userId), where, whereValues);
            }
        }
    }

    /**
     * Downloads every page of one asset type and merges the pages into a single AssetData. The Api
     * annotation on tClass supplies the path, fixed query params and page size. Each page
     * overwrites the summary's status and success flag, so a failure on a later page returns the
     * earlier assets with an unsuccessful summary. Any exception is caught, and the summary is
     * returned as built so far.
     */
    @WorkerThread
    public static <T extends Asset> AssetData<T> downloadContentFromApi(@NonNull Context context,
            @Nullable UserAsset user, @NonNull Class<T> tClass, @Nullable Long lastUpdatedAt,
            boolean onlyActive) {
        Debug.v("tClass: %s", tClass);
        AssetData<T> summary = new AssetData<>();
        // A null lastUpdatedAt is treated as 0 here, and also in the first-page check below.
        summary.setLastUpdatedAt(lastUpdatedAt != null ? lastUpdatedAt : 0);

        try {
            // read annotations describing how to call the model's api
            Api annotation = tClass.getAnnotation(Api.class);

            // A class without the Api annotation throws a NullPointerException here, and the outer
            // catch then returns the summary with no assets.
            String path = annotation.path();
            String params = annotation.params();
            int limit = annotation.limit();

            Debug.v("path: %s, params: %s, limit: %d", path, params, limit);

            // themes have custom url
            if (tClass.equals(ThemeAsset.class)) {
                Debug.v("downloading themes");
                // Themes are fetched by id, so the app asset's theme id is appended to the path;
                // for example, path p with id 12 becomes p/12. With no app asset, or a theme id
                // that is not positive, the thrown exception ends the download with an empty
                // summary.
                final AppAsset appAsset = AssetHelper.loadAppAsset(context.getContentResolver(), com.qualadex.android.model.App.APP_ASSET_ID);
                if (appAsset != null && appAsset.getThemeId() > 0) {
                    path += "/" + appAsset.getThemeId();
                } else {
                    throw new Exception("Not a valid theme id, skipping.");
                }
            }

            // paging variables
            int totalRecords = 0;
            // offset counts the assets received so far and becomes the next page's offset.
            // totalRecords and assetCount from the latest page decide whether another request is
            // made.
            int offset = 0;
            int assetCount = 0;

            do {
                // query parameters
                Uri.Builder uriBuilder = Uri.parse("https://api.example/api/v3").buildUpon().appendEncodedPath(path);

                // split param string into pairs
                if (!TextUtils.isEmpty(params)) {
                    // params is an ampersand-separated list of key=value pairs. A pair without an
                    // equals sign throws ArrayIndexOutOfBoundsException, which ends the download
                    // through the outer catch.
                    String[] pairs = params.split("&");
                    for (String pair : pairs) {
                        String[] keyValuePair = pair.split("=");
                        uriBuilder.appendQueryParameter(keyValuePair[0], keyValuePair[1]);
                    }
                }

                // set paging parameters
                if (limit > 0) {
                    // A limit of zero or less sends no limit parameter, which leaves the page size
                    // to the server.
                    uriBuilder.appendQueryParameter("limit", String.valueOf(limit));
                }

                // The first page sends no offset. Later pages send the running count; for example,
                // with limit 100 the second request carries offset=100.
                if (offset > 0) {
                    uriBuilder.appendQueryParameter("offset", String.valueOf(offset));
                }

                // build query
                String url = uriBuilder.build().toString();
                Debug.v("url: %s", url);

                // call api
                Response response = downloadFromApi(context, user, url, lastUpdatedAt, onlyActive);

                if (response.getSuccessful()) {
                    // convert json to asset
                    ResponseData<T> responseData = AssetFactory.createAssetsFromResponse(tClass,
                            response.getContent());

                    // Paging example: totalRecords 250 with limit 100 gives pages of 100, 100 and
                    // 50. offset then reaches 250, which is no longer below totalRecords, so the
                    // loop stops after three requests.
                    totalRecords = responseData.totalRecords;
                    // A page with no assets ends the loop even when totalRecords says more remain,
                    // so a server that stops returning items cannot cause endless requests.
                    assetCount = responseData.assets.size();
                    Debug.v("Total items: %d, assets: %d, path: %s.", totalRecords, assetCount, path);

                    // set paging values
                    offset += assetCount;

                    // Assets from each page are appended, so the summary holds all pages in
                    // request order.
                    summary.getAssets().addAll(responseData.assets);

                    // Only the first successful page changes lastUpdatedAt. Once it holds that
                    // page's server time it no longer equals the starting value, so later pages
                    // leave it alone.
                    if (summary.getLastUpdatedAt() == (lastUpdatedAt != null ? lastUpdatedAt : 0)) {
                        summary.setLastUpdatedAt(response.getTime());
                    }
                }

                // Status and success are copied even when the request fails, so callers and
                // checkAuthenticationStatus see the outcome of the last request, including a 401.
                summary.setStatus(response.getStatus());
                summary.setSuccessful(response.getSuccessful());

                Debug.v("Total assets: %d", summary.getAssets().size());
            } while (summary.getSuccessful() && totalRecords > 0 && assetCount > 0 && totalRecords > offset);
        } catch (Exception e) {
            Debug.v(e);
        }

        return summary;
    }

    /**
     * Shorthand for downloadFromApi with onlyActive false; the primitive timestamp is boxed into
     * the nullable form.
     */
    @NonNull
    @WorkerThread
    public static Response downloadFromApi(@NonNull Context context, @Nullable UserAsset user,
            @NonNull String url, long lastUpdatedAt) {
        return downloadFromApi(context, user, url, lastUpdatedAt, false);
    }

    /**
     * Downloads one state type from its last recorded timestamp and hands a successful batch to
     * the processor that matches tClass. Users, quizzes, receipts, stats and profiles have their
     * own processors, and every other type goes through processState. A failed download saves
     * nothing and keeps the old timestamp, so the next run asks again from the same point.
     */
    @NonNull
    @WorkerThread
    public static <T extends Asset> AssetData<T> downloadStates(@NonNull Context context, @NonNull UserAsset user, @NonNull Class<T> tClass) {
        Debug.v("Downloading states: %s", tClass);
        AssetData<T> assetData = downloadContentFromApi(context, user, tClass, getLastUpdatedAtForUserStates(context, user, tClass), false);

        // process states from server
        if (assetData.getSuccessful()) {
            if (UserAsset.class.equals(tClass)) {
                processUserAssetState(context, assetData, user);
            } else if (UserQuizAsset.class.equals(tClass)) {
                processUserQuizAssetState(context, assetData);
            } else if (PurchaseReceiptAsset.class.equals(tClass)) {
                processPurchaseReceiptAssetState(context, assetData);
            } else if (UserStats.class.equals(tClass)) {
                processUserStatsState(context, assetData);
            } else if (UserProfileState.class.equals(tClass)) {
                processUserProfileState(context, assetData, user);
            } else {
                processState(context, assetData);
            }

            // The timestamp is stored only after processing, so if processing throws, the next run
            // downloads the same changes again.
            setLastUpdatedAtForUserStates(context, user, tClass, assetData.getLastUpdatedAt());
        }

        return assetData;
    }

    /**
     * Downloads all state types in parallel and blocks until every job has finished or the pool
     * has been stopped. Each job's result goes through checkAuthenticationStatus together with the
     * shared pool, so a 401 for the active user cancels the jobs that have not started yet.
     */
    @WorkerThread
    public static <T extends Asset> void downloadStatesNetworkRequest(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v();
        try {
            // Jobs are put straight into this queue rather than submitted with execute, so only
            // the prestarted core threads take them. The maximum pool size and the abort policy
            // never come into play.
            BlockingQueue<Runnable> assetQueue = new LinkedBlockingQueue<>();
            ThreadPoolExecutor pool = new ThreadPoolExecutor(8, 24, 5L, TimeUnit.SECONDS, assetQueue,
                    new ThreadPoolExecutor.AbortPolicy());

            // This call has to come before the offers. Because execute is never called, no worker
            // would otherwise exist to take jobs from the queue.
            pool.prestartAllCoreThreads();

            // Up to eight workers take jobs in queue order, so the user download starts first, but
            // no job can rely on another having finished.
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, downloadStates(context, user, UserAsset.class), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, downloadStates(context, user, PurchaseReceiptAsset.class), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, downloadStates(context, user, UserQuizAsset.class), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, downloadStates(context, user, FlashcardState.class), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, downloadStates(context, user, CategoryState.class), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, downloadStates(context, user, BookmarkState.class), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, downloadStates(context, user, HighlightState.class), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, downloadStates(context, user, NoteState.class), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, downloadStates(context, user, TopicState.class), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, downloadStates(context, user, AssetAssociationState.class), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, downloadStates(context, user, AttachmentState.class), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, downloadStates(context, user, RatingState.class), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, downloadStates(context, user, ChecklistState.class), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, downloadStates(context, user, TodoListItemState.class), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, downloadStates(context, user, UserStats.class), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, downloadStates(context, user, UserProfileState.class), user));

            // shutoff pool
            pool.shutdown();
            // shutdown lets the workers drain the queue and then exit. The wait has no practical
            // limit, so the caller blocks until the last download has been saved. Any throwable
            // from setup or from the wait is caught and the method returns.
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
        }
    }

    /**
     * Turns the content account's periodic sync on with the given period in seconds, or removes
     * it, and sets automatic sync to match. Removal passes Bundle.EMPTY, the same extras the
     * schedule was added with, because the framework matches a periodic sync by account, authority
     * and extras.
     */
    private static void enablePeriodicSync(boolean enable, long period) {
        Debug.v("enable: %b", enable);
        Account account = getContentAccount();

        if (enable) {
            ContentResolver.addPeriodicSync(account, "com.qualadex.ptce.provider.DatabaseProvider", Bundle.EMPTY, period);
        } else {
            ContentResolver.removePeriodicSync(account, "com.qualadex.ptce.provider.DatabaseProvider", Bundle.EMPTY);
        }

        ContentResolver.setSyncAutomatically(account, "com.qualadex.ptce.provider.DatabaseProvider", enable);
    }

    /**
     * Builds a new Account on each call. Account equality compares name and type, so every
     * returned instance refers to the same system account that setupSyncAccount adds.
     */
    public static Account getContentAccount() {
        return new Account("Content Updater", "com.qualadex.ptce.sync.content");
    }

    /**
     * Reads the stored timestamp for this user and the asset type's API path. It returns 0 when
     * the class has no Api annotation, the query returns null or no row, or the column is missing.
     * Callers that compare it with wall-clock time multiply it by 1000.
     */
    public static long getLastUpdatedAtForUserStates(@NonNull Context context, @NonNull UserAsset user, @NonNull Class<?> tClass) {
        Debug.v("user: %s, class: %s", user, tClass);
        long lastUpdateAt = 0;
        final Api api = tClass.getAnnotation(Api.class);
        if (api != null) {
            Uri uri = DatabaseContract.SyncUserHistory.buildSyncUserHistoryAssetUri(api.path());
            uri = DatabaseContractHelper.addOverrideUserId(uri, String.valueOf(user.getId()));
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

            if (cursor != null) {
                // Only the first row is read; any further rows for the same path are ignored.
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("updated_at");
                    if (index != -1) {
                        lastUpdateAt = cursor.getLong(index);
                    }
                }
                cursor.close();
            }

            Debug.v("lastUpdateAt: %s", lastUpdateAt);
        }
        return lastUpdateAt;
    }

    /**
     * True when the sync was requested as manual or as expedited; null extras count as neither.
     */
    private static boolean isForcedOrExpedited(@Nullable Bundle extras) {
        boolean forced = false;
        boolean expedited = false;

        if (extras != null) {
            forced = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL);
            expedited = extras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED);
        }

        Debug.v("force: %b, expedited: %b", forced, expedited);
        return forced || expedited;
    }

    /**
     * A pending sync counts as running just like an active one, so syncContent cancels a queued
     * request before issuing its own.
     */
    public static boolean isSyncRunning() {
        Debug.v();
        boolean isSyncRunning = false;

        Account account = getContentAccount();
        boolean active = ContentResolver.isSyncActive(account, "com.qualadex.ptce.provider.DatabaseProvider");
        boolean pending = ContentResolver.isSyncPending(account, "com.qualadex.ptce.provider.DatabaseProvider");

        if (active || pending) {
            isSyncRunning = true;
        }

        Debug.v("running: %b, active: %b, pending: %b", isSyncRunning, active, pending);
        return isSyncRunning;
    }

    /**
     * Receipts that the server marks deleted are removed locally by their platform_receipt value,
     * which can remove more than one row. The remaining receipts get the same synced flag that
     * uploadPurchaseReceipts sets after a successful push, and are then saved.
     */
    private static <T extends Asset> void processPurchaseReceiptAssetState(@NonNull Context context,
            @NonNull AssetData<T> assetData) {
        for (T asset : assetData.getAssets()) {
            final PurchaseReceiptAsset receipt = (PurchaseReceiptAsset) asset;
            Debug.v("Purchase receipt: %s", receipt);
            if (receipt.isDeleted()) {
                int rowsDeleted = context.getContentResolver().delete(DatabaseContract.PurchaseReceipts.CONTENT_URI,
                        "platform_receipt=?", new String[]{receipt.getPlatformReceipt()});
                Debug.v("Rows deleted: %d", rowsDeleted);
            } else {
                setupSyncedState(receipt);
                AssetHelper.saveState(context, receipt);
            }
        }
    }

    /**
     * Marks every downloaded state synced before saving it, using the flag the upload methods set
     * after a successful push. Each asset has to be a BaseState, otherwise the cast throws.
     */
    private static <T extends Asset> void processState(@NonNull Context context, @NonNull AssetData<T> assetData) {
        Debug.v("Downloaded states: %d", assetData.getAssets().size());
        for (T asset : assetData.getAssets()) {
            BaseState state = (BaseState) asset;
            setupSyncedState(state);
            AssetHelper.saveState(context, state);
        }
    }

    /**
     * Uses only the first downloaded user; an empty list changes nothing. Two user objects are
     * involved: user is the object passed into the download and holds the previous values, while
     * updatedUser comes from the response. The method merges the two, saves the result and then
     * checks for a forced content reset.
     */
    private static <T extends Asset> void processUserAssetState(@NonNull Context context,
            @NonNull AssetData<T> assetData, @NonNull UserAsset user) {
        if (!assetData.getAssets().isEmpty()) {
            long currentLastResetAt = user.getLastResetAt();
            final UserAsset updatedUser = (UserAsset) assetData.getAssets().get(0);
            Debug.v("Downloaded user state: %s", updatedUser);

            // keep the longest streak known to either side
            int longestStreak = AssetHelper.getLongestStreak(context, updatedUser);
            // Writes a synced user-state row only when the server's streak is higher than the
            // local one. An equal or longer local streak is left alone.
            if (updatedUser.getLongestStreak() > longestStreak) {
                ContentValues values = new ContentValues();
                values.put("synced", 1);
                values.put("longest_streak", updatedUser.getLongestStreak());
                context.getContentResolver().insert(DatabaseContractHelper.addOverrideUserId(
                        DatabaseContract.UserStates.CONTENT_URI, String.valueOf(updatedUser.getId())), values);
            }

            long updatedLastResetAt = updatedUser.getLastResetAt();
            Debug.v("currentLastResetAt: %d", currentLastResetAt);
            Debug.v("updatedLastResetAt: %d", updatedLastResetAt);
            // States created at or before the server's newer reset time are deleted. Example: a
            // reset time of 5,000 seconds deletes states whose timestamps are at most 5,000,000
            // milliseconds.
            if (updatedLastResetAt > currentLastResetAt) {
                Debug.v("Resetting user data.");
                // reset time is in seconds, state timestamps in milliseconds
                deleteStates(context, String.valueOf(updatedUser.getId()), updatedLastResetAt * 1000);
            }

            // The two sign-in tokens are copied from the caller's user, so saving the server copy
            // keeps the locally held values.
            updatedUser.setFacebookAuthenticationToken(user.getFacebookAuthenticationToken());
            updatedUser.setGoogleAuthenticationToken(user.getGoogleAuthenticationToken());
            AssetHelper.saveUser(context, updatedUser);

            // The previous reset time comes from the caller's user and the new one from the server
            // copy, so the comparison sees both the old and the new value.
            boolean forcedResetContent = checkForForcedResetContent(context, updatedUser,
                    user.getLastForcedMobileDataResetAt(), updatedUser.getLastForcedMobileDataResetAt());
            Debug.v("forcedResetContent: %b", forcedResetContent);
            // After a reset the local content is gone, so the scheduled content sync is cancelled
            // and the sync runs directly instead. It syncs the app asset first, then every sync
            // history item of the known asset types, then restores the saved user data and
            // downloads all states again. Only after that is the dialog flag cleared.
            if (forcedResetContent) {
                cancelSync(getContentAccount());
                SyncContentAdapter.syncAppAsset(context);
                for (SyncHistoryItem item : AssetHelper.loadSyncHistoryItems(context.getContentResolver(),
                        SyncContentAdapter.sAssets)) {
                    SyncContentAdapter.syncContent(context, item);
                }
                checkForForcedResetContentDataRestore(context);
                // Starts a second full download pool from inside a job of the first one, which
                // blocks this worker until the nested download finishes.
                downloadStatesNetworkRequest(context, updatedUser);
                sendUpgradeBroadcast(context, SYNC_FORCED_CONTENT_UPDATE, false);
                UserUtils.resetActivity(context);
            }
        }
    }

    /**
     * Treats the server profile as the complete set. When the map is present, every local entry
     * for the user is deleted and each key/value pair is stored as a synced entry. A null map
     * leaves local entries untouched, while an empty map clears them all.
     */
    private static <T extends Asset> void processUserProfileState(@NonNull Context context,
            @NonNull AssetData<T> assetData, @NonNull UserAsset user) {
        Debug.v();
        if (!assetData.getAssets().isEmpty()) {
            final UserProfileState state = (UserProfileState) assetData.getAssets().get(0);
            Debug.v("Downloaded user profile states counts: %d",
                    state.user_profile != null ? state.user_profile.size() : 0);
            if (state.user_profile != null) {
                context.getContentResolver().delete(DatabaseContractHelper.addOverrideUserId(
                        DatabaseContract.UserProfileStateEntries.CONTENT_URI, String.valueOf(user.getId())), null, null);
                for (Map.Entry<String, String> entry : state.user_profile.entrySet()) {
                    UserProfileStateEntry stateEntry = new UserProfileStateEntry();
                    stateEntry.setKey(entry.getKey());
                    stateEntry.setValue(entry.getValue());
                    stateEntry.setSynced(true);
                    AssetHelper.saveState(context, user, stateEntry);
                }
            }
        }
    }

    /**
     * Mirrors the server's quiz list by quiz id. Local quizzes missing on the server are deleted,
     * and server quizzes missing locally are saved; quizzes present on both sides stay as stored
     * locally. Example: local {1, 2} and remote {2, 3} delete 1, save 3 and keep 2. A successful
     * empty download deletes every loaded local quiz.
     */
    private static <T extends Asset> void processUserQuizAssetState(@NonNull Context context,
            @NonNull AssetData<T> assetData) {
        ArrayList<Integer> remoteQuizIds = new ArrayList<>();
        // Lookups use ArrayList.contains, a linear scan, so the cost grows with the local count
        // times the remote count.
        for (T asset : assetData.getAssets()) {
            remoteQuizIds.add(((UserQuizAsset) asset).getQuizId());
        }

        // remove local quizzes that no longer exist on the server
        ArrayList<UserQuizAsset> localQuizzes = AssetHelper.loadUserQuizzesWithStates(context, false);
        ArrayList<Integer> localQuizIds = new ArrayList<>();
        for (UserQuizAsset localQuiz : localQuizzes) {
            localQuizIds.add(localQuiz.getQuizId());
            // The delete goes through the per-quiz URI, so only the row for that quiz id is
            // removed.
            if (!remoteQuizIds.contains(localQuiz.getQuizId())) {
                context.getContentResolver().delete(
                        DatabaseContract.UserQuiz.buildUserQuizUri(String.valueOf(localQuiz.getQuizId())), null, null);
            }
        }

        // save quizzes that are not yet stored locally
        for (T asset : assetData.getAssets()) {
            UserQuizAsset remoteQuiz = (UserQuizAsset) asset;
            // localQuizIds still includes quizzes deleted in the loop above, so a quiz id present
            // in both lists is never saved again here.
            if (!localQuizIds.contains(remoteQuiz.getQuizId())) {
                AssetHelper.saveState(context, remoteQuiz);
            }
        }
    }

    /**
     * Uses only the first stats object and saves each answered-count state it holds. A null or
     * empty list saves nothing.
     */
    private static <T extends Asset> void processUserStatsState(@NonNull Context context,
            @NonNull AssetData<T> assetData) {
        if (!assetData.getAssets().isEmpty()) {
            final UserStats stats = (UserStats) assetData.getAssets().get(0);
            Debug.v("Downloaded questions answered counts: %d",
                    stats.questionsAnsweredCountStates != null ? stats.questionsAnsweredCountStates.size() : 0);
            if (stats.questionsAnsweredCountStates != null && !stats.questionsAnsweredCountStates.isEmpty()) {
                for (QuestionsAnsweredCountState state : stats.questionsAnsweredCountStates) {
                    AssetHelper.saveState(context, state);
                }
            }
        }
    }

    /**
     * Sends every loaded association state in one POST. On success, each row is marked synced only
     * where both _id and timestamp still match, so a row whose timestamp changed after loading
     * keeps its previous flag. With nothing to send, it reports success without making a request.
     */
    @NonNull
    @WorkerThread
    public static Response uploadAssetAssociationStates(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v();
        Response response = new Response();

        final ContentValues values = new ContentValues();
        values.put("synced", 1);

        final ArrayList<AssetAssociationState> states = AssetHelper.loadAssetAssociationStates(context.getContentResolver(), user, true);
        Debug.v("Asset association states to sync: %d, states: %s", states.size(), states);
        // An empty list skips the network entirely, and the success set in the else branch keeps
        // the authentication check from acting.
        if (states.size() > 0) {
            final StatesHolder statesHolder = new StatesHolder();
            statesHolder.asset_association_states = states;
            final Api api = AssetAssociationState.class.getAnnotation(Api.class);
            response = pushStatesToApi(context, user, statesHolder, NetworkClient.Method.POST, api.path());
            // A failed POST marks nothing, so the whole batch is loaded and sent again on the next
            // run.
            if (response.getSuccessful()) {
                for (final AssetAssociationState state : states) {
                    int rowsUpdated = context.getContentResolver().update(DatabaseContract.AssetAssociationStates.CONTENT_URI, values,
                            "_id=" + state.getId() + " AND timestamp=" + state.getTimestamp(), null);
                    Debug.v("Asset Association States sync column rows updated: %d", rowsUpdated);
                }
            }
        } else {
            response.setSuccessful(true);
        }

        return response;
    }

    /**
     * Follows the same batch pattern as the association upload, but a successful push also resets
     * elapsed_seconds to 0 on each matched row along with the synced flag. Rows are matched on _id
     * and mobile_created_at.
     */
    @NonNull
    @WorkerThread
    public static Response uploadAttachmentStates(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v();
        Response response = new Response();

        final ContentValues values = new ContentValues();
        values.put("elapsed_seconds", 0);
        values.put("synced", 1);

        final ArrayList<AttachmentState> states = AssetHelper.loadAttachmentStates(context.getContentResolver(), user, true);
        Debug.v("Attachment states to sync: %d, states: %s", states.size(), states);
        if (states.size() > 0) {
            final StatesHolder statesHolder = new StatesHolder();
            statesHolder.attachment_states = states;
            final Api api = AttachmentState.class.getAnnotation(Api.class);
            response = pushStatesToApi(context, user, statesHolder, NetworkClient.Method.POST, api.path());
            if (response.getSuccessful()) {
                for (final AttachmentState state : states) {
                    int rowsUpdated = context.getContentResolver().update(DatabaseContract.AttachmentStates.CONTENT_URI, values,
                            "_id=" + state.getId() + " AND mobile_created_at=" + state.getMobileCreatedAt(), null);
                    Debug.v("Attachment States sync column rows updated: %d", rowsUpdated);
                }
            }
        } else {
            response.setSuccessful(true);
        }

        return response;
    }

    /**
     * Bookmarks are sent one request at a time: DELETE for a bookmark deleted locally, POST
     * otherwise. The first failure stops the loop and its response is returned, so bookmarks
     * already sent stay marked and the rest wait for the next run.
     */
    @NonNull
    @WorkerThread
    public static Response uploadBookmarks(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v();
        Response response = new Response();

        final ContentValues values = new ContentValues();
        values.put("synced", 1);

        final ArrayList<BookmarkState> states = AssetHelper.loadBookmarkStates(context.getContentResolver(), user, true);
        Debug.v("Bookmark states to sync: %d, states: %s", states.size(), states);
        if (states.size() > 0) {
            for (final BookmarkState state : states) {
                final StatesHolder statesHolder = new StatesHolder();
                statesHolder.bookmark = state;
                final Api api = BookmarkState.class.getAnnotation(Api.class);
                response = pushStatesToApi(context, user, statesHolder, state.isDeleted() ? NetworkClient.Method.DELETE : NetworkClient.Method.POST, api.path());
                if (response.getSuccessful()) {
                    int rowsUpdated = context.getContentResolver().update(DatabaseContract.Bookmarks.CONTENT_URI, values,
                            "_id=" + state.getId() + " AND mobile_created_at=" + state.getMobileCreatedAt(), null);
                    Debug.v("Bookmark States sync column rows updated: %d", rowsUpdated);
                } else {
                    // Returning the failed response instead of continuing lets the pool's
                    // authentication check see a 401 as soon as it happens.
                    break;
                }
            }
        } else {
            response.setSuccessful(true);
        }

        return response;
    }

    /**
     * Sends category states in one POST and marks them by _id and mobile_created_at. The returned
     * response is that single POST, or a fresh successful one when nothing needed sending.
     */
    @NonNull
    @WorkerThread
    public static Response uploadCategoryStates(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v();
        Response response = new Response();

        final ContentValues values = new ContentValues();
        values.put("synced", 1);

        final ArrayList<CategoryState> states = AssetHelper.loadCategoryStates(context.getContentResolver(), user, true);
        Debug.v("Category states to sync: %d, states: %s", states.size(), states);
        if (states.size() > 0) {
            final StatesHolder statesHolder = new StatesHolder();
            statesHolder.category_states = states;
            final Api api = CategoryState.class.getAnnotation(Api.class);
            response = pushStatesToApi(context, user, statesHolder, NetworkClient.Method.POST, api.path());
            if (response.getSuccessful()) {
                for (final CategoryState state : states) {
                    int rowsUpdated = context.getContentResolver().update(DatabaseContract.CategoryStates.CONTENT_URI, values,
                            "_id=" + state.getId() + " AND mobile_created_at=" + state.getMobileCreatedAt(), null);
                    Debug.v("Category States sync column rows updated: %d", rowsUpdated);
                }
            }
        } else {
            response.setSuccessful(true);
        }

        return response;
    }

    /**
     * Checklists are sent one at a time, and a failed push stops the loop and returns that
     * failure. rowsUpdated accumulates across the loop, so each log line shows the running total
     * rather than the count for one row.
     */
    @NonNull
    @WorkerThread
    public static Response uploadChecklistStates(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v();
        Response response = new Response();

        final ContentValues values = new ContentValues();
        values.put("synced", 1);

        final ArrayList<ChecklistState> states = AssetHelper.loadChecklistStates(context.getContentResolver(), user, true);
        Debug.v("Checklist states to sync: %d, states: %s", states.size(), states);
        if (states.size() > 0) {
            int rowsUpdated = 0;
            for (final ChecklistState state : states) {
                final StatesHolder statesHolder = new StatesHolder();
                // Each state is stamped with the uploading user's id before it is placed in the
                // holder and serialized.
                state.setUserId(user.getId());
                statesHolder.checklist_state = state;
                final Api api = ChecklistState.class.getAnnotation(Api.class);
                response = pushStatesToApi(context, user, statesHolder, NetworkClient.Method.POST, api.path());
                if (response.getSuccessful()) {
                    rowsUpdated += context.getContentResolver().update(DatabaseContract.ChecklistStates.CONTENT_URI, values,
                            "_id=" + state.getId() + " AND updated_at=" + state.getUpdatedAt(), null);
                    Debug.v("Checklist States sync column rows updated: %d", rowsUpdated);
                } else {
                    break;
                }
            }
        } else {
            response.setSuccessful(true);
        }

        return response;
    }

    /**
     * Sends all flashcard states in one POST. If it fails, no row is marked, so the whole set is
     * sent again next time.
     */
    @NonNull
    @WorkerThread
    public static Response uploadFlashcardStates(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v();
        Response response = new Response();

        final ContentValues values = new ContentValues();
        values.put("synced", 1);

        final ArrayList<FlashcardState> states = AssetHelper.loadFlashcardStates(context.getContentResolver(), user, true);
        Debug.v("Flashcard states to sync: %d", states.size());
        if (states.size() > 0) {
            final StatesHolder statesHolder = new StatesHolder();
            statesHolder.flashcard_states = states;
            final Api api = FlashcardState.class.getAnnotation(Api.class);
            response = pushStatesToApi(context, user, statesHolder, NetworkClient.Method.POST, api.path());
            if (response.getSuccessful()) {
                for (final FlashcardState state : states) {
                    int rowsUpdated = context.getContentResolver().update(DatabaseContract.FlashcardStates.CONTENT_URI, values,
                            "_id=" + state.getId() + " AND mobile_created_at=" + state.getMobileCreatedAt(), null);
                    Debug.v("Flashcard States sync column rows updated: %d", rowsUpdated);
                }
            }
        } else {
            response.setSuccessful(true);
        }

        return response;
    }

    /**
     * Highlights follow the per-item pattern of bookmarks. They differ in passing _id and
     * mobile_created_at as selection arguments instead of concatenating them into the clause.
     */
    @NonNull
    @WorkerThread
    private static Response uploadHighlights(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v("Uploading highlights");
        Response response = new Response();

        final ContentValues values = new ContentValues();
        values.put("synced", 1);

        final ArrayList<HighlightState> states = AssetHelper.loadHighlightStates(context.getContentResolver(), user, true);
        Debug.v("Highlight states to sync: %d", states.size());
        if (states.size() > 0) {
            for (final HighlightState state : states) {
                final StatesHolder statesHolder = new StatesHolder();
                statesHolder.highlight = state;
                final Api api = HighlightState.class.getAnnotation(Api.class);
                response = pushStatesToApi(context, user, statesHolder, state.isDeleted() ? NetworkClient.Method.DELETE : NetworkClient.Method.POST, api.path());
                if (response.getSuccessful()) {
                    int rowsUpdated = context.getContentResolver().update(DatabaseContract.Highlights.CONTENT_URI, values,
                            "_id=? AND mobile_created_at=?", new String[]{String.valueOf(state.getId()), String.valueOf(state.getMobileCreatedAt())});
                    Debug.v("Highlight States sync column row updated: %d", rowsUpdated);
                } else {
                    break;
                }
            }
        } else {
            response.setSuccessful(true);
        }

        return response;
    }

    /**
     * Notes are sent one at a time, with DELETE for deleted notes. The synced mark requires
     * updated_at to match, so a note whose updated_at changed while its request was in flight
     * keeps its previous flag.
     */
    @NonNull
    @WorkerThread
    private static Response uploadNotes(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v();
        Response response = new Response();

        final ContentValues values = new ContentValues();
        values.put("synced", 1);

        final ArrayList<NoteState> states = AssetHelper.loadNoteStates(context.getContentResolver(), user, true);
        Debug.v("Note states to sync: %d, states: %s", states.size(), states);
        if (states.size() > 0) {
            for (final NoteState state : states) {
                final StatesHolder statesHolder = new StatesHolder();
                statesHolder.note = state;
                final Api api = NoteState.class.getAnnotation(Api.class);
                response = pushStatesToApi(context, user, statesHolder, state.isDeleted() ? NetworkClient.Method.DELETE : NetworkClient.Method.POST, api.path());
                Debug.v("response: %s", response);
                if (response.getSuccessful()) {
                    int rowsUpdated = context.getContentResolver().update(DatabaseContract.Notes.CONTENT_URI, values,
                            "_id=" + state.getId() + " AND updated_at=" + state.getUpdatedAt(), null);
                    Debug.v("Note States sync column rows updated: %d", rowsUpdated);
                } else {
                    break;
                }
            }
        } else {
            response.setSuccessful(true);
        }

        return response;
    }

    /**
     * Loads the active user on a one-off background thread and uploads receipts only if a user
     * exists. The result is only logged, and the executor shuts itself down after the job.
     */
    public static void uploadPurchaseReceipts(@NonNull Context context) {
        Debug.v();
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            final UserAsset user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));

            if (user != null) {
                Debug.v("User id: %d; email: %s", user.getId(), user.getEmail());
                final Response response = uploadPurchaseReceipts(context, user);
                Debug.v("Uploading user states was %s", (response.getSuccessful() ? "successful" : "not successful"));
            }

            executorService.shutdown();
        });
    }

    /**
     * Sends all rating states in one POST and, on success, marks each one by _id and
     * mobile_created_at. A failed POST leaves every rating as it was.
     */
    @NonNull
    @WorkerThread
    public static Response uploadRatingStates(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v();
        Response response = new Response();

        final ContentValues values = new ContentValues();
        values.put("synced", 1);

        final ArrayList<RatingState> states = AssetHelper.loadRatingStates(context.getContentResolver(), user, true);
        Debug.v("Rating states to sync: %d, states: %s", states.size(), states);
        if (states.size() > 0) {
            final StatesHolder statesHolder = new StatesHolder();
            statesHolder.ratings = states;
            final Api api = RatingState.class.getAnnotation(Api.class);
            response = pushStatesToApi(context, user, statesHolder, NetworkClient.Method.POST, api.path());
            if (response.getSuccessful()) {
                for (final RatingState state : states) {
                    int rowsUpdated = context.getContentResolver().update(DatabaseContract.RatingStates.CONTENT_URI, values,
                            "_id=" + state.getId() + " AND mobile_created_at=" + state.getMobileCreatedAt(), null);
                    Debug.v("Rating States sync column rows updated: %d", rowsUpdated);
                }
            }
        } else {
            response.setSuccessful(true);
        }

        return response;
    }

    /**
     * Runs the full upload, and optionally the full download, on a one-off background thread, then
     * posts callback.onCompleted(true) to the main thread. true is passed whatever the outcome,
     * because neither network method returns a result.
     */
    public static void uploadStates(@NonNull Context context, @NonNull UserAsset user,
            boolean beginDownloadAfterUpload, @Nullable Callback callback) {
        Debug.v("User id: %d; email: %s, download: %b", user.getId(), user.getEmail(), beginDownloadAfterUpload);
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            final Handler uiHandler = new Handler(Looper.getMainLooper());
            uploadStatesNetworkRequest(context, user);

            // The download starts only after the upload pool has terminated, so server data is
            // fetched after local changes have been pushed.
            if (beginDownloadAfterUpload) {
                Debug.v("Starting state download");
                downloadStatesNetworkRequest(context, user);
            }

            if (callback != null) {
                uiHandler.post(() -> callback.onCompleted(true));
            }

            executorService.shutdown();
        });
    }

    /**
     * Uploads every state type in parallel using the same queue-fed pool pattern as the download.
     * It blocks until all jobs finish or a 401 stops the pool. checkForForcedResetContent relies
     * on this blocking so that its delete runs only after the upload ends.
     */
    @WorkerThread
    public static void uploadStatesNetworkRequest(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v("Uploading states for user: %s", user);
        try {
            BlockingQueue<Runnable> assetQueue = new LinkedBlockingQueue<>();
            ThreadPoolExecutor pool = new ThreadPoolExecutor(8, 24, 5L, TimeUnit.SECONDS, assetQueue,
                    new ThreadPoolExecutor.AbortPolicy());

            pool.prestartAllCoreThreads();

            // Up to eight workers take jobs in queue order, so the receipt upload starts first,
            // but no job is guaranteed to finish before another.
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, uploadPurchaseReceipts(context, user), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, uploadUserQuizzes(context, user), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, uploadFlashcardStates(context, user), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, uploadCategoryStates(context, user), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, uploadUser(context, user), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, uploadUserStates(context, user), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, uploadBookmarks(context, user), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, uploadHighlights(context, user), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, uploadNotes(context, user), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, uploadTopicStates(context, user), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, uploadAssetAssociationStates(context, user), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, uploadAttachmentStates(context, user), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, uploadRatingStates(context, user), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, uploadChecklistStates(context, user), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, uploadTodoListItemStates(context, user), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, uploadUserDatums(context, user), user));
            assetQueue.offer(() -> checkAuthenticationStatus(context, pool, uploadUserProfileStates(context, user), user));

            // shutoff pool
            pool.shutdown();
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
        }
    }

    /**
     * Sends to-do items in one POST and marks them by _id and created_at. A failure leaves every
     * item as it was.
     */
    @NonNull
    @WorkerThread
    public static Response uploadTodoListItemStates(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v();
        Response response = new Response();

        final ContentValues values = new ContentValues();
        values.put("synced", 1);

        final ArrayList<TodoListItemState> states = AssetHelper.loadTodoListItemStates(context, user, true);
        Debug.v("Todo list item states to sync: %d, states: %s", states.size(), states);
        if (states.size() > 0) {
            final StatesHolder statesHolder = new StatesHolder();
            statesHolder.todo_list_item_states = states;
            final Api api = TodoListItemState.class.getAnnotation(Api.class);
            response = pushStatesToApi(context, user, statesHolder, NetworkClient.Method.POST, api.path());
            if (response.getSuccessful()) {
                for (final TodoListItemState state : states) {
                    int rowsUpdated = context.getContentResolver().update(DatabaseContract.TodoListItemStates.CONTENT_URI, values,
                            "_id=" + state.getId() + " AND created_at=" + state.getCreatedAt(), null);
                    Debug.v("Todo list item states sync column rows updated: %d", rowsUpdated);
                }
            }
        } else {
            response.setSuccessful(true);
        }

        return response;
    }

    /**
     * Sends topic states in one POST and, on success, marks each one by _id and mobile_created_at.
     */
    @NonNull
    @WorkerThread
    public static Response uploadTopicStates(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v();
        Response response = new Response();

        final ContentValues values = new ContentValues();
        values.put("synced", 1);

        final ArrayList<TopicState> states = AssetHelper.loadTopicStates(context.getContentResolver(), user, true);
        Debug.v("Topic states to sync: %d, states: %s", states.size(), states);
        if (states.size() > 0) {
            final StatesHolder statesHolder = new StatesHolder();
            statesHolder.topic_states = states;
            final Api api = TopicState.class.getAnnotation(Api.class);
            response = pushStatesToApi(context, user, statesHolder, NetworkClient.Method.POST, api.path());
            if (response.getSuccessful()) {
                for (final TopicState state : states) {
                    int rowsUpdated = context.getContentResolver().update(DatabaseContract.TopicStates.CONTENT_URI, values,
                            "_id=" + state.getId() + " AND mobile_created_at=" + state.getMobileCreatedAt(), null);
                    Debug.v("Topic States sync column rows updated: %d", rowsUpdated);
                }
            }
        } else {
            response.setSuccessful(true);
        }

        return response;
    }

    /**
     * Sends the whole user with PUT on every upload run. No synced flag is kept for the user, and
     * the response goes back to the pool's authentication check.
     */
    @NonNull
    @WorkerThread
    public static Response uploadUser(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v();
        Response response = new Response();

        final StatesHolder statesHolder = new StatesHolder();
        statesHolder.user = user;
        final Api api = UserAsset.class.getAnnotation(Api.class);
        response = pushStatesToApi(context, user, statesHolder, NetworkClient.Method.PUT, api.path());
        if (response.getSuccessful()) {
            Debug.v("User synced");
        }

        return response;
    }

    /**
     * Builds a diagnostic record and POSTs it on every upload run. Experiment variants and a
     * mobile-info map are each serialized to a JSON string and stored as string values inside the
     * outer data map, so the body carries nested JSON text.
     */
    @NonNull
    @WorkerThread
    private static Response uploadUserDatums(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v();

        // Only fields marked with Gson's Expose annotation are written, so UserDatum.data has to
        // carry that annotation to appear in the body.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        UserDatum userDatum = new UserDatum();
        Map<String, String> datum = new HashMap<>();
        Map<String, String> allApptimizeValues = ApptimizeHelper.getAllApptimizeValues(context);
        datum.put(context.getString(R.string.user_datum_apptimize_variants), gson.toJson(allApptimizeValues));

        Map<String, String> mobileInfo = new HashMap<>();
        mobileInfo.put(context.getString(R.string.user_datum_android_version), String.valueOf(Build.VERSION.SDK_INT));
        mobileInfo.put(context.getString(R.string.user_datum_device), Utils.getDeviceName());

        // The stored sync timestamp is in seconds and becomes milliseconds for DateUtils; for
        // example, 86,400 becomes 86,400,000. A value of 0 means no recorded sync and leaves the
        // date out.
        long lastUpdateAt = getLastUpdatedAtForUserStates(context, user, UserAsset.class) * 1000;
        if (lastUpdateAt > 0) {
            mobileInfo.put(context.getString(R.string.user_datum_last_synced_at), DateUtils.formatDateTime(context, lastUpdateAt, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));
        }

        mobileInfo.put(context.getString(R.string.user_datum_app_version), "9.15.6874");
        datum.put(context.getString(R.string.user_datum_mobile_info), gson.toJson(mobileInfo));

        datum.put(context.getString(R.string.user_datum_number_of_sessions), Analytics.getLocalyticsDimension(9));
        userDatum.data = datum;

        // The finished record is serialized once more and sent as raw text through the string form
        // of pushStatesToApi.
        String jsonString = gson.toJson(userDatum);
        Debug.v("jsonString: %s", jsonString);

        Api api = UserDatum.class.getAnnotation(Api.class);
        return pushStatesToApi(context, user, jsonString, NetworkClient.Method.POST, api.path());
    }

    /**
     * Loads the active user on a one-off background thread, uploads profile entries only if a user
     * exists and logs the result.
     */
    public static void uploadUserProfileStates(@NonNull Context context) {
        Debug.v();
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            final UserAsset user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
            Debug.v("user: %s", user);

            if (user != null) {
                Response response = uploadUserProfileStates(context, user);
                Debug.v("Uploading user profile states was %s", (response.getSuccessful() ? "successful" : "not successful"));
            }

            executorService.shutdown();
        });
    }

    /**
     * Pushes only deletions. Each quiz deleted locally is removed on the server with DELETE on
     * path/quizId, and its local row is removed after success. A failure marks the overall
     * response unsuccessful, but the loop goes on. Example: with three deleted quizzes where the
     * second fails, the first and third are removed locally and the result is unsuccessful.
     */
    @NonNull
    @WorkerThread
    public static Response uploadUserQuizzes(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v();
        String path = UserQuizAsset.class.getAnnotation(Api.class).path();
        Response response = new Response();
        // The response starts as successful, so an empty list reports success and the
        // authentication check does nothing.
        response.setSuccessful(true);

        // delete user quizzes that have been deleted locally
        final ArrayList<UserQuizAsset> userQuizAssets = AssetHelper.loadDeletedUserQuizzes(context.getContentResolver(), user);
        Debug.v("User Quizzes to delete: %d", userQuizAssets.size());
        for (UserQuizAsset userQuizAsset : userQuizAssets) {
            // The quiz id is appended to the annotated path, so each request addresses one quiz.
            Response deleteResponse = pushDeleteToApi(context, user, path + "/" + userQuizAsset.getQuizId());
            Debug.v("response: %s", deleteResponse);
            if (deleteResponse.getSuccessful()) {
                // remove the quiz so it is not sent again
                ContentResolver contentResolver = context.getContentResolver();
                Uri uri = DatabaseContract.UserQuiz.buildUserQuizUri(String.valueOf(userQuizAsset.getQuizId()));
                contentResolver.delete(uri, null, null);
            } else {
                response.setSuccessful(false);
            }
        }

        return response;
    }

    @NonNull
    @WorkerThread
    public static Response uploadUserStates(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v();
        Response response = new Response();

        final ContentValues values = new ContentValues();
        values.put("synced", 1);

        final ArrayList<UserState> states = AssetHelper.loadUserStates(context.getContentResolver(), user, true);
        Debug.v("User states to sync: %d", states.size());
        if (states.size() > 0) {
            final StatesHolder statesHolder = new StatesHolder();
            statesHolder.user_states = states;
            final Api api = UserState.class.getAnnotation(Api.class);
            response = pushStatesToApi(context, user, statesHolder, NetworkClient.Method.POST, api.path());
            if (response.getSuccessful()) {
                for (final UserState state : states) {
                    int rowsUpdated = context.getContentResolver().update(DatabaseContract.UserStates.CONTENT_URI, values,
                            "_id=" + state.getId() + " AND mobile_created_at=" + state.getMobileCreatedAt(), null);
                    Debug.v("User States sync column rows updated: %d", rowsUpdated);
                }
            }
        } else {
            response.setSuccessful(true);
        }

        return response;
    }

    /**
     * Runs the GET synchronously on the calling thread, passing the user, timestamp and onlyActive
     * flag to NetworkClient. A failed response is logged as a warning with its body and status but
     * is still returned, so callers decide what to do.
     */
    @NonNull
    @WorkerThread
    public static Response downloadFromApi(@NonNull Context context, @Nullable UserAsset user,
            @NonNull String url, @Nullable Long lastUpdatedAt, boolean onlyActive) {
        Debug.v("url: %s, lastUpdatedAt: %s, user: %s, ", url, lastUpdatedAt, user);
        Response response = new NetworkClient.Builder(context).url(url).userAsset(user)
                .lastUpdatedAt(lastUpdatedAt).onlyActive(onlyActive).buildAndRunSynchronously();

        if (!response.getSuccessful()) {
            Debug.w(context.getString(R.string.api_could_not_authenticate_user, response.getContent(),
                    response.getStatus()));
        }

        Debug.v(response);
        return response;
    }

    /**
     * Sends all receipts in one POST and, on success, marks them synced by _id alone, unlike the
     * state tables that also match a timestamp.
     */
    @NonNull
    @WorkerThread
    public static Response uploadPurchaseReceipts(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v();
        Response response = new Response();

        final ContentValues values = new ContentValues();
        values.put("synced", 1);

        final ArrayList<PurchaseReceiptAsset> states = AssetHelper.loadPurchaseReceipts(context.getContentResolver(), user, true);
        Debug.v("Purchase receipts to sync: %s", states);

        if (states.size() > 0) {
            final StatesHolder statesHolder = new StatesHolder();
            statesHolder.purchase_receipts = states;
            final Api api = (Api) PurchaseReceiptAsset.class.getAnnotation(Api.class);
            response = pushStatesToApi(context, user, statesHolder, NetworkClient.Method.POST, api.path());
            Debug.v("response: %s", response);

            if (response.getSuccessful()) {
                for (final PurchaseReceiptAsset state : states) {
                    int rowsUpdated = context.getContentResolver().update(DatabaseContract.PurchaseReceipts.CONTENT_URI,
                            values, "_id=" + state.getId(), null);
                    Debug.v("Purchase receipt sync column rows updated: %d", rowsUpdated);
                }
            }
        } else {
            response.setSuccessful(true);
        }

        return response;
    }

    /**
     * Collects the entries into one map and sends it with PUT. When a key appears twice, the later
     * value wins. On success, each loaded entry is marked synced by _id.
     */
    @NonNull
    @WorkerThread
    private static Response uploadUserProfileStates(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v();
        Response response = new Response();

        final ArrayList<UserProfileStateEntry> states = AssetHelper.loadUserProfileStateEntries(context, user, true);
        Debug.v("User Profile states to sync: %d, states: %s", states.size(), states);

        if (states.size() > 0) {
            // The map is keyed by entry key, so only one value per key reaches the server.
            HashMap<String, String> profile = new HashMap<>();
            for (final UserProfileStateEntry state : states) {
                profile.put(state.getKey(), state.getValue());
            }

            final StatesHolder statesHolder = new StatesHolder();
            statesHolder.user_profile = profile;

            final Api api = UserProfileState.class.getAnnotation(Api.class);
            response = pushStatesToApi(context, user, statesHolder, NetworkClient.Method.PUT, api.path());

            if (response.getSuccessful()) {
                ContentValues values = new ContentValues();
                values.put("synced", 1);
                for (final UserProfileStateEntry state : states) {
                    int rowsUpdated = context.getContentResolver().update(DatabaseContract.UserProfileStateEntries.CONTENT_URI, values, "_id=" + state.getId(), null);
                    Debug.v("User Profile sync column rows updated: %d", rowsUpdated);
                }
            }
        } else {
            response.setSuccessful(true);
        }

        return response;
    }

    /**
     * Sends a DELETE with no body to the API path on the calling thread; the path is appended
     * after a slash.
     */
    @NonNull
    @WorkerThread
    private static Response pushDeleteToApi(@NonNull Context context, @NonNull UserAsset user, @NonNull String path) {
        Debug.v();
        return new NetworkClient.Builder(context)
                .url("https://api.example/api/v3" + '/' + path)
                .method(NetworkClient.Method.DELETE)
                .userAsset(user)
                .buildAndRunSynchronously();
    }

    /**
     * Serializes the holder with only Expose-annotated fields, further filtered by
     * SerializationExclusionStrategy. Holder fields left null are omitted, because Gson skips
     * nulls by default, so each upload sends only the fields it filled.
     */
    @NonNull
    @WorkerThread
    private static Response pushStatesToApi(@NonNull Context context, @NonNull UserAsset user,
            @NonNull StatesHolder statesHolder, @NonNull NetworkClient.Method method, @NonNull String path) {
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .addSerializationExclusionStrategy(new SerializationExclusionStrategy())
                .create();
        String statesJson = gson.toJson(statesHolder);
        return pushStatesToApi(context, user, statesJson, method, path);
    }

    /**
     * Sends the body text to the API path with the given method on the calling thread. Any
     * exception from building or running the request is logged, and the Response created before
     * the call is returned instead.
     */
    @NonNull
    @WorkerThread
    private static Response pushStatesToApi(@NonNull Context context, @NonNull UserAsset user,
            @NonNull String postData, @NonNull NetworkClient.Method method, @NonNull String path) {
        Debug.v("type: %s, method: %s", path, method);
        Response response = new Response();

        try {
            Debug.v(postData);
            response = new NetworkClient.Builder(context)
                    .url("https://api.example/api/v3" + '/' + path)
                    .method(method)
                    .requestBody(postData)
                    .userAsset(user)
                    .buildAndRunSynchronously();
        } catch (Exception e) {
            Debug.e(e);
        }

        Debug.v(response);
        return response;
    }

    /**
     * Sets or clears a preference named after the action, then sends that action locally. Example:
     * (action, true) stores the key as true, while (action, false) removes the key.
     */
    @SuppressLint("ApplySharedPref")
    public static void sendUpgradeBroadcast(@NonNull Context context, @NonNull String action,
            boolean showUpgradeDialog) {
        Debug.v("sendUpgradeBroadcast: action: %s, showUpgradeDialog: %b", action, showUpgradeDialog);
        // store a flag under the action name for the receiver to consume
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the flag is stored before the broadcast below reaches
        // any receiver.
        if (showUpgradeDialog) {
            preferences.edit().putBoolean(action, true).commit();
        } else {
            preferences.edit().remove(action).commit();
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    /**
     * Writes the timestamp for this user and the type's API path into sync history. A class
     * without the Api annotation writes nothing. The value is stored as a string, and
     * getLastUpdatedAtForUserStates reads it back with getLong.
     */
    @VisibleForTesting
    public static void setLastUpdatedAtForUserStates(@NonNull Context context, @NonNull UserAsset user,
            @NonNull Class<?> tClass, long lastUpdateAt) {
        Debug.v("user: %s, class: %s, lastUpdatedAt: %s", user, tClass, lastUpdateAt);

        final Api api = tClass.getAnnotation(Api.class);
        if (api != null) {
            String path = api.path();
            Uri uri = DatabaseContract.SyncUserHistory.buildSyncUserHistoryAssetUri(path);
            uri = DatabaseContractHelper.addOverrideUserId(uri, String.valueOf(user.getId()));
            // The URI is marked as called from the sync adapter before the insert.
            uri = DatabaseContractHelper.setUriAsCalledFromSyncAdapter(uri);
            ContentValues values = new ContentValues();
            values.put("user_id", user.getId());
            values.put("asset_uri", path);
            values.put("updated_at", String.valueOf(lastUpdateAt));
            context.getContentResolver().insert(uri, values);
        }
    }

    /**
     * Adds the content account once. addAccountExplicitly returns false when the account cannot be
     * added, and only an account added here is made syncable.
     */
    public static void setupSyncAccount(@NonNull Context context) {
        Debug.v();

        try {
            // Get an instance of the Android account manger.
            AccountManager accountManager = (AccountManager) context.getSystemService(
                    Context.ACCOUNT_SERVICE);

            // Create the account type and default account.
            Account account = getContentAccount();

            // If the account fails to be added explicitly, the account and data service probably
            // already exist and will be used.
            if (accountManager.addAccountExplicitly(account, null, null)) {
                // Inform the system that this account is eligible for auto syncing when
                // the network is up and the user has data syncing enabled.
                ContentResolver.setIsSyncable(account, "com.qualadex.ptce.provider.DatabaseProvider", 1);
            }
        } catch (Exception e) {
            Debug.v(e);
            HashMap<String, String> eventProperties = new HashMap<>();
            eventProperties.put(context.getString(R.string.property_value), String.valueOf(e));
            // Any exception is reported to analytics with its text instead of being thrown, so
            // startup continues without the account.
            Analytics.trackEvent(context.getString(R.string.event_sync_account_setup_error), eventProperties);
        }
    }

    private static void setupSyncedState(@NonNull BaseState state) {
        state.setSynced(true);
    }

    /**
     * Decides whether a content sync should proceed. Forced or expedited requests always proceed,
     * and a null context falls back to that flag alone. Otherwise a running app proceeds, and a
     * non-running app proceeds only when the last app asset sync is more than a day old.
     */
    public static boolean shouldContinueSyncContent(@Nullable Context context, @Nullable Bundle extras) {
        Debug.v("extras: %s", extras);
        boolean result = isForcedOrExpedited(extras);

        if (context != null && !result) {
            Debug.v("Checking whether app is running");
            // The application context has to be the App class for this cast to succeed.
            boolean isAppRunning = ((App) context.getApplicationContext()).isAppRunning();
            Debug.v("isAppRunning: %b", isAppRunning);
            result = isAppRunning;

            if (!isAppRunning) {
                Debug.v("Checking for time period settings.");
                SyncHistoryItem syncHistoryItem = AssetHelper.loadSyncHistoryItem(context.getContentResolver(), AppAsset.class);
                // Example: an updated_at of 1,000 gives (1,000 + 86,400) × 1,000 = 87,400,000 ms,
                // so the sync proceeds once the clock passes that value.
                Debug.v("last updated time: %d", syncHistoryItem.updated_at);

                // updated_at and SYNC_FREQUENCY are in seconds, so their sum is scaled to
                // milliseconds. When the app is not running, a non-forced sync proceeds only if at
                // least a day has passed since the last app asset update.
                result = (syncHistoryItem.updated_at + SYNC_FREQUENCY) * 1000 < System.currentTimeMillis();
            }
        }

        Debug.v(result);
        return result;
    }

    /**
     * Cancels any active or pending content sync, then requests an immediate one flagged manual
     * and expedited, which shouldContinueSyncContent treats as forced.
     */
    public static void syncContent() {
        Debug.v();
        if (isSyncRunning()) {
            cancelSync(getContentAccount());
        }

        Debug.v("Requesting new sync.");
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        ContentResolver.requestSync(getContentAccount(), "com.qualadex.ptce.provider.DatabaseProvider", extras);
    }

    /**
     * Schedules periodic sync with a gap that grows with inactivity, and turns sync off once the
     * next run would fall later than 30 days after the last user sync. Without a user, sync is
     * turned off.
     */
    public static void updateSyncLogic(@NonNull Context context, @Nullable UserAsset user) {
        Debug.v();

        // turn off sync when user not logged in
        if (user == null) {
            Debug.v("No user logged in or seed build. Disabling auto sync.");
            enablePeriodicSync(false, 0L);
        } else {
            long now = System.currentTimeMillis();
            long lastUpdatedForUser =
                    getLastUpdatedAtForUserStates(context, user, UserAsset.class) * 1000;
            // Thirty days is 2,592,000,000 ms.
            long suspendSyncAfterTime = TimeUnit.DAYS.toMillis(SUSPEND_SYNC_AFTER_INACTIVITY_DAYS);

            // Whole days are truncated, so 6 days and 23 hours counts as 6.
            long daysSinceActive = TimeUnit.DAYS.convert(now - lastUpdatedForUser,
                    TimeUnit.MILLISECONDS);
            // Gap formula 0.25·d² + 1.75·d + 1, truncated to whole days: d = 0 gives 1, d = 4
            // gives 12, d = 6 gives 20 and d = 7 gives 25.
            long nextSyncInDays = (long) ((Math.pow(daysSinceActive, 2.0) * 0.25)
                    + (daysSinceActive * 1.75) + 1);
            // Both units are kept: milliseconds for the comparison with now, and seconds for
            // addPeriodicSync, which takes its period in seconds.
            long nextSyncInMillis = nextSyncInDays * TimeUnit.DAYS.toMillis(1);
            long nextSyncInSeconds = nextSyncInDays * TimeUnit.DAYS.toSeconds(1);
            long suspendSyncAt = (lastUpdatedForUser + suspendSyncAfterTime);

            // Example: a last sync 4 days ago gives a 12-day gap, so the next run falls at day 16,
            // within 30, and sync is scheduled every 1,036,800 seconds. At 7 days the 25-day gap
            // lands at day 32 and sync is disabled. With no recorded sync the timestamp is 0,
            // suspendSyncAt lies 30 days after the epoch, and sync is disabled.
            if (now + nextSyncInMillis <= suspendSyncAt) {
                // The log converts the seconds back to days, so it prints the same value as
                // nextSyncInDays.
                Debug.v("Enabling periodic sync schedule: %s days",
                        TimeUnit.DAYS.convert(nextSyncInSeconds, TimeUnit.SECONDS));
                enablePeriodicSync(true, nextSyncInSeconds);
            } else {
                Debug.v("App is inactive for too long. Disabling auto sync.");
                enablePeriodicSync(false, 0L);
            }
        }
    }
}
