/*
 * Drives the app's sync through ContentResolver.requestSync followed by
 * SyncFramework.runRequestedSync, then checks the cache files it writes and what a
 * DispensaryManager search waiting on it receives. Each test follows the same order: request the
 * sync, run it, then read files or pump the main thread with runUntil. Tests that stop the
 * inherited _server check the failure paths: a download cut off mid-body, and a sync that writes
 * nothing.
 */
package com.quavaren.fourtwenty101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.SyncResult;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.model.LatLng;
import com.quavaren.standin.ApiServer;
import com.quavaren.standin.Device;
import com.quavaren.standin.SyncFramework;
import com.quavaren.volley.QuavaRenVolley;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class SyncTest extends AppTestCase {

    /**
     * Reads the whole file as UTF-8 text, so a cache file can be parsed or compared verbatim.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Points the manager at a fixed loopback base URL and key, and gives it a new request queue
     * built on the test application.
     */
    private static DispensaryManager manager() {
        RequestQueue queue = QuavaRenVolley.newRequestQueue(RuntimeEnvironment.getApplication());
        return DispensaryManager.getInstance(RuntimeEnvironment.getApplication(),
                "http://127.0.0.1:8420/api/dispensaries/", "standin-key", queue);
    }

    @Test
    public void syncThroughTheServiceBinderWritesBothCacheFiles() throws Exception {
        // Only queues the request, with empty extras; nothing runs until runRequestedSync is
        // called.
        ContentResolver.requestSync(SyncAdapter.SYNC_ACCOUNT, SyncAdapter.SYNC_AUTHORITY, new android.os.Bundle());

        // Runs the queued sync on this thread and returns its SyncResult; the assertion below
        // treats a null result as a failure too.
        SyncResult result = SyncFramework.runRequestedSync();

        assertTrue(result != null && !result.hasError());
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // All but the inactive listing; all strains.
        assertEquals(10, Dispensary.listFromJsonString(read(new File(cache, "dispensaries"))).size());
        // The strain file is checked the same way; every strain the server lists is expected.
        assertEquals(14, Strain.listFromJsonString(read(new File(cache, "strains"))).size());
        // Once runRequestedSync has returned, the sync must no longer be reported as active.
        assertTrue(!ContentResolver.isSyncActive(SyncAdapter.SYNC_ACCOUNT, SyncAdapter.SYNC_AUTHORITY));
    }

    @Test
    public void aDownloadBrokenOffKeepsTheLastGoodList() throws Exception {
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dispensaries");
        // Seeds an empty but valid list, so the test can tell whether the failed sync replaced the
        // file.
        Files.write(cache.toPath(), "{\"dispensaries\":[]}".getBytes(StandardCharsets.UTF_8));
        // The raw socket below binds ApiServer.DEFAULT_PORT, so the regular server is stopped
        // first.
        _server.stop();
        // Bound to loopback with a backlog of 50; try-with-resources closes it after the sync,
        // which makes accept throw and ends the thread.
        try (ServerSocket broken = new ServerSocket(ApiServer.DEFAULT_PORT, 50, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try {
                    // Serves connections until accept throws on the closed socket; that
                    // IOException is swallowed on purpose.
                    while (true) {
                        // Each connection gets the headers and one complete chunk (hex 10 is 16
                        // bytes, the length of the text after it). The socket then closes without
                        // the final zero-length chunk, so the JSON body ends partway through.
                        try (Socket socket = broken.accept()) {
                            BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                            // Skips the request line and headers up to the blank line; the reply
                            // does not depend on what was asked.
                            while (!request.readLine().isEmpty()) {
                            }
                            // The first chunk of the list, then the connection drops.
                            socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                                    + "10\r\n{\"dispensaries\":").getBytes(StandardCharsets.UTF_8));
                        }
                    }
                } catch (IOException closed) {
                }
            }).start();
            // The sync runs while the broken socket is still bound, so its download hits the
            // cut-off reply.
            ContentResolver.requestSync(SyncAdapter.SYNC_ACCOUNT, SyncAdapter.SYNC_AUTHORITY, new android.os.Bundle());
            SyncFramework.runRequestedSync();
        }

        // The seeded text is unchanged, so a partial download never overwrites the last good file.
        assertEquals("{\"dispensaries\":[]}", read(cache));
    }

    @Test
    public void firstSearchRequestsTheSyncWaitsForItThenDeliversResults() throws Exception {
        DispensaryManager manager = manager();
        // A one-element array lets the lambda store the delivered list.
        @SuppressWarnings("unchecked") final List<Dispensary>[] found = new List[1];

        // Searches around the Device city coordinates with an empty query and default filters.
        manager.search(new LatLng(Device.CITY_LATITUDE, Device.CITY_LONGITUDE), "", new FilterSetting(), 50,
                results -> found[0] = results);
        runUntil(() -> true);

        // No result yet, because the search is waiting on the sync it requested, and that sync is
        // still active.
        assertNull(found[0]);
        assertTrue(ContentResolver.isSyncActive(SyncAdapter.SYNC_ACCOUNT, SyncAdapter.SYNC_AUTHORITY));
        // Running the requested sync is what lets the waiting search go on and deliver.
        SyncFramework.runRequestedSync();
        runUntil(() -> found[0] != null);
        // Within 50 miles, nearest first: the far listing and the one without coordinates stay out.
        assertEquals(8, found[0].size());
        // Each distance must be at most the next one; equal distances are allowed.
        for (int i = 1; i < found[0].size(); i++) {
            assertTrue(found[0].get(i - 1).getDistance() <= found[0].get(i).getDistance());
        }
    }

    @Test
    public void aSyncThatWritesNoFileEndsTheWaitingSearchAsAFailure() throws Exception {
        // With the server stopped before the search, the sync it triggers downloads nothing and
        // writes no file.
        _server.stop();
        final boolean[] ended = new boolean[1];
        @SuppressWarnings("unchecked") final List<Dispensary>[] found = new List[1];

        // A separate flag records that the callback ran, because a failure delivers null and found
        // alone could not tell it from "not yet called".
        manager().search(new LatLng(Device.CITY_LATITUDE, Device.CITY_LONGITUDE), "", new FilterSetting(), 50, results -> {
            ended[0] = true;
            found[0] = results;
        });
        SyncFramework.runRequestedSync();
        runUntil(() -> ended[0]);
        // The failure reaches the listener as a null list.
        assertNull(found[0]);
    }
}
