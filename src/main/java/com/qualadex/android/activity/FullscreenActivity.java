package com.qualadex.android.activity;

import com.qualadex.android.R;

/**
 * Hosts the full-screen screens without the assistant button: an attachment, and the questionnaires.
 */
public class FullscreenActivity extends BaseActivity {

    @Override
    public int getContentView() {
        return R.layout.activity_base;
    }
}
