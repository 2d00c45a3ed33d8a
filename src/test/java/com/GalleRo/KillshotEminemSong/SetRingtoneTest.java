/*
 * Drives the playlist screen's set-as-sound entries under Robolectric, from the context menu to
 * the saved default. setUp writes a four-row playlist served partly by a local HTTP server, opens
 * the screen from the main list and runs the playlist manager's intents by hand. Each test picks
 * an entry with select, and runService then runs the intent the screen started. Results are read
 * from the default sound settings, the media row behind each default and the local broadcasts
 * gathered in broadcasts. Storage permission is granted and storage mounted by default; the
 * refusal tests take these away.
 */
package com.GalleRo.KillshotEminemSong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound from the row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Folder of the bundled tracks in the assets; written into the playlist and used by asset() to
     * read tone_a.wav.
     */
    static final String DIR = "Audio436494/playlist_852215_647135_436494";
    static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action suffixes of the local broadcasts in arrival order, e.g. "RINGTONE_SET" or "ERROR".
     */
    final List<String> broadcasts = new ArrayList<>();
    HttpServer server;
    Audio436494 screen;

    @Before
    public void setUp() throws Exception {
        // Binding either service hands back its real binder, so the screen's bindService calls
        // connect without the framework starting anything.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.setupService(AudioService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), Robolectric.setupService(AudioCacheService.class).onBind(null));
        // Port 0 lets the OS pick a free port; the host string is built from the address actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "STREAMBYTES".getBytes("UTF-8");
            // Only /song.mp3 answers 200 with the body; any other path gets 404 and, with length
            // -1, no body, which is what makes row 2 (gone.mp3) fail.
            boolean ok = ex.getRequestURI().getPath().equals("/song.mp3");
            ex.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(ok ? body : new byte[0]);
            }
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        try (FileOutputStream out = app.openFileOutput("Audio436494_playlist.json", 0)) {
            // Rows in order: 0 bundled file, 1 stream that downloads, 2 stream that answers 404, 3
            // Shoutcast station; menu item ids are these row numbers.
            out.write(("{\"folder\":\"" + DIR + "\",\"timestamp\":" + System.currentTimeMillis() + ",\"items\":["
                    + item("tone_a.wav", "FILE") + "," + item(host + "/song.mp3", "STREAM") + ","
                    + item(host + "/gone.mp3", "STREAM") + "," + item(host + "/", "SHOUTCAST") + "]}").getBytes("UTF-8"));
        }
        ListView list = (ListView) ((ViewGroup) Robolectric.setupActivity(MainActivity.class)
                .findViewById(android.R.id.content)).getChildAt(0);
        // Position 0 of the main list starts the playlist screen, whose intent is then taken from
        // the started-activity queue.
        list.performItemClick(null, 0, 0);
        screen = Robolectric.buildActivity(Audio436494.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Each started playlist-manager intent is run on the test thread, then the main looper
        // idles so replies posted to the screen arrive before the next one.
        for (Intent i; (i = started(Audio436494_PlaylistManager.class)) != null; ) {
            Robolectric.buildService(Audio436494_PlaylistManager.class, i).create().get().onHandleIntent(i);
            idle();
        }
        IntentFilter filter = new IntentFilter("com.appmaker.KillshotEminemSong.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.appmaker.KillshotEminemSong.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stripping the shared prefix leaves the short action name the tests compare.
                broadcasts.add(intent.getAction().replace("com.appmaker.KillshotEminemSong.SetRingtoneService.", ""));
            }
        }, filter);
        // Defaults for the success path: the storage permission is held and storage is mounted.
        shadowOf(app).grantPermissions(STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Frees the port; each test starts its own server.
        server.stop(0);
    }

    /**
     * The uri is placed in the JSON unescaped, so it must hold no quote; every item gets the title
     * "T".
     */
    static String item(String uri, String type) {
        return "{\"uri\":\"" + uri + "\",\"title\":\"T\",\"type\":\"" + type + "\"}";
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains the started-service queue until an intent for the given class turns up; intents for
     * other services met on the way are dropped, and null means none was started since the last
     * call.
     */
    Intent started(Class<?> service) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) {
                return i;
            }
        }
        return null;
    }

    /**
     * The group picks the sound type (1 ringtone, 2 notification, 3 alarm in these tests) and the
     * item id is the row; the screen must report the item as handled.
     */
    void select(int group, int row) {
        assertTrue(screen.onContextItemSelected(new RoboMenu(app).add(group, row, 0, "Set")));
        idle();
    }

    /** Runs the intent the screen sent to SetRingtoneService, as its worker thread would. */
    void runService() {
        Intent i = started(SetRingtoneService.class);
        // create, onHandleIntent and destroy run in the order the framework would use; idling
        // afterwards delivers the local broadcasts to the receiver.
        ServiceController<SetRingtoneService> c = Robolectric.buildService(SetRingtoneService.class, i).create();
        c.get().onHandleIntent(i);
        c.destroy();
        idle();
    }

    /** The type's default sound is a new media row flagged for it, whose file in the type's folder holds these bytes. */
    void assertDefault(int type, String flag, String dir, byte[] bytes) throws Exception {
        // Reads the type's default from system settings, then looks up that media row for its type
        // flag and file path.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor c = app.getContentResolver().query(uri, new String[] { flag, MediaStore.MediaColumns.DATA }, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
            // The path is the assertion message, so a failure shows where the file went.
            assertTrue(c.getString(1), c.getString(1).contains("/" + dir + "/"));
            assertArrayEquals(bytes, Files.readAllBytes(new File(c.getString(1)).toPath()));
        }
    }

    void writeSettings(int mode) {
        // MODE_ERRORED makes the app-op refuse writes to system settings; MODE_ALLOWED permits
        // them.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    byte[] asset() throws Exception {
        try (InputStream in = app.getAssets().open(DIR + "/tone_a.wav")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void eachEntrySetsTheBundledTrackAsDefaultSoundOfItsType() throws Exception {
        String[] flags = { "is_ringtone", "is_notification", "is_alarm" }, dirs = { "Ringtones", "Notifications", "Alarms" };
        for (int group = 1; group <= 3; group++) {
            select(group, 0);
            runService();
            // RingtoneManager's types are 1 ringtone, 2 notification and 4 alarm, so group 3 maps
            // to 4; e.g. group 3 checks is_alarm under Alarms.
            assertDefault(group == 3 ? 4 : group, flags[group - 1], dirs[group - 1], asset());
        }
        // Each of the three sets sends exactly one success broadcast.
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", broadcasts.toString());
    }

    @Test
    public void streamIsFetchedFromItsAddress() throws Exception {
        // Row 1 is the stream at /song.mp3, so its saved file must hold the served bytes rather
        // than the bundled asset.
        select(2, 1);
        runService();
        assertDefault(2, "is_notification", "Notifications", "STREAMBYTES".getBytes("UTF-8"));
    }

    @Test
    public void withoutWriteSettingsTheSettingsPageIsOfferedAndTheReturnFinishes() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        select(2, 0);
        // Without the app-op the screen asks first and starts nothing.
        assertNull(started(SetRingtoneService.class));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        idle();
        // Pressing the positive button (-1) opened the system write-settings page for this
        // package, for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result code passed is 0 (RESULT_CANCELED); with the app-op now allowed, the pending
        // set still goes ahead.
        shadowOf(screen).receiveResult(settings, 0, null);
        runService();
        assertDefault(2, "is_notification", "Notifications", asset());
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        shadowOf(app).denyPermissions(STORAGE);
        select(3, 0);
        // The screen asks for storage with request code 3; the reply -1 (PERMISSION_DENIED) must
        // end the attempt.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[] { STORAGE }, new int[] { -1 });
        assertNull(started(SetRingtoneService.class));
    }

    @Test
    public void liveStreamRingtoneWithoutTelephonyAndMissingStorageAreRefused() {
        // Row 3 is the Shoutcast station, refused as notification sound before any other check.
        select(2, 3);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        // With no phone radio, a ringtone set is refused with the unable_to_set_ringtone_on_wifi
        // message.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // Removed storage refuses the alarm even though the permission is held.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(3, 0);
        assertEquals("No storage is mounted to save the alarm sound", ShadowToast.getTextOfLatestToast());
        // None of the three refusals started the service.
        assertNull(started(SetRingtoneService.class));
    }

    @Test
    public void trackThatCannotBeCopiedEndsInErrorAndNoDefaultChanges() {
        select(1, 0);
        runService();
        // A first good set gives a baseline default to compare against.
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, 1);
        // Row 2 answers 404, so its copy fails: the error broadcast follows the earlier success
        // and the ringtone default stays as it was.
        select(1, 2);
        runService();
        assertEquals("[RINGTONE_SET, ERROR]", broadcasts.toString());
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, 1));
    }
}
