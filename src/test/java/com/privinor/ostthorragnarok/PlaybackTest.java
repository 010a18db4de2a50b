/*
 * Launches the screen through AppHost and plays its list through AudioService, whose media player
 * AppHost gives a 3000 ms duration for every source. Tests act as a user would, through clicks,
 * menu items and seek bar changes. Each step then lets AppHost settle, and the test reads both the
 * service's state and the screen's views. Time moves only when idle advances the main looper's
 * clock, which is how tracks reach their end and the paused time blinks. The tests treat the list
 * as four rows, 0 to 3, and row 2 streams a remote track.
 */
package com.privinor.ostthorragnarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback: the screen's controls driving AudioService, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private ActivityController<Audio216236> controller;
    private Audio216236 activity;

    @Before
    public void setUp() {
        AppHost.install();
        controller = AppHost.launch();
        activity = controller.get();
        // There are no rows to tap or check until the adapter is set.
        AppHost.until(() -> list().getAdapter() != null);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private AudioService service() {
        return (AudioService) AppHost.service(new ComponentName(activity, AudioService.class));
    }

    /** The row as laid out now. */
    private View row(int position) {
        RecyclerView list = list();
        // A RecyclerView creates view holders only during layout, so measuring and laying out at
        // 1080 by 1920 first keeps findViewHolderForAdapterPosition from returning null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int rowColor(int position) {
        // A row shows its state as its background colour: the playing or selected colour, or
        // transparent.
        return ((ColorDrawable) row(position).getBackground()).getColor();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void click(int id) {
        // Settling delivers the service starts and posted work that the click triggers.
        activity.findViewById(id).performClick();
        AppHost.settle();
    }

    private void menu(int id) {
        // Calls the screen's handler directly with an item of that id, as a menu tap would.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        AppHost.settle();
    }

    private void idle(long millis) {
        // Advances the main looper's clock and runs work delayed up to then, such as progress
        // updates and the end of a 3000 ms track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.settle();
    }

    /** Taps the row and waits until its track plays. */
    private void play(int position) {
        row(position).performClick();
        AppHost.settle();
        // The tap only starts preparation; the service reports playing only after that.
        AppHost.until(() -> service().isPlaying());
    }

    /** Plays the row's track to its end; gives the item the service then plays from its start, -1 if stopped. */
    private int afterEnd(int position) {
        play(position);
        // Every source lasts 3000 ms, so this moves past the end of the track just started.
        idle(3000);
        if (service().isStopped()) {
            return -1;
        }
        // The following track must start from its beginning, not carry on from the ended track's
        // position.
        assertTrue(service().isPlaying() && service().getCurrentPosition() < 1000);
        return service().getPlaylist().getSelectedIndex();
    }

    @Test
    public void tapOnRowPlaysIt() {
        play(1);
        assertEquals("Battle Drums", service().getCurrentItem().title);
        assertEquals("Battle Drums", text(R.id.track_title));
        // The 3000 ms duration from AppHost's media info shows as 0:03 and becomes the seek bar's
        // max.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(activity.getColor(R.color.audio_list_item_playing), rowColor(1));
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void controlsDriveTheService() {
        // Play with nothing selected starts the first track.
        click(R.id.play);
        AppHost.until(() -> service().isPlaying());
        assertEquals("Opening Theme", text(R.id.track_title));
        idle(1000);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // The current time blinks while paused and shows steadily once playing again.
        for (int visible : new int[]{View.INVISIBLE, View.VISIBLE, View.INVISIBLE}) {
            // Every 500 ms the visibility toggles: INVISIBLE, then VISIBLE, then INVISIBLE.
            idle(500);
            assertEquals(visible, visibility(R.id.time_current));
        }
        click(R.id.play);
        assertTrue(service().isPlaying());
        // Playback resumes from the paused position, one second in.
        assertEquals("0:01", text(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.next);
        AppHost.until(() -> service().isPlaying());
        assertEquals("Battle Drums", text(R.id.track_title));
        click(R.id.prev);
        AppHost.until(() -> service().isPlaying());
        assertEquals("Opening Theme", text(R.id.track_title));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag, so the screen seeks the service to 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppHost.settle();
        assertEquals(2, service().getCurrentPosition() / 1000);
        assertEquals("0:02", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        // Stop resets the time and clears the title.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void prevAndNextOnlySelectWhileTheServiceHoldsAnotherPlaylist() {
        // A one-item playlist that the screen's list does not show.
        Playlist other = new Playlist.PlaylistExpander("Other/list", 0).build();
        other.items.add(AudioItem.empty());
        service().setPlaylist(other);
        // While the service holds another playlist, next and prev only move the screen's
        // selection, ending on row 0 here. They neither play nor change that playlist.
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertEquals(activity.getColor(R.color.audio_list_item_selected), rowColor(0));
        assertEquals(Color.TRANSPARENT, rowColor(1));
        assertTrue(service().isStopped());
        assertEquals(-1, other.getSelectedIndex());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenu() {
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Active modes take the toolbar theme's foreground colour, inactive ones its secondary colour.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        // The mode is kept in the screen's preferences under PLAYLIST_MODE.
        assertEquals("SHUFFLE", activity.getSharedPreferences("com.privinor.ostthorragnarok.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        play(0);
        List<Integer> order = service().getPlaylist().shuffleOrder;
        // The position after 0 in the shuffle order, wrapping round the four rows.
        int next = order.get((order.indexOf(0) + 1) % 4);
        click(R.id.next);
        assertEquals(next, service().getPlaylist().getSelectedIndex());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // Once inactive, the button takes the secondary colour again.
        assertEquals(new PorterDuffColorFilter(0xFF9FA8DA, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());

        // Each tap on repeat moves to the next mode in the cycle one, all, off.
        for (String toast : new String[]{"Repeating the current song", "Repeating all songs", "Repeat is off"}) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        // Rebuilding the menu makes its checked items follow the service's modes.
        activity.invalidateOptionsMenu();
        AppHost.settle();
        Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        // The second tap above turned shuffle off.
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void goToCurrentTrackShowsTheToast() {
        menu(R.id.goto_current_track);
        // Nothing has played since launch.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheStatusText() {
        // Preparing the remote track's source now fails with this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8216/remote.wav"),
                new IOException("station offline"));
        row(2).performClick();
        AppHost.settle();
        // The exception's text takes the title's place.
        assertEquals("java.io.IOException: station offline", text(R.id.track_title));
        // Recreating the activity, as a rotation does, must keep the text.
        controller.recreate();
        activity = controller.get();
        AppHost.settle();
        assertEquals("java.io.IOException: station offline", text(R.id.track_title));
    }

    @Test
    public void formatTimeAtItsEdges() {
        assertEquals("0:00", TimeUtils.formatTime(0));
        // 999 ms is still zero whole seconds.
        assertEquals("0:00", TimeUtils.formatTime(999));
        assertEquals("0:59", TimeUtils.formatTime(59999));
        assertEquals("1:00", TimeUtils.formatTime(60000));
        // 3599999 ms truncates to 3599 s, which is 59 min 59 s and still has no hours part.
        assertEquals("59:59", TimeUtils.formatTime(3599999));
        assertEquals("1:00:00", TimeUtils.formatTime(3600000));
        // 36061000 ms is 36061 s: 10 h, then 601 min mod 60 = 1, then 1 s.
        assertEquals("10:01:01", TimeUtils.formatTime(36061000));
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        // With repeat off, row 0 passes to 1 and row 3, the last, stops. Under repeat single, 2
        // replays 2; under repeat all, 3 wraps to 0.
        assertEquals(1, afterEnd(0));
        assertEquals(-1, afterEnd(3));
        menu(R.id.repeat_mode_single);
        assertEquals(2, afterEnd(2));
        menu(R.id.repeat_mode_all);
        assertEquals(0, afterEnd(3));
        menu(R.id.shuffle_mode_on);
        List<Integer> order = service().getPlaylist().shuffleOrder;
        // With shuffle on, a track that ends passes to the next one in shuffleOrder, and under
        // repeat all the last one wraps to the first.
        assertEquals((int) order.get(2), afterEnd(order.get(1)));
        assertEquals((int) order.get(0), afterEnd(order.get(3)));
        menu(R.id.repeat_mode_off);
        // With repeat off, playback stops after the last item of the shuffle order.
        assertEquals(-1, afterEnd(order.get(3)));
    }

    @Test
    public void stateChangesAreBroadcast() {
        // Before anything plays, the now-playing text reads No track.
        assertEquals("No track", service().getNowPlayingText());
        play(0);
        assertFalse(service().isStreaming());
        click(R.id.pause);
        service().seekTo(1000);
        menu(R.id.stop);
        play(2);
        assertTrue(service().isStreaming());
        List<String> sent = new ArrayList<>();
        // Every broadcast the app has sent so far, in order; only those under the package's
        // broadcast prefix are kept.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            String action = intent.getAction();
            if (action.startsWith("com.privinor.ostthorragnarok.broadcast.")) {
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                Bundle extras = intent.getExtras();
                for (String key : extras == null ? new String[0] : extras.keySet().toArray(new String[0])) {
                    // substring(35) removes as many characters from the key as P plus "extra."
                    // has, leaving names such as STATE.
                    action += " " + key.substring(35) + "=" + extras.get(key);
                }
                // Drops the 39 characters of com.privinor.ostthorragnarok.broadcast.
                sent.add(action.substring(39));
            }
        }
        // One play, pause, seek and stop, then the stream's start. Each track change comes before
        // its now-playing text, and Preparing comes before Playing.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED NOW_PLAYING_TEXT=Opening Theme",
                "STATE_CHANGED STATE=Preparing", "STATE_CHANGED STATE=Playing", "STATE_CHANGED STATE=Paused",
                "POSITION_CHANGED SEEK_POSITION=1000", "STATE_CHANGED STATE=Stopped",
                "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED NOW_PLAYING_TEXT=Remote Track",
                "STATE_CHANGED STATE=Preparing", "STATE_CHANGED STATE=Playing"), sent);
    }
}
