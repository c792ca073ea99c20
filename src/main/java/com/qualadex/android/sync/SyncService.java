/*
 * Lets the system bind to the content sync adapter; every instance of the service shares one
 * static adapter, made on the first create.
 */
package com.qualadex.android.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the content sync adapter (one for the process).
 */
public class SyncService extends Service {

    private static final Object LOCK = new Object();
    private static SyncContentAdapter sAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LOCK) {
            if (sAdapter == null) {
                // Built with the application context because the adapter outlives this service
                // instance; LOCK keeps concurrent creates to a single adapter.
                sAdapter = new SyncContentAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sAdapter.getSyncAdapterBinder();
    }
}
