/*
 * Runs an Android service that owns the app's audio cache map and answers CacheStore queries by
 * delegating to it. It turns start commands into work for three other services: AudioCacheSaver,
 * AudioCacheLoader and FileDownloader. Requests go out as explicit intents carrying file names or
 * URIs. Results come back as broadcasts to receivers registered in onCreate, which update the map
 * and rebroadcast under AudioCache actions. Only one save and one load are tracked at a time, by
 * file name, and a load asked for a file still being saved waits in pendingFileName until that
 * save ends; onDestroy unregisters the receivers and asks for the map to be saved to the last
 * loaded file.
 */
package com.privinor.ostthorragnarok;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Also acts as a CacheStore itself: each query or setter is forwarded to the current map, with
 * empty defaults once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements CacheStore {
    // Last known file to be loaded. This value does
    //  not update during saves; it is saved back to
    //  when the service is destroyed.
    String loadedFileName = "";
    // File to load after current save finishes
    String pendingFileName = "";

    // Backend representation of the current state of the audio cache
    CacheStore cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    /**
     * External listener; the wrapper listener attached to the map reads this field at every change
     * rather than capturing it.
     */
    private CacheStore.StatusListener listener;

    /**
     * True from the moment saveCache starts the saver until a matching SAVED, CANCELLED or ERROR
     * broadcast arrives or the service is destroyed.
     */
    private boolean saving;
    /**
     * Name of the file whose save is outstanding, or empty; saver broadcasts are matched against
     * it, and loadCache defers a load of this same name.
     */
    private String savingFileName;
    /**
     * Each receiver field is null until onCreate registers it and again after onDestroy
     * unregisters it, and the null checks keep each one registered at most once.
     */
    private AudioCacheSaverReceiver saverReceiver;

    private boolean loading;
    /**
     * Name of the file being loaded, or empty; loader broadcasts naming any other file are
     * ignored.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A null map or the AudioCacheMap.EMPTY instance is swapped for a fresh AudioCacheMap
        // before the listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // The wrapper turns every status change reported by the map into a STATUS_CHANGE broadcast
        // and then forwards it to the external listener if one is set; the loader receiver
        // attaches an identical wrapper to each map it installs.
        cache.setListener(new CacheStore.StatusListener() {
            @Override
            public void onStatusChanged(final String uri, final CacheItem.Status status) {
                broadcastStatusChange(uri, status);

                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });

        if (downloaderReceiver == null) {
            // Downloader events are heard for four actions: DOWNLOADED, DOWNLOADING, CANCELLED and
            // ERROR.
            IntentFilter filter = new IntentFilter("com.privinor.ostthorragnarok.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.privinor.ostthorragnarok.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.privinor.ostthorragnarok.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.privinor.ostthorragnarok.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            // Register for events coming from the file downloader
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }

        // Prepare the receiver for the cache saver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.ostthorragnarok.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.privinor.ostthorragnarok.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.privinor.ostthorragnarok.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            // Register for events coming from the cache saver
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, filter);
                // Registering also resets the save tracking, so no leftover name makes saveCache
                // skip a file.
                saving = false;
                savingFileName = "";
            }
        }

        // Prepare receiver for cache loader
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privinor.ostthorragnarok.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.privinor.ostthorragnarok.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.privinor.ostthorragnarok.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            // Register for events coming from the cache loader
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister and clean up broadcast receivers

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // savingFileName was cleared above, so this save is not skipped even if the same file was
        // mid-save. If no load ever completed, loadedFileName is empty and nothing is saved. The
        // map is put into the saver intent here, before cache becomes null.
        saveCache(loadedFileName);

        if (cache != null) {
            cache.setListener(null);
        }

        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START and SET_ITEM do no work of their own beyond having the service running; actions
        // not listed here are ignored.
        if (action.equals("com.privinor.ostthorragnarok.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.privinor.ostthorragnarok.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.privinor.ostthorragnarok.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file, so a bare
            // SAVE_CACHE writes com.privinor.ostthorragnarok_cache.dat; LOAD_CACHE below uses the
            // same default.
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.privinor.ostthorragnarok_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.privinor.ostthorragnarok.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.privinor.ostthorragnarok.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.privinor.ostthorragnarok_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.privinor.ostthorragnarok.AudioCache.action.SET_ITEM")) {
            // Nothing to set
        } else if (action.equals("com.privinor.ostthorragnarok.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.privinor.ostthorragnarok.extra.FROM_URI");
            // Both flags default to false when absent, and the boolean result of download is not
            // reported back to whoever sent the command.
            boolean overwrite = intent.getBooleanExtra("com.privinor.ostthorragnarok.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.privinor.ostthorragnarok.extra.AUTOPLAY", false);
            download(uri, overwrite, autoplay);
        } else if (action.equals("com.privinor.ostthorragnarok.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.privinor.ostthorragnarok.extra.FROM_URI");
            deleteItem(uri);
        }

        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed unless new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    // Set the listener for when item status changes
    @Override
    public final void setListener(CacheStore.StatusListener listener) {
        // Only stores the external listener; the map keeps the wrapper from onCreate or from the
        // last load, and that wrapper picks up this value at each change, even after a load has
        // replaced the map.
        this.listener = listener;
    }

    /**
     * Mirrors FileDownloader broadcasts into the map and rebroadcasts them under AudioCache
     * actions; a null or empty URI, or one the current map does not hold, is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This test stands apart from the else-if chain below, so a DOWNLOADING intent also
            // runs through those tests, none of which match it.
            if ("com.privinor.ostthorragnarok.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.privinor.ostthorragnarok.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (cache.hasItem(uri)) {
                        String outputFile = intent.getStringExtra("com.privinor.ostthorragnarok.extra.TO_PATH");
                        // TO_PATH is passed on exactly as received and may be null if the
                        // downloader left it out.
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADING);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.privinor.ostthorragnarok.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.privinor.ostthorragnarok.extra.FROM_URI", uri);
                        broadcast.putExtra("com.privinor.ostthorragnarok.extra.TO_PATH", outputFile);
                        AudioCacheService.this.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.privinor.ostthorragnarok.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.privinor.ostthorragnarok.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (cache.hasItem(uri)) {
                        String outputFile = intent.getStringExtra("com.privinor.ostthorragnarok.extra.TO_PATH");
                        // The downloaded flag is set before the status, so anything reading the
                        // item after the status change already sees it marked downloaded; AUTOPLAY
                        // from the downloader is copied into the rebroadcast unchanged.
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.privinor.ostthorragnarok.extra.AUTOPLAY", false);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.privinor.ostthorragnarok.AudioCache.broadcast.DOWNLOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.privinor.ostthorragnarok.extra.FROM_URI", uri);
                        broadcast.putExtra("com.privinor.ostthorragnarok.extra.TO_PATH", outputFile);
                        broadcast.putExtra("com.privinor.ostthorragnarok.extra.AUTOPLAY", autoplay);
                        AudioCacheService.this.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.privinor.ostthorragnarok.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.privinor.ostthorragnarok.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (cache.hasItem(uri)) {
                        // A cancelled download only changes the status; no AudioCache broadcast of
                        // its own is sent.
                        cache.setStatus(uri, CacheItem.Status.CANCELLED);
                    }
                }
            } else if ("com.privinor.ostthorragnarok.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.privinor.ostthorragnarok.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (cache.hasItem(uri)) {
                        cache.setStatus(uri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.privinor.ostthorragnarok.extra.ERROR_MESSAGE");

                        // A non-empty message goes out with the URI in FILE. Without one, the
                        // generic error is sent with an empty FILE, so receivers cannot tell which
                        // item failed.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.privinor.ostthorragnarok.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.privinor.ostthorragnarok.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.privinor.ostthorragnarok.extra.FILE", uri);
                            AudioCacheService.this.sendBroadcast(broadcast);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the outstanding save. Only a broadcast naming savingFileName counts. Each of the three
     * outcomes clears the save state and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privinor.ostthorragnarok.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.privinor.ostthorragnarok.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.privinor.ostthorragnarok.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.privinor.ostthorragnarok.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    // savingFileName must be empty before the deferred load below, or loadCache
                    // would see the name still being saved and defer it again. Example: while
                    // a.dat is saving, LOAD_CACHE for a.dat sets pendingFileName to a.dat. SAVED
                    // for a.dat then clears savingFileName, loadCache(a.dat) starts the loader,
                    // and pendingFileName ends empty.
                    saving = false;
                    savingFileName = "";

                    // Load pending filename if needed
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        // Cleared even if loadCache declined, for example because that file is
                        // already loading, so a deferral is acted on at most once.
                        pendingFileName = "";
                    }
                }
            } else if ("com.privinor.ostthorragnarok.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.privinor.ostthorragnarok.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save uses the shared CANCELLED broadcast, which carries only the
                    // file name and so looks the same as a cancelled load.
                    AudioCacheService.this.broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";

                    // Load pending filename if needed
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.privinor.ostthorragnarok.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.privinor.ostthorragnarok.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // The generic error carries no file name, so listeners cannot tell a failed
                    // save from any other failure.
                    AudioCacheService.this.broadcastError();
                    saving = false;
                    savingFileName = "";

                    // Load pending filename if needed
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Ends the outstanding load. Only a broadcast naming loadingFileName counts. Success replaces
     * the whole map, while CANCELLED or ERROR leaves the current map in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privinor.ostthorragnarok.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.privinor.ostthorragnarok.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Recording the name here is what makes onDestroy save back to this file.
                    loadedFileName = fileName;
                    // The loaded map arrives as a parcelable extra and replaces the current one
                    // outright, so items and statuses held before the load are no longer reachable
                    // through this service.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.privinor.ostthorragnarok.extra.AUDIO_CACHE");

                    // Clear the pending load of this file
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // Attach listener to broadcast updates
                    cache.setListener(new CacheStore.StatusListener() {
                        @Override
                        public void onStatusChanged(final String uri, final CacheItem.Status status) {
                            broadcastStatusChange(uri, status);

                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.privinor.ostthorragnarok.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.privinor.ostthorragnarok.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    // Loading state is cleared only after the LOADED broadcast has been sent.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.privinor.ostthorragnarok.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.privinor.ostthorragnarok.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.privinor.ostthorragnarok.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.privinor.ostthorragnarok.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    // Broadcast an item status change
    final void broadcastStatusChange(final String uri, final CacheItem.Status status) {
        // The status travels as the enum constant's name string and the URI goes in FILE.
        Intent intent = new Intent();
        intent.setAction("com.privinor.ostthorragnarok.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostthorragnarok.extra.STATUS", status.name());
        intent.putExtra("com.privinor.ostthorragnarok.extra.FILE", uri);
        sendBroadcast(intent);
    }

    // Cancelled cache save or load
    final void broadcastCancelled(final String fileName) {
        // Serves both cancelled saves and cancelled loads and carries only the file name.
        Intent intent = new Intent();
        intent.setAction("com.privinor.ostthorragnarok.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostthorragnarok.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    // Generic error broadcast
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.privinor.ostthorragnarok.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is always empty here, so this broadcast names no item or file.
        intent.putExtra("com.privinor.ostthorragnarok.extra.FILE", "");
        sendBroadcast(intent);
    }


    // Save cache to disk
    final void saveCache(final String fileName) {
        // Safety checks
        if (fileName != null && fileName.length() > 0) {
            // Don't do anything if this file is already being saved or main cache is null
            if (cache != null && !fileName.equals(savingFileName)) {
                // Nothing is sent for a null or empty name, once onDestroy has cleared the map, or
                // when this very name is already being saved. A different name replaces
                // savingFileName, so the earlier save's result broadcasts are then ignored.
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The cast requires the map to be an AudioCacheMap; the whole map goes to the
                // saver as a parcelable extra.
                intent.putExtra("com.privinor.ostthorragnarok.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                intent.putExtra("com.privinor.ostthorragnarok.extra.FILENAME", fileName);
                // State is recorded before the saver starts so its result broadcast can be matched
                // by name.
                saving = true;
                savingFileName = fileName;
                startService(intent);
            }
        }
    }

    // Load cache from disk
    final void loadCache(final String fileName) {
        // Safety checks
        if (fileName != null && fileName.length() > 0) {
            // Don't do anything if this file is already being loaded or no cache exists. A file
            // still being saved is queued, and the saver receiver loads it once the save ends.
            if (fileName.equals(savingFileName)) {
                // Only the name currently being saved reaches this branch, so pendingFileName,
                // when set here, always names the file whose save is outstanding. Deferral happens
                // even after the map is gone.
                pendingFileName = fileName;
            } else if (cache != null && !fileName.equals(loadingFileName)) {
                // The loader starts only when the map exists and this name is not already loading.
                // A different name replaces loadingFileName, so the first load's result is then
                // ignored.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.privinor.ostthorragnarok.extra.FILENAME", fileName);
                loading = true;
                loadingFileName = fileName;
                startService(intent);

                // A direct load of the deferred name makes the deferral redundant, so it is
                // dropped.
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    // Download an item with optional automated playback when finished
    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay) {
        // Returns false for a null map, a null or empty URI, or when a download is needed but
        // there is no network. True means the file was found on disk or the downloader was
        // started, not that a download has finished.
        if (cache != null && uri != null && uri.length() > 0) {
            // Check if already downloaded
            if (!overwrite && cache.isCached(uri)) {
                // Without overwrite, an item marked cached whose file still exists is set READY
                // and reported as ALREADY_IN_CACHE with no network needed. If that file is gone,
                // execution falls through and it is downloaded again.
                String filePath = cache.getFilePath(uri);

                // File already exists and is cached
                if (new File(filePath).exists()) {
                    cache.setStatus(uri, CacheItem.Status.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.privinor.ostthorragnarok.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.privinor.ostthorragnarok.extra.FROM_URI", uri);
                    intent.putExtra("com.privinor.ostthorragnarok.extra.TO_PATH", filePath);
                    intent.putExtra("com.privinor.ostthorragnarok.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            // Must be connected to a network to continue
            if (NetworkUtils.isConnected()) {
                // Set as queued for download
                cache.setStatus(uri, CacheItem.Status.QUEUED);

                // Ensure cache folder exists
                new File(cache.getCacheDirectory()).mkdirs();

                // Generate and set the output path now
                String filePath = cache.generatePath(uri);
                // The path is generated and stored in the map before the downloader starts, and
                // TO_PATH is read back from the map, so later getFilePath calls name the same file
                // the downloader writes. The mkdirs result above is not checked; an existing
                // folder is fine.
                cache.setPath(uri, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.privinor.ostthorragnarok.extra.FROM_URI", uri);
                intent.putExtra("com.privinor.ostthorragnarok.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.privinor.ostthorragnarok.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.privinor.ostthorragnarok.extra.AUTOPLAY", autoplay);
                // The overwrite argument only decides whether the on-disk shortcut above is
                // skipped; the downloader is always sent OVERWRITE false.
                intent.putExtra("com.privinor.ostthorragnarok.extra.OVERWRITE", false);

                ArrayList<String> invalidTypes = new ArrayList<>();
                invalidTypes.add("text/html");
                intent.putStringArrayListExtra("com.privinor.ostthorragnarok.extra.UNACCEPTABLE_MIME_TYPES", invalidTypes);

                startService(intent);
                return true;
            }
        }

        return false;
    }

    // Deletes the object by URI.
    public final boolean deleteItem(final String uri) {
        // Must be connected to a network to continue
        if (cache != null && uri != null && uri.length() > 0) {
            // Deleting the local file still requires a network connection here; without one, or
            // when the item is not cached, the method returns false.
            if (NetworkUtils.isConnected()) {
                if (cache.isCached(uri)) {
                    final String path = cache.getFilePath(uri);

                    if (path != null && path.length() > 0) {
                        // Delete the file itself
                        final File fileToDelete = new File(path);

                        // The callback reads the cache field when it runs, so if a load replaced
                        // the map in the meantime, the update goes to the new map.
                        if (fileToDelete.exists()) {
                            CacheDeleteTask deleteTask = new CacheDeleteTask(
                                    new CacheDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            if (result) {
                                                // After deletion the item stays known to the cache
                                                // with status READY and is no longer marked
                                                // downloaded. A service destroyed meanwhile has no
                                                // cache left to update.
                                                if (cache != null) {
                                                    cache.setDownloaded(uri, false);
                                                    cache.setStatus(uri, CacheItem.Status.READY);
                                                }

                                                Intent intent = new Intent();
                                                intent.setAction("com.privinor.ostthorragnarok.AudioCache.broadcast.DELETED");
                                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                intent.putExtra("com.privinor.ostthorragnarok.extra.FROM_URI", uri);
                                                intent.putExtra("com.privinor.ostthorragnarok.extra.TO_PATH", path);
                                                AudioCacheService.this.sendBroadcast(intent);
                                            } else {
                                                // The error text comes from a string resource with
                                                // the file path filled in, while FILE carries the
                                                // URI rather than the path.
                                                String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);

                                                Intent intent = new Intent();
                                                intent.setAction("com.privinor.ostthorragnarok.AudioCache.broadcast.ERROR");
                                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                intent.putExtra("com.privinor.ostthorragnarok.extra.ERROR_MESSAGE", errorMessage);
                                                intent.putExtra("com.privinor.ostthorragnarok.extra.FILE", uri);
                                                AudioCacheService.this.sendBroadcast(intent);
                                            }
                                        }
                                    });
                            // The path is handed to the task as its only argument; the result
                            // arrives later through the callback above.
                            deleteTask.execute(new String[]{path});
                        } else {
                            // File is already gone, just do a status update
                            cache.setDownloaded(uri, false);
                            // A file that is already gone is updated at once and sends no DELETED
                            // broadcast.
                            cache.setStatus(uri, CacheItem.Status.READY);
                        }
                    }

                    // Returned as soon as a cached item is found, whether or not it had a path or
                    // the deletion has finished; the outcome arrives later as a DELETED or ERROR
                    // broadcast.
                    return true;
                }
            }
        }

        return false;
    }

    // Forwards calls to the underlying implementation
    @Override
    public final CacheItem getItem(String uri) {
        // Each forwarder falls back to a neutral value once onDestroy has set the map to null:
        // CacheItem.empty(), false, Status.NONE or an empty string. The setters then do nothing.
        if (cache != null) {
            return cache.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasItem(String uri) {
        if (cache != null) {
            return cache.hasItem(uri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        } else {
            return false;
        }
    }

    @Override
    public final CacheItem.Status getStatus(String uri) {
        if (cache != null) {
            return cache.getStatus(uri);
        } else {
            return CacheItem.Status.NONE;
        }
    }

    @Override
    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        } else {
            return "";
        }
    }

    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        } else {
            return "";
        }
    }

    @Override
    public final String getFileName(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        } else {
            return "";
        }
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setStatusWithCode(final String uri, final int code, final CacheItem.Status status) {
        if (cache != null) {
            cache.setStatusWithCode(uri, code, status);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public final void setPath(String uri, String path) {
        if (cache != null) {
            cache.setPath(uri, path);
        }
    }

    @Override
    public final String generatePath(String uri) {
        if (cache != null) {
            return cache.generatePath(uri);
        } else {
            return "";
        }
    }
}
