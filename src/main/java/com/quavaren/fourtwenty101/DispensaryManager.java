/*
 * Loads a cached list of dispensaries and searches it, and sends per-dispensary requests to a web
 * endpoint through a shared Volley queue. A search first checks the in-memory list. If the list is
 * absent, the cache file is parsed on a background task. If the file is also missing, a sync is
 * requested and a status observer waits for it to end before parsing. Once parsed, the list is
 * kept, and later searches filter it directly on the caller's thread. Network requests are tagged
 * with their listener so the matching cancelRequests overload can drop them, while the no-argument
 * overload detaches sync observers that are still waiting.
 */
package com.quavaren.fourtwenty101;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispensaryManager {

    /**
     * Name of the file under the app cache directory that the sync fills and parseDispensaries
     * reads.
     */
    public static final String DISPENSARY_FILE_NAME = "dispensaries";

    private static final String JSON_STATUS = "status";
    private static final String JSON_SUCCESS = "success";
    private static final String JSON_OPEN_CLOSE_TEXT = "openclosetime";
    private static final String JSON_PHOTOS_IMAGES = "images";
    private static final String JSON_PHOTOS_IMAGE_LINK = "big_image";

    private final static String TAG = DispensaryManager.class.getSimpleName();

    /**
     * Process-wide instance created by the first getInstance call; later calls return it and
     * ignore their arguments.
     */
    private static DispensaryManager _instance;

    /**
     * Synchronized so two threads calling first cannot each build an instance. The endpoint, key,
     * queue and context given on any later call have no effect.
     */
    public static synchronized DispensaryManager getInstance(Context context, String dispensaryEndPoint, String apiKey, RequestQueue requestQueue) {
        if (_instance == null) {
            _instance = new DispensaryManager(context, dispensaryEndPoint, apiKey, requestQueue);
        }
        return _instance;
    }

    private final RequestQueue _requestQueue;

    private final String _dispensaryEndpoint;
    private final String _apiKey;
    private final File _dispensaryFile;

    /**
     * Null until a parse succeeds; afterwards every search reads this list. A location search
     * sorts it in place, so the order later searches see can change. A failed parse leaves it
     * null, so the next search loads again.
     */
    private List<Dispensary> _dispensaries;

    /**
     * Handles of sync observers still waiting; the copy-on-write list lets cancelRequests iterate
     * over a snapshot while an observer removes its own handle.
     */
    private List<Object> _syncListenerHandles = new CopyOnWriteArrayList<>();

    private DispensaryManager(Context context, String dispensaryEndPoint, String apiKey, RequestQueue requestQueue) {
        _dispensaryEndpoint = dispensaryEndPoint;
        // The key is stored with a leading slash so it can be appended straight to a URL: endpoint
        // "E/", id "7" and key "K" give "E/7/K". addReview strips the slash again with
        // substring(1).
        _apiKey = "/" + apiKey;
        _dispensaryFile = new File(context.getCacheDir(), DISPENSARY_FILE_NAME);
        _requestQueue = requestQueue;
    }

    /**
     * The distance and type settings here pass every entry: MORE_THAN_50 and ALL exclude nothing,
     * the null location skips sorting, the empty name matches all, and -1 removes the result
     * limit.
     */
    public void getAll(DispensarySearchListener dispensarySearchListener) {
        FilterSetting filter = new FilterSetting(
                false,
                FilterSetting.Distance.MORE_THAN_50,
                FilterSetting.Type.ALL,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false
        );
        search(null, "", filter, -1, dispensarySearchListener);
    }

    /**
     * Results reach the listener, not a return value. When the list is already loaded, the
     * listener runs before this method returns; otherwise it runs later, after a parse and
     * possibly a sync.
     */
    public void search(LatLng location, String partialName, FilterSetting filter, int maxResults, DispensarySearchListener dispensarySearchListener) {
        if (_dispensaries != null) {
            // We've got the dispensaries already loaded, so do the search.
            doSearch(location, partialName, filter, maxResults, dispensarySearchListener);
        } else {
            // We haven't got the dispensaries loaded. Load them first and then do the search.
            Log.d(TAG, "Starting load of dispensaries.");
            loadDispensaries(location, partialName, filter, maxResults, dispensarySearchListener);
        }
    }

    /**
     * Fetches one dispensary from endpoint + id + key; the listener doubles as the request tag so
     * cancelRequests(listener) can find it.
     */
    public void getDispensary(String id, Response.Listener<Dispensary> listener, Response.ErrorListener errorListener) {
        Dispensary.DispensaryRequest request = new Dispensary.DispensaryRequest(
                _dispensaryEndpoint + id + _apiKey, listener, errorListener);
        request.setTag(listener);
        _requestQueue.add(request);
    }

    public void getOpenCloseText(String id, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        JsonRequest<String> request = new JsonRequest<String>(
                Request.Method.GET,
                _dispensaryEndpoint + id + "/" + JSON_OPEN_CLOSE_TEXT + _apiKey,
                null, listener, errorListener) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> r;
                try {
                    // Decodes the body with the charset named in the response headers before
                    // parsing it as JSON.
                    String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    JSONObject data = new JSONObject(json);
                    // A body without an openclosetime string throws JSONException, which reaches
                    // the error listener as a ParseError.
                    String text = data.getString(JSON_OPEN_CLOSE_TEXT);
                    // The response's cache headers are kept so Volley can cache the result.
                    r = Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    r = Response.error(new ParseError(e));
                } catch (JSONException je) {
                    r = Response.error(new ParseError(je));
                }
                return r;
            }
        };
        request.setTag(listener);
        _requestQueue.add(request);
    }

    /**
     * Fetches reviews from endpoint + id + "/reviews" + key; the review list request does the
     * parsing.
     */
    public void getReviews(String id, Response.Listener<List<Review>> listener, Response.ErrorListener errorListener) {
        Review.ReviewListRequest request = new Review.ReviewListRequest(
                _dispensaryEndpoint + id + "/reviews" + _apiKey, listener, errorListener);
        request.setTag(listener);
        _requestQueue.add(request);
    }

    public void getPhotos(String id, Response.Listener<List<String>> listener, Response.ErrorListener errorListener) {
        JsonRequest<List<String>> request = new JsonRequest<List<String>>(
                Request.Method.GET,
                _dispensaryEndpoint + id + "/photos" + _apiKey,
                null, listener, errorListener) {
            @Override
            protected Response<List<String>> parseNetworkResponse(NetworkResponse response) {
                Response<List<String>> r;
                try {
                    String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    JSONObject data = new JSONObject(json);
                    List<String> photoList;
                    // A body with no images array yields an empty list rather than an error. Each
                    // array element must be an object with a big_image string, or the whole
                    // response fails as a ParseError.
                    if (data.has(JSON_PHOTOS_IMAGES)) {
                        JSONArray jsonArray = data.getJSONArray(JSON_PHOTOS_IMAGES);
                        int numItems = jsonArray.length();
                        photoList = new ArrayList<>(numItems);
                        for (int i = 0; i < numItems; i++) {
                            photoList.add(jsonArray.getJSONObject(i).getString(JSON_PHOTOS_IMAGE_LINK));
                        }
                    } else {
                        photoList = new ArrayList<>(0);
                    }
                    r = Response.success(photoList, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    r = Response.error(new ParseError(e));
                } catch (JSONException je) {
                    r = Response.error(new ParseError(je));
                }
                return r;
            }
        };
        request.setTag(listener);
        _requestQueue.add(request);
    }

    /**
     * All review fields travel as query parameters on a POST with no body. appendQueryParameter
     * encodes each value, so titles and text with spaces or symbols survive. The listener gets one
     * onReviewAdded call per response, true only when the server answers status "success".
     */
    public void addReview(String dispensaryId, String userId, String title, String reviewText, int budQuality, int atmosphere, int staff, int accessibility, int price, final DispensaryReviewListener listener) {
        Uri uri = Uri.parse(_dispensaryEndpoint + dispensaryId + "/reviews/add/");
        uri = uri.buildUpon().appendQueryParameter("customer_id", userId)
                .appendQueryParameter("apikey", _apiKey.substring(1))
                .appendQueryParameter("budquality", String.valueOf(budQuality))
                .appendQueryParameter("revatmosphere", String.valueOf(atmosphere))
                .appendQueryParameter("revstaff", String.valueOf(staff))
                .appendQueryParameter("revaccessibility", String.valueOf(accessibility))
                .appendQueryParameter("revprice", String.valueOf(price))
                .appendQueryParameter("review_title", title)
                .appendQueryParameter("reviews_text", reviewText)
                .build();
        String url = uri.toString();
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        boolean success = false;
                        try {
                            // A missing status field is logged and counts as failure, since
                            // success stays false.
                            success = JSON_SUCCESS.equals(response.getString(JSON_STATUS));
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException while adding review.", e);
                        }
                        listener.onReviewAdded(success);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error while adding review: " + error.getMessage(), error);
                        // Network and server errors also report false, so the caller handles every
                        // failure the same way.
                        listener.onReviewAdded(false);
                    }
                }
        );
        // Tagging by listener lets cancelRequests(DispensaryReviewListener) drop the request, for
        // example when the reviewing screen is destroyed.
        request.setTag(listener);
        _requestQueue.add(request);
    }

    public void cancelRequests(Response.Listener<?> listener) {
        // The null check keeps null from being passed to cancelAll.
        if (listener != null) {
            _requestQueue.cancelAll(listener);
        }
    }

    public void cancelRequests(DispensaryReviewListener listener) {
        if (listener != null) {
            _requestQueue.cancelAll(listener);
        }
    }

    /**
     * Detaches every sync observer registered by loadDispensaries, so searches still waiting for a
     * sync never reach their listener.
     */
    public void cancelRequests() {
        for (Object handle: _syncListenerHandles) {
            ContentResolver.removeStatusChangeListener(handle);
        }
    }

    /**
     * Runs on the thread that delivered the list, and needs _dispensaries to be non-null.
     */
    private void doSearch(LatLng location, String partialName, FilterSetting filter, int maxResults, DispensarySearchListener dispensarySearchListener) {
        // Sorting the shared list itself by distance means the first maxResults matches found are
        // the nearest ones.
        if (location != null) {
            // Order the dispensaries by distance.
            Collections.sort(_dispensaries, new Dispensary.DistanceComparator(location, false));
        }
        List<Dispensary> result;
        // A zero limit gives an empty result, since the loop below stops before reading any entry.
        if (maxResults >= 0) {
            result = new ArrayList<>(maxResults);
        } else {
            result = new ArrayList<>();
        }
        int i = 0;
        int numFound = 0;
        String nameSearch;
        // Name matching is a case-insensitive substring test, and a null or empty name matches
        // everything. Locale.US keeps the lowercasing the same across device locales.
        boolean hasName = !TextUtils.isEmpty(partialName);
        if (hasName) {
            nameSearch = partialName.toLowerCase(Locale.US);
        } else {
            nameSearch = "";
        }
        // The loop stops at the end of the list or once maxResults matches are found; of the
        // negative limits, only -1 is unlimited.
        while (i < _dispensaries.size()
                && (maxResults == -1 || numFound < maxResults)) {
            // Distance test: MORE_THAN_50 passes everything, even entries without a location.
            // LESS_THAN_50 and LESS_THAN_20 need a location within 50 or 20. An entry with a
            // location within 5 passes under any setting, so 5 is the limit for any other value.
            // For example, an entry at 12 passes LESS_THAN_20 but no other restricted setting.
            // Type ALL passes everything; other types need the matching flag.
            Dispensary dispensary = _dispensaries.get(i);
            // Did we get a partial name?
            if ((!hasName || dispensary.getName().toLowerCase(Locale.US).contains(nameSearch))
                    // Check the distance filter
                    && (
                    filter.distance == FilterSetting.Distance.MORE_THAN_50
                            || (
                            filter.distance == FilterSetting.Distance.LESS_THAN_50
                                    && dispensary.getDistance() <= 50f
                                    && dispensary.getLocation() != null)
                            || (
                            filter.distance == FilterSetting.Distance.LESS_THAN_20
                                    && dispensary.getDistance() <= 20f
                                    && dispensary.getLocation() != null)
                            || dispensary.getDistance() <= 5f
                            && dispensary.getLocation() != null
            )
                    // Check the type filter
                    && (
                    filter.type == FilterSetting.Type.ALL
                            || (filter.type == FilterSetting.Type.DISPENSARY && dispensary.isDispensary())
                            || (filter.type == FilterSetting.Type.DELIVERY && dispensary.hasDelivery())
                            || (filter.type == FilterSetting.Type.DOCTOR && dispensary.hasDoctor())
            )
                    ) {
                // Check the additional filter settings
                if ((
                        !filter.isLabTested
                                || dispensary.isLabTested()
                )
                        && (
                        !filter.takesCreditCards
                                || dispensary.takesCreditCards()
                )
                        && (
                        !filter.hasAtm
                                || dispensary.hasAtm()
                )
                        && (
                        !filter.hasSecurity
                                || dispensary.hasSecurityGuard()
                )
                        && (
                        !filter.isAccessible
                                || dispensary.isHandicapAccessible()
                )
                        && (
                        !filter.is18Plus
                                || dispensary.is18plus()
                )
                        && (
                        !filter.is21Plus
                                || dispensary.is21plus()
                )
                        && (
                        !filter.hasCoupons
                                || dispensary.hasCoupons()
                )
                        && (
                        !filter.vendorsOk
                                || dispensary.hasVendors()
                )
                        && (
                        !filter.isOrganic
                                || dispensary.isOrganic()
                )
                        && (
                        !filter.hasPhotos
                                || dispensary.hasPhotos()
                )
                        ) {
                    // Reached only when every flag set in the filter is matched by the dispensary;
                    // unset flags exclude nothing.
                    result.add(dispensary);
                    numFound++;
                }
            }
            i++;
        }
        // The featured ordering only reorders the dispensaries already chosen. It measures from the
        // search location, so a search without one (a name search before any fix) skips it.
        if (filter.useFeaturedLevel && location != null) {
            Collections.sort(result, new Dispensary.DistanceComparator(location, true));
        }
        // An empty list means nothing matched, unlike the null that parseDispensaries sends after
        // a failed load.
        dispensarySearchListener.onSearchFinished(result);
    }

    /**
     * Each call made while the file is missing registers its own observer, so several early
     * searches each wait for the sync and each parse the file.
     */
    private void loadDispensaries(final LatLng location, final String partialName, final FilterSetting filter, final int maxResults, final DispensarySearchListener dispensarySearchListener) {
        if (_dispensaryFile.exists()) {
            parseDispensaries(location, partialName, filter, maxResults, dispensarySearchListener);
        } else {
            // The file isn't found. Check to see if the sync service is already working.
            boolean isSyncing = ContentResolver.isSyncActive(SyncAdapter.SYNC_ACCOUNT, SyncAdapter.SYNC_AUTHORITY);
            // A sync that is already running is waited on rather than requested a second time.
            if (!isSyncing) {
                /* The file isn't found, and no sync service is apparently running.
                Start the sync service. */
                Bundle syncArgs = new Bundle(2);
                // The expedited and manual extras ask for the sync to run now instead of on the
                // system's schedule.
                syncArgs.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                syncArgs.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                ContentResolver.requestSync(SyncAdapter.SYNC_ACCOUNT, SyncAdapter.SYNC_AUTHORITY, syncArgs);
            }
            // Now wait for the sync service to finish.
            DispensarySyncStatusObserver observer = new DispensarySyncStatusObserver() {
                @Override
                public void onStatusChanged(int which) {
                    // Sync state is read fresh on every callback; the file check is only logged.
                    boolean active = ContentResolver.isSyncActive(SyncAdapter.SYNC_ACCOUNT, SyncAdapter.SYNC_AUTHORITY);
                    boolean pending = ContentResolver.isSyncPending(SyncAdapter.SYNC_ACCOUNT, SyncAdapter.SYNC_AUTHORITY);
                    boolean fileExists = _dispensaryFile.exists();
                    Log.d(TAG, "onStatusChanged: " + (active ? "active" : "not active") + ", " + (pending ? "pending" : "not pending") + ", " + (fileExists ? "file exists" : "file doesn't exist"));
                    // The file is parsed only once the sync is neither active nor pending. Until then
                    // every status change is ignored; a sync that wrote no file ends in a failure.
                    if (!active && !pending) {
                        // The sync service has finished. Stop listening and parse the file in the background.
                        ContentResolver.removeStatusChangeListener(getHandle());
                        // Removing the handle after unregistering keeps cancelRequests from
                        // touching an observer that has already finished.
                        _syncListenerHandles.remove(getHandle());
                        // If the sync wrote no file, the parse hits FileNotFoundException and the
                        // listener receives null.
                        parseDispensaries(location, partialName, filter, maxResults, dispensarySearchListener);
                    }
                }
            };
            // The handle exists only after registration, so it is stored on the observer
            // afterwards; the observer needs it to unregister itself.
            Object handle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, observer);
            observer.setHandle(handle);
            _syncListenerHandles.add(handle);
        }
    }

    /**
     * Reads the whole cache file on a background thread and passes the parsed list to doSearch in
     * onPostExecute. On any caught read or parse error, the listener gets null instead.
     */
    private void parseDispensaries(final LatLng location, final String partialName, final FilterSetting filter, final int maxResults, final DispensarySearchListener dispensarySearchListener) {
        // Parse the file in the background.
        new AsyncTask<Void, Void, List<Dispensary>>() {
            @Override
            protected List<Dispensary> doInBackground(Void... params) {
                long t = System.currentTimeMillis();
                InputStream inStream = null;
                BufferedReader reader = null;
                List<Dispensary> result = null;
                try {
                    inStream = new FileInputStream(_dispensaryFile);
                    reader = new BufferedReader(new InputStreamReader(inStream));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so the lines are joined without them before
                    // parsing.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    String json = builder.toString();
                    result = Dispensary.listFromJsonString(json);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "FileNotFoundException while parsing dispensaries.", e);
                } catch (JsonParseException e) {
                    Log.e(TAG, "JsonParseException while parsing dispensaries: " + e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, "IOException while parsing dispensaries: " + e.getMessage(), e);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "NumberFormatException while parsing dispensaries: " + e.getMessage(), e);
                } finally {
                    // The reader and the stream are closed separately, so the stream is still
                    // closed if the failure came before the reader was built.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e(TAG, "IOException closing reader.", e);
                        }
                    }
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (IOException e) {
                            Log.e(TAG, "IOException closing input stream.", e);
                        }
                    }
                }
                long t2 = System.currentTimeMillis();
                Log.d(TAG, "Parsed dispensaries: " + (t2 - t));
                // Null when any caught exception occurred, since result is set only after a full
                // read and parse.
                return result;
            }

            @Override
            protected void onPostExecute(List<Dispensary> dispensaries) {
                // Null means the load failed; _dispensaries stays null, so a later search tries
                // again.
                if (dispensaries == null) {
                    dispensarySearchListener.onSearchFinished(null);
                } else {
                    // Storing the list here is what lets later searches skip loading.
                    _dispensaries = dispensaries;
                    // Do the search.
                    doSearch(location, partialName, filter, maxResults, dispensarySearchListener);
                }
            }
        }.execute();
    }

    /**
     * Receives the search results, or null when the list could not be loaded.
     */
    public interface DispensarySearchListener {
        void onSearchFinished(List<Dispensary> result);
    }

    /**
     * Receives the outcome of one addReview call: whether the server accepted the review.
     */
    public interface DispensaryReviewListener {
        void onReviewAdded(boolean success);
    }

    /**
     * Lets an anonymous observer keep the handle returned by its own registration, so it can
     * unregister itself when the sync ends.
     */
    private abstract class DispensarySyncStatusObserver implements SyncStatusObserver {

        private Object _handle;

        public void setHandle(Object handle) {
            _handle = handle;
        }

        public Object getHandle() {
            return _handle;
        }
    }
}
