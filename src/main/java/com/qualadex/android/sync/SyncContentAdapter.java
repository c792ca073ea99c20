/*
 * Pulls the server's content into the local provider during one sync run. onPerformSync first
 * downloads the app asset, then takes the sync history of each class in sAssets, in list order,
 * and hands each one to syncContent. syncContent reads the class's Api annotation for its path and
 * page size, pages through the server's replies, and bulk-inserts each element as raw JSON. It
 * then stores the server time as the path's new history. Every path is attempted even after one
 * fails.
 */
package com.qualadex.android.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.UserHelper;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.AnnotationAsset;
import com.qualadex.android.model.App;
import com.qualadex.android.model.AppAsset;
import com.qualadex.android.model.AppDashboardAsset;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.CatalogSectionAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.ClassificationAsset;
import com.qualadex.android.model.ContentSourceAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.QuizGroupingAsset;
import com.qualadex.android.model.SyncHistoryItem;
import com.qualadex.android.model.ThemeAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserProfileConfigurationAsset;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Downloads the content (the app asset, then {@link #sAssets}) into the provider. Each row is stored
 * as the server sent it, so members that no model holds stay in its json column. Only what changed
 * since the last download of a path (its sync history) is asked for.
 */
public class SyncContentAdapter extends AbstractThreadedSyncAdapter {

    /** Content that the app reads from its table only; its rows are stored as they come. */
    private abstract static class Row extends Asset {
        /**
         * A Row writes nothing to a parcel and flags no special contents; its data lives only in
         * its table row.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    @Api(path = "product_vars")
    private static final class ProductVar extends Row {
    }

    /**
     * This path is fetched 100 rows per request: syncContent adds limit=100 and, from the second
     * page on, the running offset.
     */
    @Api(path = "product_associations", limit = 100)
    private static final class ProductAssociation extends Row {
    }

    @Api(path = "learning_modules")
    private static final class LearningModule extends Row {
    }

    @Api(path = "navigation_groups")
    private static final class NavigationGroup extends Row {
    }

    @Api(path = "purchase_order_types")
    private static final class PurchaseOrderType extends Row {
    }

    @Api(path = "catalog_pages_catalog_sections")
    private static final class CatalogPageSection extends Row {
    }

    /** The content downloaded after the app asset, in this order; each path is also its table. */
    public static final List<Class<? extends Asset>> sAssets = Collections.unmodifiableList(Arrays.<Class<? extends Asset>>asList(
            ThemeAsset.class, ProductVar.class, ClassificationAsset.class, UserProfileConfigurationAsset.class, CategoryTypeAsset.class, CategoryAsset.class,
            FlashcardAsset.class, TopicAsset.class, AttachmentAsset.class, LearningModule.class, ProductAssociation.class,
            NavigationGroup.class, NavigationItemAsset.class, AppDashboardAsset.class, DashboardWidgetAsset.class, PurchaseOrderType.class,
            PurchaseOrderAsset.class, CatalogSectionAsset.class, CatalogPageAsset.class, CatalogPageSection.class,
            ChecklistAsset.class, DeckAsset.class, ContentSourceAsset.class, AnnotationAsset.class, QuizGroupingAsset.class));

    public SyncContentAdapter(@NonNull Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult) {
        Context context = getContext();
        // Stops before any download when SyncUtils decides from the context and extras that
        // content should not sync now; no completion broadcast is sent in that case.
        if (!SyncUtils.shouldContinueSyncContent(context, extras)) {
            return;
        }
        // The app asset comes first because the theme branch of syncContent reads the stored app
        // asset for its theme id.
        boolean synced = syncAppAsset(context);
        for (SyncHistoryItem item : AssetHelper.loadSyncHistoryItems(context.getContentResolver(), sAssets)) {
            // &= still calls syncContent for every item after a failure, so one failed path does
            // not stop the others; synced ends false if any path failed.
            synced &= syncContent(context, item);
        }
        if (!synced) {
            // Counting an I/O exception gives the SyncResult a soft error, so the sync framework
            // sees the run as failed.
            syncResult.stats.numIoExceptions++;
        }
        // Sent after every run that got past the check above, whether or not each path succeeded.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(SyncUtils.SYNC_CONTENT_COMPLETED));
    }

    /** Downloads the app asset (and the other apps); true when it succeeded. */
    @WorkerThread
    public static boolean syncAppAsset(@NonNull Context context) {
        return syncContent(context, AssetHelper.loadSyncHistoryItem(context.getContentResolver(), AppAsset.class));
    }

    /**
     * Downloads what changed on the item's path since item.updated_at, page by page, into the
     * table of that name, then records the server time of the first page as the path's sync
     * history. True when every page came (a theme path without a theme has nothing to get).
     */
    @WorkerThread
    public static boolean syncContent(@NonNull Context context, @NonNull SyncHistoryItem item) {
        Api api = item.asset_class.getAnnotation(Api.class);
        ContentResolver resolver = context.getContentResolver();
        String path = api.path();
        // A theme is fetched by id, so theme id 7 gives api.path() + "/7" for the request. The
        // table and the history still use the bare path. With no app asset, or a theme id of 0 or
        // less, the method returns true without touching the history.
        if (item.asset_class == ThemeAsset.class) {
            AppAsset app = AssetHelper.loadAppAsset(resolver, App.APP_ASSET_ID);
            if (app == null || app.getThemeId() <= 0) {
                return true;
            }
            path += "/" + app.getThemeId();
        }
        // The user goes with every page request and may be null; a null user only skips the
        // authentication check after a failure.
        UserAsset user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
        // The table URI is the base content URI plus api.path(), marked by DatabaseContractHelper
        // as coming from the sync adapter; the history insert gets the same mark.
        Uri table = DatabaseContractHelper.setUriAsCalledFromSyncAdapter(
                DatabaseContract.BASE_CONTENT_URI.buildUpon().appendPath(api.path()).build());
        // time keeps the server time of the first page only; offset counts the rows received so
        // far and is where the next page starts.
        long time = 0;
        int offset = 0;
        int total;
        JsonArray data;
        do {
            Uri.Builder url = Uri.parse("https://api.example/api/v3").buildUpon().appendEncodedPath(path);
            if (api.limit() > 0) {
                url.appendQueryParameter("limit", String.valueOf(api.limit()));
            }
            if (offset > 0) {
                url.appendQueryParameter("offset", String.valueOf(offset));
            }
            // item.updated_at is sent with every page, so each page covers only what changed since
            // this path's last recorded sync.
            Response response = SyncUtils.downloadFromApi(context, user, url.build().toString(), item.updated_at);
            if (!response.getSuccessful()) {
                if (user != null) {
                    SyncUtils.checkAuthenticationStatus(context, null, response, user);
                }
                // Returning here skips the history insert, so the old updated_at stays and the
                // next run asks for the same changes again; rows from earlier pages stay inserted.
                return false;
            }
            JsonObject reply = JsonParser.parseString(response.getContent()).getAsJsonObject();
            data = reply.getAsJsonArray("data");
            // Without total_records, the page size counts as the total, so offset reaches it after
            // one page and the loop ends. With limit 100 and total_records 250, pages start at
            // offsets 0, 100 and 200, and the loop stops at 250.
            total = reply.has("total_records") ? reply.get("total_records").getAsInt() : data.size();
            ContentValues[] rows = new ContentValues[data.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new ContentValues();
                // Each row gets only the element's JSON text; no other column is set here.
                rows[i].put(DatabaseContract.COLUMN_JSON, data.get(i).toString());
            }
            resolver.bulkInsert(table, rows);
            // An empty page also ends the loop, even when offset is still below total.
            offset += rows.length;
            // Keeping the first page's time means that changes made on the server while later
            // pages download come after it, so the next run asks for them again.
            time = time == 0 ? response.getTime() : time;
        } while (data.size() > 0 && offset < total);

        ContentValues history = new ContentValues();
        // The history is keyed by api.path(), not path, so a theme's history is stored under the
        // bare path whatever the theme id.
        history.put("asset_uri", api.path());
        history.put("updated_at", time);
        resolver.insert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(
                DatabaseContract.SyncHistory.buildSyncHistoryAssetUri(api.path())), history);
        Debug.v("path: %s, rows: %d", path, offset);
        return true;
    }
}
