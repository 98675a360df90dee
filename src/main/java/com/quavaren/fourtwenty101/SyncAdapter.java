/*
 * Downloads two JSON lists into the app's cache directory whenever the sync framework calls
 * onPerformSync. The endpoint URLs come from string resources, and the target file names come from
 * DispensaryManager and StrainManager constants. saveEndpointToFile streams each response into a
 * side file named after the target plus ".part", then renames it onto the target. Each failed
 * download adds one to syncResult.stats.numIoExceptions, and a failure does not stop the next
 * download.
 */
package com.quavaren.fourtwenty101;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the dispensary and strain lists into the cache directory during a sync
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = SyncAdapter.class.getSimpleName();

    /**
     * Used both as the BufferedOutputStream's buffer size and as the size of each read chunk in
     * saveEndpointToFile.
     */
    private static final int DOWNLOAD_BUFFER_SIZE = 4096;

    public static final String SYNC_AUTHORITY = "com.quavaren.fourtwenty101.provider";
    public static final Account SYNC_ACCOUNT = new Account("420101", "com.420101");

    // 24 hours
    public static final long SYNC_FREQUENCY = 60 * 60 * 24;

    private final Context _context;
    private final String _dispensaryEndpoint, _strainEndpoint;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        _context = context;

        // Both URLs are resolved once here, and every later sync reuses them.
        _dispensaryEndpoint = context.getString(R.string.dispensary_list_endpoint);
        _strainEndpoint = context.getString(R.string.strain_list_endpoint);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.d(TAG, "onPerformSync");

        File cacheDirectory = _context.getCacheDir();

        // Download each endpoint to the cache, logging how long each took; a failed download
        // counts as an I/O error of the sync
        long startTime = System.currentTimeMillis(), lapTime;
        // Dispensaries are fetched first and strains second, so numIoExceptions ends at 0, 1 or 2
        // depending on how many downloads failed.
        if (!saveEndpointToFile(_dispensaryEndpoint, new File(cacheDirectory, DispensaryManager.DISPENSARY_FILE_NAME))) {
            syncResult.stats.numIoExceptions++;
        }
        lapTime = System.currentTimeMillis();
        Log.d(TAG, "Loaded dispensaries: " + (lapTime - startTime));
        // Resetting startTime to the lap makes the strain log show only its own duration. If
        // dispensaries finish at 1500 ms and strains at 2300 ms, the logs read 1500 and 800.
        startTime = lapTime;
        if (!saveEndpointToFile(_strainEndpoint, new File(cacheDirectory, StrainManager.STRAIN_FILE_NAME))) {
            syncResult.stats.numIoExceptions++;
        }
        lapTime = System.currentTimeMillis();
        Log.d(TAG, "Loaded strains: " + (lapTime - startTime));
    }

    /**
     * Download json data from the endpoint and save it as a text file to be loaded later. The
     * download goes to a side file that replaces the old one only once complete.
     */
    private static boolean saveEndpointToFile(String endpoint, File file) {
        // Declared final outside the try so the finally block below can close it; every path that
        // fails to assign it returns early.
        final InputStream inputStream;

        try {
            URL url = new URL(endpoint);
            URLConnection connection = url.openConnection();
            inputStream = connection.getInputStream();
            if (inputStream == null) return false;
        } catch (MalformedURLException mue) {
            Log.e(TAG, "MalformedURLException saving file to cache: " + endpoint, mue);
            return false;
        } catch (IOException ioe) {
            Log.e(TAG, "IOException connecting to data link: " + endpoint, ioe);
            return false;
        }

        BufferedOutputStream outputStream = null;
        FileOutputStream fileOutputStream = null;
        // The download never touches the target file directly. A target at cache/list gets its
        // bytes written to cache/list.part first.
        File partFile = new File(file.getPath() + ".part");

        try {
            fileOutputStream = new FileOutputStream(partFile);
            outputStream = new BufferedOutputStream(fileOutputStream, DOWNLOAD_BUFFER_SIZE);

            byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
            int bytesRead;

            // read returns -1 only at end of stream, and only bytesRead bytes are written, so the
            // last short chunk is not padded. A 10000-byte body is written as 4096, 4096 and 1808
            // bytes.
            while ((bytesRead = inputStream.read(data, 0, data.length)) >= 0) {
                outputStream.write(data, 0, bytesRead);
            }
        } catch (IOException ioe) {
            Log.e(TAG, "IOException saving file to cache: " + endpoint + " to " + file.getName(), ioe);
            return false;
        } finally {
            // Closing the buffered stream flushes its remaining bytes to the file before the
            // rename below. Closing fileOutputStream again afterwards has no effect on an already
            // closed stream.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "IOException closing output stream.", ioe);
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "IOException closing file stream.", ioe);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "IOException closing input stream.", ioe);
                }
            }
        }

        // Reached only when the copy loop finished without an IOException. A failed rename also
        // returns false and so is counted as an I/O error by onPerformSync.
        return partFile.renameTo(file);
    }
}
