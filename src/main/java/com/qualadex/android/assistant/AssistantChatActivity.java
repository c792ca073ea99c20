package com.qualadex.android.assistant;

import android.os.Bundle;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.activity.BaseActivity;

/**
 * Hosts the chat with the assistant (destination "internal_assistant_chat"), its fragment the root
 * of the back stack.
 */
public class AssistantChatActivity extends BaseActivity {

    @Override
    public int getContentView() {
        return R.layout.activity_base;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.assistant));
        if (savedInstanceState == null) {
            FragmentFactory.commitFragment(mFragmentManager, AssistantChatFragment.newInstance(mNavigationItemAsset));
        }
    }
}
