/*
 * Runs playlist work on a background worker thread, one queued intent at a time: loading a saved
 * playlist file, expanding the current playlist with items from string-array resources, and saving
 * it. Each step records a PlaylistStatus in a field and in shared preferences under "STATUS", so
 * other components can query progress through the static readStatus-based helpers without a
 * reference to the service. Results go out as broadcast intents (loaded, not loaded, expanded,
 * saved, error) carrying filename, status or playlist id extras. The loaded or expanded playlist
 * is kept in a static field shared with the rest of the app. A CANCEL intent is acted on at once
 * in onStartCommand, which sets a flag and marks the running file or expander so the queued action
 * ends with a cancelled status.
 */
package com.privinor.ostthorragnarok;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.privinor.ostthorragnarok.Playlist.PlaylistExpander;
import com.privinor.ostthorragnarok.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that manages loading, expanding and saving playlists.
 */
public class Audio216236_PlaylistManager extends IntentService {

    /**
     * Last value passed to updateStatus. It is volatile because onStartCommand and onDestroy read
     * it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL command. Nothing in this class clears it, so it stays true for the life
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The file object of the current load or save. It is kept in a field so that onStartCommand
     * and onDestroy can change its state from the main thread.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * The expander of the current EXPAND action, kept in a field so a cancel or onDestroy can
     * pause it.
     */
    private volatile PlaylistExpander playlistExpander;

    /**
     * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
     * setCurrentPlaylist. onHandleIntent replaces it only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    public Audio216236_PlaylistManager() {
        super("Audio216236_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Load the specified file and return the playlist. Return null if the file could not be loaded.
     * @param filename the file to be loaded.
     * @param maxAgeMilliseconds maximum age for the file, in milliseconds. Files older than this (or with a
     *                           timestamp in the future) will not be loaded. Zero or a negative number means
     *                           all files will be loaded.
     * @return the loaded playlist, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Stays null unless the read is not cancelled, has no read error and passes the age check.
        Playlist result = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The current time is taken before reading, so the age is measured against the
                // moment the load started.
                long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // On cancellation neither branch runs, so the result stays null and the status
                // stays at the value the caller set; a read error gives ERROR_LOADING.
                if (!playlistFile.isCancelled() && playlistFile.state != PlaylistFile.PlaylistFileState.READ_ERROR) {
                    long age = now - playlistFile.timestamp;
                    // With the default one-day limit of 86400000, a file stamped 3600000 ms ago
                    // has age 3600000 and loads as FRESH. A timestamp in the future gives a
                    // negative age and is treated as STALE, as is one older than a day.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        result = new Playlist(playlistFile, this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        // A stale file returns null, so onHandleIntent broadcasts
                        // PLAYLIST_NOT_LOADED with status STALE.
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.state == PlaylistFile.PlaylistFileState.READ_ERROR) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // The caller sees a null result and broadcasts PLAYLIST_NOT_LOADED carrying this
                // status.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the value persisted by updateStatus, so it works from any context even when no service
     * instance exists. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one written in updateStatus.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.privinor.ostthorragnarok.Audio216236.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Save the playlist to the given file and broadcast the result.
     * @param playlist the playlist to be saved.
     * @param filename  the file where the playlist is to be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Fails before any file is opened. The ERROR broadcast carries status ERROR_SAVING and the
        // filename extra only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While the status is SAVING, onDestroy leaves the file state alone, so a write in
            // progress is not marked cancelled.
            updateStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    PlaylistFile file = playlistFile;
                    file.state = PlaylistFile.PlaylistFileState.REMOVING_ITEMS;
                    DataOutputStream stream = null;
                    try {
                        // openFileOutput with MODE_PRIVATE writes to the app's private files
                        // directory and replaces any existing file of that name. The buffer
                        // collects the stream's small writes.
                        stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                        file.write(stream);
                        file.state = PlaylistFile.PlaylistFileState.WRITTEN;
                    } catch (IOException e) {
                        // The exception is rethrown so the outer catch reports ERROR_SAVING. The
                        // finally block below still runs first and closes the stream.
                        file.state = PlaylistFile.PlaylistFileState.READ_ERROR;
                        throw e;
                    } finally {
                        // close sits in a nested finally so the stream is closed even when flush
                        // throws. An exception from flush or close also reaches the outer catch.
                        if (stream != null) {
                            try {
                                stream.flush();
                            } finally {
                                stream.close();
                            }
                        }
                    }
                    // Reached only when the write, flush and close all succeeded.
                    updateStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The field is set before the preferences, so a broadcastError that follows reads the new
     * value. commit writes synchronously, so readStatus called right after sees the change; it
     * blocks only the calling thread.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.privinor.ostthorragnarok.Audio216236.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so callers must call updateStatus with the failure
     * status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Like the two helpers below, this reads the persisted status rather than a service field.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    /**
     * True while a LOAD or EXPAND is recorded as in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * True while a SAVE or EXPAND is recorded as in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * On the way out, cancel an unfinished file operation (unless saving) and pause a running expansion.
     */
    @Override
    public void onDestroy() {

        // Only a file in state ADDING_ITEMS or REMOVING_ITEMS is switched to READ_CANCELLED, and
        // only when no save is running.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.state == PlaylistFile.PlaylistFileState.ADDING_ITEMS ||
                        playlistFile.state == PlaylistFile.PlaylistFileState.REMOVING_ITEMS)) {
            playlistFile.state = PlaylistFile.PlaylistFileState.READ_CANCELLED;
        }
        // The expander is paused only in one of these two states; in any other state it is left as
        // is.
        if (playlistExpander != null &&
                (playlistExpander.state == PlaylistExpander.PlaylistExpanderState.READ_PLAYLIST_EXPANSION ||
                        playlistExpander.state == PlaylistExpander.PlaylistExpanderState.RUN)) {
            playlistExpander.pause();
        }

        super.onDestroy();

    }

    /**
     * Handle different operations (load, expand and save) on the playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread for one intent at a time, in arrival
        // order. A null intent or an unknown action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // read.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAge = intent.getLongExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing filename fails without calling loadPlaylist.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the null result, because a cancelled load also
                    // returns null. The expander test also catches a cancellation left over from
                    // an earlier EXPAND handled by this instance.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new one.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the shared current playlist, so a LOAD or setCurrentPlaylist
                // must come first. Without one, the else branch at the end reports ERROR_EXPANDING
                // with no extras.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    // The id is taken up front so the error broadcasts below can name the source
                    // playlist.
                    String playlistId = sourcePlaylist.playlistId;
                    // Each id names a string-array resource, and a missing extra defaults to 0.
                    // The four arrays are passed together to process.
                    int filesResId = intent.getIntExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test. With the flag set, it then
                    // reaches savePlaylist and ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist finalPlaylist = null;

                    // This catches a cancel that arrived before expansion began. It returns
                    // without touching the current playlist.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.playlistId);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {

                            // The expander is stored in the field before processing, so a CANCEL
                            // or onDestroy on the main thread can pause it mid-run.
                            playlistExpander = new PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.newItemStartPosition);
                            if (playlistExpander != null) {
                                String[] newItemFileNames = res.getStringArray(filesResId);
                                String[] newItemTitles = res.getStringArray(titlesResId);
                                String[] newItemDescriptions = res.getStringArray(descriptionsResId);
                                String[] newItemTrackTypes = res.getStringArray(trackTypesResId);
                                // The source playlist's metadata is copied so the expanded
                                // playlist carries the same timestamp, size, version and
                                // latest-added position.
                                playlistExpander.timestamp = sourcePlaylist.timestamp;
                                playlistExpander.fileSize = sourcePlaylist.fileSize;
                                playlistExpander.playlistVersion = sourcePlaylist.playlistVersion;
                                playlistExpander.latestAddedItemPosition = sourcePlaylist.latestAddedItemPosition;
                                finalPlaylist = playlistExpander.process(newItemFileNames, newItemTitles,
                                        newItemDescriptions, newItemTrackTypes).getPlaylist();
                            }
                        }
                    }

                    // Cancellation is tested before the null check, so a paused run is reported as
                    // CANCELLED_EXPANDING whatever process returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (finalPlaylist == null) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (finalPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, so receivers read the expanded
                            // playlist.
                            currentPlaylist = finalPlaylist;
                            broadcastIntent.putExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.PLAYLIST_ID", finalPlaylist.playlistId);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast. Receivers get
                        // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or ERROR, and the status
                        // moves from EXPANDED to SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(finalPlaylist, filename);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the shared current playlist; when there is none, savePlaylist
                // reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.action.CANCEL".equals(action)) {
                // The command to cancel is handled directly in onStartCommand rather than here. A command
                // delivered via onHandleIntent is queued until the current action is complete, so a cancel
                // handled here would only take effect after the action it should cancel.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread for each startService call, before the intent is queued.
        // That lets a CANCEL act while the worker is still busy with an earlier action.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is set and the running file or expander is marked, so the action in
                // progress sees the cancellation at its next checks.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = PlaylistFile.PlaylistFileState.READ_CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.pause();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it when it comes
        // up.
        return super.onStartCommand(intent, flags, startId);
    }
}
