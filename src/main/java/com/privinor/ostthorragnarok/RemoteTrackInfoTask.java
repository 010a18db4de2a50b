package com.privinor.ostthorragnarok;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Track info of a remote file. A file has no station, so once its headers are read the
 * result is ShoutcastInfo.empty().
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    public RemoteTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
        return ShoutcastInfo.empty();
    }
}
