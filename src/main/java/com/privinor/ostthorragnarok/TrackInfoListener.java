package com.privinor.ostthorragnarok;

/**
 * Receives the result of a TrackInfoTask.
 */
public interface TrackInfoListener {
    void trackInfoReady(ShoutcastInfo shoutcast);
}
