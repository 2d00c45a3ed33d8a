/*
 * Saves the audio cache map that AudioCacheService holds under a file name to the app's private
 * file of that name. The result goes out as a local broadcast whose action ends in SAVED,
 * CANCELLED or ERROR. The map is looked up only when the intent is handled, so it has to be
 * registered with the service before this one runs.
 */
package com.GalleRo.KillshotEminemSong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;

/**
 * Writes the audio cache map registered under FILENAME to that file in the app's files, then
 * reports SAVED, CANCELLED or ERROR with the file name. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.SampleDev.KillshotEminemSong.";
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service runs in the foreground, with a sync icon on the audio_cache channel, while
        // it writes.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // When the service has no map under this name, the result stays ERROR and no file is
        // opened.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (cacheMap != null) {
            // MODE_PRIVATE without append replaces the whole file, and try-with-resources closes
            // the stream. Any exception leaves the result at ERROR.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
                cacheMap.write(out);
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // The flag is checked only before writing, so an intent handled after destruction has
        // begun reports CANCELLED and writes nothing.
        cancelled = true;
        super.onDestroy();
    }
}
