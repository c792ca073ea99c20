/*
 * Builds the category list for a navigation screen and attaches progress, quiz and item-count
 * totals to each category and to a shared CategoryInfoHolder. The view model's loadData copies the
 * screen's asset and options into RepositoryImpl, and getData then runs setup, loadCategoryData
 * and loadData in that order. setup sets the mode flags and the status lookups that every later
 * step reads. loadData sorts the list, then walks it while remembering the latest
 * ParentCategoryInfo, so each plain category adds its totals to itself, to the holder and to that
 * parent. The companion builds the factory and the SQL selections and counts used by these
 * queries.
 */
package com.qualadex.android.viewmodel

import android.content.Context
import android.net.Uri
import android.os.Parcelable
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.MutableCreationExtras
import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.MediaHelper
import com.qualadex.android.RateLimitHelper
import com.qualadex.android.UiHelper
import com.qualadex.android.model.CategoriesSection
import com.qualadex.android.model.CategoryInfo
import com.qualadex.android.model.CategoryInfoHolder
import com.qualadex.android.model.CategoryStatus
import com.qualadex.android.model.FlashcardState
import com.qualadex.android.model.FlashcardStatus
import com.qualadex.android.model.NavigationDestination
import com.qualadex.android.model.NavigationItemAsset
import com.qualadex.android.model.ParentCategoryInfo
import com.qualadex.android.provider.DatabaseContract
import com.qualadex.android.provider.DatabaseContractHelper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.parcelize.Parcelize
import kotlin.jvm.JvmStatic

class CategoriesViewModel constructor(
    override val repository: Repository<CategoryInfoHolder>?,
    override val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : BaseViewModel<CategoryInfoHolder>() {
    /**
     * Stores the screen's options on the repository before onLoadData runs, because getData reads
     * these fields and the lateinit ones throw if they were never set.
     */
    fun loadData(context: Context, navigationItemAsset: NavigationItemAsset, includeParentCategory: Boolean, vararg supportedDestinations: String) {
        (repository as RepositoryImpl).let {
            it.navigationItemAsset = navigationItemAsset
            it.includeParentCategory = includeParentCategory
            it.supportedDestinations = supportedDestinations
            onLoadData(context)
        }
    }

    /**
     * Holds the loading options and mode flags for one screen; its getData returns a new holder on
     * each call but keeps the flags on this instance.
     */
    @Parcelize
    class RepositoryImpl : Repository<CategoryInfoHolder>, Parcelable {
        /**
         * Per-category counters filled by updateFilterStats. The saved* colour counts are a subset
         * of saved, and correct and incorrect are counted apart from the colours.
         */
        class StatsHolder {
            var incorrect: Int = 0
            var correct: Int = 0
            var red: Int = 0
            var yellow: Int = 0
            var green: Int = 0
            var saved: Int = 0
            var savedRed: Int = 0
            var savedYellow: Int = 0
            var savedGreen: Int = 0
        }

        /**
         * Its extraBundle, resourceId and navigationDestination decide which categories load and
         * which mode flags setup sets.
         */
        lateinit var navigationItemAsset: NavigationItemAsset
        var includeParentCategory: Boolean = false
        /**
         * Used only when the asset has no resourceId and the destination is not progress_grouping;
         * the resource ids of these navigation items form one combined set.
         */
        lateinit var supportedDestinations: Array<out String>
        /**
         * These flags start false and setup turns some of them on from the destination.
         * getQuizStats or myProgress also loads quiz state with each category.
         */
        private var singleCategory: Boolean = false
        private var myProgress: Boolean = false
        private var getFilterStats: Boolean = false
        private var getQuizStats: Boolean = false
        /**
         * Assigned in setup; setQuizStatsForCategoryInfo and updateFilterStats read them, so they
         * must not run before setup.
         */
        private lateinit var categoryStatus: CategoryStatus
        private lateinit var flashcardStatus: FlashcardStatus
        /**
         * Table whose rows are counted for each category; setup switches it to attachments or
         * learning modules for those destinations.
         */
        private var modelUri: Uri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS
        /**
         * Flashcard states are always read from the flashcards table, whatever modelUri is.
         */
        private val stateUri: Uri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS

        /**
         * Fills list with the categories to show. It first collects resource-id sets, then calls
         * loadCategories once per set, all filtered by the category id from the asset's extras.
         */
        private fun loadCategoryData(context: Context, list: ArrayList<CategoryInfo>) {
            Debug.v()
            // Bundle.getInt gives 0 when the extra is absent.
            val categoryId = navigationItemAsset.extraBundle.getInt(EXTRA_CATEGORIES_CATEGORY_ID)
            val categoryIdValue = categoryId.toString()
            // Each set leads to one loadCategories call, so a grouping with three types makes
            // three calls, while the supported-destination branch makes one call for all its ids.
            val resourceSet = ArrayList<HashSet<Int>>()
            if (navigationItemAsset.navigationDestination == "progress_grouping") {
                AssetHelper.loadGroupingCategoryTypeAssets(context, navigationItemAsset.resourceId).forEach {
                    resourceSet += hashSetOf(it.id)
                }
            } else if (navigationItemAsset.resourceId != 0) {
                resourceSet += hashSetOf(navigationItemAsset.resourceId)
            } else if (supportedDestinations.isNotEmpty()) {
                val resources = HashSet<Int>()
                AssetHelper.loadNavigationItems(context, *supportedDestinations).forEach {
                    resources += it.resourceId
                }
                resourceSet += resources
            }
            // The category itself goes first; as a ParentCategoryInfo it later collects its
            // children's totals in loadData.
            if (singleCategory || includeParentCategory) {
                CategoryInfo(AssetHelper.loadCategory(context, categoryId, false, getQuizStats || myProgress)).let {
                    if (includeParentCategory) ParentCategoryInfo(it) else it
                }.let {
                    list += it
                }
            }
            resourceSet.forEach {
                list.addAll(AssetHelper.loadCategories(context, it, categoryIdValue, null, getQuizStats || myProgress, false, false))
            }
            // Runs after all categories are added, so the check sees the full list for this
            // destination.
            RateLimitHelper.checkRateLimit(navigationItemAsset.navigationDestination, list)
        }

        /**
         * Computes one category's stats. It builds SQL selections over the category and its
         * subcategories twice, once for every id and once for free or purchased ids only. It then
         * adds the loaded flashcard states and item counts to the holder, the category and, when
         * not null, the parent.
         */
        private fun loadCategoryInfoData(context: Context, holder: CategoryInfoHolder, parent: CategoryInfo?, category: CategoryInfo) {
            Debug.v("subcategory (title: %s, size: %d)", category.name, category.subcategoryInfos.size)
            // A leaf category counts once as its own quiz; otherwise each subcategory counts once
            // and the category gets the free totals.
            if (getQuizStats) {
                if (category.subcategoryInfos.isEmpty()) {
                    setQuizStatsForCategoryInfo(context, holder, category, category)
                } else {
                    category.subcategoryInfos.forEach {
                        setQuizStatsForCategoryInfo(context, holder, category, it)
                    }
                }
            }
            val filterPurchasedSelections: MutableList<String> = ArrayList()
            val filterIncludedSelections: MutableList<String> = ArrayList()
            // Splits subcategory ids into groups of 70 so each IN clause stays short. For 150
            // subcategories this gives groups of 70, 70 and 10, so each list has four selections,
            // one for the category itself plus three.
            val subcategories = category.subcategoryInfos.chunked(70)
            filterPurchasedSelections += buildCategoryInfoSelection(context, category, null, navigationItemAsset.navigationDestination, true)
            subcategories.forEach {
                filterPurchasedSelections += buildCategoryInfoSelection(context, null, it, navigationItemAsset.navigationDestination, true)
            }
            filterIncludedSelections += buildCategoryInfoSelection(context, category, null, navigationItemAsset.navigationDestination, false)
            subcategories.forEach {
                filterIncludedSelections += buildCategoryInfoSelection(context, null, it, navigationItemAsset.navigationDestination, false)
            }

            var redFilterStats = 0
            var yellowFilterStats = 0
            var greenFilterStats = 0
            var savedFilterStats = 0
            var answeredTotal = 0
            var answeredPurchased = 0
            // Without any of these flags no states load, answered stays 0 and every counted item
            // is reported as unanswered.
            if (getFilterStats || myProgress || getQuizStats) {
                // Additional information for flashcards such as saved, red, yellow, green, and time.
                val filterIncludedStatesStatsHolder = StatsHolder()
                val states = ArrayList<FlashcardState>()
                filterIncludedSelections.forEach { selection ->
                    states += loadStates(context, selection)
                }
                states.forEach {
                    updateFilterStats(filterIncludedStatesStatsHolder, it)
                    holder.allTime += it.timeInSeconds
                    category.time += it.timeInSeconds
                }
                // Only red, yellow and green count as answered; states with no status id or
                // another status id are ignored here.
                filterIncludedStatesStatsHolder.let {
                    answeredTotal = it.red + it.yellow + it.green

                    holder.allIncorrectTotal += it.incorrect
                    holder.allCorrectTotal += it.correct
                    holder.allRedTotal += it.red
                    holder.allYellowTotal += it.yellow
                    holder.allGreenTotal += it.green
                    holder.allSavedTotal += it.saved

                    category.incorrect += it.incorrect
                    category.correct += it.correct
                    category.red += it.red
                    category.yellow += it.yellow
                    category.green += it.green
                    category.saved += it.saved
                    category.savedRed += it.savedRed
                    category.savedYellow += it.savedYellow
                    category.savedGreen += it.savedGreen

                    // Here parent is the latest ParentCategoryInfo before this category in the
                    // sorted list; it collects the same totals so it shows the sum of its
                    // children.
                    parent?.let { parent ->
                        parent.incorrect += it.incorrect
                        parent.correct += it.correct
                        parent.red += it.red
                        parent.yellow += it.yellow
                        parent.green += it.green
                        parent.saved += it.saved
                        parent.savedRed += it.savedRed
                        parent.savedYellow += it.savedYellow
                        parent.savedGreen += it.savedGreen
                    }
                }

                // The purchased totals are computed only for flashcard, term and progress
                // destinations, which set getFilterStats.
                if (getFilterStats) {
                    // Additional information for flashcards such as saved, red, yellow, and green.
                    val filterPurchasedStatesStatsHolder = StatsHolder()
                    val filterPurchasedStates = ArrayList<FlashcardState>()
                    filterPurchasedSelections.forEach { selection ->
                        filterPurchasedStates += loadStates(context, selection)
                    }
                    filterPurchasedStates.forEach {
                        updateFilterStats(filterPurchasedStatesStatsHolder, it)
                    }

                    redFilterStats = filterPurchasedStatesStatsHolder.red
                    yellowFilterStats = filterPurchasedStatesStatsHolder.yellow
                    greenFilterStats = filterPurchasedStatesStatsHolder.green
                    savedFilterStats = filterPurchasedStatesStatsHolder.saved
                    answeredPurchased = redFilterStats + yellowFilterStats + greenFilterStats

                    holder.allRedPurchased += redFilterStats
                    holder.allYellowPurchased += yellowFilterStats
                    holder.allGreenPurchased += greenFilterStats
                    holder.allSavedPurchased += savedFilterStats

                    category.redPurchased += redFilterStats
                    category.yellowPurchased += yellowFilterStats
                    category.greenPurchased += greenFilterStats
                    category.savedPurchased += savedFilterStats

                    parent?.let { parent ->
                        parent.redPurchased += redFilterStats
                        parent.yellowPurchased += yellowFilterStats
                        parent.greenPurchased += greenFilterStats
                        parent.savedPurchased += savedFilterStats
                    }
                }
            }

            // Counts rows of modelUri that match each selection, summed over all chunks.
            val purchasedCategoryInfoCount = filterPurchasedSelections.sumOf {
                getCategoryItemCount(context, modelUri, it)
            }

            val totalCategoryInfoCount = filterIncludedSelections.sumOf {
                getCategoryItemCount(context, modelUri, it)
            }

            // For example 40 items in scope with 10 red, 5 yellow and 3 green states give 18
            // answered and 22 unanswered.
            val unansweredPurchased = purchasedCategoryInfoCount - answeredPurchased
            val unansweredTotal = totalCategoryInfoCount - answeredTotal

            holder.allUnansweredPurchased += unansweredPurchased
            holder.allUnansweredTotal += unansweredTotal
            category.unansweredPurchased += unansweredPurchased
            category.unansweredTotal += unansweredTotal
            parent?.let { parent ->
                parent.unansweredPurchased += unansweredPurchased
                parent.unansweredTotal += unansweredTotal
            }
        }

        /**
         * First pass loads each category's subcategory tree and works out streaks; second pass,
         * after sorting, computes stats row by row.
         */
        private fun loadData(context: Context, holder: CategoryInfoHolder) {
            Debug.v()
            holder.categoryInfoList.forEach {
                Debug.v("Loading category info: %s", it)
                // Starts from the category's own stored streak and raises it to the highest streak
                // among its subcategories.
                it.longestStreak = it.category_state_longest_streak
                it.subcategoryInfos = AssetHelper.loadCategorySubcategoriesRecursive(context, it, getQuizStats)
                RateLimitHelper.checkRateLimit(navigationItemAsset.navigationDestination, it.subcategoryInfos)
                it.subcategoryInfos.forEach { subcategoryInfo ->
                    Debug.v("Adding subcategory (id: %d, name: %s)", subcategoryInfo.id, subcategoryInfo.name)
                    if (it.longestStreak < subcategoryInfo.category_state_longest_streak) {
                        it.longestStreak = subcategoryInfo.category_state_longest_streak
                    }
                }
                // When quiz state is loaded it overwrites the stored fields, and its longestStreak
                // replaces the subcategory maximum found above.
                if (getQuizStats || myProgress) {
                    it.categoryState?.let { state ->
                        it.category_state_status_id = state.categoryStatusId
                        it.category_state_longest_streak = state.longestStreak
                        it.category_state_number = state.number
                        it.longestStreak = state.longestStreak
                    }
                }
                if (holder.allLongestStreak < it.longestStreak) {
                    holder.allLongestStreak = it.longestStreak
                }
            }
            // Sorting must run before the second pass, because parent tracking depends on list
            // order.
            UiHelper.sortCategoryInfos(context, holder.categoryInfoList, includeParentCategory, false)
            // Stays null for rows before the first ParentCategoryInfo, so those rows add only to
            // themselves and the holder.
            var parent: CategoryInfo? = null
            holder.categoryInfoList.forEach { categoryInfoOrCategoriesSection ->
                when (categoryInfoOrCategoriesSection) {
                    is ParentCategoryInfo -> parent = categoryInfoOrCategoriesSection
                    is CategoriesSection -> {} // Do nothing
                    else -> loadCategoryInfoData(context, holder, parent, categoryInfoOrCategoriesSection)
                }
            }
        }

        /**
         * A blank selection skips the query; a null cursor also gives an empty list. The cursor is
         * closed by use.
         */
        private fun loadStates(context: Context, selection: String): ArrayList<FlashcardState> {
            val states = ArrayList<FlashcardState>()
            if (selection.isNotBlank()) {
                context.contentResolver.query(stateUri, FlashcardState.PROJECTION_BOOKMARKS, selection, null, null)?.use { cursor ->
                    while (cursor.moveToNext()) {
                        states += FlashcardState(cursor)
                    }
                }
            }
            return states
        }

        /**
         * Adds one quiz to the holder and to parent, where parent is the enclosing category, or
         * the quiz itself when it has no subcategories.
         */
        private fun setQuizStatsForCategoryInfo(
            context: Context,
            holder: CategoryInfoHolder,
            parent: CategoryInfo,
            category: CategoryInfo,
        ) {
            holder.quizTotal++
            parent.quizTotal++

            if (category.isPurchaseOrderFree(context) || category.isPurchaseOrderPremiumPurchased()) {
                parent.quizFreeTotal++
            }

            // Completed quizzes are counted only on the holder, never on the category.
            if (category.category_state_status_id == categoryStatus.completed) {
                holder.quizCompleted++
            }
        }

        /**
         * Returns an empty holder and sets the status lookups and mode flags; destinations not
         * listed set no flag and keep the flashcards modelUri.
         */
        private fun setup(context: Context): CategoryInfoHolder {
            Debug.v()
            val holder = CategoryInfoHolder()
            flashcardStatus = FlashcardStatus.getInstance(context)
            categoryStatus = CategoryStatus.getInstance(context)
            when (navigationItemAsset.navigationDestination) {
                "scenario_categories",
                "quiz_categories",
                "quizzes" -> {
                    getQuizStats = true
                }
                "term_categories",
                "flashcard_categories",
                "terminology",
                "flashcards" -> {
                    getFilterStats = true
                }
                "attachment_categories" -> {
                    modelUri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS
                }
                "learning_module_categories" -> {
                    modelUri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_LEARNING_MODULES
                }
                "progress" -> {
                    myProgress = true
                    getFilterStats = true
                }
                "internal_quiz_review" -> {
                    singleCategory = true
                    getQuizStats = true
                }
                "progress_grouping" -> {
                    myProgress = true
                    getFilterStats = true
                }
            }
            return holder
        }

        /**
         * Each state adds to at most one colour; bookmarked states also add to saved and to that
         * colour's saved count.
         */
        private fun updateFilterStats(holder: StatsHolder, state: FlashcardState) {
            if (state.bookmarked) {
                holder.saved++
            }
            if (state.flashcardStatusId == flashcardStatus.red) {
                holder.red++
                if (state.bookmarked) {
                    holder.savedRed++
                }
            } else if (state.flashcardStatusId == flashcardStatus.yellow) {
                holder.yellow++
                if (state.bookmarked) {
                    holder.savedYellow++
                }
            } else if (state.flashcardStatusId == flashcardStatus.green) {
                holder.green++
                if (state.bookmarked) {
                    holder.savedGreen++
                }
            }

            // correct is nullable, so a state with no answer adds to neither count.
            if (state.correct == true) {
                holder.correct++
            } else if (state.correct == false) {
                holder.incorrect++
            }
        }

        /**
         * The order matters: setup sets flags and statuses, loadCategoryData fills the list, and
         * loadData then uses both.
         */
        override suspend fun getData(context: Context): CategoryInfoHolder? {
            val startTime = System.currentTimeMillis()
            val holder = setup(context)
            loadCategoryData(context, holder.categoryInfoList)
            Debug.v("Loading category time: %dms", System.currentTimeMillis() - startTime)
            loadData(context, holder)
            Debug.v("Total loading time: %dms", System.currentTimeMillis() - startTime)
            return holder
        }
    }

    companion object {
        const val EXTRA_CATEGORIES_CATEGORY_ID = "extra_categories_category_id"

        /**
         * Key used to pass the RepositoryImpl into the factory through CreationExtras.
         */
        private val CREATIONS_EXTRA_REPOSITORY = object : CreationExtras.Key<RepositoryImpl> {}

        /**
         * The initializer reads the repository from the extras; without creationExtras the lookup
         * is null and the view model gets no repository.
         */
        @JvmStatic
        val Factory: ViewModelProvider.Factory = InitializerViewModelFactoryBuilder().apply {
            addInitializer(CategoriesViewModel::class) {
                CategoriesViewModel(this[CREATIONS_EXTRA_REPOSITORY])
            }
        }.build()

        /**
         * Pairs with Factory: pass these extras when requesting the view model so its repository
         * is set.
         */
        @JvmStatic
        fun creationExtras(repository: RepositoryImpl): CreationExtras = MutableCreationExtras().apply {
            set(CREATIONS_EXTRA_REPOSITORY, repository)
        }

        /**
         * Returns the number of rows of uri matching selection, counting the matching id column
         * for known tables and count(*) for others; a null cursor or no row gives 0.
         */
        @JvmStatic
        fun getCategoryItemCount(context: Context, uri: Uri, selection: String?): Int {
            val field = when (uri) {
                DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS -> DatabaseContractHelper.formatQueryDistinctParameter("flashcards.id")
                DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS -> DatabaseContractHelper.formatQueryDistinctParameter("topics.id")
                DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS -> DatabaseContractHelper.formatQueryDistinctParameter("attachments.id")
                DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_LEARNING_MODULES -> DatabaseContractHelper.formatQueryDistinctParameter("learning_modules.id")
                else -> "*"
            }
            // The projection is a single aggregate column, so the result is read from index 0 of
            // the first row.
            return context.contentResolver.query(uri, arrayOf("count($field) AS count"), selection, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getInt(0)
                } else {
                    0
                }
            } ?: 0
        }

        /**
         * Builds a categories.id IN(...) clause from the category and subcategory ids; with
         * filterByPurchased only free or premium-purchased ids are kept. For ids 3, 8 and 12 the
         * result is categories.id IN(3,8,12).
         */
        @JvmStatic
        fun buildCategoryInfoSelection(
            context: Context,
            category: CategoryInfo?,
            subcategories: List<CategoryInfo>?,
            destination: String,
            filterByPurchased: Boolean,
        ): String {
            val ids = ArrayList<Int>()
            category?.let { categoryValue ->
                categoryValue.takeIf {
                    !filterByPurchased || categoryValue.isPurchaseOrderFree(context) || categoryValue.isPurchaseOrderPremiumPurchased()
                }?.id?.let { ids += it }
            }
            subcategories?.forEach { subcategory ->
                subcategory.takeIf {
                    !filterByPurchased || subcategory.isPurchaseOrderFree(context) || subcategory.isPurchaseOrderPremiumPurchased()
                }?.id?.let { ids += it }
            }
            val builder = StringBuilder()
            builder.append("categories")
            builder.append(".")
            builder.append("id")
            builder.append(" IN(")
            // The comma is skipped for any id equal to the last id in the list.
            ids.forEach { id ->
                builder.append("$id")
                if (id != ids.last()) {
                    builder.append(",")
                }
            }
            builder.append(")")
            // For attachment destinations the IN clause is joined by AND with the
            // supported-attachments selection from MediaHelper.
            if (NavigationDestination.isAttachment(destination)) {
                builder.append(" AND ")
                builder.append(MediaHelper.getCategoriesSupportedAttachmentsQuerySelection())
            }
            return builder.toString()
        }
    }
}
