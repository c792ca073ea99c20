/*
 * Describes the SQLite schema as a list of table descriptions, built once through a chained
 * builder, and turns each one into CREATE TABLE and CREATE INDEX statements. The static block
 * fills TABLES at class load, and onCreate runs every table's statements in list order. onUpgrade
 * and onDowngrade drop every listed table and then call onCreate, so any version change throws
 * away all stored rows. table(name), hasColumn and allColumns expose the same descriptions, so a
 * table's column set can be looked up by its name.
 */
package com.qualadex.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the database of {@link DatabaseProvider} from {@link #TABLES}.
 * <p>
 * Every table has {@code _id INTEGER PRIMARY KEY AUTOINCREMENT} and {@code json TEXT}. Content
 * tables have the server {@code id} (unique, so a new copy replaces the old); per-user tables have
 * {@code user_id}; a per-user state is unique by its identity (user, asset, creation time), so a copy
 * downloaded again replaces it. Column names are the models' JSON names, so that the provider can fill them from
 * the model's JSON. A version change drops and recreates everything (content is synced again).
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper opens a file with this name in the app's database directory, creating it on
     * first use.
     */
    public static final String DATABASE_NAME = "qualadex.db";
    /**
     * Moving this number up or down makes SQLiteOpenHelper call onUpgrade or onDowngrade, and both
     * of them rebuild every table from TABLES.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Type words that createStatements writes after a column name.
     */
    static final String INTEGER = "INTEGER";
    static final String TEXT = "TEXT";
    /** No declared type: the value is kept as it was given. */
    static final String ANY = "";

    /** A table: its columns besides {@code _id} (in order), whether it is per user, its unique keys. */
    static final class Table {
        final String name;
        /**
         * True only for tables built through perUser, which includes state.
         */
        final boolean perUser;
        /**
         * When true, a json TEXT column is added after all declared columns.
         */
        final boolean hasJson;
        /**
         * Insertion order is the column order in CREATE TABLE and in allColumns; calling col again
         * with the same name changes the type but keeps the column's first position.
         */
        final Map<String, String> columns = new LinkedHashMap<>();
        /**
         * Each entry is one comma-separated column list, such as "user_id, quiz_id", and becomes
         * one UNIQUE constraint.
         */
        final List<String> uniqueKeys = new ArrayList<>();
        /**
         * Each entry becomes one index, named from the table name plus the key.
         */
        final List<String> indexes = new ArrayList<>();

        private Table(String name, boolean perUser, boolean hasJson) {
            this.name = name;
            this.perUser = perUser;
            this.hasJson = hasJson;
        }

        /** A content table: the server id, unique. */
        static Table content(String name) {
            // id becomes the first declared column, and UNIQUE ("id") allows one row per server
            // id.
            return new Table(name, false, true).col("id", INTEGER).unique("id");
        }

        /** A per-user table (user_id), without a server id. */
        static Table perUser(String name) {
            // user_id becomes the first column and gets its own index, named <table>_user_id.
            return new Table(name, true, true).col("user_id", INTEGER).index("user_id");
        }

        /** A per-user state: user_id, the server id (replaced per user) and synced. */
        static Table state(String name) {
            // The leading columns come out as user_id, id, synced, and the caller's columns follow
            // them; any unique key comes from the caller.
            return perUser(name).col("id", INTEGER).col("synced", INTEGER);
        }

        /**
         * No id and no user_id are added, so the caller declares every column and key, and hasJson
         * decides whether json is present.
         */
        static Table other(String name, boolean hasJson) {
            return new Table(name, false, hasJson);
        }

        /**
         * Returns this, so the calls can be chained in the static block.
         */
        Table col(String column, String type) {
            columns.put(column, type);
            return this;
        }

        Table ints(String... names) {
            for (String column : names) {
                col(column, INTEGER);
            }
            return this;
        }

        Table texts(String... names) {
            for (String column : names) {
                col(column, TEXT);
            }
            return this;
        }

        /**
         * The key is not checked against the declared columns; quoteList splits it at commas only
         * when the SQL is built.
         */
        Table unique(String key) {
            uniqueKeys.add(key);
            return this;
        }

        Table index(String key) {
            indexes.add(key);
            return this;
        }

        boolean hasColumn(String column) {
            // Here json counts as a column only when hasJson is set, so for a table made with
            // other(name, false) it gives false.
            return "_id".equals(column) || columns.containsKey(column) || (hasJson && DatabaseContract.COLUMN_JSON.equals(column));
        }

        /** Every column of the table, _id and json included. */
        List<String> allColumns() {
            // The order is _id, then the declared columns, then json, which matches the CREATE
            // TABLE column order.
            List<String> all = new ArrayList<>();
            all.add("_id");
            all.addAll(columns.keySet());
            if (hasJson) {
                all.add(DatabaseContract.COLUMN_JSON);
            }
            return all;
        }

        /**
         * The CREATE TABLE statement comes first and the index statements follow it. For
         * content("t").texts("name") this gives: CREATE TABLE "t" (_id INTEGER PRIMARY KEY
         * AUTOINCREMENT, "id" INTEGER, "name" TEXT, json TEXT, UNIQUE ("id")).
         */
        List<String> createStatements() {
            List<String> statements = new ArrayList<>();
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(quote(name))
                    .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Map.Entry<String, String> column : columns.entrySet()) {
                sql.append(", ").append(quote(column.getKey()));
                // A column typed ANY is written as a bare name, so SQLite gives it no declared
                // type.
                if (!column.getValue().isEmpty()) {
                    sql.append(' ').append(column.getValue());
                }
            }
            if (hasJson) {
                sql.append(", ").append(DatabaseContract.COLUMN_JSON).append(" TEXT");
            }
            for (String key : uniqueKeys) {
                sql.append(", UNIQUE (").append(quoteList(key)).append(')');
            }
            sql.append(')');
            statements.add(sql.toString());
            for (String key : indexes) {
                // Key "user_id, flashcard_id" on table t gives the index name
                // "t_user_id_flashcard_id"; only a comma followed by exactly one space is turned
                // into an underscore.
                statements.add("CREATE INDEX " + quote(name + "_" + key.replace(", ", "_")) + " ON "
                        + quote(name) + " (" + quoteList(key) + ")");
            }
            return statements;
        }
    }

    /**
     * Fixed at class load and unmodifiable; tables are created in this order.
     */
    static final List<Table> TABLES;

    static {
        // Filled once here and wrapped read-only at the end of the block.
        List<Table> t = new ArrayList<>();
        // content
        t.add(Table.content(DatabaseContract.Apps.TABLE_NAME).texts("name").ints("theme_id"));
        t.add(Table.content(DatabaseContract.Themes.TABLE_NAME).texts("name"));
        // A json table with no server-id uniqueness; each name can appear on only one row.
        t.add(Table.other(DatabaseContract.ProductVars.TABLE_NAME, true).ints("id").texts("name", "value").unique("name"));
        t.add(Table.content(DatabaseContract.Flashcards.TABLE_NAME).ints("category_id")
                .texts("content", "source", "explanation", "know_more", "type", "question_type")
                .ints("sort_order", "active_product").col("personal", ANY));
        t.add(Table.content(DatabaseContract.Answers.TABLE_NAME).ints("flashcard_id").texts("choice")
                .ints("is_correct", "sort_order").index("flashcard_id"));
        t.add(Table.content(DatabaseContract.Categories.TABLE_NAME)
                .ints("category_type_id", "parent_category_id", "number").texts("name", "image_attachment_url")
                .ints("sort_order").index("parent_category_id"));
        t.add(Table.content(DatabaseContract.CategoryTypes.TABLE_NAME)
                .texts("name", "display_name_singular", "display_name_plural").ints("sort_order"));
        t.add(Table.content(DatabaseContract.Topics.TABLE_NAME).texts("title", "content", "source").ints("sort_order"));
        t.add(Table.content(DatabaseContract.Attachments.TABLE_NAME).texts("name", "content_content_type").ints("sort_order"));
        t.add(Table.content(DatabaseContract.LearningModules.TABLE_NAME).texts("name").ints("sort_order"));
        t.add(Table.content(DatabaseContract.ProductAssociations.TABLE_NAME)
                .ints("category_id", "flashcard_id", "topic_id", "attachment_id", "learning_module_id", "sort_order")
                .index("category_id").index("flashcard_id").index("topic_id").index("attachment_id").index("learning_module_id"));
        t.add(Table.content(DatabaseContract.NavigationItems.TABLE_NAME).texts("name", "navigation_destination")
                .ints("resource_id", "navigation_group_id", "sort_order"));
        t.add(Table.content(DatabaseContract.NavigationGroups.TABLE_NAME).texts("name"));
        t.add(Table.content(DatabaseContract.AppDashboards.TABLE_NAME).texts("name"));
        t.add(Table.content(DatabaseContract.DashboardWidgets.TABLE_NAME).texts("name", "widget_type")
                .ints("navigation_group_id", "app_dashboard_id", "sort_order"));
        t.add(Table.content(DatabaseContract.PurchaseOrders.TABLE_NAME).texts("name", "google_product_id")
                .ints("parent_id", "purchase_order_type_id").texts("user_classification")
                .ints("free", "one_time_sub", "days_until_expiration", "sort_order"));
        // A join table with no json and no id; each purchase order, asset type and asset id triple
        // appears once.
        t.add(Table.other(DatabaseContract.PurchaseOrderAssets.TABLE_NAME, false)
                .ints("purchase_order_id").texts("asset_type").ints("asset_id")
                .unique("purchase_order_id, asset_type, asset_id").index("asset_type, asset_id"));
        t.add(Table.content(DatabaseContract.PurchaseOrderTypes.TABLE_NAME).texts("name"));
        t.add(Table.content(DatabaseContract.CatalogPages.TABLE_NAME).texts("title").ints("purchase_order_id", "sort_order"));
        t.add(Table.content(DatabaseContract.CatalogSections.TABLE_NAME).texts("name").ints("sort_order"));
        // id is a plain column here; the page and section pair is the unique key instead.
        t.add(Table.other(DatabaseContract.CatalogPagesCatalogSections.TABLE_NAME, true)
                .ints("id", "catalog_page_id", "catalog_section_id", "sort_order")
                .unique("catalog_page_id, catalog_section_id"));
        t.add(Table.content(DatabaseContract.Classifications.TABLE_NAME).texts("name"));
        t.add(Table.content(DatabaseContract.UserProfileConfigurations.TABLE_NAME).texts("key"));
        t.add(Table.content(DatabaseContract.Checklists.TABLE_NAME).texts("name"));
        t.add(Table.content(DatabaseContract.ChecklistItems.TABLE_NAME).ints("checklist_id", "sort_order"));
        t.add(Table.content(DatabaseContract.Decks.TABLE_NAME).texts("title", "deck_type"));
        t.add(Table.content(DatabaseContract.ContentSources.TABLE_NAME).texts("name"));
        t.add(Table.content(DatabaseContract.Discussions.TABLE_NAME).ints("flashcard_id"));
        t.add(Table.content(DatabaseContract.Annotations.TABLE_NAME));
        t.add(Table.content(DatabaseContract.QuizGroupings.TABLE_NAME).texts("name"));
        // One row per asset_uri, holding its updated_at.
        t.add(Table.other(DatabaseContract.SyncHistory.TABLE_NAME, true).texts("asset_uri").ints("updated_at").unique("asset_uri"));
        // users and per-user data
        t.add(Table.content(DatabaseContract.User.TABLE_NAME).texts("email", "authentication_token"));
        // Uniqueness comes from the user and quiz pair, not from a server id.
        t.add(Table.perUser(DatabaseContract.UserQuiz.TABLE_NAME).ints("quiz_id", "category_id").texts("quiz_name")
                .ints("review_after_finish", "deleted", "synced").unique("user_id, quiz_id"));
        t.add(Table.perUser(DatabaseContract.SyncUserHistory.TABLE_NAME).texts("asset_uri").ints("updated_at")
                .unique("user_id, asset_uri"));
        // State tables start with user_id, id and synced, and these columns follow.
        t.add(Table.state(DatabaseContract.PurchaseReceipts.TABLE_NAME).ints("purchase_order_id")
                .texts("platform", "platform_receipt")
                .ints("expires_at", "purchased_at", "auto_renew", "unrealized", "deleted", "mobile_created_at")
                .unique("user_id, platform_receipt"));
        t.add(Table.state(DatabaseContract.FlashcardStates.TABLE_NAME)
                .ints("flashcard_id", "category_id", "correct", "time_in_seconds", "flashcard_status_id", "mobile_created_at")
                .index("user_id, flashcard_id").unique("user_id, flashcard_id, category_id, mobile_created_at"));
        t.add(Table.state(DatabaseContract.CategoryStates.TABLE_NAME)
                .ints("category_id", "category_status_id", "number", "longest_streak", "mobile_created_at")
                .index("user_id, category_id").unique("user_id, category_id, mobile_created_at"));
        t.add(Table.state(DatabaseContract.UserStates.TABLE_NAME).ints("longest_streak", "mobile_created_at")
                .unique("user_id, mobile_created_at"));
        t.add(Table.state(DatabaseContract.Bookmarks.TABLE_NAME).ints("asset_id").texts("asset_type")
                .ints("deleted", "mobile_created_at").index("user_id, asset_id").unique("user_id, asset_type, asset_id, mobile_created_at"));
        t.add(Table.state(DatabaseContract.Highlights.TABLE_NAME).ints("asset_id").texts("asset_type")
                .ints("deleted", "mobile_created_at").unique("user_id, asset_type, asset_id, mobile_created_at"));
        // notes, checklist, to-do and asset association states have no mobile_created_at (SyncUtils.deleteStates)
        t.add(Table.state(DatabaseContract.Notes.TABLE_NAME).ints("asset_id").texts("asset_type")
                .ints("deleted", "created_at", "updated_at").unique("user_id, asset_type, asset_id, created_at"));
        t.add(Table.state(DatabaseContract.TopicStates.TABLE_NAME).ints("topic_id", "mobile_created_at")
                .unique("user_id, topic_id, mobile_created_at"));
        t.add(Table.state(DatabaseContract.AssetAssociationStates.TABLE_NAME).ints("asset_id").texts("asset_type")
                .ints("associated_asset_id").texts("associated_asset_type").ints("timestamp")
                .unique("user_id, asset_type, asset_id, associated_asset_type, associated_asset_id, timestamp"));
        t.add(Table.state(DatabaseContract.AttachmentStates.TABLE_NAME).ints("attachment_id", "elapsed_seconds", "mobile_created_at")
                .unique("user_id, attachment_id, mobile_created_at"));
        t.add(Table.state(DatabaseContract.RatingStates.TABLE_NAME).ints("asset_id").texts("asset_type")
                .ints("rating", "mobile_created_at").unique("user_id, asset_type, asset_id, mobile_created_at"));
        t.add(Table.state(DatabaseContract.ChecklistStates.TABLE_NAME).ints("checklist_id", "created_at", "updated_at")
                .unique("user_id, checklist_id, created_at"));
        t.add(Table.state(DatabaseContract.TodoListItemStates.TABLE_NAME).ints("todo_list_item_id", "completed", "created_at")
                .unique("user_id, todo_list_item_id, created_at"));
        t.add(Table.perUser(DatabaseContract.UserProfileStateEntries.TABLE_NAME).texts("key", "value").ints("synced")
                .unique("user_id, key"));
        t.add(Table.perUser(DatabaseContract.QuestionsAnsweredCountStates.TABLE_NAME).texts("date").ints("count", "synced")
                .unique("user_id, date"));
        // Holds only user_id and json, with at most one row per user.
        t.add(Table.perUser(DatabaseContract.UserStats.TABLE_NAME).unique("user_id"));
        TABLES = Collections.unmodifiableList(t);
    }

    public DatabaseOpenHelper(@NonNull Context context) {
        // A null factory gives default cursors; nothing is opened until a database is first
        // requested from this helper.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Nullable
    static Table table(String name) {
        for (Table table : TABLES) {
            if (table.name.equals(name)) {
                return table;
            }
        }
        return null;
    }

    static String quote(String identifier) {
        // Double-quoted identifiers let columns such as key and value be used even though they are
        // SQL keywords.
        return '"' + identifier + '"';
    }

    /**
     * Splits at commas and trims each part, so "user_id, quiz_id" becomes "user_id", "quiz_id",
     * each wrapped in double quotes.
     */
    private static String quoteList(String columns) {
        StringBuilder quoted = new StringBuilder();
        for (String column : columns.split(",")) {
            if (quoted.length() > 0) {
                quoted.append(", ");
            }
            quoted.append(quote(column.trim()));
        }
        return quoted.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Debug.v("Creating %d tables", TABLES.size());
        // Each table's CREATE TABLE runs before its CREATE INDEX statements, because an index
        // needs its table to exist.
        for (Table table : TABLES) {
            for (String statement : table.createStatements()) {
                db.execSQL(statement);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Debug.v("oldVersion: %d, newVersion: %d", oldVersion, newVersion);
        // Only tables named in the current TABLES are dropped; IF EXISTS keeps a table that is
        // absent from the file from failing the drop, and SQLite removes each table's indexes
        // along with it.
        for (Table table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + quote(table.name));
        }
        // Recreates the whole schema empty, so every row must be fetched again.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A lower stored version is handled the same way; without this override SQLiteOpenHelper
        // throws on a downgrade.
        onUpgrade(db, oldVersion, newVersion);
    }
}
