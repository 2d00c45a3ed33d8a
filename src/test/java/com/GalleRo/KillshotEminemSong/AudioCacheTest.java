/*
 * Runs the audio screen Audio436494 end to end against a local HttpServer. Each test writes a
 * saved playlist, opens the screen from MainActivity's first list row and picks row context-menu
 * entries by group id. It then hands started service intents to the service controllers by hand
 * through drive(), draining the main looper in between. The server logs each path with its Accept
 * header in hits. It answers 404 for paths containing missing, sends text/html for paths
 * containing page and audio/mpeg otherwise, and can hold a response after 10000 bytes until gate
 * opens. Cache broadcasts land in events and are read back through seen().
 */
package com.GalleRo.KillshotEminemSong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio cache, driven from the launcher with a stream served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the cache's broadcast actions and extra names.
     */
    static final String P = "com.SampleDev.KillshotEminemSong.";
    /**
     * 30000 zero bytes; the server sends the first 10000, may wait at gate, then sends the rest.
     */
    static final byte[] BODY = new byte[30000];
    Application app = RuntimeEnvironment.getApplication();
    HttpServer server;
    String base;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it; null
     * means responses never wait.
     */
    volatile CountDownLatch gate;
    final List<String> hits = new ArrayList<>();
    final List<Intent> events = new ArrayList<>();
    /**
     * Every intent drive() has handed to a service, so a test can check what was started.
     */
    final List<Intent> started = new ArrayList<>();
    /**
     * Every data source the shadow media player was given; the last one is the most recently
     * played.
     */
    final List<DataSource> sources = new ArrayList<>();
    ServiceController<AudioService> player;
    ServiceController<AudioCacheService> cache;
    ServiceController<FileDownloader> downloader;
    /**
     * The screen's controller, kept so tearDown and tests can move it through its lifecycle.
     */
    ActivityController<Audio436494> c;
    /**
     * Shared by all service starts so each one gets a new, growing id.
     */
    int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            synchronized (hits) {
                hits.add(path + " " + ex.getRequestHeaders().getFirst("Accept"));
            }
            if (path.contains("missing")) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The full 30000 is announced as Content-Length, which is what the download
                // notification's progress maximum shows.
                ex.sendResponseHeaders(200, BODY.length);
                OutputStream out = ex.getResponseBody();
                out.write(BODY, 0, 10000);
                out.flush();
                try {
                    // Waits at most 10 seconds, so a gate that never opens cannot hang the server
                    // thread for good.
                    if (gate != null) {
                        gate.await(10, TimeUnit.SECONDS);
                    }
                    out.write(BODY, 10000, BODY.length - 10000);
                } catch (Exception e) {
                    // the client has gone
                }
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // A new process: no receivers or cache maps left by the services of earlier tests.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio436494_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Records each data source and reports it as 60000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sources.add(ds);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        downloader = Robolectric.buildService(FileDownloader.class).create();
        // Binding AudioService hands back this controller's own binder, so screen and test share
        // one player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.get().onBind(null));
        // The screen binds the cache service with an intent of its own; the player gets the default.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        IntentFilter f = new IntentFilter();
        for (String b : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "ERROR", "DELETED"}) {
            f.addAction(P + "AudioCache.broadcast." + b);
        }
        // An intent that carries the default category matches only a filter that lists it.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the manager just reset, so only this test's broadcasts reach events.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, f);
    }

    @After
    public void tearDown() {
        // Receivers stay on the process-wide LocalBroadcastManager until their owners end.
        if (c != null) {
            // Pause, stop and destroy let the screen unbind and unregister before the services
            // end.
            c.pause().stop().destroy();
        }
        cache.destroy();
        player.destroy();
        // Releases a response still held at the gate so the handler thread can finish before the
        // server stops.
        if (gate != null) {
            gate.countDown();
        }
        server.stop(0);
    }

    /** Hands each service intent the app started to the service, as the system would. */
    void drive() throws Exception {
        // idle() drains the main looper before each look-up and always yields true; the loop ends
        // once no started service intent is left.
        for (Intent i; idle() && (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i);
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Each start gets the next id; flags are 0.
                player.withIntent(i).startCommand(0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                if (i.getAction() != null) { // Robolectric lists the screen's bind intent as well
                    cache.withIntent(i).startCommand(0, ++startId);
                }
            } else if (name.equals(FileDownloader.class.getName())) {
                downloader.withIntent(i).startCommand(0, ++startId);
            } else {
                // Any other service is built fresh and its onHandleIntent is called directly on
                // this thread.
                Object service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), i).create().get();
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, i);
            }
        }
    }

    /**
     * Returns true only so it can sit inside drive()'s loop condition.
     */
    static boolean idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 10 ms for up to 10 seconds, so work posted by other threads and newly
        // started services are handled between checks.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            drive();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    /** Launches the audio screen from the launcher with a saved playlist of these streams. */
    Audio436494 launch(String... names) throws Exception {
        StringBuilder items = new StringBuilder();
        for (String name : names) {
            // launch("a", "b") gives two STREAM items, with uri base + a and base + b, separated
            // by a comma.
            items.append(items.length() > 0 ? "," : "").append("{\"uri\":\"").append(base).append(name).append("\",\"type\":\"STREAM\"}");
        }
        // Overwrites the playlist file the screen loads, with the screen's class name as id and
        // the current time as timestamp.
        try (FileOutputStream out = app.openFileOutput("Audio436494_playlist.json", 0)) {
            out.write(("{\"id\":\"" + Audio436494.class.getName() + "\",\"timestamp\":" + System.currentTimeMillis()
                    + ",\"items\":[" + items + "]}").getBytes("UTF-8"));
        }
        // The launcher's content holds a ListView as its first child; clicking row 0 starts the
        // screen whose intent builds the controller below.
        ListView list = (ListView) ((android.view.ViewGroup) Robolectric.setupActivity(MainActivity.class)
                .findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 0, 0);
        // setup() runs the screen up to resumed, and drive() then delivers the services it
        // started.
        c = Robolectric.buildActivity(Audio436494.class, shadowOf(app).getNextStartedActivity()).setup();
        drive();
        return c.get();
    }

    /** The row's context-menu entry of the group, or null when the row's menu has none. */
    static MenuItem entry(Audio436494 a, int row, int group) {
        RecyclerView r = a.findViewById(R.id.recycler);
        // Measuring and laying out by hand gives the RecyclerView child rows to build menus from.
        r.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1000, 3000);
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // createContextMenu calls the row's context-menu listener, which the adapter's holder
        // forwards to the screen with the row's position.
        r.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void select(Audio436494 a, int row, int group) throws Exception {
        // The screen must report the item as handled; drive() then runs what it started.
        assertTrue(a.onContextItemSelected(entry(a, row, group)));
        drive();
    }

    CacheItem.Status status(String name) {
        // Reads the status straight from the running cache service's map.
        return cache.get().cacheMap.getStatus(base + name);
    }

    String seen(String action, String extra) {
        StringBuilder s = new StringBuilder();
        // Each matching extra is followed by a comma, e.g. QUEUED then DOWNLOADING gives
        // "QUEUED,DOWNLOADING,"; a missing extra shows as null.
        for (Intent i : new ArrayList<>(events)) {
            if (i.getAction().equals(P + "AudioCache.broadcast." + action)) {
                s.append(i.getStringExtra(P + "extra." + extra)).append(",");
            }
        }
        return s.toString();
    }

    static void writeMap(String fileName, AudioCacheMap map) throws Exception {
        try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput(fileName, 0))) {
            // Uses the map's own write format, the one AudioCacheMap.read parses back.
            map.write(out);
        }
    }

    static AudioCacheMap cachedMap(String... keysAndFiles) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // Arguments come in pairs of key and file name, e.g. (base + "a.mp3", "a.mp3"), each
        // marked cached.
        for (int i = 0; i < keysAndFiles.length; i += 2) {
            map.setPath(keysAndFiles[i], keysAndFiles[i + 1]);
            map.setCached(keysAndFiles[i], true);
        }
        return map;
    }

    @Test
    public void downloadEntryCachesTheStreamWithProgressSavesAndLoadsBack() throws Exception {
        // The closed gate stalls the download after 10000 bytes, so progress is above 0 but not
        // finished.
        gate = new CountDownLatch(1);
        Audio436494 a = launch("song.mp3");
        String song = base + "song.mp3";
        select(a, 0, 12);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // The progress maximum is the 30000 Content-Length.
        assertEquals(BODY.length, shadowOf(nm).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        gate.countDown();
        // Waits both for the cached flag and for the map to be saved to audio_cache.dat.
        waitFor(() -> cache.get().isCached(song) && new File(app.getFilesDir(), "audio_cache.dat").exists());
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        // The statuses must come in this order, with anything allowed between them.
        assertTrue(seen("STATUS_CHANGE", "STATUS"), seen("STATUS_CHANGE", "STATUS").matches(".*QUEUED,.*DOWNLOADING,.*DOWNLOADED,.*"));
        assertTrue(hits.contains("/song.mp3 audio/*"));
        File file = new File(cache.get().getFilePath(song));
        assertEquals(new File(AudioCacheMap.directory), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

        // A new process: no receivers or cache maps left by the services of earlier tests.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio436494_cache.dat", null);
        // A service built after the reset has no map in memory. It knows the track only after
        // drive() runs the work setCurrentFile started, and it then points at the same file.
        ServiceController<AudioCacheService> fresh = Robolectric.buildService(AudioCacheService.class).create();
        fresh.get().setCurrentFile("audio_cache.dat", false);
        assertFalse(fresh.get().isCached(song));
        drive();
        assertTrue(fresh.get().isCached(song));
        assertEquals(file.getPath(), fresh.get().getFilePath(song));
        fresh.destroy();
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileOnceDownloaded() throws Exception {
        Audio436494 a = launch("song.mp3");
        // The player holds another playlist: it has the manager load the screen's one first.
        player.get().setPlaylist(new Playlist.Builder(app).build());
        select(a, 0, 11);
        // Cached, playing and not streaming together show that playback moved to the downloaded
        // file.
        waitFor(() -> cache.get().isCached(base + "song.mp3") && player.get().isPlaying() && !player.get().isStreaming());
        assertEquals(Audio436494.class.getName(), player.get().getPlaylist().id);
        // The most recent data source is the cached file's path.
        assertEquals(DataSource.toDataSource(cache.get().getFilePath(base + "song.mp3")), sources.get(sources.size() - 1));
    }

    @Test
    public void cachedTrackIsNotFetchedAgainPlaysFromItsFileAndTheDeleteEntryRemovesIt() throws Exception {
        Audio436494 a = launch("song.mp3", "other.mp3");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        select(a, 0, 12);
        waitFor(() -> status("song.mp3") == CacheItem.Status.DOWNLOADED);
        File file = new File(cache.get().getFilePath(base + "song.mp3"));
        // Asking again for a cached track sends ALREADY_IN_CACHE and makes no request, so hits
        // stays at 1.
        select(a, 0, 12);
        assertEquals(base + "song.mp3,", seen("ALREADY_IN_CACHE", "FROM_URI"));
        assertEquals(1, hits.size());
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        // A download that cannot start leaves no notification either.
        assertFalse(cache.get().enqueueDownload(""));
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        // A later download's completion still saves the map and removes the notification.
        select(a, 1, 12);
        waitFor(() -> status("other.mp3") == CacheItem.Status.DOWNLOADED);
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        try (DataInputStream in = new DataInputStream(app.openFileInput("audio_cache.dat"))) {
            // The map saved after the second download lists that track.
            assertTrue(AudioCacheMap.read(in).isCached(base + "other.mp3"));
        }
        select(a, 0, 11);
        waitFor(() -> player.get().isPlaying() && !player.get().isStreaming());
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));
        // Playing from the file made no request, so only the two downloads reached the server.
        assertEquals(2, hits.size());
        select(a, 0, 19);
        waitFor(() -> !file.exists() && !cache.get().isCached(base + "song.mp3"));
        assertEquals(base + "song.mp3,", seen("DELETED", "FROM_URI"));
        // Once the track is deleted, the row's menu no longer has an entry in that group.
        assertNull(entry(a, 0, 19));
    }

    @Test
    public void cancelEntryStopsTheRunningDownload() throws Exception {
        gate = new CountDownLatch(1);
        Audio436494 a = launch("song.mp3");
        // Before any download the row's menu has no entry in that group.
        assertNull(entry(a, 0, 13));
        select(a, 0, 12);
        // The closed gate keeps the download in DOWNLOADING.
        waitFor(() -> status("song.mp3") == CacheItem.Status.DOWNLOADING);
        File file = new File(cache.get().getFilePath(base + "song.mp3"));
        select(a, 0, 13);
        // Opening the gate lets the server thread finish after the cancel.
        gate.countDown();
        waitFor(() -> status("song.mp3") == CacheItem.Status.CANCELLED);
        // The cancelled download leaves neither a file nor a cached flag.
        assertFalse(file.exists());
        assertFalse(cache.get().isCached(base + "song.mp3"));
    }

    @Test
    public void errorStatusAndHtmlEndInTheErrorBroadcastWithoutAFile() throws Exception {
        // missing.mp3 gets 404 and page.mp3 gets text/html from the server.
        Audio436494 a = launch("missing.mp3", "page.mp3");
        select(a, 0, 12);
        select(a, 1, 12);
        waitFor(() -> status("missing.mp3") == CacheItem.Status.ERROR && status("page.mp3") == CacheItem.Status.ERROR);
        // endsWith, since other ERROR broadcasts may come first; the two messages must come in the
        // order the rows were selected.
        assertTrue(seen("ERROR", "ERROR_MESSAGE").endsWith(",Download failed: 404 Not Found,Download refused: the server sent text/html,"));
        assertFalse(new File(cache.get().getFilePath(base + "missing.mp3")).exists());
        assertFalse(new File(cache.get().getFilePath(base + "page.mp3")).exists());
    }

    @Test
    public void oldScreenCacheFileIsMergedDeletedAndNotLookedForAgain() throws Exception {
        File old = app.getFileStreamPath("Audio436494_cache.dat");
        // An empty file in the cache directory, which the old map points the track at.
        File song = new File(AudioCacheMap.directory, "old.mp3");
        song.getParentFile().mkdirs();
        song.createNewFile();
        writeMap(old.getName(), cachedMap(base + "song.mp3", "old.mp3"));
        launch("song.mp3");
        // The old per-screen map is merged into the shared one and then deleted.
        waitFor(() -> !old.exists());
        assertTrue(cache.get().isCached(base + "song.mp3"));
        assertEquals(song.getPath(), cache.get().getFilePath(base + "song.mp3"));
        // Only intents started after the restart are checked: none may name the old file again.
        started.clear();
        c.pause().stop().restart().resume();
        drive();
        for (Intent i : started) {
            assertNotEquals(old.getName(), i.getStringExtra(P + "extra.FILENAME"));
        }
        // Destroying the cache service, then driving, leaves the merged map in audio_cache.dat.
        cache.destroy();
        drive();
        try (DataInputStream in = new DataInputStream(app.openFileInput("audio_cache.dat"))) {
            assertTrue(AudioCacheMap.read(in).isCached(base + "song.mp3"));
        }
    }

    @Test
    public void syncUnmarksACachedTrackWhoseFileWasRemovedWhenTheScreenComesBack() throws Exception {
        File kept = new File(AudioCacheMap.directory, "a.mp3");
        File removed = new File(AudioCacheMap.directory, "b.mp3");
        kept.getParentFile().mkdirs();
        kept.createNewFile();
        removed.createNewFile();
        // Both tracks start marked cached, each with its own file.
        writeMap("audio_cache.dat", cachedMap(base + "a.mp3", "a.mp3", base + "b.mp3", "b.mp3"));
        launch("a.mp3", "b.mp3");
        assertTrue(cache.get().isCached(base + "b.mp3"));
        c.pause().stop();
        // The file goes while the screen is stopped; on its return only b.mp3 loses its cached
        // flag.
        removed.delete();
        c.restart().resume();
        waitFor(() -> !cache.get().isCached(base + "b.mp3"));
        assertTrue(cache.get().isCached(base + "a.mp3"));
    }
}
