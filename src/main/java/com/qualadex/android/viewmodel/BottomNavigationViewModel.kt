/*
 * Builds the ordered map of bottom navigation items, keyed by item id, from stored assets.
 * RepositoryImpl.getData loads the active user and picks a navigation group: first an alternate id
 * from ApptimizeHelper, then a name built from the user's classification, then the default name.
 * It loads that group's items and keeps only those that pass the purchase checks and the rules for
 * their destination. For dashboard groups, the visible children are stored in the item's bundle.
 * The repository reaches the ViewModel through CreationExtras and Factory. If no user or no group
 * is found, the map stays empty.
 */
package com.qualadex.android.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.qualadex.android.ApptimizeHelper
import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.UserHelper
import com.qualadex.android.Utils
import com.qualadex.android.model.NavigationDestination
import com.qualadex.android.model.NavigationItemAsset

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.parcelize.Parcelize

import kotlin.jvm.JvmStatic

/**
 * repository is nullable because Factory passes whatever the extras hold under its key, and that
 * is null when creationExtras was not used.
 */
class BottomNavigationViewModel(
    override val repository: Repository<LinkedHashMap<Int, NavigationItemAsset>>?,
    override val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel<LinkedHashMap<Int, NavigationItemAsset>>() {

    @Parcelize
    class RepositoryImpl : Repository<LinkedHashMap<Int, NavigationItemAsset>> {

        /**
         * The result map is filled in place inside also, so every early exit still returns the map
         * built up to that point.
         */
        override suspend fun getData(context: Context): LinkedHashMap<Int, NavigationItemAsset> =
            LinkedHashMap<Int, NavigationItemAsset>().also {
                // [1] load user

                AssetHelper.loadUser(context, UserHelper.getActiveUser(context))?.also { user ->
                    Debug.v("classification: %s", user.classification)

                    // [2] load navigation group

                    val alternateDashboardNavId = ApptimizeHelper.getAlternateDashboardNav(context)
                    Debug.v("alternateDashboardNavId: %d", alternateDashboardNavId)

                    // The choice falls through three steps. With alternate id 0, the first step is
                    // skipped. A classification of "pro" then tries "dashboard_nav_pro". If that
                    // load gives null, "dashboard_nav" is used.
                    val groupAsset = alternateDashboardNavId
                        .takeIf { it > 0 }
                        ?.let { AssetHelper.loadNavigationGroup(context, it) }
                        ?: run {
                            // A null or empty classification skips the per-classification lookup
                            // and goes straight to the default group.
                            if (user.classification?.isNotEmpty() == true) {
                                AssetHelper.loadNavigationGroupByName(context, "dashboard_nav_" + user.classification)
                            } else {
                                null
                            }
                        }
                        ?: AssetHelper.loadNavigationGroupByName(context, "dashboard_nav")

                    Debug.v("navigationGroupAsset: %s", groupAsset)

                    groupAsset?.also { navGroupAsset ->

                        // [3] load navigation items

                        val hiddenNavigationItemIds = Utils.getHiddenNavItemIdsTieredUsers(context)
                        val navigationItems =
                            AssetHelper.loadNavigationItemsByGroupId(context, navGroupAsset.id, hiddenNavigationItemIds)

                        // Apptimize overriding first home dashboard if needed
                        val alternateHomeDashboardId = ApptimizeHelper.getAlternateHomeDashboardId(context)
                        // This changes the loaded first item in place, and only when the id is
                        // positive and at least one item exists.
                        if (alternateHomeDashboardId > 0 && navigationItems.size > 0) {
                            navigationItems[0].resourceId = alternateHomeDashboardId
                        }

                        // [4] filter navigation items

                        for (navItem in navigationItems) {

                            Debug.v("navigationItemAsset: %s", navItem)

                            // [4a] only add to list if it's not hidden by order or if paid user.

                            val addNavItem = navItem.isPurchaseOrderFree(context)
                                    || navItem.isPurchaseOrderPremiumPurchased()

                            // An item that is neither free by purchase order nor premium purchased
                            // is dropped, whatever its destination.
                            if (addNavItem) {
                                when (navItem.navigationDestination) {
                                    "dashboard_group" -> {
                                        Debug.v("dashboard_group")

                                        // Children are loaded with the same hidden ids. Only
                                        // "dashboard" children that pass shouldDisplayDashboard,
                                        // and all "catalog" children, are kept.
                                        val groupNavItems = AssetHelper.loadNavigationItemsByGroupId(context, navItem.resourceId, hiddenNavigationItemIds)
                                        val innerDashboards: ArrayList<NavigationItemAsset> = ArrayList()
                                        for (groupNavItem in groupNavItems) {
                                            Debug.v("group: navItem: %s", groupNavItem)

                                            var sanitizedNavItem: NavigationItemAsset? = null

                                            when (groupNavItem.navigationDestination) {
                                                "dashboard" -> {
                                                    // [4b] only add child to list if it's not hidden by order or if paid user.

                                                    if (shouldDisplayDashboard(context, groupNavItem)) {
                                                        sanitizedNavItem = groupNavItem
                                                    }
                                                }
                                                "catalog" -> {
                                                    sanitizedNavItem = groupNavItem
                                                }
                                            }

                                            // [4c] only add child to inner dashboards list if it was not sanitized (null).

                                            sanitizedNavItem?.also { sn ->
                                                innerDashboards.add(sn)
                                            }
                                        }

                                        // continue skips both the group-name tagging and the map
                                        // insertion, so an empty group never appears.
                                        if (innerDashboards.also { Debug.v("size: %d", it.size) }.isEmpty()) {
                                            // skip adding if we have no inner dashboards to display

                                            continue
                                        }

                                        navItem.extraBundle.putParcelableArrayList(
                                            "bundle_extra_inner_dashboards", innerDashboards
                                        )
                                    }
                                    "dashboard" -> {
                                        Debug.v("dashboard")

                                        if (!shouldDisplayDashboard(context, navItem)) {
                                            continue
                                        }
                                    }
                                    else -> if (NavigationDestination.isUpgradeDestination(navItem.navigationDestination)) {
                                        Debug.v("upgrade")

                                        if (!user.isPaid) {
                                            // goal: if not paid user, allow upgrade nav item to
                                            // fall through and get added to the list of nav items.

                                        } else {
                                            // goal: if paid user, skip upgrade nav item and do not
                                            // add it to the list of navigation items.

                                            continue
                                        }
                                    }
                                }

                                navItem.extraBundle.putString(KEY_NAVIGATION_GROUP_NAME, navGroupAsset.name)

                                // LinkedHashMap keeps the order in which the group's items were
                                // loaded. A repeated id replaces the earlier value but keeps its
                                // first position.
                                it[navItem.id] = navItem
                            }
                        }
                    }
                }
            }

        /**
         * Returns false when no dashboard asset exists for resourceId. Otherwise it stores the
         * asset's name in the item's bundle, even when the result is false. The dashboard is shown
         * unless hiddenShowOnPurchase is set and neither purchase check passes. For example,
         * hidden with a free order gives true, and hidden with nothing purchased gives false.
         */
        private fun shouldDisplayDashboard(context: Context, navItem: NavigationItemAsset): Boolean =
            AssetHelper.loadAppDashboardAsset(context, navItem.resourceId).let { asset ->
                if (asset == null) {
                    false
                } else {
                    navItem.extraBundle.putString("key_dashboard_name", asset.name)

                    (!asset.hiddenShowOnPurchase || asset.isPurchaseOrderFree(context) || asset.isPurchaseOrderPremiumPurchased())
                }
            }
    }

    companion object {

        // [1] constants

        const val KEY_NAVIGATION_GROUP_NAME = "key_navigation_group_name"

        // [2] view extras

        private val CREATIONS_EXTRA_REPOSITORY = object : CreationExtras.Key<RepositoryImpl> {}

        /**
         * Pairs with Factory: both use the same private key, so a repository placed here is the
         * one the initializer passes to the ViewModel.
         */
        @JvmStatic
        fun creationExtras(repository: RepositoryImpl): CreationExtras = MutableCreationExtras().apply {
            this[CREATIONS_EXTRA_REPOSITORY] = repository
        }

        // [3] view factory

        @JvmStatic
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            // Reading a missing key from CreationExtras yields null, and the ViewModel then gets a
            // null repository.
            initializer {
                BottomNavigationViewModel(repository = this[CREATIONS_EXTRA_REPOSITORY])
            }
        }
    }
}
