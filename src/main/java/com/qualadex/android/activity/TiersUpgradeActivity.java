/*
 * Picks one fragment for the navigation item's destination and commits it into the base layout, or
 * finishes when nothing can be shown. Catalog destinations get the catalog with a default title,
 * and purchase-order destinations get pricing for a catalog page or else the order's subscription
 * offer. Every other destination gets the upgrade options. Both the page lookup and the order
 * lookup use the item's resource id.
 */
package com.qualadex.android.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.fragment.CatalogFragment;
import com.qualadex.android.fragment.CatalogPricingFragment;
import com.qualadex.android.fragment.SubscriptionPreferredFragment;
import com.qualadex.android.fragment.UpgradeOptionsFragment;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.PurchaseOrderAsset;

/**
 * Hosts the plan tiers of an app sold in tiered pricing, the add-on catalog, and a purchase
 * order's offer: its catalog page's pricing (the page given, else the order's page), else the
 * order's subscription offer.
 */
public class TiersUpgradeActivity extends BaseActivity {

    @Override
    public int getContentView() {
        return R.layout.activity_base;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity keeps its restored fragment, so nothing is rebuilt.
        if (savedInstanceState != null) {
            return;
        }
        String destination = mNavigationItemAsset.getNavigationDestination();
        Fragment fragment = null;
        if (NavigationDestination.CATALOG.equals(destination)) {
            if (mNavigationItemAsset.getName() == null) {
                mNavigationItemAsset.setName(getString(R.string.catalog_user_profile));
            }
            fragment = CatalogFragment.newInstance(mNavigationItemAsset);
        } else if (NavigationDestination.PURCHASE_ORDER.equals(destination)) {
            // A page passed in the extra bundle wins; otherwise the page is looked up through the
            // purchase order with the item's resource id.
            CatalogPageAsset page = mNavigationItemAsset.getExtraBundle().getParcelable(FragmentFactory.KEY_EXTRA_BUNDLE_ASSET);
            if (page == null) {
                page = AssetHelper.loadCatalogPageAssetByPurchaseOrder(this, mNavigationItemAsset.getResourceId(), 0);
            }
            // The order is loaded even when a page was found, but it is used only when no page
            // exists.
            PurchaseOrderAsset order = AssetHelper.loadPurchaseOrder(getContentResolver(), mNavigationItemAsset.getResourceId());
            if (page != null) {
                CatalogPricingFragment pricing = CatalogPricingFragment.newInstance(mNavigationItemAsset, page);
                // Routes a selected purchase to the same fragment's buy-button handler.
                pricing.setOnPurchaseSelectedListener(pricing::onBuyButtonClick);
                fragment = pricing;
            } else if (order != null) {
                fragment = SubscriptionPreferredFragment.newInstance(mNavigationItemAsset, order);
            }
        } else {
            fragment = UpgradeOptionsFragment.newInstance(mNavigationItemAsset);
        }
        if (fragment != null) {
            FragmentFactory.commitFragment(mFragmentManager, fragment);
        } else {
            // Reached only for a purchase-order destination with neither a page nor an order, so
            // the activity closes instead of staying empty.
            finish();
        }
    }
}
