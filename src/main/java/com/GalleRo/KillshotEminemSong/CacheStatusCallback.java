package com.GalleRo.KillshotEminemSong;

/** Told of every status set on an AudioCacheMap entry. */
public interface CacheStatusCallback {
    void onStatusChanged(String key, CacheItem.Status status);
}
