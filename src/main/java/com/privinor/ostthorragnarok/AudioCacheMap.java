/*
 * Keeps an in-memory record per audio uri of its download flag, progress, status, status code and
 * file path, and names each uri's file in the cache folder. Setters go through item(), which
 * creates the record on first write, while getItem and the getters built on it fall back to a
 * fresh empty CacheItem, so reads never add entries. Only setStatus and setStatusWithCode call the
 * listener. The same HashMap is written both to a Parcel and to an ObjectOutputStream, so
 * CacheItem must stay Serializable for both intents and the saved file.
 */
package com.privinor.ostthorragnarok;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The audio cache kept in memory: uri -> CacheItem. It is Parcelable to travel in Intents and
 * written to a file with Java serialization; the listener travels with neither.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the uri string exactly as given, so two spellings of one url make two entries.
     */
    private final HashMap<String, CacheItem> items;
    private StatusListener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    private AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items = items;
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    // The item for uri, added when the uri is not known yet
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri yields a new CacheItem with status NONE, an empty path and downloaded
        // false; changes made to that object are not kept in the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String uri) {
        // True once any setter has touched the uri, even if it was never downloaded.
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).path;
    }

    // The app's folder in external storage; needs no Context
    @Override
    public String getCacheDirectory() {
        return Environment.getExternalStorageDirectory()
                + "/Android/data/com.privinor.ostthorragnarok/cache/audio";
    }

    // The uri's last path segment, prefixed with the uri's hash so that equal names don't collide
    @Override
    public String getFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        String hash = Integer.toHexString(uri.hashCode());
        return name != null ? hash + "_" + name : hash;
    }

    @Override
    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void setStatus(String uri, CacheItem.Status status) {
        item(uri).status = status;
        // Status is the only change reported; progress, path, code and the downloaded flag change
        // silently.
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setStatusWithCode(String uri, int code, CacheItem.Status status) {
        // The code is stored before setStatus runs, so a listener reading the item already sees
        // the new code.
        item(uri).code = code;
        setStatus(uri, status);
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    @Override
    public void setPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public String generatePath(String uri) {
        // Builds the target path only: nothing is created on disk and the item's path is not set.
        return getCacheDirectory() + "/" + getFileName(uri);
    }

    // The file format of AudioCacheSaver and AudioCacheLoader
    void writeTo(ObjectOutputStream out) throws IOException {
        // Only the map is written, so the file holds one serialized HashMap of String to
        // CacheItem.
        out.writeObject(items);
    }

    @SuppressWarnings("unchecked")
    static AudioCacheMap readFrom(ObjectInputStream in) throws IOException, ClassNotFoundException {
        return new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Serializable is used here as well, so a Parcel and the saved file hold the same object
        // graph.
        dest.writeSerializable(items);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel source) {
            // Mirrors writeToParcel, which wrote the whole map as one Serializable.
            return new AudioCacheMap((HashMap<String, CacheItem>) source.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
