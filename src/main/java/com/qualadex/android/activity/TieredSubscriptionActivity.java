package com.qualadex.android.activity;

import com.qualadex.android.R;

/**
 * Hosts the subscription tiers behind "more options" on the upgrade screen.
 */
public class TieredSubscriptionActivity extends BaseActivity {

    @Override
    public int getContentView() {
        return R.layout.activity_base;
    }
}
