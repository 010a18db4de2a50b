/*
 * Runs on the IntentService worker thread, serializing the map carried in the intent with
 * AudioCacheMap.writeTo into a private app file, then broadcasts SAVED or ERROR together with the
 * file name so receivers can tell which save finished.
 */
package com.privinor.ostthorragnarok;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap in extra AUDIO_CACHE to the app's private file named by extra FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.privinor.ostthorragnarok.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.privinor.ostthorragnarok.extra.AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE replaces any earlier file; try-with-resources closes and flushes the stream
        // before the result is sent, and a failure while closing also ends in ERROR.
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
            cache.writeTo(out);
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.privinor.ostthorragnarok.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.privinor.ostthorragnarok.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
