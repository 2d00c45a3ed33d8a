/*
 * Exercises the playlist screen's track-info entry (menu group 6) over seven rows: two bundled
 * files, a stream, three Shoutcast stations whose status pages come from a local HTTP server, and
 * a file whose tags cannot be read. Tags come from Robolectric's metadata retriever shadow, keyed
 * by URL or, for bundled files, by the asset's offset through a descriptor transform. info starts
 * a fetch and polls until the screen's trackInfoTask clears, then hands back the latest dialog for
 * text to read. The server counts fetches per path, can be held on a latch, and serves page as the
 * station status.
 */
package com.GalleRo.KillshotEminemSong;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info from the row's context menu: file and stream tags, Shoutcast status, failures. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    static final String DIR = "Audio436494/playlist_852215_647135_436494";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Requests seen per path, updated from the server thread, hence the concurrent map.
     */
    final Map<String, Integer> fetches = new ConcurrentHashMap<>();
    /**
     * Comma-separated station status served inside the HTML for /ok paths; read by the server
     * thread, so volatile.
     */
    volatile String page = "3,1,5,10,2,128,Song X";
    /**
     * When set, every request waits on it before answering, which keeps a fetch in flight.
     */
    volatile CountDownLatch hold;
    HttpServer server;
    String host;
    ActivityController<Audio436494> c;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.setupService(AudioService.class).onBind(null));
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cache), cache,
                Robolectric.setupService(AudioCacheService.class).onBind(null));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Counted before any wait, so a held request already shows in fetches.
            fetches.merge(path, 1, Integer::sum);
            try {
                if (hold != null) {
                    hold.await();
                }
            } catch (InterruptedException ignored) {
            }
            // Only /ok paths get the HTML page; any other path gets a body that is not one, and
            // /gone also answers 404.
            byte[] body = (path.startsWith("/ok") ? "<html><body>" + page + "</body></html>" : "garbage").getBytes("UTF-8");
            ex.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        // Rows: 0 Tone A, 1 Tone C, 2 stream, 3 station at /ok/, 4 station serving garbage, 5
        // station answering 404, 6 missing.wav.
        String items = item("tone_a.wav", "Tone A", "FILE") + "," + item("tone_c.wav", "Tone C", "FILE") + ","
                + item(host + "/song.mp3", "Stream", "STREAM") + "," + item(host + "/ok/", "Station", "SHOUTCAST") + ","
                + item(host + "/bad", "Bad", "SHOUTCAST") + "," + item(host + "/gone", "Gone", "SHOUTCAST") + ","
                + item("missing.wav", "Missing", "FILE");
        try (FileOutputStream out = app.openFileOutput("Audio436494_playlist.json", 0)) {
            out.write(("{\"folder\":\"" + DIR + "\",\"timestamp\":" + System.currentTimeMillis()
                    + ",\"items\":[" + items + "]}").getBytes("UTF-8"));
        }
        ListView list = (ListView) ((ViewGroup) Robolectric.setupActivity(MainActivity.class)
                .findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 0, 0);
        // The controller is kept so tests can recreate the screen.
        c = Robolectric.buildActivity(Audio436494.class, shadowOf(app).getNextStartedActivity()).setup();
        runPlaylistManager();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static String item(String uri, String title, String type) {
        return "{\"uri\":\"" + uri + "\",\"title\":\"" + title + "\",\"description\":\"About " + title
                + "\",\"type\":\"" + type + "\"}";
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the intents the screen sent to the playlist manager, as its worker thread would. */
    void runPlaylistManager() {
        idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(Audio436494_PlaylistManager.class.getName())) {
                // Intents for other services met in the queue are dropped.
                Robolectric.buildService(Audio436494_PlaylistManager.class, i).create().get().onHandleIntent(i);
                idle();
            }
        }
    }

    /**
     * Picks the row's track-info entry and waits for the fetch to end; gives the latest dialog.
     * Robolectric prepares a managed dialog only when it creates it and its removeDialog dismisses
     * nothing, so the info dialog is dropped first and a closed progress dialog is one no longer kept.
     */
    Dialog info(int row) throws InterruptedException {
        Audio436494 a = c.get();
        // Dialog 2 is the info dialog; removing it makes the next showDialog(2) build it afresh
        // with this row's data.
        a.removeDialog(2);
        assertTrue(a.onContextItemSelected(new RoboMenu(app).add(6, row, 0, "Track info")));
        // Polls at most 500 times 10 ms, about five seconds, while the task is set, idling so its
        // main-thread completion runs and clears it.
        for (int i = 0; i < 500 && a.trackInfoTask != null; i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a section, or null while the section is hidden. */
    static String text(Dialog d, int id) {
        TextView view = d.findViewById(id);
        // GONE and INVISIBLE both count as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void bundledTrackShowsItsTagsAndAnUntaggedOneTitleAndDescriptionOnly() throws Exception {
        // Files opened by descriptor are keyed as "asset@" plus their offset, so metadata can be
        // registered for one asset packed among the others.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The start offset of tone_a.wav gives the key the retriever will look up for that row.
        String key = "asset@" + app.getAssets().openFd(DIR + "/tone_a.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_YEAR, "2001");
        Dialog d = info(0);
        assertTrue(d.isShowing());
        assertEquals("Tone A", text(d, R.id.title_text));
        assertEquals("Ann", text(d, R.id.artist_text));
        assertEquals("Tones", text(d, R.id.album_text));
        assertEquals("2001", text(d, R.id.year_text));
        assertNull(text(d, R.id.shoutcast_text));
        assertEquals("About Tone A", text(d, R.id.description_text));

        // Tone C has no metadata registered, so only title and description show.
        d = info(1);
        assertEquals("Tone C", text(d, R.id.title_text));
        assertNull(text(d, R.id.artist_text));
        assertNull(text(d, R.id.album_text));
        assertNull(text(d, R.id.year_text));
        assertEquals("About Tone C", text(d, R.id.description_text));
    }

    @Test
    public void streamTagsAreReadThroughItsAddress() throws Exception {
        // Streams are read by address, so the metadata is keyed by the full URL.
        ShadowMediaMetadataRetriever.addMetadata(host + "/song.mp3", METADATA_KEY_ARTIST, "Bob");
        ShadowMediaMetadataRetriever.addMetadata(host + "/song.mp3", METADATA_KEY_YEAR, "1999");
        Dialog d = info(2);
        assertEquals("Stream", text(d, R.id.title_text));
        assertEquals("Bob", text(d, R.id.artist_text));
        assertNull(text(d, R.id.album_text));
        assertEquals("1999", text(d, R.id.year_text));
        assertEquals("About Stream", text(d, R.id.description_text));
    }

    @Test
    public void stationShowsItsSongAndStatusFromItsPage() throws Exception {
        Dialog d = info(3);
        // page "3,1,5,10,2,128,Song X" reads as listeners 3, status 1 (Online), peak 5, max 10,
        // unique 2, bitrate 128, then the song, joined to the title after a blank line.
        assertEquals("Station\n\nSong X", text(d, R.id.title_text));
        assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMax listeners: 10\nBitrate: 128 kbps",
                text(d, R.id.shoutcast_text));
        assertEquals("About Station", text(d, R.id.description_text));
        // The song keeps its commas, so it is all that follows the sixth field; status 0 reads
        // Offline.
        page = "0,0,7,10,0,64,A, B & C";
        d = info(3);
        assertEquals("Station\n\nA, B & C", text(d, R.id.title_text));
        assertEquals("Offline\nListeners: 0 (0 unique)\nPeak listeners: 7\nMax listeners: 10\nBitrate: 64 kbps",
                text(d, R.id.shoutcast_text));
        // The page at /ok/7.html is fetched on every request, so a good station's status is never
        // reused.
        assertEquals(2, (int) fetches.get("/ok/7.html"));
    }

    @Test
    public void failedStationIsRememberedAndNotFetchedAgain() throws Exception {
        for (int row : new int[] {4, 5}) {
            // The station address gets "/7.html", with the slash added only when missing: host/bad
            // becomes /bad/7.html, host/ok/ becomes /ok/7.html.
            String path = row == 4 ? "/bad/7.html" : "/gone/7.html";
            for (int ask = 0; ask < 2; ask++) {
                Dialog d = info(row);
                assertTrue(d.isShowing());
                assertEquals(row == 4 ? "Bad" : "Gone", text(d, R.id.title_text));
                assertNull(text(d, R.id.shoutcast_text));
                // The second request reuses the remembered failure and fetches nothing.
                assertEquals(1, (int) fetches.get(path));
            }
            // The screen keeps the base address of the last station that failed.
            assertEquals(host + path.replace("/7.html", ""), c.get().lastFailedHtml);
        }
    }

    @Test
    public void unreadableTrackClosesTheProgressWithTheFailureToast() throws Exception {
        // No info dialog is built, so the latest dialog is the progress one, and dialog 3, the
        // progress, is no longer kept.
        assertTrue(info(6) instanceof ProgressDialog);
        assertNull(shadowOf(c.get()).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The pending request is cleared after the failure.
        assertNull(c.get().pendingTrackInfo);
    }

    @Test
    public void progressRestoredBeforeThePlaylistLoadsEndsInTheFailureToast() throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks the worker reading tone_a's tags until the screen has been recreated.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
            return "asset@" + offset;
        });
        c.get().onContextItemSelected(new RoboMenu(app).add(6, 0, 0, "Track info"));
        // The new screen has the progress dialog to restore while its playlist is not loaded yet.
        c.recreate();
        busy.countDown();
        // The framework prepares the saved progress dialog again, here before the playlist is loaded.
        c.get().showDialog(3);
        idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(c.get()).getDialogById(3));
    }

    @Test
    public void cancelStopsTheFetchAndTheInfoDialogSurvivesRecreation() throws Exception {
        // Holds the station fetch so it is still running when the progress is cancelled.
        hold = new CountDownLatch(1);
        Audio436494 a = c.get();
        a.onContextItemSelected(new RoboMenu(app).add(6, 3, 0, "Track info"));
        Dialog progress = ShadowDialog.getLatestDialog();
        TrackInfoTask task = a.trackInfoTask;
        // Cancelling the progress dialog must cancel the task.
        progress.cancel();
        idle();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        hold.countDown();
        hold = null;
        // Once released the fetch completes; the sleep and idle give any result time to land, and
        // no info dialog may follow.
        Thread.sleep(200);
        idle();
        assertSame(progress, ShadowDialog.getLatestDialog());

        // A finished info for row 0 is what recreation must keep.
        info(0);
        c.recreate();
        // The framework shows the saved managed dialog again; Robolectric leaves that to the test.
        c.get().showDialog(2);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Tone A", text(d, R.id.title_text));
        assertEquals("About Tone A", text(d, R.id.description_text));
    }
}
