/*
 * Loads images like a plain ImageRequest, but when the network is unreachable or times out, it
 * looks up the cached bytes for the URL and decodes them with the normal image parsing. If that
 * yields a bitmap, the error passed on is a CacheImageVolleyError carrying it, so the error
 * listener can still show a stale image; any other error passes through unchanged.
 */
package com.quavaren.volley;

import android.graphics.Bitmap;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

public class CacheImageRequest extends ImageRequest {

    private RequestQueue _requestQueue;

    public CacheImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        // Kept so parseNetworkError can reach the queue's cache.
        _requestQueue = requestQueue;
        return super.setRequestQueue(requestQueue);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        if (volleyError instanceof NoConnectionError ||
                volleyError instanceof TimeoutError) {

            final Cache cache = _requestQueue.getCache();
            final Cache.Entry entry = cache.get(getUrl());
            if (entry != null && entry.data != null) {
                // The cached bytes and headers are wrapped as a fresh response, so decoding uses
                // the same size limits and config as a live load.
                final Response<Bitmap> response = parseNetworkResponse(new NetworkResponse(entry.data, entry.responseHeaders));
                if (response.result != null) {
                    volleyError = new CacheImageVolleyError(volleyError, response.result);
                }
            }
        }
        return volleyError;
    }
}
