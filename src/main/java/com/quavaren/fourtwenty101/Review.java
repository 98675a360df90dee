/*
 * Turns a JSON reviews feed into immutable Review objects, and fetches that feed over HTTP with
 * Volley. ReviewListRequest sends a GET, decodes the response body with the charset named in its
 * headers, and passes the text to listFromJsonString. That method streams through the text with a
 * Jackson parser and builds one Review per element of the "reviews" array. Encoding, JSON syntax,
 * I/O and non-numeric rating failures become a Volley ParseError instead of escaping the request.
 * Reviews compare by their added date, so sorting a list puts the oldest first.
 */
package com.quavaren.fourtwenty101;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * All fields are final and set only by the private constructor, so every instance comes out of
 * listFromJsonString.
 */
public class Review implements Comparable<Review>
{
    /**
     * Keys are matched with equals, so they must appear in the feed exactly as written, case
     * included.
     */
    private static final String JSON_REVIEWS = "reviews";
    private static final String JSON_REVIEW_ID = "reviews_id";
    private static final String JSON_LISTING_ID = "listing_id";
    private static final String JSON_USERNAME = "customers_username";
    private static final String JSON_DATE_ADDED = "date_added";
    private static final String JSON_OVERALL_RATING = "reviews_rating";
    private static final String JSON_REVIEW_TITLE = "review_title";
    private static final String JSON_REVIEW_TEXT = "reviews_text";
    private static final String JSON_USER_IMAGE = "customers_photo";

    private final String _id;
    private final String _listingId;
    private final String _userName;
    private final Date _dateAdded;
    private final double _overallRating;
    private final String _title;
    private final String _text;
    private final String _userImageLink;

    public String getId()
    {
        return _id;
    }

    public String getListingId()
    {
        return _listingId;
    }

    public String getUserName()
    {
        return _userName;
    }

    public Date getDateAdded()
    {
        return _dateAdded;
    }

    public double getOverallRating()
    {
        return _overallRating;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getText()
    {
        return _text;
    }

    public String getUserImageLink()
    {
        return _userImageLink;
    }

    /**
     * Compares only _dateAdded, so two reviews stamped with the same second compare as 0 even when
     * their ids differ. A review with a missing or unparseable date sits at the epoch, ahead of
     * any later date.
     */
    @Override
    public int compareTo(Review another)
    {
        return _dateAdded.compareTo(another._dateAdded);
    }

    private Review(String id, String listingId, String userName, Date dateAdded, double overallRating, String title, String text, String userImageLink)
    {
        _id = id;
        _listingId = listingId;
        _userName = userName;
        _dateAdded = dateAdded;
        _overallRating = overallRating;
        _title = title;
        _text = text;
        _userImageLink = userImageLink;
    }

    /**
     * Expects a top-level object; only its "reviews" array is read, and other top-level fields are
     * skipped with their values. An empty array gives an empty list, never null. Input that ends
     * before the object does throws.
     */
    public static List<Review> listFromJsonString(String jsonString) throws JsonParseException, IOException, NumberFormatException
    {
        List<Review> items = new ArrayList<>();

        JsonFactory factory = new JsonFactory();
        JsonParser jsonParser = factory.createParser(jsonString);

        // Consumes the root START_OBJECT without checking it, so each nextToken in the loop below
        // lands on a top-level field name.
        jsonParser.nextToken();
        // A top-level field other than "reviews" is skipped as a whole, nested values included, so
        // only the root's END_OBJECT ends the scan.
        while(jsonParser.nextToken() != JsonToken.END_OBJECT)
        {
            // At end of input nextToken returns null, which never equals END_OBJECT. Without this
            // check, truncated text would keep the loop spinning forever.
            if(jsonParser.currentToken() == null)
            {
                throw new JsonParseException(jsonParser, "Unexpected end-of-input");
            }
            String fieldName = jsonParser.getCurrentName();

            if(JSON_REVIEWS.equals(fieldName))
            {
                // Steps onto the array's START_ARRAY, so each pass of the loop below begins on one
                // review's START_OBJECT.
                jsonParser.nextToken();
                while(jsonParser.nextToken() != JsonToken.END_ARRAY)
                {
                    // Fields absent from a review stay null, the date is the epoch and the rating
                    // stays 0.
                    String id = null;
                    String listingId = null;
                    String userName = null;
                    Date dateAdded = new Date(0);
                    double overallRating = 0;
                    String title = null;
                    String text = null;
                    String userImageLink = null;

                    while(jsonParser.nextToken() != JsonToken.END_OBJECT)
                    {
                        // The current token is a key; the following nextToken moves onto its
                        // value, so getText returns the value's text. Quoted and unquoted scalars
                        // both come back as text: a rating written as 4.5 or as "4.5" both give
                        // 4.5.
                        String localFieldName = jsonParser.getCurrentName();
                        jsonParser.nextToken();

                        if(JSON_REVIEW_ID.equals(localFieldName))
                        {
                            id = jsonParser.getText();
                        }
                        else if(JSON_LISTING_ID.equals(localFieldName))
                        {
                            listingId = jsonParser.getText();
                        }
                        else if(JSON_USERNAME.equals(localFieldName))
                        {
                            userName = jsonParser.getText();
                        }
                        else if(JSON_DATE_ADDED.equals(localFieldName))
                        {
                            // A bad date does not fail the list; parseDateString falls back to the
                            // epoch.
                            dateAdded = parseDateString(jsonParser.getText());
                        }
                        else if(JSON_OVERALL_RATING.equals(localFieldName))
                        {
                            // Text that is not a number, such as "" or "n/a", throws
                            // NumberFormatException. That aborts the whole list, not just this
                            // review.
                            overallRating = Double.parseDouble(jsonParser.getText());
                        }
                        else if(JSON_REVIEW_TITLE.equals(localFieldName))
                        {
                            title = jsonParser.getText();
                        }
                        else if(JSON_REVIEW_TEXT.equals(localFieldName))
                        {
                            text = jsonParser.getText();
                        }
                        else if(JSON_USER_IMAGE.equals(localFieldName))
                        {
                            userImageLink = jsonParser.getText();
                        }
                        else
                        {
                            // For an unknown key with a nested object or array, this moves to its
                            // closing token. For a scalar it does nothing, so the next nextToken
                            // reads the following key either way.
                            jsonParser.skipChildren();
                        }
                    }

                    // Reviews are added in feed order, not date order.
                    items.add(new Review(id, listingId, userName, dateAdded, overallRating, title, text, userImageLink));
                }
            }
            else
            {
                jsonParser.skipChildren();
            }
        }

        return items;
    }

    /**
     * Always returns a non-null Date. Null, empty or unmatched text gives the epoch; unmatched
     * text is also logged at debug level. Only the single pattern year-month-day, a space, then
     * 24-hour time with seconds is accepted, so a date with no time part falls back to the epoch.
     */
    private static Date parseDateString(String dateString)
    {
        Date date = new Date(0);
        if(!TextUtils.isEmpty(dateString))
        {
            try
            {
                date = DateUtils.parseDate(dateString, new String[] { "yyyy-MM-dd HH:mm:ss" });
            }
            catch (DateParseException e)
            {
                Log.d(Review.class.getSimpleName(), "DateParseException with input: " + dateString);
            }
        }
        return date;
    }

    /**
     * A GET with no request body. Volley calls parseNetworkResponse off the main thread and
     * delivers the result to the listener on the main thread.
     */
    public static class ReviewListRequest extends JsonRequest<List<Review>>
    {
        public ReviewListRequest(String feedUrl, Response.Listener<List<Review>> listener, Response.ErrorListener errorListener)
        {
            super(Method.GET, feedUrl, null, listener, errorListener);
        }

        @Override
        protected Response<List<Review>> parseNetworkResponse(NetworkResponse response)
        {
            Response<List<Review>> result;
            try
            {
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                List<Review> items = Review.listFromJsonString(jsonString);
                // The cache entry follows the response's caching headers, so Volley may answer a
                // repeat request from its cache.
                result = Response.success(items, HttpHeaderParser.parseCacheHeaders(response));
            }
            catch (UnsupportedEncodingException e)
            {
                // JsonParseException is a subclass of IOException, so its catch must come before
                // the IOException catch, or the compiler rejects it as unreachable.
                result = Response.error(new ParseError(e));
            }
            catch (JsonParseException je)
            {
                result = Response.error(new ParseError(je));
            }
            catch (NumberFormatException nfe)
            {
                result = Response.error(new ParseError(nfe));
            }
            catch (IOException ioe)
            {
                result = Response.error(new ParseError(ioe));
            }

            return result;
        }
    }
}
