package com.qualadex.android.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;

/**
 * Hosts a screen that has no activity of its own: the fragment of the navigation item's destination
 * (FragmentFactory.newFragment) is the root of its back stack.
 */
public class ContentActivity extends BaseActivity {

    @Override
    public int getContentView() {
        return R.layout.activity_base;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the committed
        // fragment, so committing again would stack a second one. newFragment may give null, and
        // then nothing is committed.
        Fragment fragment = savedInstanceState == null ? FragmentFactory.newFragment(mNavigationItemAsset) : null;
        if (fragment != null) {
            FragmentFactory.commitFragment(mFragmentManager, fragment);
        }
    }
}
