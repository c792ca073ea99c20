package com.qualadex.android.activity;

import com.qualadex.android.R;

/**
 * The home screen: dashboard widgets and the bottom navigation.
 */
public class HomeWidgetActivity extends BaseActivity {

    @Override
    public int getContentView() {
        return R.layout.activity_base;
    }
}
