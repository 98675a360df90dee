package com.quavaren.standin;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host stand-in: the part of Android's sync framework that keeps the SyncStatusObservers an app
 * registers, which Robolectric's ContentResolver shadow lacks. SyncFramework tells them when a
 * sync has finished. A sync counts as pending only until it is active; Robolectric makes a
 * requested sync active at once, so none is ever pending.
 */
@Implements(ContentResolver.class)
public class SyncStatusShadow extends ShadowContentResolver {

    private static final List<SyncStatusObserver> __observers = new CopyOnWriteArrayList<>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        __observers.add(callback);
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        __observers.remove(handle);
    }

    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        return false;
    }

    static void notifyObservers(int which) {
        for (SyncStatusObserver observer : __observers) {
            observer.onStatusChanged(which);
        }
    }

    static void clearObservers() {
        __observers.clear();
    }
}
