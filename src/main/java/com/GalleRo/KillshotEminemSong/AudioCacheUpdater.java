/*
 * Records one finished download in a cache map file and rewrites that file. The map comes from
 * AudioCacheService when one is registered under the file name; otherwise it is read from the
 * file, or started empty when there is no file. The key gets the file's name, the cached mark and
 * DOWNLOADED. The file is then rewritten and a local broadcast ending in SAVED, CANCELLED or ERROR
 * is sent, carrying every extra of the request.
 */
package com.GalleRo.KillshotEminemSong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * Marks a finished download (KEY, downloaded to PATH) as cached in the map of the cache file
 * AUDIO_CACHE_FILENAME, which need not be the service's current one, and writes that file. It
 * reports SAVED, CANCELLED or ERROR with all the extras it was given. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.SampleDev.KillshotEminemSong.";
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service stays in the foreground on the audio_cache channel while the file is read
        // and written.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (fileName != null && fileName.length() > 0 && key != null && path != null) {
            try {
                // The registered map is changed in place, so the in-memory cache sees the download
                // at once and later saves keep it.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
                if (cacheMap == null) {
                    try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                        cacheMap = AudioCacheMap.read(in);
                    } catch (FileNotFoundException e) {
                        // With no file yet, a new empty map without a delete callback is started,
                        // so the first download creates the file.
                        cacheMap = new AudioCacheMap(null);
                    }
                }
                // Only the file name is kept: a path ending in "/cache/1a2b_song.mp3" is stored as
                // "1a2b_song.mp3", and getFilePath later joins it with the cache directory.
                cacheMap.setPath(key, new File(path).getName());
                // setCached and setStatus both reach the map's status callback if it has one. A
                // map just read from the file has none.
                cacheMap.setCached(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                // The whole map is written back, replacing the file. If this write throws, the
                // result stays ERROR.
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
                    cacheMap.write(out);
                }
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so a receiver can match the key, path and file
        // name it asked about.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // The flag is checked only before any work, so an intent handled after this reports
        // CANCELLED.
        cancelled = true;
        super.onDestroy();
    }
}
