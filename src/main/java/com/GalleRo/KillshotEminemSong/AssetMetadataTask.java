/*
 * Reads the tags of a bundled track in doInBackground and hands the resulting TrackInfo to the
 * callback in onPostExecute. Only the first descriptor passed to execute is used.
 */
package com.GalleRo.KillshotEminemSong;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of a bundled track from its opened asset, which it closes after. */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... files) {
        try {
            // The start offset and length limit the retriever to this track's bytes inside the
            // asset file, which can hold more than the track.
            return TrackInfo.read(retriever -> retriever.setDataSource(files[0].getFileDescriptor(),
                    files[0].getStartOffset(), files[0].getLength()));
        } finally {
            try {
                files[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo data) {
        this.callback.onTrackInfo(data);
    }
}
