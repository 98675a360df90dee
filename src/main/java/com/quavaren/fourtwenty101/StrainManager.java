/*
 * Serves strain data to the app's screens. One shared instance answers searches over a strain list
 * read from a JSON cache file, and sends strain detail, review-list and add-review requests
 * through a Volley queue. A search uses the in-memory list when there is one. Otherwise it parses
 * the cache file on a background task, or, if the file is absent, requests a sync and waits on a
 * sync status observer before parsing. Network requests are tagged with the caller's listener so
 * cancelRequests can drop them by that tag, while pending sync observers are tracked by handle for
 * the no-argument cancelRequests.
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

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fasterxml.jackson.core.JsonParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StrainManager {

    private static final String TAG = StrainManager.class.getSimpleName();

    private static final String JSON_STATUS = "status";
    private static final String JSON_SUCCESS = "success";

    /**
     * Name of the cache file inside the context's cache directory that parseStrains reads;
     * loadStrains uses whether it exists to choose between parsing now and requesting a sync.
     */
    public static final String STRAIN_FILE_NAME = "strains";

    public interface StrainReviewListener {
        void onReviewAdded(boolean success);
    }

    public interface StrainSearchListener {
        void onSearchFinished(List<Strain> results);
    }

    /**
     * The single shared instance, created on the first getInstance call and never replaced
     * afterwards.
     */
    private static StrainManager _instance;

    private final String _strainEndpoint;
    private final String _apiKey;
    private final File _strainFile;
    private final RequestQueue _requestQueue;

    /**
     * Sorted strains from the last successful parse, or null until then, which is how search
     * decides whether loading is still needed; once set it is kept, so later searches do not
     * reread the file.
     */
    private List<Strain> _strains;
    /**
     * Handles of sync observers still waiting for a sync to finish; copy-on-write, so an observer
     * can remove its own handle while cancelRequests() is iterating.
     */
    private List<Object> _syncListenerHandles = new CopyOnWriteArrayList<>();

    /**
     * Only the first call's arguments matter: later calls return the existing instance whatever
     * endpoint, key or queue they pass, so the queue in use belongs to whichever caller created
     * the instance.
     */
    public static synchronized StrainManager getInstance(Context context, String strainEndpoint, String apiKey, RequestQueue requestQueue) {
        if(_instance == null) {
            _instance = new StrainManager(context, strainEndpoint, apiKey, requestQueue);
        }
        return _instance;
    }

    private StrainManager(Context context, String strainEndpoint, String apiKey, RequestQueue requestQueue) {
        _strainEndpoint = strainEndpoint;
        // Kept with a leading slash so getStrain and getReviews can append it straight after the
        // id or "/reviews" as the last path segment; addReview strips the slash again with
        // substring(1).
        _apiKey = "/" + apiKey;

        _strainFile = new File(context.getCacheDir(), STRAIN_FILE_NAME);
        _requestQueue = requestQueue;
    }

    /**
     * The listener is called synchronously when the list is already loaded, otherwise later once
     * loading ends; a failed load reports null instead of a list.
     */
    public void search(String query, StrainFilterSetting filter, StrainSearchListener listener) {
        if(_strains != null) {
            doSearch(query, filter, listener);
        } else {
            loadStrains(query, filter, listener);
        }
    }

    public void getStrain(String id, Response.Listener<Strain> listener, Response.ErrorListener errorListener) {
        // The listener doubles as the request tag, so passing the same object to cancelRequests
        // cancels this request.
        final Request<?> request = new Strain.StrainRequest(_strainEndpoint + id + _apiKey, listener, errorListener).setTag(listener);
        _requestQueue.add(request);
    }

    public void getReviews(String id, Response.Listener<List<Review>> listener, Response.ErrorListener errorListener) {
        final Request<?> request = new Review.ReviewListRequest(_strainEndpoint + id + "/reviews" + _apiKey, listener, errorListener).setTag(listener);
        _requestQueue.add(request);
    }

    /**
     * Sends every field as a URL query parameter on a POST with no body; Uri.Builder
     * percent-encodes each value, so a title or comment containing spaces or '&' stays intact.
     * Unless the request is cancelled first, the listener gets one callback: true only when the
     * JSON reply has status "success".
     */
    public void addReview(String strainId, String userId, String title, String comments, int taste, int smell, int potency, int duration, int texture, final StrainReviewListener listener) {
        final Uri.Builder b = Uri.parse(_strainEndpoint + strainId + "/reviews/add/").buildUpon();
        final String url = b.appendQueryParameter("customer_id", userId)
                .appendQueryParameter("apikey", _apiKey.substring(1))
                .appendQueryParameter("taste", String.valueOf(taste))
                .appendQueryParameter("smell", String.valueOf(smell))
                .appendQueryParameter("potency", String.valueOf(potency))
                .appendQueryParameter("duration", String.valueOf(duration))
                .appendQueryParameter("texture", String.valueOf(texture))
                .appendQueryParameter("review_title", title)
                .appendQueryParameter("reviews_text", comments).build().toString();
        final Request<?> request = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                boolean success = false;
                try {
                    // A reply without a status field raises JSONException, which leaves success
                    // false.
                    success = JSON_SUCCESS.equals(response.getString(JSON_STATUS));
                } catch(JSONException e) {
                    Log.e(TAG, "JSONException while adding review.", e);
                }
                listener.onReviewAdded(success);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error while adding review: " + error.getMessage(), error);
                listener.onReviewAdded(false);
            }
        });
        // Tagged with the review listener so cancelRequests(StrainReviewListener) can cancel it,
        // for example when the screen that posted it is destroyed.
        request.setTag(listener);
        _requestQueue.add(request);
    }

    /**
     * Two overloads because the review listener is not a Response.Listener; both cancel every
     * queued request whose tag is that object, and a null listener is ignored.
     */
    public void cancelRequests(Response.Listener<?> listener) {
        if(listener != null) {
            _requestQueue.cancelAll(listener);
        }
    }

    public void cancelRequests(StrainReviewListener listener) {
        if(listener != null) {
            _requestQueue.cancelAll(listener);
        }
    }

    /**
     * Stops only pending sync waits, not network requests: each stored observer is unregistered,
     * so it no longer triggers a parse and a listener callback.
     */
    public void cancelRequests() {
        for(Object listenerHandle : _syncListenerHandles) {
            ContentResolver.removeStatusChangeListener(listenerHandle);
        }
    }

    /**
     * Walks the loaded list in its sorted order and keeps a strain only if it passes the name
     * check, the type check and every enabled flag; the listener always receives a list, possibly
     * empty.
     */
    private void doSearch(String query, StrainFilterSetting filter, StrainSearchListener listener) {
        List<Strain> results = new ArrayList<>();
        final boolean hasQuery = !TextUtils.isEmpty(query);
        // Names are matched by a case-insensitive substring test in a fixed locale, e.g. query
        // "OG" matches "Sour og"; a null or empty query matches every name.
        final String queryLower = hasQuery ? query.toLowerCase(Locale.US) : "";

        for(Strain strain : _strains) {
            if(hasQuery && !strain.getName().toLowerCase(Locale.US).contains(queryLower)) {
                continue;
            }

            // A non-ALL type filter keeps strains of the chosen type and also every hybrid,
            // whichever type is chosen.
            if(filter.type != StrainFilterSetting.Type.ALL) {
                if(!((filter.type == StrainFilterSetting.Type.SATIVA && strain.isSativa()) ||
                        (filter.type == StrainFilterSetting.Type.INDICA && strain.isIndica()) ||
                        strain.isHybrid())) {
                    continue;
                }
            }

            // Each enabled flag is a separate requirement, so the flags combine with AND: with
            // isWeek8 and isWeek9 both set, a strain must report both to be kept, and with no
            // flags set nothing is excluded here.
            if((filter.isPhotoperiod && !strain.isPhotoperiod()) ||
                    (filter.isAutoflower && !strain.isAutoflower()) ||
                    (filter.isWeek6 && !strain.isWeek6()) ||
                    (filter.isWeek7 && !strain.isWeek7()) ||
                    (filter.isWeek8 && !strain.isWeek8()) ||
                    (filter.isWeek9 && !strain.isWeek9()) ||
                    (filter.isWeek10 && !strain.isWeek10()) ||
                    (filter.isWeek11 && !strain.isWeek11()) ||
                    (filter.isWeek12 && !strain.isWeek12()) ||
                    (filter.isWeek13 && !strain.isWeek13()) ||
                    (filter.isWeek14 && !strain.isWeek14()) ||
                    (filter.isLowYield && !strain.isLowYield()) ||
                    (filter.isAverageYield && !strain.isAverageYield()) ||
                    (filter.isHighYield && !strain.isHighYield())) {
                continue;
            }

            results.add(strain);
        }

        listener.onSearchFinished(results);
    }

    private void loadStrains(final String query, final StrainFilterSetting filter, final StrainSearchListener listener) {
        // A missing file means nothing has been downloaded yet, so a sync must finish before there
        // is anything to parse.
        if(_strainFile.exists()) {
            parseStrains(query, filter, listener);
        } else {
            // A sync is started only when none is active, so repeated searches during a download
            // do not request extra syncs, but the observer below is registered either way; the
            // expedited and manual extras ask the sync system to run it now rather than on its
            // usual schedule.
            if(!ContentResolver.isSyncActive(SyncAdapter.SYNC_ACCOUNT, SyncAdapter.SYNC_AUTHORITY)) {
                final Bundle args = new Bundle(2);
                args.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                args.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                ContentResolver.requestSync(SyncAdapter.SYNC_ACCOUNT, SyncAdapter.SYNC_AUTHORITY, args);
            }

            final StrainSyncStatusObserver observer = new StrainSyncStatusObserver() {
                @Override
                public void onStatusChanged(int which) {
                    final boolean active = ContentResolver.isSyncActive(SyncAdapter.SYNC_ACCOUNT, SyncAdapter.SYNC_AUTHORITY);
                    final boolean pending = ContentResolver.isSyncPending(SyncAdapter.SYNC_ACCOUNT, SyncAdapter.SYNC_AUTHORITY);
                    final boolean fileExists = _strainFile.exists();
                    Log.d(TAG, "onStatusChanged: " + (active ? "active" : "not active") + ", " + (pending ? "pending" : "not pending") + ", " + (fileExists ? "file exists" : "file doesn't exist"));
                    // Waits until the sync is neither active nor pending, so a partly written file
                    // is not read; the observer then unregisters itself so it parses only once. A
                    // sync that wrote no file ends the search as a failure.
                    if(!active && !pending) {
                        ContentResolver.removeStatusChangeListener(getHandle());
                        _syncListenerHandles.remove(getHandle());
                        parseStrains(query, filter, listener);
                    }
                }
            };

            // Registered for changes in active syncs; the handle is stored in the observer so it
            // can unregister itself, and in the list so cancelRequests() can unregister it.
            final Object handle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, observer);
            observer.setHandle(handle);
            _syncListenerHandles.add(handle);
        }
    }

    /**
     * Reads and parses on a background thread, then stores the list and runs the search in
     * onPostExecute on the main thread, which is the only place _strains is assigned.
     */
    private void parseStrains(final String query, final StrainFilterSetting filter, final StrainSearchListener listener) {
        new AsyncTask<Void, Void, List<Strain>>() {
            @Override
            protected List<Strain> doInBackground(Void... params) {
                InputStream is = null;
                BufferedReader reader = null;
                List<Strain> strains = null;
                long start = System.currentTimeMillis();
                try {
                    is = new FileInputStream(_strainFile);
                    reader = new BufferedReader(new InputStreamReader(is));
                    String line;
                    StringBuilder json = new StringBuilder();
                    // Lines are joined without separators; newlines are only whitespace between
                    // JSON tokens, so parsing is unaffected.
                    while((line = reader.readLine()) != null) {
                        json.append(line);
                    }
                    strains = Strain.listFromJsonString(json.toString());
                    // Sorted once here by Strain's natural ordering, so every search returns
                    // results in that order without sorting again.
                    Collections.sort(strains);
                } catch(FileNotFoundException e) {
                    Log.e(TAG, "FileNotFoundException while parsing strains.", e);
                } catch(JsonParseException e) {
                    Log.e(TAG, "JsonParseException while parsing strains: " + e.getMessage(), e);
                } catch(IOException e) {
                    Log.e(TAG, "IOException while parsing strains: " + e.getMessage(), e);
                } catch(NumberFormatException e) {
                    Log.e(TAG, "NumberFormatException while parsing strains: " + e.getMessage(), e);
                } finally {
                    if(reader != null) {
                        try {
                            reader.close();
                        } catch(IOException e) {
                            Log.e(TAG, "IOException closing reader.", e);
                        }
                    }
                    if(is != null) {
                        try {
                            is.close();
                        } catch(IOException e) {
                            Log.e(TAG, "IOException closing input stream.", e);
                        }
                    }
                }
                final long finish = System.currentTimeMillis();
                Log.d(TAG, "Parsed strains: " + (finish - start));
                return strains;
            }

            @Override
            protected void onPostExecute(List<Strain> result) {
                // Null leaves _strains unset, so the next search tries loading again.
                if(result == null) {
                    listener.onSearchFinished(null);
                } else {
                    _strains = result;
                    doSearch(query, filter, listener);
                }
            }
        }.execute();
    }

    /**
     * Holds the registration handle, which exists only after addStatusChangeListener returns, so
     * the anonymous subclass can unregister itself from inside onStatusChanged.
     */
    private abstract class StrainSyncStatusObserver implements SyncStatusObserver {
        private Object _handle;

        public void setHandle(Object handle) {
            _handle = handle;
        }

        public Object getHandle() {
            return _handle;
        }
    }

}
