/*
 * Drives favorites through the UI against the test server in _server: the listing screen's add and
 * remove actions, the login prompt when logged out, the error dialog when the server cannot be
 * reached, and the Favorites tab of MainActivity. listing opens a ListingActivity the way a search
 * result does and waits for its tabs to show. offered tells which single favorite action the
 * action bar shows. Logged-in tests call loggedInAsTester first and then check the server's
 * favorites under customer id 501.
 */
package com.quavaren.fourtwenty101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.quavaren.standin.SyncFramework;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FavoritesTest extends AppTestCase {

    /** The listing screen as a search result opens it, once the listing has loaded. */
    static ListingActivity listing(String id, String title) {
        // The extra keys are written out as literal strings, in the form a search result sends
        // them.
        Intent intent = new Intent().putExtra("com.quavaren.fourtwenty101.ListingId", id)
                .putExtra("com.quavaren.fourtwenty101.ListingTitle", title);
        ListingActivity activity = Robolectric.buildActivity(ListingActivity.class, intent).setup().get();
        // The tabs become visible only once the listing has loaded, so menu state can be read
        // after this.
        runUntil(() -> activity.findViewById(R.id.listingTabs).isShown());
        return activity;
    }

    /**
     * Package-private so that other tests can check the same login redirect.
     */
    static void assertGoesToAccount(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(MainActivity.EXTRA_GO_TO_ACCOUNT, false));
    }

    /** The favorite action the action bar offers, when it offers just one. */
    private static int offered(Menu menu) {
        // Returns 0 while both actions or neither are visible, so runUntil(offered(...) == x)
        // waits until exactly one is offered.
        boolean add = menu.findItem(R.id.action_favorite_add).isVisible();
        return add == menu.findItem(R.id.action_favorite_remove).isVisible() ? 0
                : add ? R.id.action_favorite_add : R.id.action_favorite_remove;
    }

    @Test
    public void loggedOutTheListingOffersToLogInAndTheTabAsksForIt() {
        ListingActivity activity = listing("101", "Mile High Greens");
        // Logged out, the add action opens an alert tagged "alert" instead of sending a request.
        shadowOf(activity).clickMenuItem(R.id.action_favorite_add);
        AlertDialog offer = alert(activity.getSupportFragmentManager(), "alert");
        assertEquals(activity.getString(R.string.favorites_must_be_logged_in), shadowOf(offer).getMessage().toString());
        // Confirming the alert starts MainActivity with the account extra set.
        click(offer, POSITIVE);
        assertGoesToAccount(shadowOf(activity).getNextStartedActivity());

        // The tab is created in a separate MainActivity, since logged out it needs no listing.
        FavoritesListFragment tab = tab(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.tabFavorites, FavoritesListFragment.class);
        assertEquals(tab.getString(R.string.favorites_must_be_logged_in_to_view),
                ((TextView) tab.getListView().getEmptyView()).getText().toString());
        assertEquals(0, tab.getListView().getCount());
    }

    @Test
    public void loggedInAddAndRemoveSwitchTheIconReachTheServerAndAFailureSaysSo() {
        // Listing 102 is already among the tester's favorites, so remove is the action expected
        // once it loads.
        loggedInAsTester();
        ListingActivity activity = listing("102", "Capitol Hill Wellness");
        Menu menu = shadowOf(activity).getOptionsMenu();
        runUntil(() -> offered(menu) == R.id.action_favorite_remove);

        // Each click waits for the answer to the one before, as a user waits for the icon.
        Set<Request<?>> pending = Collections.synchronizedSet(new HashSet<>());
        // Records each request on the activity's queue from queued to finished; the set is
        // synchronized because Volley may report events from its own threads.
        activity.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                pending.add(request);
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                pending.remove(request);
            }
        });

        shadowOf(activity).clickMenuItem(R.id.action_favorite_remove);
        // Waiting for both an empty queue and the server state keeps the next click from racing an
        // answer still in flight.
        runUntil(() -> pending.isEmpty() && _server.getFavorites("501").isEmpty());
        assertEquals(R.id.action_favorite_add, offered(menu));
        shadowOf(activity).clickMenuItem(R.id.action_favorite_add);
        runUntil(() -> pending.isEmpty() && _server.getFavorites("501").size() == 1);
        assertEquals(R.id.action_favorite_remove, offered(menu));
        // The server stores the id of the listing that was added as listing_id.
        assertEquals("102", _server.getFavorites("501").get(0).get("listing_id"));
        shadowOf(activity).clickMenuItem(R.id.action_favorite_remove);
        runUntil(() -> pending.isEmpty() && _server.getFavorites("501").isEmpty());
        assertEquals(R.id.action_favorite_add, offered(menu));

        // With the server stopped, the add request fails, so an error alert appears and add stays
        // offered.
        _server.stop();
        shadowOf(activity).clickMenuItem(R.id.action_favorite_add);
        AlertDialog failure = alert(activity.getSupportFragmentManager(), "alert");
        assertEquals(activity.getString(R.string.favorites_error_message), shadowOf(failure).getMessage().toString());
        assertEquals(R.id.action_favorite_add, offered(menu));
    }

    @Test
    public void theTabListsTheFavoritesAndOpensOneOnATap() throws Exception {
        loggedInAsTester();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FavoritesListFragment tab = tab(activity, R.id.tabFavorites, FavoritesListFragment.class);
        // The tab's data arrives through a sync, which this runs so the list can fill.
        SyncFramework.runRequestedSync();
        ListView list = tab.getListView();
        runUntil(() -> list.getCount() > 0);
        assertEquals(1, list.getCount());
        assertEquals("Capitol Hill Wellness", ((Dispensary) list.getItemAtPosition(0)).getName());

        // Tapping the first row starts ListingActivity with that favorite's listing id, 102.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("102", opened.getStringExtra(ListingActivity.EXTRA_LISTING_ID));
    }
}
