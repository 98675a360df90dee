/*
 * Exercises the Search tab end to end: each test builds MainActivity, finds its SearchFragment and
 * the result count view, and most then give a location fix and run the requested sync before
 * waiting for the count. From there the tests check the map pins and the count, switching between
 * map and list, opening listings, name searches through the toolbar's SearchView, the search-here
 * and arrow buttons after camera moves, a page rebuilt by the pager, a corrupt cache, and the four
 * ways to close the filter screen. Shared state lives in the three fields that start() sets, and
 * searched() is the common wait after a search.
 */
package com.quavaren.fourtwenty101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.quavaren.standin.Device;
import com.quavaren.standin.SyncFramework;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The Search tab and its filter, from MainActivity on the stand-in's data, in Denver. */
public class SearchTest extends AppTestCase {

    /**
     * Device's city coordinates; every distance and camera check is measured from here.
     */
    private static final LatLng HERE = new LatLng(Device.CITY_LATITUDE, Device.CITY_LONGITUDE);
    /**
     * A second place, far enough from HERE that moving the camera there brings up the search-here
     * button; a search there finds one listing.
     */
    private static final LatLng FORT_COLLINS = new LatLng(40.5829, -105.0770);

    /**
     * Set by start() and read by the helpers; the pager test replaces _count after the page is
     * rebuilt.
     */
    private MainActivity _activity;
    private SearchFragment _search;
    private TextView _count;

    private void start() {
        _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The SearchFragment is found by type among the activity's fragments, not by tag; if none
        // is there, _search stays null and the helpers that use it fail.
        for (Fragment fragment : _activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SearchFragment) {
                _search = (SearchFragment) fragment;
            }
        }
        _count = (TextView) _activity.findViewById(R.id.searchResultsCount);
    }

    private void startWithFix() throws Exception {
        start();
        // Order matters: the fix comes first, then the sync it asks for, then the wait for the
        // count.
        Device.giveLocationFix(HERE.latitude, HERE.longitude);
        SyncFramework.runRequestedSync();
        searched();
    }

    /** Runs until the search the user started shows its count, and returns the count. */
    private String searched() {
        runUntil(() -> _count.getVisibility() == View.VISIBLE);
        return _count.getText().toString();
    }

    private GoogleMap map() {
        // The map fragment is tagged map in the SearchFragment's child manager; getMap() hands
        // back its GoogleMap.
        return ((SupportMapFragment) _search.getChildFragmentManager().findFragmentByTag("map")).getMap();
    }

    private MenuItem expandSearch() {
        // The action bar is AppCompat's Toolbar, so the search item is found in its menu.
        Toolbar toolbar = (Toolbar) _activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        MenuItemCompat.expandActionView(item);
        // Expanding is followed by 150 ms of main-looper time, so the work it posts runs before
        // the caller touches the SearchView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        return item;
    }

    private static float miles(LatLng from, LatLng to) {
        float[] result = new float[1];
        // distanceBetween writes metres into result[0]; dividing by 1609.34 metres per mile gives
        // miles, so 3218.68 m becomes 2.0.
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result);
        return result[0] / 1609.34f;
    }

    @Test
    public void firstFixCentresTheMapAndShowsPinsCountAndPlace() throws Exception {
        startWithFix();

        GoogleMap map = map();
        // The first fix must centre the camera exactly on it, within 1e-9 degrees.
        assertEquals(HERE.latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(HERE.longitude, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals("8 results", _count.getText().toString());
        runUntil(() -> _activity.findViewById(R.id.searchResultsNear).getVisibility() == View.VISIBLE);
        // The place line is read from the decor view, so it is found wherever it sits in the
        // window.
        assertEquals("near Denver, CO", text(_activity.getWindow().getDecorView(), R.id.searchResultsNear));

        // Keyed by title, so eight entries also prove the eight pins have distinct titles; each
        // snippet must be the distance from HERE to one decimal, with Locale.US giving a point as
        // separator, as in 1.2 miles.
        Map<String, Integer> pins = new HashMap<>();
        for (Marker marker : map.getMarkers()) {
            pins.put(marker.getTitle(), marker.getIcon().getResourceId());
            assertEquals(String.format(Locale.US, "%1.1f miles", miles(HERE, marker.getPosition())), marker.getSnippet());
        }
        assertEquals(8, pins.size());
        // The icon's resource id tells the pin kind: featured high, medium and low, doctor, and
        // plain dispensary.
        assertEquals(R.drawable.pin_featured_high_dispensary, (int) pins.get("Mile High Greens"));
        assertEquals(R.drawable.pin_featured_medium_dispensary, (int) pins.get("Capitol Hill Wellness"));
        assertEquals(R.drawable.pin_featured_low_delivery, (int) pins.get("Aurora Express Delivery"));
        assertEquals(R.drawable.pin_doctors, (int) pins.get("Front Range Medical Evaluations"));
        assertEquals(R.drawable.pin_dispensary, (int) pins.get("Cherry Creek Collective"));
    }

    @Test
    public void menuSwitchesMapAndListAndARowOrAPinOpensTheListing() throws Exception {
        startWithFix();
        Fragment list = _search.getChildFragmentManager().findFragmentByTag("list");
        Fragment mapFragment = _search.getChildFragmentManager().findFragmentByTag("map");

        shadowOf(_activity).clickMenuItem(R.id.action_view_as_list);
        runUntil(() -> true);
        // Only one of the two child fragments is visible at a time.
        assertTrue(list.isVisible() && !mapFragment.isVisible());
        ListView listView = ((DispensaryListFragment) list).getListView();
        assertEquals(8, listView.getAdapter().getCount());
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Mile High Greens", text(row, R.id.searchListName));
        assertEquals("Dispensary", text(row, R.id.searchListType));
        assertEquals("4.4 (3 reviews)", text(row, R.id.searchListReviews));
        // The list shows the bare distance without the miles suffix, from the same conversion the
        // pin snippets use, for the listing at these coordinates.
        assertEquals(String.format(Locale.US, "%1.1f", miles(HERE, new LatLng(39.7488, -104.9990))), text(row, R.id.searchListDistance));
        int noImage = 0;
        // The loop has no bound, so it relies on a row named Highlands Herbal being present.
        while (!((Dispensary) listView.getAdapter().getItem(noImage)).getName().equals("Highlands Herbal")) {
            noImage++;
        }
        // The helper is given row 0 and the row with no image, with list_no_image as the expected
        // placeholder.
        recycledRowKeepsThePlaceholder(listView, 0, noImage, R.id.searchListImage, R.drawable.list_no_image);

        // A row tap starts ListingActivity with the listing's id and title as extras.
        shadowOf(listView).performItemClick(0);
        Intent intent = shadowOf(_activity).getNextStartedActivity();
        assertEquals(ListingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("101", intent.getStringExtra(ListingActivity.EXTRA_LISTING_ID));
        assertEquals("Mile High Greens", intent.getStringExtra(ListingActivity.EXTRA_LISTING_TITLE));

        shadowOf(_activity).clickMenuItem(R.id.action_view_as_map);
        runUntil(() -> true);
        assertTrue(mapFragment.isVisible() && !list.isVisible());
        for (Marker marker : map().getMarkers()) {
            if (marker.getTitle().equals("Cherry Creek Collective")) {
                // The info-window handler is called directly on the Cherry Creek Collective
                // marker, as a tap on its info window would call it.
                _search.onInfoWindowClick(marker);
            }
        }
        intent = shadowOf(_activity).getNextStartedActivity();
        assertEquals("106", intent.getStringExtra(ListingActivity.EXTRA_LISTING_ID));
        assertEquals("Cherry Creek Collective", intent.getStringExtra(ListingActivity.EXTRA_LISTING_TITLE));
    }

    @Test
    public void searchViewSearchesByNameAndKeepsTheQuery() throws Exception {
        startWithFix();
        MenuItem item = expandSearch();
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        // Passing true submits the query, which starts a name search; green matches one listing.
        searchView.setQuery("green", true);
        assertEquals("1 results", searched());

        // Collapsing keeps the last result and the query text, which shows again when the view is
        // expanded.
        MenuItemCompat.collapseActionView(item);
        assertEquals("1 results", searched());
        expandSearch();
        assertEquals("green", searchView.getQuery().toString());

        searchView.setQuery("zzz", true);
        // A search with no matches shows 0 results and also the empty-list toast.
        assertEquals("0 results", searched());
        assertEquals(_activity.getString(R.string.list_empty), ShadowToast.getTextOfLatestToast());

        // The first tap clears the query, the second closes and searches by the empty name.
        View close = searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
        close.performClick();
        close.performClick();
        assertEquals("8 results", searched());
    }

    @Test
    public void nameSearchBeforeAnyFixSearchesWithoutALocation() throws Exception {
        // No fix is given here, so the name search has no location to use.
        start();
        ((SearchView) MenuItemCompat.getActionView(expandSearch())).setQuery("delivery", true);
        runUntil(() -> true);
        // The search still goes through a requested sync, run here by hand; its two matches appear
        // both in the count and as pins.
        SyncFramework.runRequestedSync();
        assertEquals("2 results", searched());
        assertEquals(2, map().getMarkers().size());
    }

    @Test
    public void searchHereShowsAfterTheCameraMovedFarAndSearchesThere() throws Exception {
        startWithFix();
        View searchHere = _activity.findViewById(R.id.searchMapSearchHereButton);
        GoogleMap map = map();
        // Both camera moves keep this zoom, so only the centre changes.
        float zoom = map.getCameraPosition().zoom;

        // 0.003° of latitude is about 330 m, since one degree is about 111 km; a move this small
        // keeps the search-here button hidden.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(HERE.latitude + 0.003, HERE.longitude), zoom));
        assertEquals(View.INVISIBLE, searchHere.getVisibility());
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(FORT_COLLINS, zoom));
        // Moving to Fort Collins, far from the last search, shows the button.
        assertEquals(View.VISIBLE, searchHere.getVisibility());

        // Tapping it hides the button again and searches around the camera, which finds one
        // listing and updates the place line.
        searchHere.performClick();
        assertEquals(View.INVISIBLE, searchHere.getVisibility());
        assertEquals("1 results", searched());
        assertEquals("Fort Collins Natural Care", map.getMarkers().get(0).getTitle());
        runUntil(() -> _activity.findViewById(R.id.searchResultsNear).getVisibility() == View.VISIBLE);
        assertEquals("near Fort Collins, CO", text(_activity.getWindow().getDecorView(), R.id.searchResultsNear));
    }

    @Test
    public void searchPageRebuiltByThePagerSearchesFromTheLastFix() throws Exception {
        startWithFix();
        SearchFragment first = _search;
        // Switching to the account tab scrolls the search page away; the loop below waits until
        // the old page's view is gone.
        _activity.findViewById(R.id.tabAccount).performClick();
        // The phone draws frames while the pager scrolls; the page scrolled off is then dropped.
        View window = _activity.getWindow().getDecorView();
        // The bitmap matches the window size, so each draw covers the whole window.
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        runUntil(() -> {
            window.draw(frame);
            return first.getView() == null;
        });
        // Returning to the search tab builds a new page, which must search again from the last fix
        // without being given a new one.
        _activity.findViewById(R.id.tabSearch).performClick();
        runUntil(() -> true);

        // The old count view went with the old page, so it is looked up again.
        _count = (TextView) _activity.findViewById(R.id.searchResultsCount);
        assertEquals("8 results", searched());
    }

    @Test
    public void arrowRecentresOnAGoodFixOrWaitsForTheNext() throws Exception {
        startWithFix();
        GoogleMap map = map();
        View arrow = _activity.findViewById(R.id.searchMapArrowButton);
        // The camera moves away first, so the arrow tap has something to undo.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(FORT_COLLINS, map.getCameraPosition().zoom));

        // With a good fix on hand, the arrow recentres on it at once and searches there again.
        arrow.performClick();
        assertEquals(HERE.latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals("8 results", searched());

        // After an inaccurate fix the arrow waits for the next one.
        Location rough = new Location(LocationManager.GPS_PROVIDER);
        rough.setLatitude(FORT_COLLINS.latitude);
        rough.setLongitude(FORT_COLLINS.longitude);
        // An accuracy of 1000 m makes this the inaccurate case; the arrow does not move to this
        // fix.
        rough.setAccuracy(1000f);
        rough.setTime(System.currentTimeMillis());
        rough.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The rough fix is fed in through the shadow LocationManager as a GPS provider update.
        shadowOf((LocationManager) _activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(rough);
        shadowOf(Looper.getMainLooper()).idle();
        arrow.performClick();
        assertEquals(HERE.latitude, map.getCameraPosition().target.latitude, 1e-9);
        // The next good fix arrives and the waiting arrow moves the camera straight to it, then
        // searches there.
        Device.giveLocationFix(FORT_COLLINS.latitude, FORT_COLLINS.longitude);
        assertEquals(FORT_COLLINS.latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals("1 results", searched());
    }

    @Test
    public void unreadableCacheShowsTheSearchFailedToast() throws Exception {
        // The cache file is written before the activity starts, so the first search after the fix
        // reads it.
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), DispensaryManager.DISPENSARY_FILE_NAME);
        // A JSON object cut off after its opening bracket, which cannot be parsed.
        Files.write(cache.toPath(), "{\"dispensaries\": [".getBytes("UTF-8"));
        start();
        Device.giveLocationFix(HERE.latitude, HERE.longitude);
        // No sync is run here; the wait ends at the first toast, which must be the search-failed
        // text.
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(_activity.getString(R.string.search_failed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the filter from the activity's menu for a result; the request is handed back through
     * the one-element array, so the caller can deliver the result against the same intent.
     */
    private DispensaryFilterActivity openFilter(ShadowActivity.IntentForResult[] request) {
        shadowOf(_activity).clickMenuItem(R.id.action_filter);
        request[0] = shadowOf(_activity).getNextStartedActivityForResult();
        return Robolectric.buildActivity(DispensaryFilterActivity.class, request[0].intent).setup().get();
    }

    /** The names of the selected buttons, in layout order. */
    private static String selected(View view) {
        StringBuilder names = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                names.append(selected(((ViewGroup) view).getChildAt(i)));
            }
        } else if (view instanceof ImageButton && view.isSelected()) {
            // Entry names begin with searchFilter, which is cut off: searchFilterLess50 becomes
            // Less50 followed by a space.
            names.append(view.getResources().getResourceEntryName(view.getId()).substring("searchFilter".length())).append(' ');
        }
        return names.toString();
    }

    @Test
    public void filterOpensWithTheCurrentFilterCancelUpAndBackKeepItAcceptSearchesAgain() throws Exception {
        startWithFix();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // The four passes close the filter by cancel, up, back and accept, in that order.
        for (int way = 0; way < 4; way++) {
            DispensaryFilterActivity filter = openFilter(request);
            // Each opening must show the current filter; after three closes without accept, it is
            // still the default.
            assertEquals("Less50 AllListings ", selected(filter.findViewById(android.R.id.content)));
            for (int id : new int[] {R.id.searchFilterLess5, R.id.searchFilterDeliveries, R.id.searchFilterDispensaries,
                    R.id.searchFilterAtm, R.id.searchFilterAtm, R.id.searchFilterOrganic}) {
                filter.findViewById(id).performClick();
            }
            assertEquals("Less5 Dispensaries Organic ", selected(filter.findViewById(android.R.id.content)));
            if (way == 0) {
                shadowOf(filter).clickMenuItem(R.id.action_cancel);
            } else if (way == 1) {
                shadowOf(filter).clickMenuItem(android.R.id.home);
            } else if (way == 2) {
                filter.onBackPressed();
            } else {
                shadowOf(filter).clickMenuItem(R.id.action_accept);
            }
            assertTrue(filter.isFinishing());
            // Only accept returns RESULT_OK; the other three ways return RESULT_CANCELED.
            assertEquals(way < 3 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, shadowOf(filter).getResultCode());
            // The filter's result is handed back to the activity against the original request.
            shadowOf(_activity).receiveResult(request[0].intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
            // Organic dispensaries within 5 miles: Mile High Greens and Highlands Herbal.
            assertEquals(way < 3 ? "8 results" : "2 results", searched());
        }
        // Reopening after accept shows the accepted choices.
        assertEquals("Less5 Dispensaries Organic ", selected(openFilter(request).findViewById(android.R.id.content)));
    }
}
