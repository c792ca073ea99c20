package com.qualadex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's own broadcasts: the share chooser's report of the app the user shared with
 * ({@link ShareHelper#ACTION_SHARE}).
 */
public class AppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored. The constant comes first, so an intent with no action gives
        // false rather than throwing.
        if (ShareHelper.ACTION_SHARE.equals(intent.getAction())) {
            ShareHelper.onShareCompleted(context, intent);
        }
    }
}
