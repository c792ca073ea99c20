/*
 * Shows the upgrade options fragment under the "more options" title in the standard base layout,
 * renaming the inherited navigation item before handing it to the fragment.
 */
package com.qualadex.android.activity;

import android.os.Bundle;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.fragment.UpgradeOptionsFragment;

/**
 * Hosts the subscription tiers behind "more options" on the upgrade screen.
 */
public class TieredSubscriptionActivity extends BaseActivity {

    @Override
    public int getContentView() {
        return R.layout.activity_base;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first creation; after recreation the fragment manager brings back the fragment
        // it already held.
        if (savedInstanceState == null) {
            mNavigationItemAsset.setName(getString(R.string.more_options));
            FragmentFactory.commitFragment(mFragmentManager, UpgradeOptionsFragment.newInstance(mNavigationItemAsset));
        }
    }
}
