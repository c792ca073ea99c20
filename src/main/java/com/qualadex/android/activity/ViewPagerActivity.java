package com.qualadex.android.activity;

import com.qualadex.android.R;

/**
 * Hosts a run of questions (mAssets), one page each; mCurrentIndex is the page showing.
 */
public class ViewPagerActivity extends BaseActivity {

    /** The index in mAssets of the question showing. */
    protected int mCurrentIndex;

    @Override
    public int getContentView() {
        return R.layout.activity_base;
    }
}
