package com.GalleRo.KillshotEminemSong;

/** Marks a party that follows the audio cache's status (AudioCacheService is one). */
public interface CacheStatusListener {
}
