/*
 * Checks that CacheImageRequest, when the network fails, returns a CacheImageVolleyError that
 * wraps the failure and carries the bitmap decoded from the queue's cache. When the cached bytes
 * do not decode, the original error is left unchanged. One queue and one LocalServer serving a
 * 20x10 PNG go through four steps in order: a successful load that fills the cache, a timeout, a
 * closed server, and a corrupted cache entry.
 */
package com.quavaren.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.quavaren.standin.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CacheImageRequestTest {

    /**
     * Both are cleared by fetch before each request, so every check sees only the outcome of its
     * own request.
     */
    private final AtomicReference<Bitmap> _bitmap = new AtomicReference<>();
    private final AtomicReference<VolleyError> _error = new AtomicReference<>();

    private void fetch(RequestQueue queue, String url, int timeoutMs) {
        _bitmap.set(null);
        _error.set(null);
        // Zero maximum width and height means Volley's image request does not downscale, so the
        // 20x10 size survives.
        CacheImageRequest request = new CacheImageRequest(url, _bitmap::set, 0, 0, Bitmap.Config.ARGB_8888, _error::set);
        // Zero retries, so a single attempt fails after timeoutMs.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 1f));
        queue.add(request);
        Device.runUntil(() -> _bitmap.get() != null || _error.get() != null);
    }

    @Test
    public void deliversTheCachedImageInsideTheErrorWhenOfflineOrTimedOut() throws Exception {
        Device.freshProcess();
        RequestQueue queue = QuavaRenVolley.newRequestQueue(RuntimeEnvironment.getApplication());
        LocalServer server = new LocalServer();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.body = png.toByteArray();
        server.contentType = "image/png";
        String url = server.url("/photo.png");

        fetch(queue, url, 2500);
        // This first success is what puts the PNG bytes into the cache used by the later failures.
        assertEquals(20, _bitmap.get().getWidth());

        server.delayMs = 2000;
        // The server waits 2000 ms but the request gives up after 200 ms, producing a
        // TimeoutError.
        fetch(queue, url, 200);
        // The cast itself checks that the error was wrapped; a plain error would throw
        // ClassCastException.
        CacheImageVolleyError timedOut = (CacheImageVolleyError) _error.get();
        assertTrue(timedOut.getCause() instanceof TimeoutError);
        assertEquals(20, timedOut.getBitmap().getWidth());
        assertEquals(10, timedOut.getBitmap().getHeight());

        // With the server closed the connection is refused, so the failure is a NoConnectionError,
        // yet the cached image is still delivered.
        server.close();
        fetch(queue, url, 2500);
        CacheImageVolleyError offline = (CacheImageVolleyError) _error.get();
        assertTrue(offline.getCause() instanceof NoConnectionError);
        assertEquals(10, offline.getBitmap().getHeight());

        // Cached bytes that are no image leave the error as it was.
        Cache.Entry junk = new Cache.Entry();
        // Three bytes that do not decode as an image replace the cached PNG under the same URL.
        junk.data = new byte[] {1, 2, 3};
        queue.getCache().put(url, junk);
        fetch(queue, url, 2500);
        // The exact class must match, so the error was not wrapped at all.
        assertSame(NoConnectionError.class, _error.get().getClass());
        queue.stop();
    }
}
