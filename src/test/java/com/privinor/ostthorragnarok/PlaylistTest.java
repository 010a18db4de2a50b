/*
 * Checks the playlist rules directly: the age test the manager applies to a saved file, a write
 * and read of a whole playlist, merging resource tracks into the current playlist, next and
 * previous in plain and shuffled order, and matching. Playlists come from the app's track string
 * arrays through resources(), whose argument is the expander's start position for new items.
 * load() writes the given text to p.json, starts the manager's LOAD with a maximum age, and waits
 * for one more LOADED or NOT_LOADED broadcast before reading the status back.
 */
package com.privinor.ostthorragnarok;

import static com.privinor.ostthorragnarok.PlaylistManagerTest.EXTRA;
import static com.privinor.ostthorragnarok.PlaylistStatus.ERROR_LOADING;
import static com.privinor.ostthorragnarok.PlaylistStatus.FRESH;
import static com.privinor.ostthorragnarok.PlaylistStatus.STALE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The rules the playlist jobs rest on: file age and content, the merge, the play order, matching. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final long HOUR = 3600000L;
    /**
     * DAY is 24 hours, 86,400,000 ms.
     */
    private static final long DAY = 24 * HOUR;
    private final ContextWrapper app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.install();
    }

    @Test
    public void loadJudgesTheFileByItsAgeUnlessTheLimitIsZero() throws Exception {
        long now = System.currentTimeMillis();
        assertEquals(FRESH, load(written(now - HOUR), DAY));
        assertEquals(STALE, load(written(now - 2 * DAY), DAY));
        // A time one hour ahead of the clock also counts as stale under a day's limit.
        assertEquals(STALE, load(written(now + HOUR), DAY));
        // A limit of 0 turns the age check off: both the old file and the future file are fresh.
        assertEquals(FRESH, load(written(now - 2 * DAY), 0));
        assertEquals(FRESH, load(written(now + HOUR), 0));
        // Cut-off JSON can't be read, which ends in ERROR_LOADING.
        assertEquals(ERROR_LOADING, load("{\"items\": [", DAY));
        // Three PLAYLIST_LOADED broadcasts for the three FRESH results, so stale and unreadable
        // files are answered with PLAYLIST_NOT_LOADED, the other broadcast load() waits on.
        assertEquals(3, PlaylistManagerTest.sent("PLAYLIST_LOADED"));
    }

    @Test
    public void aWrittenPlaylistReadsBackWhole() throws Exception {
        // Start position 2 is built in so the read can show that it is kept.
        Playlist playlist = resources(2).build();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Shuffle, repeat, the selection and an artist are changed after build(), so the
        // comparison below covers them as well.
        playlist.setSelectedIndex(3);
        playlist.getItem(0).artist = "Band";
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("p.json", 0))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, "p.json");
        Playlist read = new Playlist(file, app);
        assertEquals(playlist.items, read.items);
        assertEquals(playlist.shuffleOrder, read.shuffleOrder);
        assertEquals(List.of(3, 2, "Audio216236/p", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS),
                List.of(read.getSelectedIndex(), read.newItemStartPosition, read.playlistId, read.shuffleMode,
                        read.repeatMode));

        Parcel parcel = Parcel.obtain();
        playlist.getItem(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(playlist.getItem(0), AudioItem.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void expansionKeepsKnownItemsAndAddsNewOnesAtTheStartPosition() {
        // The current playlist: a remote mine.mp3 titled Mine and the asset track2.wav titled
        // Kept, with Kept selected.
        Playlist.PlaylistExpander old = new Playlist.PlaylistExpander("Audio216236/p", 1);
        old.setTracks(new String[]{"mine.mp3", "track2.wav"}, new String[]{"Mine", "Kept"}, new String[]{"", ""},
                new String[]{"REMOTE_FILE", "ASSET"});
        Playlist current = old.build();
        current.setSelectedIndex(1);
        Audio216236_PlaylistManager.setCurrentPlaylist(current);
        Playlist.PlaylistExpander expander = resources(1);
        Playlist merged = expander.process(array(R.array.Audio216236_track_files),
                array(R.array.Audio216236_track_titles), array(R.array.Audio216236_track_descriptions),
                array(R.array.Audio216236_track_types)).getPlaylist();
        // The resource track behind track2.wav is already present, so it stays as the old item
        // titled Kept rather than being added again; the three other resource tracks are new and
        // go in at start position 1, pushing Kept from index 1 to 4, while Mine, which the
        // resources lack, stays at 0.
        assertEquals(List.of("Mine", "Opening Theme", "Remote Track", "Live Radio", "Kept"),
                merged.items.stream().map(item -> item.title).collect(Collectors.toList()));
        // The selection follows Kept from index 1 to 4.
        assertEquals(4, merged.getSelectedIndex());
        assertEquals(AudioItem.Type.LIVE_STREAM, merged.getItem(3).type);
        // Sorting shows that the shuffle order holds each of the five indices once.
        assertEquals(List.of(0, 1, 2, 3, 4), merged.shuffleOrder.stream().sorted().collect(Collectors.toList()));

        // After pause() the expander still gives a result, but with no playlist.
        expander.pause();
        assertNull(expander.process(array(R.array.Audio216236_track_files), array(R.array.Audio216236_track_titles),
                array(R.array.Audio216236_track_descriptions), array(R.array.Audio216236_track_types)).getPlaylist());
    }

    @Test
    public void nextAndPreviousFollowThePlayOrderAndWrapRound() {
        Playlist playlist = resources(0).build();
        playlist.setSelectedIndex(3);
        // With the plain order, next from the last index 3 wraps to 0, and previous wraps back to
        // 3.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getSelectedIndex());
        playlist.previous();
        assertEquals(3, playlist.getSelectedIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // In shuffle mode next and previous walk shuffleOrder: index 3 sits at position 2, so next
        // moves to position 3, index 1; next again wraps to position 0, index 2; previous steps
        // back to index 1.
        playlist.shuffleOrder = new ArrayList<>(List.of(2, 0, 3, 1));
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getSelectedIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getSelectedIndex());
        playlist.previous();
        assertEquals(1, playlist.getSelectedIndex());
    }

    @Test
    public void matchesTheSamePlaylistOfTheSameOwnerOnly() {
        Playlist playlist = resources(0).build();
        Playlist other = new Playlist.PlaylistExpander("Audio216236/p", 3).build();
        // Same id and owner match although the start positions differ (0 against 3); another
        // owner, another id or null don't.
        assertTrue(playlist.matches(other));
        other.ownerClassName = "Other";
        assertFalse(playlist.matches(other));
        assertFalse(playlist.matches(new Playlist.PlaylistExpander("Audio216236/q", 0).build()));
        assertFalse(playlist.matches(null));
    }

    /** Lets the manager load the content as the playlist file; gives the status it ends with. */
    private PlaylistStatus load(String content, long maxAge) throws Exception {
        try (FileOutputStream out = app.openFileOutput("p.json", 0)) {
            out.write(content.getBytes());
        }
        // Counting first makes the wait below end on this load's own answer, not on an earlier
        // one.
        int before = answers();
        app.startService(PlaylistManagerTest.manager("LOAD").putExtra(EXTRA + "FILENAME", "p.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        AppHost.until(() -> answers() > before);
        return Audio216236_PlaylistManager.readStatus(app);
    }

    private static int answers() {
        return PlaylistManagerTest.sent("PLAYLIST_LOADED") + PlaylistManagerTest.sent("PLAYLIST_NOT_LOADED");
    }

    /** A playlist file of the resource tracks, written at that time. */
    private String written(long time) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.PlaylistFile(resources(0).build()).write(new DataOutputStream(bytes));
        // Replaces the file's written field with the given time, so the load judges the age the
        // test chose.
        return new JSONObject(bytes.toString()).put("written", time).toString();
    }

    /** An expander of the app's resource tracks. */
    private Playlist.PlaylistExpander resources(int newItemStartPosition) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio216236/p", newItemStartPosition);
        expander.setTracks(array(R.array.Audio216236_track_files), array(R.array.Audio216236_track_titles),
                array(R.array.Audio216236_track_descriptions), array(R.array.Audio216236_track_types));
        return expander;
    }

    private String[] array(int id) {
        return app.getResources().getStringArray(id);
    }
}
