/*
 * Checks how the dispensary search filters and orders listings, and how listings are parsed from
 * JSON. Each search test builds a feed with listing and feed and writes it to the file
 * DispensaryManager reads as its cache, then gets the manager. search then waits on the device
 * loop until the asynchronous callback delivers results, and reduces them to comma-joined ids so
 * that filtering and order can be compared as one string. Listings are placed a known number of
 * miles north of one fixed point, so their distance bands and their nearest-first order are known
 * in advance. setUp calls Device.freshProcess before each test.
 */
package com.quavaren.fourtwenty101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.quavaren.fourtwenty101.FilterSetting.Distance;
import com.quavaren.fourtwenty101.FilterSetting.Type;
import com.quavaren.standin.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** DispensaryManager's filter rules on a cache file of its own, Dispensary's parsing and its comparator. */
@RunWith(RobolectricTestRunner.class)
public class DispensaryRulesTest {

    /**
     * The origin for every search and comparator in this class; all listing distances are measured
     * from it.
     */
    private static final LatLng HERE = new LatLng(Device.CITY_LATITUDE, Device.CITY_LONGITUDE);
    /**
     * Amenity keys in the same order as the eleven boolean constructor arguments that filter
     * fills, so index i in this array sets argument i.
     */
    private static final String[] FLAGS = {"lab_tested_filter", "takes_cc", "atm", "security_guard",
            "handicap_accessible", "yo18", "yo21", "coupon", "vendors", "organic", "photos"};

    @Before
    public void setUp() {
        Device.freshProcess();
    }

    /** A listing the given miles north of HERE (NaN: no coordinates), with more fields. */
    private static String listing(String id, double milesNorth, String more) {
        // NaN gives empty latitude and longitude strings, which the code under test reads as a
        // listing with no location.
        boolean placed = !Double.isNaN(milesNorth);
        // Longitude stays HERE's, and latitude grows by milesNorth / 69.05 degrees at about 69
        // miles per degree, so the distance is close to milesNorth; for example, 10 miles adds
        // about 0.1448 degrees. The extra fields come after the default status, so the "off"
        // listing can repeat status with 0.
        return "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"status\":\"1\",\"location_lat\":\""
                + (placed ? HERE.latitude + milesNorth / 69.05 : "") + "\",\"location_long\":\""
                + (placed ? HERE.longitude : "") + "\"" + (more.isEmpty() ? "" : "," + more) + "}";
    }

    /**
     * Both the cache file and Dispensary.listFromJsonString read listings from this top-level
     * "dispensaries" array.
     */
    private static String feed(List<String> listings) {
        return "{\"dispensaries\":[" + String.join(",", listings) + "]}";
    }

    private static DispensaryManager managerWith(List<String> listings) throws Exception {
        // The feed must be on disk under the manager's own file name before getInstance is called,
        // so the manager finds these listings.
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), DispensaryManager.DISPENSARY_FILE_NAME);
        Files.write(cache.toPath(), feed(listings).getBytes("UTF-8"));
        return DispensaryManager.getInstance(RuntimeEnvironment.getApplication(), "http://127.0.0.1:8420/api/dispensaries/", "standin-key", null);
    }

    private static String search(DispensaryManager manager, String name, FilterSetting filter, int max) {
        // A one-element array lets the callback lambda store its result, because captured locals
        // must be effectively final; it stays null until the callback runs.
        @SuppressWarnings("unchecked") final List<Dispensary>[] found = new List[1];
        manager.search(HERE, name, filter, max, results -> found[0] = results);
        // search answers through the callback and not by return, so the test drives the device
        // until results arrive.
        Device.runUntil(() -> found[0] != null);
        return ids(found[0]);
    }

    private static String ids(List<Dispensary> list) {
        List<String> ids = new ArrayList<>();
        for (Dispensary dispensary : list) {
            ids.add(dispensary.getId());
        }
        return String.join(",", ids);
    }

    /** Not featured ordered, with the one amenity flag at index flag (or none). */
    private static FilterSetting filter(Distance distance, Type type, int flag) {
        // All flags are false except the one at index flag; -1 leaves every amenity filter off.
        boolean[] f = new boolean[FLAGS.length];
        if (flag >= 0) {
            f[flag] = true;
        }
        return new FilterSetting(false, distance, type, f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10]);
    }

    @Test
    public void distanceBandsTypesNamesAndInactiveListings() throws Exception {
        DispensaryManager manager = managerWith(List.of(
                listing("far", 60, "\"dispensary\":\"1\""),
                listing("none", Double.NaN, "\"dispensary\":\"1\""),
                listing("d30", 30, "\"doctor\":\"1\""),
                listing("d10", 10, "\"delivery\":\"1\""),
                listing("d3", 3, "\"dispensary\":\"1\",\"delivery\":\"1\""),
                listing("off", 1, "\"status\":\"0\",\"dispensary\":\"1\",\"delivery\":\"1\",\"doctor\":\"1\"")));

        // At 3, 10, 30 and 60 miles, only d3 falls under 5. "off" sits at 1 mile but is inactive,
        // so no search returns it.
        assertEquals("d3", search(manager, "", filter(Distance.LESS_THAN_5, Type.ALL, -1), 50));
        assertEquals("d3,d10", search(manager, "", filter(Distance.LESS_THAN_20, Type.ALL, -1), 50));
        assertEquals("d3,d10,d30", search(manager, "", filter(Distance.LESS_THAN_50, Type.ALL, -1), 50));
        // Only "more than 50" lets in the listing without coordinates, last.
        assertEquals("d3,d10,d30,far,none", search(manager, "", filter(Distance.MORE_THAN_50, Type.ALL, -1), 50));
        // Type filters keep a listing only when its own type field is "1"; a listing with no
        // coordinates still passes when the type matches.
        assertEquals("d3,far,none", search(manager, "", filter(Distance.MORE_THAN_50, Type.DISPENSARY, -1), 50));
        assertEquals("d3,d10", search(manager, "", filter(Distance.MORE_THAN_50, Type.DELIVERY, -1), 50));
        // Only d30 remains, because "off" also has doctor set to "1" but is inactive.
        assertEquals("d30", search(manager, "", filter(Distance.MORE_THAN_50, Type.DOCTOR, -1), 50));
        // The name is the same as the id here, so "3" matches d3 and d30 in distance order.
        assertEquals("d3,d30", search(manager, "3", filter(Distance.MORE_THAN_50, Type.ALL, -1), 50));
    }

    @Test
    public void eachAmenityFlagLetsInOnlyTheListingsWithIt() throws Exception {
        List<String> listings = new ArrayList<>();
        // The flagless listing is the nearest, so a search that returns only one flagged id shows
        // that the flagless listing was filtered out.
        listings.add(listing("plain", 0.5, ""));
        for (int i = 0; i < FLAGS.length; i++) {
            // Flag i is set only on listing i, at 1 + i miles; the searches use MORE_THAN_50 and
            // Type.ALL, so only the amenity flag can remove listings.
            listings.add(listing(FLAGS[i], 1 + i, "\"" + FLAGS[i] + "\":\"1\""));
        }
        DispensaryManager manager = managerWith(listings);

        for (int i = 0; i < FLAGS.length; i++) {
            assertEquals(FLAGS[i], search(manager, "", filter(Distance.MORE_THAN_50, Type.ALL, i), 50));
        }
    }

    @Test
    public void limitIsTakenNearestFirstThenFeaturedListingsGoFirst() throws Exception {
        // Featured values come both quoted and as numbers. Following the thresholds in the parsing
        // test, 950 is HIGH, 750 MEDIUM, 550 LOW, and 499 and 0 are NONE.
        DispensaryManager manager = managerWith(List.of(
                listing("m4", 4, "\"featured\":\"950\""),
                listing("m3", 3, "\"featured\":550"),
                listing("m2", 2, "\"featured\":750"),
                listing("m1", 1, "\"featured\":0"),
                listing("m0", 0.5, "\"featured\":499")));

        // With no featured ordering, a limit of 3 keeps the three nearest.
        assertEquals("m0,m1,m2", search(manager, "", new FilterSetting(false), 3));
        // The limit still picks the three nearest first (m0, m1, m2); then MEDIUM m2 moves ahead
        // of the two NONE listings, which keep their distance order.
        assertEquals("m2,m0,m1", search(manager, "", new FilterSetting(true), 3));
        // With no limit (-1), listings go HIGH, MEDIUM, LOW and then NONE, with equal levels in
        // distance order.
        assertEquals("m4,m2,m3,m0,m1", search(manager, "", new FilterSetting(true), -1));
    }

    @Test
    public void parsesFlagsCouponsFeaturedLevelsCoordinatesAndStatus() throws Exception {
        List<Dispensary> list = Dispensary.listFromJsonString(feed(List.of(
                "{\"id\":\"a\",\"status\":\"1\",\"dispensary\":\"1\",\"delivery\":\"0\",\"doctor\":\"true\","
                        + "\"coupon\":\"Two for one\",\"featured\":950,\"location_lat\":\"39.5\",\"location_long\":\"-105.25\"}",
                "{\"id\":\"b\",\"status\":\"1\",\"coupon\":\"1\",\"featured\":\"899\",\"location_lat\":\"39.5\",\"location_long\":\"\"}",
                "{\"id\":\"c\",\"status\":\"1\",\"coupon\":\"0\",\"featured\":500}",
                "{\"id\":\"d\",\"status\":\"1\",\"coupon\":\"\",\"featured\":499}",
                "{\"id\":\"e\",\"status\":\"0\",\"featured\":700}",
                "{\"id\":\"f\",\"status\":\"1\",\"coupon\":null}")));

        // "e" has status "0" and is left out of the list, while the order of the others is kept.
        assertEquals("a,b,c,d,f", ids(list));
        Dispensary a = list.get(0), b = list.get(1), c = list.get(2), d = list.get(3), f = list.get(4);
        // Only "1" counts as true: doctor "true" reads as false, and a flag that is absent
        // (takes_cc) is false.
        assertTrue(a.isDispensary() && !a.hasDelivery() && !a.hasDoctor() && !a.takesCreditCards());
        // A coupon text or "1" means the listing has coupons; "0", an empty string and JSON null
        // do not.
        assertTrue(a.hasCoupons() && b.hasCoupons() && !c.hasCoupons() && !d.hasCoupons() && !f.hasCoupons());
        assertNull(f.getCoupon());
        assertEquals("Two for one", a.getCoupon());
        // "1" marks that the listing has coupons but does not become coupon text.
        assertNull(b.getCoupon());
        // HIGH comes from 950, MEDIUM from "899", LOW from 500 and NONE from 499, whether the
        // value is quoted or not.
        assertEquals(Dispensary.FeatureLevel.HIGH, a.getFeatureLevel());
        assertEquals(Dispensary.FeatureLevel.MEDIUM, b.getFeatureLevel());
        assertEquals(Dispensary.FeatureLevel.LOW, c.getFeatureLevel());
        assertEquals(Dispensary.FeatureLevel.NONE, d.getFeatureLevel());
        // 500 is featured and 499 is not, which puts the featured threshold between the two.
        assertTrue(c.isFeatured() && !d.isFeatured());
        assertEquals(-105.25, a.getLocation().longitude, 0);
        // An empty longitude drops the whole location even though the latitude is given; c has no
        // coordinate keys at all.
        assertNull(b.getLocation());
        assertNull(c.getLocation());

        // A single listing comes back even when inactive.
        assertFalse(Dispensary.fromJsonString(feed(List.of("{\"id\":\"e\",\"status\":\"0\"}"))).isActive());
        // An empty cache file is an error, not a list.
        AppTestCase.parseFails(() -> Dispensary.listFromJsonString(""));
    }

    @Test
    public void comparatorOrdersNearestFirstAndUnplacedLastEvenWhenMany() throws Exception {
        List<String> listings = new ArrayList<>();
        // Even i has no location; odd i sits (i * 37 % 100) / 2 miles north, which gives 24 placed
        // and 24 unplaced listings in scrambled order.
        for (int i = 0; i < 48; i++) {
            listings.add(listing(String.valueOf(i), i % 2 == 0 ? Double.NaN : i * 37 % 100 / 2.0, ""));
        }
        List<Dispensary> list = Dispensary.listFromJsonString(feed(listings));
        Dispensary.DistanceComparator comparator = new Dispensary.DistanceComparator(HERE, false);
        // Two listings without a location compare equal, and an unplaced listing compares after a
        // placed one (id "1", at 37 / 2 = 18.5 miles).
        assertEquals(0, comparator.compare(list.get(0), list.get(2)));
        assertEquals(1, comparator.compare(list.get(0), list.get(1)));
        assertEquals(-1, comparator.compare(list.get(1), list.get(0)));

        Collections.sort(list, comparator);
        // No odd i below 48 makes i * 37 % 100 smaller than 3, and i = 19 gives 703 % 100 = 3, so
        // 1.5 miles is the nearest.
        assertEquals("19", list.get(0).getId());
        assertEquals(1.5f, list.get(0).getDistance(), 0.01f);
        for (int i = 1; i < 48; i++) {
            // The first 24 are the placed listings in non-decreasing distance, and the remaining
            // 24 have no location.
            assertTrue(i < 24 ? list.get(i).getDistance() >= list.get(i - 1).getDistance() : list.get(i).getLocation() == null);
        }
    }
}
