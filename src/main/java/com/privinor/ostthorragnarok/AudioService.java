/*
 * Owns one MediaPlayer for the service's lifetime and plays the selected item of the playlist
 * handed to setPlaylist, which also chooses and advances tracks. Each request arrives through
 * onStartCommand, which updates the selection and calls play, stop or the player directly; play
 * resets the player, loads the asset or url and prepares it asynchronously, and the prepared,
 * completion and error listeners carry on from there. Every state change goes through setState,
 * which mirrors the state into the playlist and broadcasts it; track, text, position and error
 * changes are broadcast too. Bound clients use the public getters and seekTo.
 */
package com.privinor.ostthorragnarok;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through a MediaPlayer. It is driven by the action intents
 * (PLAY, PAUSE, STOP, PREV, NEXT) and reports every change by broadcast.
 */
public class AudioService extends Service {
    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused count as
     * prepared.
     */
    public enum State {
        Playing, Paused, Stopped, Preparing
    }

    // Where the next prepared track starts when autoResume is set
    public int resumePosition;
    /**
     * Set by setAutoResume; when false, resumePosition is not used but is still cleared at the
     * next prepare.
     */
    private boolean autoResume;
    /**
     * Kept equal to playlist.playerState by setState and setPlaylist.
     */
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;

    @Override
    public void onCreate() {
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Seeks only for a positive position, since zero is where the track starts anyway.
                if (autoResume && (resumePosition > 0)) {
                    mp.seekTo(resumePosition);
                }
                // Cleared on every prepare, so only the first track prepared after it was set
                // starts there.
                resumePosition = 0;
                mp.start();
                setState(State.Playing);
            }
        });
        // At a track's end the playlist decides, by its repeat and shuffle modes, what comes next.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if ((playlist != null) && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
                    play();
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail("Playback error (" + what + ", " + extra + ")");
                // Returning true marks the error handled, so the MediaPlayer does not go on to
                // call the completion listener.
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        player.release();
        player = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            // Without the extra the index is -1.
            int index = intent.getIntExtra("com.privinor.ostthorragnarok.extra.TRACK_INDEX", -1);
            boolean valid = (playlist != null) && playlist.isValidIndex(index);
            // A paused track resumes when no other track is asked for.
            if ((state == State.Paused) && (!valid || (index == playlist.getSelectedIndex()))) {
                player.start();
                setState(State.Playing);
            } else {
                if (valid) {
                    playlist.setSelectedIndex(index);
                } else if ((playlist != null) && (playlist.getSelectedItem() == null)) {
                    // With no track chosen yet, play starts at the head of the play order.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                // With no playlist, play returns at once and the state stays as it was.
                play();
            }
        } else if (getPauseAction().equals(action)) {
            // Pause is ignored unless playing, so a pause while Preparing still lets the track
            // start once prepared.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // Prev and Next restart playback only when the playlist reports it moved; otherwise
            // the current track keeps its state.
            if ((playlist != null) && playlist.previous()) {
                play();
            }
        } else if (getNextAction().equals(action)) {
            if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play();
            }
        }
        // The service is not recreated after being killed, so a restart never delivers a null
        // intent here.
        return START_NOT_STICKY;
    }

    /**
     * Starts preparing the playlist's selected item; it plays once prepared.
     */
    private void play() {
        AudioItem item = (playlist != null) ? playlist.getSelectedItem() : null;
        if (item == null) {
            return;
        }
        currentItem = item;
        // reset returns the player to its idle state, the only one setDataSource accepts, whatever
        // it was doing before.
        player.reset();
        // Both broadcasts go out before loading, so listeners show the new track even when loading
        // fails.
        broadcast(new Intent("com.privinor.ostthorragnarok.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.privinor.ostthorragnarok.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.privinor.ostthorragnarok.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                // The same asset path the activity opens: folder + "/" + url, or the url alone.
                String fileName = item.url;
                if ((playlist.folder != null) && (!"".equals(playlist.folder))) {
                    fileName = playlist.folder + "/" + fileName;
                }
                // The descriptor may be closed once setDataSource returns, so try-with-resources
                // closes it straight away.
                try (AssetFileDescriptor fd = getAssets().openFd(fileName)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.url);
            }
        } catch (IOException e) {
            fail(e.toString());
            return;
        }
        // Preparing is set before prepareAsync, so onPrepared's switch to Playing always comes
        // after it.
        setState(State.Preparing);
        player.prepareAsync();
    }

    private void stop() {
        // Resets rather than stops, leaving the player idle and ready for the next setDataSource;
        // currentItem is kept.
        player.reset();
        setState(State.Stopped);
    }

    /**
     * Stops and reports the error; it is sent after the state so the message stays shown.
     */
    private void fail(String message) {
        stop();
        broadcast(new Intent("com.privinor.ostthorragnarok.broadcast.ERROR")
                .putExtra("com.privinor.ostthorragnarok.extra.ERROR_MESSAGE", message));
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // AudioListAdapter reads this to colour the selected row.
            playlist.playerState = newState;
        }
        broadcast(new Intent("com.privinor.ostthorragnarok.broadcast.STATE_CHANGED")
                .putExtra("com.privinor.ostthorragnarok.extra.STATE", newState.name()));
    }

    private void broadcast(Intent intent) {
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public String getPlayAction() {
        return "com.privinor.ostthorragnarok.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.privinor.ostthorragnarok.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.privinor.ostthorragnarok.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.privinor.ostthorragnarok.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.privinor.ostthorragnarok.audio.action.NEXT";
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist; the playlist takes the service's state so its list shows it.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * A track is prepared from the end of its preparation until it stops.
     */
    public boolean isPrepared() {
        return (state == State.Playing) || (state == State.Paused);
    }

    /**
     * Whether the current item is played from the network rather than from the assets.
     */
    public boolean isStreaming() {
        return (currentItem != null) && !currentItem.isAsset();
    }

    public int getCurrentPosition() {
        // -1 stands for no position while no track is prepared.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Seek requests outside Playing or Paused are dropped without a broadcast.
        if (isPrepared()) {
            player.seekTo(position);
            broadcast(new Intent("com.privinor.ostthorragnarok.broadcast.POSITION_CHANGED")
                    .putExtra("com.privinor.ostthorragnarok.extra.SEEK_POSITION", position));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        // Before any track has been played this is the no_track string.
        return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the repeat mode reads as OFF, and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the shuffle mode reads as SEQUENTIAL.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
