package com.qualadex.android.provider;

import android.net.Uri;

/**
 * Names of the tables, columns and URIs served by {@link DatabaseProvider}.
 * <p>
 * Every table has {@code _id} (local row id) and {@code json} (the whole model as Gson wrote it);
 * content tables also have {@code id} (the server id). Column names are the models' JSON names.
 * Tables whose class has {@code CONTENT_URI_RESET} are per user: their URIs only see the rows of the
 * user named by {@link DatabaseContractHelper#addOverrideUserId}, else of the active user.
 */
public final class DatabaseContract {

    /**
     * Must match the provider's authority in the manifest; URIs under any other authority do not
     * reach DatabaseProvider.
     */
    public static final String CONTENT_AUTHORITY = "com.qualadex.ptce.provider.DatabaseProvider";

    /** Delete on this URI wipes every table. */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Holds the whole model as Gson wrote it; rows are read back into models from this column.
     */
    public static final String COLUMN_JSON = "json";

    /**
     * Last segment of a per-user table's reset URI, as in flashcard_states/reset.
     */
    static final String PATH_RESET = "reset";
    /**
     * Forms <table>/asset_type/<type>/<id>; the type is one of the ASSET_TYPE_* segments below.
     */
    static final String PATH_ASSET_TYPE = "asset_type";

    /** Asset type path segments of the catalog page and purchase order asset type URIs. */
    static final String ASSET_TYPE_APP_DASHBOARD = "app_dashboard";
    static final String ASSET_TYPE_ATTACHMENT = "attachment";
    static final String ASSET_TYPE_CATEGORY = "category";
    static final String ASSET_TYPE_FLASHCARD = "flashcard";
    static final String ASSET_TYPE_LEARNING_MODULE = "learning_module";
    static final String ASSET_TYPE_NAVIGATION_ITEM = "navigation_item";
    static final String ASSET_TYPE_TOPIC = "topic";

    /**
     * No instances: the class only holds constants and URI builders.
     */
    private DatabaseContract() {
    }

    /**
     * The table name becomes one more path segment: "flashcards" gives the base URI followed by
     * /flashcards.
     */
    static Uri contentUri(String tableName) {
        return BASE_CONTENT_URI.buildUpon().appendPath(tableName).build();
    }

    /**
     * The table URI with a trailing "reset" segment, as in user_states/reset.
     */
    static Uri resetUri(String tableName) {
        return contentUri(tableName).buildUpon().appendPath(PATH_RESET).build();
    }

    // ---------------------------------------------------------------------------------------------
    // Content

    public static final class Apps {
        public static final String TABLE_NAME = "apps";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    public static final class Themes {
        public static final String TABLE_NAME = "themes";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    /** Product vars: one row per name. */
    public static final class ProductVars {
        public static final String TABLE_NAME = "product_vars";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_VALUE = "value";
    }

    /**
     * Queries join, when the projection, selection or sort order names them, the user's live
     * bookmark ({@code bookmarks.}) and the flashcard's answers as comma lists in answer order
     * ({@code JOINED_COLUMN_*}). With
     * {@link DatabaseContractHelper#addCategoryIndexLevel}, {@code flashcards.category_id} is the
     * flashcard's category whose category type is one of the given levels.
     * A projection that names {@code flashcards.id} and no {@code _id} also gets
     * {@code flashcards.id AS _id}.
     */
    public static final class Flashcards {
        public static final String TABLE_NAME = "flashcards";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
        /**
         * The segment of buildFlashcardsCategoryRecursiveUri:
         * flashcards/category_recursive/<categoryId>.
         */
        static final String PATH_CATEGORY_RECURSIVE = "category_recursive";

        /**
         * _id is the local row id and id the server id. CursorAdapter needs an _id column, hence
         * the flashcards.id AS _id alias.
         */
        public static final String _ID = "_id";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_CATEGORY_ID = "category_id";
        public static final String COLUMN_CONTENT = "content";
        public static final String COLUMN_SOURCE = "source";
        public static final String COLUMN_EXPLANATION = "explanation";
        public static final String COLUMN_KNOW_MORE = "know_more";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_ORDER = "sort_order";
        public static final String COLUMN_ACTIVE_PRODUCT = "active_product";
        public static final String COLUMN_PERSONAL = "personal";

        /**
         * Use the qualified names in projections and selections. With the joins in, bare names
         * such as id or sort_order can be ambiguous.
         */
        public static final String FULL_COLUMN_ID = TABLE_NAME + "." + COLUMN_ID;
        /**
         * Aliased to bookmark_id so the bookmark's _id does not clash with the flashcard's _id in
         * the result.
         */
        public static final String FULL_COLUMN_BOOKMARK_ID = Bookmarks.TABLE_NAME + "._id AS bookmark_id";
        public static final String FULL_COLUMN_CATEGORY_ID = TABLE_NAME + "." + COLUMN_CATEGORY_ID;
        public static final String FULL_COLUMN_CONTENT = TABLE_NAME + "." + COLUMN_CONTENT;
        public static final String FULL_COLUMN_SOURCE = TABLE_NAME + "." + COLUMN_SOURCE;
        public static final String FULL_COLUMN_EXPLANATION = TABLE_NAME + "." + COLUMN_EXPLANATION;
        public static final String FULL_COLUMN_KNOW_MORE = TABLE_NAME + "." + COLUMN_KNOW_MORE;
        public static final String FULL_COLUMN_TYPE = TABLE_NAME + "." + COLUMN_TYPE;
        public static final String FULL_COLUMN_ORDER = TABLE_NAME + "." + COLUMN_ORDER;
        public static final String FULL_COLUMN_ACTIVE_PRODUCT = TABLE_NAME + "." + COLUMN_ACTIVE_PRODUCT;
        public static final String FULL_COLUMN_PERSONAL = TABLE_NAME + "." + COLUMN_PERSONAL;

        /** The flashcard's answers, each a comma list in answer order (NULL without answers). */
        public static final String JOINED_COLUMN_ID = "answers_id";
        /**
         * The lists line up: item n of each list belongs to answer n, in answer order.
         */
        public static final String JOINED_COLUMN_FLASHCARD_ID = "answers_flashcard_id";
        public static final String JOINED_COLUMN_CHOICE = "answers_choice";
        public static final String JOINED_COLUMN_IS_CORRECT = "answers_is_correct";
        public static final String JOINED_COLUMN_ORDER = "answers_sort_order";

        /**
         * One row per flashcard associated with the category or any of its subcategories, joined as
         * {@link ProductAssociations#CONTENT_URI_TYPE_FLASHCARDS} is.
         */
        public static Uri buildFlashcardsCategoryRecursiveUri(String categoryId) {
            // categoryId is added as one path segment and encoded by Uri.Builder.
            return CONTENT_URI.buildUpon().appendPath(PATH_CATEGORY_RECURSIVE).appendPath(categoryId).build();
        }
    }

    /** Answers, also stored from a flashcard's {@code answers} array when the flashcard is inserted. */
    public static final class Answers {
        public static final String TABLE_NAME = "answers";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    /**
     * Queries join, when the projection, selection or sort order names them, the topic's product
     * associations ({@code product_associations.}, one row per association) and the user's live
     * bookmark of the topic ({@code bookmarks.}). Without a projection rows come DISTINCT.
     * A projection that names {@code topics.id} and no {@code _id} also gets {@code topics.id AS _id}.
     */
    public static final class Topics {
        public static final String TABLE_NAME = "topics";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);

        public static final String _ID = "_id";
        /**
         * The server id; _id stays the local row id unless the alias described above applies.
         */
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_CONTENT = "content";
        public static final String COLUMN_SOURCE = "source";
        public static final String COLUMN_ORDER = "sort_order";
        /** The result name of {@link #FULL_COLUMN_CATEGORY}: the category of the association. */
        public static final String COLUMN_PARENT_ID = "category_id";

        public static final String FULL_COLUMN_ID = TABLE_NAME + "." + COLUMN_ID;
        /**
         * Aliased so the bookmark's _id does not clash with the topic's _id.
         */
        public static final String FULL_COLUMN_BOOKMARK_ID = Bookmarks.TABLE_NAME + "._id AS bookmark_id";
        public static final String FULL_COLUMN_TITLE = TABLE_NAME + "." + COLUMN_TITLE;
        public static final String FULL_COLUMN_CONTENT = TABLE_NAME + "." + COLUMN_CONTENT;
        public static final String FULL_COLUMN_SOURCE = TABLE_NAME + "." + COLUMN_SOURCE;
        /**
         * Comes back as category_id (COLUMN_PARENT_ID). There is one row per association, so a
         * topic in two categories appears twice.
         */
        public static final String FULL_COLUMN_CATEGORY = ProductAssociations.TABLE_NAME + ".category_id";
        public static final String FULL_COLUMN_ORDER = TABLE_NAME + "." + COLUMN_ORDER;
    }

    /**
     * Queries join, when the projection, selection or sort order names it, the user's latest
     * category state of each category ({@code category_states.}).
     */
    public static final class Categories {
        public static final String TABLE_NAME = "categories";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);

        /**
         * PROJECTION gives the server id as _id, so in its cursors _id is not the local row id.
         */
        public static final String _ID = "_id";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_PARENT_ID = "parent_category_id";
        public static final String COLUMN_NAME = "name";

        /** The category's server id as {@code _id}, its parent and its name. */
        public static final String[] PROJECTION = {
                TABLE_NAME + "." + COLUMN_ID + " AS " + _ID,
                TABLE_NAME + "." + COLUMN_PARENT_ID,
                TABLE_NAME + "." + COLUMN_NAME};

        /**
         * COLLATE NOCASE folds ASCII letters only: "apple" sorts with "Apple", but accented
         * letters keep their byte order.
         */
        public static final String SORT_ORDER_ALPHABETICALLY = TABLE_NAME + "." + COLUMN_NAME + " COLLATE NOCASE";
    }

    public static final class CategoryTypes {
        public static final String TABLE_NAME = "category_types";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    public static final class Attachments {
        public static final String TABLE_NAME = "attachments";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    public static final class LearningModules {
        public static final String TABLE_NAME = "learning_modules";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    /**
     * A category holds an asset: each row names its category_id and one of flashcard_id, topic_id,
     * attachment_id, learning_module_id. The typed URIs join the asset and its category; the
     * flashcards one also joins the active user's latest flashcard state ({@code flashcard_states})
     * and live bookmark ({@code bookmarks}) of the flashcard. In the topic, attachment and learning
     * module joins only {@code product_associations} has a {@code category_id} column.
     */
    public static final class ProductAssociations {
        public static final String TABLE_NAME = "product_associations";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
        /**
         * Each typed URI is CONTENT_URI plus the asset's table name, as in
         * product_associations/flashcards.
         */
        public static final Uri CONTENT_URI_TYPE_FLASHCARDS = CONTENT_URI.buildUpon().appendPath("flashcards").build();
        public static final Uri CONTENT_URI_TYPE_TOPICS = CONTENT_URI.buildUpon().appendPath("topics").build();
        public static final Uri CONTENT_URI_TYPE_ATTACHMENTS = CONTENT_URI.buildUpon().appendPath("attachments").build();
        public static final Uri CONTENT_URI_TYPE_LEARNING_MODULES = CONTENT_URI.buildUpon().appendPath("learning_modules").build();
    }

    public static final class NavigationItems {
        public static final String TABLE_NAME = "navigation_items";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    public static final class NavigationGroups {
        public static final String TABLE_NAME = "navigation_groups";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    public static final class AppDashboards {
        public static final String TABLE_NAME = "app_dashboards";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    public static final class DashboardWidgets {
        public static final String TABLE_NAME = "dashboard_widgets";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    /**
     * The asset type URIs list the purchase orders (joined with {@code purchase_order_types}) that
     * hold the asset: an order holds what its {@code <type>_ids} JSON arrays name, and also every
     * flashcard, topic, attachment and learning module associated with a category it holds or with
     * a subcategory of one.
     */
    public static final class PurchaseOrders {
        public static final String TABLE_NAME = "purchase_orders";
        /**
         * Query CONTENT_URI for the orders themselves; the builders below find orders by an asset
         * they hold.
         */
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);

        public static Uri buildAssetTypeAttachmentUri(String attachmentId) {
            // purchase_orders/asset_type/attachment/<id>: the orders holding that attachment,
            // directly or through a category.
            return assetTypeUri(CONTENT_URI, ASSET_TYPE_ATTACHMENT, attachmentId);
        }

        public static Uri buildAssetTypeCategoryUri(String categoryId) {
            return assetTypeUri(CONTENT_URI, ASSET_TYPE_CATEGORY, categoryId);
        }

        public static Uri buildAssetTypeNavigationItemUri(String navigationItemId) {
            return assetTypeUri(CONTENT_URI, ASSET_TYPE_NAVIGATION_ITEM, navigationItemId);
        }

        public static Uri buildAssetTypeLearningModuleUri(String learningModuleId) {
            return assetTypeUri(CONTENT_URI, ASSET_TYPE_LEARNING_MODULE, learningModuleId);
        }

        public static Uri buildAssetTypeFlashcardUri(String flashcardId) {
            return assetTypeUri(CONTENT_URI, ASSET_TYPE_FLASHCARD, flashcardId);
        }

        public static Uri buildAssetTypeTopicUri(String topicId) {
            return assetTypeUri(CONTENT_URI, ASSET_TYPE_TOPIC, topicId);
        }

        public static Uri buildAssetTypeAppDashboardUri(String appDashboardId) {
            return assetTypeUri(CONTENT_URI, ASSET_TYPE_APP_DASHBOARD, appDashboardId);
        }
    }

    /** Which assets a purchase order holds; written by the provider from the order's JSON arrays. */
    public static final class PurchaseOrderAssets {
        /**
         * No URI: only the provider writes and reads this table.
         */
        public static final String TABLE_NAME = "purchase_order_assets";
    }

    public static final class PurchaseOrderTypes {
        public static final String TABLE_NAME = "purchase_order_types";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    /**
     * The asset type URIs list the catalog pages, one row per section they are in (joined with
     * {@code catalog_pages_catalog_sections} and {@code catalog_sections}), whose purchase order, or
     * a child order of it, holds the asset (see {@link PurchaseOrders}). They, and CONTENT_URI
     * queries that name them, also give {@code purchase_receipt_expires_at_free} / {@code _paid}: the
     * user's latest receipt expiry of the page's free / paid orders (its order and the child
     * orders), 0 if one never expires, NULL without receipts.
     */
    public static final class CatalogPages {
        public static final String TABLE_NAME = "catalog_pages";
        /**
         * Query CONTENT_URI for the pages themselves; the builders below find pages by an asset
         * their orders hold.
         */
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);

        public static Uri buildCatalogPagesAssetTypeTopicUri(String topicId) {
            // catalog_pages/asset_type/topic/<id>. A page shows once for each section it is in.
            return assetTypeUri(CONTENT_URI, ASSET_TYPE_TOPIC, topicId);
        }

        public static Uri buildCatalogPagesAssetTypeCategoryUri(String categoryId) {
            return assetTypeUri(CONTENT_URI, ASSET_TYPE_CATEGORY, categoryId);
        }

        public static Uri buildCatalogPagesAssetTypeNavigationItemUri(String navigationItemId) {
            return assetTypeUri(CONTENT_URI, ASSET_TYPE_NAVIGATION_ITEM, navigationItemId);
        }

        public static Uri buildCatalogPagesAssetTypeLearningModuleUri(String learningModuleId) {
            return assetTypeUri(CONTENT_URI, ASSET_TYPE_LEARNING_MODULE, learningModuleId);
        }

        public static Uri buildCatalogPagesAssetTypeFlashcardUri(String flashcardId) {
            return assetTypeUri(CONTENT_URI, ASSET_TYPE_FLASHCARD, flashcardId);
        }

        public static Uri buildCatalogPagesAssetTypeAttachmentUri(String attachmentId) {
            return assetTypeUri(CONTENT_URI, ASSET_TYPE_ATTACHMENT, attachmentId);
        }
    }

    public static final class CatalogSections {
        public static final String TABLE_NAME = "catalog_sections";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    /** A catalog page in a catalog section: catalog_page_id, catalog_section_id, sort_order. */
    public static final class CatalogPagesCatalogSections {
        public static final String TABLE_NAME = "catalog_pages_catalog_sections";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    public static final class Classifications {
        public static final String TABLE_NAME = "classifications";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    public static final class Checklists {
        public static final String TABLE_NAME = "checklists";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    public static final class ChecklistItems {
        public static final String TABLE_NAME = "checklist_items";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    public static final class Decks {
        public static final String TABLE_NAME = "decks";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    public static final class ContentSources {
        public static final String TABLE_NAME = "content_sources";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    public static final class Discussions {
        public static final String TABLE_NAME = "discussions";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    public static final class Annotations {
        public static final String TABLE_NAME = "annotations";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    public static final class QuizGroupings {
        public static final String TABLE_NAME = "quiz_groupings";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    /** When each content type was last downloaded: asset_uri (the API path), updated_at. */
    public static final class SyncHistory {
        public static final String TABLE_NAME = "sync_history";
        /**
         * Insert on the asset URI replaces, so each API path keeps at most one row.
         */
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);

        /** The row of one API path (query, insert = replace, delete). */
        public static Uri buildSyncHistoryAssetUri(String apiPath) {
            // The API path is one encoded segment, so a "/" inside it stays within the segment;
            // user_data gives sync_history/asset/user_data.
            return CONTENT_URI.buildUpon().appendPath("asset").appendPath(apiPath).build();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Users and per-user data

    /** Signed-in users, one row per server id (not filtered by user). */
    public static final class User {
        public static final String TABLE_NAME = "user";
        /**
         * No CONTENT_URI_RESET, so queries see every signed-in user's row, not only the active
         * user's.
         */
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    public static final class UserQuiz {
        public static final String TABLE_NAME = "user_quizzes";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
        /**
         * Having CONTENT_URI_RESET marks the table as per user (see the class comment).
         */
        public static final Uri CONTENT_URI_RESET = resetUri(TABLE_NAME);

        /** The user's quiz with that quiz_id. */
        public static Uri buildUserQuizUri(String quizId) {
            // user_quizzes/quiz/<quizId> matches quiz_id, the server's quiz id, not the local _id.
            return CONTENT_URI.buildUpon().appendPath("quiz").appendPath(quizId).build();
        }
    }

    /** When each state type was last downloaded for a user: user_id, asset_uri, updated_at. */
    public static final class SyncUserHistory {
        public static final String TABLE_NAME = "sync_user_history";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
        public static final Uri CONTENT_URI_RESET = resetUri(TABLE_NAME);

        /** The user's row of one API path (query, insert = replace, delete). */
        public static Uri buildSyncUserHistoryAssetUri(String apiPath) {
            // Same shape as the SyncHistory asset URI, but the row belongs to the override user or
            // else the active user.
            return CONTENT_URI.buildUpon().appendPath("asset").appendPath(apiPath).build();
        }
    }

    public static final class PurchaseReceipts {
        public static final String TABLE_NAME = "purchase_receipts";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
        public static final Uri CONTENT_URI_RESET = resetUri(TABLE_NAME);
    }

    public static final class FlashcardStates {
        public static final String TABLE_NAME = "flashcard_states";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
        public static final Uri CONTENT_URI_RESET = resetUri(TABLE_NAME);
    }

    public static final class CategoryStates {
        public static final String TABLE_NAME = "category_states";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
        public static final Uri CONTENT_URI_RESET = resetUri(TABLE_NAME);
    }

    public static final class UserStates {
        public static final String TABLE_NAME = "user_states";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
        public static final Uri CONTENT_URI_RESET = resetUri(TABLE_NAME);
    }

    /**
     * asset_id, asset_type, deleted. The flashcard and topic joins take the newest row not deleted
     * whose asset_type ends with "flashcard" / "topic" (any case).
     */
    public static final class Bookmarks {
        public static final String TABLE_NAME = "bookmarks";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
        public static final Uri CONTENT_URI_RESET = resetUri(TABLE_NAME);
    }

    public static final class Highlights {
        public static final String TABLE_NAME = "highlights";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
        public static final Uri CONTENT_URI_RESET = resetUri(TABLE_NAME);
    }

    public static final class Notes {
        public static final String TABLE_NAME = "notes";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
        public static final Uri CONTENT_URI_RESET = resetUri(TABLE_NAME);
    }

    public static final class TopicStates {
        public static final String TABLE_NAME = "topic_states";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
        public static final Uri CONTENT_URI_RESET = resetUri(TABLE_NAME);
    }

    public static final class AssetAssociationStates {
        public static final String TABLE_NAME = "asset_association_states";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
        public static final Uri CONTENT_URI_RESET = resetUri(TABLE_NAME);
    }

    public static final class AttachmentStates {
        public static final String TABLE_NAME = "attachment_states";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
        public static final Uri CONTENT_URI_RESET = resetUri(TABLE_NAME);
    }

    public static final class RatingStates {
        public static final String TABLE_NAME = "rating_states";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
        public static final Uri CONTENT_URI_RESET = resetUri(TABLE_NAME);
    }

    public static final class ChecklistStates {
        public static final String TABLE_NAME = "checklist_states";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
        public static final Uri CONTENT_URI_RESET = resetUri(TABLE_NAME);
    }

    public static final class TodoListItemStates {
        public static final String TABLE_NAME = "todo_list_item_states";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
        public static final Uri CONTENT_URI_RESET = resetUri(TABLE_NAME);
    }

    /** The profile entries' configurations (UserProfileConfigurationAsset), by key. */
    public static final class UserProfileConfigurations {
        public static final String TABLE_NAME = "user_profile_configurations";
        /**
         * No reset URI, so configurations are not filtered by user.
         */
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
    }

    /** One row per user and key. */
    public static final class UserProfileStateEntries {
        public static final String TABLE_NAME = "user_profile_state_entries";
        /**
         * Per user through CONTENT_URI_RESET; one row per key for each user.
         */
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
        public static final Uri CONTENT_URI_RESET = resetUri(TABLE_NAME);
    }

    /** One row per user and date. */
    public static final class QuestionsAnsweredCountStates {
        public static final String TABLE_NAME = "questions_answered_count_states";
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
        public static final Uri CONTENT_URI_RESET = resetUri(TABLE_NAME);
    }

    public static final class UserStats {
        public static final String TABLE_NAME = "user_stats";
        /**
         * Has a reset URI, so user stats are per user like the state tables.
         */
        public static final Uri CONTENT_URI = contentUri(TABLE_NAME);
        public static final Uri CONTENT_URI_RESET = resetUri(TABLE_NAME);
    }

    private static Uri assetTypeUri(Uri contentUri, String assetType, String assetId) {
        // The content URI of purchase_orders with "topic" and "42" gives
        // purchase_orders/asset_type/topic/42.
        return contentUri.buildUpon().appendPath(PATH_ASSET_TYPE).appendPath(assetType).appendPath(assetId).build();
    }
}
