package com.privinor.ostthorragnarok;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info of a bundled file. A file has no station, so once the descriptor the caller
 * opened is done with (closed), the result is ShoutcastInfo.empty().
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo read(AssetFileDescriptor fd) throws IOException {
        fd.close();
        return ShoutcastInfo.empty();
    }
}
