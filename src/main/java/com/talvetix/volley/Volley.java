package com.talvetix.volley;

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
import com.quavaren.volley.LruBitmapCache;

import java.io.File;

/**
 * Helper to store and vend global objects for Volley usage.
 */
@Deprecated
public class Volley {
    /** Default on-disk cache directory. */
    private static final String DEFAULT_CACHE_DIR = "volley";
    /** 10 MiB. */
    private static final int DEFAULT_DISK_CACHE_BYTES = 10 * 1024 * 1024;
    /**
     * A quarter of the VM's maximum heap. A 64 MiB heap gives a 16 MiB bitmap cache.
     */
    private static final float DEFAULT_IMAGE_CACHE_PERCENT = .25f;
    private static ImageLoader.ImageCache _imageCache;
    private static DiskBasedCache _diskCache;
 
    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @param stack An {@link HttpStack} to use for the network, or null for default.
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
        HttpStack httpStack = stack;
        if (stack == null) {
            // API 9 and above use HttpURLConnection through HurlStack. Older releases use
            // AndroidHttpClient with a package-based user agent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                httpStack = new HurlStack();
            } else {
                String userAgent = "volley/0";
                try {
                    String packageName = context.getPackageName();
                    PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                    // Example: "com.example/12". If the package lookup fails, the user agent stays
                    // "volley/0".
                    userAgent = packageName + "/" + info.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                }
 
                httpStack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
            }
        }
 
        Network network = new BasicNetwork(httpStack);
        // Every queue made here shares the single disk cache, so separate queues read and write
        // the same directory.
        RequestQueue retval = new RequestQueue(Volley.getSharedDiskCache(context), network);
        // The queue is returned already started, so callers must not start it again.
        retval.start();
 
        return retval;
    }
 
    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue newRequestQueue(Context context) {
        return newRequestQueue(context, null);
    }
    
    /** Returns a shared ImageCache, should you want to do anything with it. */
    public static ImageLoader.ImageCache getSharedImageCache() {
    	// If we haven't constructed an image cache yet...
    	if (_imageCache == null) {
    	    // ... set up an app-level cache
    	    final long maxMemory = Runtime.getRuntime().maxMemory();
    	    // Math.round on the float product yields an int byte count.
    	    final int cacheSize = Math.round(DEFAULT_IMAGE_CACHE_PERCENT * maxMemory);
    	    // Created once, on the first call, and the same instance is returned afterwards.
    	    _imageCache = new LruBitmapCache(cacheSize);
    	}
    	return _imageCache;
    }
    
    /** Returns a shared disk cache, should you want to do anything with it. */
    public static Cache getSharedDiskCache(Context c) {
    	// If we haven't constructed a disk cache yet...
    	if (_diskCache == null) {
    	    // ... set up an app-level cache
    	    final File diskCacheDir = getDiskCacheDir(c, DEFAULT_CACHE_DIR);
    	    // Created on the first call, using the directory chosen from that call's context.
    	    // Later contexts are ignored.
    	    _diskCache = new DiskBasedCache(diskCacheDir, DEFAULT_DISK_CACHE_BYTES);
    	}
    	return _diskCache;
    }
    
    
    /**
     * Get a usable cache directory (external if available, internal otherwise).
     *
     * @param context The context to use
     * @param uniqueName A unique directory name to append to the cache dir
     * @return The cache dir
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        // Check if media is mounted or storage is built-in, if so, try and use external cache dir
        // Otherwise use internal cache dir
        final File cacheDir =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                        !isExternalStorageRemovable() ? context.getExternalCacheDir() :
                        context.getCacheDir();
        // The name is appended as a subdirectory, giving <cache dir>/volley for the default. The
        // internal cache dir stands in when the external one is unavailable.
        return new File(cacheDir != null ? cacheDir : context.getCacheDir(), uniqueName);
    }
    
    /**
     * Check if external storage is built-in or removable.
     *
     * @return True if external storage is removable (like an SD card), false
     *         otherwise.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isExternalStorageRemovable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        }
        // Before Gingerbread the platform cannot be asked, so the storage is assumed removable.
        return true;
    }
}
