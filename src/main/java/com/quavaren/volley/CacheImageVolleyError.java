package com.quavaren.volley;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;

/**
 * Network error that carries the cached copy of the image, so a caller can still show it offline.
 * It keeps the original error's response and has that error as its cause.
 */
public class CacheImageVolleyError extends VolleyError {

    private final Bitmap _bitmap;

    public CacheImageVolleyError(VolleyError error, Bitmap bitmap) {
        super(error.networkResponse);
        initCause(error);
        _bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return _bitmap;
    }
}
