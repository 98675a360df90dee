/*
 * Opens ListingActivity with id and title extras, the way the search opens it, and checks its
 * info, map, menu, coupons and photos tabs against the listings that _server serves. open builds
 * the activity and waits until the listing name shows, and text reads a TextView from the current
 * activity. canStart registers a handler for one intent; until that is done, the website, call and
 * directions actions show an "unavailable" toast. setServerTime pins the server clock to a local
 * time in the America/Denver zone, so the open-hours text can be predicted.
 */
package com.quavaren.fourtwenty101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Clock;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/** ListingActivity and its tabs, opened as the search opens it, on the stand-in's data. */
public class ListingTest extends AppTestCase {

    /**
     * The activity under test; open replaces it, and text and the assertions read from it.
     */
    private ListingActivity _activity;

    private static Intent listing(String id, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListingActivity.class);
        intent.putExtra(ListingActivity.EXTRA_LISTING_ID, id);
        return intent.putExtra(ListingActivity.EXTRA_LISTING_TITLE, title);
    }

    /** Opens the listing and waits for its info tab. */
    private void open(String id, String title) {
        _activity = Robolectric.buildActivity(ListingActivity.class, listing(id, title)).setup().get();
        // The name view exists only once the info tab is built, and a non-empty name means the
        // listing has loaded.
        runUntil(() -> _activity.findViewById(R.id.listingName) != null && text(R.id.listingName).length() > 0);
    }

    private String text(int id) {
        return ((TextView) _activity.findViewById(id)).getText().toString();
    }

    private static void canStart(Intent intent) {
        // Adding a ResolveInfo lets the package manager resolve this intent, so the activity
        // starts it instead of showing a toast; any package and class name will do.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** A Monday in Denver. */
    private void setServerTime(int hour, int minute) {
        // The local hour and minute in Denver time are turned into an instant; the UTC zone given
        // to the clock leaves that instant unchanged.
        ZonedDateTime time = ZonedDateTime.of(2014, 6, 2, hour, minute, 0, 0, ZoneId.of("America/Denver"));
        _server.setClock(Clock.fixed(time.toInstant(), ZoneId.of("UTC")));
    }

    @Test
    public void showsTheTitleWhileLoadingThenTheInfoTab() {
        setServerTime(12, 0);
        // Only create runs here, so the title and the tab visibility can be checked before the
        // listing loads.
        ActivityController<ListingActivity> controller = Robolectric.buildActivity(ListingActivity.class,
                listing("101", "Mile High Greens")).create();
        _activity = controller.get();
        assertEquals("Mile High Greens", _activity.getTitle().toString());
        assertEquals(View.INVISIBLE, _activity.findViewById(R.id.listingTabs).getVisibility());
        controller.start().postCreate(null).resume().visible();
        // The open hours fill in after the rest of the listing, so the test waits for them rather
        // than for the name.
        runUntil(() -> _activity.findViewById(R.id.listingName) != null && text(R.id.listingOpenHours).length() > 0);
        assertEquals(View.VISIBLE, _activity.findViewById(R.id.listingTabs).getVisibility());
        assertTrue(_activity.findViewById(R.id.lmenuInfo).isSelected());

        assertEquals("Mile High Greens", text(R.id.listingName));
        assertEquals("1550 Larimer St, Denver, CO 80202", text(R.id.listingAddress));
        assertEquals("(303) 555-0142", text(R.id.listingPhone));
        assertEquals("http://www.milehighgreens.example", text(R.id.listingWebsite));
        assertEquals("4.4 stars from 3 reviews", text(R.id.listingReviews));
        // A 4.4 rating leaves 0.4 for the fifth star, which as a drawable level on the 0 to 10000
        // scale is 4000.
        assertEquals(4000, ((ImageView) _activity.findViewById(R.id.listingStar5)).getDrawable().getLevel());
        // At noon the listing is open until 9 PM, and a selected open/closed icon means open.
        assertEquals("Open until 9:00 PM", text(R.id.listingOpenHours));
        ImageView openClosed = (ImageView) _activity.findViewById(R.id.listingOpenClosed);
        assertTrue(openClosed.getVisibility() == View.VISIBLE && openClosed.isSelected());

        // Asked again while the screen stays open.
        setServerTime(21, 30);
        // Moving the main looper forward five minutes runs the screen's delayed work, which must
        // ask the server for the hours again at the new time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        runUntil(() -> text(R.id.listingOpenHours).startsWith("Closed"));
        assertEquals("Closed, opens tomorrow 9:00 AM", text(R.id.listingOpenHours));
        assertFalse(openClosed.isSelected());
    }

    @Test
    public void mapPinWebsiteCallLocationAndDirectionsStartOrSayWhyNot() {
        open("101", "Mile High Greens");
        ListingFragment info = tab(_activity, R.id.lmenuInfo, ListingFragment.class);
        // The map fragment is the first child fragment of the info tab.
        GoogleMap map = ((SupportMapFragment) info.getChildFragmentManager().getFragments().get(0)).getMap();
        assertEquals(1, map.getMarkers().size());
        Marker pin = map.getMarkers().get(0);
        // The listing is a low-featured dispensary, so its pin uses the matching featured icon.
        assertEquals(R.drawable.pin_featured_low_dispensary, pin.getIcon().getResourceId());
        assertEquals(39.7488, pin.getPosition().latitude, 1e-9);
        assertEquals(_activity.getString(R.string.listing_get_directions), pin.getTitle());

        // Without a handler for the intent, each action shows its unavailable toast instead of
        // starting.
        _activity.findViewById(R.id.listingWebsite).performClick();
        assertEquals(_activity.getString(R.string.listing_web_unavailable), ShadowToast.getTextOfLatestToast());
        _activity.findViewById(R.id.listingCallButton).performClick();
        assertEquals(_activity.getString(R.string.listing_phone_unavailable), ShadowToast.getTextOfLatestToast());
        info.onInfoWindowClick(pin);
        assertEquals(_activity.getString(R.string.listing_directions_unavailable), ShadowToast.getTextOfLatestToast());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.milehighgreens.example"));
        Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:(303) 555-0142"));
        // The directions address is the listing name and the street address, URI-encoded into
        // daddr.
        Intent directions = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/?daddr="
                + Uri.encode("Mile High Greens, 1550 Larimer St, Denver, CO 80202")));
        canStart(web);
        canStart(call);
        canStart(directions);
        _activity.findViewById(R.id.listingWebsite).performClick();
        assertEquals(web.getData(), shadowOf(_activity).getNextStartedActivity().getData());
        _activity.findViewById(R.id.listingCallButton).performClick();
        assertEquals(call.getData(), shadowOf(_activity).getNextStartedActivity().getData());
        info.onInfoWindowClick(pin);
        assertEquals(directions.getData(), shadowOf(_activity).getNextStartedActivity().getData());

        // The camera is moved away first, so the location button has to move it back to the pin at
        // zoom 15.5.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.0, -105.5), 10f));
        _activity.findViewById(R.id.listingLocationButton).performClick();
        assertEquals(39.7488, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(15.5f, map.getCameraPosition().zoom, 1e-6);

        // A view built again gets a new map, which gets the pin too.
        _activity.getSupportFragmentManager().beginTransaction().detach(info).commitNow();
        _activity.getSupportFragmentManager().beginTransaction().attach(info).commitNow();
        runUntil(() -> true);
        // The rebuilt view holds a new map fragment in listingMapContainer, so it is looked up by
        // that id.
        GoogleMap rebuilt = ((SupportMapFragment) info.getChildFragmentManager().findFragmentById(R.id.listingMapContainer)).getMap();
        assertEquals(1, rebuilt.getMarkers().size());
    }

    @Test
    public void unknownIdShowsTheLoadErrorAndClosesAndNoIdCloses() {
        // An id that the server does not know shows the load error toast and finishes the screen.
        _activity = Robolectric.buildActivity(ListingActivity.class, listing("999", "Nowhere")).setup().get();
        runUntil(() -> _activity.isFinishing());
        assertEquals(_activity.getString(R.string.listing_load_error), ShadowToast.getTextOfLatestToast());

        Intent noId = new Intent(RuntimeEnvironment.getApplication(), ListingActivity.class);
        // With no id extra the activity is already finishing by the end of setup.
        assertTrue(Robolectric.buildActivity(ListingActivity.class, noId).setup().get().isFinishing());
    }

    @Test
    public void menuTabShowsTheMenuPageOrSaysThereIsNone() {
        open("101", "Mile High Greens");
        WebView web = (WebView) tab(_activity, R.id.lmenuMenu, BrowserFragment.class).getView();
        // When the listing has a menu link, the menu tab's view is a WebView that loads it.
        assertEquals("http://menus.example/mile-high-greens", shadowOf(web).getLastLoadedUrl());

        open("110", "Lakewood Health Clinic");
        // Without a menu link the same tab's view is a TextView that says there is none.
        TextView none = (TextView) tab(_activity, R.id.lmenuMenu, BrowserFragment.class).getView();
        assertEquals(_activity.getString(R.string.browser_no_menu), none.getText().toString());
    }

    @Test
    public void couponsTabShowsTheCouponOrTheDefaultTextAndCallHidesWithoutAPhone() {
        open("101", "Mile High Greens");
        tab(_activity, R.id.lmenuCoupons, CouponFragment.class);
        assertEquals("10% off your first visit. Show this screen at the counter.", text(R.id.couponText));

        // Cherry Creek Collective has no coupon, and no phone.
        open("106", "Cherry Creek Collective");
        // The call button is gone when the listing has no phone.
        assertEquals(View.GONE, _activity.findViewById(R.id.listingCallButton).getVisibility());
        tab(_activity, R.id.lmenuCoupons, CouponFragment.class);
        assertEquals("This listing has no coupons right now.", text(R.id.couponText));
    }

    /**
     * Counts live Volley dispatcher threads across all queues in the process, so a queue that
     * starts or stops changes the count.
     */
    private static long queueThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher).count();
    }

    @Test
    public void photosTabOpensThePictureViewerOnTheTappedPhoto() {
        open("101", "Mile High Greens");
        final GridView grid = (GridView) tab(_activity, R.id.lmenuPhotos, PhotoListFragment.class).getView().findViewById(R.id.photoListGrid);
        runUntil(() -> grid.getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, grid.getVisibility());

        // Tapping position 1 must open the viewer on the second photo.
        grid.performItemClick(null, 1, 1);
        Intent intent = shadowOf(_activity).getNextStartedActivity();
        assertEquals(PictureViewerActivity.class.getName(), intent.getComponent().getClassName());
        // Counted before the viewer is built, so its own queue's threads come on top of this
        // number.
        long threadsBefore = queueThreads();
        ActivityController<PictureViewerActivity> shown = Robolectric.buildActivity(PictureViewerActivity.class, intent).setup();
        PictureViewerActivity viewer = shown.get();
        assertEquals("Mile High Greens", viewer.getTitle().toString());
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pictureViewerPager);
        assertEquals(1, pager.getCurrentItem());
        String[] names = {"photo.png", "store.png", "bud.png"};
        assertEquals(names.length, pager.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            Fragment picture = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i);
            // The pages follow the server's photo order, each linking to the photo's file under
            // /photos/.
            assertTrue(picture.getArguments().getString(PictureViewerActivity.PictureSectionFragment.ARG_PICTURE_LINK)
                    .endsWith("/photos/" + names[i]));
        }
        // Leaving the viewer stops its request queue's threads.
        shown.pause().stop().destroy();
        runUntil(() -> queueThreads() == threadsBefore);

        open("103", "Rocky Mountain Delivery");
        View photos = tab(_activity, R.id.lmenuPhotos, PhotoListFragment.class).getView();
        // This listing has no photos: once loaded, the container shows, but the grid is empty and
        // gone.
        runUntil(() -> photos.findViewById(R.id.photoListContainer).getVisibility() == View.VISIBLE);
        GridView empty = (GridView) photos.findViewById(R.id.photoListGrid);
        assertEquals(0, empty.getAdapter().getCount());
        assertEquals(View.GONE, empty.getVisibility());
    }
}
