package com.qualadex.android.activity;

import com.qualadex.android.R;

/**
 * Hosts the plan tiers of an app sold in tiered pricing, and a purchase order's (add-on's) pricing.
 */
public class TiersUpgradeActivity extends BaseActivity {

    @Override
    public int getContentView() {
        return R.layout.activity_base;
    }
}
