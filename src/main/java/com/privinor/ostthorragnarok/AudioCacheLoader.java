package com.privinor.ostthorragnarok;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the AudioCacheMap from the app's private file named by extra FILENAME (as AudioCacheSaver
 * wrote it) and broadcasts it in extra AUDIO_CACHE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.privinor.ostthorragnarok.extra.FILENAME");
        String result = "LOADED";
        AudioCacheMap cache = new AudioCacheMap();
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(fileName))) {
            cache = AudioCacheMap.readFrom(in);
        } catch (FileNotFoundException e) {
            // Not saved yet: the cache is empty
        } catch (IOException | ClassNotFoundException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.privinor.ostthorragnarok.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.privinor.ostthorragnarok.extra.FILENAME", fileName);
        if (result.equals("LOADED")) {
            broadcast.putExtra("com.privinor.ostthorragnarok.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(broadcast);
    }
}
