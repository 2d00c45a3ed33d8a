package com.GalleRo.KillshotEminemSong;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.function.Consumer;

/** A track's artist, album and year tags; each is null when the file has no such tag. */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    private TrackInfo(MediaMetadataRetriever retriever) {
        this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * Reads the tags through the device's tag reader, which setSource hands the track to, then
     * releases the reader. Null when the reader cannot read the track.
     */
    static TrackInfo read(Consumer<MediaMetadataRetriever> setSource) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource.accept(retriever);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
