/*
 * Drives MainActivity through Robolectric's lifecycle and main looper to check start-up: the five
 * tabs and pager, the sync account with its daily periodic sync, the splash fragment's timing
 * across leaving, returning and a saved-state restore, and the Play Services error dialog with its
 * cancel and install paths. Each test starts after Device.freshProcess(). Only tests that call
 * Device.installPlayServices() before building the activity start with Play Services present, so
 * the other two reach the error dialog. Lifecycle steps are followed by idling the main looper so
 * the work they posted runs before the checks.
 */
package com.quavaren.fourtwenty101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ContentResolver;
import android.content.PeriodicSync;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavaren.standin.ApiServer;
import com.quavaren.standin.Device;
import com.quavaren.standin.SyncFramework;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Runs before every test; tests that need Play Services or location turn them on
        // themselves after this call.
        Device.freshProcess();
    }

    @Test
    public void startShowsFiveTabsAndSetsUpTheSyncAccount() {
        Device.installPlayServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the work the activity posted during setup; the tab, account, sync and splash
        // checks below read its results.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.mainTabs);
        assertEquals(5, tabs.getChildCount());
        assertTrue(tabs.getChildAt(0).isSelected());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.mainPager);
        assertEquals(5, pager.getAdapter().getCount());

        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        // Counting accounts, rather than just finding one, also catches a duplicate account of
        // this type.
        assertEquals(1, accountManager.getAccountsByType("com.420101").length);
        String authority = SyncAdapter.SYNC_AUTHORITY;
        assertEquals(1, ContentResolver.getIsSyncable(SyncAdapter.SYNC_ACCOUNT, authority));
        assertTrue(ContentResolver.getSyncAutomatically(SyncAdapter.SYNC_ACCOUNT, authority));
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(SyncAdapter.SYNC_ACCOUNT, authority);
        assertEquals(1, syncs.size());
        // PeriodicSync.period is in seconds: 86400 s = 24 × 3600 s, one sync a day.
        assertEquals(86400L, syncs.get(0).period);
        // The splash fragment is still attached right after start-up; the next test checks when it
        // leaves.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("splash") != null);
    }

    @Test
    public void splashGoesThreeSecondsOnAlsoAfterTheUserLeftEarlyOrTurnedThePhone() {
        Device.installPlayServices();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Timeline: one second of splash, then the user leaves and five seconds pass while
        // stopped, then three more seconds after returning; the splash must be gone by then, even
        // though it was shown for only one second before the user left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("splash"));

        Bundle state = new Bundle();
        // A second activity is built, saved through onSaveInstanceState and destroyed, as when the
        // phone turns; its bundle seeds the next activity.
        Robolectric.buildActivity(MainActivity.class).setup().pause().saveInstanceState(state).stop().destroy();
        // The recreated activity gets that bundle, and three seconds later it must not show the
        // splash either.
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("splash"));
    }

    @Test
    public void withoutPlayServicesTheErrorDialogShowsAndItsCancelCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Without Play Services the splash is never added; the error dialog tagged Play Services
        // is shown instead.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("splash"));
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Play Services");
        assertTrue(error.getDialog().isShowing());
        // cancel() takes the same path as the back key on a dialog; once the looper idles, the
        // activity must be finishing.
        error.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutPlayServicesTheDialogsButtonGetsThemAndTheAppGoesOnWithSearch() throws Exception {
        // The server runs for the whole test and is stopped in finally, so a failed assertion does
        // not leave it running.
        ApiServer server = new ApiServer();
        server.start();
        try {
            Device.enableLocation();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Play Services");
            ((AlertDialog) error.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The positive button must start an activity for a result, with the market URI of the
            // Play Services package as its data.
            ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals("market://details?id=com.google.android.gms", store.intent.getDataString());
            // Play Services are installed before the result is delivered, so handling that result
            // finds them present and the activity carries on instead of finishing.
            Device.installPlayServices();
            shadowOf(activity).receiveResult(store.intent, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();

            assertFalse(activity.isFinishing());
            assertEquals(5, ((ViewPager) activity.findViewById(R.id.mainPager)).getAdapter().getCount());
            // With Play Services in place, the normal search path runs: a location fix, then the
            // sync it requested, and then the result count appears.
            Device.giveLocationFix(Device.CITY_LATITUDE, Device.CITY_LONGITUDE);
            SyncFramework.runRequestedSync();
            final TextView count = (TextView) activity.findViewById(R.id.searchResultsCount);
            Device.runUntil(() -> count.getVisibility() == View.VISIBLE);
            assertEquals("8 results", count.getText().toString());
        } finally {
            server.stop();
        }
    }
}
