/*
 * Tests the playlist manager service through the load, expand and save steps the audio screen
 * starts, and its cancel and error outcomes. setUp stubs both service bindings and records every
 * manager broadcast, in order, into sent. next picks the manager's next started intent from the
 * queue, run executes it synchronously in a new service instance, and runAll chains them until the
 * app starts no more. Assertions read the started actions and extras, broadcast statuses, the
 * stored status, the saved file, and the refresh item's action view, which is present while a
 * spinner shows.
 */
package com.GalleRo.KillshotEminemSong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String FILE = "Audio436494_playlist.json";
    /**
     * Prefix of the manager's actions and broadcasts; the broadcasts are M + "broadcast." + a
     * name.
     */
    static final String M = "com.appmaker.KillshotEminemSong.Audio436494.PlaylistManager.";
    static final String X = "com.appmaker.KillshotEminemSong.PlaylistManager.extra.";
    /**
     * One day in milliseconds, the maximum age a LOAD carries.
     */
    static final long DAY = 86400000L;
    Application app = RuntimeEnvironment.getApplication();
    List<Intent> sent = new ArrayList<>();
    ActivityController<Audio436494> c;

    @Before
    public void setUp() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.setupService(AudioService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class),
                Robolectric.setupService(AudioCacheService.class).onBind(null));
        IntentFilter f = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            f.addAction(M + "broadcast." + b);
        }
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, f);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent the app started for the playlist manager; others are dropped. */
    Intent next() {
        idle();
        // Started intents for other services are taken off the queue and dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(Audio436494_PlaylistManager.class.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Runs the intent in a new manager service as its worker thread would. */
    Audio436494_PlaylistManager run(Intent i) {
        ServiceController<Audio436494_PlaylistManager> s = Robolectric.buildService(Audio436494_PlaylistManager.class, i).create();
        s.get().onHandleIntent(i);
        idle();
        return s.get();
    }

    /** Runs the manager's intents in order until the app starts no more. */
    void runAll() {
        for (Intent i; (i = next()) != null; ) {
            run(i);
        }
    }

    Audio436494 launch() {
        ListView list = (ListView) ((android.view.ViewGroup) Robolectric.setupActivity(MainActivity.class)
                .findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 0, 0);
        c = Robolectric.buildActivity(Audio436494.class, shadowOf(app).getNextStartedActivity()).setup();
        idle();
        return c.get();
    }

    MenuItem refresh(Audio436494 a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    static String rowTitle(Audio436494 a, int row) {
        RecyclerView r = a.findViewById(R.id.recycler);
        int e = android.view.View.MeasureSpec.EXACTLY;
        r.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, e), android.view.View.MeasureSpec.makeMeasureSpec(3000, e));
        r.layout(0, 0, 1000, 3000);
        // Reads the child at index row, which matches the adapter position because layout starts
        // at the top.
        return ((android.widget.TextView) r.getChildAt(row).findViewById(android.R.id.text1)).getText().toString();
    }

    static int rows(Audio436494 a) {
        return ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    void writeFile(String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    String mine(long timestamp) {
        // A one-item stream playlist with no id or folder, whose age is set by timestamp.
        return "{\"timestamp\":" + timestamp + ",\"items\":[{\"uri\":\"http://127.0.0.1:9/mine.mp3\",\"title\":\"Mine\",\"type\":\"STREAM\"}]}";
    }

    PlaylistManagerStatus status() {
        return Audio436494_PlaylistManager.getStatus(app);
    }

    @Test
    public void firstLaunchExpandsShowsAndSaves() throws Exception {
        Audio436494 a = launch();
        // With no saved file, the first LOAD fails with NOT_FOUND and the screen shows the spinner
        // until the expansion that follows finishes.
        Intent load = next();
        assertEquals(M + "action.LOAD", load.getAction());
        assertEquals(DAY, load.getLongExtra(X + "MAX_AGE_MILLISECS", 0));
        run(load);
        assertEquals(M + "broadcast.PLAYLIST_NOT_LOADED", sent.get(0).getAction());
        assertEquals("NOT_FOUND", sent.get(0).getStringExtra(X + "STATUS"));
        assertNotNull(refresh(a).getActionView());
        run(next());
        assertNull(refresh(a).getActionView());
        assertEquals(PlaylistManagerStatus.SAVED, status());
        assertEquals(5, rows(a));
        assertEquals("Tone A", rowTitle(a, 0));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()), "UTF-8"));
        assertEquals(5, saved.getJSONArray("items").length());
        // The saved timestamp is the save time, within the last minute.
        assertTrue(System.currentTimeMillis() - saved.getLong("timestamp") < 60000);
        assertEquals("Audio436494/playlist_852215_647135_436494", Audio436494_PlaylistManager.getPlaylist().folder);
    }

    @Test
    public void laterLaunchLoadsAFreshFileAndExpandsAStaleOne() throws Exception {
        // One hour old is under DAY, so the file loads as is and shows its single row.
        writeFile(mine(System.currentTimeMillis() - 3600000L));
        Audio436494 a = launch();
        runAll();
        assertEquals(1, rows(a));
        assertEquals("Mine", rowTitle(a, 0));
        assertEquals(PlaylistManagerStatus.SAVED, status());
        c.pause().stop().destroy();
        // Runs the SAVE the leaving screen started, so the next launch starts afresh.
        runAll();
        // Two days old exceeds DAY, so the load reports STALE and the screen expands the bundled
        // five tracks.
        writeFile(mine(System.currentTimeMillis() - 2 * DAY));
        sent.clear();
        a = launch();
        run(next());
        assertEquals("STALE", sent.get(0).getStringExtra(X + "STATUS"));
        runAll();
        assertEquals(5, rows(a));
    }

    @Test
    public void refreshExpandsLeavingSavesAndRestartFollowsStatus() throws Exception {
        Audio436494 a = launch();
        runAll();
        writeFile(mine(System.currentTimeMillis()));
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        Intent expand = next();
        assertEquals(M + "action.EXPAND", expand.getAction());
        assertNotNull(refresh(a).getActionView());
        run(expand);
        assertEquals(5, rows(a));
        assertNull(refresh(a).getActionView());
        c.pause().stop();
        Intent save = next();
        assertEquals(M + "action.SAVE", save.getAction());
        run(save);
        c.restart().resume();
        // After a completed save, coming back loads.
        assertEquals(M + "action.LOAD", next().getAction());
        // Expanded but not saved: coming back expands again.
        expand.removeExtra(X + "SAVE_AFTER_EXPANDING");
        run(expand);
        assertEquals(PlaylistManagerStatus.EXPANDED, status());
        c.pause().stop();
        // Drops whatever the leaving screen started before restarting.
        next();
        c.restart();
        assertEquals(M + "action.EXPAND", next().getAction());
    }

    @Test
    public void expansionErrorStopsTheSpinner() {
        Audio436494 a = launch();
        run(next());
        assertNotNull(refresh(a).getActionView());
        // Clearing the manager's playlist before the expansion runs makes it fail with
        // ERROR_EXPANDING.
        Audio436494_PlaylistManager.setPlaylist(null);
        run(next());
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, status());
        assertNull(refresh(a).getActionView());
    }

    @Test
    public void cancelNoFileNameAndUnreadableFileEndInTheirStatuses() throws Exception {
        Intent load = new Intent(M + "action.LOAD", null, app, Audio436494_PlaylistManager.class).putExtra(X + "FILENAME", FILE);
        ServiceController<Audio436494_PlaylistManager> s = Robolectric.buildService(Audio436494_PlaylistManager.class).create();
        // CANCEL is delivered first to the same instance, so the LOAD it then handles ends as
        // CANCELLED_LOADING, sent as an ERROR broadcast.
        s.withIntent(new Intent(M + "action.CANCEL")).startCommand(0, 1);
        s.get().onHandleIntent(load);
        idle();
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status());
        assertEquals("CANCELLED_LOADING", sent.get(0).getStringExtra(X + "STATUS"));
        assertEquals(M + "broadcast.ERROR", sent.get(0).getAction());

        Audio436494_PlaylistManager.setPlaylist(new Playlist.Builder(app).build());
        // A SAVE with no file name extra ends in ERROR_SAVING.
        run(new Intent(M + "action.SAVE"));
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, status());
        assertEquals("ERROR_SAVING", sent.get(1).getStringExtra(X + "STATUS"));

        // A file that is not a playlist makes the load end in ERROR_LOADING.
        writeFile("not a playlist");
        run(load);
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, status());
        assertEquals(M + "broadcast.PLAYLIST_NOT_LOADED", sent.get(2).getAction());
        assertEquals("ERROR_LOADING", sent.get(2).getStringExtra(X + "STATUS"));
    }
}
