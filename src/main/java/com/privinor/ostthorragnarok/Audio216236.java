package com.privinor.ostthorragnarok;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This AudioActivity shows a list of audio tracks, loaded through the playlist
 * manager or built from the track arrays in the app's resources.
 * Each track may be streamed, played from a cached copy on the device,
 * set as a ringtone, notification or alarm sound, or shared from the context menu.
 */
public class Audio216236 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {

    /**
     * Ids of the two managed dialogs. onCreateDialog builds them and onPrepareDialog fills them.
     * Preparing the progress dialog, id 3, is what starts the track info lookup. Its result later
     * replaces it with dialog 2.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids. onContextItemSelected switches on the group id, while the item id
     * carries the playlist position, so one position can appear in several groups.
     * onCreateContextMenu here adds only groups 1, 2, 3, 4 and 6.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int ALARM_SOUND_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAY_ITEM_GROUP_ID = 14;
    private static final int MENU_PLAY_ITEM_GROUP_ID = 15;
    private static final int MENU_PAUSE_ITEM_GROUP_ID = 16;
    private static final int MENU_STOP_ITEM_GROUP_ID = 17;
    private static final int MENU_START_OVER_GROUP_ID = 18;
    private static final int DELETE_ITEM_GROUP_ID = 19;

    private static boolean sDefaultFlag = true;
    /**
     * Shared by every instance of the screen; isParentReachable queries it with the fixed key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Index of this class in the activity_000_classes array, found once in onCreate. It stays -1
     * when no entry matches. ActivityTitles.getTitle uses it to build the fallback share text.
     */
    int activityIndex = -1;
    protected RecyclerView recyclerView;
    /**
     * Views
     */
    protected LinearLayoutManager layoutManager;
    /**
     * View references are looked up lazily. The setters below fetch a view again while its field
     * is null. onStop nulls trackTitleView and seekBar, so they are found afresh after the screen
     * returns.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    /**
     * Saved and restored under the key "LastBad7Html". For a live stream whose url equals it,
     * onPrepareDialog skips the network lookup and shows the dialog with empty station info
     * instead.
     */
    volatile String lastBadHtml;
    /**
     * Playlist
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingCacheRequest;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It survives
     * recreation through "StatusText". The Stopped and now-playing handlers compare it with the
     * no_track string.
     */
    private String statusText;
    /**
     * When true, playback of track 0 starts at the next point where both the playlist and the
     * service are ready. onCreate resets it, and the player connection and refreshAdapter clear it
     * after acting on it.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set while a non-configuration instance is being retained, and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Context Menu
     */
    private int pendingRequestCode = -1;
    private int pendingRequestGroup = -1;
    /**
     * Streaming
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * One Toast is reused by showToast, so a quick series of messages replaces the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting tints for the controls. applyToolbarColors replaces primaryColor when it is given a
     * color or the toolbar theme resolves, and it always derives secondaryColor again.
     */
    private int primaryColor = -536870913;
    private int toolbarSwatchColor;
    private int secondaryColor = -536870913;
    /**
     * audioBound follows the player connection callbacks. bindRequested keeps onStart from binding
     * a second time while a bind is pending. onStop resets both after unbinding.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * Set when the refresh spinner should run but the refresh menu item does not exist yet.
     * onCreateOptionsMenu applies it. It is also saved in the instance state so the spinner comes
     * back after recreation.
     */
    private boolean pendingRefreshSpinner;
    /**
     * Each flag gates its context menu entry, and the matching handler in onContextItemSelected
     * checks it again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Set only when the refresh action is kept in the menu. The spinner swaps its action view in
     * and out.
     */
    private MenuItem refreshMenuItem;
    /**
     * True for expandable playlists. It keeps the refresh item in the options menu and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Toggled on each blink tick to alternate the visibility of the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted work runs on the main thread. Task
     * callbacks use it to show dialogs and toasts.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation
     */
    private int lastRotation = -1;
    /**
     * Result of Playlist.isExpandable, saved across recreation. It decides whether onRestart
     * reloads through the manager and whether onStop saves the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Playback
     */
    private AudioService audioService;
    /**
     * Track Info Dialog
     */
    private View trackInfoView;
    /**
     * State of the track info dialog. It is copied into and out of the instance state bundle, so
     * an open dialog or a pending lookup survives recreation. onPrepareDialog reads these strings
     * to show or hide each section.
     */
    boolean showingTrackInfo;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. A non-null value in a restored state makes onCreate
     * treat the track info as being restored.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task. Cancelling the progress dialog or destroying the activity cancels
     * it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Cache service
     */
    private AudioCacheService audioCacheService;
    /**
     * Tracks the cache binding, so onStart binds only once and onStop unbinds only when bound.
     */
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Binds the cache service and makes sure it works on this screen's cache file
     * "Audio216236_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // ServiceBinder holds a reference to the service object; get() yields the instance
            // running in this process.
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            AudioCacheService cacheService = Audio216236.this.audioCacheService;
            // If the service has no file loaded, this screen's file is loaded. If another screen's
            // file is loaded, the new name goes into pendingFileName and the loaded file is saved.
            // If this same file is loaded already, pendingFileName is emptied.
            String cacheFileName = "Audio216236_cache.dat";
            if (cacheFileName.length() > 0) {
                if ((cacheService.loadedFileName == null) || (cacheService.loadedFileName.length() == 0)) {
                    cacheService.loadCache(cacheFileName);
                } else {
                    if (!cacheFileName.equals(cacheService.loadedFileName)) {
                        cacheService.pendingFileName = cacheFileName;
                        cacheService.saveCache(cacheService.loadedFileName);
                    } else {
                        cacheService.pendingFileName = "";
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // A lost connection also drops any cache request still waiting for the service.
            cacheServiceBound = false;
            pendingCacheRequest = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Binds the player service. On connection it syncs the seek bar, the blink state, the shared
     * playlist and the mode icons with the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            // The seek bar is refreshed first, and a paused service restarts the blinking of the
            // time at once.
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            updateSeekBar();
            if (audioService.getState() ==
                    AudioService.State.Paused) {
                startBlink();
            }
            // A matching non-empty service playlist replaces the activity's own, so selection and
            // state are shared with the service. An empty or missing service playlist is replaced
            // by this screen's. A non-matching one is left alone, so playback from another screen
            // keeps running.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // A refresh requested before the service was bound starts track 0 here, once the
                // playlists are synced.
                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // Icons follow the stored modes, not the service's, since both setters write the
            // preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };
    /**
     * Each tick flips timeCurrentView between visible and invisible. startBlink and stopBlink post
     * and remove this runnable on the timer's handler.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                // blinkVisible starts false, so the first tick hides the time and the next one
                // shows it.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the position from the service and shows it on the bar and in the time label. It
     * reposts itself one second later only while the service reports playing. After a pause or
     * stop the chain ends until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 is handed to the bar unchanged, where ProgressBar clamps it
                    // to its minimum, and the label shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        Audio216236.this.setTimeCurrentText(TimeUtils.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        Audio216236.this.setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Used to reset and start (again) the blink animation for the current time value.
     */
    private void startBlink() {
        // The running flag keeps a second call from queuing a second chain of blink callbacks.
        if (blinkController != null) {
            if (!blinkController.running) {
                blinkController.handler.postDelayed(blinkController.blinkRunnable,
                        blinkController.intervalMillis);
                blinkController.running = true;
            }
        }
    }

    /**
     * Used to stop the blink animation for the current time value.
     */
    private void stopBlink() {
        if (blinkController != null) {
            // Nothing happens until the time view has been found. Otherwise the callbacks are
            // removed and the view is forced visible, so stopping during the hidden phase does not
            // leave the time blank.
            if (timeCurrentView != null) {
                blinkController.handler.removeCallbacks(blinkController.blinkRunnable);
                blinkController.running = false;
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Used to create the "listening to" line of text used in the
     * share operations. If there is no item, the track text is left empty.
     *
     * @param item The AudioItem object to describe.
     * @return The string "Listening to" with the title and artist, album and year
     * inserted into it.
     */
    private String getNowPlayingText(AudioItem item) {
        // Example: title "Intro", artist "A" and year "2001" with no album give "Intro (A, 2001)".
        // A title with no artist, album or year stays "Intro". Without a title only the url is
        // used.
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }
                // The parenthesis joins the present fields in artist, album, year order with ", ".
                // For instance, album "B" and year "1999" alone give "(B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String info = "";
                    info += "(";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            info += album;
                            if (hasYear) {
                                info += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                info += year;
                            }
                        }
                    }
                    info += ")";
                    trackText = title + " " + info;
                } else {
                    trackText = title;
                }
                if (item.shouldShareUrl()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.url;
                }
            } else {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    trackText = item.url;
                }
            }
        }
        // The text is inserted into the listening_to resource, so the returned string is not empty
        // even when trackText is.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Used to set the pending request code, and check for permission to write to the external storage,
     * showing a dialog if needed or just proceeding with the request.
     *
     * @param requestCode  The request code for the set as.. request.
     * @param menuPosition The array index of the item the user wants to set as a sound.
     */
    private void requestSavePermission(int requestCode, final int menuPosition) {
        // The pair is stored first because the dialog callbacks and onRequestPermissionsResult
        // only receive the request code and must find the position here.
        pendingRequestCode = requestCode;
        pendingRequestGroup = menuPosition;
        // Three paths: an existing grant runs setAsSound at once. When the system asks for a
        // rationale, a confirm dialog comes first and OK requests the permission. Otherwise the
        // permission is requested directly. In both request cases the answer arrives in
        // onRequestPermissionsResult under the same code.
        if (ContextCompat.
                checkSelfPermission(this, Manifest.permission.
                        WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this, Manifest.permission.
                            WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.
                        file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode from the field, which holds the
                                        // same value as requestCode stored above.
                                        ActivityCompat.
                                                requestPermissions(Audio216236.this,
                                                        new String[]{Manifest.
                                                                permission.
                                                                WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel, an unknown button and the cancel listener all
                                        // drop the pending pair, so a later permission result
                                        // finds nothing queued.
                                        pendingRequestCode = -1;
                                        pendingRequestGroup = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestGroup = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestGroup = -1;
                            }
                        });
            } else {
                ActivityCompat.
                        requestPermissions(Audio216236.this,
                                new String[]{Manifest.
                                        permission.
                                        WRITE_EXTERNAL_STORAGE},
                                requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code does
            // nothing, but still clears the pending pair below.
            switch (requestCode) {
                case 1:
                    setAsSound(menuPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(menuPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(menuPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestGroup = -1;
        }
    }

    /**
     * Used to start the playlist manager service and load the playlist data from
     * the saved playlist file.
     *
     * @param time The number of ms old the file may be.
     */
    private void loadPlaylistFromManager(long time) {
        // This intent carries the LOAD action for Audio216236_playlist.json, the
        // file savePlaylist and expandPlaylist write. time is passed as the maximum age: onCreate
        // and onRestart pass 24 h (86,400,000 ms), or 0 while a track info dialog is being
        // restored. The outcome comes back as a broadcast to PlaylistManagerReceiver.
        Intent loadIntent = new Intent("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.action.LOAD", null,
                Audio216236.this,
                Audio216236_PlaylistManager.class);
        loadIntent.putExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.FILENAME", "Audio216236_playlist.json");
        loadIntent.putExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.MAX_AGE_MILLISECS", time);
        startService(loadIntent);
    }

    /**
     * Used to fill the fields of the info dialog which displays any radio station metadata.
     *
     * @param item      The AudioItem object the info is shown for.
     * @param shoutcast The ShoutcastInfo object which contains various pieces of metadata.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo shoutcast) {
        // Metadata counts as missing when it is null or is the very object ShoutcastInfo.empty()
        // returns, compared by identity. In that case only the item title and description are
        // used.
        if ((shoutcast != null) && (shoutcast != ShoutcastInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title, the dialog title is the track title, a blank line and the song
            // title. For example "Radio" and "Song" become "Radio", an empty line, then "Song",
            // using the system line separator.
            if (shoutcast.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator +
                        lineSeparator +
                        shoutcast.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String online = "";
            // Any non-zero streamStatus counts as online.
            if (shoutcast.streamStatus != 0) {
                online = getString(R.string.metadata_status_online);
            } else {
                online = getString(R.string.metadata_status_offline);
            }
            // The station text has five lines: status, current and unique listeners, peak
            // listeners, maximum listeners, and bitrate. Each line comes from a format resource.
            String info = "";
            info += online + lineSeparator;
            info += getString(R.string.metadata_current_listeners,
                    shoutcast.currentListeners, shoutcast.uniqueListeners) +
                    lineSeparator;
            info += getString(R.string.metadata_peak_listeners,
                    shoutcast.peakListeners) +
                    lineSeparator;
            info += getString(R.string.metadata_max_listeners,
                    shoutcast.maxListeners) +
                    lineSeparator;
            info += getString(R.string.metadata_bitrate, shoutcast.bitrate);
            trackInfoShoutcast = info;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // showTrackInfo always clears these three, so onPrepareDialog hides the artist, album and
        // year sections. Only the title, the station text and the description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Used to clear the pending track info request and post the display of the track info dialog.
     *
     * @param item      The AudioItem object the info is shown for.
     * @param shoutcast The ShoutcastInfo object which contains various pieces of metadata.
     */
    private void showTrackInfoStart(final AudioItem item, final ShoutcastInfo shoutcast) {
        // The task and pending item are cleared before posting. A state save that happens in
        // between then no longer records a lookup in flight.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Posting to the main-thread handler lets the dialogs be changed whatever thread
            // delivered the task callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed first. The fields are filled and
                    // showingTrackInfo is set before showDialog, because onPrepareDialog fills the
                    // view only when that flag is true.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(item, shoutcast);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Used to update the shuffle indicator icon.
     *
     * @param mode The Playlist.ShuffleMode value.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Looked up on each call because the button lives in the music_controls layout, which is
        // inflated in onCreate.
        ImageButton imageButton =
                (ImageButton) findViewById(R.id.
                        indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                // SHUFFLE only retints the button with primaryColor and keeps its current
                // drawable. The other modes reset the shuffle drawable and tint it with
                // secondaryColor.
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.
                                    ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.
                                    ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Used to set the shuffle mode of all saved playlist objects and the shared preferences.
     *
     * @param mode  A Playlist.ShuffleMode value to be set.
     * @param toast A String to be shown as a toast when the value is changed.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // The activity's playlist is reshuffled on every call with SHUFFLE, even when it was
        // already shuffled.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold its own playlist object. It gets the same mode, and when shuffling
        // it gets an order consistent with the activity's where possible.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean synced = false;
                if (playlist != null) {
                    // reuse the activity's shuffle order when it fits the service playlist
                    if ((playlist.shuffleOrder != null) &&
                            ((servicePlaylist.items == null) ||
                                    (servicePlaylist.items.size() == 0) ||
                                    (playlist.shuffleOrder.size() ==
                                            servicePlaylist.items.size()))) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        synced = true;
                    }
                }
                // Example: a 12-entry activity order and a 12-item service playlist are synced.
                // Twelve against 10 items makes the service shuffle on its own instead.
                if (!synced) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Stored under PLAYLIST_MODE in the shared "AudioActivity" preferences file that
        // getShuffleMode reads, so the mode outlives the activity. commit writes synchronously.
        SharedPreferences prefs =
                getSharedPreferences("com.privinor.ostthorragnarok.AudioActivity",
                        MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        // Menu paths pass null, so changes made from the options menu stay silent. Button taps
        // pass a message.
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Used to update the repeat indicator icon.
     *
     * @param mode The Playlist.RepeatMode value.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // Looked up each call because the indicator sits in the inflated music_controls layout.
        ImageView imageView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                // ONE_TRACK gets the repeat-one drawable. ALL_TRACKS and OFF share the plain
                // repeat drawable and differ only in tint: primaryColor for ALL_TRACKS,
                // secondaryColor for OFF.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.
                                    ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.
                                    ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.
                                    ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Used to set the repeat mode of all saved playlist objects and the shared preferences.
     *
     * @param mode  A Playlist.RepeatMode value to be set.
     * @param toast A String to be shown as a toast when the value is changed.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // The service gets the mode through its setter, while the activity's playlist field is set
        // directly. Both can then advance the same way.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs =
                getSharedPreferences("com.privinor.ostthorragnarok.AudioActivity",
                        MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Used to delegate to an alert dialog to show a confirmation dialog.
     *
     * @param message  The message in the AlertDialog.
     * @param listener A listener to handle the OK and Cancel clicks.
     * @param cancel   A listener to handle the dialog being cancelled.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancel) {
        // Both buttons share one click listener, which tells them apart by its which argument. The
        // cancel listener covers dismissal without a button, such as the back key, so callers
        // reset their pending state in both places.
        AlertDialog.Builder builder = new
                AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancel).create().show();
    }

    /**
     * Used to update the play and pause buttons.
     *
     * @param playing Whether the playback is occurring or not.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the service is playing and holds a playlist matching this
        // screen's. Playback from another screen therefore leaves the play button here.
        boolean showPause = false;
        if (playing && isPlaybackActive()) {
            showPause = true;
        }
        // Each button is looked up only while its field is null. When both exist, exactly one of
        // them is visible after the call.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used to check whether the given html differs from lastBadHtml.
     *
     * @param html A String of Html.
     * @return Whether the passed in html is new or not.
     */
    private boolean isNewBadHtml(String html) {
        // A null url never counts as new.
        return html != null &&
                !html.equals(lastBadHtml);
    }

    /**
     * Used to in turn show a confirmation dialog in order to request permission to modify system settings.
     *
     * @param requestCode  The request code for this request.
     * @param menuPosition The array index of the item the user wants to set as a sound.
     */
    private void requestWriteSettings(int requestCode, final int menuPosition) {
        // The pair is stored before the dialog. OK opens the system write-settings screen for this
        // package with request code 50. onActivityResult then checks the grant and continues with
        // requestSavePermission for the same pair.
        pendingRequestCode = requestCode;
        pendingRequestGroup = menuPosition;
        String message = getString(R.string.
                write_settings_permission_request);
        DialogInterface.OnCancelListener cancel =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestGroup = -1;
                    }
                };
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS exists from API 23 on. Callers
                                // reach this only after canWriteSettings returned false, which
                                // happens only on those versions.
                                Intent intent =
                                        new Intent(android.provider.Settings.
                                                ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.privinor.ostthorragnarok"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestGroup = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestGroup = -1;
                                break;
                        }
                    }
                };
        showConfirmDialog(message, listener, cancel);
    }

    /**
     * Used to apply a playlist to the global audio service object.
     *
     * @param from The playlist object that should be applied
     */
    private void applyServicePlaylist(Playlist from) {
        // Hands `from` to the service unless the service holds a playlist that differs from the
        // activity's and does not match `from`. In that case the method returns without changes,
        // so another screen's playback is left alone.
        if ((audioService != null) && (from != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                boolean update = false;
                Playlist.beginComparison();
                // The same object means nothing to reconcile.
                if (playlist == servicePlaylist) {
                    update = false;
                } else if (playlist instanceof Playlist) {
                    if (ObjectUtils.equal(servicePlaylist.title, playlist.title) &&
                            ObjectUtils.equal(servicePlaylist.id, playlist.id) &&
                            ObjectUtils.equal(servicePlaylist.ownerClassName, playlist.ownerClassName) &&
                            ObjectUtils.equal(servicePlaylist.folder, playlist.folder) &&
                            ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode) &&
                            ObjectUtils.equal(servicePlaylist.updateMode, playlist.updateMode) &&
                            ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode) &&
                            ObjectUtils.equal(servicePlaylist.sourceType, playlist.sourceType) &&
                            ObjectUtils.equal(servicePlaylist.items, playlist.items) &&
                            ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
                        update = false;
                    } else {
                        update = true;
                    }
                } else {
                    update = true;
                }
                // Only a change needs the selection carried over. An unchanged playlist goes
                // straight to copying the player state.
                if (update) {
                    if (servicePlaylist.matches(from)) {
                        int selectedItem = servicePlaylist.getSelectedIndex();
                        // The service's own selection is kept when it points at the item the
                        // service is playing. Otherwise the playing item is searched for in
                        // `from`. A missing current item leaves the selection at -1, which sets
                        // nothing.
                        if ((selectedItem == -1) ||
                                (!AudioItem.isSameItem(servicePlaylist.
                                                getItem(selectedItem),
                                        audioService.getCurrentItem()))) {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null) {
                                // look the service's current item up in the new playlist, first as object, then by url
                                selectedItem = -1;
                                if (from.items != null) {
                                    int size = from.items.size();
                                    for (int index = 0; index < size; index++) {
                                        if (serviceItem.equals(from.items.get(index))) {
                                            selectedItem = index;
                                            break;
                                        }
                                    }
                                }
                                if (selectedItem == -1) {
                                    String serviceUrl = serviceItem.url;
                                    if ((from.items != null) && (serviceUrl != null)) {
                                        int size = from.items.size();
                                        for (int index = 0; index < size; index++) {
                                            if (serviceUrl.equalsIgnoreCase(from.items.get(index).url)) {
                                                selectedItem = index;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                selectedItem = -1;
                            }
                        }
                        // An index of -1, or one past the end of `from`, leaves the playlist's own
                        // selection untouched.
                        if (from.isValidIndex(selectedItem)) {
                            from.setSelectedIndex(selectedItem);
                        }
                    } else {
                        return;
                    }
                }
                // The new playlist takes the service's current player state so list rows show the
                // right state after the swap.
                from.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all. In every case the resume
            // position is cleared.
            audioService.setPlaylist(from);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Used to create and display a toast.
     *
     * @param message A String to be shown as a toast when the value is changed.
     */
    private void showToast(String message) {
        // Null and empty messages are dropped without creating the toast.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Used to apply the toolbar and playback colors.
     *
     * @param toolbarColor The color to apply, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColors(int toolbarColor) {
        // -1 means no explicit color. The primary color then comes from the foreground of the
        // theme named by toolbar_theme, and stays as it was if that attribute resolves to 0.
        if (toolbarColor == -1) {
            int theme =
                    ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            primaryColor = toolbarColor;
        }
        // Secondary starts equal to primary, and the toolbar theme turns it into a second shade
        // when it resolves.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), primaryColor);
        }
        // Play, pause, prev, next, the title and both time labels take primaryColor. The shuffle
        // and repeat indicators take secondaryColor until their update methods retint them by
        // mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Used to first confirm the presence of external storage and the playlist data.
     * If both are there, the selected item is passed to the SetRingtoneService.
     *
     * @param menuPosition The array index of the item the user wants to set as a sound.
     * @param kind         An int denoting whether the item should be set as an alarm sound, notification sound, or ringtone.
     */
    private void setAsSound(int menuPosition, int kind) {
        // Checks run in order: writable storage, a playlist, a valid item, no live stream, and
        // telephony for ringtones. The first failing check shows its message, and no service is
        // started.
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts. Read-only storage is refused here, unlike in CacheStatusTask,
        // which only reads.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageAvailable = true;
        }
        // Only MEDIA_MOUNTED passes, as the existing comment says. Read-only storage ends in the
        // unable_to_set_no_external_storage message that names the sound type.
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(menuPosition)) {
                    item = playlist.getItem(menuPosition);
                }
                if (item != null) {
                    // A live stream is refused with a message that names the requested sound type
                    // through getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio216236.this,
                                getString(R.string.
                                        unable_to_set_live_stream,
                                        getSoundTypeName(kind)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && kind == RingtoneManager.
                            TYPE_RINGTONE) {
                        Toast.makeText(Audio216236.this,
                                R.string.
                                        unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type. Its result comes back as a broadcast to
                        // SetRingtoneReceiver.
                        Intent intent =
                                new Intent(Audio216236.this,
                                        SetRingtoneService.class);
                        intent.putExtra("com.privinor.ostthorragnarok.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.privinor.ostthorragnarok.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.privinor.ostthorragnarok.SetRingtoneService.RINGTONE_TYPE", kind);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio216236.this,
                            R.string.
                                    error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio216236.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio216236.this,
                    getString(R.string.
                            unable_to_set_no_external_storage,
                            getSoundTypeName(kind)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used to explicitly set the textView to the time total string value.
     *
     * @param text A String representing the total time of the audio item.
     */
    private void setTimeTotalText(String text) {
        // Looked up lazily, and silently skipped when the layout has no time_total view.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Used to perform most of the work necessary to play a track
     * using the audioService object, and make sure the audio is bound.
     *
     * @param trackIndex The position in the playlist of the item that should be played.
     */
    private void playTrackAt(int trackIndex) {
        // The selection is set before the lookup so the adapter marks the chosen row even when
        // playback cannot start.
        if (playlist != null) {
            playlist.setSelectedIndex(trackIndex);
        }
        // The item comes from the adapter's playlist, which can be the service's object after
        // binding, not necessarily the field.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
        }
        // Nothing is sent without an item and a service object. The selection change above still
        // stands.
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent playingIntent = new Intent(audioService.getPlayAction(),
                        null,
                        Audio216236.this,
                        audioService.getClass());
                playingIntent.putExtra("com.privinor.ostthorragnarok.extra.TRACK_INDEX",
                        trackIndex);
                startService(playingIntent);
                // Dropping the cached title view makes updateSeekBar call setTrackTitle with the
                // service's now playing text, since it does that only while this field is null.
                trackTitleView = null;
                // When not bound yet, the same play intent is used to bind, and the connection
                // callback refreshes the seek bar. A bound service gets the refresh at once.
                if (!audioBound) {
                    bindRequested = true;
                    Audio216236.this.bindService(playingIntent,
                            playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    Audio216236.this.updateSeekBar();
                }
            }
        }
    }

    /**
     * Used to explicitly set the textView to the time current string value.
     *
     * @param text A String representing the current point in the track.
     */
    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Used to create the Analytics category string.
     *
     * @return The lowercase string of the type + "_event".
     */
    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Used to provide the current sound type for use in error dialogs.
     *
     * @param type The RingtoneManager sound type.
     * @return The generic string referring to the type.
     */
    private String getSoundTypeName(int type) {
        // Accepts only the three RingtoneManager types used by setAsSound. Any other value throws
        // IllegalArgumentException.
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Used to set the status view text to whatever is passed indicating the status of the track.
     *
     * @param text A String representing the track title.
     */
    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing, so a later save or the state handlers
        // still see the last title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Used to start the playlist expander of the playlist service.
     */
    private void expandPlaylist() {
        // The expander is built without tracks. It carries the id, the update mode, the current
        // shuffle and repeat modes, and the owner class, and it goes into the manager's static
        // slot. The intent then passes the four resource array ids, so the manager can fill in the
        // tracks.
        Intent intent = new Intent("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio216236_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio216236/playlist_692961_652434_216236";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode =
                getShuffleMode();
        expander.repeatMode =
                getRepeatMode();
        expander.activityClassName = this.getClass().
                getName();
        Playlist expanderPlaylist =
                expander.build();
        // Must be set before startService, since the manager reads the playlist from this static
        // slot and not from the intent.
        Audio216236_PlaylistManager.setCurrentPlaylist(expanderPlaylist);
        intent.putExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio216236_track_files);
        intent.
                putExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio216236_track_titles);
        intent.
                putExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio216236_track_descriptions);
        intent.
                putExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio216236_track_types);
        intent.putExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.FILENAME", "Audio216236_playlist.json");
        // Asks the manager to write "Audio216236_playlist.json" after expanding, which is why the
        // EXPANDED handler does not save again. The spinner started next is stopped by the
        // EXPANDED broadcast or an ERROR_EXPANDING status.
        intent.putExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Used to set the adapter to a new object or the existing adapter if the object has already been created.
     */
    private void refreshAdapter() {
        // The adapter is created once, with this activity as its context and both listeners. Later
        // calls pass it the new playlist.
        if (recyclerView != null) {
            if (recyclerView.
                    getAdapter() == null) {
                recyclerView.
                        setAdapter(new
                                AudioListAdapter(this,
                                this,
                                this,
                                playlist));
            } else {
                AudioListAdapter adapter =
                        (AudioListAdapter) recyclerView.
                                getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is the per-activity file that savePosition writes. A missing
            // listIndex scrolls to row 0.
            SharedPreferences prefs =
                    getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a playlist that does not match. A paused matching playlist is left for the user
            // to resume.
            if ((pendingPlaylistRefresh) &&
                    (playlist != null) && (audioService != null)) {
                boolean repaired = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !repaired)) {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Used to get the current repeat mode from the shared preferences key.
     *
     * @return A Playlist.RepeatMode value
     */
    private Playlist.RepeatMode getRepeatMode() {
        // getRepeatMode reads REPEAT_MODE with OFF as default. Enum valueOf throws
        // IllegalArgumentException for a stored name that is not a RepeatMode constant.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.privinor.ostthorragnarok.AudioActivity",
                        MODE_PRIVATE);
        if (prefs != null) {
            mode = (Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name())));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Used to get the current shuffle mode from the shared preferences key.
     *
     * @return A Playlist.ShuffleMode value
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // getShuffleMode works the same way on PLAYLIST_MODE, with SEQUENTIAL as the default.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.privinor.ostthorragnarok.AudioActivity",
                        MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.
                    ShuffleMode.
                    SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Used to save the current position in the shared preferences.
     */
    private void savePosition() {
        // Without a layout manager nothing is written, not even the player state.
        if (layoutManager != null) {
            int position =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, e.g. an empty list, and is stored as 0 so
            // refreshAdapter scrolls to the top.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs =
                    getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    // The player state name and the selected index are stored only when a playlist
                    // exists, under playerState and currentTrack.
                    if (playlist != null) {
                        prefsEditor.
                                putString("playerState", playlist.
                                        playerState.
                                        name());
                        prefsEditor.
                                putInt("currentTrack", playlist.getSelectedIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Used to indicate whether the audioService is working on this activity's playlist.
     *
     * @return Whether the audioService holds the same playlist.
     */
    private boolean isPlaybackActive() {
        // True only when both objects exist and this screen's playlist matches the one the service
        // holds. Seeking, prev/next, the play/pause buttons and the receiver all depend on it.
        boolean active = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.matches(audioService.getPlaylist())) {
                    active = true;
                }
            }
        }
        return active;
    }

    /**
     * Before API 23 there is no separate write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }

    /**
     * Used to confirm the telephony service is operational.
     *
     * @return True if it is operational, false otherwise.
     */
    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE, as on Wi-Fi-only
        // tablets, rules ringtones out.
        boolean capable = true;
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                capable = false;
            }
        }
        return capable;
    }

    /**
     * Shows the refresh_progress layout as the refresh item's action view.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.
                    setActionView(refreshMenuItem, R.layout.refresh_progress);
            pendingRefreshSpinner = false;
        } else {
            // Deferred until onCreateOptionsMenu has found the refresh item.
            pendingRefreshSpinner = true;
        }
    }

    /**
     * Also clears a deferred request, so a spinner asked for before the menu existed never
     * appears.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.
                    setActionView(refreshMenuItem, null);
        }
        pendingRefreshSpinner = false;
    }

    /**
     * Used to modify the seekbar state depending on various factors.
     * Most notably whether there is an audioService object at all and
     * whether the audioService is actually ready to play back a track.
     * There is also code to handle the progress change event of the seekbar.
     */
    private void updateSeekBar() {
        // The bar is looked up on every call, since onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only when the service plays this screen's playlist. Otherwise it
            // is disabled, and the progress it had is left as it is.
            if ((audioService != null) && isPlaybackActive()) {
                seekBar.setEnabled(true);
                // Before the service is prepared, the bar is only zeroed, and no duration, time or
                // polling is set up.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Fills the title only after playTrackAt or onStop has dropped the cached
                    // view, so a title set by a broadcast is not overwritten on every call.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrentText(TimeUtils.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrentText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotalText(TimeUtils.formatTime(duration));
                    } else {
                        setTimeTotalText("0:00");
                    }
                    // Polling starts only while playing. progressUpdater then keeps itself going
                    // once a second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Touch start and stop need no handling,
                // because seeking happens as the progress changes.
                seekBar.setOnSeekBarChangeListener(new SeekBar.
                        OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, so progress set by code or by broadcasts does not
                        // feed back into the service. While another screen's playlist plays, the
                        // label still follows the drag.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaybackActive()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrentText(TimeUtils.formatTime(progress));
                            }
                        }
                    }
                });
                // The buttons are synced only on this path, where the service exists and is
                // active.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Used to save the playlist through the playlist manager.
     */
    private void savePlaylist() {
        // The manager takes the playlist from its static slot, so setCurrentPlaylist must run
        // before the SAVE intent is started.
        Intent saveIntent = new Intent("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.action.SAVE", null,
                Audio216236.this,
                Audio216236_PlaylistManager.class);
        saveIntent.putExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.FILENAME", "Audio216236_playlist.json");
        Audio216236_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, such as RecyclerView.NO_POSITION (-1) from a row that is
        // being removed.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int menuPosition) {
        // Nothing is added for an invalid position, so the menu stays empty.
        if ((playlist != null) && (playlist.isValidIndex(menuPosition))) {
            AudioItem item = playlist.getItem(menuPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The item id is the playlist position, which onContextItemSelected reads back
                // through getItemId.
                menu.add(TRACK_INFO_GROUP_ID, menuPosition, 0,
                        R.
                                string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony, the same rule setAsSound applies later.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(RINGTONE_GROUP_ID, menuPosition, 0,
                        R.
                                string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_SOUND_GROUP_ID, menuPosition, 0,
                        R.
                                string.
                                        audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_SOUND_GROUP_ID, menuPosition, 0,
                        R.
                                string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_GROUP_ID, menuPosition, 0,
                        R.
                                string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio216236_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent screen exists, using the key "material".
        return parentChecker.isReachable(Audio216236.this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Code 50 comes from the write-settings screen opened by requestWriteSettings. The result
        // code is ignored and the grant itself is checked again.
        switch (requestCode) {
            case 50:
                // With the grant present and a request queued, the flow goes on to the storage
                // permission. A denied grant drops the pending pair.
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) &&
                            (pendingRequestGroup != -1)) {
                        requestSavePermission(pendingRequestCode,
                                pendingRequestGroup);
                    }
                    break;
                }
                pendingRequestCode = -1;
                pendingRequestGroup = -1;
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Taps are dispatched by view id across the play, pause, stop, prev, next, shuffle and
        // repeat controls.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this screen's playlist before starting, so pressing
                    // play here takes over from any other screen's playback.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent startingIntent = new Intent(audioService.getPlayAction(),
                            null,
                            Audio216236.this,
                            audioService.getClass());
                    // Without a playlist track 0 is requested. With one, its selected index is
                    // sent, which may be -1 when nothing is selected.
                    int track = 0;
                    if (playlist != null) {
                        track = playlist.getSelectedIndex();
                    }
                    startingIntent.putExtra("com.privinor.ostthorragnarok.extra.TRACK_INDEX", track);
                    startingIntent.putExtra("com.privinor.ostthorragnarok.extra.PLAYER_TYPE", 0);
                    startService(startingIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                // Pause and stop go to the service whatever playlist it holds.
                if (viewId == R.id.pause) {
                    if (audioService != null) {
                        Intent pausingIntent = new Intent(audioService.getPauseAction(),
                                null,
                                Audio216236.this,
                                audioService.getClass());
                        startService(pausingIntent);
                    }
                } else {
                    if (viewId == R.id.stop) {
                        if (audioService != null) {
                            Intent stoppingIntent = new Intent(audioService.getStopAction(),
                                    null,
                                    Audio216236.this,
                                    audioService.getClass());
                            startService(stoppingIntent);
                        }
                    } else {
                        if (viewId == R.id.prev) {
                            // When the service plays this playlist, the service moves to the other
                            // track. Otherwise only the local selection moves and the list
                            // redraws, and no playback starts.
                            if (isPlaybackActive()) {
                                Intent prevIntent = new Intent(audioService.getPrevAction(),
                                        null,
                                        Audio216236.this,
                                        audioService.getClass());
                                startService(prevIntent);
                            } else {
                                if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                                    if (listAdapter != null) {
                                        listAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(Audio216236.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (viewId == R.id.next) {
                                if (isPlaybackActive()) {
                                    Intent nextIntent = new Intent(audioService.getNextAction(),
                                            null,
                                            Audio216236.this,
                                            audioService.getClass());
                                    startService(nextIntent);
                                } else {
                                    if (playlist != null) {
                                        playlist.next(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                                        if (listAdapter != null) {
                                            listAdapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(Audio216236.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                if (viewId == R.id.indicator_shuffle) {
                                    // Any mode other than SEQUENTIAL counts as on, so the button
                                    // toggles between the two modes.
                                    Playlist.ShuffleMode mode = getShuffleMode();
                                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }

                                } else {
                                    if (viewId == R.id.indicator_repeat) {
                                        // Taps cycle OFF, then ONE_TRACK, then ALL_TRACKS, then
                                        // back to OFF, with a toast for each step.
                                        Playlist.RepeatMode mode = getRepeatMode();
                                        switch (mode) {
                                            case OFF:
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                                break;
                                            case ONE_TRACK:
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                                break;
                                            case ALL_TRACKS:
                                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // Each item's id is its playlist position. An item with id -1 is not one of these, so it
        // goes to the superclass.
        int menuPosition = item.getItemId();
        if (menuPosition != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            switch (groupId) {
                case RINGTONE_GROUP_ID:
                    // Without the write-settings grant, the system settings screen comes first.
                    // With it, the storage permission step runs. Codes 1, 2 and 3 here must agree
                    // with requestSavePermission and onRequestPermissionsResult.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSavePermission(1,
                                    menuPosition);
                        } else {
                            requestWriteSettings(1, menuPosition);
                        }
                    }
                    handled = true;
                    break;
                case NOTIFICATION_SOUND_GROUP_ID:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSavePermission(2,
                                    menuPosition);
                        } else {
                            requestWriteSettings(2, menuPosition);
                        }
                    }
                    handled = true;
                    break;
                case ALARM_SOUND_GROUP_ID:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSavePermission(3,
                                    menuPosition);
                        } else {
                            requestWriteSettings(3, menuPosition);
                        }
                    }
                    handled = true;
                    break;
                // Shares one track as plain text through the chooser the system shows for
                // ACTION_SEND.
                case SHARE_GROUP_ID:
                    if (shareAllowed) {
                        String shareText;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuPosition);
                            if (audioItem != null) {
                                shareText = getNowPlayingText(audioItem);
                                // getNowPlayingText wraps its text in listening_to, so this title
                                // fallback applies only when that formatted string is empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.
                                                    listening_to,
                                            ActivityTitles.getTitle(this,
                                                    activityIndex));
                                }
                                intent =
                                        new
                                                Intent(Intent.ACTION_SEND);
                                if (intent != null) {
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                }
                            } else {
                                Toast.makeText(Audio216236.this,
                                        R.string.
                                                error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio216236.this,
                                    R.string.
                                            error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // Unlike the other branches, this one does not check isValidIndex. It relies on
                // getItem returning null for a position it cannot serve.
                case TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuPosition);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Storing the item and then showing the progress dialog starts the
                            // lookup, because onPrepareDialog launches the task for
                            // pendingTrackInfoItem.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                // Live streams and items that are not downloadable are skipped. A bound cache
                // service is called directly. Without a binding, the same request goes out as a
                // DOWNLOAD intent that starts the service.
                case DOWNLOAD_AND_PLAY_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuPosition);
                        if ((audioItem != null) &&
                                audioItem.isDownloadable() &&
                                (!audioItem.type.isLiveStream())) {
                            // The last download argument, like the AUTOPLAY extra, is true here
                            // and false in the plain download case.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent cacheIntent =
                                        new
                                                Intent("com.privinor.ostthorragnarok.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.privinor.ostthorragnarok.extra.FROM_URI",
                                        audioItem.url);
                                cacheIntent.putExtra("com.privinor.ostthorragnarok.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuPosition);
                        if ((audioItem != null) &&
                                audioItem.isDownloadable() &&
                                (!audioItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                            } else {
                                Intent cacheIntent =
                                        new
                                                Intent("com.privinor.ostthorragnarok.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.privinor.ostthorragnarok.extra.FROM_URI",
                                        audioItem.url);
                                cacheIntent.putExtra("com.privinor.ostthorragnarok.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound service, since the download status is read from its
                // cache.
                case CANCEL_DOWNLOAD_GROUP_ID:
                    if ((playlist != null) &&
                            (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(menuPosition);
                        if (audioItem != null) {
                            AudioCacheService cacheService = audioCacheService;
                            String url = audioItem.url;
                            if ((cacheService.cache != null) && (url != null) && (url.length() > 0)) {
                                CacheItem.Status status = cacheService.cache.getStatus(url);
                                // only a running download is cancelled through the file downloader
                                if ((status != CacheItem.Status.QUEUED) && (status == CacheItem.Status.DOWNLOADING)) {
                                    Intent cancelIntent =
                                            new Intent("com.privinor.ostthorragnarok.FileDownloader.action.CANCEL",
                                                    null,
                                                    cacheService.getApplicationContext(),
                                                    FileDownloader.class);
                                    cancelIntent.putExtra("com.privinor.ostthorragnarok.extra.FROM_URI", url);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Removes the item's cached copy, directly through the bound service or by
                // starting it with a DELETE intent.
                case DELETE_ITEM_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuPosition);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            } else {
                                Intent cacheIntent =
                                        new
                                                Intent("com.privinor.ostthorragnarok.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.privinor.ostthorragnarok.extra.FROM_URI",
                                        audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Both play groups start the track at the chosen position, just like a tap on the
                // row.
                case PLAY_ITEM_GROUP_ID:
                    playTrackAt(menuPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case MENU_PLAY_ITEM_GROUP_ID:
                    playTrackAt(menuPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only when the chosen row is the selected item of the playlist
                // the service is playing. For other rows nothing is sent.
                case MENU_PAUSE_ITEM_GROUP_ID:
                    if ((audioService != null) && (playlist != null)) {
                        boolean itemPlaying = false;
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isSelected(menuPosition)) {
                                itemPlaying = true;
                            }
                        }
                        if (itemPlaying) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent pausingIntent =
                                    new
                                            Intent(audioService.getPauseAction(),
                                            null,
                                            Audio216236.this,
                                            audioService.getClass());
                            startService(pausingIntent);
                        }
                    }
                    handled = true;
                    break;
                case MENU_STOP_ITEM_GROUP_ID:
                    if ((audioService != null) && (playlist != null)) {
                        boolean itemPlaying = false;
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isSelected(menuPosition)) {
                                itemPlaying = true;
                            }
                        }
                        if (itemPlaying) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent stoppingIntent =
                                    new
                                            Intent(audioService.getStopAction(),
                                            null,
                                            Audio216236.this,
                                            audioService.getClass());
                            startService(stoppingIntent);
                        }
                    }
                    handled = true;
                    break;
                // Start over rewinds the service to 0 when the row is the one playing, and zeroes
                // the cache service's stored progress for its url.
                case MENU_START_OVER_GROUP_ID:
                    if ((audioService != null) && (playlist != null)) {
                        boolean itemPlaying = false;
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isSelected(menuPosition)) {
                                itemPlaying = true;
                            }
                        }
                        // serviceTrackIndex works as a flag here: it leaves -1 only when something
                        // was reset, and only then does the list redraw.
                        int serviceTrackIndex = -1;
                        if (itemPlaying) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            serviceTrackIndex = 0;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(menuPosition), 0);
                            serviceTrackIndex = 0;
                        }
                        if (serviceTrackIndex != -1) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }

                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call sets up the content view, so the lookups below find the audio_main
        // views.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio216236_activity_title);
        // The stub is replaced by the music_controls layout. If inflation yields no view, the stub
        // is hidden instead.
        ViewStub stub =
                (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID, so the inflated root keeps the id it has in its layout file.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control routes its taps to onClick. Controls missing from the layout are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton =
                (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton =
                (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.
                        indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
                (ImageButton) findViewById(R.id.
                        indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is used without a null check here and in several handlers, so audio_main
        // must contain the recycler view.
        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Example: an array entry "Audio216236" matches when the package name plus "." plus the
        // entry equals getClass().getName(). The first match wins.
        if (activityIndex == -1) {
            String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
            String fullName = getClass().getName();
            String baseName = getPackageName() + ".";
            int index = -1;
            for (int i = 0, n = activityNames.length; i < n; i++) {
                String name = activityNames[i];
                String thisName = baseName + name;
                if (fullName.equals(thisName)) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }
        boolean restoringTrackInfo = false;
        // restoringTrackInfo is true when a lookup was pending or the track info dialog was open at
        // save time.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup counts as restoring too, so the playlist load below is asked for a
            // fresh file.
            restoringTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service broadcasts arrive.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            pendingRefreshSpinner = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A refresh is never pending at the start. Only the connection and adapter checks act on
        // this flag later.
        pendingPlaylistRefresh = false;
        // When the manager is already loading or expanding, e.g. after a rotation, nothing new is
        // started, and the running job's broadcast delivers the playlist. Only a fresh start works
        // out expandability here, because a restored state carries it.
        if (Audio216236_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            // The spinner is shown only for an expansion in progress, not for a plain load from
            // file.
            if (Audio216236_PlaylistManager.
                    isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // Expandable playlists are loaded from the saved file through the manager.
            // PLAYLIST_NOT_LOADED then starts an expansion.
            boolean expandable = Playlist.isExpandable(this);
            playlistExpandable = expandable;
            if (expandable) {
                needRefreshAction = true;
                long maxAgeMillis = 1000L * 60L * 60L * 24L;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. A track info dialog that is open
                // or being restored lowers the allowed age to 0.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis =
                            0L;
                }
                loadPlaylistFromManager(maxAgeMillis);
            } else {
                // Fixed playlists are built on the main thread from the four resource arrays and
                // shown at once, without the manager. needRefreshAction is not set here, so only a
                // restored state can keep the refresh action.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio216236/playlist_692961_652434_216236";
                expander.state = Playlist.PlaylistExpander.PlaylistExpanderState.FROM_RESOURCES;
                Resources res = getResources();
                expander.setTracks(res.
                                getStringArray(R.
                                        array.Audio216236_track_files),
                        res.getStringArray(R.
                                array.Audio216236_track_titles),
                        res.getStringArray(R.
                                array.
                                        Audio216236_track_descriptions),
                        res.getStringArray(R.
                                array.Audio216236_track_types));
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode =
                        getShuffleMode();
                expander.repeatMode =
                        getRepeatMode();
                expander.activityClassName = this.getClass().
                        getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        // While this screen is in front, the volume keys change the music stream even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, ((LinearLayout)
                findViewById(R.id.contentAdLayout)));
        // The rotation is read through WindowManager from the default display. A missing display
        // leaves lastRotation at -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme colors are applied first. onToolbarSwatchReady applies them again when a toolbar
        // color becomes known.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs with other ids fall through to the superclass.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
                aBuilder.setTitle(R.string.track_info_dialog_title);
                aBuilder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        };
                aBuilder.setPositiveButton(android.R.string.ok, listener);
                aBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = aBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate progress dialog stays up while the lookup task runs.
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling stops a running task with interruption and forgets the item.
                // removeDialog discards the dialog, so the next showDialog builds a new one. With
                // no task running, the cancel changes nothing here.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface iDialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                pDialog.setOnCancelListener(cancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is forced onto the toolbar with the share icon.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (pendingRefreshSpinner) {
                startRefreshSpinner();
            }
        } else {
            // Nulling the field makes the spinner calls only record or clear their pending flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The lookup task is cancelled so its callback does not post dialogs for a destroyed
        // activity. The service reference is dropped.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Stop is sent to the service whatever playlist it holds.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new
                                    Intent(audioService.getStopAction(),
                                    null,
                                    Audio216236.this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The share text prefers the service's now playing text while the service is prepared,
            // even when it plays another screen's playlist. Failing that, it describes this
            // playlist's selected item. As a last resort it uses listening_to with the screen
            // title.
            case R.id.share:
                String shareText = "";
                if ((audioService != null) &&
                        (audioService.isPrepared())) {
                    String trackTitle =
                            audioService.getNowPlayingText();
                    if (trackTitle != null) {
                        if (trackTitle.length() > 0) {
                            String noTrackText =
                                    getString(R.string.
                                            no_track);
                            // The no_track placeholder is not shared as a title. The url may still
                            // be added below.
                            if (!trackTitle.equals(noTrackText)) {
                                shareText =
                                        getString(R.string.
                                                        listening_to,
                                                trackTitle);
                            }
                        }
                    }
                    AudioItem currentItem =
                            audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.shouldShareUrl()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.url;
                        }
                    }
                } else if ((playlist != null) &&
                        (playlist.getSelectedIndex() != -1)) {
                    // With a service that is not prepared, or with no service, the selected item
                    // of this screen's playlist is described.
                    shareText = getNowPlayingText(playlist.getSelectedItem());
                }
                if (shareText.length() == 0) {
                    shareText =
                            getString(R.string.listening_to,
                                    ActivityTitles.getTitle(this,
                                            activityIndex));
                }
                Intent shareIntent =
                        new
                                Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter returns to the
                // same row when the new playlist arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // These two cases return false, so super.onOptionsItemSelected also receives the
            // shuffle items.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The repeat items need a playlist. Without one they fall through to the superclass
            // unchanged.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;
            // Shows the no_current_track message and does not move the list.
            case R.id.goto_current_track:
                Toast.makeText(Audio216236.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The list position is saved on every pause, so refreshAdapter can scroll back to it.
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on each showDialog. The track info view is filled only while showingTrackInfo is
        // true. The progress dialog case starts the lookup.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    TextView titleText =
                            (TextView) trackInfoView.
                                    findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) &&
                                (trackInfoTitle.length() >
                                        0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each section, for artist, album, year, station text and description, has a
                    // heading, a divider line and a text view. A non-empty value shows all three
                    // with the text. Otherwise all three are set to GONE.
                    View heading =
                            trackInfoView.
                                    findViewById(R.id.
                                            artist_heading);
                    View line =
                            trackInfoView.
                                    findViewById(R.id.
                                            artist_line);
                    TextView text =
                            (TextView) trackInfoView.
                                    findViewById(R.id.
                                            artist_text);
                    if ((trackInfoArtist != null) &&
                            (trackInfoArtist.
                                    length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading =
                            trackInfoView.
                                    findViewById(R.id.
                                            album_heading);
                    line =
                            trackInfoView.
                                    findViewById(R.id.album_line);
                    text =
                            (TextView) trackInfoView.
                                    findViewById(R.id.
                                            album_text);
                    if ((trackInfoAlbum != null) &&
                            (trackInfoAlbum.length() >
                                    0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading =
                            trackInfoView.
                                    findViewById(R.id.
                                            year_heading);
                    line =
                            trackInfoView.
                                    findViewById(R.id.year_line);
                    text =
                            (TextView) trackInfoView.
                                    findViewById(R.id.
                                            year_text);
                    if ((trackInfoYear != null) &&
                            (trackInfoYear.length() >
                                    0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading =
                            trackInfoView.
                                    findViewById(R.id.
                                            shoutcast_heading);
                    line =
                            trackInfoView.
                                    findViewById(R.id.
                                            shoutcast_line);
                    text =
                            (TextView) trackInfoView.
                                    findViewById(R.id.
                                            shoutcast_text);
                    if ((trackInfoShoutcast != null) &&
                            (trackInfoShoutcast.
                                    length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading =
                            trackInfoView.
                                    findViewById(R.id.
                                            description_heading);
                    line =
                            trackInfoView.
                                    findViewById(R.id.
                                            description_line);
                    text =
                            (TextView) trackInfoView.
                                    findViewById(R.id.
                                            description_text);
                    if ((trackInfoDescription != null) &&
                            (trackInfoDescription.
                                    length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description. It is restored only when a description is present.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.
                                            findViewById(R.id.
                                                    scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup task is chosen by item kind: live stream, packaged asset, or remote file.
            // Each one reports through a callback that shows the finished dialog.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose url equals lastBadHtml skips the network lookup and
                    // shows the dialog at once with the shared empty info object.
                    boolean newHtml =
                            isNewBadHtml(item.url);
                    if (newHtml) {
                        pendingTrackInfoItem = item;
                        TrackInfoListener callback =
                                new TrackInfoListener() {
                                    @Override
                                    public void trackInfoReady(final ShoutcastInfo shoutcast) {
                                        showTrackInfoStart(item,
                                                shoutcast);
                                    }
                                };
                        ShoutcastInfoTask aTask = new
                                ShoutcastInfoTask(callback);
                        trackInfoTask = aTask;
                        aTask.execute(item.url);
                    } else {
                        ShoutcastInfo shoutcast = ShoutcastInfo.empty();
                        showTrackInfoStart(item, shoutcast);
                    }
                } else {
                    // The item stays pending while the task runs, so onSaveInstanceState records
                    // it and a recreation restarts the lookup.
                    pendingTrackInfoItem = item;
                    TrackInfoListener callback =
                            new TrackInfoListener() {
                                @Override
                                public void trackInfoReady(final ShoutcastInfo shoutcast) {
                                    showTrackInfoStart(item,
                                            shoutcast);
                                }
                            };
                    if (item.isAsset()) {
                        AssetTrackInfoTask
                                aTask = new
                                AssetTrackInfoTask(callback);
                        trackInfoTask = aTask;
                        try {
                            // Asset paths are joined from the playlist folder and the url. For
                            // example folder "audio" and url "t1.mp3" give "audio/t1.mp3", while
                            // an empty folder leaves "t1.mp3".
                            String fileName = item.url;
                            String folderPath = playlist.folder;
                            if ((folderPath != null) &&
                                    (!"".
                                            equals(folderPath))) {
                                folderPath += "/";
                                fileName = folderPath + fileName;
                            }
                            // openFd throws IOException for a missing asset and also for one
                            // stored compressed in the package.
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            aTask.execute(fd);
                        } catch (IOException e) {
                            // On failure the lookup state is cleared and an error toast is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Audio216236.this,
                                                R.
                                                        string.
                                                        error_asset_description_not_found,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is looked up remotely by its url.
                        RemoteTrackInfoTask aTask = new
                                RemoteTrackInfoTask(callback);
                        trackInfoTask = aTask;
                        aTask.execute(item.url);
                    }
                }
            } else if (handler != null) {
                // A null pending item, e.g. after a lookup was cancelled, only produces an error
                // toast.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Audio216236.this,
                                R.string.error_track_info_item_was_null,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries in the shuffle and repeat submenus to match the modes stored in
        // the preferences.
        MenuItem shuffleSubMenuItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleSubMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleSubMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem subMenuItem = null;
                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks "off", and every other shuffle mode checks "on".
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuItem =
                            shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subMenuItem =
                            shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatSubMenuItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatSubMenuItem != null) {
            SubMenu repeatSubMenu = repeatSubMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem subMenuItem = null;
                // An unknown repeat mode checks "off".
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId = -1;
                switch (mode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                subMenuItem = repeatSubMenu.findItem(modeId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The codes are the ones requestSavePermission stored. The position comes from
        // pendingRequestGroup, because the result carries only the code.
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, counts as a refusal.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestGroup, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestGroup, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestGroup, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pair is cleared for every code, including ones handed to the superclass.
        pendingRequestCode = -1;
        pendingRequestGroup = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return, after the ad is refreshed. EXPANDED
        // status expands again, SAVED reloads the file if it is at most one day old, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio216236_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status ==
                        PlaylistStatus.SAVED) {
                    long maxAgeMillis = 1000L * 60L * 60L * 24L;
                    loadPlaylistFromManager(maxAgeMillis);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending item is saved only when present, so the key is absent, and onCreate reads
        // null, when no lookup is pending.
        AudioItem item = pendingTrackInfoItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is open and inflated. Otherwise the key
        // is absent and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.
                        findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.
                            getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // The track info strings are saved even while the dialog is closed, so a restored dialog
        // can be filled without another lookup.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", pendingRefreshSpinner);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Stream type is read again on every start in case the preference changed while the screen
        // was away.
        streamType =
                PodcastPreferences.getStreamType(this);
        // Binds with BIND_AUTO_CREATE, which creates the player service if needed. The connection
        // callback fills audioService.
        if (audioBound == false) {
            if (!bindRequested) {
                bindRequested = true;
                Intent startIntent =
                        new
                                Intent("com.privinor.ostthorragnarok.audio.action.START",
                                null,
                                Audio216236.this,
                                AudioService.class);
                // The binding intent carries the same PLAYER_TYPE value as the play button.
                startIntent.putExtra("com.privinor.ostthorragnarok.extra.PLAYER_TYPE", 0);
                Audio216236.this.bindService(startIntent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on each start while unbound. cacheConnection then picks this
        // screen's cache file.
        if (!cacheServiceBound) {
            bindService(new Intent("com.privinor.ostthorragnarok.AudioCache.action.START", null,
                    Audio216236.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so every start registers once.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.privinor.ostthorragnarok.broadcast.STATE_CHANGED");
            filter.
                    addAction("com.privinor.ostthorragnarok.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.
                    addAction("com.privinor.ostthorragnarok.broadcast.POSITION_CHANGED");
            filter.
                    addAction("com.privinor.ostthorragnarok.broadcast.TRACK_CHANGED");
            filter.
                    addAction("com.privinor.ostthorragnarok.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Receives the set-as-sound results: success and error.
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.privinor.ostthorragnarok.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privinor.ostthorragnarok.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Receives the playlist manager's results for this screen: loaded, not loaded, saved,
        // expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.
                    addAction("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.
                    addAction("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.
                    addAction("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.
                    addAction("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Right after binding, the service is usually not connected yet, so the bar stays disabled
        // until the connection callback runs updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved to its file, unless the manager is busy saving or
        // expanding.
        if (playlistExpandable) {
            if (Audio216236_PlaylistManager.
                    isSavingOrExpanding(Audio216236.this) ==
                    false) {
                savePlaylist();
            }
        }
        // The cache status task is cancelled so it stops at its next isCancelled check.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinding resets bindRequested too, so the next onStart binds again.
        if (audioBound) {
            unbindService(playerConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped, so the next start looks them up again. A running spinner is stopped
        // because its menu may be rebuilt.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // A swatch of -1 means none was found. The control bar keeps its background, but the
        // control tints are still applied.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the result broadcasts of the SetRingtoneService, which sets a track
     * as ringtone, alarm sound or notification sound.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privinor.ostthorragnarok.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.privinor.ostthorragnarok.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Receives the broadcasts of the AudioService that tell the activity that
     * something about playback has changed, so the interface can keep
     * its various controls in sync without needing to check often with the audioService object.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this screen's playlist.
            // Playback from another screen therefore leaves these controls alone.
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.privinor.ostthorragnarok.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr =
                            intent.
                                    getStringExtra("com.privinor.ostthorragnarok.extra.STATE");
                    int playerType =
                            intent.
                                    getIntExtra("com.privinor.ostthorragnarok.extra.PLAYER_TYPE",
                                    0);
                    AudioService.State state =
                            AudioService.State.
                                    valueOf(stateStr);
                    // The state arrives as an AudioService.State name in the STATE extra and is
                    // turned back into the enum.
                    switch (state) {
                        case Playing:
                            // Playing refreshes the seek bar, which also restarts the one-second
                            // polling, shows pause, and ends any blinking.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Paused shows play and starts blinking the current time.
                            startBlink();
                            break;
                        case Stopped:
                            // Stopped resets the bar and the time, and clears the title unless the
                            // title is the no_track text.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrentText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if ((statusText != null) && (!statusText.equals(Audio216236.this.getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            // Preparing already shows the new track's title and the pause button,
                            // and resets the time to 0:00.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrentText("0:00");
                            break;
                        default:
                            break;
                    }
                    // The list redraws after every state change so row indicators follow playback.
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Position updates move the bar and the time label, but only while the bar is
                    // cached.
                    if ("com.privinor.ostthorragnarok.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            int seekPosition =
                                    intent.
                                            getIntExtra("com.privinor.ostthorragnarok.extra.SEEK_POSITION",
                                            0);
                            seekBar.setProgress(seekPosition);
                            setTimeCurrentText(TimeUtils.formatTime(seekPosition));
                        }
                    } else {
                        if ("com.privinor.ostthorragnarok.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String title =
                                    intent.
                                            getStringExtra("com.privinor.ostthorragnarok.extra.NOW_PLAYING_TEXT");
                            // An empty or missing text shows no_track. A real text is blanked
                            // while the service is stopped and the current title is not no_track,
                            // e.g. "Song" arriving after a stop shows "".
                            if (!(
                                    (title != null) &&
                                            (title.
                                                    length() != 0))) {
                                title = Audio216236.this.getString(R.string.no_track);
                            } else {
                                if ((audioService != null) &&
                                        (audioService.getState() ==
                                                AudioService.State.
                                                        Stopped) &&
                                        (statusText != null) &&
                                        (!statusText.equals(Audio216236.this.getString(R.string.no_track)))) {
                                    title = "";
                                }
                            }
                            setTrackTitle(title);
                        } else {
                            if ("com.privinor.ostthorragnarok.broadcast.TRACK_CHANGED".equals(action)) {
                            } else {
                                // An error message replaces the title. A missing message leaves
                                // the title as it was.
                                if ("com.privinor.ostthorragnarok.broadcast.ERROR".equals(action)) {
                                    String errorMessage =
                                            intent.
                                                    getStringExtra("com.privinor.ostthorragnarok.extra.ERROR_MESSAGE");
                                    if (errorMessage != null) {
                                        setTrackTitle(errorMessage);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the load, expand, save and error broadcasts of the playlist manager
     * and applies a newly loaded or expanded playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each result is one action string. LOADED and EXPANDED take the manager's current
            // playlist, NOT_LOADED asks for an expansion, and ERROR may stop the spinner.
            String action = intent.getAction();
            if ("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // active is worked out before the playlist is replaced. It is true when the
                // service has no playlist or one matching the old playlist of this screen.
                boolean active = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)))) {
                    active = true;
                }
                // The stored modes override whatever the loaded file held, so the user's last
                // choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                Playlist managerPlaylist =
                        Audio216236_PlaylistManager.
                                getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back through the manager after the modes have
                    // been applied.
                    savePlaylist();
                    // An active service gets the new playlist outright. This covers the case where
                    // applyServicePlaylist returned early because the service playlist matched
                    // only the old list.
                    if (active) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && (isPlaybackActive())) {
                        if (audioService.getState() ==
                                AudioService.State.Paused) {
                            startBlink();
                        }
                    }
                }
            } else {
                // No usable saved file, for instance one older than the allowed age, leads to a
                // fresh expansion.
                if ("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    // Handled like LOADED, except that no save is sent, since the expansion intent
                    // already asked the manager to save.
                    if ("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean active = false;
                        if ((audioService != null) &&
                                ((audioService.getPlaylist() == null) || (audioService.getPlaylist().
                                        matches(playlist)))) {
                            active = true;
                        }
                        Playlist.RepeatMode repeatMode =
                                getRepeatMode();
                        Playlist.ShuffleMode shuffleMode =
                                getShuffleMode();
                        Playlist managerPlaylist =
                                Audio216236_PlaylistManager.
                                        getCurrentPlaylist();
                        if (managerPlaylist != null) {
                            playlist = managerPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            applyServicePlaylist(playlist);
                            refreshAdapter();
                            updateShuffleIcon(getShuffleMode());
                            updateRepeatIcon(getRepeatMode());
                            if (active) {
                                audioService.setPlaylist(playlist);
                                audioService.resumePosition = 0;
                            }
                        }
                        // The spinner stops even when the manager had no playlist to hand over.
                        stopRefreshSpinner();
                    } else {
                        if ("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            // STATUS carries a PlaylistStatus name. Only ERROR_EXPANDING stops the
                            // spinner, and other error statuses are ignored.
                            if ("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String errorStatusString =
                                        intent.
                                                getStringExtra("com.privinor.ostthorragnarok.PlaylistManager.extra.STATUS");
                                if (errorStatusString != null) {
                                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusString);
                                    switch (errorStatus) {
                                        case ERROR_EXPANDING:
                                            stopRefreshSpinner();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Background task that brings the cache status of every playlist item in line with
     * the files on the device and the current playback state.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads its fields at once.
         */
        Audio216236 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] args) {
            // The task returns a Boolean telling whether any cache entry changed, and therefore
            // whether the list must redraw.
            boolean refresh = false;
            // Without a playlist or a cache service, nothing is checked and false is returned.
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                return refresh;
            }
            // Read-only storage also counts as mounted, since this task only checks that files
            // exist.
            boolean mounted = false;
            String state = Environment.getExternalStorageState();
            if ((Environment.MEDIA_MOUNTED.equals(state)) ||
                    (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
                mounted = true;
            }
            // Queued downloads are started only while the network is up.
            boolean connected = NetworkUtils.isConnected();
            // With a service, playback state is synced as well. Without one, only file existence
            // is checked, in the loop further down.
            if (activity.audioService != null) {
                boolean playerActive =
                        activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentItem;
                // When the service plays another playlist, an empty item stands in, so no row of
                // this playlist counts as current.
                if (playerActive) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int itemCount = activity.playlist.size();
                for (int itemNumber = 0; itemNumber < itemCount; itemNumber++) {
                    // Cancellation is checked once per item, so onStop's cancel ends the loop
                    // after the current item.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item =
                            activity.playlist.getItem(itemNumber);
                    if (item != null) {
                        String url = item.url;
                        boolean isCurrent = false;
                        // Urls are normalized and compared ignoring case. Differences in spelling
                        // of the same address still mark the row as current.
                        if ((currentItem != null) &&
                                (item.url != null) &&
                                (currentItem.url != null)) {
                            String potentialHref =
                                    AudioItem.normalizeUrl(item.url);
                            String currentHref =
                                    AudioItem.normalizeUrl(currentItem.url);
                            isCurrent =
                                    potentialHref.equalsIgnoreCase(currentHref);
                        }
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getItem(url);
                            // A download whose file is gone is marked as not downloaded, so the
                            // row no longer claims a local copy.
                            if (cacheItem.downloaded) {
                                boolean exists = false;
                                if (mounted && (url != null) && (url.length() > 0)) {
                                    File file = new File(activity.audioCacheService.getFilePath(url));
                                    if (file.exists()) {
                                        exists = true;
                                    }
                                }
                                if (!exists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    refresh = true;
                                }
                            }
                            CacheItem.Status status = cacheItem.status;
                            // A queued item starts downloading when online, if it is downloadable
                            // and not a live stream. The final false asks for no autoplay.
                            if ((connected) &&
                                    (status == CacheItem.Status.QUEUED)) {
                                if ((item.isDownloadable()) &&
                                        (!item.type.isLiveStream())) {
                                    activity.audioCacheService.download(item.url, false, false);
                                }
                            } else {
                                // A row still marked playing or streaming, when it is not the
                                // current item of an active player, is reset to STOPPED.
                                if ((status == CacheItem.Status.PLAYING) ||
                                        (status == CacheItem.Status.STREAMING)) {
                                    if (!playerActive || !isCurrent) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                        }
                        // Only the current item of an active player gets its live status written.
                        if ((!playerActive) || (!isCurrent)) {
                            continue;
                        }
                        // A playing item becomes STREAMING or PLAYING depending on the service,
                        // and a paused one becomes PAUSED. A stopped service leaves the status as
                        // it was.
                        if (activity.audioService.isPlaying()) {
                            if ((activity.audioService.isStreaming())) {
                                activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                refresh = true;
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                refresh = true;
                            }
                        } else {
                            if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service, only downloaded files are checked for existence.
                int itemCount = activity.playlist.size();
                for (int itemNumber = 0; itemNumber < itemCount; itemNumber++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item =
                            activity.playlist.getItem(itemNumber);
                    if (item != null) {
                        String url = item.url;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                boolean exists = false;
                                if (mounted && (url != null) && (url.length() > 0)) {
                                    File file = new File(activity.audioCacheService.getFilePath(url));
                                    if (file.exists()) {
                                        exists = true;
                                    }
                                }
                                if (!exists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return refresh;
        }

        @Override
        protected void onPostExecute(Object obj) {
            // The list redraws on the main thread only when something changed and the task was not
            // cancelled.
            Boolean refresh = (Boolean) obj;
            if (!isCancelled() &&
                    (refresh.booleanValue()) &&
                    (activity.recyclerView != null)) {
                RecyclerView.Adapter listAdapter = activity.recyclerView.
                        getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }

            }
        }
    }
}
