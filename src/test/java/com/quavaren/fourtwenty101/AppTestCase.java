package com.quavaren.fourtwenty101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonParseException;
import com.quavaren.standin.ApiServer;
import com.quavaren.standin.Device;
import com.quavaren.volley.LruBitmapCache;
import com.quavaren.volley.QuavaRenVolley;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A phone with Play services and a location provider, a fresh app process, and the web API
 * stand-in running on the address the app's settings name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected ApiServer _server;

    @Before
    public void startPhoneAndServer() throws IOException {
        Device.freshProcess();
        Device.installPlayServices();
        Device.enableLocation();
        _server = new ApiServer();
        _server.start();
    }

    @After
    public void stopServer() {
        _server.stop();
    }

    protected static void runUntil(BooleanSupplier condition) {
        Device.runUntil(condition);
    }

    /** The stand-in's user, as if logged in on an earlier run (the app keeps the user in preferences). */
    protected static void loggedInAsTester() {
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("id", "501")
                .putString("username", "tester")
                .putString("email", "tester@example.com")
                .putString("imageLink", "avatar.png")
                .commit();
    }

    /** The AlertDialog of the dialog fragment shown under the tag, once it is showing. */
    protected static AlertDialog alert(final FragmentManager fragmentManager, final String tag) {
        runUntil(() -> {
            DialogFragment fragment = (DialogFragment) fragmentManager.findFragmentByTag(tag);
            return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
        });
        return (AlertDialog) ((DialogFragment) fragmentManager.findFragmentByTag(tag)).getDialog();
    }

    /** The page of the activity's pager that a tap on the tab shows. */
    protected static <T extends Fragment> T tab(FragmentActivity activity, int tabId, Class<T> type) {
        activity.findViewById(tabId).performClick();
        runUntil(() -> true);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("No " + type.getSimpleName());
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        runUntil(() -> true);
    }

    /**
     * Shows a row for an item with an image and, while that image still loads, recycles the row
     * for an item without one: the row keeps the placeholder once the image has come.
     */
    protected static void recycledRowKeepsThePlaceholder(ListView list, int withImage, int withoutImage, int imageId, int placeholderId) {
        ((LruBitmapCache) QuavaRenVolley.getSharedImageCache()).evictAll();
        View row = list.getAdapter().getView(withImage, null, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 480, row.getMeasuredHeight());
        list.getAdapter().getView(withoutImage, row, list);
        long end = System.currentTimeMillis() + 1500;
        runUntil(() -> System.currentTimeMillis() > end);
        assertEquals(placeholderId, shadowOf(((ImageView) row.findViewById(imageId)).getDrawable()).getCreatedFromResId());
    }

    /** The parse throws a JsonParseException within five seconds, where it must not hang. */
    protected static void parseFails(Callable<?> parse) throws Exception {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            thread.submit(parse).get(5, TimeUnit.SECONDS);
            fail("parsed");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof JsonParseException);
        } finally {
            thread.shutdownNow();
        }
    }

    protected static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;
    protected static final int NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
}
