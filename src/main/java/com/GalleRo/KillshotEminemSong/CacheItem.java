package com.GalleRo.KillshotEminemSong;

/**
 * One track's entry in an AudioCacheMap: whether its file is in the cache, the file's name under
 * the cache directory, its download or playback status and its saved playback position.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public String fileName = "";
    public Status status = Status.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
