/*
 * Checks how Favorite and Review lists are parsed from server JSON bodies: which entries are kept,
 * how "yyyy-MM-dd HH:mm:ss" dates are read, that empty or unreadable dates become the epoch, and
 * how the parsed objects sort. The expected Dates come from ISO instants built by at, so the
 * server's date strings are expected to be read as UTC. Empty or blank bodies must fail to parse.
 */
package com.quavaren.fourtwenty101;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoriteAndReviewParsingTest {

    /**
     * Turns an ISO-8601 instant such as "...T12:00:00Z" into the Date that the parsers should
     * produce.
     */
    private static Date at(String instant) {
        return Date.from(Instant.parse(instant));
    }

    @Test
    public void favoritesKeepDispensariesOnlyAndFallBackToTheEpochForBadDates() throws Exception {
        List<Favorite> favorites = Favorite.listFromJsonString("{\"status\":\"success\",\"favorites\":["
                + "{\"watchlist_id\":\"1\",\"customer_id\":\"501\",\"listing_id\":\"102\",\"date\":\"2014-05-01 12:00:00\",\"type\":\"0\"},"
                + "{\"watchlist_id\":\"2\",\"customer_id\":\"501\",\"listing_id\":\"201\",\"date\":\"2014-05-02 12:00:00\",\"type\":\"1\"},"
                + "{\"watchlist_id\":\"3\",\"customer_id\":\"501\",\"listing_id\":\"103\",\"date\":\"2014-05-03 12:00:00\"},"
                + "{\"watchlist_id\":\"4\",\"customer_id\":\"501\",\"listing_id\":\"104\",\"date\":\"\",\"type\":\"0\"},"
                + "{\"watchlist_id\":\"5\",\"customer_id\":\"501\",\"listing_id\":\"105\",\"date\":\"May 5th\",\"type\":\"0\"}]}");

        // Only entries with type "0" are kept: 201 (type "1") and 103 (no type) are dropped,
        // leaving 102, 104 and 105.
        assertEquals(3, favorites.size());
        assertEquals("1", favorites.get(0).getId());
        assertEquals("102", favorites.get(0).getListingId());
        assertEquals(at("2014-05-01T12:00:00Z"), favorites.get(0).getDateAdded());
        // 104 has an empty date and 105 has "May 5th"; neither can be read, so both become
        // Date(0).
        assertEquals(new Date(0), favorites.get(1).getDateAdded());
        assertEquals(new Date(0), favorites.get(2).getDateAdded());
        // Reverse natural order puts 102 first, since it is the only entry with a date later than
        // the epoch.
        Collections.sort(favorites, Collections.reverseOrder());
        assertEquals("102", favorites.get(0).getListingId());
    }

    @Test
    public void reviewsReadTheirFieldsDatesAndRatingsAndFallBackToTheEpoch() throws Exception {
        List<Review> reviews = Review.listFromJsonString("{\"status\":\"success\",\"reviews\":["
                + "{\"reviews_id\":\"3\",\"listing_id\":\"101\",\"customers_username\":\"greenthumb\",\"date_added\":\"2014-06-20 16:45:00\","
                + "\"reviews_rating\":4.6,\"review_title\":\"Still great\",\"reviews_text\":\"As good as ever.\",\"customers_photo\":\"avatar.png\"},"
                + "{\"reviews_id\":\"4\",\"date_added\":\"\",\"reviews_rating\":\"3.5\"},"
                + "{\"reviews_id\":\"5\",\"date_added\":\"20/06/2014\",\"reviews_rating\":2}]}");

        assertEquals(3, reviews.size());
        Review first = reviews.get(0);
        assertEquals("3", first.getId());
        assertEquals(at("2014-06-20T16:45:00Z"), first.getDateAdded());
        assertEquals(4.6, first.getOverallRating(), 0);
        assertEquals("Still great", first.getTitle());
        assertEquals("As good as ever.", first.getText());
        // The rating is read whether it is sent as a JSON number (4.6, 2) or as a string ("3.5").
        assertEquals(3.5, reviews.get(1).getOverallRating(), 0);
        assertEquals(new Date(0), reviews.get(1).getDateAdded());
        // A day-first date such as "20/06/2014" does not match the expected form, so it becomes
        // the epoch as well.
        assertEquals(new Date(0), reviews.get(2).getDateAdded());
        // An empty array gives an empty list, and a missing "status" field does not cause an
        // error.
        assertEquals(0, Review.listFromJsonString("{\"reviews\":[]}").size());

        List<Review> undated = Review.listFromJsonString("{\"reviews\":[{\"reviews_id\":\"6\",\"date_added\":\"2014-06-20 16:45:00\"},"
                + "{\"reviews_id\":\"7\",\"reviews_rating\":1}]}");
        // Natural order is ascending by date, so review 7, which has no date and so gets the
        // epoch, sorts first.
        Collections.sort(undated);
        assertEquals("7", undated.get(0).getId());
        assertEquals(new Date(0), undated.get(0).getDateAdded());
    }

    @Test
    public void anEmptyBodyIsAParseErrorAndDoesNotHang() throws Exception {
        // Both an empty body and a body of only whitespace must throw a parse error and not return
        // a list.
        AppTestCase.parseFails(() -> Favorite.listFromJsonString(""));
        AppTestCase.parseFails(() -> Review.listFromJsonString(" "));
    }
}
