/*
 * Reads and writes the app's models as rows of a content provider, turning each model into JSON on
 * the way in and rebuilding it from the row's JSON plus the row's other columns on the way out.
 * Every public loader goes through load or loadOne, which bind arguments as text, walk the cursor
 * and call fromCursor on each row. Ownership loaders then run withOwnership, which checks the
 * active user's receipts against the purchase orders that hold each asset. Flashcard, category and
 * other user states are never edited in place here: each change builds a new state stamped with
 * the current time and marked unsynced, then stores it through save, and later loads pick the
 * newest state per key.
 */
package com.qualadex.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.AppAsset;
import com.qualadex.android.model.AppDashboardAsset;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.AssetAssociationState;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.AttachmentState;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.BaseState;
import com.qualadex.android.model.BookmarkState;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.ContentSourceAsset;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.CategoryStatus;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.ChecklistState;
import com.qualadex.android.model.ClassificationAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.HighlightState;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.NoteState;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.QuizGroupingAsset;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.model.RatingState;
import com.qualadex.android.model.SyncHistoryItem;
import com.qualadex.android.model.TodoListItemState;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.TopicState;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserProfileConfigurationAsset;
import com.qualadex.android.model.UserProfileStateEntry;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.model.UserState;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContract.Categories;
import com.qualadex.android.provider.DatabaseContract.Flashcards;
import com.qualadex.android.provider.DatabaseContract.PurchaseOrders;
import com.qualadex.android.provider.DatabaseContract.PurchaseReceipts;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Loads and saves the models through {@link com.qualadex.android.provider.DatabaseProvider}. A row
 * holds the model's JSON ({@code json}); loads lay the row's other columns over it, so columns
 * that joins or updates set win (see {@link #fromCursor}). Per-user URIs serve the active user
 * unless a user is given.
 */
public final class AssetHelper {

    /**
     * Nulls are serialized so that every field, even an unset one, is written into the stored JSON
     * as an explicit member.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    /**
     * Per-class cache of JSON member name to Java field type, filled on first use by fieldTypes so
     * reflection runs once per model class; the concurrent map lets loads on different threads
     * share it.
     */
    private static final Map<Class<?>, Map<String, Class<?>>> FIELD_TYPES = new ConcurrentHashMap<>();
    /**
     * Model class to the table URI that loadStates and save use; it is filled once in the static
     * block and only read afterwards.
     */
    private static final Map<Class<?>, Uri> STATE_URIS = new HashMap<>();
    /**
     * Newest first: later mobile_created_at wins, and among rows stamped in the same millisecond
     * the higher _id (the later insert) wins.
     */
    private static final String NEWEST = "mobile_created_at DESC, _id DESC";
    /** The user's newest state of the category, as columns CategoryInfo reads. */
    private static final String[] CATEGORY_PROJECTION = {"categories.*",
            "category_states.category_status_id AS category_state_status_id",
            "category_states.longest_streak AS category_state_longest_streak",
            "category_states.number AS category_state_number"};
    /**
     * Each user quiz row carries the status and question number from its owner's newest state of
     * the quiz's category, under the same aliases CATEGORY_PROJECTION uses, so fromCursor lays
     * them onto the quiz model the same way.
     */
    private static final String[] USER_QUIZ_PROJECTION = {"user_quizzes.*",
            quizStateColumn("category_status_id", "category_state_status_id"), quizStateColumn("number", "category_state_number")};
    /**
     * The order's type name comes from a correlated subquery, so an order whose type row is
     * missing still loads, with a NULL type name.
     */
    private static final String[] PURCHASE_ORDER_PROJECTION = {"purchase_orders.*",
            "(SELECT t.name FROM purchase_order_types t WHERE t.id = purchase_orders.purchase_order_type_id) AS purchase_order_type_name"};
    /** Ids of the categories under the category (the parameter), at any depth. */
    private static final String SUBCATEGORY_IDS = "(WITH RECURSIVE tree(id) AS (SELECT id FROM categories WHERE parent_category_id = ?"
            + " UNION SELECT c.id FROM categories c JOIN tree ON c.parent_category_id = tree.id) SELECT id FROM tree)";

    static {
        // The states, receipts and user quizzes that loadStates and save handle; a class passed to
        // either must have an entry here.
        STATE_URIS.put(FlashcardState.class, DatabaseContract.FlashcardStates.CONTENT_URI);
        STATE_URIS.put(CategoryState.class, DatabaseContract.CategoryStates.CONTENT_URI);
        STATE_URIS.put(UserState.class, DatabaseContract.UserStates.CONTENT_URI);
        STATE_URIS.put(BookmarkState.class, DatabaseContract.Bookmarks.CONTENT_URI);
        STATE_URIS.put(HighlightState.class, DatabaseContract.Highlights.CONTENT_URI);
        STATE_URIS.put(NoteState.class, DatabaseContract.Notes.CONTENT_URI);
        STATE_URIS.put(TopicState.class, DatabaseContract.TopicStates.CONTENT_URI);
        STATE_URIS.put(AssetAssociationState.class, DatabaseContract.AssetAssociationStates.CONTENT_URI);
        STATE_URIS.put(AttachmentState.class, DatabaseContract.AttachmentStates.CONTENT_URI);
        STATE_URIS.put(RatingState.class, DatabaseContract.RatingStates.CONTENT_URI);
        STATE_URIS.put(ChecklistState.class, DatabaseContract.ChecklistStates.CONTENT_URI);
        STATE_URIS.put(TodoListItemState.class, DatabaseContract.TodoListItemStates.CONTENT_URI);
        STATE_URIS.put(UserProfileStateEntry.class, DatabaseContract.UserProfileStateEntries.CONTENT_URI);
        STATE_URIS.put(QuestionsAnsweredCountState.class, DatabaseContract.QuestionsAnsweredCountStates.CONTENT_URI);
        // Receipts and user quizzes are not BaseState types in name but go through the same
        // per-user load and save path as the states above.
        STATE_URIS.put(PurchaseReceiptAsset.class, PurchaseReceipts.CONTENT_URI);
        STATE_URIS.put(UserQuizAsset.class, DatabaseContract.UserQuiz.CONTENT_URI);
    }

    /** A navigation group: its id and name. */
    public static final class NavigationGroup extends BaseAsset {
        /**
         * Gson reads this member from the "name" column or JSON member that fromCursor builds.
         */
        @com.google.gson.annotations.SerializedName("name")
        private String name;

        public String getName() {
            return name;
        }
    }

    /**
     * Static helpers only, so it is never instantiated.
     */
    private AssetHelper() {
    }

    // ---------------------------------------------------------------------------------------------
    // JSON <-> row

    private static ContentValues toValues(@NonNull Object asset) {
        // Only the json column is written; any other columns of the row are left to the provider.
        ContentValues values = new ContentValues();
        // With serializeNulls a null field becomes an explicit JSON null, so the stored JSON
        // always lists every field.
        values.put(DatabaseContract.COLUMN_JSON, GSON.toJson(asset));
        return values;
    }

    /**
     * The row's json with every other column laid over it: NULL as null, an integer as a boolean
     * when the JSON member is one or the model's field is boolean/Boolean, else as it is.
     */
    private static <T> T fromCursor(@NonNull Cursor cursor, @NonNull Class<T> tClass) {
        // The index is -1 when the projection leaves out the json column; the model is then built
        // from the other columns alone.
        int jsonIndex = cursor.getColumnIndex(DatabaseContract.COLUMN_JSON);
        // A NULL json column counts as no stored JSON at all.
        JsonElement stored = jsonIndex == -1 || cursor.isNull(jsonIndex) ? null : JsonParser.parseString(cursor.getString(jsonIndex));
        // Stored JSON that is an array or a primitive is dropped and the row's columns fill a
        // fresh object.
        JsonObject json = stored != null && stored.isJsonObject() ? stored.getAsJsonObject() : new JsonObject();
        // Field types decide whether an integer column is read back as a boolean when the stored
        // JSON has no member of that name.
        Map<String, Class<?>> fields = fieldTypes(tClass);
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            // The json column itself is not laid over the JSON it holds.
            if (i == jsonIndex) {
                continue;
            }
            // The member already in the stored JSON, if any; its kind decides how an integer
            // column is read.
            JsonElement current = json.get(column);
            Class<?> type = fields.get(column);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    // A NULL column overwrites the stored member, so a join or projection that
                    // yields NULL hides whatever the JSON held.
                    json.add(column, JsonNull.INSTANCE);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    // Example: a column "free" of 1 becomes true when the model's field is boolean
                    // or Boolean, or when the stored JSON already has "free": false; with neither,
                    // it stays the number 1.
                    boolean bool = type == boolean.class || type == Boolean.class
                            || (current != null && current.isJsonPrimitive() && current.getAsJsonPrimitive().isBoolean());
                    // Any non-zero integer reads as true; integers are read as long so large ids
                    // and millisecond times keep their full value.
                    json.add(column, bool ? new JsonPrimitive(cursor.getLong(i) != 0) : new JsonPrimitive(cursor.getLong(i)));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    json.addProperty(column, cursor.getDouble(i));
                    break;
                default:
                    // Text columns, and any other kind, are added as strings; Gson converts them
                    // to the field's type when it builds the model.
                    json.addProperty(column, cursor.getString(i));
                    break;
            }
        }
        // Members with no matching field are ignored by Gson, so extra projected columns cost
        // nothing.
        return GSON.fromJson(json, tClass);
    }

    /** JSON name -> field type of the class and its superclasses. */
    private static Map<String, Class<?>> fieldTypes(Class<?> tClass) {
        // Served from the cache after the first call for the class.
        Map<String, Class<?>> types = FIELD_TYPES.get(tClass);
        if (types == null) {
            types = new HashMap<>();
            // Walks from the class up through its superclasses, stopping before Object.
            for (Class<?> c = tClass; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    SerializedName name = field.getAnnotation(SerializedName.class);
                    // A field's JSON name is its SerializedName value when present, else its Java
                    // name; putIfAbsent keeps the subclass's field when a superclass declares the
                    // same name.
                    types.putIfAbsent(name != null ? name.value() : field.getName(), field.getType());
                }
            }
            // Two threads may build the map for one class at once; both put the same content, so
            // the later put only replaces an equal map.
            FIELD_TYPES.put(tClass, types);
        }
        return types;
    }

    /**
     * Runs the query and builds one model per row, in the cursor's order; an empty list comes back
     * when nothing matches.
     */
    @NonNull
    private static <T> ArrayList<T> load(ContentResolver resolver, Uri uri, Class<T> tClass, @Nullable String[] projection,
            @Nullable String selection, @Nullable String sortOrder, Object... args) {
        // The list is filled in cursor order, so the sortOrder argument decides the order callers
        // see.
        ArrayList<T> assets = new ArrayList<>();
        // Every argument is bound as text, e.g. 42 becomes "42"; SQL that compares a bound value
        // with an expression lacking a column affinity must CAST it.
        String[] selectionArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // String.valueOf turns a null argument into the text "null".
            selectionArgs[i] = String.valueOf(args[i]);
        }
        // The try block closes the cursor even when fromCursor throws on a malformed row.
        try (Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder)) {
            // A null cursor, which a provider returns on failure, gives an empty list instead of
            // an exception.
            while (cursor != null && cursor.moveToNext()) {
                assets.add(fromCursor(cursor, tClass));
            }
        }
        return assets;
    }

    /**
     * Only the first model of the list is kept, so sortOrder chooses which row wins when several
     * match.
     */
    @Nullable
    private static <T> T loadOne(ContentResolver resolver, Uri uri, Class<T> tClass, @Nullable String[] projection,
            @Nullable String selection, @Nullable String sortOrder, Object... args) {
        // All matching rows are still read and converted; callers that expect many rows pass a
        // selection narrow enough to avoid that cost.
        ArrayList<T> assets = load(resolver, uri, tClass, projection, selection, sortOrder, args);
        return assets.isEmpty() ? null : assets.get(0);
    }

    /** "(?, ?, ...)" for the values. */
    private static String in(Collection<?> values) {
        // Example: three values give "(?, ?, ?)"; an empty collection gives "()", and callers then
        // pass no arguments.
        return "(" + TextUtils.join(", ", Collections.nCopies(values.size(), "?")) + ")";
    }

    /**
     * Null user keeps the URI as it is, which the provider serves for the active user.
     */
    private static Uri forUser(Uri uri, @Nullable UserAsset user) {
        // The user's server id goes into the URI as text.
        return user != null ? DatabaseContractHelper.addOverrideUserId(uri, String.valueOf(user.getId())) : uri;
    }

    /**
     * Loads a user's states from the table mapped to the class in STATE_URIS.
     */
    private static <T extends BaseState> ArrayList<T> loadStates(ContentResolver resolver, @Nullable UserAsset user,
            boolean unsyncedOnly, Class<T> tClass) {
        // IFNULL counts a row with no synced value as not yet uploaded; ordering by _id returns
        // the states in the order they were stored.
        return load(resolver, forUser(STATE_URIS.get(tClass), user), tClass, null, unsyncedOnly ? "IFNULL(synced, 0) = 0" : null, "_id");
    }

    /**
     * Inserts the state into its class's table, for the given user or the active one.
     */
    private static void save(ContentResolver resolver, @Nullable UserAsset user, @NonNull BaseState state) {
        // The row holds only the state's JSON, as built by toValues.
        Uri row = resolver.insert(forUser(STATE_URIS.get(state.getClass()), user), toValues(state));
        // A null result, when the provider did not insert, leaves the state's id as it was.
        if (row != null) {
            // The new row's id is the URI's last path segment, cast down to int.
            state.setId((int) ContentUris.parseId(row));
        }
    }

    /** A state changed now on the device: not yet on the server. */
    private static void touch(BaseState state, long now) {
        // The time stamp is what NEWEST and the withStates ordering use to pick the current state.
        state.setMobileCreatedAt(now);
        // Marks the state for upload by the next sync; loadStates with unsyncedOnly picks it up.
        state.setSynced(false);
    }

    // ---------------------------------------------------------------------------------------------
    // User, app and product vars

    /** The stored user with that server id; null for none. */
    @Nullable
    public static UserAsset loadUser(Context context, int userId) {
        // Ids of 0 or less skip the query and give null.
        return userId > 0 ? loadOne(context.getContentResolver(), DatabaseContract.User.CONTENT_URI, UserAsset.class, null, "id = ?", null, userId) : null;
    }

    /** Stores the user, replacing the row of the same id. */
    public static void saveUser(@NonNull Context context, @NonNull UserAsset user) {
        // Replacement of an existing row is left to the provider; here the user is only inserted
        // as JSON.
        context.getContentResolver().insert(DatabaseContract.User.CONTENT_URI, toValues(user));
    }

    /** The longest streak in the user's (else the active user's) stored user states; 0 for none. */
    public static int getLongestStreak(@NonNull Context context, @Nullable UserAsset user) {
        // MAX over every user-state row of that user; the projection has a single column, so index
        // 0 is the maximum.
        try (Cursor cursor = context.getContentResolver().query(forUser(DatabaseContract.UserStates.CONTENT_URI, user),
                new String[]{"MAX(longest_streak)"}, null, null, null)) {
            // With no cursor or no row the streak is 0.
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    @Nullable
    public static AppAsset loadAppAsset(@NonNull ContentResolver resolver, int id) {
        // Apps are looked up by server id, not by _id.
        return loadOne(resolver, DatabaseContract.Apps.CONTENT_URI, AppAsset.class, null, "id = ?", null, id);
    }

    /** The product var's value, or defaultValue when it is missing. */
    @Nullable
    public static String loadProductVar(@NonNull Context context, @NonNull String name, @Nullable String defaultValue) {
        // Selects only the value column of the row whose name column matches.
        try (Cursor cursor = context.getContentResolver().query(DatabaseContract.ProductVars.CONTENT_URI,
                new String[]{DatabaseContract.ProductVars.COLUMN_VALUE}, DatabaseContract.ProductVars.COLUMN_NAME + " = ?",
                new String[]{name}, null)) {
            // A missing row, a missing cursor or a NULL value all return defaultValue.
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : defaultValue;
        }
    }

    /** "true" or "1" is true. */
    public static boolean loadProductVar(@NonNull Context context, @NonNull String name, boolean defaultValue) {
        // The default is stringified so it runs through the same parsing as a stored value;
        // example: a stored " 1 " trims to "1" and is true, "yes" is false, and a missing var with
        // default true gives "true", so true.
        String value = loadProductVar(context, name, String.valueOf(defaultValue)).trim();
        // Boolean.parseBoolean ignores case, so "TRUE" is also true.
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    /** The default also when the value is not a number. */
    public static int loadProductVar(@NonNull Context context, @NonNull String name, int defaultValue) {
        try {
            // Example: " 12 " gives 12, while "12.5" or "abc" throws NumberFormatException and
            // returns defaultValue.
            return Integer.parseInt(loadProductVar(context, name, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The default also when the value is not a number. */
    public static float loadProductVar(@NonNull Context context, @NonNull String name, float defaultValue) {
        try {
            // Float.parseFloat also accepts forms such as "1e3" (1000.0) and "NaN".
            return Float.parseFloat(loadProductVar(context, name, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Nullable
    public static ClassificationAsset loadClassification(@NonNull Context context, @Nullable UserAsset user) {
        // No user gives null without a query.
        return user != null ? loadClassification(context, user.getClassificationId()) : null;
    }

    @Nullable
    public static ClassificationAsset loadClassification(@NonNull Context context, int classificationId) {
        // Looked up by server id; null when the classification is not stored.
        return loadOne(context.getContentResolver(), DatabaseContract.Classifications.CONTENT_URI, ClassificationAsset.class,
                null, "id = ?", null, classificationId);
    }

    /** When the asset's API path was last downloaded (updated_at 0 when never). */
    @NonNull
    public static SyncHistoryItem loadSyncHistoryItem(@NonNull ContentResolver resolver, @NonNull Class<? extends Asset> assetClass) {
        // Only classes annotated with Api have a download path to look up.
        Api api = assetClass.getAnnotation(Api.class);
        SyncHistoryItem item = api == null ? null
                : loadOne(resolver, DatabaseContract.SyncHistory.buildSyncHistoryAssetUri(api.path()), SyncHistoryItem.class, null, null, null);
        // Without a row or an annotation a fresh item is made, whose default updated_at of 0 means
        // never downloaded.
        if (item == null) {
            item = new SyncHistoryItem();
            // The path stays null for a class without the annotation.
            item.asset_uri = api != null ? api.path() : null;
        }
        // The class is set on every result, loaded or new, so the caller can map it back to the
        // model.
        item.asset_class = assetClass;
        return item;
    }

    @NonNull
    public static ArrayList<SyncHistoryItem> loadSyncHistoryItems(@NonNull ContentResolver resolver,
            @NonNull Collection<Class<? extends Asset>> assetClasses) {
        // One item per class, in the collection's iteration order.
        ArrayList<SyncHistoryItem> items = new ArrayList<>();
        for (Class<? extends Asset> assetClass : assetClasses) {
            items.add(loadSyncHistoryItem(resolver, assetClass));
        }
        return items;
    }

    // ---------------------------------------------------------------------------------------------
    // Ownership

    /**
     * Ids of the orders the active user holds a realized receipt of (in force, or not deleted with
     * includeExpired), and of their parent orders.
     */
    static Set<Integer> ownedPurchaseOrderIds(@NonNull ContentResolver resolver, boolean includeExpired) {
        // A set, so an order held through several receipts, or as a parent of several orders, is
        // listed once.
        Set<Integer> ids = new HashSet<>();
        long now = System.currentTimeMillis();
        // The receipt URI carries no user, so these are the active user's receipts.
        for (PurchaseReceiptAsset receipt : load(resolver, PurchaseReceipts.CONTENT_URI, PurchaseReceiptAsset.class, null, null, null)) {
            // Unrealized receipts never count; with includeExpired a receipt counts until it is
            // deleted, else only while UserHelper finds it active at now.
            if (!receipt.isUnrealized() && (includeExpired ? !receipt.isDeleted() : UserHelper.isPurchaseReceiptActive(receipt, now))) {
                ids.add(receipt.getPurchaseOrderId());
            }
        }
        // With no owned orders the parent lookup is skipped, so no "IN ()" query is run.
        if (!ids.isEmpty()) {
            // ids.toArray() is taken before any parent is added, and the orders list is fully
            // loaded before the loop, so adding to ids here is not seen by that query; example: a
            // receipt of order 7 whose parent_id is 3 gives {7, 3}.
            for (PurchaseOrderAsset order : loadPurchaseOrders(resolver, "id IN " + in(ids) + " AND parent_id > 0", ids.toArray())) {
                ids.add(order.getParentId());
            }
        }
        return ids;
    }

    /**
     * Sets each asset's ownership from the orders that hold it (holders: the PurchaseOrders asset
     * type URI): free when a free order holds it, premium purchased when an owned paid one does.
     */
    private static <T extends BaseAsset> ArrayList<T> withOwnership(ContentResolver resolver, ArrayList<T> assets,
            boolean includeExpired, Function<String, Uri> holders) {
        // Computed once for all assets, before the per-asset queries.
        Set<Integer> owned = ownedPurchaseOrderIds(resolver, includeExpired);
        for (T asset : assets) {
            boolean free = false;
            boolean premium = false;
            // One query per asset on the URI that holders builds from its id, listing the orders
            // that hold it.
            try (Cursor cursor = resolver.query(holders.apply(String.valueOf(asset.getId())),
                    new String[]{"purchase_orders.id", "IFNULL(purchase_orders.free, 0)"}, null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    // One free holder is enough for free.
                    free |= cursor.getInt(1) != 0;
                    // Only a paid holder the user owns sets premium; an owned free order does not,
                    // so an asset held by free order 2 and owned paid order 5 ends up both free
                    // and premium.
                    premium |= cursor.getInt(1) == 0 && owned.contains(cursor.getInt(0));
                }
            }
            // The flags are set on each of these asset types by its own setters; any other type
            // passes through unchanged.
            if (asset instanceof CategoryAsset) {
                ((CategoryAsset) asset).setPurchaseOrderFree(free);
                ((CategoryAsset) asset).setPurchaseOrderPremiumPurchased(premium);
            } else if (asset instanceof TopicAsset) {
                ((TopicAsset) asset).setPurchaseOrderFree(free);
                ((TopicAsset) asset).setPurchaseOrderPremiumPurchased(premium);
            } else if (asset instanceof AttachmentAsset) {
                ((AttachmentAsset) asset).setPurchaseOrderFree(free);
                ((AttachmentAsset) asset).setPurchaseOrderPremiumPurchased(premium);
            } else if (asset instanceof NavigationItemAsset) {
                ((NavigationItemAsset) asset).setPurchaseOrderFree(free);
                ((NavigationItemAsset) asset).setPurchaseOrderPremiumPurchased(premium);
            } else if (asset instanceof AppDashboardAsset) {
                ((AppDashboardAsset) asset).setPurchaseOrderFree(free);
                ((AppDashboardAsset) asset).setPurchaseOrderPremiumPurchased(premium);
            }
        }
        // The same list is returned, with its assets changed in place.
        return assets;
    }

    // ---------------------------------------------------------------------------------------------
    // Purchase orders, receipts and catalog pages

    /** Orders (with their type name) in rank order: sort_order, then id. */
    public static ArrayList<PurchaseOrderAsset> loadPurchaseOrders(ContentResolver resolver, @Nullable String selection, Object... args) {
        // Every order row comes with its type name from PURCHASE_ORDER_PROJECTION.
        return load(resolver, PurchaseOrders.CONTENT_URI, PurchaseOrderAsset.class, PURCHASE_ORDER_PROJECTION, selection,
                "purchase_orders.sort_order, purchase_orders.id", args);
    }

    @Nullable
    public static PurchaseOrderAsset loadPurchaseOrder(@NonNull ContentResolver resolver, int id) {
        // Looked up by server id; the first row of the rank order is returned when several match.
        ArrayList<PurchaseOrderAsset> orders = loadPurchaseOrders(resolver, "id = ?", id);
        return orders.isEmpty() ? null : orders.get(0);
    }

    /** The first free order, with the active user's newest receipt of it if any. */
    @Nullable
    public static PurchaseOrderAsset loadPurchaseOrderFree(@NonNull ContentResolver resolver) {
        // Only orders whose free column is exactly 1 match; a NULL free is not free here.
        ArrayList<PurchaseOrderAsset> orders = loadPurchaseOrders(resolver, "free = 1");
        if (orders.isEmpty()) {
            return null;
        }
        // The newest receipt that is not deleted, or null when the user has none, so the free
        // order is returned even when the user holds no receipt of it.
        orders.get(0).setPurchaseReceipt(loadOne(resolver, PurchaseReceipts.CONTENT_URI, PurchaseReceiptAsset.class, null,
                "purchase_order_id = ? AND IFNULL(deleted, 0) = 0", NEWEST, orders.get(0).getId()));
        return orders.get(0);
    }

    /**
     * The orders of the type (purchase_order_types.name) that the active user holds a receipt of,
     * each with its receipt that expires last (0 = never). Without includeExpired only receipts in
     * force count; free orders, deleted or unrealized receipts and child orders count as the flags say.
     */
    @NonNull
    public static ArrayList<PurchaseOrderAsset> loadPurchaseOrdersOwned(@NonNull ContentResolver resolver, @Nullable String typeName,
            boolean includeExpired, boolean includeFree, boolean includeDeleted, boolean includeUnrealized, boolean includeChildOrders) {
        // One time for every receipt check in this call, so all of them are judged at the same
        // instant.
        long now = System.currentTimeMillis();
        // Every receipt of the active user is loaded once and scanned again for each order;
        // ordered by _id so a tie in expiry keeps the one stored first.
        ArrayList<PurchaseReceiptAsset> receipts = load(resolver, PurchaseReceipts.CONTENT_URI, PurchaseReceiptAsset.class, null, null, "_id");
        ArrayList<PurchaseOrderAsset> owned = new ArrayList<>();
        for (PurchaseOrderAsset order : loadPurchaseOrders(resolver,
                "purchase_order_type_id IN (SELECT id FROM purchase_order_types WHERE name = ?)", typeName)) {
            // Free orders and child orders (parent_id above 0) are dropped before any receipt is
            // examined unless their flag allows them.
            if ((order.isFree() && !includeFree) || (order.getParentId() > 0 && !includeChildOrders)) {
                continue;
            }
            PurchaseReceiptAsset best = null;
            // Picks the matching receipt with the latest expiry; example: receipts of the order
            // expiring at 1000 and at 0 compare as 1000 against Long.MAX_VALUE, so the
            // never-expiring one wins.
            for (PurchaseReceiptAsset receipt : receipts) {
                if (receipt.getPurchaseOrderId() == order.getId() && (includeDeleted || !receipt.isDeleted())
                        && (includeUnrealized || !receipt.isUnrealized())
                        && (includeExpired || UserHelper.isPurchaseReceiptActive(receipt, now))
                        && (best == null || expiry(receipt) > expiry(best))) {
                    best = receipt;
                }
            }
            // Orders without a receipt that passes every flag are left out.
            if (best != null) {
                order.setPurchaseReceipt(best);
                owned.add(order);
            }
        }
        return owned;
    }

    /** The receipt's expiry, Long.MAX_VALUE for never (0). */
    static long expiry(@NonNull PurchaseReceiptAsset receipt) {
        // Mapping 0 to the largest long makes a receipt that never expires rank above any dated
        // one in comparisons.
        return receipt.getExpiresAt() == 0 ? Long.MAX_VALUE : receipt.getExpiresAt();
    }

    /** The user's receipts, all or only those not yet uploaded. */
    @NonNull
    public static ArrayList<PurchaseReceiptAsset> loadPurchaseReceipts(@NonNull ContentResolver resolver, @Nullable UserAsset user, boolean unsyncedOnly) {
        // Receipts use the same per-user table path as states, through STATE_URIS.
        return loadStates(resolver, user, unsyncedOnly, PurchaseReceiptAsset.class);
    }

    /** The active user's newest receipt (not deleted) of the order or a child order of it that is free / paid. */
    @Nullable
    public static PurchaseReceiptAsset loadPurchaseReceiptCatalog(@NonNull Context context, int purchaseOrderId, boolean free) {
        // The free argument is bound as the text "1" or "0" and IFNULL gives an expression with no
        // column affinity, so without CAST an integer 1 would not equal the text "1"; the order id
        // is passed twice, once for the order itself and once for its children.
        return loadOne(context.getContentResolver(), PurchaseReceipts.CONTENT_URI, PurchaseReceiptAsset.class, null,
                "IFNULL(deleted, 0) = 0 AND purchase_order_id IN (SELECT id FROM purchase_orders WHERE (id = ? OR parent_id = ?)"
                        + " AND IFNULL(free, 0) = CAST(? AS INTEGER))", NEWEST, purchaseOrderId, purchaseOrderId, free ? 1 : 0);
    }

    /** The catalog page of the order, with the user's receipt expiries, read for the section. */
    @Nullable
    public static CatalogPageAsset loadCatalogPageAssetByPurchaseOrder(@NonNull Context context, int purchaseOrderId, int catalogSectionId) {
        // The projection from CatalogPageAsset depends on the section, so the same page reads
        // differently per section.
        try (Cursor cursor = context.getContentResolver().query(DatabaseContract.CatalogPages.CONTENT_URI,
                CatalogPageAsset.getProjectionCatalogSection(catalogSectionId), "catalog_pages.purchase_order_id = ?",
                new String[]{String.valueOf(purchaseOrderId)}, null)) {
            // The page is built straight from the cursor by its own constructor, not through
            // fromCursor.
            return cursor != null && cursor.moveToFirst() ? new CatalogPageAsset(cursor) : null;
        }
    }

    /**
     * The dashboard the catalog page opens: the one that a "dashboard" navigation item held by the
     * page's purchase order (or a child order of it) opens; null for none.
     */
    @Nullable
    public static BaseAsset loadCatalogAppDashboardAsset(@NonNull Context context, int catalogPageId) {
        // Finds dashboard items listed in purchase_order_assets under an order that is either the
        // page's order or whose parent is; "sort_order, id" makes the first such item win.
        NavigationItemAsset item = loadOne(context.getContentResolver(), DatabaseContract.NavigationItems.CONTENT_URI,
                NavigationItemAsset.class, null, "navigation_destination = ? AND navigation_items.id IN (SELECT poa.asset_id"
                        + " FROM purchase_order_assets poa JOIN purchase_orders o ON o.id = poa.purchase_order_id"
                        + " JOIN catalog_pages p ON p.purchase_order_id IN (o.id, o.parent_id) WHERE poa.asset_type = ? AND p.id = ?)",
                "sort_order, id", com.qualadex.android.model.NavigationDestination.DASHBOARD, "navigation_item", catalogPageId);
        // No matching item means the page opens no dashboard.
        if (item == null) {
            return null;
        }
        // Only the id is set; the caller gets a bare dashboard and loads the rest by that id if it
        // needs it.
        com.qualadex.android.model.AppDashboardAsset dashboard = new com.qualadex.android.model.AppDashboardAsset();
        // The item's resource id is the id of the dashboard it opens.
        dashboard.setId(item.getResourceId());
        return dashboard;
    }

    // ---------------------------------------------------------------------------------------------
    // Navigation

    @Nullable
    public static NavigationGroup loadNavigationGroup(@NonNull Context context, int id) {
        // Looked up by server id.
        return loadOne(context.getContentResolver(), DatabaseContract.NavigationGroups.CONTENT_URI, NavigationGroup.class, null, "id = ?", null, id);
    }

    @Nullable
    public static NavigationGroup loadNavigationGroupByName(@NonNull Context context, @NonNull String name) {
        // Looked up by exact name; the first matching row wins.
        return loadOne(context.getContentResolver(), DatabaseContract.NavigationGroups.CONTENT_URI, NavigationGroup.class, null, "name = ?", null, name);
    }

    /** The group's items in order, without the hidden ones, with their ownership. */
    @NonNull
    public static ArrayList<NavigationItemAsset> loadNavigationItemsByGroupId(@NonNull Context context, int groupId,
            @Nullable Collection<Integer> hiddenIds) {
        // One resolver for the item query and the ownership queries.
        ContentResolver resolver = context.getContentResolver();
        ArrayList<NavigationItemAsset> items = load(resolver, DatabaseContract.NavigationItems.CONTENT_URI, NavigationItemAsset.class,
                null, "navigation_group_id = ?", "sort_order, id", groupId);
        if (hiddenIds != null) {
            // Hidden items are dropped before ownership is computed, so no per-item query runs for
            // them.
            items.removeIf(item -> hiddenIds.contains(item.getId()));
        }
        // Expired receipts do not count, so an item bought through a lapsed receipt is not
        // premium.
        return withOwnership(resolver, items, false, PurchaseOrders::buildAssetTypeNavigationItemUri);
    }

    @NonNull
    public static ArrayList<NavigationItemAsset> loadNavigationItemsByGroupIdWithOwnership(@NonNull Context context, int groupId,
            @Nullable Collection<Integer> hiddenIds) {
        // loadNavigationItemsByGroupId already sets ownership, so both calls give the same result.
        return loadNavigationItemsByGroupId(context, groupId, hiddenIds);
    }

    /** The dashboard with its ownership; null for none. */
    @Nullable
    public static AppDashboardAsset loadAppDashboardAsset(@NonNull Context context, int id) {
        // One resolver for the dashboard and ownership queries.
        ContentResolver resolver = context.getContentResolver();
        ArrayList<AppDashboardAsset> dashboards = load(resolver, DatabaseContract.AppDashboards.CONTENT_URI, AppDashboardAsset.class,
                null, "id = ?", null, id);
        // Ownership is only computed when the dashboard exists; the list has at most the first
        // match's ownership read.
        return dashboards.isEmpty() ? null : withOwnership(resolver, dashboards, false, PurchaseOrders::buildAssetTypeAppDashboardUri).get(0);
    }

    /** The dashboard's widgets in order. */
    @NonNull
    public static ArrayList<DashboardWidgetAsset> loadDashboardWidgets(@NonNull Context context, int appDashboardId) {
        // Widgets come in the dashboard's sort_order, then id.
        return load(context.getContentResolver(), DatabaseContract.DashboardWidgets.CONTENT_URI, DashboardWidgetAsset.class, null,
                "app_dashboard_id = ?", "sort_order, id", appDashboardId);
    }

    /** The items that open one of the destinations. */
    @NonNull
    public static ArrayList<NavigationItemAsset> loadNavigationItems(@NonNull Context context, @NonNull String... destinations) {
        // The (Object[]) cast hands the strings to load as separate arguments, one per placeholder
        // that in() writes, instead of as one array argument.
        return load(context.getContentResolver(), DatabaseContract.NavigationItems.CONTENT_URI, NavigationItemAsset.class, null,
                "navigation_destination IN " + in(Arrays.asList(destinations)), "sort_order, id", (Object[]) destinations);
    }

    // ---------------------------------------------------------------------------------------------
    // Categories

    @Nullable
    public static CategoryTypeAsset loadCategoryType(@NonNull ContentResolver resolver, int id) {
        // Looked up by server id.
        return loadOne(resolver, DatabaseContract.CategoryTypes.CONTENT_URI, CategoryTypeAsset.class, null, "id = ?", null, id);
    }

    /** The ids in a JSON array member (e.g. "flashcard_ids") of the quiz grouping. */
    private static List<Object> groupingIds(ContentResolver resolver, int groupingId, String member) {
        // The ids are boxed Integers, so callers can use indexOf with a boxed flashcard id.
        List<Object> ids = new ArrayList<>();
        // Only the grouping's stored JSON is read; the array lives inside it, not in a column.
        try (Cursor cursor = resolver.query(DatabaseContract.QuizGroupings.CONTENT_URI, new String[]{DatabaseContract.COLUMN_JSON},
                "id = ?", new String[]{String.valueOf(groupingId)}, null)) {
            // A missing grouping, a NULL json or a missing member gives no ids.
            JsonElement array = cursor != null && cursor.moveToFirst() && !cursor.isNull(0)
                    ? JsonParser.parseString(cursor.getString(0)).getAsJsonObject().get(member) : null;
            // A member that is not an array is treated as empty.
            for (JsonElement id : array != null && array.isJsonArray() ? array.getAsJsonArray() : new JsonArray()) {
                // Each element must be a number; getAsInt reads it as an int.
                ids.add(id.getAsInt());
            }
        }
        return ids;
    }

    /** The category types of the quiz grouping (its category_type_ids). */
    @NonNull
    public static ArrayList<CategoryTypeAsset> loadGroupingCategoryTypeAssets(@NonNull Context context, int groupingId) {
        // The grouping's category type ids, taken from its JSON.
        List<Object> ids = groupingIds(context.getContentResolver(), groupingId, "category_type_ids");
        // With no ids the selection becomes "id IN ()" with no arguments.
        return load(context.getContentResolver(), DatabaseContract.CategoryTypes.CONTENT_URI, CategoryTypeAsset.class, null,
                "id IN " + in(ids), "sort_order, id", ids.toArray());
    }

    /** Categories with their ownership and the columns of the user's newest category state. */
    private static ArrayList<CategoryInfo> loadCategoryInfos(ContentResolver resolver, String selection, @Nullable String sortOrder,
            boolean withStates, boolean includeExpired, Object... args) {
        // The default sort is the categories' own sort_order, then id; ownership is set through
        // the category holders URI.
        ArrayList<CategoryInfo> categories = withOwnership(resolver, load(resolver, Categories.CONTENT_URI, CategoryInfo.class,
                CATEGORY_PROJECTION, selection, sortOrder != null ? sortOrder : "categories.sort_order, categories.id", args),
                includeExpired, PurchaseOrders::buildAssetTypeCategoryUri);
        // One extra query per category to attach its newest state object, on top of the state
        // columns already in the projection.
        if (withStates) {
            for (CategoryInfo category : categories) {
                category.setCategoryState(loadCategoryState(resolver, category.getId()));
            }
        }
        return categories;
    }

    /** The category (an empty one if it is missing), with its state when withStates. */
    public static CategoryAsset loadCategory(@NonNull Context context, int categoryId, boolean includeExpired, boolean withStates) {
        // Matches one category by id; the order does not matter here.
        ArrayList<CategoryInfo> categories = loadCategoryInfos(context.getContentResolver(), "categories.id = ?", null,
                withStates, includeExpired, categoryId);
        // An empty CategoryInfo stands for a missing category, so callers never get null.
        return categories.isEmpty() ? new CategoryInfo() : categories.get(0);
    }

    /**
     * The categories of the types right under the parent ("0": top level), in sortOrder (null:
     * their order); ownedOnly keeps the free or purchased ones.
     */
    @NonNull
    public static ArrayList<CategoryInfo> loadCategories(@NonNull Context context, @NonNull Collection<Integer> categoryTypeIds,
            @NonNull String parentCategoryId, @Nullable String sortOrder, boolean withStates, boolean includeExpired, boolean ownedOnly) {
        // Arguments go in placeholder order: first one per type id, then the parent id.
        List<Object> args = new ArrayList<>(categoryTypeIds);
        args.add(parentCategoryId);
        // The parent id is bound as text and IFNULL has no column affinity, so CAST makes "0"
        // equal the integer 0; IFNULL makes a NULL parent count as 0, the top level.
        ArrayList<CategoryInfo> categories = loadCategoryInfos(context.getContentResolver(), "categories.category_type_id IN "
                + in(categoryTypeIds) + " AND IFNULL(categories.parent_category_id, 0) = CAST(? AS INTEGER)", sortOrder, withStates, includeExpired, args.toArray());
        if (ownedOnly) {
            // A category stays when it is free or premium purchased; ownership was computed
            // without expired receipts unless includeExpired.
            categories.removeIf(category -> !category.isPurchaseOrderFree(context) && !category.isPurchaseOrderPremiumPurchased());
        }
        return categories;
    }

    /** Every category of the type (each quiz is one), with its ownership. */
    @NonNull
    public static ArrayList<CategoryInfo> loadQuizzes(@NonNull ContentResolver resolver, @NonNull CategoryTypeAsset categoryType) {
        // No states are attached and expired receipts do not count toward ownership.
        return loadCategoryInfos(resolver, "categories.category_type_id = ?", null, false, false, categoryType.getId());
    }

    /** The categories under the category at any depth, with their ownership and, when withStates, states. */
    @NonNull
    public static ArrayList<CategoryInfo> loadCategorySubcategoriesRecursive(@NonNull Context context, @NonNull CategoryInfo category, boolean withStates) {
        // SUBCATEGORY_IDS has one placeholder, filled by the category's id; the category itself is
        // not in its own result.
        return loadCategoryInfos(context.getContentResolver(), "categories.id IN " + SUBCATEGORY_IDS, null, withStates, false, category.getId());
    }

    @NonNull
    public static ArrayList<CategoryInfo> loadCategorySubcategoriesRecursive(@NonNull Context context, int categoryId) {
        // Same query without states, for callers that only have the id.
        return loadCategoryInfos(context.getContentResolver(), "categories.id IN " + SUBCATEGORY_IDS, null, false, false, categoryId);
    }

    // ---------------------------------------------------------------------------------------------
    // Topics and attachments (through the categories they are associated with)

    /** The assets of the table associated with a category that matches the condition (pa., c.). */
    private static <T extends BaseAsset> ArrayList<T> loadAssociated(ContentResolver resolver, Uri uri, Class<T> tClass,
            String assetColumn, String condition, Object... args) {
        // The table name is the URI's last path segment, e.g. a URI ending in "topics" gives
        // "topics", used to qualify the id and sort columns.
        String table = uri.getLastPathSegment();
        // An asset is kept when a product association links it to a category that matches the
        // condition; the condition may refer to the aliases pa and c, and its placeholders take
        // args in order.
        return load(resolver, uri, tClass, null, table + ".id IN (SELECT pa." + assetColumn + " FROM product_associations pa"
                + " JOIN categories c ON c.id = pa.category_id WHERE " + condition + ")", table + ".sort_order, " + table + ".id", args);
    }

    @NonNull
    public static ArrayList<TopicAsset> loadTopicsForCategoryId(@NonNull Context context, int categoryId) {
        // Topics associated with the category, with ownership from the topic holders URI and
        // without expired receipts.
        return withOwnership(context.getContentResolver(), loadAssociated(context.getContentResolver(), DatabaseContract.Topics.CONTENT_URI,
                TopicAsset.class, "topic_id", "c.id = ?", categoryId), false, PurchaseOrders::buildAssetTypeTopicUri);
    }

    @NonNull
    public static ArrayList<TopicAsset> loadTopicsForCategoryTypeId(@NonNull Context context, int categoryTypeId) {
        // Topics associated with any category of the type.
        return withOwnership(context.getContentResolver(), loadAssociated(context.getContentResolver(), DatabaseContract.Topics.CONTENT_URI,
                TopicAsset.class, "topic_id", "c.category_type_id = ?", categoryTypeId), false, PurchaseOrders::buildAssetTypeTopicUri);
    }

    @Nullable
    public static AttachmentAsset loadAttachment(@NonNull Context context, int attachmentId) {
        // Looked up by server id.
        return loadOne(context.getContentResolver(), DatabaseContract.Attachments.CONTENT_URI, AttachmentAsset.class, null, "id = ?", null, attachmentId);
    }

    @Nullable
    public static ContentSourceAsset loadContentSource(@NonNull Context context, int contentSourceId) {
        // Looked up by server id.
        return loadOne(context.getContentResolver(), DatabaseContract.ContentSources.CONTENT_URI, ContentSourceAsset.class, null, "id = ?", null, contentSourceId);
    }

    @NonNull
    public static ArrayList<AttachmentAsset> loadAttachmentsForCategoryTypeId(@NonNull Context context, int categoryTypeId) {
        // Attachments associated with any category of the type, with ownership from the attachment
        // holders URI.
        return withOwnership(context.getContentResolver(), loadAssociated(context.getContentResolver(), DatabaseContract.Attachments.CONTENT_URI,
                AttachmentAsset.class, "attachment_id", "c.category_type_id = ?", categoryTypeId), false, PurchaseOrders::buildAssetTypeAttachmentUri);
    }

    /** The attachments of the categories that have a content type, with their ownership. */
    @NonNull
    public static ArrayList<AttachmentAsset> loadSupportedAttachmentsForCategories(@NonNull Context context, @NonNull List<Integer> categoryIds) {
        // Attachments associated with any of the listed categories, one placeholder per id.
        ArrayList<AttachmentAsset> attachments = loadAssociated(context.getContentResolver(), DatabaseContract.Attachments.CONTENT_URI,
                AttachmentAsset.class, "attachment_id", "c.id IN " + in(categoryIds), categoryIds.toArray());
        // Attachments with an empty or null content type are removed before the ownership queries
        // run for them.
        attachments.removeIf(attachment -> TextUtils.isEmpty(attachment.getContentContentType()));
        // Ownership is set on the remaining attachments only.
        return withOwnership(context.getContentResolver(), attachments, false, PurchaseOrders::buildAssetTypeAttachmentUri);
    }

    // ---------------------------------------------------------------------------------------------
    // Flashcards and their states

    /**
     * Attaches to each flashcard the user's newest state of it in the category (categoryId, or
     * else the flashcard's own), or a new unanswered one.
     */
    private static <T extends List<FlashcardAsset>> T withStates(Context context, T flashcards, int categoryId) {
        // Key "flashcardId:categoryId", e.g. "12:4" for flashcard 12 in category 4.
        Map<String, FlashcardState> newest = new HashMap<>();
        // States are read oldest first, so a later put for the same key replaces an earlier one
        // and each key ends with its newest state; categoryId 0 or less reads every state of the
        // user.
        for (FlashcardState state : load(context.getContentResolver(), DatabaseContract.FlashcardStates.CONTENT_URI, FlashcardState.class,
                null, categoryId > 0 ? "category_id = ?" : null, "mobile_created_at, _id", categoryId > 0 ? new Object[]{categoryId} : new Object[0])) {
            newest.put(state.getFlashcardId() + ":" + state.getCategoryId(), state);
        }
        for (FlashcardAsset flashcard : flashcards) {
            // With no category given, each flashcard is matched in its own category.
            int category = categoryId > 0 ? categoryId : flashcard.getCategoryId();
            FlashcardState state = newest.get(flashcard.getId() + ":" + category);
            // A missing state is replaced by a new unanswered one that is only attached, not
            // stored.
            flashcard.setFlashcardState(state != null ? state : newFlashcardState(context, flashcard.getId(), category));
        }
        // The same list is returned with its flashcards changed in place, which also works for an
        // unmodifiable list.
        return flashcards;
    }

    private static FlashcardState newFlashcardState(Context context, int flashcardId, int categoryId) {
        // A fresh state with no row id, so save inserts it as a new row.
        FlashcardState state = new FlashcardState();
        state.setFlashcardId(flashcardId);
        state.setCategoryId(categoryId);
        // The unanswered status id comes from FlashcardStatus for this context.
        state.setFlashcardStatusId(FlashcardStatus.getInstance(context).unanswered);
        // The state belongs to the active user.
        state.setUserId(UserHelper.getActiveUser(context));
        // Stamped now and unsynced, so it would be the newest once stored.
        touch(state, System.currentTimeMillis());
        return state;
    }

    /** A new state of the flashcard in the category of its current one (else its own). */
    private static FlashcardState nextFlashcardState(Context context, FlashcardAsset flashcard) {
        // The new state stays in the category the flashcard is being answered in, not necessarily
        // the flashcard's own.
        FlashcardState current = flashcard.getFlashcardState();
        // A category of 0 or less on the current state falls back to the flashcard's own category.
        return newFlashcardState(context, flashcard.getId(),
                current != null && current.getCategoryId() > 0 ? current.getCategoryId() : flashcard.getCategoryId());
    }

    /** The flashcards of the category (with recursive, also of its subcategories), each with its state. */
    @NonNull
    public static ArrayList<FlashcardAsset> loadFlashcards(@NonNull Context context, int categoryId, boolean recursive) {
        // Recursive selection matches the category or any category below it; the id is passed
        // twice because both the "c.id = ?" and the SUBCATEGORY_IDS placeholder need it.
        ArrayList<FlashcardAsset> flashcards = loadAssociated(context.getContentResolver(), Flashcards.CONTENT_URI, FlashcardAsset.class,
                "flashcard_id", recursive ? "(c.id = ? OR c.id IN " + SUBCATEGORY_IDS + ")" : "c.id = ?",
                recursive ? new Object[]{categoryId, categoryId} : new Object[]{categoryId});
        // In the recursive case each flashcard's state is taken in its own category, since the
        // flashcards come from several.
        return withStates(context, flashcards, recursive ? 0 : categoryId);
    }

    /**
     * The flashcard from uri (null: all flashcards) with its state in the category; resetState
     * attaches a new one instead (stored when saveState).
     */
    @Nullable
    public static FlashcardAsset loadFlashcard(@NonNull Context context, @Nullable Uri uri, int flashcardId, int categoryId,
            boolean resetState, boolean saveState) {
        // A caller's URI replaces the flashcards table URI; the selection qualifies the id with
        // the flashcards table.
        FlashcardAsset flashcard = loadOne(context.getContentResolver(), uri != null ? uri : Flashcards.CONTENT_URI, FlashcardAsset.class,
                null, "flashcards.id = ?", null, flashcardId);
        if (flashcard != null) {
            // The state is looked up in the given category, or in the flashcard's own when
            // categoryId is 0 or less.
            withStates(context, Collections.singletonList(flashcard), categoryId);
            if (resetState) {
                // The reset drops the status too, since keepStatus is false.
                resetFlashcardState(context, flashcard, false, saveState);
            }
        }
        return flashcard;
    }

    /**
     * Unanswered flashcards for the start widget: of the start category and its subcategories, or
     * without one, of the quiz grouping (its flashcard_ids).
     */
    @NonNull
    public static ArrayList<FlashcardAsset> loadFlashcardsForStartWidget(@NonNull Context context, int groupingId, int startCategoryId) {
        // A start category above 0 wins and the grouping is not read.
        List<Object> ids = startCategoryId > 0 ? null : groupingIds(context.getContentResolver(), groupingId, "flashcard_ids");
        // With a start category, flashcards come from it and every subcategory, each with its
        // state in its own category.
        ArrayList<FlashcardAsset> flashcards = ids == null ? loadFlashcards(context, startCategoryId, true)
                : withStates(context, load(context.getContentResolver(), Flashcards.CONTENT_URI, FlashcardAsset.class, null,
                "flashcards.id IN " + in(ids), "flashcards.sort_order, flashcards.id", ids.toArray()), 0);
        // Flashcards whose getCorrect is non-null are removed, leaving only unanswered ones.
        flashcards.removeIf(flashcard -> flashcard.getCorrect() != null);
        return flashcards;
    }

    /**
     * The quiz grouping with its flashcards (in its flashcard_ids order, each with its state in its
     * own category) and its state: not started with none answered, completed with all answered,
     * else in progress; null for none.
     */
    @Nullable
    public static QuizGroupingAsset loadQuizGrouping(@NonNull Context context, int groupingId) {
        // Looked up by server id.
        QuizGroupingAsset grouping = loadOne(context.getContentResolver(), DatabaseContract.QuizGroupings.CONTENT_URI, QuizGroupingAsset.class,
                null, "id = ?", null, groupingId);
        if (grouping != null) {
            // The grouping's JSON is read again for its flashcard ids.
            List<Object> ids = groupingIds(context.getContentResolver(), groupingId, "flashcard_ids");
            // Each flashcard's state is taken in its own category, since categoryId is 0.
            ArrayList<FlashcardAsset> flashcards = withStates(context, load(context.getContentResolver(), Flashcards.CONTENT_URI,
                    FlashcardAsset.class, null, "flashcards.id IN " + in(ids), null, ids.toArray()), 0);
            // Example: ids [9, 4, 7] sort the flashcards 9, 4, 7 whatever order the query gave;
            // ids holds Integers, so indexOf matches the boxed flashcard ids.
            flashcards.sort((a, b) -> ids.indexOf(a.getId()) - ids.indexOf(b.getId()));
            // A flashcard counts as answered when getCorrect is non-null.
            long answered = flashcards.stream().filter(flashcard -> flashcard.getCorrect() != null).count();
            grouping.setFlashcardAssets(flashcards);
            // An empty grouping has 0 answered and is not started.
            grouping.setState(answered == 0 ? QuizGroupingAsset.STATE_NOT_STARTED
                    : answered == flashcards.size() ? QuizGroupingAsset.STATE_COMPLETED : QuizGroupingAsset.STATE_IN_PROGRESS);
        }
        return grouping;
    }

    /** Whether the user's newest state of the flashcard in the category is answered or marked. */
    public static boolean flashcardHasState(@NonNull Context context, int flashcardId, int categoryId) {
        // Only the newest state in that category decides.
        FlashcardState state = loadOne(context.getContentResolver(), DatabaseContract.FlashcardStates.CONTENT_URI, FlashcardState.class,
                null, "flashcard_id = ? AND category_id = ?", NEWEST, flashcardId, categoryId);
        // A status id above unanswered counts as marked, so this relies on unanswered having the
        // lowest id of the marked statuses.
        return state != null && (state.getCorrect() != null || state.getFlashcardStatusId() > FlashcardStatus.getInstance(context).unanswered);
    }

    /**
     * Records a new state of the flashcard: the given values, the others kept from its current
     * state; it becomes the flashcard's state.
     */
    public static void updateFlashcardState(@NonNull Context context, @NonNull FlashcardAsset flashcard, @Nullable Integer statusId,
            @Nullable Boolean correct, @Nullable int[] selectedAnswers, @Nullable String rawAnswerData, @Nullable Integer timeInSeconds) {
        // The current state is read before a new one replaces it.
        FlashcardState current = flashcard.getFlashcardState();
        // A new state row is made rather than the old one edited, so every answer stays in the
        // history and the latest is picked by NEWEST.
        FlashcardState state = nextFlashcardState(context, flashcard);
        if (current != null) {
            // A current status of 0 or less keeps the new state's unanswered status.
            state.setFlashcardStatusId(current.getFlashcardStatusId() > 0 ? current.getFlashcardStatusId() : state.getFlashcardStatusId());
            // Answer fields are copied from the current state so that arguments left null keep
            // them.
            state.setCorrect(current.getCorrect());
            state.setSelectedAnswers(current.getSelectedAnswers());
            state.setRawAnswerData(current.getRawAnswerData());
            state.setTimeInSeconds(current.getTimeInSeconds());
        }
        // Each non-null argument overrides the copied value; null keeps it.
        if (statusId != null) {
            state.setFlashcardStatusId(statusId);
        }
        if (correct != null) {
            state.setCorrect(correct);
        }
        if (selectedAnswers != null) {
            state.setSelectedAnswers(selectedAnswers);
        }
        if (rawAnswerData != null) {
            state.setRawAnswerData(rawAnswerData);
        }
        if (timeInSeconds != null) {
            state.setTimeInSeconds(timeInSeconds);
        }
        // Stored for the active user, with a new row id set on the state.
        save(context.getContentResolver(), null, state);
        // The flashcard now carries the stored state, so a later update builds on it.
        flashcard.setFlashcardState(state);
    }

    /**
     * Resets with the current time as the state's time stamp.
     */
    public static void resetFlashcardState(@NonNull Context context, @NonNull FlashcardAsset flashcard, boolean keepStatus, boolean save) {
        resetFlashcardState(context, flashcard, keepStatus, save, System.currentTimeMillis());
    }

    /** Gives the flashcard a new unanswered state made at now (keeping its status if asked), stored when save. */
    public static void resetFlashcardState(@NonNull Context context, @NonNull FlashcardAsset flashcard, boolean keepStatus, boolean save, long now) {
        // The current state is read before the new one replaces it.
        FlashcardState current = flashcard.getFlashcardState();
        // A new unanswered state in the current state's category, stamped now and unsynced.
        FlashcardState state = nextFlashcardState(context, flashcard);
        // A current status of 0 or less is not kept even when keepStatus is set.
        if (keepStatus && current != null && current.getFlashcardStatusId() > 0) {
            state.setFlashcardStatusId(current.getFlashcardStatusId());
        }
        // The caller's time replaces the time set when the state was made, so a batch of resets
        // can share one time.
        state.setMobileCreatedAt(now);
        // Without save the new state is only attached to the flashcard, with no row id.
        if (save) {
            save(context.getContentResolver(), null, state);
        }
        // The flashcard carries the new state in both cases.
        flashcard.setFlashcardState(state);
    }

    /** Adds one to the active user's count of questions answered on the calendar's day. */
    public static void incrementQuestionsAnsweredCountState(@NonNull ContentResolver resolver, @NonNull Calendar calendar) {
        // The calendar's day as the formatted date string that keys the state.
        String date = QuestionsAnsweredCountState.getFormattedDate(calendar);
        // The row for that date; the URI carries no user, so it is the active user's.
        QuestionsAnsweredCountState state = loadOne(resolver, DatabaseContract.QuestionsAnsweredCountStates.CONTENT_URI,
                QuestionsAnsweredCountState.class, null, "date = ?", null, date);
        // The first answer of a day starts a new state whose count goes from 0 to 1.
        if (state == null) {
            state = new QuestionsAnsweredCountState();
            state.setDate(date);
        }
        state.setCount(state.getCount() + 1);
        // Stamped now and marked unsynced, so the new count is uploaded.
        touch(state, System.currentTimeMillis());
        // Stored for the active user, with the row id set on the state.
        save(resolver, null, state);
    }

    // ---------------------------------------------------------------------------------------------
    // Category states and user quizzes

    /** The active user's newest state of the category; null for none. */
    @Nullable
    public static CategoryState loadCategoryState(@NonNull Context context, int categoryId) {
        // Uses the context's resolver.
        return loadCategoryState(context.getContentResolver(), categoryId);
    }

    @Nullable
    private static CategoryState loadCategoryState(ContentResolver resolver, int categoryId) {
        // NEWEST makes loadOne return the latest state of the category.
        return loadOne(resolver, DatabaseContract.CategoryStates.CONTENT_URI, CategoryState.class, null, "category_id = ?", NEWEST, categoryId);
    }

    /** A not started state of the category for the active user, stored when save. */
    @NonNull
    public static CategoryState createCategoryState(@NonNull Context context, int categoryId, boolean save) {
        // A new state with no row id for the active user.
        CategoryState state = new CategoryState();
        state.setCategoryId(categoryId);
        state.setUserId(UserHelper.getActiveUser(context));
        // The reset sets status, number and time, and stores the state when save is set.
        resetCategoryState(context, state, save);
        return state;
    }

    /** Not started, at the first question (the longest streak stays); stored when save. */
    public static void resetCategoryState(@NonNull Context context, @NonNull CategoryState state, boolean save) {
        // The not started status id comes from CategoryStatus for this context.
        state.setCategoryStatusId(CategoryStatus.getInstance(context).notStarted);
        state.setNumber(0);
        // Stamped now and unsynced, so this reset is the newest state once stored.
        touch(state, System.currentTimeMillis());
        // Without save the state is only changed in memory.
        if (save) {
            save(context.getContentResolver(), null, state);
        }
    }

    /** Sets the given values (null keeps one) and stores the state. */
    public static void updateCategoryState(@NonNull Context context, @NonNull CategoryState state, @Nullable Integer statusId,
            @Nullable Integer number, @Nullable Integer longestStreak) {
        // Each non-null argument replaces the state's value; null keeps it.
        if (statusId != null) {
            state.setCategoryStatusId(statusId);
        }
        if (number != null) {
            state.setNumber(number);
        }
        if (longestStreak != null) {
            state.setLongestStreak(longestStreak);
        }
        // The stored state is stamped now and marked for upload.
        touch(state, System.currentTimeMillis());
        // Stored for the active user, with its row id set on the state.
        save(context.getContentResolver(), null, state);
    }

    /**
     * Builds a projection column holding one column of the quiz owner's newest state of the quiz's
     * category, named by alias.
     */
    private static String quizStateColumn(String column, String alias) {
        // Example: ("number", "category_state_number") reads number from that newest state AS
        // category_state_number; the ORDER BY matches NEWEST so both pick the same state.
        return "(SELECT s." + column + " FROM category_states s WHERE s.user_id = user_quizzes.user_id"
                + " AND s.category_id = user_quizzes.category_id ORDER BY s.mobile_created_at DESC, s._id DESC LIMIT 1) AS " + alias;
    }

    /** The active user's quizzes (without the deleted ones when activeOnly) with their category state columns. */
    @NonNull
    public static ArrayList<UserQuizAsset> loadUserQuizzesWithStates(@NonNull Context context, boolean activeOnly) {
        // activeOnly counts a NULL deleted as not deleted; quizzes come in _id order.
        return load(context.getContentResolver(), DatabaseContract.UserQuiz.CONTENT_URI, UserQuizAsset.class, USER_QUIZ_PROJECTION,
                activeOnly ? "IFNULL(deleted, 0) = 0" : null, "_id");
    }

    /**
     * Counts the quizzes that are not deleted by loading them all.
     */
    public static int loadUserQuizzesCount(@NonNull Context context) {
        // The full load also runs the state subqueries, so this costs as much as listing them.
        return loadUserQuizzesWithStates(context, true).size();
    }

    /** The user's quizzes deleted on the device and not yet on the server. */
    @NonNull
    public static ArrayList<UserQuizAsset> loadDeletedUserQuizzes(@NonNull ContentResolver resolver, @NonNull UserAsset user) {
        // Only deleted exactly 1 matches; the URI is for the given user.
        return load(resolver, forUser(DatabaseContract.UserQuiz.CONTENT_URI, user), UserQuizAsset.class, null, "deleted = 1", "_id");
    }

    /** The flashcards of the user quiz whose category is categoryId, each with its state in that category. */
    @NonNull
    public static ArrayList<FlashcardAsset> loadUserQuizFlashcards(@NonNull Context context, int categoryId) {
        // The first user quiz whose category is categoryId.
        UserQuizAsset quiz = loadOne(context.getContentResolver(), DatabaseContract.UserQuiz.CONTENT_URI, UserQuizAsset.class, null,
                "category_id = ?", null, categoryId);
        // A missing quiz or null association ids gives an empty list and a selection of "pa.id IN
        // ()".
        List<Object> ids = new ArrayList<>();
        // The quiz lists product association ids, so the selection matches pa.id rather than the
        // flashcard id.
        for (int id : quiz != null && quiz.getProductAssociationIds() != null ? quiz.getProductAssociationIds() : new int[0]) {
            ids.add(id);
        }
        // Each flashcard gets its state in the quiz's category.
        return withStates(context, loadAssociated(context.getContentResolver(), Flashcards.CONTENT_URI, FlashcardAsset.class,
                "flashcard_id", "pa.id IN " + in(ids), ids.toArray()), categoryId);
    }

    // ---------------------------------------------------------------------------------------------
    // States

    /** Stores the state for its owner (user_id, else the active user); a state with a row id replaces that row. */
    public static void saveState(@NonNull Context context, @NonNull BaseState state) {
        // No user is passed, so the active user's URI is used.
        save(context.getContentResolver(), null, state);
    }

    /** Stores the state as the user's. */
    public static void saveState(@NonNull Context context, @NonNull UserAsset user, @NonNull BaseState state) {
        // The user's id goes into the URI, so the row is stored under that user.
        save(context.getContentResolver(), user, state);
    }

    // The user's states (user null: the active user), all or only those not yet uploaded.

    public static ArrayList<AssetAssociationState> loadAssetAssociationStates(ContentResolver resolver, UserAsset user, boolean unsyncedOnly) {
        return loadStates(resolver, user, unsyncedOnly, AssetAssociationState.class);
    }

    public static ArrayList<AttachmentState> loadAttachmentStates(ContentResolver resolver, UserAsset user, boolean unsyncedOnly) {
        return loadStates(resolver, user, unsyncedOnly, AttachmentState.class);
    }

    public static ArrayList<BookmarkState> loadBookmarkStates(ContentResolver resolver, UserAsset user, boolean unsyncedOnly) {
        return loadStates(resolver, user, unsyncedOnly, BookmarkState.class);
    }

    public static ArrayList<CategoryState> loadCategoryStates(ContentResolver resolver, UserAsset user, boolean unsyncedOnly) {
        return loadStates(resolver, user, unsyncedOnly, CategoryState.class);
    }

    public static ArrayList<ChecklistState> loadChecklistStates(ContentResolver resolver, UserAsset user, boolean unsyncedOnly) {
        return loadStates(resolver, user, unsyncedOnly, ChecklistState.class);
    }

    public static ArrayList<FlashcardState> loadFlashcardStates(ContentResolver resolver, UserAsset user, boolean unsyncedOnly) {
        return loadStates(resolver, user, unsyncedOnly, FlashcardState.class);
    }

    public static ArrayList<HighlightState> loadHighlightStates(ContentResolver resolver, UserAsset user, boolean unsyncedOnly) {
        return loadStates(resolver, user, unsyncedOnly, HighlightState.class);
    }

    public static ArrayList<NoteState> loadNoteStates(ContentResolver resolver, UserAsset user, boolean unsyncedOnly) {
        return loadStates(resolver, user, unsyncedOnly, NoteState.class);
    }

    public static ArrayList<RatingState> loadRatingStates(ContentResolver resolver, UserAsset user, boolean unsyncedOnly) {
        return loadStates(resolver, user, unsyncedOnly, RatingState.class);
    }

    public static ArrayList<TopicState> loadTopicStates(ContentResolver resolver, UserAsset user, boolean unsyncedOnly) {
        return loadStates(resolver, user, unsyncedOnly, TopicState.class);
    }

    public static ArrayList<UserState> loadUserStates(ContentResolver resolver, UserAsset user, boolean unsyncedOnly) {
        return loadStates(resolver, user, unsyncedOnly, UserState.class);
    }

    /**
     * Same as the loaders above, but takes a context and uses its resolver.
     */
    public static ArrayList<TodoListItemState> loadTodoListItemStates(Context context, UserAsset user, boolean unsyncedOnly) {
        return loadStates(context.getContentResolver(), user, unsyncedOnly, TodoListItemState.class);
    }

    /**
     * Same as the loaders above, but takes a context and uses its resolver.
     */
    public static ArrayList<UserProfileStateEntry> loadUserProfileStateEntries(Context context, UserAsset user, boolean unsyncedOnly) {
        return loadStates(context.getContentResolver(), user, unsyncedOnly, UserProfileStateEntry.class);
    }

    /**
     * The active user's profile entries, each with its key's configuration; a configured key without
     * an entry comes as an empty entry (to be filled in).
     */
    public static ArrayList<UserProfileStateEntry> loadUserProfileStateEntries(Context context) {
        // Every stored entry of the active user, in _id order.
        ArrayList<UserProfileStateEntry> entries = loadUserProfileStateEntries(context, null, false);
        // Each configuration, in id order, is matched to the entries by key.
        for (UserProfileConfigurationAsset configuration : loadUserProfileConfigurations(context)) {
            UserProfileStateEntry entry = null;
            for (UserProfileStateEntry e : entries) {
                // The loop does not stop at a match, so when several entries share a key the last
                // one gets the configuration; a null key matches no entry.
                entry = configuration.getKey() != null && configuration.getKey().equals(e.getKey()) ? e : entry;
            }
            if (entry == null) {
                // A configured key with no entry gets a new entry, appended to the list and not
                // stored.
                entry = new UserProfileStateEntry();
                entry.setKey(configuration.getKey());
                entries.add(entry);
            }
            // Entries whose key has no configuration keep none.
            entry.setConfiguration(configuration);
        }
        // Stored entries come first, then the new ones in configuration order.
        return entries;
    }

    @NonNull
    public static ArrayList<UserProfileConfigurationAsset> loadUserProfileConfigurations(@NonNull Context context) {
        // Every configuration, ordered by id.
        return load(context.getContentResolver(), DatabaseContract.UserProfileConfigurations.CONTENT_URI, UserProfileConfigurationAsset.class,
                null, null, "id");
    }
}
