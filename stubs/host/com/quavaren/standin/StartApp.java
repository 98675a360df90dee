package com.quavaren.standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.quavaren.fourtwenty101.MainActivity;
import com.quavaren.fourtwenty101.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * The start: runs the app as its host, a phone with Play services, does. It starts the API
 * stand-in, launches MainActivity, lets the splash go, gives a location fix in the data's city,
 * lets the sync run and writes the Search tab in map and in list mode to target/screens/.
 * Run it with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    static {
        // Before twitter4j's first use: sharing on Twitter goes to the stand-in.
        ApiServer.configureTwitter4j();
    }

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer();
        server.start();
        try {
            Device.freshProcess();
            Device.installPlayServices();
            Device.enableLocation();

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            View window = activity.getWindow().getDecorView();
            Device.screenshot(window, new File("target/screens/start.png"));

            Device.giveLocationFix(Device.CITY_LATITUDE + 0.005, Device.CITY_LONGITUDE - 0.005);
            SyncFramework.runRequestedSync();
            final View count = activity.findViewById(R.id.searchResultsCount);
            Device.runUntil(() -> count.getVisibility() == View.VISIBLE);
            Device.screenshot(window, new File("target/screens/search-map.png"));

            shadowOf(activity).clickMenuItem(R.id.action_view_as_list);
            Device.runUntil(() -> true);
            Device.screenshot(window, new File("target/screens/search-list.png"));
        } finally {
            server.stop();
        }
    }
}
