package com.quavaren.standin;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import com.quavaren.fourtwenty101.SyncAdapter;
import com.quavaren.fourtwenty101.SyncAdapterService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;

import java.util.concurrent.CountDownLatch;

/**
 * Host stand-in for Android's sync manager, which Robolectric lacks: Robolectric only counts the
 * syncs an app requests. This runs a requested sync as Android does, through the binder of the
 * app's SyncAdapterService, and then tells the app's SyncStatusObservers that it has ended.
 */
public final class SyncFramework {

    private SyncFramework() {
    }

    /**
     * Runs the sync the app has requested for its account, if any, and waits for it to finish.
     *
     * @return the adapter's result, or null when no sync was requested
     */
    public static SyncResult runRequestedSync() throws Exception {
        final Account account = SyncAdapter.SYNC_ACCOUNT;
        final String authority = SyncAdapter.SYNC_AUTHORITY;
        if (!ContentResolver.isSyncActive(account, authority)) {
            return null;
        }

        SyncAdapterService service = Robolectric.setupService(SyncAdapterService.class);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));

        final CountDownLatch finished = new CountDownLatch(1);
        final SyncResult[] result = new SyncResult[1];
        // The adapter takes sync calls from the system's sync manager only, which this plays.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                finished.countDown();
            }
        }, authority, account, new Bundle());
        ShadowBinder.setCallingUid(Process.myUid());
        // The adapter's thread may post to the main thread, so the main loop keeps running.
        Device.runUntil(() -> finished.getCount() == 0);

        // The sync is no longer active: Robolectric's count of requests goes back to none.
        ContentResolver.cancelSync(account, authority);
        SyncStatusShadow.notifyObservers(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        return result[0];
    }
}
