/*
 * Checks the rules behind the strain screens without the UI: how Strain.listFromJsonString reads
 * the list, how StrainManager.search filters a list file placed in the cache directory, how
 * StrainFilterSetting survives a Parcel, and how StrainAdapter builds its index sections.
 * Device.freshProcess runs before each test. Strain JSON is built from short flag strings by
 * strain, and filter settings are built the same way by filter.
 */
package com.quavaren.fourtwenty101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.android.volley.toolbox.Volley;
import com.quavaren.standin.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the strain jobs rest on: the list's parsing, StrainManager's filter, the index sections. */
@RunWith(RobolectricTestRunner.class)
public class StrainRulesTest {

    /**
     * Short alias so the flag-only filters below stay readable.
     */
    private static final StrainFilterSetting.Type ALL = StrainFilterSetting.Type.ALL;

    @Before
    public void setUp() {
        Device.freshProcess();
    }

    /**
     * Each space-separated flag becomes a key with the string value "1", and an empty flags string
     * adds no keys; for example, strain("1", "Sat", "sativa week8_9") gives {"id": "1", "name":
     * "Sat", "sativa": "1", "week8_9": "1"}.
     */
    private static String strain(String id, String name, String flags) {
        StringBuilder json = new StringBuilder("{\"id\": \"" + id + "\", \"name\": \"" + name + "\"");
        for (String flag : flags.split(" ")) {
            if (!flag.isEmpty()) {
                json.append(", \"").append(flag).append("\": \"1\"");
            }
        }
        return json.append("}").toString();
    }

    private static List<String> names(List<Strain> strains) {
        List<String> names = new ArrayList<>();
        for (Strain strain : strains) {
            names.add(strain.getName());
        }
        return names;
    }

    /**
     * Each flag is found by substring, so "photo" sets photoperiod; the arguments run in order:
     * type, photoperiod, autoflower, weeks 6 to 14, then low, average and high yield.
     */
    private static StrainFilterSetting filter(StrainFilterSetting.Type type, String flag) {
        return new StrainFilterSetting(type, flag.contains("photo"), flag.contains("auto"), flag.contains("w6"),
                flag.contains("w7"), flag.contains("w8"), flag.contains("w9"), flag.contains("w10"),
                flag.contains("w11"), flag.contains("w12"), flag.contains("w13"), flag.contains("w14"),
                flag.contains("low"), flag.contains("avg"), flag.contains("high"));
    }

    private static List<String> search(StrainManager manager, String query, StrainFilterSetting filter) {
        // A lambda cannot assign to a local variable, so the callback stores its results in a
        // one-element array.
        @SuppressWarnings("unchecked") final List<Strain>[] found = new List[1];
        manager.search(query, filter, results -> found[0] = results);
        // An empty result is still a non-null list, so this wait ends for searches that match
        // nothing.
        Device.runUntil(() -> found[0] != null);
        return names(found[0]);
    }

    @Test
    public void parsesWrappedAndBareListsWithWeekKeysAndRatingAsNumber() throws Exception {
        // A range key sets only its lower week, so week6_7 sets week 6 but not week 7; flag values
        // count as true whether given as "1" or 1, and the rating is read as a number.
        List<Strain> wrapped = Strain.listFromJsonString("{\"status\": \"ok\", \"count\": 2, \"strains\": ["
                + "{\"id\": \"1\", \"name\": \"One\", \"week6_7\": \"1\", \"week10_11\": 1, \"week14_plus\": \"1\","
                + " \"avg_yield\": \"1\", \"sativa\": \"0\", \"avarage_rating\": 4.5, \"totalReviewsPerListing\": \"12\"},"
                + "{\"id\": \"2\", \"name\": \"Two\", \"week7_8\": \"1\", \"week8_9\": \"1\", \"week9_10\": \"1\","
                + " \"week11_12\": \"1\", \"week12_13\": \"1\", \"week13_14\": \"1\", \"avarage_rating\": 3}]}");
        assertEquals(Arrays.asList("One", "Two"), names(wrapped));
        Strain one = wrapped.get(0);
        assertTrue(one.isWeek6() && one.isWeek10() && one.isWeek14() && one.isAverageYield());
        assertFalse(one.isWeek7() || one.isWeek8() || one.isWeek9() || one.isWeek11() || one.isWeek12()
                || one.isWeek13() || one.isSativa() || one.isLowYield());
        assertEquals(4.5, one.getAverageRating(), 0);
        assertEquals(12, one.getTotalReviews());
        Strain two = wrapped.get(1);
        assertTrue(two.isWeek7() && two.isWeek8() && two.isWeek9() && two.isWeek11() && two.isWeek12() && two.isWeek13());
        assertFalse(two.isWeek6() || two.isWeek10() || two.isWeek14());
        assertEquals(3.0, two.getAverageRating(), 0);

        // A bare array is accepted as well; a missing rating reads as 0.0.
        List<Strain> bare = Strain.listFromJsonString("[{\"id\": \"3\", \"name\": \"Three\", \"hybrid\": 1,"
                + " \"yield\": \"High\", \"floweringtime\": \"8 weeks\", \"floweringtype\": \"Autoflower\"}]");
        assertEquals("3", bare.get(0).getId());
        assertTrue(bare.get(0).isHybrid());
        assertEquals("High", bare.get(0).getYield());
        assertEquals("8 weeks", bare.get(0).getFloweringTime());
        assertEquals("Autoflower", bare.get(0).getFloweringType());
        assertEquals(0.0, bare.get(0).getAverageRating(), 0);
        assertTrue(Strain.listFromJsonString("{\"strains\": []}").isEmpty());
        assertTrue(Strain.listFromJsonString("[]").isEmpty());
    }

    @Test
    public void anObjectWithoutTheStrainsOrAnEmptyBodyIsAParseErrorAndDoesNotHang() throws Exception {
        // Both inputs must throw a parse error instead of returning or blocking.
        AppTestCase.parseFails(() -> Strain.listFromJsonString("{\"status\":\"error\",\"message\":\"No strain\"}"));
        AppTestCase.parseFails(() -> Strain.listFromJsonString(""));
    }

    @Test
    public void filterLetsHybridsThroughATypeAndRequiresEverySetFlag() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String list = "[" + String.join(",",
                strain("1", "Sat", "sativa photoperiod week8_9 high_yield"),
                strain("2", "Ind", "indica photoperiod week8_9 week9_10 low_yield"),
                strain("3", "Hyb Kush", "hybrid autoflower week6_7 avg_yield"),
                strain("4", "Ind Kush", "indica photoperiod week9_10 high_yield")) + "]";
        // The list file is written before getInstance, so the search works on these four strains.
        Files.write(new File(context.getCacheDir(), StrainManager.STRAIN_FILE_NAME).toPath(),
                list.getBytes(StandardCharsets.UTF_8));
        StrainManager manager = StrainManager.getInstance(context, "http://127.0.0.1:1/", "key", Volley.newRequestQueue(context));

        // The default setting with an empty query returns every strain, sorted by name.
        assertEquals(Arrays.asList("Hyb Kush", "Ind", "Ind Kush", "Sat"), search(manager, "", new StrainFilterSetting()));
        // A null query acts like an empty one, and a type filter still lets the hybrid through.
        assertEquals(Arrays.asList("Hyb Kush", "Sat"), search(manager, null, filter(StrainFilterSetting.Type.SATIVA, "")));
        assertEquals(Arrays.asList("Hyb Kush", "Ind", "Ind Kush"), search(manager, "", filter(StrainFilterSetting.Type.INDICA, "")));
        assertEquals(Arrays.asList("Hyb Kush"), search(manager, "", filter(StrainFilterSetting.Type.HYBRID, "")));
        // The query ignores case; the hybrid passes the type but fails photoperiod, so only the
        // photoperiod indica is left.
        assertEquals(Arrays.asList("Ind Kush"), search(manager, "kUSH", filter(StrainFilterSetting.Type.INDICA, "photo")));
        // w8 maps to week8_9; both Ind and Sat have it and are photoperiod.
        assertEquals(Arrays.asList("Ind", "Sat"), search(manager, "", filter(ALL, "w8 photo")));
        // Every set flag is required, so only Ind, with both week8_9 and week9_10, is left.
        assertEquals(Arrays.asList("Ind"), search(manager, "", filter(ALL, "w8 w9")));
        assertEquals(Arrays.asList("Hyb Kush"), search(manager, "", filter(ALL, "auto w6 avg")));
        assertEquals(Arrays.asList("Ind Kush", "Sat"), search(manager, "", filter(ALL, "high")));
        assertEquals(Arrays.asList("Ind"), search(manager, "", filter(ALL, "low")));
        // No strain has all seven weeks, so the result is empty.
        assertEquals(Arrays.asList(), search(manager, "", filter(ALL, "w6 w7 w10 w11 w12 w13 w14")));
    }

    @Test
    public void filterSettingComesBackWholeFromTheParcelBetweenActivities() {
        StrainFilterSetting setting = filter(StrainFilterSetting.Type.INDICA, "auto w13 high");
        Parcel parcel = Parcel.obtain();
        setting.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it has to go back to 0 before reading.
        parcel.setDataPosition(0);
        StrainFilterSetting back = StrainFilterSetting.CREATOR.createFromParcel(parcel);

        assertEquals(StrainFilterSetting.Type.INDICA, back.type);
        assertTrue(back.isAutoflower && back.isWeek13 && back.isHighYield);
        // Flags that were not set must also come back false.
        assertFalse(back.isPhotoperiod || back.isWeek6 || back.isWeek12 || back.isWeek14 || back.isLowYield || back.isAverageYield);
    }

    @Test
    public void adapterSectionsPutDigitsUnderHashAndMapPositions() throws Exception {
        List<Strain> strains = Strain.listFromJsonString("[" + String.join(",", strain("1", "2 Fast", ""),
                strain("2", "8 Ball", ""), strain("3", "Afghan", ""), strain("4", "Amnesia", ""),
                strain("5", "Blue", ""), strain("6", "Cheese", "")) + "]");
        StrainListFragment.StrainAdapter adapter = new StrainListFragment.StrainAdapter(RuntimeEnvironment.getApplication());
        adapter.setData(strains);

        // The two digit names share "#", and letters appear only when some name starts with them.
        assertEquals("[#, A, B, C]", Arrays.toString(adapter.getSections()));
        assertEquals(0, adapter.getPositionForSection(0));
        // Section A starts at position 2, after the two digit names; B is at 4 and C at 5.
        assertEquals(2, adapter.getPositionForSection(1));
        assertEquals(4, adapter.getPositionForSection(2));
        assertEquals(5, adapter.getPositionForSection(3));
        // Position 1, "8 Ball", falls in the "#" section.
        assertEquals(0, adapter.getSectionForPosition(1));
        assertEquals(1, adapter.getSectionForPosition(3));
        assertEquals(3, adapter.getSectionForPosition(5));
        // Passing null empties both the items and the sections.
        adapter.setData(null);
        assertEquals(0, adapter.getCount());
        assertEquals(0, adapter.getSections().length);
    }
}
