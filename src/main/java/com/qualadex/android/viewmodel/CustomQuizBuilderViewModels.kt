package com.qualadex.android.viewmodel

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.qualadex.android.AssetHelper
import com.qualadex.android.CustomQuizBuilderHelper
import com.qualadex.android.R
import com.qualadex.android.UserHelper
import com.qualadex.android.model.CustomQuizBuilderItem
import com.qualadex.android.model.FlashcardStatus
import com.qualadex.android.model.NavigationDestination
import com.qualadex.android.model.NavigationItemAsset
import com.qualadex.android.model.UserAsset
import com.qualadex.android.provider.DatabaseContract
import kotlinx.parcelize.Parcelize

/*
 * The view models of the custom quiz builder's three steps. Each gets its repository through the
 * creation extras (createExtras) and reads the choices of the steps before it from the builder's
 * navigation item, whose extras the steps fill in turn.
 */

private val REPOSITORY_KEY = object : CreationExtras.Key<StepRepository<*>> {}

/**
 * All three steps share this one key. Each factory reads its repository from it.
 */
private fun repositoryExtras(repository: StepRepository<*>): CreationExtras =
    MutableCreationExtras().apply { set(REPOSITORY_KEY, repository) }

/**
 * The extras must hold a repository of the step's own type. A missing one or another step's one
 * fails the cast.
 */
private inline fun <reified R : StepRepository<*>, reified VM : BuilderStepViewModel<*>> stepFactory(crossinline create: (R) -> VM) =
    viewModelFactory { initializer { create(this[REPOSITORY_KEY] as R) } }

/** A step's repository: the builder's navigation item is set by the step's loadData. */
abstract class StepRepository<T> : Repository<T> {
    /**
     * Read by getData, so loadData must set it first; reading it earlier throws.
     */
    lateinit var navigationItemAsset: NavigationItemAsset
}

abstract class BuilderStepViewModel<T>(override val repository: StepRepository<T>) : BaseViewModel<T>() {
    fun loadData(context: Context, navigationItemAsset: NavigationItemAsset) {
        // Set before onLoadData so that getData sees this step's navigation item.
        repository.navigationItemAsset = navigationItemAsset
        onLoadData(context)
    }
}

/**
 * The question pool the choices so far make: the library's category types, the statuses and
 * "saved only", counted with the ownership rules of CustomQuizBuilderHelper for the active user.
 */
private class Pool(context: Context, val typeIds: List<Int>, val statusIds: ArrayList<Int>?, val bookmarked: Boolean) {
    /**
     * Taken once, so every count of this pool uses the same moment.
     */
    val time = System.currentTimeMillis().toString()
    /**
     * Without a stored active user, an empty UserAsset is used for the ownership rules.
     */
    val user: UserAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context)) ?: UserAsset()

    /**
     * Missing type ids give an empty list and missing statuses stay null (none chosen). A missing
     * "saved only" flag reads as false.
     */
    constructor(context: Context, extras: Bundle) : this(context,
        extras.getIntegerArrayList(CustomQuizBuilderHelper.EXTRA_CQ_CATEGORY_TYPE_IDS).orEmpty(),
        extras.getIntegerArrayList(CustomQuizBuilderHelper.EXTRA_CQ_FLASHCARD_STATUS_IDS),
        extras.getBoolean(CustomQuizBuilderHelper.EXTRA_CQ_BOOKMARKED))

    /** All questions (the exclusive choice), then each status, then the saved ones (an empty id list). */
    fun statusItems(context: Context): ArrayList<CustomQuizBuilderItem> {
        // Empty parts are dropped so the join never leaves a dangling AND. The status part gets no
        // statuses, so every status is counted.
        val selection = listOf(CustomQuizBuilderHelper.getCategoryTypeIdsSelection(typeIds),
            CustomQuizBuilderHelper.getFlashcardStatusSelection(null, false, time, user)).filter { it.isNotEmpty() }
        // the projection's columns: all, unanswered, red, yellow, green, saved
        val counts = IntArray(6)
        // With no cursor or no row, every count stays 0.
        context.contentResolver.query(DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS,
            CustomQuizBuilderHelper.getFlashcardStatusProjection(context), selection.joinToString(" AND "), null, null)?.use { cursor ->
            if (cursor.moveToFirst()) counts.indices.forEach { counts[it] = cursor.getInt(it) }
        }
        val status = FlashcardStatus.getInstance(context)
        val labels = intArrayOf(R.string.cq_all_questions, R.string.cq_unanswered, R.string.cq_red, R.string.cq_yellow, R.string.cq_green, R.string.cq_saved)
        // Index by index these match the labels and the projection's columns. Null marks "all",
        // and an empty list marks "saved".
        val ids = listOf(null, arrayListOf(status.unanswered), arrayListOf(status.red), arrayListOf(status.yellow), arrayListOf(status.green), arrayListOf())
        // Only "all" starts selected.
        return ArrayList(labels.indices.map {
            CustomQuizBuilderItem(label = context.getString(labels[it]), count = counts[it], objectIds = ids[it],
                isSelectionExclusive = it == 0, isSelected = it == 0)
        })
    }

    /** Whether the status item is one the first step chose (all questions when it chose none). */
    fun isChosen(item: CustomQuizBuilderItem): Boolean {
        // "All" is chosen only when step one picked no status and not "saved only". The saved item
        // follows the bookmarked flag. Any other item needs all its ids among the chosen statuses.
        val ids = item.objectIds ?: return statusIds.isNullOrEmpty() && !bookmarked
        return if (ids.isEmpty()) bookmarked else statusIds.orEmpty().containsAll(ids)
    }

    /** The library's categories that match the selection, each counting its questions in the pool. */
    fun categories(context: Context, selection: String, vararg args: Int): List<CustomQuizBuilderItem> {
        val items = ArrayList<CustomQuizBuilderItem>()
        // The library's type filter always applies in addition to the caller's selection. Rows
        // come in sort_order, with id breaking ties.
        context.contentResolver.query(DatabaseContract.Categories.CONTENT_URI, null,
            "${CustomQuizBuilderHelper.getCategoryTypeIdsSelection(typeIds)} AND $selection",
            args.map { it.toString() }.toTypedArray(), "sort_order, id")?.use { cursor ->
            while (cursor.moveToNext()) {
                items += CustomQuizBuilderHelper.createCategoryCustomQuizBuilderItem(cursor).apply {
                    // The item's first object id is the category id. This runs one count query per
                    // category, with the pool's statuses, flag, time and user.
                    count = CustomQuizBuilderHelper.loadCategoryFlashcardCount(context, objectIds!![0], statusIds, bookmarked, time, user)
                }
            }
        }
        return items
    }

    /**
     * A null parent counts as 0, so both mark a top category.
     */
    fun topCategories(context: Context) = categories(context, "IFNULL(${CustomQuizBuilderHelper.CATEGORIES_PARENT_CATEGORY_ID}, 0) = 0")

    /** The category's id and those of all its subcategories: the pool's questions sit in any of them. */
    fun treeIds(context: Context, categoryId: Int) =
        ArrayList(listOf(categoryId) + AssetHelper.loadCategorySubcategoriesRecursive(context, categoryId).map { it.id })
}

/** Step 1: the library (the question categories of the app) and the statuses its questions are taken from. */
class CustomQuizBuilderStepOneViewModel(repository: RepositoryImpl) : BuilderStepViewModel<CustomQuizBuilderStepOneViewModel.Data>(repository) {

    class Data(val items: ArrayList<CustomQuizBuilderItem>, val categoryTypeIds: List<Int>)

    @Parcelize
    class RepositoryImpl : StepRepository<Data>() {
        override suspend fun getData(context: Context): Data {
            // the category types of the question category screens make up the library
            val typeIds = AssetHelper.loadNavigationItems(context, NavigationDestination.FLASHCARD_CATEGORIES).map { it.resourceId }.distinct()
            // Nothing is chosen yet: no statuses and not "saved only".
            return Data(Pool(context, typeIds, null, false).statusItems(context), typeIds)
        }
    }

    companion object {
        fun createExtras(repository: RepositoryImpl) = repositoryExtras(repository)
        val factory = stepFactory { repository: RepositoryImpl -> CustomQuizBuilderStepOneViewModel(repository) }
    }
}

/** Step 2: the library's top categories, each with its count of questions of the chosen statuses. */
class CustomQuizBuilderStepTwoViewModel(repository: RepositoryImpl) : BuilderStepViewModel<CustomQuizBuilderStepTwoViewModel.Data>(repository) {

    class Data(val items: ArrayList<CustomQuizBuilderItem>)

    @Parcelize
    class RepositoryImpl : StepRepository<Data>() {
        override suspend fun getData(context: Context) =
            Data(ArrayList(Pool(context, navigationItemAsset.extraBundle).topCategories(context)))
    }

    companion object {
        fun createExtras(repository: RepositoryImpl) = repositoryExtras(repository)
        val Factory = stepFactory { repository: RepositoryImpl -> CustomQuizBuilderStepTwoViewModel(repository) }
    }
}

/**
 * Step 3: the summary of the pool. The chosen status items, and for each chosen category (every
 * top category when none was chosen) its subjects: "All" (the exclusive choice) and each
 * subcategory, all selected, each holding the ids of its category tree.
 */
class CustomQuizBuilderStepThreeViewModel(repository: RepositoryImpl) : BuilderStepViewModel<CustomQuizBuilderStepThreeViewModel.Data>(repository) {

    class Data(
        val flashcardStatusItems: List<CustomQuizBuilderItem> = emptyList(),
        val categoryItems: LinkedHashMap<CustomQuizBuilderItem, ArrayList<CustomQuizBuilderItem>> = LinkedHashMap()
    )

    @Parcelize
    class RepositoryImpl : StepRepository<Data>() {
        override suspend fun getData(context: Context): Data {
            val extras = navigationItemAsset.extraBundle
            val pool = Pool(context, extras)
            val categoryIds = extras.getIntegerArrayList(CustomQuizBuilderHelper.EXTRA_CQ_CATEGORY_IDS).orEmpty()
            // Chosen ids keep their chosen order. An id outside the library's types matches no row
            // and drops out.
            val categories = if (categoryIds.isEmpty()) pool.topCategories(context)
                else categoryIds.flatMap { pool.categories(context, "${CustomQuizBuilderHelper.CATEGORIES_ID} = ?", it) }
            val categoryItems = LinkedHashMap<CustomQuizBuilderItem, ArrayList<CustomQuizBuilderItem>>()
            categories.forEach { category ->
                val id = category.objectIds!![0]
                // "All" takes the category's own count and the ids of its whole tree.
                categoryItems[category] = arrayListOf(CustomQuizBuilderItem(label = context.getString(R.string.all), count = category.count,
                    objectIds = pool.treeIds(context, id), isSelectionExclusive = true, isSelected = true)).apply {
                    pool.categories(context, "${CustomQuizBuilderHelper.CATEGORIES_PARENT_CATEGORY_ID} = ?", id).forEach {
                        // The subcategory's single id is replaced by its subtree. Choosing it then
                        // covers its descendants too.
                        it.objectIds = pool.treeIds(context, it.objectIds!![0])
                        it.isSelected = true
                        add(it)
                    }
                }
            }
            // The status items are rebuilt, with counts across all statuses, and only the chosen
            // ones are kept.
            return Data(pool.statusItems(context).filter { pool.isChosen(it) }, categoryItems)
        }
    }

    companion object {
        fun createExtras(repository: RepositoryImpl) = repositoryExtras(repository)
        val factory = stepFactory { repository: RepositoryImpl -> CustomQuizBuilderStepThreeViewModel(repository) }
    }
}
