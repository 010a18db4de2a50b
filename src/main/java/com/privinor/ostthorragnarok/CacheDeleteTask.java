/*
 * Deletes the given paths on a background thread and hands the combined outcome to the callback on
 * the main thread.
 */
package com.privinor.ostthorragnarok;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports whether every one was deleted.
 */
public class CacheDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public CacheDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // &= does not short-circuit, so one failed delete still lets the rest be tried; an
            // empty list of paths gives true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
