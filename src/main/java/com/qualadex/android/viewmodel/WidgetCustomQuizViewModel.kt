/*
 * Builds the single navigation item the custom-quiz widget shows. loadData stores the widget's
 * item and group id on the RepositoryImpl passed in through the factory's creation extras, then
 * starts the load. getData picks the item and adds two flags to its extras: whether the purchased
 * features contain "Custom Quizzes", and whether the user has any saved quizzes.
 */
package com.qualadex.android.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.qualadex.android.AssetHelper
import com.qualadex.android.PurchaseOrderHelper
import com.qualadex.android.Utils
import com.qualadex.android.model.NavigationItemAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * The custom-quiz widget's item: the user's custom-quiz list (the widget's navigation group's
 * first item, else the "user_quizzes" item), with whether the user owns the "Custom Quizzes"
 * feature (extra_is_purchased) and has quizzes (extra_has_user_quizzes).
 */
class WidgetCustomQuizViewModel(
    override val repository: Repository<NavigationItemAsset>?,
    override val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel<NavigationItemAsset>() {

    /**
     * The repository must be the RepositoryImpl from createExtras; any other value, or none, makes
     * the cast throw.
     */
    fun loadData(context: Context, widgetNavigationItemAsset: NavigationItemAsset, navigationGroupId: Int) {
        (repository as RepositoryImpl).let {
            it.widgetNavigationItemAsset = widgetNavigationItemAsset
            it.navigationGroupId = navigationGroupId
            // The load starts only after both fields are set, because getData reads them and the
            // lateinit item throws if it is unset.
            onLoadData(context)
        }
    }

    @Parcelize
    class RepositoryImpl : Repository<NavigationItemAsset> {
        /**
         * Neither field is parcelled, so a repository restored from a parcel has no item and group
         * 0 until loadData sets them again.
         */
        @IgnoredOnParcel lateinit var widgetNavigationItemAsset: NavigationItemAsset
        @IgnoredOnParcel var navigationGroupId: Int = 0

        override suspend fun getData(context: Context): NavigationItemAsset {
            // Never null: the group's first item, else the first user_quizzes item, else a new
            // item pointing at user_quizzes.
            val item = AssetHelper.loadNavigationItemsByGroupId(context, navigationGroupId, null).firstOrNull()
                ?: AssetHelper.loadNavigationItems(context, "user_quizzes").firstOrNull()
                ?: NavigationItemAsset().apply { navigationDestination = "user_quizzes" }
            Utils.copyDashboardNameBundleExtra(widgetNavigationItemAsset, item)
            item.extraBundle.putBoolean("extra_is_purchased",
                PurchaseOrderHelper.getInstance(context).purchaseData.purchasedFeatures.contains("Custom Quizzes"))
            item.extraBundle.putBoolean("extra_has_user_quizzes", AssetHelper.loadUserQuizzesCount(context) > 0)
            return item
        }
    }

    companion object {
        private val CREATIONS_EXTRA_REPOSITORY = object : CreationExtras.Key<RepositoryImpl> {}

        @JvmStatic
        val factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { WidgetCustomQuizViewModel(this[CREATIONS_EXTRA_REPOSITORY]) }
        }

        @JvmStatic
        fun createExtras(repository: RepositoryImpl): CreationExtras = MutableCreationExtras().apply {
            set(CREATIONS_EXTRA_REPOSITORY, repository)
        }
    }
}
