/*
 * Turns each navigation item of the widget data loaded by the inherited repository into a carousel
 * card, storing its child cards as a parcelable list in that item's extra bundle. getData first
 * calls the parent repository, then routes each item by its navigationDestination string to one of
 * four builders: category-based content, navigation groups, attachments or topics. The builders
 * read through AssetHelper and the content resolver and split children into available ones (free
 * or premium-purchased) and paid ones that route to "upgrade", counting both. setupItemData turns
 * those counts into the shared description extra and purchase flags on both child cards and their
 * parent. The companion object supplies a ViewModelProvider factory that receives the repository
 * through CreationExtras.
 */
package com.qualadex.android.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.MediaHelper
import com.qualadex.android.R
import com.qualadex.android.RateLimitHelper
import com.qualadex.android.Utils
import com.qualadex.android.model.CategoryAsset
import com.qualadex.android.model.CategoryInfo
import com.qualadex.android.model.CategoryTypeAsset
import com.qualadex.android.model.NavigationItemAsset
import com.qualadex.android.model.TopicAsset
import com.qualadex.android.provider.DatabaseContract
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.parcelize.Parcelize

/**
 * The repository may be null, which is what the Factory passes when the creation extras lack the
 * repository key. The dispatcher defaults to Dispatchers.IO; the repository below runs blocking
 * ContentResolver queries for every card it builds.
 */
class WidgetCarouselViewModel(
    override val repository: Repository<WidgetViewModel.Data>?,
    override val dispatcher: CoroutineDispatcher = Dispatchers.IO
): WidgetViewModel(repository = repository) {
    /**
     * The EXTRA_ keys are shared between the builders below, which write them into bundles, and
     * whatever reads the built cards back; renaming one changes what gets stored.
     */
    companion object {
        /** (Extra) Bundle: Key used to pass the carousel repository. */
        const val ARGS_REPOSITORY = "args_widget_carousel_repository"
        /**
         * Each card item gets an ArrayList of child NavigationItemAsset cards under this key; the
         * category builder puts available children first and paid ones after them.
         */
        const val EXTRA_WIDGET_CAROUSEL_CARDS = "extra_widget_carousel_cards"
        /**
         * Holds an integer ArrayList of ids of available categories only, set on cards that route
         * to "flashcards" or "terminology".
         */
        const val EXTRA_WIDGET_CAROUSEL_CATEGORY_IDS = "extra_widget_carousel_category_ids"
        /**
         * Holds a card's subtitle: an attachment duration for audio and video cards, or the count
         * text built by setupItemData, which can store null here when it has no count.
         */
        const val EXTRA_WIDGET_CAROUSEL_DESCRIPTION = "extra_widget_carousel_description"

        /**
         * The key is private, so creationExtras is the only way to put a repository where the
         * Factory's initializer reads it.
         */
        private val CREATIONS_EXTRA_REPOSITORY = object : CreationExtras.Key<RepositoryImpl> {}

        /**
         * Creates [WidgetCarouselViewModel] instances using the repository passed in the creation extras.
         */
        @JvmStatic
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            // Reading a key absent from the CreationExtras gives null, so a provider not given
            // creationExtras(...) builds the view model with a null repository.
            initializer {
                WidgetCarouselViewModel(
                    repository = this[CREATIONS_EXTRA_REPOSITORY]
                )
            }
        }

        /**
         * Builds the creation extras that pass [repository] to the [Factory] above.
         */
        @JvmStatic
        fun creationExtras(repository: RepositoryImpl): CreationExtras {
            val extras = MutableCreationExtras()

            extras[CREATIONS_EXTRA_REPOSITORY] = repository

            return extras
        }
    }

    @Parcelize
    class RepositoryImpl: WidgetViewModel.RepositoryImpl() {
        /**
         * Builds one card per attachment of the category type named by navigationItem.resourceId,
         * skipping media types MediaHelper reports as unsupported. Each card copies the
         * attachment's free and premium-purchased flags, and those flags decide its route: a
         * locked card goes to "upgrade" with a source string naming the attachment id, an open one
         * to "attachment" with the attachment as its bundle asset. If the category type is not
         * found, the parent still receives an empty card list and keeps its previous description.
         */
        private fun createAttachmentCards(context: Context, navigationItem: NavigationItemAsset) {
            val resolver = context.contentResolver

            // Create item content
            val items = ArrayList<NavigationItemAsset>()
            // Counts only supported attachments; skipped media types add to neither count.
            var availableCount = 0
            var paidCount = 0

            // Inside apply, id and this refer to the loaded category type, not the navigation
            // item: its id selects the attachments and it is passed to setupItemData so its
            // display names label the counts.
            AssetHelper.loadCategoryType(resolver, navigationItem.resourceId)?.apply {
                Debug.v("categoryType: %s", this)

                val attachments = AssetHelper.loadAttachmentsForCategoryTypeId(context, id)

                for (attachment in attachments) {
                    if (!MediaHelper.isSupportedMediaType(attachment.contentContentType)) {
                        continue
                    }

                    val item = NavigationItemAsset().apply {
                        name = MediaHelper.getMediaTitle(attachment)

                        // Only audio and video cards get a description; other media cards carry no
                        // EXTRA_WIDGET_CAROUSEL_DESCRIPTION entry.
                        if (MediaHelper.isAttachmentMediaTypeAudioVideo(attachment)) {
                            extraBundle.putString(EXTRA_WIDGET_CAROUSEL_DESCRIPTION, Utils.getAttachmentDurationString(attachment.duration))
                        }

                        setPurchaseOrderFree(attachment.isPurchaseOrderFree(context))
                        setPurchaseOrderPremiumPurchased(attachment.isPurchaseOrderPremiumPurchased())
                    }

                    // Open means free or premium-purchased. Only open cards get a resourceId and
                    // the attachment asset, so a locked card carries nothing that opens the
                    // attachment itself.
                    if (!item.isPurchaseOrderFree(context) && !item.isPurchaseOrderPremiumPurchased()) {
                        item.navigationDestination = "upgrade"
                        item.extraBundle.putString(context.getString(R.string.property_source_type),
                            context.getString(R.string.property_upgrade_screen_source_home_screen_attachment_x, attachment.id))

                        paidCount++
                    } else {
                        item.navigationDestination = "attachment"
                        item.resourceId = attachment.id
                        item.extraBundle.putParcelable("key_extra_bundle_asset", attachment)

                        availableCount++
                    }

                    items.add(item)
                }

                Debug.v("totalAvailableCount: %d, totalPaidCount: %d", availableCount, paidCount)

                // Update parent item data
                val totalAvailableCount = availableCount + paidCount
                // Despite its name, totalAvailableCount is open plus locked. Example: 3 open and 2
                // locked pass (5, 3, 2) with the description on, plain style and purchase flags
                // untouched, giving the partial-free text for 3 of 5 with the plural name. With no
                // supported attachments the parent's description is not written.
                if (totalAvailableCount > 0) {
                    setupItemData(context, navigationItem, navigationItem, this, totalAvailableCount, availableCount, paidCount, true, false, false)
                }
            }

            // Store child items as bundle extra
            navigationItem.extraBundle.putParcelableArrayList(
                EXTRA_WIDGET_CAROUSEL_CARDS,
                items
            )
        }

        /**
         * Serves every category destination and "quizzes". For each top-level category or quiz it
         * gathers the category plus its subcategories, splits them into available and paid, counts
         * content the way the destination requires, builds one card and files it under items or
         * paidItems by whether any of that content is available. It ends by writing totals onto
         * the parent and storing the cards with available ones first.
         */
        private fun createCategoriesCards(context: Context, navigationItem: NavigationItemAsset) {
            Debug.v()
            val startTime = System.currentTimeMillis()

            // Create item content
            val items = mutableListOf<NavigationItemAsset>()
            // Cards whose content is all paid collect here so they can be appended after every
            // available card.
            val paidItems = mutableListOf<NavigationItemAsset>()
            var availableCount = 0
            var paidCount = 0
            AssetHelper.loadCategoryType(context.contentResolver, navigationItem.resourceId)?.apply {
                Debug.v("categoryType: %s", this)

                // Load all top-level categories associated with category type id
                val isSubcategories: Boolean
                // isSubcategories is a val assigned exactly once in each branch, which Kotlin's
                // definite-assignment check needs before its later reads. Only category
                // destinations recurse into subcategories; "quizzes" loads the category type's
                // quizzes and treats each as a category with none; any other destination yields no
                // cards.
                val allCategories = when (navigationItem.navigationDestination) {
                    "scenario_categories",
                    "flashcard_categories",
                    "flashcards",
                    "term_categories",
                    "quiz_categories",
                    "attachment_categories",
                    "topic_categories" -> {
                        isSubcategories = true
                        AssetHelper.loadCategories(context, hashSetOf(id), "0", null, false, false, false)
                    }
                    "quizzes" -> {
                        isSubcategories = false
                        AssetHelper.loadQuizzes(context.contentResolver, this)
                    }
                    else -> {
                        isSubcategories = false
                        ArrayList<CategoryAsset>()
                    }
                }

                // Iterate through all the top-level categories grouping available/paid categories
                for (category in allCategories) {
                    Debug.v("Category: %s", category.name)

                    // Add all subcategories to category array
                    val categoryList = arrayListOf(category)
                    // Both loaders' results are appended after the category itself, so
                    // categoryList.size > 1 exactly when at least one subcategory was found; the
                    // card branches below rely on that test.
                    if (isSubcategories) {
                        if (navigationItem.navigationDestination == "quiz_categories"
                            || navigationItem.navigationDestination == "scenario_categories") {
                            val categoryListResults = AssetHelper.loadCategorySubcategoriesRecursive(context,
                                CategoryInfo(category), true)
                            categoryList.addAll(categoryListResults)
                        } else {
                            val categorySubcategories = AssetHelper.loadCategorySubcategoriesRecursive(context, category.id)
                            categoryList.addAll(categorySubcategories)
                        }
                    }

                    // Check for rate limit
                    RateLimitHelper.checkRateLimit(navigationItem.navigationDestination, categoryList)

                    // Group the category and all subcategories by available/paid
                    val resultsMap = categoryList.groupBy {
                        it.isPurchaseOrderFree(context) || it.isPurchaseOrderPremiumPurchased()
                    }
                    val availableCategoryResults = resultsMap[true] ?: ArrayList()
                    val paidCategoryResults = resultsMap[false] ?: ArrayList()

                    // Ids of available categories only, including the top-level one when it is
                    // available; later attached to flashcards, terminology and attachment cards.
                    val availableResults = ArrayList<Int>().apply {
                        for (categoryResult in availableCategoryResults) {
                            add(categoryResult.id)
                        }
                    }

                    // Get the current category's count and add to the total counts
                    var currentAvailableCount = 0
                    var currentPaidCount = 0
                    // For scenario and quiz categories the counts are subcategories, excluding the
                    // top-level category. Example: a free category with three subcategories, two
                    // free and one paid, gives available [parent, a, b] and paid [c], so
                    // currentAvailableCount = 3 - 1 = 2 and currentPaidCount = 1.
                    when (navigationItem.navigationDestination) {
                        "scenario_categories",
                        "quiz_categories" -> {
                            currentAvailableCount = availableCategoryResults.size - (if (availableCategoryResults.contains(category)) 1 else 0)
                            availableCount += currentAvailableCount
                            currentPaidCount = paidCategoryResults.size - (if (paidCategoryResults.contains(category)) 1 else 0)
                            paidCount += currentPaidCount

                            // Count the free parent category itself when it has no subcategories
                            if (availableCategoryResults.contains(category)
                                && currentAvailableCount == 0
                                && currentPaidCount == 0) {
                                // A leaf adds 1 to the running totals but leaves both current
                                // counts at 0, so currentTotalCount is 0 for it below; the leaf
                                // card branches make up for this by passing a fixed total of 1.
                                availableCount++
                            }

                            // Count the paid parent category itself when it has no subcategories
                            if (paidCategoryResults.contains(category)
                                && currentPaidCount == 0
                                && currentAvailableCount == 0) {
                                paidCount++
                            }
                        }
                        "flashcard_categories",
                        "flashcards",
                        "term_categories",
                        "attachment_categories",
                        "topic_categories" -> {
                            // Here the counts are provider rows (flashcards, topics or supported
                            // attachments) linked to each category group, not numbers of
                            // categories, so a tree with no linked content gets currentTotalCount
                            // 0 and no card.
                            currentAvailableCount = getCategoryFlashcardCounts(context, navigationItem, availableCategoryResults)
                            currentPaidCount = getCategoryFlashcardCounts(context, navigationItem, paidCategoryResults)
                            availableCount += currentAvailableCount
                            paidCount += currentPaidCount
                        }
                        "quizzes" -> {
                            // A quiz has no subcategories, so it sits in exactly one group and its
                            // counts are 1/0 or 0/1.
                            if (availableCategoryResults.contains(category)) {
                                currentAvailableCount = 1

                                availableCount++
                            } else if (paidCategoryResults.contains(category)) {
                                currentPaidCount = 1

                                paidCount++
                            }
                        }
                    }
                    // Stays 0 for scenario and quiz leaves, as explained above, which turns off
                    // their description.
                    val currentTotalCount = currentAvailableCount + currentPaidCount

                    // Create the item's content and add to item content list
                    val item = NavigationItemAsset().apply {
                        // Every card built here copies the parent navigation item's id; the
                        // category or quiz goes in as the bundle asset under the same key the
                        // other builders use.
                        id = navigationItem.id
                        name = category.name
                        extraBundle.putParcelable("key_extra_bundle_asset", category)
                    }

                    when (navigationItem.navigationDestination) {
                        "scenario_categories" -> {
                            // With subcategories, the card reopens scenario_categories on the same
                            // category type, scoped by the category id extra, and shows
                            // subcategory counts. It is filed by whether any subcategory is
                            // available, whatever the top-level category's own state.
                            if (categoryList.size > 1) {
                                item.navigationDestination = "scenario_categories"
                                item.resourceId = navigationItem.resourceId
                                item.extraBundle.putInt("extra_categories_category_id", category.id)

                                val isPurchaseOrderFree = setupItemData(context, item,
                                    navigationItem, this, currentTotalCount,
                                    currentAvailableCount,
                                    currentPaidCount,
                                    isSubcategories && currentTotalCount > 0,
                                    true, true
                                )
                                if (isPurchaseOrderFree) {
                                    items.add(item)
                                } else {
                                    paidItems.add(item)
                                }
                            } else {
                                // A leaf passes a total of 1 with 1 or 0 available; since
                                // currentTotalCount is 0 here, hasSubtext is false and the card
                                // gets no count text, but its purchase flags are still stamped:
                                // both true when available, both false otherwise.
                                item.resourceId = category.id

                                val isPurchaseOrderFree = setupItemData(context, item,
                                    navigationItem, this, 1,
                                    if (availableCategoryResults.contains(category)) 1 else 0,
                                    0, isSubcategories && currentTotalCount > 0,
                                    true, true
                                )
                                if (isPurchaseOrderFree) {
                                    item.navigationDestination = "scenario"
                                    items.add(item)
                                } else {
                                    item.navigationDestination = "upgrade"
                                    item.extraBundle.putString(context.getString(R.string.property_source_type),
                                        context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, category.id))
                                    paidItems.add(item)
                                }
                            }
                        }
                        "quiz_categories" -> {
                            // Same rules as scenario categories, routing to quiz_categories for a
                            // category with subcategories and to "quiz" for an available leaf.
                            if (categoryList.size > 1) {
                                item.navigationDestination = "quiz_categories"
                                item.resourceId = navigationItem.resourceId
                                item.extraBundle.putInt("extra_categories_category_id", category.id)

                                val isPurchaseOrderFree = setupItemData(context, item,
                                    navigationItem, this, currentTotalCount,
                                    currentAvailableCount,
                                    currentPaidCount,
                                    isSubcategories && currentTotalCount > 0,
                                    true, true
                                )
                                if (isPurchaseOrderFree) {
                                    items.add(item)
                                } else {
                                    paidItems.add(item)
                                }
                            } else {
                                item.resourceId = category.id

                                val isPurchaseOrderFree = setupItemData(context, item,
                                    navigationItem, this, 1,
                                    if (availableCategoryResults.contains(category)) 1 else 0,
                                    0,
                                    isSubcategories && currentTotalCount > 0,
                                    true, true
                                )
                                if (isPurchaseOrderFree) {
                                    item.navigationDestination = "quiz"
                                    items.add(item)
                                } else {
                                    item.navigationDestination = "upgrade"
                                    item.extraBundle.putString(context.getString(R.string.property_source_type),
                                        context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, category.id))
                                    paidItems.add(item)
                                }
                            }
                        }
                        "flashcards" -> {
                            // A category whose tree links no flashcards gets no card. An available
                            // card opens flashcards on the parent's category type limited to
                            // availableResults; isSubcategories is true here, so every card shown
                            // gets a count description.
                            if (currentTotalCount > 0) {
                                val isPurchaseOrderFree = setupItemData(context, item,
                                    navigationItem, this, currentTotalCount,
                                    currentAvailableCount,
                                    currentPaidCount,
                                    isSubcategories, true, true
                                )
                                if (isPurchaseOrderFree) {
                                    item.navigationDestination = "flashcards"
                                    item.resourceId = navigationItem.resourceId
                                    item.extraBundle.putIntegerArrayList(EXTRA_WIDGET_CAROUSEL_CATEGORY_IDS, availableResults)
                                    items.add(item)
                                } else {
                                    item.navigationDestination = "upgrade"
                                    item.extraBundle.putString(context.getString(R.string.property_source_type),
                                        context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, category.id))
                                    paidItems.add(item)
                                }
                            }
                        }
                        "flashcard_categories",
                        "term_categories",
                        "attachment_categories",
                        "topic_categories" -> {
                            // Set up parent category information
                            if (currentTotalCount > 0) {
                                // Set up destination data depending on the discovered category details
                                val isPurchaseOrderFree = setupItemData(context, item,
                                    navigationItem, this, currentTotalCount,
                                    currentAvailableCount,
                                    currentPaidCount,
                                    isSubcategories, true, true
                                )
                                // With subcategories, the card reopens the same destination one
                                // level down; topic categories read their category id under
                                // "extra_search_category_id", the other kinds under
                                // "extra_categories_category_id".
                                if (categoryList.size > 1) {
                                    item.navigationDestination = navigationItem.navigationDestination
                                    item.resourceId = navigationItem.resourceId
                                    if (navigationItem.navigationDestination == "topic_categories") {
                                        item.extraBundle.putInt("extra_search_category_id", category.id)
                                    } else {
                                        item.extraBundle.putInt("extra_categories_category_id", category.id)
                                    }
                                } else {
                                    // For topic categories a leaf is routed as if available even
                                    // when no topic in it is; the override changes only the route,
                                    // while filing into items or paidItems still follows
                                    // isPurchaseOrderFree.
                                    val cardOverrideIsPurchaseOrderFree = navigationItem.navigationDestination == "topic_categories"

                                    if (isPurchaseOrderFree || cardOverrideIsPurchaseOrderFree) {
                                        when (navigationItem.navigationDestination) {
                                            "flashcard_categories" -> {
                                                item.navigationDestination = "flashcards"
                                                item.extraBundle.putIntegerArrayList(EXTRA_WIDGET_CAROUSEL_CATEGORY_IDS, availableResults)
                                            }
                                            "term_categories" -> {
                                                item.navigationDestination = "terminology"
                                                item.extraBundle.putIntegerArrayList(EXTRA_WIDGET_CAROUSEL_CATEGORY_IDS, availableResults)
                                            }
                                            "attachment_categories" -> {
                                                item.navigationDestination = "attachments"
                                                item.extraBundle.putIntegerArrayList("extra_attachments_category_ids", availableResults)
                                            }
                                            "topic_categories" -> {
                                                item.navigationDestination = "topics"
                                                item.extraBundle.putInt("extra_search_category_id", category.id)

                                                // The single-topic shortcut runs only when the
                                                // category links exactly one topic. If it is
                                                // available, a loaded list of any size other than
                                                // one falls back to an empty TopicAsset, whose own
                                                // flags then decide between "topic" and keeping
                                                // "topics". If the one topic is paid, the card goes
                                                // to "upgrade".
                                                if (currentTotalCount == 1) {
                                                    if (currentAvailableCount == 1) {
                                                        val topic = AssetHelper.loadTopicsForCategoryId(context, category.id).takeIf {
                                                            it.size == 1
                                                        }?.first() ?: TopicAsset()

                                                        if (topic.isPurchaseOrderFree(context) || topic.isPurchaseOrderPremiumPurchased()) {
                                                            item.navigationDestination = "topic"
                                                            item.extraBundle.putParcelable("key_extra_bundle_asset", topic)
                                                        }
                                                    } else {
                                                        item.navigationDestination = "upgrade"
                                                        item.extraBundle.putString(context.getString(R.string.property_source_type),
                                                            context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, category.id))
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // A locked leaf of flashcard, term or attachment
                                        // categories also records which destination it would
                                        // unlock and how many items it holds.
                                        item.navigationDestination = "upgrade"

                                        item.extraBundle.apply {
                                            putString(context.getString(R.string.property_destination_type), navigationItem.navigationDestination)
                                            putInt(context.getString(R.string.property_item_count), currentTotalCount)
                                            putString(context.getString(R.string.property_source_type),
                                                context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, category.id))
                                        }
                                    }
                                }

                                // Filing uses isPurchaseOrderFree alone, so a topic leaf with only
                                // paid topics can route to "topics" yet sit among the paid cards.
                                if (isPurchaseOrderFree) {
                                    items.add(item)
                                } else {
                                    paidItems.add(item)
                                }
                            }
                        }
                        "quizzes" -> {
                            // Always true for a quiz, since it lands in one group; an available
                            // quiz opens "quiz" by its own id.
                            if (currentTotalCount > 0) {
                                val isPurchaseOrderFree = setupItemData(context, item,
                                    navigationItem, this, currentTotalCount,
                                    currentAvailableCount,
                                    currentPaidCount,
                                    isSubcategories, true, true
                                )
                                if (isPurchaseOrderFree) {
                                    item.navigationDestination = "quiz"
                                    item.resourceId = category.id
                                    items.add(item)
                                } else {
                                    item.navigationDestination = "upgrade"
                                    item.extraBundle.putString(context.getString(R.string.property_source_type),
                                        context.getString(R.string.property_upgrade_screen_source_home_screen_category_item_x, category.id))
                                    paidItems.add(item)
                                }
                            }
                        }
                    }
                }

                // Update parent item data
                val totalAvailableCount = availableCount + paidCount
                // Sums over all top-level categories, e.g. 5 available and 2 paid pass (7, 5, 2).
                // hasSubtext follows isSubcategories, so a "quizzes" parent gets no description,
                // and updatePurchaseState false leaves the parent's own flags alone.
                if (totalAvailableCount > 0) {
                    setupItemData(
                        context, navigationItem, navigationItem, this,
                        totalAvailableCount, availableCount, paidCount,
                        isSubcategories, false, false
                    )
                }
            }

            // Combine available and paid items
            val allItems = items + paidItems

            // Ensure consistent dashboard names if any
            for (item in allItems) {
                // Runs even when the category type was not found, in which case the list is empty
                // and nothing is copied.
                Utils.copyDashboardNameBundleExtra(widgetNavigationItemAsset, item)
            }

            // Store child items as bundle extra
            navigationItem.extraBundle.putParcelableArrayList(
                EXTRA_WIDGET_CAROUSEL_CARDS,
                allItems as ArrayList<NavigationItemAsset>
            )

            // The logged time covers every provider query made for this one parent item.
            Debug.v("Loading time: %dms", System.currentTimeMillis() - startTime)
        }

        /**
         * Children are stored navigation items of the group named by resourceId, loaded with the
         * hidden ids excluded. Unlike the other builders it counts nothing and sets no description
         * on the parent; it only reroutes each locked child to "upgrade", replacing its stored
         * destination, with a source string naming the child's id.
         */
        private fun createNavigationGroupCards(context: Context, navigationItem: NavigationItemAsset) {
            val hiddenItemIds = Utils.getHiddenNavItemIdsTieredUsers(context)

            // Load data
            val childItems = AssetHelper.loadNavigationItemsByGroupIdWithOwnership(context, navigationItem.resourceId, hiddenItemIds)

            // Ensure consistent dashboard names
            for (childItem in childItems) {
                Utils.copyDashboardNameBundleExtra(widgetNavigationItemAsset, childItem)

                // Checks each child's own stored flags; open children keep their loaded
                // destination unchanged.
                if (!childItem.isPurchaseOrderFree(context) && !childItem.isPurchaseOrderPremiumPurchased()) {
                    childItem.navigationDestination = "upgrade"
                    childItem.extraBundle.putString(context.getString(R.string.property_source_type),
                        context.getString(R.string.property_upgrade_screen_source_home_screen_navigation_item_x, childItem.id))
                }
            }

            // Store child items as bundle extra
            navigationItem.extraBundle.putParcelableArrayList(
                EXTRA_WIDGET_CAROUSEL_CARDS,
                childItems
            )
        }

        /**
         * Mirrors createAttachmentCards for the topics of the category type, without a media
         * filter and without setting resourceId: an open card reaches its topic through the bundle
         * asset, a locked one goes to "upgrade" with the topic id in its source string. The parent
         * gets a count description only when at least one topic exists.
         */
        private fun createTopicsCards(context: Context, navigationItem: NavigationItemAsset) {
            val resolver = context.contentResolver

            // Create item content
            val items = ArrayList<NavigationItemAsset>()
            var availableCount = 0
            var paidCount = 0

            AssetHelper.loadCategoryType(resolver, navigationItem.resourceId)?.apply {
                Debug.v("categoryType: %s", this)

                val topics = AssetHelper.loadTopicsForCategoryTypeId(context, id)

                for (topic in topics) {
                    val item = NavigationItemAsset().apply {
                        name = topic.title
                        setPurchaseOrderFree(topic.isPurchaseOrderFree(context))
                        setPurchaseOrderPremiumPurchased(topic.isPurchaseOrderPremiumPurchased())
                    }

                    if (!item.isPurchaseOrderFree(context) && !item.isPurchaseOrderPremiumPurchased()) {
                        item.navigationDestination = "upgrade"
                        item.extraBundle.putString(context.getString(R.string.property_source_type),
                            context.getString(R.string.property_upgrade_screen_source_home_screen_topic_x, topic.id))

                        paidCount++
                    } else {
                        item.navigationDestination = "topic"
                        item.extraBundle.putParcelable("key_extra_bundle_asset", topic)

                        availableCount++
                    }

                    items.add(item)
                }

                // Update parent item data
                val totalAvailableCount = availableCount + paidCount
                if (totalAvailableCount > 0) {
                    setupItemData(context, navigationItem, navigationItem, this, totalAvailableCount, availableCount, paidCount, true, false, false)
                }
            }

            // Store child items as bundle extra
            navigationItem.extraBundle.putParcelableArrayList(
                EXTRA_WIDGET_CAROUSEL_CARDS,
                items
            )
        }

        /**
         * Counts provider rows linked to the given categories: one parameterized IN clause per
         * batch from Utils.split with 50, summing each batch's count. The column is "category_id"
         * for attachment and topic categories and "categories.id" otherwise. Example: ids 4, 7 and
         * 9 in one batch give "categories.id IN(?,?,?)" with arguments "4", "7", "9".
         */
        private fun getCategoryFlashcardCounts(context: Context, navigationItem: NavigationItemAsset, categories: List<CategoryAsset>): Int {
            val key = if (navigationItem.navigationDestination == "attachment_categories"
                || navigationItem.navigationDestination == "topic_categories") {
                "category_id"
            } else {
                "categories.id"
            }
            var count = 0

            val batches = Utils.split(categories, 50)
            for (batch in batches) {
                val selectionArgs = ArrayList<String>(batch.size)
                val selection = buildString {
                    append(key).append(" IN(")
                    batch.forEachIndexed { index, category ->
                        append(if (index == 0) "?" else ",?")
                        selectionArgs.add(category.id.toString())
                    }
                    append(")")
                }

                count += getFlashcardCount(context, navigationItem, selection, selectionArgs.toTypedArray())
            }

            Debug.v("count: %d", count)

            return count
        }

        /**
         * Counts rows of the attachments, topics or flashcards product-association URI, chosen by
         * the parent's destination, with a count(*) projection read from the first column.
         */
        private fun getFlashcardCount(context: Context, navigationItem: NavigationItemAsset, selection: String, selectionArgs: Array<String>): Int {
            var flashcardCount = 0
            var newSelection = selection

            // For attachment categories the supported-media condition from MediaHelper is joined
            // after the IN clause with AND, so only supported attachments are counted.
            val uri: Uri = if (navigationItem.navigationDestination == "attachment_categories") {
                newSelection = buildString {
                    append(newSelection)
                    append(" AND ")
                    append(MediaHelper.getCategoriesSupportedAttachmentsQuerySelection())
                }

                DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS
            } else if (navigationItem.navigationDestination == "topic_categories") {
                DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS
            } else {
                DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS
            }

            // A null cursor or an empty result leaves the count at 0; use closes the cursor even
            // if reading throws.
            context.contentResolver.query(
                uri,
                arrayOf("count(*) AS count"),
                newSelection,
                selectionArgs,
                null
            )?.use {
                if (it.moveToFirst()) {
                    flashcardCount = it.getInt(0)
                }
            }

            return flashcardCount
        }

        /**
         * Writes the count description and, when asked, purchase flags onto item, naming the
         * content with the category type's singular and plural names. It returns true when
         * availableCount > 0, whether or not any flags were written, and every caller uses that to
         * decide routing or filing.
         */
        private fun setupItemData(
            context: Context, item: NavigationItemAsset,
            parent: NavigationItemAsset,
            categoryType: CategoryTypeAsset,
            totalCount: Int, availableCount: Int,
            paidCount: Int, hasSubtext: Boolean,
            statusBold: Boolean, updatePurchaseState: Boolean
        ): Boolean {
            var singular: CharSequence? = categoryType.displayNameSingular
            var plural: CharSequence? = categoryType.displayNamePlural
            // Both names are replaced together when either is null or empty, so a type with only a
            // singular name still gets the fallback pair chosen by the parent's destination.
            if (singular.isNullOrEmpty() || plural.isNullOrEmpty()) {
                if (parent.navigationDestination == "quiz_categories"
                    || parent.navigationDestination == "quizzes") {
                    singular = context.getString(R.string.quiz)
                    plural = context.getString(R.string.quizzes)
                } else if (parent.navigationDestination == "scenario_categories") {
                    singular = context.getString(R.string.scenario)
                    plural = context.getString(R.string.scenarios)
                } else if (parent.navigationDestination == "flashcard_categories"
                    || parent.navigationDestination == "flashcards"
                    || parent.navigationDestination == "term_categories") {
                    singular = context.getString(R.string.question)
                    plural = context.getString(R.string.questions)
                } else {
                    singular = context.getString(R.string.item)
                    plural = context.getString(R.string.items)
                }
            }
            // Any available content makes the result true, even when paid content is also present.
            val isPurchaseOrderFree = availableCount > 0

            if (hasSubtext) {
                // Examples: total 3 with 0 available gives the status text with 3 and the plural;
                // 1 available with 0 paid gives it with 1 and the singular; 2 available out of 5
                // gives the partial-free text with 2, 5 and the plural, the noun following the
                // total. A total of 0 stores null.
                val subtext = if (availableCount == 0 && totalCount > 0) {
                    context.getString(
                        if (statusBold) R.string.category_status_bold else R.string.category_status,
                        totalCount,
                        if (totalCount == 1) singular else plural
                    )
                } else if (paidCount == 0 && availableCount > 0) {
                    context.getString(
                        if (statusBold) R.string.category_status_bold else R.string.category_status,
                        availableCount,
                        if (availableCount == 1) singular else plural
                    )
                } else if (totalCount > 0) {
                    context.getString(
                        if (statusBold) R.string.category_status_partial_free_bold else R.string.category_status_partial_free,
                        availableCount,
                        totalCount,
                        if (totalCount == 1) singular else plural
                    )
                } else {
                    null
                }

                item.extraBundle.putString(EXTRA_WIDGET_CAROUSEL_DESCRIPTION, subtext)
            }

            // Both flags get the same value: any available content marks the item free and
            // premium-purchased, none marks it neither. A total of 0 leaves the flags as they
            // were.
            if (updatePurchaseState && totalCount > 0) {
                item.apply {
                    setPurchaseOrderFree(isPurchaseOrderFree)
                    setPurchaseOrderPremiumPurchased(isPurchaseOrderFree)
                }
            }

            Debug.v("subtext: %s", item.extraBundle.getString(EXTRA_WIDGET_CAROUSEL_DESCRIPTION))
            return isPurchaseOrderFree
        }

        @Suppress("RedundantNullableReturnType")
        override suspend fun getData(context: Context): Data? {
            val data = super.getData(context)!!

            // Create carousel card content for each navigation item
            for (card in data.navigationItems) {
                when (card.navigationDestination) {
                    "scenario_categories",
                    "flashcard_categories",
                    "flashcards",
                    "term_categories",
                    "quiz_categories",
                    "attachment_categories",
                    "quizzes",
                    "topic_categories" -> createCategoriesCards(context, card)
                    "navigation_group" -> createNavigationGroupCards(context, card)
                    "attachments" -> createAttachmentCards(context, card)
                    "topics" -> createTopicsCards(context, card)
                }
            }

            return data
        }
    }
}
