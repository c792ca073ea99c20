/*
 * Opens on the active user's preferred purchase order when one exists, and otherwise on the
 * general upgrade options. The item gets the "upgrade" title unless it already has a name. All of
 * this runs only on the first creation, since a recreated activity keeps its fragment.
 */
package com.qualadex.android.activity;

import android.os.Bundle;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.fragment.SubscriptionPreferredFragment;
import com.qualadex.android.fragment.UpgradeOptionsFragment;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;

/**
 * Hosts the upgrade (subscription offer) screen, destination "upgrade": the user's preferred
 * subscription, or the plans when there is none for the user.
 */
public class UpgradeActivity extends BaseActivity {

    @Override
    public int getContentView() {
        return R.layout.activity_base;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // A name given by the caller is kept; only an unnamed item gets the default title.
            if (mNavigationItemAsset.getName() == null) {
                mNavigationItemAsset.setName(getString(R.string.value_upgrade));
            }
            // With no stored active user, or no preferred order for them, the null falls through
            // to the upgrade options fragment.
            UserAsset user = AssetHelper.loadUser(this, UserHelper.getActiveUser(this));
            PurchaseOrderAsset preferred = user != null ? SubscriptionHelper.getPreferredPurchaseOrderAsset(this, user) : null;
            FragmentFactory.commitFragment(mFragmentManager, preferred != null
                    ? SubscriptionPreferredFragment.newInstance(mNavigationItemAsset, preferred)
                    : UpgradeOptionsFragment.newInstance(mNavigationItemAsset));
        }
    }
}
