/*
 * Lists what a per-uri audio cache offers: reading an entry's state, changing it, and naming the
 * file it is stored in; AudioCacheMap implements it.
 */
package com.privinor.ostthorragnarok;

/**
 * An index of cached audio files keyed by their uri.
 */
public interface CacheStore {

    interface StatusListener {
        /**
         * Receives the uri and its new status when a status is set.
         */
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    void setListener(StatusListener listener);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    CacheItem.Status getStatus(String uri);

    String getFilePath(String uri);

    String getCacheDirectory();

    String getFileName(String uri);

    void setProgress(String uri, int progress);

    void setStatus(String uri, CacheItem.Status status);

    void setStatusWithCode(String uri, int code, CacheItem.Status status);

    void setDownloaded(String uri, boolean downloaded);

    void setPath(String uri, String path);

    String generatePath(String uri);
}
