package com.GalleRo.KillshotEminemSong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound from the row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    static final String DIR = "Audio436494/playlist_852215_647135_436494";
    static final String SETTINGS = "android.permission.WRITE_SETTINGS", STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> broadcasts = new ArrayList<>();
    HttpServer server;
    Audio436494 screen;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.setupService(AudioService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), Robolectric.setupService(AudioCacheService.class).onBind(null));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "STREAMBYTES".getBytes("UTF-8");
            boolean ok = ex.getRequestURI().getPath().equals("/song.mp3");
            ex.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(ok ? body : new byte[0]);
            }
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        try (FileOutputStream out = app.openFileOutput("Audio436494_playlist.json", 0)) {
            out.write(("{\"folder\":\"" + DIR + "\",\"timestamp\":" + System.currentTimeMillis() + ",\"items\":["
                    + item("tone_a.wav", "FILE") + "," + item(host + "/song.mp3", "STREAM") + ","
                    + item(host + "/gone.mp3", "STREAM") + "," + item(host + "/", "SHOUTCAST") + "]}").getBytes("UTF-8"));
        }
        ListView list = (ListView) ((ViewGroup) Robolectric.setupActivity(MainActivity.class)
                .findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 0, 0);
        screen = Robolectric.buildActivity(Audio436494.class, shadowOf(app).getNextStartedActivity()).setup().get();
        for (Intent i; (i = started(Audio436494_PlaylistManager.class)) != null; ) {
            Robolectric.buildService(Audio436494_PlaylistManager.class, i).create().get().onHandleIntent(i);
            idle();
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replace("com.appmaker.KillshotEminemSong.SetRingtoneService.", ""));
            }
        }, filter());
        shadowOf(app).grantPermissions(SETTINGS, STORAGE);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static String item(String uri, String type) {
        return "{\"uri\":\"" + uri + "\",\"title\":\"T\",\"type\":\"" + type + "\"}";
    }

    static IntentFilter filter() {
        IntentFilter filter = new IntentFilter("com.appmaker.KillshotEminemSong.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.appmaker.KillshotEminemSong.SetRingtoneService.ERROR");
        return filter;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent started(Class<?> service) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) {
                return i;
            }
        }
        return null;
    }

    void select(int group, int row) {
        assertTrue(screen.onContextItemSelected(new RoboMenu(app).add(group, row, 0, "Set")));
        idle();
    }

    /** Runs the intent the screen sent to SetRingtoneService, as its worker thread would. */
    void runService() {
        Intent i = started(SetRingtoneService.class);
        ServiceController<SetRingtoneService> c = Robolectric.buildService(SetRingtoneService.class, i).create();
        c.get().onHandleIntent(i);
        c.destroy();
        idle();
    }

    /** The default sound of the type is the media store row just added, whose file holds these bytes. */
    void assertDefault(int type, String flag, byte[] bytes) throws Exception {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertEquals(insert.getUri().toString(), uri.toString().substring(0, uri.toString().lastIndexOf('/')));
        assertTrue(insert.getContentValues().getAsBoolean(flag));
        assertArrayEquals(bytes, Files.readAllBytes(new File(insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA)).toPath()));
    }

    byte[] asset() throws Exception {
        try (InputStream in = app.getAssets().open(DIR + "/tone_a.wav")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void eachEntrySetsTheBundledTrackAsDefaultSoundOfItsType() throws Exception {
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, null, MediaStore.Audio.AudioColumns.IS_ALARM };
        for (int group = 1; group <= 3; group++) {
            int type = group == 3 ? 4 : group;
            select(group, 0);
            runService();
            assertDefault(type, flags[type - 1], asset());
        }
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", broadcasts.toString());
    }

    @Test
    public void streamIsFetchedFromItsAddress() throws Exception {
        select(2, 1);
        runService();
        assertDefault(2, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "STREAMBYTES".getBytes("UTF-8"));
    }

    @Test
    public void withoutWriteSettingsTheSettingsPageIsOfferedAndTheReturnFinishes() throws Exception {
        shadowOf(app).denyPermissions(SETTINGS);
        select(2, 0);
        assertNull(started(SetRingtoneService.class));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        shadowOf(app).grantPermissions(SETTINGS);
        shadowOf(screen).receiveResult(settings, 0, null);
        runService();
        assertDefault(2, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, asset());
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        shadowOf(app).denyPermissions(STORAGE);
        select(3, 0);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[] { STORAGE }, new int[] { -1 });
        assertNull(started(SetRingtoneService.class));
    }

    @Test
    public void liveStreamRingtoneWithoutTelephonyAndMissingStorageAreRefused() {
        select(2, 3);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(3, 0);
        assertEquals("No storage is mounted to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(started(SetRingtoneService.class));
    }

    @Test
    public void trackThatCannotBeCopiedEndsInErrorAndNoDefaultChanges() {
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, 1);
        select(1, 2);
        runService();
        assertEquals("[ERROR]", broadcasts.toString());
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, 1));
    }
}
