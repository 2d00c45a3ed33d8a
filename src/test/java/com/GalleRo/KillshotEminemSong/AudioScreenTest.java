/*
 * Drives the audio screen under Robolectric with the player service bound for real, checking the
 * track list, playback controls, modes, sharing, error display and how a running service takes new
 * playlists. setUp makes bindService create the app's own services and fixes the media durations
 * the fake decoder reports. launch builds the screen, binds the test's own connection once to
 * capture the service in s, then drain runs each playlist-manager intent synchronously and hands
 * each player start command to s. click and menu drain after acting, so assertions see settled
 * state. launch must run before any helper that reads a or s.
 */
package com.GalleRo.KillshotEminemSong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The audio screen as the launcher opens it, with the player service bound for real. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the latest screen; tests drive it through pause, stop and destroy before a
     * relaunch.
     */
    ActivityController<Audio436494> c;
    Audio436494 a;
    /**
     * Set by the test's own connection in launch and kept across relaunches, so s stays null until
     * the first launch.
     */
    AudioService s;

    @Before
    public void setUp() {
        // bindService creates the app's own service, as the device does.
        System.setProperty("robolectric.bindRealServices", "true");
        // The device's decoder: a bundled tone lasts 1:05, a stream 4:00.
        java.util.List<DataSource> streams = java.util.Arrays.asList(DataSource.toDataSource("http://stream.example.com/song.mp3"),
                DataSource.toDataSource("http://radio.example.com:8000/"));
        // Every source but the two streams reports 65000 ms (shown as 1:05), the streams 240000 ms
        // (4:00); tests advance the clock by exactly these amounts to make a track complete.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(streams.contains(ds) ? 240000 : 65000, 0));
    }

    @After
    public void tearDown() {
        // Cleared so the property does not reach other test classes, which stub their bindings
        // instead.
        System.clearProperty("robolectric.bindRealServices");
    }

    static void idle() {
        // Runs every main-looper task due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clock(long millis) {
        // Moves the fake clock forward by millis and runs the tasks falling due on the way, so
        // playback positions and timers advance, e.g. clock(2000) shows 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the services the app started: the playlist manager as its worker thread would, the player by its start command. */
    void drain() {
        // Idles first so the services started by the last action are in the queue.
        idle();
        // Idles after each handled intent, so intents that the handlers start themselves are also
        // run, until none remain.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = i.getComponent().getClassName();
            if (name.equals(Audio436494_PlaylistManager.class.getName())) {
                // A fresh manager instance for each intent, with onHandleIntent called on the test
                // thread.
                Robolectric.buildIntentService(Audio436494_PlaylistManager.class, i).create().get().onHandleIntent(i);
            } else if (name.equals(AudioService.class.getName())) {
                // Relies on s having been set by the binding made in launch.
                s.onStartCommand(i, 0, 1);
            }
        }
    }

    Audio436494 launch(Intent intent) {
        c = Robolectric.buildActivity(Audio436494.class, intent).setup();
        a = c.get();
        // Bound only once, so s is the same instance across every relaunch in a test.
        if (s == null) {
            // The test holds the service too, so it outlives the screen as a started service does.
            app.bindService(new Intent(app, AudioService.class), new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    s = (AudioService) ((LocalServiceBinder) binder).serviceRef.get();
                }

                public void onServiceDisconnected(ComponentName name) {
                }
            }, 1);
        }
        // Drained before returning so the initial load and any autoplay have happened.
        drain();
        return a;
    }

    Audio436494 launch() {
        return launch(new Intent(app, Audio436494.class));
    }

    View row(int position) {
        RecyclerView r = a.findViewById(R.id.recycler);
        // The list is never laid out by a window here, so it is measured and laid out by hand to
        // bind view holders; otherwise findViewHolderForAdapterPosition returns null.
        r.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1000, 3000);
        return r.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        drain();
    }

    void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        drain();
    }

    String playing() {
        // Reads the service's current item, not what the screen shows.
        return s.getCurrentItem().title;
    }

    @Test
    public void showsTitleAndOneRowPerTrack() {
        launch();
        assertEquals("Songs", a.getSupportActionBar().getTitle().toString());
        assertEquals(5, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone E", text(row(2), android.R.id.text1));
        assertEquals("A 659 Hz tone", text(row(2), android.R.id.text2));
    }

    @Test
    public void freshLaunchPlaysTrackZeroAutoPlayTrackItsTrackAndNotificationNothing() {
        launch();
        assertEquals(AudioService.State.Playing, s.getState());
        assertEquals("Tone A", playing());
        // The notification's content intent is captured while Tone A plays, to be replayed after
        // playback is stopped.
        Intent reopen = shadowOf(shadowOf(s).getLastForegroundNotification().contentIntent).getSavedIntent();
        menu(R.id.stop);
        c.pause().stop().destroy();
        // AutoPlayTrack 1 selects the second row, Tone C.
        launch(new Intent(app, Audio436494.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Tone C", playing());
        menu(R.id.stop);
        c.pause().stop().destroy();
        assertEquals(Audio436494.class.getName(), reopen.getComponent().getClassName());
        // Reopening from the notification after stop leaves the service stopped instead of
        // starting playback.
        launch(reopen);
        assertEquals(AudioService.State.Stopped, s.getState());
    }

    @Test
    public void aRelaunchWhosePlayerConnectsAfterItsPlaylistLoadedLeavesThePlayingTrack() {
        launch();
        click(R.id.next);
        c.pause().stop().destroy();
        // The system connects the new screen to the player only once its playlist has loaded.
        ComponentName player = new ComponentName(app, AudioService.class);
        // With the player unbindable, the new screen's connection is not made automatically; mark
        // is the index its connection will take in the list.
        shadowOf(app).declareComponentUnbindable(player);
        int mark = shadowOf(app).getBoundServiceConnections().size();
        launch();
        // Connects the new screen by hand only after launch has drained its playlist load,
        // reproducing the late connection.
        shadowOf(app).getBoundServiceConnections().get(mark).onServiceConnected(player, s.onBind(null));
        drain();
        assertEquals("Tone C", playing());
        assertTrue(s.isPlaying());
    }

    @Test
    public void tapOnTheThirdRowPlaysItAndTheTimeAdvances() {
        launch();
        row(2).performClick();
        drain();
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        assertTrue(a.findViewById(R.id.pause).isShown());
        clock(2000);
        // Positions are in milliseconds: 2000 ms shows as 0:02 and is the seek bar's progress.
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void pauseBlinksAndPlayResumes() {
        launch();
        clock(3000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, s.getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        View time = a.findViewById(R.id.time_current);
        // While paused the current time view blinks, so its visibility differs between two
        // readings 500 ms apart.
        clock(500);
        int first = time.getVisibility();
        clock(500);
        assertNotEquals(first, time.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, s.getState());
        assertEquals("Tone A", playing());
        // Resuming keeps the position reached before the pause, at least the 3000 ms played.
        assertTrue(s.getCurrentPosition() >= 3000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextPreviousSeekAndStop() {
        launch();
        click(R.id.next);
        assertEquals("Tone C", playing());
        click(R.id.prev);
        assertEquals("Tone A", playing());
        SeekBar bar = a.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 30000 ms would; the label
        // then reads 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle();
        assertEquals(30000, s.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, s.getState());
        // A stopped service reports -1 for position and duration.
        assertEquals(-1, s.getCurrentPosition());
        assertEquals(-1, s.getDuration());
        // With another playlist in the service, next only moves the screen's selection.
        Playlist.Builder other = new Playlist.Builder(app);
        other.id = "other";
        s.setPlaylist(other.build());
        click(R.id.next);
        assertEquals(AudioService.State.Stopped, s.getState());
        // The bold title of row 1 is how the screen marks its selection while the service stays
        // stopped.
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(android.R.id.text1)).getTypeface().getStyle());
    }

    @Test
    public void indicatorsAndMenusSetTheModesWhichSurviveARelaunchAndLeadPlayback() {
        launch();
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, s.getShuffleMode());
        menu(R.id.shuffle_mode_on);
        c.pause().stop().destroy();
        launch();
        Menu options = shadowOf(a).getOptionsMenu();
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        // A track that ends is followed by the next one in the shuffle order.
        java.util.List<Integer> order = s.getPlaylist().shuffleOrder;
        row(order.get(0)).performClick();
        drain();
        clock(s.getDuration());
        assertEquals(s.getPlaylist().getItem(order.get(1)), s.getCurrentItem());
    }

    @Test
    public void completionRepeatsOneTrackWrapsAllTracksAndStopsAfterTheLastWithRepeatOff() {
        launch();
        // The first tap turns on repeat of one track, so Tone A restarts after its 65000 ms.
        click(R.id.indicator_repeat);
        clock(65000);
        assertEquals("Tone A", playing());
        assertTrue(s.isPlaying() && s.getCurrentPosition() < 1000);
        // The second tap repeats all tracks: row 4 is the last row and a 240000 ms stream, and its
        // completion wraps to Tone A.
        click(R.id.indicator_repeat);
        row(4).performClick();
        drain();
        clock(240000);
        assertEquals("Tone A", playing());
        // The third tap turns repeat off, so completing the last row stops the service.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        row(4).performClick();
        drain();
        clock(240000);
        assertEquals(AudioService.State.Stopped, s.getState());
    }

    @Test
    public void shareSendsTheListeningTextOfThePlayingTrackAndOfARow() {
        launch();
        menu(R.id.share);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Tone A", send.getStringExtra(Intent.EXTRA_TEXT));
        row(3).performLongClick();
        AlertDialog rowMenu = ShadowAlertDialog.getLatestAlertDialog();
        // The long-press dialog lists menu items; the item in group 4 is the one clicked, which
        // starts the row's share intent.
        for (int i = 0; i < rowMenu.getListView().getAdapter().getCount(); i++) {
            if (((MenuItem) rowMenu.getListView().getAdapter().getItem(i)).getGroupId() == 4) {
                shadowOf(rowMenu).clickOnItem(i);
            }
        }
        send = shadowOf(a).getNextStartedActivity();
        // Row 3 is a stream, whose share text carries its address after its title.
        assertEquals("Listening to Stream http://stream.example.com/song.mp3", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aMissingBundledTrackShowsTheServiceErrorAndTheScreenStaysUsable() throws Exception {
        // A saved playlist with the screen's id and a current timestamp, so it is loaded as is;
        // its first item names a file that is not bundled.
        try (FileOutputStream out = app.openFileOutput("Audio436494_playlist.json", 0)) {
            out.write(("{\"id\":\"" + Audio436494.class.getName() + "\",\"folder\":\"Audio436494/playlist_852215_647135_436494\",\"timestamp\":"
                    + System.currentTimeMillis() + ",\"items\":[{\"uri\":\"gone.wav\",\"title\":\"Gone\"},{\"uri\":\"tone_c.wav\",\"title\":\"Tone C\"}]}").getBytes("UTF-8"));
        }
        launch();
        // The failed first item shows its error in the title view and leaves the service stopped.
        assertEquals("Unable to play Gone", text(R.id.track_title));
        assertEquals(AudioService.State.Stopped, s.getState());
        row(1).performClick();
        drain();
        assertEquals("Tone C", text(R.id.track_title));
        assertTrue(s.isPlaying());
    }

    @Test
    public void aRunningServiceTakesTheManagersNewCopyOfItsPlaylistAndKeepsItsTrack() {
        launch();
        click(R.id.next);
        Playlist.Builder copy = new Playlist.Builder(a);
        copy.items = new java.util.ArrayList<>(s.getPlaylist().items);
        Playlist loaded = copy.build();
        // The new copy has the same items; the service adopts it and carries over its current
        // index, 1 after next.
        AudioService.onPlaylistLoaded(loaded);
        idle();
        assertSame(loaded, s.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        copy.id = "other";
        // An expanded playlist with a different id is ignored, so the loaded copy stays in place.
        AudioService.onPlaylistExpanded(copy.build());
        idle();
        assertSame(loaded, s.getPlaylist());
    }
}
