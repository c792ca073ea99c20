package com.qualadex.android.activity;

import com.qualadex.android.R;

/**
 * Hosts the upgrade (subscription offer) screen, destination "upgrade".
 */
public class UpgradeActivity extends BaseActivity {

    @Override
    public int getContentView() {
        return R.layout.activity_base;
    }
}
