/*
 * Sets tracks of the loaded playlist as ringtone, notification sound or alarm through
 * SetRingtoneService and checks the outcome. setUp launches the screen and waits for the four
 * rows, so the manager's current playlist is in place. setAs() then starts the service with the
 * item, the playlist's folder and the type, and waits for the first broadcast whose action starts
 * with the service prefix. Successful runs are checked against the system default for that type
 * and against the bytes written to the media store URI, which each test registers as an output
 * stream beforehand.
 */
package com.privinor.ostthorragnarok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String SERVICE = "com.privinor.ostthorragnarok.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;

    @Before
    public void setUp() {
        AppHost.install();
        RecyclerView list = AppHost.launch().get().findViewById(R.id.recycler);
        // The playlist is taken only once the adapter shows all four rows, so getCurrentPlaylist
        // gives the loaded tracks.
        AppHost.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        playlist = Audio216236_PlaylistManager.getCurrentPlaylist();
    }

    /** Starts the service as the screen does and returns its result broadcast. */
    private Intent setAs(AudioItem item, int type) {
        // Clearing first means the result found below is this call's, not one from setUp or from
        // an earlier setAs in the same test.
        shadowOf(app).clearBroadcastIntents();
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", playlist.folder)
                .putExtra(SERVICE + "RINGTONE_TYPE", type));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Waits for the service's answer, RINGTONE_SET or ERROR, both under the service prefix.
        AppHost.until(() -> sent.stream().anyMatch(i -> i.getAction().startsWith(SERVICE)));
        Intent result = sent.stream().filter(i -> i.getAction().startsWith(SERVICE)).findFirst().get();
        assertTrue(result.hasCategory(Intent.CATEGORY_DEFAULT));
        return result;
    }

    @Test
    public void bundledTrackBecomesTheNotificationSound() throws Exception {
        ShadowContentResolver store = shadowOf(app.getContentResolver());
        // The service's new resolver numbers its first insert 1.
        Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The service's write to that URI lands in copy, so its bytes can be compared with the
        // source.
        store.registerOutputStream(uri, copy);

        Intent result = setAs(playlist.getItem(0), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SERVICE + "RINGTONE_SET", result.getAction());
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // The inserted row is flagged as a notification sound.
        assertTrue(store.getInsertStatements().get(0).getContentValues()
                .getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        try (InputStream asset = app.getAssets().open("Audio216236/track1.wav")) {
            assertArrayEquals(asset.readAllBytes(), copy.toByteArray());
        }
    }

    @Test
    public void remoteTrackBecomesTheRingtone() throws Exception {
        Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(uri, copy);
        AudioItem remote = playlist.getItem(2);

        Intent result = setAs(remote, RingtoneManager.TYPE_RINGTONE);

        assertEquals(SERVICE + "RINGTONE_SET", result.getAction());
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The expected bytes are fetched from the track's own URL.
        try (InputStream station = new URL(remote.url).openStream()) {
            assertArrayEquals(station.readAllBytes(), copy.toByteArray());
        }
    }

    @Test
    public void missingAssetAndLiveStreamGiveError() {
        AudioItem missing = playlist.getItem(1);
        // No asset has that name, so the error message names the file.
        missing.url = "missing.wav";
        Intent result = setAs(missing, RingtoneManager.TYPE_ALARM);
        assertEquals(SERVICE + "ERROR", result.getAction());
        assertTrue(result.getStringExtra(SERVICE + "ERROR_MESSAGE").contains("missing.wav"));

        result = setAs(playlist.getItem(3), RingtoneManager.TYPE_RINGTONE);
        assertEquals(SERVICE + "ERROR", result.getAction());
        assertEquals("A live stream can't be set as ringtone", result.getStringExtra(SERVICE + "ERROR_MESSAGE"));
        // Neither failure set the ringtone default, which stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
