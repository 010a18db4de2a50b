/*
 * Describes one playlist track with its texts, url and source type, and carries it between
 * components as a Parcelable. Two notions of sameness exist: equals and hashCode compare every
 * field exactly, while isSameItem looks only at the url after trimming and ignoring case. The type
 * decides whether the url names an asset file, whether the track may be downloaded and whether its
 * url is shared.
 */
package com.privinor.ostthorragnarok;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Only ASSET is opened from the app's assets by AudioService; the other types are played from
     * their url, and only REMOTE_FILE counts as downloadable.
     */
    public enum Type {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    /** For an asset, the file name in the playlist's assets folder. */
    public String url;
    public String description;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item with no track: empty texts, and nothing to share or download. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    public boolean shouldShareUrl() {
        return !isAsset();
    }

    public static String normalizeUrl(String url) {
        // Only trims surrounding whitespace; a null url would throw, which is why isSameItem
        // checks for null first.
        return url.trim();
    }

    /** Whether both items stand for the same track: their normalized urls are equal, ignoring case. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.url != null && b.url != null &&
                normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(artist, other.artist) &&
                ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year) &&
                ObjectUtils.equal(url, other.url) && ObjectUtils.equal(description, other.description) &&
                type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal items give equal hashes.
        return Objects.hash(title, artist, album, year, url, description, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here is the read order in CREATOR; change both together.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString();
            String title = in.readString();
            String description = in.readString();
            // Type is read fourth to match writeToParcel; artist, album and year follow afterwards
            // because the constructor does not take them.
            AudioItem item = new AudioItem(url, title, description, Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
