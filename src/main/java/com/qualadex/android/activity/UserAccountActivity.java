package com.qualadex.android.activity;

import com.qualadex.android.R;

/**
 * The sign-in, sign-up and account screen; the user action is in the navigation item's extra bundle ("key_user_action").
 */
public class UserAccountActivity extends BaseActivity {

    @Override
    public int getContentView() {
        return R.layout.activity_base;
    }
}
