package com.quavaren.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Host stand-in: the parts of a phone that Robolectric lacks or leaves empty. The app installed
 * with its normal permissions, Play services installed, a location fix with its permission, and a
 * fresh app process.
 */
public final class Device {

    /** Denver, Colorado: the city the API stand-in's data lies around. */
    public static final double CITY_LATITUDE = 39.7392, CITY_LONGITUDE = -104.9903;

    /** The manifest's runtime ("dangerous") permissions: the user grants them, not the install. */
    private static final List<String> RUNTIME_PERMISSIONS = Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS);

    private Device() {
    }

    /** Installs the package the Play services stand-in looks for. */
    public static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Grants the location permission, as the user does, and turns GPS on. */
    public static void enableLocation() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Delivers a fresh, accurate GPS fix to the app's location listeners. */
    public static Location giveLocationFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }

    /**
     * Runs the main loop, as the phone does, until the condition holds: network answers, sync
     * results and background tasks reach the app through it. Fails after 20 seconds.
     */
    public static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The phone's clock moves on as the main loop runs, so delayed work comes due too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not get there in time.");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Draws the view (an activity's window: getWindow().getDecorView()) into a PNG file. */
    public static void screenshot(View view, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Starts the app as in a new process of the installed app: Robolectric keeps an app's static
     * fields from one run to the next, so the singletons that a process would build anew are
     * dropped here. As installing does, it grants the manifest's normal permissions (INTERNET).
     */
    public static void freshProcess() {
        Application application = RuntimeEnvironment.getApplication();
        try {
            PackageInfo app = application.getPackageManager().getPackageInfo(application.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            for (String permission : app.requestedPermissions) {
                if (!RUNTIME_PERMISSIONS.contains(permission)) {
                    shadowOf(application).grantPermissions(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        SyncStatusShadow.clearObservers();
        clearStatic("com.quavaren.fourtwenty101.DispensaryManager", "_instance");
        clearStatic("com.quavaren.fourtwenty101.StrainManager", "_instance");
        clearStatic("com.quavaren.fourtwenty101.UserManager", "_instance");
        clearStatic("com.quavaren.fourtwenty101.SyncAdapterService", "__syncAdapter");
        clearStatic("com.quavaren.volley.QuavaRenVolley", "_imageCache");
        clearStatic("com.quavaren.volley.QuavaRenVolley", "_diskCache");
        clearStatic("com.talvetix.volley.Volley", "_imageCache");
        clearStatic("com.talvetix.volley.Volley", "_diskCache");
        clearStatic("com.facebook.Session", "activeSession");
        clearStatic("com.facebook.Session", "staticContext");
    }

    private static void clearStatic(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className + "." + fieldName, e);
        }
    }
}
