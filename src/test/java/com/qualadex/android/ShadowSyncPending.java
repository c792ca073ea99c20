package com.qualadex.android;

import android.accounts.Account;
import android.content.ContentResolver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric has no ContentResolver.isSyncPending, which SyncUtils asks: here a sync is pending
 * once it was requested. Named in robolectric.properties, so every test and the start command get it.
 */
@Implements(ContentResolver.class)
public class ShadowSyncPending extends ShadowContentResolver {
    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        // No status means nothing was ever requested for this account and authority, so no sync is
        // pending.
        Status status = getStatus(account, authority);
        return status != null && status.syncRequests > 0;
    }
}
