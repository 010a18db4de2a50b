/*
 * Exercises the screen's share and track-info paths, then the parser of station status pages.
 * setUp launches the screen at an 800dp-high configuration and waits until four rows are laid out
 * as the list's children. pick() long-presses a row and clicks a named entry of the context menu
 * dialog. trackInfo() expects a progress dialog to show and then give way to the info dialog.
 * Dialog text is read only when its view is visible, so a hidden field reads as null.
 */
package com.privinor.ostthorragnarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** Jobs 6 and 7: share and track info, through the screen; then the station page parser. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class TrackInfoTest {
    private ActivityController<Audio216236> controller;
    private Audio216236 activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        AppHost.install();
        controller = AppHost.launch();
        activity = controller.get();
        list = activity.findViewById(R.id.recycler);
        AppHost.until(() -> list.getChildCount() == 4);
    }

    /** Long-presses the row and picks the entry of the context menu the screen builds. */
    private void pick(int row, String entry) {
        // performLongClick returns true only when a listener handled the press.
        assertTrue(list.getChildAt(row).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entries are looked up by their text, so the test doesn't depend on their order; an
        // absent entry fails the test.
        for (int i = 0; i < menu.getCount(); i++) {
            if (entry.equals(menu.getItemAtPosition(i).toString())) {
                shadowOf(menu).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no " + entry);
    }

    /** Picks "Track info" on the row: the progress dialog shows, then the info dialog, returned. */
    private Dialog trackInfo(int row) {
        pick(row, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The lookup is done once a different dialog has become the latest; the progress dialog
        // must be closed by then.
        AppHost.until(() -> ShadowDialog.getLatestDialog() != progress);
        assertFalse(progress.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String shared() {
        // getNextStartedActivity takes the next recorded start, so each call checks one share.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromMenuAndRow() {
        // Before any row is selected the toolbar share names the app; after row 0 is clicked it
        // names that track.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Ost Thor Ragnarok", shared());
        pick(2, "Share");
        // A row's share of a remote track adds its URL after the title.
        assertEquals("Listening to Remote Track http://127.0.0.1:8216/remote.wav", shared());
        list.getChildAt(0).performClick();
        AppHost.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Opening Theme", shared());
    }

    @Test
    public void trackInfoOfBundledAndRemoteFiles() {
        Dialog info = trackInfo(0);
        assertEquals("Opening Theme", text(info, R.id.title_text));
        // The station field stays hidden for a bundled file and a remote file alike.
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals("A bundled tone in A", text(info, R.id.description_text));
        info = trackInfo(2);
        assertEquals("Remote Track", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals("A file fetched from the station", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfLiveStreamShowsStation() throws Exception {
        HttpURLConnection listener = (HttpURLConnection) new URL("http://127.0.0.1:8216/stream").openConnection();
        // Reading from the stream keeps this connection counted as a listener while the info is
        // fetched; the finally block disconnects it.
        listener.getInputStream();
        try {
            Dialog info = trackInfo(3);
            // For a live stream, the song title from the station follows the track title after a
            // blank line.
            assertEquals("Live Radio\n\nSine tone 440 Hz", text(info, R.id.title_text));
            String station = text(info, R.id.shoutcast_text);
            assertTrue(station, station.matches("Station is online\nListeners: [1-9]\\d* \\([1-9]\\d* unique\\)\n"
                    + "Peak listeners: [1-9]\\d*\nMax listeners: 32\nBitrate: 128 kbps"));
            assertEquals("The station's live stream", text(info, R.id.description_text));
        } finally {
            listener.disconnect();
        }
    }

    @Test
    public void openInfoComesBackAfterRotation() {
        trackInfo(0);
        // recreate() rebuilds the activity as a rotation would; the info dialog that was open must
        // show again with the same text.
        controller.recreate();
        AppHost.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Opening Theme", text(info, R.id.title_text));
        assertEquals("A bundled tone in A", text(info, R.id.description_text));
    }

    @Test
    public void failedLookups() {
        Playlist playlist = Audio216236_PlaylistManager.getCurrentPlaylist();
        // A track whose file can't be found gives a toast and no info dialog.
        playlist.getItem(0).url = "missing.wav";
        pick(0, "Track info");
        AppHost.settle();
        assertEquals("The track's file was not found", ShadowToast.getTextOfLatestToast());

        // No station answers here: the info is the title and description only.
        playlist.getItem(3).url = "http://127.0.0.1:1/stream";
        Dialog info = trackInfo(3);
        assertEquals("Live Radio", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals("The station's live stream", text(info, R.id.description_text));
    }

    @Test
    public void parsesStationPage() {
        // Fields in the page body come in this order: current listeners, status, peak, max,
        // unique, bitrate, then the song title, which keeps its commas.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,5,32,2,128,Song, with comma</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(5, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song, with comma", info.getSongTitle());
        // A field that isn't a number gives back the very instance empty() returns.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<html><body>3,1,five,32</body></html>"));
        assertEquals("", ShoutcastInfo.empty().getSongTitle());
    }
}
