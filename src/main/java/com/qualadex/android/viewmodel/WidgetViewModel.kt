/*
 * Loads the navigation items of one widget group and, optionally, how many content items sit
 * behind each. loadData stores the widget's item, the group id and the count flag on the
 * RepositoryImpl from the creation extras, then starts the load. getData copies the dashboard name
 * extra onto each item. When counts are asked for, it also sets each item's purchased and total
 * asset counts from the categories of its resource id and all their subcategories.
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
import com.qualadex.android.Utils
import com.qualadex.android.model.CategoryInfo
import com.qualadex.android.model.NavigationItemAsset
import com.qualadex.android.provider.DatabaseContract.ProductAssociations
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * The navigation items of a widget's navigation group, each carrying the dashboard's name; with
 * asset counts, also how many of the content items behind each the user owns of all.
 */
open class WidgetViewModel(
    override val repository: Repository<Data>?,
    override val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel<WidgetViewModel.Data>() {

    class Data(val navigationItems: ArrayList<NavigationItemAsset>)

    /**
     * The cast needs the repository built for creationExtras. The three fields must be set before
     * onLoadData because getData reads them.
     */
    fun loadData(context: Context, widgetNavigationItemAsset: NavigationItemAsset, navigationGroupId: Int, loadAssetCounts: Boolean) {
        (repository as RepositoryImpl).let {
            it.widgetNavigationItemAsset = widgetNavigationItemAsset
            it.navigationGroupId = navigationGroupId
            it.loadAssetCounts = loadAssetCounts
            onLoadData(context)
        }
    }

    @Parcelize
    open class RepositoryImpl : Repository<Data> {
        /**
         * These are not parcelled, so after a restore they are unset and must be given again
         * through loadData.
         */
        @IgnoredOnParcel lateinit var widgetNavigationItemAsset: NavigationItemAsset
        @IgnoredOnParcel var navigationGroupId: Int = 0
        @IgnoredOnParcel var loadAssetCounts: Boolean = false

        override suspend fun getData(context: Context): Data? {
            val items = AssetHelper.loadNavigationItemsByGroupId(context, navigationGroupId, null)
            for (item in items) {
                Utils.copyDashboardNameBundleExtra(widgetNavigationItemAsset, item)
                if (loadAssetCounts) {
                    countAssets(context, item)
                }
            }
            // An empty group still yields Data with an empty list, not null.
            return Data(items)
        }

        /** Counts the items (of the destination's kind) in the categories of the item's category type. */
        private fun countAssets(context: Context, item: NavigationItemAsset) {
            val categories = ArrayList<CategoryInfo>()
            for (category in AssetHelper.loadCategories(context, hashSetOf(item.resourceId), "0", null, false, false, false)) {
                categories += category
                categories += AssetHelper.loadCategorySubcategoriesRecursive(context, category.id)
            }
            // With no categories, the item's two counts are left as they were.
            if (categories.isEmpty()) {
                return
            }
            // The destination's prefix picks the content type, so a destination starting with
            // topic counts topics. A null or unmatched destination counts flashcards.
            val destination = item.navigationDestination ?: ""
            val uri: Uri = when {
                destination.startsWith("attachment") -> ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS
                destination.startsWith("topic") -> ProductAssociations.CONTENT_URI_TYPE_TOPICS
                destination.startsWith("learning_module") -> ProductAssociations.CONTENT_URI_TYPE_LEARNING_MODULES
                else -> ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS
            }
            // Both counts use the same categories and destination and differ only in the owned
            // flag given to the selection builder: true fills purchasedAssetsCount and false fills
            // totalAssetsCount.
            fun count(owned: Boolean) = CategoriesViewModel.getCategoryItemCount(context, uri,
                CategoriesViewModel.buildCategoryInfoSelection(context, null, categories, destination, owned))
            item.purchasedAssetsCount = count(true)
            item.totalAssetsCount = count(false)
        }
    }

    /**
     * The key's object identity links the value set by creationExtras to the factory's lookup. A
     * view model made without those extras gets a null repository.
     */
    companion object {
        private val CREATIONS_EXTRA_REPOSITORY = object : CreationExtras.Key<RepositoryImpl> {}

        @JvmStatic
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { WidgetViewModel(this[CREATIONS_EXTRA_REPOSITORY]) }
        }

        @JvmStatic
        fun creationExtras(repository: RepositoryImpl): CreationExtras = MutableCreationExtras().apply {
            set(CREATIONS_EXTRA_REPOSITORY, repository)
        }
    }
}
