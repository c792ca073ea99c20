/*
 * Serves the app's SQLite data through a ContentProvider: the static UriMatcher turns each URI
 * into a Target that holds its main table, its fixed WHERE terms with their arguments, and the
 * user the data is read for. A query builds raw SQL from a FROM clause. That clause joins related
 * tables according to the kind of URI, or according to names found in the caller's projection,
 * selection and sort order. The fixed terms, the asset terms and the caller's selection follow,
 * with the argument lists kept in the order of their placeholders. An insert turns JSON and plain
 * values into a row, fills in the user and any existing row id, writes it with INSERT OR REPLACE,
 * and then rewrites the child rows of flashcards and purchase orders. Updates and deletes reuse
 * the Target's terms, and every write that changes rows notifies the table's URI, using the helper
 * created in onCreate.
 */
package com.qualadex.android.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.qualadex.android.Debug;
import com.qualadex.android.UserHelper;
import com.qualadex.android.provider.DatabaseContract.Answers;
import com.qualadex.android.provider.DatabaseContract.CatalogPages;
import com.qualadex.android.provider.DatabaseContract.Categories;
import com.qualadex.android.provider.DatabaseContract.Flashcards;
import com.qualadex.android.provider.DatabaseContract.ProductAssociations;
import com.qualadex.android.provider.DatabaseContract.PurchaseOrderAssets;
import com.qualadex.android.provider.DatabaseContract.PurchaseOrders;
import com.qualadex.android.provider.DatabaseContract.SyncHistory;
import com.qualadex.android.provider.DatabaseContract.SyncUserHistory;
import com.qualadex.android.provider.DatabaseContract.Topics;
import com.qualadex.android.provider.DatabaseContract.UserQuiz;
import com.qualadex.android.provider.DatabaseOpenHelper.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The app's content and per-user states in SQLite (see {@link DatabaseContract}).
 * <ul>
 * <li>Insert takes the model's JSON under {@code json}: each top-level primitive member whose name is
 * a column of the table goes into that column (booleans as 0/1); other keys of the values go to their
 * columns. A row with the same unique key (content: {@code id}; states: {@code _id}, or the server
 * {@code id} of the same user) is replaced. A flashcard's {@code answers} array is stored in the
 * answers table, a purchase order's {@code <type>_ids} arrays in purchase_order_assets.</li>
 * <li>Per-user tables only see the rows of the override user ({@code override_user_id}) or else
 * the active user; inserts without that parameter keep a positive {@code user_id} of the row.</li>
 * <li>Delete on {@link DatabaseContract#BASE_CONTENT_URI} empties every table.</li>
 * </ul>
 */
public class DatabaseProvider extends ContentProvider {

    /**
     * Match codes for the URIs that are not plain table or row URIs; they all stay below TABLE, so
     * isTable and the modulo in Target never read them as table indexes.
     */
    private static final int BASE = 1;
    private static final int PA_FLASHCARDS = 2;
    private static final int PA_TOPICS = 3;
    private static final int PA_ATTACHMENTS = 4;
    private static final int PA_LEARNING_MODULES = 5;
    private static final int FLASHCARDS_CATEGORY_RECURSIVE = 6;
    private static final int CATALOG_PAGES_ASSET_TYPE = 7;
    private static final int PURCHASE_ORDERS_ASSET_TYPE = 8;
    private static final int USER_QUIZ = 9;
    private static final int SYNC_USER_HISTORY_ASSET = 10;
    private static final int SYNC_HISTORY_ASSET = 11;
    // per table i: TABLE + i, ITEM + i, RESET + i
    private static final int TABLE = 1000;
    /**
     * ITEM and RESET lie 1000 apart from TABLE, so code % 1000 gives back the index i for any of
     * the three kinds, as long as there are fewer than 1000 tables.
     */
    private static final int ITEM = 2000;
    private static final int RESET = 3000;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        final String authority = DatabaseContract.CONTENT_AUTHORITY;
        // A null path matches the bare authority, which only delete accepts, to empty every table.
        URI_MATCHER.addURI(authority, null, BASE);
        URI_MATCHER.addURI(authority, ProductAssociations.TABLE_NAME + "/flashcards", PA_FLASHCARDS);
        URI_MATCHER.addURI(authority, ProductAssociations.TABLE_NAME + "/topics", PA_TOPICS);
        URI_MATCHER.addURI(authority, ProductAssociations.TABLE_NAME + "/attachments", PA_ATTACHMENTS);
        URI_MATCHER.addURI(authority, ProductAssociations.TABLE_NAME + "/learning_modules", PA_LEARNING_MODULES);
        // The # takes the numeric category id, which addAssetWhere reads as the last path segment.
        URI_MATCHER.addURI(authority, Flashcards.TABLE_NAME + "/" + Flashcards.PATH_CATEGORY_RECURSIVE + "/#", FLASHCARDS_CATEGORY_RECURSIVE);
        // The * is the asset type and the # is its id; addAssetWhere reads them as path segments 2
        // and 3.
        URI_MATCHER.addURI(authority, CatalogPages.TABLE_NAME + "/" + DatabaseContract.PATH_ASSET_TYPE + "/*/#", CATALOG_PAGES_ASSET_TYPE);
        URI_MATCHER.addURI(authority, PurchaseOrders.TABLE_NAME + "/" + DatabaseContract.PATH_ASSET_TYPE + "/*/#", PURCHASE_ORDERS_ASSET_TYPE);
        URI_MATCHER.addURI(authority, UserQuiz.TABLE_NAME + "/quiz/#", USER_QUIZ);
        URI_MATCHER.addURI(authority, SyncUserHistory.TABLE_NAME + "/asset/*", SYNC_USER_HISTORY_ASSET);
        URI_MATCHER.addURI(authority, SyncHistory.TABLE_NAME + "/asset/*", SYNC_HISTORY_ASSET);
        // Codes carry the index into TABLES, so the order of that list decides the codes of each
        // table.
        for (int i = 0; i < DatabaseOpenHelper.TABLES.size(); i++) {
            Table table = DatabaseOpenHelper.TABLES.get(i);
            if (!table.hasJson) {
                continue; // internal
            }
            // A table URI and a row URI with a numeric _id for each table that has JSON.
            URI_MATCHER.addURI(authority, table.name, TABLE + i);
            URI_MATCHER.addURI(authority, table.name + "/#", ITEM + i);
            if (table.perUser) {
                // Only per-user tables get a reset path; it adds no id term, so its Target is
                // limited to the user's rows alone.
                URI_MATCHER.addURI(authority, table.name + "/" + DatabaseContract.PATH_RESET, RESET + i);
            }
        }
    }

    /** Asset id columns of product_associations by asset type. */
    private static final Map<String, String> ASSOCIATION_COLUMNS = new HashMap<>();

    static {
        // Only these types reach their categories through product_associations;
        // purchaseOrdersHoldingSql uses the keys to choose the category search over the direct
        // lookup.
        ASSOCIATION_COLUMNS.put(DatabaseContract.ASSET_TYPE_FLASHCARD, "flashcard_id");
        ASSOCIATION_COLUMNS.put(DatabaseContract.ASSET_TYPE_TOPIC, "topic_id");
        ASSOCIATION_COLUMNS.put(DatabaseContract.ASSET_TYPE_ATTACHMENT, "attachment_id");
        ASSOCIATION_COLUMNS.put(DatabaseContract.ASSET_TYPE_LEARNING_MODULE, "learning_module_id");
    }

    /**
     * Matches a projection term that yields a column named _id: a bare _id, a qualified
     * <table>._id, or anything aliased AS _id, optionally in double quotes and in any case.
     */
    private static final Pattern ALIAS_ID = Pattern.compile("(?i).*(\\s+as\\s+|\\.|^)\"?_id\"?\\s*$");

    private DatabaseOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Only creates the helper; each call then asks it for a readable or writable database.
        mOpenHelper = new DatabaseOpenHelper(getContext());
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // What a URI addresses

    /** A URI resolved: its main table, the fixed part of its WHERE and the user it is read for. */
    private final class Target {
        /**
         * The UriMatcher code; for table URIs it encodes the table index plus TABLE, ITEM or
         * RESET.
         */
        final int code;
        final Table table;
        /**
         * Fixed WHERE terms and their arguments, kept in step index by index, so that callers can
         * append both lists in the same order.
         */
        final List<String> where = new ArrayList<>();
        final List<String> whereArgs = new ArrayList<>();
        /** Known only for per-user tables and joins that read states. */
        final int userId;

        /**
         * An unknown URI fails with IllegalArgumentException before any database work.
         */
        Target(Uri uri) {
            code = URI_MATCHER.match(uri);
            switch (code) {
                case UriMatcher.NO_MATCH:
                    throw new IllegalArgumentException("Unknown URI " + uri);
                case BASE:
                    // BASE has no table and gets no user_id term; only delete accepts it.
                    table = null;
                    break;
                case PA_FLASHCARDS:
                case PA_TOPICS:
                case PA_ATTACHMENTS:
                case PA_LEARNING_MODULES:
                case FLASHCARDS_CATEGORY_RECURSIVE:
                    // The association URIs and the recursive category URI all read
                    // product_associations as their main table; from() adds the joined asset
                    // tables.
                    table = DatabaseOpenHelper.table(ProductAssociations.TABLE_NAME);
                    break;
                case CATALOG_PAGES_ASSET_TYPE:
                    table = DatabaseOpenHelper.table(CatalogPages.TABLE_NAME);
                    break;
                case PURCHASE_ORDERS_ASSET_TYPE:
                    table = DatabaseOpenHelper.table(PurchaseOrders.TABLE_NAME);
                    break;
                case USER_QUIZ:
                    table = DatabaseOpenHelper.table(UserQuiz.TABLE_NAME);
                    where("quiz_id = ?", uri.getLastPathSegment());
                    break;
                case SYNC_USER_HISTORY_ASSET:
                    table = DatabaseOpenHelper.table(SyncUserHistory.TABLE_NAME);
                    where("asset_uri = ?", uri.getLastPathSegment());
                    break;
                case SYNC_HISTORY_ASSET:
                    table = DatabaseOpenHelper.table(SyncHistory.TABLE_NAME);
                    where("asset_uri = ?", uri.getLastPathSegment());
                    break;
                default:
                    // A table, row or reset URI: the remainder gives the index back, e.g. code
                    // 2004 is the row URI of TABLES[4]. Only row URIs (ITEM up to RESET) add an
                    // _id term.
                    table = DatabaseOpenHelper.TABLES.get(code % 1000);
                    if (code >= ITEM && code < RESET) {
                        where(quoted(table.name) + "._id = ?", uri.getLastPathSegment());
                    }
                    break;
            }
            // The user is resolved for every URI, not only for per-user tables, because the joins
            // in from() read the user's states and bookmarks with it.
            userId = userId(uri);
            // Per-user tables always get a user_id term, so every read, update and delete through
            // them sees only that user's rows.
            if (table != null && table.perUser) {
                // first, so that it comes before the other fixed terms' arguments
                where.add(0, quoted(table.name) + ".user_id = ?");
                whereArgs.add(0, String.valueOf(userId));
            }
        }

        private void where(String clause, String arg) {
            where.add(clause);
            whereArgs.add(arg);
        }

        /**
         * True for every table, row and reset URI (all codes from TABLE up) and for the three URIs
         * that name a key of one table; false for BASE and the join URIs.
         */
        boolean isTable() {
            return code >= TABLE || code == USER_QUIZ || code == SYNC_USER_HISTORY_ASSET || code == SYNC_HISTORY_ASSET;
        }

        /**
         * Writes and table cursors use the table's content URI, so a write through a row URI also
         * reaches observers of the whole table.
         */
        Uri notifyUri() {
            return table != null ? DatabaseContract.contentUri(table.name) : DatabaseContract.BASE_CONTENT_URI;
        }
    }

    /**
     * The override wins when it parses as an integer, with surrounding spaces allowed; a value
     * that doesn't parse is logged, and the active user is used as when no override is given.
     */
    private int userId(Uri uri) {
        String override = uri.getQueryParameter(DatabaseContractHelper.PARAM_OVERRIDE_USER_ID);
        if (override != null) {
            try {
                return Integer.parseInt(override.trim());
            } catch (NumberFormatException e) {
                Debug.w("Invalid override user id: %s", override);
            }
        }
        return UserHelper.getActiveUser(getContext());
    }

    /**
     * Only the presence of the parameter counts, so insert takes Target.userId even when that fell
     * back to the active user because the override did not parse.
     */
    private static boolean hasOverrideUser(Uri uri) {
        return uri.getQueryParameter(DatabaseContractHelper.PARAM_OVERRIDE_USER_ID) != null;
    }

    /**
     * A missing parameter, or any value other than true in any case, reads as false.
     */
    private static boolean isFromSyncAdapter(Uri uri) {
        return Boolean.parseBoolean(uri.getQueryParameter(DatabaseContractHelper.PARAM_CALLER_IS_SYNC_ADAPTER));
    }

    // ---------------------------------------------------------------------------------------------
    // Query

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
            @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Target target = new Target(uri);
        // BASE has no table, so it can only be deleted, not queried.
        if (target.code == BASE) {
            throw new UnsupportedOperationException("Query on " + uri);
        }
        String mainTable = target.table.name;
        List<String> args = new ArrayList<>();
        // Projection, selection and sort order are joined into one text only to be searched for
        // names such as bookmarks. or answers_, which decide the optional joins that from() adds.
        String statementText = TextUtils.join(" ", new String[]{
                projection != null ? TextUtils.join(",", projection) : "",
                selection != null ? selection : "", sortOrder != null ? sortOrder : ""});
        // from() runs first and fills args, because its placeholders come before those of the
        // WHERE clause in the SQL text.
        String from = from(uri, target, statementText, args);

        List<String> where = new ArrayList<>(target.where);
        List<String> whereArgs = new ArrayList<>(target.whereArgs);
        // Copies leave the Target unchanged; the asset terms go after the fixed terms, so both
        // lists stay aligned.
        addAssetWhere(uri, target, where, whereArgs);

        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(projection(mainTable, projection));
        sql.append(" FROM ").append(from);
        // Argument order is the FROM parameters, then the fixed and asset terms, then the caller's
        // selectionArgs, matching where their placeholders appear.
        args.addAll(whereArgs);
        appendWhere(sql, where, selection);
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            sql.append(" ORDER BY ").append(sortOrder);
        }
        Debug.v("sql: %s, args: %s", sql, args);

        Cursor cursor = mOpenHelper.getReadableDatabase().rawQuery(sql.toString(), args.toArray(new String[0]));
        // Table URIs watch their table's URI; join URIs read several tables, so they watch the
        // base URI instead.
        cursor.setNotificationUri(getContext().getContentResolver(),
                target.isTable() ? target.notifyUri() : DatabaseContract.BASE_CONTENT_URI);
        return cursor;
    }

    private String projection(String mainTable, @Nullable String[] projection) {
        // With no projection, all columns of the main table are returned.
        if (projection == null || projection.length == 0) {
            // a topic joined with its product associations comes once per association
            return (Topics.TABLE_NAME.equals(mainTable) ? "DISTINCT " : "") + mainTable + ".*";
        }
        List<String> columns = new ArrayList<>(Arrays.asList(projection));
        // the server id is the row's _id when the caller names <table>.id and no _id
        Table table = DatabaseOpenHelper.table(mainTable);
        String idColumn = mainTable + ".id";
        // Only tables with an id column are affected. Example: {"topics.id", "title"} on topics
        // gains "topics.id AS _id"; {"topics.id", "topics._id"} stays as it is.
        if (table != null && table.hasColumn("id")) {
            boolean namesId = false;
            boolean namesRowId = false;
            for (String column : columns) {
                String trimmed = column.trim();
                namesId |= trimmed.equalsIgnoreCase(idColumn);
                // A term counts as naming the id only if the whole trimmed term equals <table>.id,
                // ignoring case, so "topics.id AS x" does not count.
                namesRowId |= ALIAS_ID.matcher(trimmed).matches();
            }
            if (namesId && !namesRowId) {
                columns.add(idColumn + " AS _id");
            }
        }
        return TextUtils.join(", ", columns);
    }

    /** The FROM clause of a query; its parameters go into args. */
    private String from(Uri uri, Target target, String statementText, List<String> args) {
        // Every user placeholder in these joins takes the same Target user.
        String user = String.valueOf(target.userId);
        switch (target.code) {
            case PA_FLASHCARDS:
            case FLASHCARDS_CATEGORY_RECURSIVE:
                // Two user arguments, in the order of their placeholders: the flashcard_states
                // subquery, then the bookmark subquery; liveBookmarkJoin adds its type pattern
                // after them.
                args.add(user);
                args.add(user);
                // Each association row gets its flashcard, its category and the user's newest
                // flashcard state; ties on mobile_created_at go to the highest _id, and LIMIT 1
                // keeps the join to one state row.
                return "product_associations"
                        + " JOIN flashcards ON flashcards.id = product_associations.flashcard_id"
                        + " JOIN categories ON categories.id = product_associations.category_id"
                        + " LEFT JOIN flashcard_states ON flashcard_states._id = (SELECT s._id FROM flashcard_states s"
                        + " WHERE s.user_id = ? AND s.flashcard_id = flashcards.id ORDER BY s.mobile_created_at DESC, s._id DESC LIMIT 1)"
                        + liveBookmarkJoin("flashcards.id", args);
            // These joins take no parameters and read no user states.
            case PA_TOPICS:
                return associationJoin(Topics.TABLE_NAME, "topic_id");
            case PA_ATTACHMENTS:
                return associationJoin(DatabaseContract.Attachments.TABLE_NAME, "attachment_id");
            case PA_LEARNING_MODULES:
                return associationJoin(DatabaseContract.LearningModules.TABLE_NAME, "learning_module_id");
            // The LEFT JOINs keep pages that have no sections; the receipt join adds the user's
            // free and paid expiries for the page's purchase order.
            case CATALOG_PAGES_ASSET_TYPE:
                return "catalog_pages"
                        + " LEFT JOIN catalog_pages_catalog_sections ON catalog_pages_catalog_sections.catalog_page_id = catalog_pages.id"
                        + " LEFT JOIN catalog_sections ON catalog_sections.id = catalog_pages_catalog_sections.catalog_section_id"
                        + receiptExpiriesJoin("catalog_pages.purchase_order_id", user, args);
            // No parameters; orders without a type still come back through the LEFT JOIN.
            case PURCHASE_ORDERS_ASSET_TYPE:
                return "purchase_orders LEFT JOIN purchase_order_types ON purchase_order_types.id = purchase_orders.purchase_order_type_id";
            default:
                break;
        }
        String tableName = target.table.name;
        if (!target.isTable()) {
            return quoted(tableName);
        }
        // Flashcards get their own builder for the category level and answer joins.
        if (Flashcards.TABLE_NAME.equals(tableName)) {
            return flashcardsFrom(uri, target, statementText, args);
        }
        // the joins of these tables are made only when the statement names the joined table
        StringBuilder from = new StringBuilder(quoted(tableName));
        // The tests look for a table name followed by a dot, so only qualified column names such
        // as bookmarks.asset_id turn a join on.
        if (Topics.TABLE_NAME.equals(tableName)) {
            if (statementText.contains("product_associations.")) {
                // A topic with several associations comes once per association here, which is why
                // projection() adds DISTINCT to the default topics.* projection.
                from.append(" LEFT JOIN product_associations ON product_associations.topic_id = topics.id");
            }
            if (statementText.contains("bookmarks.")) {
                args.add(user);
                from.append(liveBookmarkJoin("topics.id", args));
            }
        } else if (CatalogPages.TABLE_NAME.equals(tableName) && statementText.contains("purchase_receipt_expires_at")) {
            // Either expiry column turns this on, because both share the prefix
            // purchase_receipt_expires_at.
            from.append(receiptExpiriesJoin("catalog_pages.purchase_order_id", user, args));
        } else if (Categories.TABLE_NAME.equals(tableName) && statementText.contains("category_states.")) {
            from.append(" LEFT JOIN category_states ON category_states._id = (SELECT s._id FROM category_states s"
                    + " WHERE s.user_id = ? AND s.category_id = categories.id ORDER BY s.mobile_created_at DESC, s._id DESC LIMIT 1)");
            // This join has a single placeholder, so its argument goes in after the text is
            // appended, still in text order relative to earlier args.
            args.add(user);
        }
        return from.toString();
    }

    /**
     * The user's (the parameter before) newest bookmark of the flashcard or topic that is not
     * deleted; its asset_type ends with "flashcard" / "topic" in any case (e.g. "Flashcard").
     */
    private static String liveBookmarkJoin(String assetId, List<String> args) {
        // The pattern is % followed by the asset type, so LIKE matches any prefix and, with
        // SQLite's default LIKE, any case of ASCII letters; the prefix of assetId tells topics
        // from flashcards.
        args.add(assetId.startsWith(Topics.TABLE_NAME) ? "%" + DatabaseContract.ASSET_TYPE_TOPIC : "%" + DatabaseContract.ASSET_TYPE_FLASHCARD);
        // IFNULL treats a missing deleted flag as not deleted; ordering by _id picks the most
        // recently inserted live bookmark.
        return " LEFT JOIN bookmarks ON bookmarks._id = (SELECT b._id FROM bookmarks b WHERE b.user_id = ?"
                + " AND b.asset_id = " + assetId + " AND b.asset_type LIKE ? AND IFNULL(b.deleted, 0) = 0"
                + " ORDER BY b._id DESC LIMIT 1)";
    }

    /**
     * For each purchase order (root): the user's (parameters) latest receipt expiry of it and its
     * child orders, free ones and paid ones; 0 when a receipt never expires, NULL without receipts.
     */
    private static String receiptExpiriesJoin(String purchaseOrderId, String user, List<String> args) {
        // The %d becomes 1 for free orders and 0 for paid ones. Example: receipts expiring at 100
        // and 200 give 200; receipts at 100 and NULL (or 0) give 0, because MIN finds the
        // never-expiring one; no receipts give NULL. Deleted and unrealized receipts are left out.
        String expiry = "(SELECT CASE WHEN COUNT(*) = 0 THEN NULL WHEN MIN(IFNULL(pr.expires_at, 0)) = 0 THEN 0"
                + " ELSE MAX(pr.expires_at) END FROM purchase_receipts pr JOIN purchase_orders po ON po.id = pr.purchase_order_id"
                + " WHERE pr.user_id = ? AND (po.id = root.id OR po.parent_id = root.id) AND IFNULL(po.free, 0) = %d"
                + " AND IFNULL(pr.deleted, 0) = 0 AND IFNULL(pr.unrealized, 0) = 0)";
        // One user argument per formatted subquery, free first and then paid, in the order they
        // appear in the text.
        args.add(user);
        args.add(user);
        // The derived table has one row per purchase order, so the LEFT JOIN adds at most one row
        // to each page.
        return " LEFT JOIN (SELECT root.id AS receipts_purchase_order_id, "
                + String.format(Locale.US, expiry, 1) + " AS purchase_receipt_expires_at_free, "
                + String.format(Locale.US, expiry, 0) + " AS purchase_receipt_expires_at_paid"
                + " FROM purchase_orders root) AS catalog_receipts ON catalog_receipts.receipts_purchase_order_id = " + purchaseOrderId;
    }

    /**
     * Inner joins drop associations whose asset or category row is missing; the association column
     * names which kind of asset the row points at.
     */
    private static String associationJoin(String assetTable, String associationColumn) {
        return "product_associations JOIN " + assetTable + " ON " + assetTable + ".id = product_associations." + associationColumn
                + " JOIN categories ON categories.id = product_associations.category_id";
    }

    private String flashcardsFrom(Uri uri, Target target, String statementText, List<String> args) {
        StringBuilder from = new StringBuilder();
        // Parsed as a comma list: e.g. "3, 5," gives the levels 3 and 5, and blank items are
        // dropped.
        String levelsParameter = uri.getQueryParameter(DatabaseContractHelper.PARAM_CATEGORY_INDEX_LEVEL);
        List<String> levels = new ArrayList<>();
        if (levelsParameter != null) {
            for (String level : levelsParameter.split(",")) {
                if (!level.trim().isEmpty()) {
                    levels.add(level.trim());
                }
            }
        }
        // Without levels the plain table is used, and no arguments are added.
        if (levels.isEmpty()) {
            from.append("flashcards");
        } else {
            // the flashcards of the URI: one row per category of the levels, category_id being it
            boolean keepOthers = Boolean.parseBoolean(
                    uri.getQueryParameter(DatabaseContractHelper.PARAM_CATEGORY_INDEX_LEVEL_KEEP_OTHERS));
            // The inner join keeps only flashcards associated with a category of those types;
            // keep-others switches to a LEFT JOIN, so the other flashcards stay with their own
            // category_id.
            List<String> columns = new ArrayList<>();
            // Every flashcards column is copied under its own name, so the outer statement can use
            // the subquery exactly like the table; only category_id becomes the level category
            // when there is one.
            for (String column : target.table.allColumns()) {
                columns.add("category_id".equals(column)
                        ? "IFNULL(lc.level_category_id, f.category_id) AS category_id"
                        : "f." + quoted(column) + " AS " + quoted(column));
            }
            // A flashcard in two level categories yields two rows. The subquery is aliased
            // flashcards, so later joins and callers can keep writing flashcards.<column>.
            from.append("(SELECT ").append(TextUtils.join(", ", columns))
                    .append(" FROM flashcards f ").append(keepOthers ? "LEFT " : "")
                    .append("JOIN (SELECT DISTINCT pa.flashcard_id AS level_flashcard_id, pa.category_id AS level_category_id")
                    .append(" FROM product_associations pa JOIN categories c ON c.id = pa.category_id WHERE c.category_type_id IN (")
                    .append(placeholders(levels.size())).append(")) lc ON lc.level_flashcard_id = f.id) AS flashcards");
            // The level values fill the IN placeholders; they come before the bookmark arguments,
            // as in the text.
            args.addAll(levels);
        }
        // Any name containing answers_ turns on the aggregated answers join, which takes no
        // parameters.
        if (statementText.contains("answers_")) {
            // comma lists in answer order; NULLs would shift the lists, so they are written as 0 or ''
            from.append(" LEFT JOIN (SELECT flashcard_id AS answers_flashcard_id, GROUP_CONCAT(id) AS answers_id,")
                    .append(" GROUP_CONCAT(IFNULL(choice, '')) AS answers_choice,")
                    .append(" GROUP_CONCAT(IFNULL(is_correct, 0)) AS answers_is_correct,")
                    .append(" GROUP_CONCAT(IFNULL(sort_order, 0)) AS answers_sort_order")
                    .append(" FROM (SELECT * FROM answers ORDER BY flashcard_id, sort_order, id) GROUP BY flashcard_id)")
                    .append(" AS answers_joined ON answers_joined.answers_flashcard_id = flashcards.id");
        }
        // The bookmark join comes last in the text, so its user and type pattern go after the
        // level arguments.
        if (statementText.contains("bookmarks.")) {
            args.add(String.valueOf(target.userId));
            from.append(liveBookmarkJoin("flashcards.id", args));
        }
        return from.toString();
    }

    /** The WHERE terms of the asset type and recursive category URIs. */
    private void addAssetWhere(Uri uri, Target target, List<String> where, List<String> whereArgs) {
        // Asset type URIs have the segments table, asset type path, type and id, so index 2 is the
        // type and index 3 the id.
        List<String> segments = uri.getPathSegments();
        switch (target.code) {
            // For each flashcard in the category or below it, only the association with the
            // smallest _id is kept, so a flashcard in several matching categories appears once.
            case FLASHCARDS_CATEGORY_RECURSIVE:
                where.add("product_associations._id IN (SELECT MIN(pa._id) FROM product_associations pa"
                        + " WHERE pa.flashcard_id IS NOT NULL AND pa.category_id IN (" + categoryTreeSql() + ")"
                        + " GROUP BY pa.flashcard_id)");
                // The category id fills the single placeholder of categoryTreeSql.
                whereArgs.add(uri.getLastPathSegment());
                break;
            // Restricts to the orders that hold the asset, either directly or through one of its
            // categories.
            case PURCHASE_ORDERS_ASSET_TYPE: {
                List<String> args = new ArrayList<>();
                where.add("purchase_orders.id IN (" + purchaseOrdersHoldingSql(segments.get(2), segments.get(3), args) + ")");
                whereArgs.addAll(args);
                break;
            }
            case CATALOG_PAGES_ASSET_TYPE: {
                // the page may be stored against the order or against the parent of a child order
                List<String> args = new ArrayList<>();
                // The orders subquery appears twice in the term, so its arguments are added twice,
                // in the same order.
                String orders = purchaseOrdersHoldingSql(segments.get(2), segments.get(3), args);
                where.add("(catalog_pages.purchase_order_id IN (" + orders + ") OR catalog_pages.purchase_order_id IN"
                        + " (SELECT parent_id FROM purchase_orders WHERE parent_id > 0 AND id IN (" + orders + ")))");
                whereArgs.addAll(args);
                whereArgs.addAll(args);
                break;
            }
            default:
                break;
        }
    }

    /** Ids of the category (one parameter) and of all its subcategories. */
    private static String categoryTreeSql() {
        // UNION rather than UNION ALL drops repeated ids, which also ends the recursion if
        // categories point at each other in a loop. Example: category 7 with children 8 and 9, and
        // 10 under 9, gives 7, 8, 9 and 10.
        return "WITH RECURSIVE tree(id) AS (SELECT CAST(? AS INTEGER)"
                + " UNION SELECT c.id FROM categories c JOIN tree ON c.parent_category_id = tree.id) SELECT id FROM tree";
    }

    /**
     * Ids of the purchase orders that hold the asset: listed in the order's {@code <type>_ids}, or, for
     * categories and associated assets, a category the order lists is the asset's category or one of
     * its parents.
     */
    private static String purchaseOrdersHoldingSql(String assetType, String assetId, List<String> args) {
        // The two placeholders take the asset type and the asset id.
        String direct = "SELECT purchase_order_id FROM purchase_order_assets WHERE asset_type = ? AND asset_id = CAST(? AS INTEGER)";
        String seed;
        // The search for a category's ancestors starts from the category itself.
        if (DatabaseContract.ASSET_TYPE_CATEGORY.equals(assetType)) {
            seed = "SELECT CAST(? AS INTEGER)";
        } else if (ASSOCIATION_COLUMNS.containsKey(assetType)) {
            // An associated asset starts from every category it is associated with.
            seed = "SELECT category_id FROM product_associations WHERE " + ASSOCIATION_COLUMNS.get(assetType) + " = CAST(? AS INTEGER)";
        } else {
            // Any other type is only looked up in the orders' own asset lists.
            args.add(assetType);
            args.add(assetId);
            return direct;
        }
        // Climbs parent_category_id while it is positive, and matches the ids found against the
        // category entries in purchase_order_assets.
        String byCategory = "SELECT poa.purchase_order_id FROM purchase_order_assets poa WHERE poa.asset_type = ? AND poa.asset_id IN"
                + " (WITH RECURSIVE ancestors(id) AS (" + seed
                + " UNION SELECT c.parent_category_id FROM categories c JOIN ancestors ON c.id = ancestors.id"
                + " WHERE c.parent_category_id > 0) SELECT id FROM ancestors)";
        // The category type and the seed id fill the byCategory placeholders, in text order.
        args.add(DatabaseContract.ASSET_TYPE_CATEGORY);
        args.add(assetId);
        // For a category the seed already includes the category itself, so the direct lookup would
        // add nothing.
        if (DatabaseContract.ASSET_TYPE_CATEGORY.equals(assetType)) {
            return byCategory;
        }
        // Example: flashcard 42 associated with category 7, whose parent is 3, finds the orders
        // listing category 7 or 3, united with the orders listing flashcard 42.
        args.add(assetType);
        args.add(assetId);
        return byCategory + " UNION " + direct;
    }

    /**
     * The caller's selection is put in parentheses, so an OR inside it cannot escape the AND with
     * the fixed terms; with no terms nothing is appended, not even WHERE.
     */
    private static void appendWhere(StringBuilder sql, List<String> where, @Nullable String selection) {
        List<String> terms = new ArrayList<>(where);
        if (!TextUtils.isEmpty(selection)) {
            terms.add("(" + selection + ")");
        }
        if (!terms.isEmpty()) {
            sql.append(" WHERE ").append(TextUtils.join(" AND ", terms));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Insert

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Resolving the Target throws for an unknown URI before any transaction opens.
        Target target = new Target(uri);
        long rowId;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The row, its server id lookup and its child rows are written in one transaction, so a
        // failure leaves none of them behind.
        db.beginTransaction();
        try {
            rowId = insert(db, uri, target, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Observers are told only after the transaction has ended.
        notifyChange(uri, target.notifyUri());
        // The returned URI carries the SQLite row id from executeInsert on the table URI, or -1
        // when the statement reports no row.
        return ContentUris.withAppendedId(target.notifyUri(), rowId);
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        Target target = new Target(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int inserted = 0;
        db.beginTransaction();
        // All values share one transaction; an exception from any of them rolls back every row of
        // the batch.
        try {
            for (ContentValues value : values) {
                if (insert(db, uri, target, value) != -1) {
                    inserted++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Debug.v("uri: %s, inserted: %d", uri, inserted);
        // One notification for the whole batch, and none when nothing was inserted.
        if (inserted > 0) {
            notifyChange(uri, target.notifyUri());
        }
        return inserted;
    }

    private long insert(SQLiteDatabase db, Uri uri, Target target, @Nullable ContentValues values) {
        // Only table URIs and the quiz and sync history URIs accept inserts; row and reset URIs
        // (codes from ITEM up) and join URIs fail.
        if (!target.isTable() || target.code >= ITEM) {
            throw new UnsupportedOperationException("Insert on " + uri);
        }
        Table table = target.table;
        JsonObject json = parseJson(values);
        // JSON primitives go in first, then the plain values, which win for the same column.
        ContentValues row = rowValues(table, values, json);

        // keys that the URI names
        if (target.code == USER_QUIZ && !row.containsKey("quiz_id")) {
            // A quiz id already in the row, from JSON or from the values, wins over the one in the
            // URI.
            row.put("quiz_id", uri.getLastPathSegment());
        } else if ((target.code == SYNC_USER_HISTORY_ASSET || target.code == SYNC_HISTORY_ASSET) && !row.containsKey("asset_uri")) {
            row.put("asset_uri", uri.getLastPathSegment());
        }

        if (table.perUser) {
            Long rowUser = row.getAsLong("user_id");
            // The user is replaced when an override is given or when the row has no positive user
            // of its own. Example: a row with user_id 5 keeps 5; with override_user_id=8 it gets
            // 8; a row with 0 takes the active user.
            if (hasOverrideUser(uri) || rowUser == null || rowUser <= 0) {
                row.put("user_id", target.userId);
            }
            // a state from the server replaces the user's copy with the same server id
            Long serverId = table.hasColumn("id") ? row.getAsLong("id") : null;
            // An explicit _id already decides which row is replaced; otherwise a positive server
            // id is looked up among this user's rows.
            if (row.get("_id") == null && serverId != null && serverId > 0) {
                // If a match is found, INSERT OR REPLACE overwrites that row instead of adding a
                // second copy.
                Long existing = firstLong(db, "SELECT _id FROM " + quoted(table.name) + " WHERE user_id = ? AND id = ?",
                        row.getAsString("user_id"), String.valueOf(serverId));
                if (existing != null) {
                    row.put("_id", existing);
                }
            }
        }
        // A row inserted without JSON gets JSON built from the final row, including the user and
        // any reused _id.
        if (table.hasJson && !row.containsKey(DatabaseContract.COLUMN_JSON)) {
            row.put(DatabaseContract.COLUMN_JSON, toJson(row).toString());
        }

        // Children are written after the parent, keyed by the parent's server id from the row.
        long rowId = executeInsert(db, table.name, row);
        if (json != null) {
            insertChildren(db, table, row, json);
        }
        return rowId;
    }

    @Nullable
    private static JsonObject parseJson(@Nullable ContentValues values) {
        String text = values != null ? values.getAsString(DatabaseContract.COLUMN_JSON) : null;
        if (text == null) {
            return null;
        }
        // Text that is not valid JSON makes the parser throw; valid JSON that is not an object is
        // ignored, and the row is built from the plain values alone.
        JsonElement element = JsonParser.parseString(text);
        return element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /** The table's columns from the JSON's top-level primitives, then from the other values. */
    private static ContentValues rowValues(Table table, @Nullable ContentValues values, @Nullable JsonObject json) {
        ContentValues row = new ContentValues();
        if (json != null) {
            for (Map.Entry<String, JsonElement> member : json.entrySet()) {
                String column = member.getKey();
                // The json member and names that are not columns are skipped; nested objects and
                // arrays are left to insertChildren.
                if (DatabaseContract.COLUMN_JSON.equals(column) || !table.hasColumn(column)) {
                    continue;
                }
                JsonElement value = member.getValue();
                if (value.isJsonNull()) {
                    // A null _id is left out, so the column is not named and SQLite assigns the
                    // row id.
                    if (!"_id".equals(column)) {
                        row.putNull(column);
                    }
                } else if (value.isJsonPrimitive()) {
                    putPrimitive(row, column, value.getAsJsonPrimitive());
                }
            }
        }
        if (values != null) {
            for (String key : values.keySet()) {
                // Unknown keys are logged and dropped instead of failing the write.
                if (table.hasColumn(key)) {
                    putObject(row, key, values.get(key));
                } else {
                    Debug.w("Table %s has no column %s", table.name, key);
                }
            }
        }
        return row;
    }

    private static void putPrimitive(ContentValues row, String column, JsonPrimitive value) {
        if (value.isBoolean()) {
            row.put(column, value.getAsBoolean() ? 1 : 0);
        } else if (value.isNumber()) {
            double number = value.getAsDouble();
            // Whole numbers below 9e15 in magnitude, where doubles still hold integers exactly, go
            // in as long: 3.0 becomes 3, while 2.5 or 1e16 stay doubles. Strings stay text.
            if (number == Math.rint(number) && Math.abs(number) < 9.0E15) {
                row.put(column, value.getAsLong());
            } else {
                row.put(column, number);
            }
        } else {
            row.put(column, value.getAsString());
        }
    }

    /**
     * Booleans become 0/1 as JSON booleans do; Double and Float stay real, every other Number is
     * cut to a long, and any other object goes in as its toString() text.
     */
    private static void putObject(ContentValues row, String column, @Nullable Object value) {
        if (value == null) {
            row.putNull(column);
        } else if (value instanceof Boolean) {
            row.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Number) {
            if (value instanceof Double || value instanceof Float) {
                row.put(column, ((Number) value).doubleValue());
            } else {
                row.put(column, ((Number) value).longValue());
            }
        } else if (value instanceof byte[]) {
            row.put(column, (byte[]) value);
        } else {
            row.put(column, value.toString());
        }
    }

    /** The row as a JSON object, for rows inserted without JSON. */
    private static JsonObject toJson(ContentValues row) {
        // Numbers stay JSON numbers, nulls become JSON null, and every other value becomes its
        // toString() text.
        JsonObject json = new JsonObject();
        for (String key : row.keySet()) {
            Object value = row.get(key);
            if (value == null) {
                json.add(key, JsonNull.INSTANCE);
            } else if (value instanceof Number) {
                json.addProperty(key, (Number) value);
            } else {
                json.addProperty(key, value.toString());
            }
        }
        return json;
    }

    private static long executeInsert(SQLiteDatabase db, String tableName, ContentValues row) {
        List<String> columns = new ArrayList<>(row.keySet());
        // With OR REPLACE, a conflict on a unique key replaces the conflicting row instead of
        // failing.
        StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO ").append(quoted(tableName)).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(quoted(columns.get(i)));
        }
        sql.append(") VALUES (").append(placeholders(columns.size())).append(')');
        // An empty row can't be written with an empty column list, so SQLite's DEFAULT VALUES form
        // is used instead.
        if (columns.isEmpty()) {
            sql.setLength(0);
            sql.append("INSERT INTO ").append(quoted(tableName)).append(" DEFAULT VALUES");
        }
        try (SQLiteStatement statement = db.compileStatement(sql.toString())) {
            for (int i = 0; i < columns.size(); i++) {
                // bindObjectToProgram picks the bind call by value type, so longs, doubles, text,
                // blobs and nulls keep their SQLite types.
                DatabaseUtils.bindObjectToProgram(statement, i + 1, row.get(columns.get(i)));
            }
            return statement.executeInsert();
        }
    }

    /** A flashcard's answers and a purchase order's asset id lists, replacing the earlier ones. */
    private static void insertChildren(SQLiteDatabase db, Table table, ContentValues row, JsonObject json) {
        // Children are keyed by the server id; a row without one gets no child rows written or
        // removed.
        Long id = row.getAsLong("id");
        if (id == null) {
            return;
        }
        if (Flashcards.TABLE_NAME.equals(table.name) && json.has("answers") && json.get("answers").isJsonArray()) {
            // Old answers are removed first, so the array replaces them wholly; an empty array
            // leaves the flashcard with no answers.
            db.delete(Answers.TABLE_NAME, "flashcard_id = ?", new String[]{String.valueOf(id)});
            Table answers = DatabaseOpenHelper.table(Answers.TABLE_NAME);
            for (JsonElement element : json.getAsJsonArray("answers")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put(DatabaseContract.COLUMN_JSON, element.toString());
                ContentValues answer = rowValues(answers, values, element.getAsJsonObject());
                // An answer's own flashcard_id wins; otherwise it takes the parent's id.
                if (answer.get("flashcard_id") == null) {
                    answer.put("flashcard_id", id);
                }
                // _id is dropped, so each answer is inserted as a new row.
                answer.remove("_id");
                executeInsert(db, Answers.TABLE_NAME, answer);
            }
        } else if (PurchaseOrders.TABLE_NAME.equals(table.name)) {
            // Every insert of a purchase order with an id clears its asset lists, even when its
            // JSON has no <type>_ids arrays.
            db.delete(PurchaseOrderAssets.TABLE_NAME, "purchase_order_id = ?", new String[]{String.valueOf(id)});
            for (Map.Entry<String, JsonElement> member : json.entrySet()) {
                if (!member.getKey().endsWith("_ids") || !member.getValue().isJsonArray()) {
                    continue;
                }
                // Example: "flashcard_ids": [4, 9] gives two rows with asset_type flashcard and
                // asset_id 4 and 9. Entries that are not numbers are skipped.
                String assetType = member.getKey().substring(0, member.getKey().length() - "_ids".length());
                JsonArray ids = member.getValue().getAsJsonArray();
                for (JsonElement assetId : ids) {
                    if (assetId.isJsonPrimitive() && assetId.getAsJsonPrimitive().isNumber()) {
                        ContentValues asset = new ContentValues();
                        asset.put("purchase_order_id", id);
                        asset.put("asset_type", assetType);
                        asset.put("asset_id", assetId.getAsLong());
                        executeInsert(db, PurchaseOrderAssets.TABLE_NAME, asset);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Update and delete

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
            @Nullable String[] selectionArgs) {
        // Join URIs can't be updated; a row URI limits the update to one _id, and a reset URI to
        // the user's rows.
        Target target = new Target(uri);
        if (!target.isTable()) {
            throw new UnsupportedOperationException("Update on " + uri);
        }
        // Columns are mapped as for insert, but no user, json or child rows are filled in.
        ContentValues row = rowValues(target.table, values, parseJson(values));
        // The row id never changes through update.
        row.remove("_id");
        // With nothing to set, 0 is returned without touching the database or notifying.
        if (row.size() == 0) {
            return 0;
        }
        List<String> columns = new ArrayList<>(row.keySet());
        StringBuilder sql = new StringBuilder("UPDATE ").append(quoted(target.table.name)).append(" SET ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(quoted(columns.get(i))).append(" = ?");
        }
        // The SET placeholders come first in the text, then the fixed terms, then the selection;
        // the binding loops below follow that order.
        appendWhere(sql, target.where, selection);

        int count;
        try (SQLiteStatement statement = mOpenHelper.getWritableDatabase().compileStatement(sql.toString())) {
            int index = 1;
            for (String column : columns) {
                DatabaseUtils.bindObjectToProgram(statement, index++, row.get(column));
            }
            for (String arg : target.whereArgs) {
                statement.bindString(index++, arg);
            }
            if (selectionArgs != null) {
                for (String arg : selectionArgs) {
                    DatabaseUtils.bindObjectToProgram(statement, index++, arg);
                }
            }
            // Runs as a single statement, outside any explicit transaction.
            count = statement.executeUpdateDelete();
        }
        if (count > 0) {
            notifyChange(uri, target.notifyUri());
        }
        return count;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        Target target = new Target(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The bare authority empties all tables and ignores any selection.
        if (target.code == BASE) {
            return wipe(db);
        }
        if (!target.isTable()) {
            throw new UnsupportedOperationException("Delete on " + uri);
        }
        StringBuilder where = new StringBuilder();
        appendWhere(where, target.where, selection);
        List<String> args = new ArrayList<>(target.whereArgs);
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        // appendWhere wrote a leading " WHERE ", which SQLiteDatabase.delete does not take; with
        // no terms, null is passed and every row of the table is deleted.
        String whereClause = where.length() > 0 ? where.substring(" WHERE ".length()) : null;

        int count;
        db.beginTransaction();
        try {
            count = db.delete(quoted(target.table.name), whereClause, args.toArray(new String[0]));
            if (Flashcards.TABLE_NAME.equals(target.table.name)) {
                // Answers of deleted flashcards go in the same transaction. The IS NOT NULL filter
                // is needed because NOT IN against a list that holds a NULL matches no row.
                db.execSQL("DELETE FROM answers WHERE flashcard_id NOT IN (SELECT id FROM flashcards WHERE id IS NOT NULL)");
            } else if (PurchaseOrders.TABLE_NAME.equals(target.table.name)) {
                // The same cleanup for the asset lists of deleted purchase orders.
                db.execSQL("DELETE FROM purchase_order_assets WHERE purchase_order_id NOT IN"
                        + " (SELECT id FROM purchase_orders WHERE id IS NOT NULL)");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Debug.v("uri: %s, deleted: %d", uri, count);
        if (count > 0) {
            notifyChange(uri, target.notifyUri());
        }
        return count;
    }

    /** Empties every table. */
    private int wipe(SQLiteDatabase db) {
        int count = 0;
        db.beginTransaction();
        try {
            for (Table table : DatabaseOpenHelper.TABLES) {
                // The "1" clause deletes all rows and still reports how many were deleted.
                count += db.delete(quoted(table.name), "1", null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Debug.v("Deleted all %d rows", count);
        ContentResolver resolver = getContext().getContentResolver();
        // Notifies the base URI and each table URI that has JSON, none of them asking for a sync.
        resolver.notifyChange(DatabaseContract.BASE_CONTENT_URI, null, false);
        for (Table table : DatabaseOpenHelper.TABLES) {
            if (table.hasJson) {
                resolver.notifyChange(DatabaseContract.contentUri(table.name), null, false);
            }
        }
        return count;
    }

    // ---------------------------------------------------------------------------------------------

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        Target target = new Target(uri);
        String name = target.table != null ? target.table.name : "all";
        // Row URIs and the URIs that name one key count as items; table, reset, join and base URIs
        // are directories. Example: a row URI of flashcards gives the item type ending in
        // ".flashcards".
        boolean item = (target.code >= ITEM && target.code < RESET) || target.code == USER_QUIZ
                || target.code == SYNC_USER_HISTORY_ASSET || target.code == SYNC_HISTORY_ASSET;
        return (item ? ContentResolver.CURSOR_ITEM_BASE_TYPE : ContentResolver.CURSOR_DIR_BASE_TYPE)
                + "/vnd." + DatabaseContract.CONTENT_AUTHORITY + "." + name;
    }

    /** Announces a change of the table; a sync adapter's own changes do not ask for a sync. */
    private void notifyChange(Uri uri, Uri tableUri) {
        // When getContext() returns null, no change is announced.
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(tableUri, null, !isFromSyncAdapter(uri));
        }
    }

    @Nullable
    private static Long firstLong(SQLiteDatabase db, String sql, String... args) {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            // Null when the query finds no row, or when the first column is NULL.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        }
    }

    /**
     * Example: 3 gives "?, ?, ?", and 0 gives an empty string.
     */
    private static String placeholders(int count) {
        return TextUtils.join(", ", Collections.nCopies(count, "?"));
    }

    private static String quoted(String identifier) {
        return DatabaseOpenHelper.quote(identifier);
    }
}
