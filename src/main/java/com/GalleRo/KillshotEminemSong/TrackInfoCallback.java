package com.GalleRo.KillshotEminemSong;

/** Hears the tags a metadata task read: null when the track could not be read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo data);
}
