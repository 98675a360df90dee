/*
 * Models one favorite entry read from a JSON feed, plus a Volley request that downloads and parses
 * that feed. FavoriteListRequest decodes the response bytes with the header charset and hands the
 * text to listFromJsonString, which streams it with Jackson into Favorite objects. The list is
 * then returned with cache data from the response, and any decoding or parsing failure becomes a
 * ParseError. Favorites sort by date added, and the listing a favorite points to is attached later
 * through setListing, the only mutable field.
 */
package com.quavaren.fourtwenty101;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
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

public class Favorite implements Comparable<Favorite> {
    
    private final String _id;
    private final String _userId;
    private final String _listingId;
    private final Date _dateAdded;
    /**
     * Null until setListing is called; the parser never fills it.
     */
    private Dispensary _listing;
    
    public String getId() {
        return _id;
    }

    public String getUserId() {
        return _userId;
    }

    public String getListingId() {
        return _listingId;
    }

    public Date getDateAdded() {
        return _dateAdded;
    }

    public Dispensary getListing() {
        return _listing;
    }

    public void setListing(final Dispensary listing) {
        _listing = listing;
    }
    
    
    @Override
    public int compareTo(final Favorite other) {
        // Both dates are non-null for parsed items: a missing date is the epoch, and
        // parseDateString never returns null.
        return _dateAdded.compareTo(other._dateAdded);
    }
    
    
    private Favorite(final String id, final String userId, final String listingId, final Date dateAdded) {
        _id = id;
        _userId = userId;
        _listingId = listingId;
        _dateAdded = dateAdded;
    }
    
    private static final String JSON_FAVORITES = "favorites";
    private static final String JSON_FAVORITE_ID = "watchlist_id";
    private static final String JSON_USER_ID = "customer_id";
    private static final String JSON_LISTING_ID = "listing_id";
    private static final String JSON_DATE_ADDED = "date";
    private static final String JSON_TYPE = "type";
    /**
     * Reads an object whose "favorites" field is an array of objects; other top-level fields are
     * skipped with their values. Only entries whose type is "0" are kept; missing keys leave null
     * fields and the epoch as the date. Input that ends before the object does throws.
     */
    public static List<Favorite> listFromJsonString(String jsonString) throws JsonParseException, IOException {
        List<Favorite> items = new ArrayList<Favorite>();
    
        JsonParser jsonParser = new JsonFactory().createParser(jsonString);
        
        // Steps onto the root's opening token so each pass of the loop below starts at a field
        // name.
        jsonParser.nextToken();
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            // At end of input nextToken returns null, which never equals END_OBJECT, so without
            // this check the loop would never end.
            if (jsonParser.currentToken() == null) {
                throw new JsonParseException(jsonParser, "Unexpected end-of-input");
            }
            String fieldName = jsonParser.getCurrentName();
            if (JSON_FAVORITES.equals(fieldName)) {
                // Steps onto the array's opening bracket; each pass of the next loop then lands on
                // an element's opening brace.
                jsonParser.nextToken();
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    String id = null;
                    String userId = null;
                    String listingId = null;
                    // The defaults are reset for each element so values never carry over from the
                    // previous entry.
                    Date dateAdded = new Date(0);
                    String type = null;
                    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                        String key = jsonParser.getCurrentName();
                        // Moves from the key to its value; getText also returns the text of
                        // numeric values, so ids and dates may arrive as numbers or strings.
                        jsonParser.nextToken();
                        if (JSON_FAVORITE_ID.equals(key)) {
                            id = jsonParser.getText();
                        } else if (JSON_USER_ID.equals(key)) {
                            userId = jsonParser.getText();
                        } else if (JSON_LISTING_ID.equals(key)) {
                            listingId = jsonParser.getText();
                        } else if (JSON_DATE_ADDED.equals(key)) {
                            dateAdded = parseDateString(jsonParser.getText());
                        } else if (JSON_TYPE.equals(key)) {
                            type = jsonParser.getText();
                        }
                    }
                    // A type written as the number 0 or as the string "0" passes; any other or
                    // missing type drops the entry.
                    if ("0".equals(type)) {
                        items.add(new Favorite(id, userId, listingId, dateAdded));
                    }
                }
            } else {
                // On a field name skipChildren does nothing; the next pass lands on the value,
                // whose current name is still the field's, and skipChildren then passes over an
                // object or array value whole.
                jsonParser.skipChildren();
            }
        }
        
        return items;
    }

    /**
     * Returns the epoch for null, empty or unparseable input, so callers never get null; only a
     * parse failure is logged.
     */
    private static Date parseDateString(final String inputString) {
        Date outputDate = new Date(0);
        if (!TextUtils.isEmpty(inputString)) {
            try {
                // Only this exact pattern is tried; a date with another layout falls back to the
                // epoch.
                outputDate = DateUtils.parseDate(inputString, new String[] {"yyyy-MM-dd HH:mm:ss"});
            } catch (DateParseException e) {
                Log.d(Favorite.class.getSimpleName(), "DateParseException with input: " + inputString);
            }
        }
        
        return outputDate;
    }    
    
    /**
     * Plain GET with no body; the listener receives the parsed list and the error listener
     * receives any ParseError.
     */
    public static class FavoriteListRequest extends JsonRequest<List<Favorite>> {
        
        
        public FavoriteListRequest(final String feedUrl,
                    final Response.Listener<List<Favorite>> listener, final Response.ErrorListener errorListener) {
            super(Request.Method.GET, feedUrl, null, listener, errorListener);
        }
        
        @Override
        protected Response<List<Favorite>> parseNetworkResponse(NetworkResponse response) {
            Response<List<Favorite>> result;
            try {
                // Volley's parseCharset reads the Content-Type charset and falls back to
                // ISO-8859-1 when none is given.
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                List<Favorite> items = listFromJsonString(jsonString);
                // Cache data comes from the response headers, so Volley's cache follows what the
                // server sent.
                result = Response.success(items, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                // All three failure kinds are wrapped the same way, so the error listener cannot
                // tell them apart except by the cause.
                result = Response.error(new ParseError(e));
            } catch (JsonParseException e) {
                result = Response.error(new ParseError(e));
            } catch (IOException e) {
                result = Response.error(new ParseError(e));
            }
            
            return result;
        }
    }

}
