package com.privinor.ostthorragnarok;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the info of a track off the main thread and hands it to a TrackInfoListener,
 * or ShoutcastInfo.empty() when the read fails. A cancelled task hands on nothing.
 *
 * @param <P> The kind of input the task reads.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {
    private final TrackInfoListener listener;

    protected TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * @param input The task's input, as passed to execute.
     * @return The info read.
     */
    protected abstract ShoutcastInfo read(P input) throws IOException;

    @SafeVarargs
    @Override
    protected final ShoutcastInfo doInBackground(P... inputs) {
        try {
            return read(inputs[0]);
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo shoutcast) {
        listener.trackInfoReady(shoutcast);
    }
}
