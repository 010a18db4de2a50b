/*
 * Drives AudioCacheService only through Intents and the broadcasts it sends, with the local HTTP
 * station that AppHost.install starts on port 8216 as the remote side. Each test starts services
 * with startService, then uses AppHost to deliver the starts and run posted work until the awaited
 * broadcast arrives. The receiver registered in setUp appends every matching broadcast to
 * received, in order. take removes one matching broadcast, while find and extras only read what is
 * left. Status broadcasts are never taken, so statuses() returns every status a test has produced
 * so far.
 */
package com.privinor.ostthorragnarok;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService as other components start it by Intent, with the station stand-in as the remote server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name used here: an extra is P + "extra." + name, and an
     * action is P + the component's own prefix.
     */
    private static final String P = "com.privinor.ostthorragnarok.";
    private static final String CACHE = "AudioCache.broadcast.";
    private static final String SAVER_SAVED = "AudioCacheSaver.broadcast.SAVED";
    private static final String LOADER_LOADED = "AudioCacheLoader.broadcast.LOADED";
    /**
     * The cache file name the service reports when LOAD_CACHE names no file, as loadDefaultCache
     * checks.
     */
    private static final String DEFAULT = "com.privinor.ostthorragnarok_cache.dat";
    /**
     * A three-second wav served by the station that AppHost.install starts.
     */
    private static final String REMOTE = "http://127.0.0.1:8216/remote.wav";

    private Context context;
    // Broadcasts received and not taken yet, in order
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // Must run first, so that the station serves REMOTE and the media player accepts sources
        // before any service starts.
        AppHost.install();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + SAVER_SAVED);
        filter.addAction(P + LOADER_LOADED);
        // Covers the service's own answers as well as the plain SAVED and LOADED answers of
        // AudioCacheSaver and AudioCacheLoader, so tests can tell the helpers' answers apart from
        // the service's relayed ones.
        for (String event : asList("STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED")) {
            filter.addAction(P + CACHE + event);
        }
        // An IntentFilter matches an Intent only if the filter lists every category the Intent
        // carries, so this lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Starts AudioCacheService for the action with one string extra; AppHost delivers the start on
     * its next step.
     */
    private void start(String action, String extra, String value) {
        context.startService(new Intent(P + "AudioCache.action." + action, null, context, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
    }

    /**
     * AppHost keeps one live instance per component and creates it on first use, so tests read the
     * same object the Intents reached.
     */
    private AudioCacheService service() {
        return (AudioCacheService) AppHost.service(new ComponentName(context, AudioCacheService.class));
    }

    /**
     * Returns the first untaken broadcast with that full action, or null, without removing it;
     * assertNull(find(...)) therefore checks that no such broadcast has arrived.
     */
    private Intent find(String action) {
        for (Intent intent : received) {
            if (intent.getAction().equals(P + action)) {
                return intent;
            }
        }
        return null;
    }

    /** Waits for the first broadcast of the action not taken yet and takes it. */
    private Intent take(String action) {
        // until throws an AssertionError if the broadcast has not come within ten seconds.
        AppHost.until(() -> find(action) != null);
        Intent intent = find(action);
        // Removing it means a later take of the same action waits for the next broadcast instead
        // of returning this one again.
        received.remove(intent);
        return intent;
    }

    /** The extra of each broadcast not taken yet that has one of the actions. */
    private List<String> extras(String extra, String... actions) {
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            // Actions are compared with P stripped, so callers pass names such as CACHE +
            // "STATUS_CHANGE". Values keep receive order, which lets a test check that SAVED came
            // before LOADED.
            if (asList(actions).contains(intent.getAction().substring(P.length()))) {
                values.add(intent.getStringExtra(P + "extra." + extra));
            }
        }
        return values;
    }

    /** Waits for the saver's or loader's answer for the file. */
    private void answer(String action, String file) {
        // Matches on the file name, so answers for other files that arrive first do not end the
        // wait.
        AppHost.until(() -> extras("FILENAME", action).contains(file));
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra(P + "extra." + name);
    }

    private List<String> statuses() {
        return extras("STATUS", CACHE + "STATUS_CHANGE");
    }

    /** DOWNLOAD with AUTOPLAY; the DOWNLOADED broadcast. */
    private Intent download(String uri) {
        context.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true));
        // Waits for DOWNLOADED, so the file is complete on disk when this returns.
        return take(CACHE + "DOWNLOADED");
    }

    private void loadDefaultCache() {
        start("LOAD_CACHE", "FILENAME", null);
        // Taking this LOADED means later waits for LOADED see only newer broadcasts.
        assertEquals(DEFAULT, extra(take(CACHE + "LOADED"), "FILENAME"));
    }

    @Test
    public void downloadFetchesTheRemoteFileIntoTheCache() {
        Intent downloaded = download(REMOTE);
        String path = extra(downloaded, "TO_PATH");
        assertEquals(REMOTE, extra(downloaded, "FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertTrue(path.startsWith(service().getCacheDirectory() + "/"));
        // The wav header and three seconds of 16-bit audio at 8 kHz
        assertEquals(44 + 3 * 16000, new File(path).length());
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertTrue(service().isCached(REMOTE));
    }

    @Test
    public void cancelStopsARunningDownload() {
        // The live stream never ends: only CANCEL stops its download.
        String stream = "http://127.0.0.1:8216/stream";
        start("DOWNLOAD", "FROM_URI", stream);
        AppHost.until(() -> statuses().contains("DOWNLOADING"));
        // CANCEL goes to FileDownloader, not to AudioCacheService, and names the download by its
        // source uri.
        context.startService(new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", stream));
        AppHost.until(() -> statuses().contains("CANCELLED"));
        assertEquals(asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses());
        // A cancelled download leaves neither a partial file nor a cache entry behind.
        assertFalse(new File(service().getFilePath(stream)).exists());
        assertFalse(service().isCached(stream));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String path = extra(download(REMOTE), "TO_PATH");
        start("DELETE", "FROM_URI", REMOTE);
        assertEquals(path, extra(take(CACHE + "DELETED"), "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service().isCached(REMOTE));
    }

    @Test
    public void aFileThatCannotBeDeletedBroadcastsError() {
        File file = new File(extra(download(REMOTE), "TO_PATH"));
        // A folder that holds a file, in the cached file's place, cannot be deleted.
        assertTrue(file.delete() && new File(file, "inside").mkdirs());
        start("DELETE", "FROM_URI", REMOTE);
        Intent error = take(CACHE + "ERROR");
        assertEquals(REMOTE, extra(error, "FILE"));
        // The error message names the file's full path.
        assertEquals("Unable to delete " + file, extra(error, "ERROR_MESSAGE"));
        // A failed delete sends no DELETED and leaves the item cached.
        assertNull(find(CACHE + "DELETED"));
        assertTrue(service().isCached(REMOTE));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillReported() {
        String path = extra(download(REMOTE), "TO_PATH");
        start("DELETE", "FROM_URI", REMOTE);
        // On its next step AppHost destroys the service while the delete is still pending, because
        // no client is bound; the DELETED broadcast must still arrive.
        context.stopService(new Intent(context, AudioCacheService.class));
        assertEquals(path, extra(take(CACHE + "DELETED"), "TO_PATH"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void theCacheComesBackWholeAfterASaveAndALoad() {
        // No cache file yet: it loads as an empty cache.
        loadDefaultCache();
        String path = extra(download(REMOTE), "TO_PATH");
        start("SAVE_CACHE", "FILENAME", "copy.dat");
        assertEquals("copy.dat", extra(take(CACHE + "SAVED"), "FILENAME"));
        // onDestroy saves the loaded file.
        context.stopService(new Intent(context, AudioCacheService.class));
        // stopService makes onDestroy save the loaded DEFAULT file. Waiting for the saver's own
        // answer for it makes sure the save is done before the loads below.
        answer(SAVER_SAVED, DEFAULT);
        // The first start after the destroy makes a fresh instance. Loading either file must give
        // back the same path and status for the item.
        for (String file : asList("copy.dat", DEFAULT)) {
            start("LOAD_CACHE", "FILENAME", file);
            assertEquals(file, extra(take(CACHE + "LOADED"), "FILENAME"));
            assertTrue(service().isCached(REMOTE));
            assertEquals(path, service().getFilePath(REMOTE));
            assertEquals(CacheItem.Status.DOWNLOADED, service().getStatus(REMOTE));
        }
    }

    @Test
    public void aLoadOfTheFileBeingSavedWaitsForTheSave() {
        loadDefaultCache();
        download(REMOTE);
        // Called directly rather than by Intent, so the load request follows the save with no host
        // step in between.
        service().saveCache(DEFAULT);
        service().loadCache(DEFAULT);
        // AppHost.step has already consumed every earlier start, so exactly one pending start
        // means loadCache started nothing while the save was running.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size());
        AppHost.until(() -> find(CACHE + "LOADED") != null);
        // Both answers name DEFAULT, and SAVED comes first, so the load read the file only after
        // the save had finished.
        assertEquals(asList(DEFAULT, DEFAULT), extras("FILENAME", CACHE + "SAVED", CACHE + "LOADED"));
        assertTrue(service().isCached(REMOTE));
    }

    @Test
    public void aClientBindingWithAnotherFileSwitchesTheServiceToIt() {
        loadDefaultCache();
        // The screen binds the service from onStart with its own cache file.
        ActivityController<Audio216236> screen = AppHost.launch();
        // loadDefaultCache already took the first LOADED, so this waits for the load caused by the
        // screen's binding.
        AppHost.until(() -> find(CACHE + "LOADED") != null);
        // Switching files first saves the current DEFAULT cache and then loads the screen's file.
        assertEquals(asList(DEFAULT, "Audio216236_cache.dat"), extras("FILENAME", CACHE + "SAVED", CACHE + "LOADED"));
        // Unbinding first lets the stop below destroy the service, which then saves the screen's
        // file rather than DEFAULT.
        screen.pause().stop().destroy();
        context.stopService(new Intent(context, AudioCacheService.class));
        answer(SAVER_SAVED, "Audio216236_cache.dat");
    }

    @Test
    public void aSecondDownloadIsAnsweredFromTheCacheWhileItsFileIsThere() {
        String path = extra(download(REMOTE), "TO_PATH");
        start("DOWNLOAD", "FROM_URI", REMOTE);
        Intent again = take(CACHE + "ALREADY_IN_CACHE");
        assertEquals(path, extra(again, "TO_PATH"));
        // The second request only adds READY to the statuses; nothing is downloaded again.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"), statuses());
        // A cached item whose file is gone is downloaded again.
        assertTrue(new File(path).delete());
        assertEquals(path, extra(download(REMOTE), "TO_PATH"));
        assertTrue(new File(path).exists());
    }

    @Test
    public void aTextHtmlAnswerEndsInError() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>Not found</body></html>".getBytes();
            // A 200 answer whose content type is HTML in mixed case; the download must still end
            // in error.
            exchange.getResponseHeaders().set("Content-Type", "Text/HTML; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
            start("DOWNLOAD", "FROM_URI", uri);
            Intent error = take(CACHE + "ERROR");
            assertEquals(uri, extra(error, "FILE"));
            assertTrue(extra(error, "ERROR_MESSAGE").contains("Text/HTML"));
            assertEquals(asList("QUEUED", "DOWNLOADING", "ERROR"), statuses());
            // The rejected answer leaves no file and no cache entry.
            assertFalse(new File(service().getFilePath(uri)).exists());
            assertFalse(service().isCached(uri));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Without a network the download is refused. The test runs again in a JVM of its own inside a new network
     * namespace, where the machine has no network (only a loopback that is down).
     */
    @Test
    public void aDownloadIsRefusedOffline() throws Exception {
        // Outside the namespace, this run only starts the child JVM and checks its exit code. The
        // child has offline set and runs the checks below.
        if (!Boolean.getBoolean("offline")) {
            // unshare -r maps the user to root in a new user namespace, which lets -n create a
            // network namespace without privileges. The child reuses this JVM's options and class
            // path, and its main class is this test class.
            List<String> command = new ArrayList<>(asList("unshare", "-rn", System.getProperty("java.home") + "/bin/java"));
            command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
            command.addAll(asList("-Doffline=true", "-cp", System.getProperty("java.class.path"), getClass().getName()));
            Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Reading all output before waitFor keeps the child from blocking on a full pipe, and
            // the output becomes the failure message.
            String output = new String(child.getInputStream().readAllBytes());
            assertEquals(output, 0, child.waitFor());
            return;
        }
        // Confirms the namespace really has no network before the refusal is checked.
        assertFalse(NetworkUtils.isConnected());
        start("DOWNLOAD", "FROM_URI", REMOTE);
        AppHost.settle();
        // A refused download sends no status broadcast and adds no item.
        assertEquals(asList(), statuses());
        assertFalse(service().hasItem(REMOTE));
    }

    /** Runs the offline test (in the network namespace). */
    public static void main(String[] args) {
        // Runs only this method; because offline is true in the child, it never starts another
        // namespace.
        Result result = new JUnitCore().run(Request.method(AudioCacheServiceTest.class, "aDownloadIsRefusedOffline"));
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exits 0 only if the run succeeded and ran exactly one test, so a method that cannot be
        // found still fails the parent.
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }

    @Test
    public void saveAndLoadAnswersForAnotherFileAreIgnored() {
        loadDefaultCache();
        download(REMOTE);
        // Another component saves an empty cache to a file of its own and loads it.
        context.startService(new Intent(context, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "other.dat")
                .putExtra(P + "extra.AUDIO_CACHE", new AudioCacheMap()));
        // The saver answers with its own SAVED broadcast for other.dat.
        answer(SAVER_SAVED, "other.dat");
        context.startService(new Intent(context, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "other.dat"));
        answer(LOADER_LOADED, "other.dat");
        // The service relays neither answer, since neither names its file, and its cache keeps the
        // download.
        assertNull(find(CACHE + "SAVED"));
        assertNull(find(CACHE + "LOADED"));
        assertTrue(service().isCached(REMOTE));
    }
}
