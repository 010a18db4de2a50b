/*
 * Downloads each queued FROM_URI into the file TO_PATH on the IntentService worker thread, so
 * downloads run one after another in arrival order. A CANCEL intent is picked up in onStartCommand
 * on the main thread and sets cancelUri, which the copy loop of the running download checks
 * between chunks. Each download broadcasts DOWNLOADING before it starts and then one of
 * DOWNLOADED, CANCELLED or ERROR, each time with the uri, path and autoplay flag so receivers can
 * match it to their request; the file at the path is deleted after any outcome but DOWNLOADED.
 */
package com.privinor.ostthorragnarok;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads extra FROM_URI to the file TO_PATH over HTTP, one download at a time, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {
    // Uri whose running download must stop, set by CANCEL on the main thread
    private volatile String cancelUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken here as soon as it arrives: in onHandleIntent it would wait for the download it
        // cancels. It still goes on to super so the service stops once the queue is done.
        if (intent != null && "com.privinor.ostthorragnarok.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelUri = intent.getStringExtra("com.privinor.ostthorragnarok.extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already taken in onStartCommand; here they only count as finished work in
        // the queue.
        if (intent == null || "com.privinor.ostthorragnarok.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("com.privinor.ostthorragnarok.extra.FROM_URI");
        String path = intent.getStringExtra("com.privinor.ostthorragnarok.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.privinor.ostthorragnarok.extra.AUTOPLAY", false);
        // Clears a cancel left from an earlier download, so it cannot stop this one when both
        // share a uri.
        cancelUri = null;
        broadcast("DOWNLOADING", uri, path, autoplay, null);

        String result = "DOWNLOADED";
        String errorMessage = null;
        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.privinor.ostthorragnarok.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getContentType connects and reads the response headers before any of the body is
            // read.
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.privinor.ostthorragnarok.extra.UNACCEPTABLE_MIME_TYPES");
            // Example: "Audio/MPEG; charset=x" is reduced to "audio/mpeg" before the lookup, so
            // the list must hold lowercase types without parameters.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                result = "ERROR";
                errorMessage = "Unacceptable content type " + type + " from " + uri;
            } else {
                // An HTTP error status makes getInputStream throw, which ends in ERROR.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each read and before writing, so the chunk read when the
                        // cancel is seen is dropped.
                        if (uri.equals(cancelUri)) {
                            result = "CANCELLED";
                            break;
                        }
                        out.write(buffer, 0, count);
                    }
                }
            }
        } catch (IOException e) {
            result = "ERROR";
            errorMessage = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (!result.equals("DOWNLOADED")) {
            // Removes the file at the path after a cancel or error, so no partial download stays
            // behind.
            file.delete();
        }
        broadcast(result, uri, path, autoplay, errorMessage);
    }

    private void broadcast(String event, String uri, String path, boolean autoplay, String errorMessage) {
        Intent broadcast = new Intent("com.privinor.ostthorragnarok.FileDownloader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.privinor.ostthorragnarok.extra.FROM_URI", uri);
        broadcast.putExtra("com.privinor.ostthorragnarok.extra.TO_PATH", path);
        broadcast.putExtra("com.privinor.ostthorragnarok.extra.AUTOPLAY", autoplay);
        // Null unless the result is ERROR.
        broadcast.putExtra("com.privinor.ostthorragnarok.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(broadcast);
    }
}
