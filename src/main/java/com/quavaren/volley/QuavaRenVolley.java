/*
 * Builds Volley request queues that share one disk cache and provides a process-wide in-memory
 * bitmap cache. newRequestQueue picks an HTTP stack when none is given, wraps it in a
 * BasicNetwork, attaches the shared disk cache and starts the queue. Both caches are created
 * lazily in static fields on first use and then returned unchanged.
 */
package com.quavaren.volley;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Environment;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

public class QuavaRenVolley {

    private static final String DEFAULT_CACHE_DIR = "volley";
    private static final int DEFAULT_DISK_CACHE_BYTES = 10 * 1024 * 1024; // 10mb
    private static final float DEFAULT_IMAGE_CACHE_PERCENT = 0.25f;

    private static ImageLoader.ImageCache _imageCache;
    private static DiskBasedCache _diskCache;

    /**
     * A null stack selects HurlStack on Gingerbread and later, or an AndroidHttpClient-based stack
     * before that; the queue is started before it is returned, so callers only add requests.
     */
    public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
        if (stack == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                stack = new HurlStack();
            } else {
                // Fallback User-Agent kept when the package lookup fails.
                String userAgent = "volley/0";
                try {
                    String packageName = context.getPackageName();
                    PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                    userAgent = packageName + "/" + info.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                }

                stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
            }
        }

        Network network = new BasicNetwork(stack);
        // Every queue built here shares the same disk cache instance, so a response cached through
        // one queue can be served to another.
        RequestQueue queue = new RequestQueue(getSharedDiskCache(context), network);
        queue.start();

        return queue;
    }

    public static RequestQueue newRequestQueue(Context context) {
        return newRequestQueue(context, null);
    }

    public static ImageLoader.ImageCache getSharedImageCache() {
        if (_imageCache == null) {
            // The budget is a quarter of the maximum heap; with a 64 MB limit that is 0.25 ×
            // 67108864 = 16777216.
            final int memCacheSize = Math.round(DEFAULT_IMAGE_CACHE_PERCENT * Runtime.getRuntime().maxMemory());
            _imageCache = new LruBitmapCache(memCacheSize);
        }

        return _imageCache;
    }

    /**
     * The first call fixes the directory from its context, and later calls return that same cache
     * whatever context they pass.
     */
    public static Cache getSharedDiskCache(Context context) {
        if (_diskCache == null) {
            File cacheDir = getDiskCacheDir(context, DEFAULT_CACHE_DIR);
            _diskCache = new DiskBasedCache(cacheDir, DEFAULT_DISK_CACHE_BYTES);
        }

        return _diskCache;
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        // External cache is used when it is mounted or is not removable. Otherwise, or when the
        // external one is unavailable, internal cache is used.
        final File cacheDir = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !isExternalStorageRemovable()) ? context.getExternalCacheDir() : context.getCacheDir();

        // getExternalCacheDir can return null, in which case the internal cache directory is used.
        return new File(cacheDir != null ? cacheDir : context.getCacheDir(), uniqueName);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isExternalStorageRemovable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        }

        return true;
    }
}
