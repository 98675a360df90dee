/*
 * Checks that queues from both Volley factories share one disk cache. A response fetched through
 * the first queue can be read from the second queue's cache and is stored as one file in the
 * volley folder of the external cache dir. The shared image cache is one LruBitmapCache, and its
 * size is counted in bytes.
 */
package com.talvetix.volley;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.standin.Device;
import com.quavaren.volley.LocalServer;
import com.quavaren.volley.LruBitmapCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class VolleyTest {

    @Test
    public void startedQueuesShareOneDiskCacheAndOneBitmapCache() throws Exception {
        Device.freshProcess();
        Context context = RuntimeEnvironment.getApplication();
        RequestQueue first = Volley.newRequestQueue(context);
        RequestQueue second = Volley.newRequestQueue(context, new HurlStack());
        assertSame(first.getCache(), second.getCache());
        assertSame(Volley.getSharedDiskCache(context), first.getCache());

        try (LocalServer server = new LocalServer()) {
            server.body = "hello".getBytes(UTF_8);
            AtomicReference<String> answer = new AtomicReference<>();
            first.add(new StringRequest(server.url("/hello"), answer::set, error -> { }));
            // The listener runs asynchronously, so the test waits for an answer before it asserts.
            Device.runUntil(() -> answer.get() != null);
            assertEquals("hello", answer.get());
            // Reading through the second queue's cache shows that the first queue's response
            // landed in the shared cache, keyed by its URL.
            assertEquals("hello", new String(second.getCache().get(server.url("/hello")).data, UTF_8));
        }
        File dir = new File(context.getExternalCacheDir(), "volley");
        assertEquals(dir, Volley.getDiskCacheDir(context, "volley"));
        // The single cached response gives exactly one file in the folder.
        assertEquals(1, dir.list().length);
        first.stop();
        second.stop();

        ImageLoader.ImageCache images = Volley.getSharedImageCache();
        assertSame(images, Volley.getSharedImageCache());
        Bitmap bitmap = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);
        images.putBitmap("photo", bitmap);
        assertSame(bitmap, images.getBitmap("photo"));
        // A 100 by 10 ARGB_8888 bitmap uses 4 bytes per pixel: 100 × 10 × 4 = 4000, so the cache
        // measures its size in bytes, not in entries.
        assertEquals(4000, ((LruBitmapCache) images).size());
    }
}
