package com.privinor.ostthorragnarok;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Access to the stored playback preferences.
 */
public class PodcastPreferences {

    /**
     * The stored stream type, STREAM when none is stored.
     */
    public static StreamType getStreamType(Context context) {
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_type", StreamType.STREAM.name()));
    }
}
