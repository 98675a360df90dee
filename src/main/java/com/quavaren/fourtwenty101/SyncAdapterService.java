/*
 * Hosts one SyncAdapter per process, created under a static lock on the first onCreate so that
 * repeated service creations share it, and hands its binder to the sync framework from onBind.
 */
package com.quavaren.fourtwenty101;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that exposes the shared sync adapter to the sync framework
 */
public class SyncAdapterService extends Service {
    private static SyncAdapter __syncAdapter = null;
    private static final Object __syncAdapterLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (__syncAdapterLock) {
            if (__syncAdapter == null) {
                __syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return __syncAdapter.getSyncAdapterBinder();
    }
}
