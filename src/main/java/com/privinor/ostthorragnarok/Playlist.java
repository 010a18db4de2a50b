package com.privinor.ostthorragnarok;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of tracks with its play modes, selection and shuffle order.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum UpdateMode {AUTOMATIC, MANUAL}

    public enum AdvanceReason {MANUAL, END_OF_TRACK}

    public String title;
    public String id;
    public String ownerClassName;
    /** The assets folder of the bundled tracks: the part of playlistId before '/'. */
    public String folder;
    public String sourceType;
    public String playlistId;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /** The play order in SHUFFLE mode: a permutation of the item indexes. */
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.State playerState = AudioService.State.Stopped;
    public int newItemStartPosition;
    public long timestamp;
    public long fileSize;
    public int playlistVersion;
    public int latestAddedItemPosition;
    private int selectedIndex = -1;

    private Playlist() {
    }

    private Playlist(Playlist from) {
        title = from.title;
        id = from.id;
        ownerClassName = from.ownerClassName;
        folder = from.folder;
        sourceType = from.sourceType;
        playlistId = from.playlistId;
        shuffleMode = from.shuffleMode;
        updateMode = from.updateMode;
        repeatMode = from.repeatMode;
        items = new ArrayList<>(from.items);
        shuffleOrder = new ArrayList<>(from.shuffleOrder);
        playerState = from.playerState;
        newItemStartPosition = from.newItemStartPosition;
        timestamp = from.timestamp;
        fileSize = from.fileSize;
        playlistVersion = from.playlistVersion;
        latestAddedItemPosition = from.latestAddedItemPosition;
        selectedIndex = from.selectedIndex;
    }

    /**
     * The playlist kept in a file that has been read.
     */
    public Playlist(PlaylistFile file, Context context) {
        this(file.playlist);
    }

    /**
     * This app keeps its playlist in Audio216236_playlist.json and refreshes it from the resource arrays.
     */
    public static boolean isExpandable(Context context) {
        return true;
    }

    /**
     * Called before playlists are compared field by field. The fields hold their values directly, so there is
     * nothing to prepare.
     */
    public static void beginComparison() {
    }

    /** Whether other is the same playlist: the same playlistId for the same owner. */
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(playlistId, other.playlistId) &&
                ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public AudioItem getSelectedItem() {
        return getItem(selectedIndex);
    }

    public boolean isSelected(int index) {
        return index == selectedIndex;
    }

    /** Makes a new random play order for SHUFFLE mode. */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int index = 0; index < size(); index++) {
            shuffleOrder.add(index);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Selects the following track in play order. At the end of a track ONE_TRACK keeps the track and OFF stops
     * after the last one; otherwise the order wraps round.
     * @return whether there is a track to play.
     */
    public boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        boolean endOfTrack = reason == AdvanceReason.END_OF_TRACK;
        if (endOfTrack && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(selectedIndex)) {
            return true;
        }
        int position = playPosition(selectedIndex) + 1;
        if (position >= size()) {
            if (endOfTrack && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        selectedIndex = playIndex(position);
        return true;
    }

    /** Selects the preceding track in play order, wrapping round. */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        int position = playPosition(selectedIndex) - 1;
        selectedIndex = playIndex(position < 0 ? size() - 1 : position);
        return true;
    }

    /** The place of an item index in play order (-1 for none). */
    private int playPosition(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(index) : index;
    }

    private int playIndex(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds playlists from the resource track arrays, and merges those tracks into the playlist manager's
     * current playlist.
     */
    public static class PlaylistExpander {

        public enum PlaylistExpanderState {FROM_RESOURCES, READ_PLAYLIST_EXPANSION, RUN, DONE}

        public String playlistId;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        /** Read by the playlist manager on the main thread while process runs on its worker thread. */
        public volatile PlaylistExpanderState state;
        public long timestamp;
        public long fileSize;
        public int playlistVersion;
        public int latestAddedItemPosition;
        private final int newItemStartPosition;
        private ArrayList<AudioItem> tracks = new ArrayList<>();
        private volatile boolean paused;

        public PlaylistExpander(Context context) {
            this(null, 0);
            activityClassName = context.getClass().getName();
        }

        public PlaylistExpander(String playlistId, int newItemStartPosition) {
            this.playlistId = playlistId;
            this.newItemStartPosition = newItemStartPosition;
        }

        /** The outcome of process: the expanded playlist, or null when it failed or was paused. */
        public static class Result {
            private final Playlist playlist;

            private Result(Playlist playlist) {
                this.playlist = playlist;
            }

            public Playlist getPlaylist() {
                return playlist;
            }
        }

        /** Sets the tracks from the parallel resource arrays; types hold AudioItem.Type names. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = new ArrayList<>();
            for (int index = 0; index < files.length; index++) {
                tracks.add(new AudioItem(files[index], titles[index], descriptions[index],
                        AudioItem.Type.valueOf(types[index])));
            }
        }

        /** A new playlist of the tracks set (none if none were set), with this expander's fields. */
        public Playlist build() {
            Playlist playlist = fill(new Playlist());
            playlist.ownerClassName = activityClassName;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(tracks);
            playlist.shuffle();
            return playlist;
        }

        private Playlist fill(Playlist playlist) {
            int slash = playlistId.indexOf('/');
            playlist.playlistId = playlistId;
            playlist.folder = playlistId.substring(0, slash);
            playlist.id = playlistId.substring(slash + 1);
            playlist.newItemStartPosition = newItemStartPosition;
            playlist.timestamp = timestamp;
            playlist.fileSize = fileSize;
            playlist.playlistVersion = playlistVersion;
            playlist.latestAddedItemPosition = latestAddedItemPosition;
            return playlist;
        }

        /**
         * Merges the tracks into a copy of the playlist manager's current playlist. Items already there (same
         * url) keep their place; new ones are inserted in order from newItemStartPosition.
         */
        public Result process(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistExpanderState.READ_PLAYLIST_EXPANSION;
            setTracks(files, titles, descriptions, types);
            Playlist source = Audio216236_PlaylistManager.getCurrentPlaylist();
            if (source == null) {
                return new Result(null);
            }
            state = PlaylistExpanderState.RUN;
            Playlist playlist = fill(new Playlist(source));
            AudioItem selected = playlist.getSelectedItem();
            int position = Math.min(newItemStartPosition, playlist.size());
            for (int index = 0; index < tracks.size() && !isCancelled(); index++) {
                AudioItem track = tracks.get(index);
                boolean present = false;
                for (AudioItem item : playlist.items) {
                    present |= AudioItem.isSameItem(item, track);
                }
                if (!present) {
                    playlist.latestAddedItemPosition = position;
                    playlist.items.add(position++, track);
                }
            }
            if (isCancelled()) {
                return new Result(null);
            }
            // The selection follows its item; the shuffle order must cover the new items.
            playlist.selectedIndex = playlist.items.indexOf(selected);
            if (playlist.shuffleOrder.size() != playlist.size()) {
                playlist.shuffle();
            }
            state = PlaylistExpanderState.DONE;
            return new Result(playlist);
        }

        /** Stops a running process, which then returns no playlist. */
        public void pause() {
            paused = true;
        }

        public boolean isCancelled() {
            return paused;
        }
    }

    /**
     * A playlist kept as a JSON file: its fields, items and the time it was written.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState {ADDING_ITEMS, READ, READ_ERROR, READ_CANCELLED, REMOVING_ITEMS, WRITTEN}

        /** Set to READ_CANCELLED from another thread to stop a read. */
        public volatile PlaylistFileState state;
        /** When the file was written. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.READ_CANCELLED;
        }

        /**
         * Reads the app's private file. A file that is not a playlist is an IOException.
         */
        public void read(Context context, String file) throws IOException {
            state = PlaylistFileState.ADDING_ITEMS;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist read = new Playlist();
                read.title = json.optString("title", null);
                read.id = json.optString("id", null);
                read.ownerClassName = json.optString("ownerClassName", null);
                read.folder = json.optString("folder", null);
                read.sourceType = json.optString("sourceType", null);
                read.playlistId = json.optString("playlistId", null);
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.newItemStartPosition = json.getInt("newItemStartPosition");
                read.timestamp = json.getLong("timestamp");
                read.fileSize = json.getLong("fileSize");
                read.playlistVersion = json.getInt("playlistVersion");
                read.latestAddedItemPosition = json.getInt("latestAddedItemPosition");
                read.selectedIndex = json.getInt("selectedIndex");
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int index = 0; index < order.length(); index++) {
                    read.shuffleOrder.add(order.getInt(index));
                }
                JSONArray items = json.getJSONArray("items");
                for (int index = 0; index < items.length(); index++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject entry = items.getJSONObject(index);
                    AudioItem item = new AudioItem(entry.optString("url", null), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    read.items.add(item);
                }
                timestamp = json.getLong("written");
                playlist = read;
                state = PlaylistFileState.READ;
            } catch (JSONException | IllegalArgumentException e) {
                state = PlaylistFileState.READ_ERROR;
                throw new IOException(e);
            }
        }

        /** Writes the playlist as JSON, stamped with the time written. */
        public void write(DataOutputStream stream) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("written", timestamp)
                        .put("title", playlist.title).put("id", playlist.id)
                        .put("ownerClassName", playlist.ownerClassName).put("folder", playlist.folder)
                        .put("sourceType", playlist.sourceType).put("playlistId", playlist.playlistId)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("updateMode", playlist.updateMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("newItemStartPosition", playlist.newItemStartPosition)
                        .put("timestamp", playlist.timestamp).put("fileSize", playlist.fileSize)
                        .put("playlistVersion", playlist.playlistVersion)
                        .put("latestAddedItemPosition", playlist.latestAddedItemPosition)
                        .put("selectedIndex", playlist.selectedIndex)
                        .put("shuffleOrder", new JSONArray(playlist.shuffleOrder)).put("items", items);
                stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
