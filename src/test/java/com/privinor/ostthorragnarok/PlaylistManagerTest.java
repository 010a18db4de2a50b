/*
 * Drives the playlist manager through the Robolectric app and judges its work by the broadcasts it
 * sends. A test either launches the screen or starts the manager service with intents from
 * manager(). The helpers read every broadcast the application has recorded, keep those under the
 * manager's broadcast prefix, and count them or collect their STATUS extras. Those records grow
 * for the whole test, so each awaited count is a running total and the order of the steps matters.
 */
package com.privinor.ostthorragnarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.stream.Collectors;

/** The jobs of the playlist manager, through the screen and the manager's own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Name of the playlist file the screen's manager saves in the app files directory; the cancel
     * test makes a pipe under the same name so the manager's load blocks on it.
     */
    private static final String FILE = "Audio216236_playlist.json";
    /**
     * Prefix of the manager's extra keys; STATUS, FILENAME and MAX_AGE_MILLISECS are appended to
     * it, and PlaylistTest imports it statically.
     */
    static final String EXTRA = "com.privinor.ostthorragnarok.PlaylistManager.extra.";

    @Before
    public void setUp() {
        AppHost.install();
    }

    /** Job 1: the screen, its first start from the resources, then the file on onRestart and the next start. */
    @Test
    public void opensWithItsTracksAndLaterLoadsThemFromTheSavedFile() {
        ActivityController<Audio216236> controller = AppHost.launch();
        Audio216236 screen = controller.get();
        // The first save means the resource tracks were expanded and written out, so the rows and
        // the file checked below are in place.
        await("PLAYLIST_SAVED", 1);
        assertEquals("Ost Thor Ragnarok", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Battle Drums", text(list.getChildAt(1), R.id.audio_list_item_title));
        assertEquals("A bundled tone in E", text(list.getChildAt(1), R.id.audio_list_item_description));
        // The first start finds no saved file, so its one PLAYLIST_NOT_LOADED carries NOT_FOUND.
        assertEquals(List.of("NOT_FOUND"), statuses("PLAYLIST_NOT_LOADED"));
        assertTrue(new File(screen.getFilesDir(), FILE).exists());

        // Stop then restart runs onRestart on the same screen, and its load of the saved file is
        // the first PLAYLIST_LOADED.
        controller.pause().stop();
        AppHost.settle();
        controller.restart();
        await("PLAYLIST_LOADED", 1);
        controller.pause().stop().destroy();
        AppHost.settle();
        // A new screen after destroy loads the file again; the awaited count is 2 because the
        // recorded broadcasts accumulate.
        Audio216236 next = AppHost.launch().get();
        await("PLAYLIST_LOADED", 2);
        assertEquals(4, ((RecyclerView) next.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Both later starts came from the file, so only the first start's expansion was ever sent.
        assertEquals(1, sent("PLAYLIST_EXPANDED"));
    }

    /** Job 1: a long press on a row opens the screen's context menu, and the pick reaches the screen. */
    @Test
    public void longPressOnARowOpensItsContextMenu() {
        Audio216236 screen = AppHost.launch().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        AppHost.until(() -> list.getChildCount() > 2);
        list.getChildAt(2).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        assertEquals("Track info", items.getItem(0).toString());
        assertEquals("Share", items.getItem(1).toString());
        // Item 1 is Share; the screen answers by starting an ACTION_SEND whose text names the
        // pressed row's track.
        shadowOf(menu).clickOnItem(1);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Remote Track"));
    }

    /** Job 5: Refresh expands again; the spinner runs until PLAYLIST_EXPANDED, or an ERROR_EXPANDING. */
    @Test
    public void refreshExpandsAgainUnderASpinner() {
        Audio216236 screen = AppHost.launch().get();
        await("PLAYLIST_SAVED", 1);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertTrue(refresh.isVisible());
        // The refresh handler puts an action view on the item as its spinner, so a non-null view
        // means the expansion is still running.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertNotNull(refresh.getActionView());
        AppHost.until(() -> refresh.getActionView() == null);
        // Two, because the launch's own expansion is counted as well.
        assertEquals(2, sent("PLAYLIST_EXPANDED"));
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        menu.performIdentifierAction(R.id.refresh, 0);
        // Clearing the manager's current playlist while the second refresh runs makes it end in an
        // ERROR broadcast instead, with ERROR_EXPANDING as the only status recorded.
        Audio216236_PlaylistManager.setCurrentPlaylist(null);
        AppHost.until(() -> refresh.getActionView() == null);
        assertEquals(List.of("ERROR_EXPANDING"), statuses("ERROR"));
    }

    /** Job 15: CANCEL stops the load being read and the expansion queued behind it. */
    @Test
    public void cancelStopsTheRunningLoadAndTheQueuedExpansion() throws Exception {
        ContextWrapper app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), FILE);
        file.getParentFile().mkdirs();
        // The file is a pipe: the manager's read waits in opening it until the test opens the other end.
        new ProcessBuilder("mkfifo", file.getPath()).start().waitFor();
        Audio216236_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio216236/p", 0).build());
        app.startService(manager("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        // LOADING means the manager's read has started and is now held at the pipe.
        AppHost.until(() -> Audio216236_PlaylistManager.readStatus(app) == PlaylistStatus.LOADING);
        // EXPAND is queued while the load waits, and CANCEL follows it, so both jobs are pending
        // when the cancel arrives.
        app.startService(manager("EXPAND"));
        app.startService(manager("CANCEL"));
        AppHost.settle();
        // Opening the pipe's other end releases the manager's read, after which the cancelled load
        // and the queued expansion each report.
        new RandomAccessFile(file, "rw").close();
        // Two ERRORs are awaited, then the app settles so any late LOADED or EXPANDED would still
        // be counted below.
        AppHost.until(() -> statuses("ERROR").size() >= 2);
        AppHost.settle();
        assertEquals(List.of("CANCELLED_LOADING", "CANCELLED_EXPANDING"), statuses("ERROR"));
        assertEquals(0, sent("PLAYLIST_LOADED") + sent("PLAYLIST_EXPANDED"));
    }

    /**
     * Explicit intent: the given action after the manager's action prefix, no data URI, aimed at
     * the manager service class.
     */
    static Intent manager(String action) {
        return new Intent("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.action." + action, null,
                RuntimeEnvironment.getApplication(), Audio216236_PlaylistManager.class);
    }

    /** The manager's broadcasts of that kind so far. */
    static List<Intent> broadcasts(String kind) {
        // Reads every broadcast the application has recorded since the test began and keeps those
        // whose action is the manager's prefix plus the kind.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals("com.privinor.ostthorragnarok.Audio216236.PlaylistManager.broadcast." + kind))
                .collect(Collectors.toList());
    }

    /** Lets the app run until that many broadcasts of the kind were sent, and received. */
    private static void await(String kind, int count) {
        // The count is compared for equality, so callers pass the running total since the test
        // began, not the number of new ones.
        AppHost.until(() -> sent(kind) == count);
        AppHost.settle();
    }

    static int sent(String kind) {
        return broadcasts(kind).size();
    }

    static List<String> statuses(String kind) {
        return broadcasts(kind).stream().map(i -> i.getStringExtra(EXTRA + "STATUS")).collect(Collectors.toList());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
