/*
 * Builds the SQL selection strings, projections and content-provider queries behind a custom quiz
 * builder, and submits the finished quiz to a web service. Callers read the builder's filters
 * (category or category type IDs, flashcard status IDs, bookmarked flag) from a
 * NavigationItemAsset's extra bundle under the EXTRA_CQ_ keys. loadProductAssociations combines
 * the category filter with getFlashcardStatusSelection, which may append an ownership clause. It
 * then draws a random sample of product association IDs. createUserQuiz posts those IDs and
 * reports back through a NetworkClient callback.
 */
package com.qualadex.android

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.net.Uri

import androidx.annotation.StringRes

import com.google.gson.Gson
import com.qualadex.android.analytics.Analytics
import com.qualadex.android.annotation.Api
import com.qualadex.android.model.CategoryAsset
import com.qualadex.android.model.CustomQuizBuilderItem
import com.qualadex.android.model.FlashcardAsset
import com.qualadex.android.model.FlashcardStatus
import com.qualadex.android.model.NavigationItemAsset
import com.qualadex.android.model.StatesHolder
import com.qualadex.android.model.UserAsset
import com.qualadex.android.model.UserQuizAsset
import com.qualadex.android.network.NetworkClient
import com.qualadex.android.network.Response
import com.qualadex.android.provider.DatabaseContract

class CustomQuizBuilderHelper {
    companion object {
        /**
         * Table-qualified column names are used both in WHERE fragments and, for categories, as
         * cursor column names read back by createCategoryCustomQuizBuilderItem.
         */
        private const val BOOKMARKS_ID = "bookmarks._id"

        const val CATEGORIES_ID = "categories.id"
        private const val CATEGORIES_CATEGORY_TYPE_ID = "categories.category_type_id"
        const val CATEGORIES_NUMBER = "categories.number"
        private const val CATEGORIES_NAME = "categories.name"
        const val CATEGORIES_PARENT_CATEGORY_ID = "categories.parent_category_id"

        private const val FLASHCARD_STATES_FLASHCARD_STATUS_ID = "flashcard_states.flashcard_status_id"

        private const val PRODUCT_ASSOCIATION_ID = "product_associations.id"
        private const val PRODUCT_ASSOCIATION_CATEGORY_ID = "product_associations.category_id"

        /**
         * Column aliases given to the COUNT expressions in getFlashcardStatusProjection, so
         * callers can look the counts up by name.
         */
        const val ALL_COUNT = "all_count"
        const val RED_COUNT = "red_count"
        const val YELLOW_COUNT = "yellow_count"
        const val GREEN_COUNT = "green_count"
        const val SAVED_COUNT = "saved_count"
        private const val CATEGORY_COUNT = "category_count"
        const val UNANSWERED_COUNT = "unanswered_count"

        const val KEY_ANALYTICS_PROPERTIES = "key_analytics_properties"

        /**
         * Bundle keys under which the builder's source destination and filter choices travel;
         * loadProductAssociations reads the last three back.
         */
        const val EXTRA_CQ_SOURCE_DESTINATION = "extra_cq_source_destination"
        const val EXTRA_CQ_SOURCE_RESOURCE_ID = "extra_cq_source_resource_id"
        const val EXTRA_CQ_CATEGORY_IDS = "extra_cq_category_ids"
        const val EXTRA_CQ_CATEGORY_TYPE_IDS = "extra_cq_category_type_ids"
        const val EXTRA_CQ_FLASHCARD_STATUS_IDS = "extra_cq_flashcard_status_ids"
        const val EXTRA_CQ_BOOKMARKED = "extra_cq_bookmarked"

        /**
         * Opens the builder screen with a new NavigationItemAsset that records where the user came
         * from. The context must be an Activity, since it is cast before navigating. A titleRes of
         * 0 skips the analytics event.
         */
        @JvmStatic
        fun startCustomQuizBuilder(context: Context, sourceNavigationItemAsset: NavigationItemAsset, @StringRes titleRes: Int) {
            NavigationItemAsset().apply {
                navigationDestination = "internal_user_quiz_builder"
                extraBundle.putString(EXTRA_CQ_SOURCE_DESTINATION, sourceNavigationItemAsset.navigationDestination)
                extraBundle.putInt(EXTRA_CQ_SOURCE_RESOURCE_ID, sourceNavigationItemAsset.resourceId)
                Utils.copyDashboardNameBundleExtra(sourceNavigationItemAsset, this)

                FragmentFactory.setFragment(context as Activity, this)

                if (titleRes != 0) {
                    context.getString(titleRes).let { analyticsValue ->
                        Analytics.trackEvent(analyticsValue)
                    }
                }
            }
        }

        /**
         * Wraps one or two purchasable-info subqueries in parentheses, each compared to 1. For a
         * paid user the result reads "(A=1 OR B=1)"; otherwise only "(A=1)". The second query
         * differs only in its third argument.
         */
        fun getCategoryOwnershipSelection(time: String, user: UserAsset): String {
            return StringBuilder().apply {
                append("(${CategoryAsset.getPurchasableInfoQuery(time, user.id.toString(), true, false)}=1")

                if (user.isPaid) {
                    append(" OR ${CategoryAsset.getPurchasableInfoQuery(time, user.id.toString(), false, false)}=1")
                }

                append(")")
            }.toString()
        }

        /**
         * Same shape as getCategoryOwnershipSelection, but built from FlashcardAsset's
         * purchasable-info query.
         */
        fun getFlashcardOwnershipSelection(time: String, user: UserAsset): String {
            return StringBuilder().apply {
                append("(${FlashcardAsset.getPurchasableInfoQuery(time, user.id.toString(), true, false)}=1")

                if (user.isPaid) {
                    append(" OR ${FlashcardAsset.getPurchasableInfoQuery(time, user.id.toString(), false, false)}=1")
                }

                append(")")
            }.toString()
        }

        /**
         * Joins the IDs with commas and no spaces; for [3, 5] the result is
         * "categories.category_type_id IN (3,5)".
         */
        fun getCategoryTypeIdsSelection(categoryTypeIds: Collection<Int>?): String {
            return StringBuilder().apply {
                append("$CATEGORIES_CATEGORY_TYPE_ID IN (")
                categoryTypeIds?.forEachIndexed { index, categoryTypeId ->
                    append(if (index == 0) categoryTypeId else ",$categoryTypeId")
                }
                append(")")
            }.toString()
        }

        /**
         * Produces an OR group over the chosen statuses and the bookmark test, possibly followed
         * by an ownership clause. For statuses [1, 2] with bookmarked true it yields "(…status_id
         * IS 1 OR …status_id IS 2 OR bookmarks._id IS NOT NULL)". The result can be an empty
         * string, so callers must check before joining it with AND.
         */
        fun getFlashcardStatusSelection(customQuizBuilderFlashcardStatusIds: ArrayList<Int>?, customQuizBuilderBookmarked: Boolean, time: String, user: UserAsset): String {
            return StringBuilder().apply {
                if (!customQuizBuilderFlashcardStatusIds.isNullOrEmpty() || customQuizBuilderBookmarked) {
                    append("(")

                    customQuizBuilderFlashcardStatusIds?.forEachIndexed { index, customQuizBuilderFlashcardStatusId ->
                        if (index != 0) {
                            append(" OR ")
                        }

                        append("$FLASHCARD_STATES_FLASHCARD_STATUS_ID IS $customQuizBuilderFlashcardStatusId")
                    }

                    if (customQuizBuilderBookmarked) {
                        // The OR is only needed when at least one status term was written before
                        // the bookmark term.
                        if (!customQuizBuilderFlashcardStatusIds.isNullOrEmpty()) {
                            append(" OR ")
                        }
                        append("$BOOKMARKS_ID IS NOT NULL")
                    }

                    append(")")
                }

                // The ownership restriction applies only while rate limiting is off. The AND is
                // added only if the status group was written, so the string never starts with a
                // dangling AND.
                if (!RateLimitHelper.getRateLimitEnabled()) {
                    if (!customQuizBuilderFlashcardStatusIds.isNullOrEmpty() || customQuizBuilderBookmarked) {
                        append(" AND ")
                    }

                    append(getFlashcardOwnershipSelection(time, user))
                }
            }.toString()
        }

        /**
         * Status IDs come from FlashcardStatus at call time. COUNT over a CASE with no ELSE counts
         * only matching rows, because non-matching rows give NULL. Rows whose status column is
         * NULL also count as unanswered.
         */
        fun getFlashcardStatusProjection(context: Context): Array<String> {
            val flashcardStatus = FlashcardStatus.getInstance(context)

            return arrayOf(
                "COUNT(*) AS $ALL_COUNT",
                "COUNT(CASE WHEN $FLASHCARD_STATES_FLASHCARD_STATUS_ID=${flashcardStatus.unanswered} THEN 1 WHEN $FLASHCARD_STATES_FLASHCARD_STATUS_ID IS NULL THEN 1 END) AS $UNANSWERED_COUNT",
                "COUNT(CASE WHEN $FLASHCARD_STATES_FLASHCARD_STATUS_ID=${flashcardStatus.red} THEN 1 END) AS $RED_COUNT",
                "COUNT(CASE WHEN $FLASHCARD_STATES_FLASHCARD_STATUS_ID=${flashcardStatus.yellow} THEN 1 END) AS $YELLOW_COUNT",
                "COUNT(CASE WHEN $FLASHCARD_STATES_FLASHCARD_STATUS_ID=${flashcardStatus.green} THEN 1 END) AS $GREEN_COUNT",
                "COUNT(CASE WHEN $BOOKMARKS_ID IS NOT NULL THEN 1 END) AS $SAVED_COUNT"
            )
        }

        /**
         * Category IDs take precedence over the category type IDs stored in the bundle; the type
         * filter is used only when categoryIds is empty. The status/ownership clause is ANDed on
         * only when non-empty.
         */
        fun loadProductAssociations(context: Context, navigationItemAsset: NavigationItemAsset, categoryIds: List<Int>, randomCount: Int): IntArray {
            val customQuizBuilderFlashcardStatusIds = navigationItemAsset.extraBundle.getIntegerArrayList(EXTRA_CQ_FLASHCARD_STATUS_IDS)
            val customQuizBuilderBookmarked = navigationItemAsset.extraBundle.getBoolean(EXTRA_CQ_BOOKMARKED)
            val customQuizBuilderCategoryTypeIds = navigationItemAsset.extraBundle.getIntegerArrayList(EXTRA_CQ_CATEGORY_TYPE_IDS)

            // The current epoch milliseconds are passed as text into the purchasable-info
            // subqueries.
            val time = System.currentTimeMillis().toString()
            // Falls back to a default UserAsset when no active user can be loaded, so the
            // selection builders always get a non-null user.
            val userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context)) ?: UserAsset()

            val selection = StringBuilder().apply {
                append(if (categoryIds.isNotEmpty()) getCategoryIdsSelection(categoryIds) else getCategoryTypeIdsSelection(customQuizBuilderCategoryTypeIds))

                val flashcardStatusSelection = getFlashcardStatusSelection(customQuizBuilderFlashcardStatusIds, customQuizBuilderBookmarked, time, userAsset)
                if (flashcardStatusSelection.isNotEmpty()) {
                    append(" AND ")
                    append(flashcardStatusSelection)
                }
            }.toString()

            val productAssociationIds = arrayListOf<Int>()

            // "RANDOM() LIMIT n" is passed as the sort order, so the provider returns at most
            // randomCount rows in random order. A null cursor leaves the result empty.
            context.contentResolver.query(DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS, arrayOf(PRODUCT_ASSOCIATION_ID), selection, null, "RANDOM() LIMIT $randomCount")?.use { cursor ->
                while (cursor.moveToNext()) {
                    productAssociationIds.add(cursor.getInt(0))
                }
            }

            return productAssociationIds.toIntArray()
        }

        /**
         * Filters on the product association's own category column, giving for example
         * "product_associations.category_id IN (7,9)".
         */
        private fun getCategoryIdsSelection(categoryIds: List<Int>): String {
            return StringBuilder().apply {
                append("$PRODUCT_ASSOCIATION_CATEGORY_ID IN (")
                categoryIds.forEachIndexed { index, categoryId ->
                    append(if (index == 0) categoryId else ",$categoryId")
                }
                append(")")
            }.toString()
        }

        /**
         * Counts flashcards under the category through the recursive category URI, filtered by the
         * same status/ownership selection used when loading. Returns 0 when the query yields no
         * cursor, no row, or no count column.
         */
        fun loadCategoryFlashcardCount(context: Context, categoryId: Int, customQuizBuilderFlashcardStatusIds: ArrayList<Int>?, customQuizBuilderBookmarked: Boolean, time: String, user: UserAsset): Int {
            context.contentResolver.query(DatabaseContract.Flashcards.buildFlashcardsCategoryRecursiveUri(categoryId.toString()), arrayOf("COUNT(*) AS $CATEGORY_COUNT"), getFlashcardStatusSelection(customQuizBuilderFlashcardStatusIds, customQuizBuilderBookmarked, time, user), null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return 0

                val categoryFlashcardCountColumnIndex = cursor.getColumnIndex(CATEGORY_COUNT)
                return if (categoryFlashcardCountColumnIndex != -1) cursor.getInt(categoryFlashcardCountColumnIndex) else 0
            }

            return 0
        }

        /**
         * Each field is set only if the cursor has the matching column; otherwise the item keeps
         * its default. The cursor must already be positioned on a row.
         */
        fun createCategoryCustomQuizBuilderItem(cursor: Cursor, selected: Boolean = false): CustomQuizBuilderItem {
            return CustomQuizBuilderItem().apply {
                cursor.getColumnIndex(CATEGORIES_ID).let { categoryIdColumnIndex ->
                    if (categoryIdColumnIndex != -1) {
                        objectIds = arrayListOf(cursor.getInt(categoryIdColumnIndex))
                    }
                }

                cursor.getColumnIndex(CATEGORIES_NAME).let { nameColumnIndex ->
                    if (nameColumnIndex != -1) {
                        label = cursor.getString(nameColumnIndex)
                    }
                }

                cursor.getColumnIndex("image_attachment_url").let { imageAttachmentUrlColumnIndex ->
                    if (imageAttachmentUrlColumnIndex != -1) {
                        // A NULL image URL becomes Uri.parse of an empty string, not a null Uri.
                        iconUri = Uri.parse(cursor.getString(imageAttachmentUrlColumnIndex) ?: "")
                    }
                }

                this.isSelected = selected
            }
        }

        /**
         * Without network the callback's failed is called directly and nothing is sent. Otherwise
         * the quiz is wrapped in a StatesHolder, serialized with Gson and POSTed. The request path
         * comes from the Api annotation on UserQuizAsset.
         */
        fun createUserQuiz(context: Context, quizName: String, productAssociationIds: IntArray, reviewAfterFinish: Boolean, callback: NetworkClient.Callback) {
            if (!Utils.isNetworkAvailable(context)) {
                // Reported as a failed request when there is no network
                Response().apply {
                    status = 999
                }.let { response ->
                    callback.failed(response)
                }
                return
            }

            UserQuizAsset().apply {
                this.quizName = quizName
                this.productAssociationIds = productAssociationIds
                this.reviewAfterFinish = reviewAfterFinish
            }.let { userQuizAsset ->
                StatesHolder().apply {
                    user_quiz_asset = userQuizAsset
                }.let { statesHolder ->
                    NetworkClient.Builder(context)
                        .url("https://web-service.example/api/v3/${UserQuizAsset::class.java.getAnnotation(Api::class.java)?.path}")
                        .method(NetworkClient.Method.POST)
                        .requestBody(Gson().toJson(statesHolder))
                        .userAsset(AssetHelper.loadUser(context, UserHelper.getActiveUser(context)))
                        .postExecuteTask(object : NetworkClient.PostExecuteTask {
                            // Saves the first asset parsed from the response and records the
                            // checklist action. Any exception, including first() on an empty asset
                            // list, flips response.successful to false.
                            override fun success(response: Response) {
                                try {
                                    AssetFactory.createAssetsFromResponse(UserQuizAsset::class.java, response.content).assets.first().apply {
                                        AssetHelper.saveState(context, this)
                                        ChecklistHelper.completedChecklistAction(context, "Create Custom Quiz")
                                    }
                                } catch (e: Exception) {
                                    response.successful = false
                                }
                            }

                            override fun failed(response: Response) {

                            }
                        })
                        .callback(callback)
                        .buildAndExecute()
                }
            }
        }
    }
}
