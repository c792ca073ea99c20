package com.qualadex.android.assistant;

import com.qualadex.android.R;
import com.qualadex.android.activity.BaseActivity;

/**
 * Hosts the chat with the assistant (destination "internal_assistant_chat").
 */
public class AssistantChatActivity extends BaseActivity {

    @Override
    public int getContentView() {
        return R.layout.activity_base;
    }
}
