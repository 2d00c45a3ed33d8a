package com.GalleRo.KillshotEminemSong;

import java.util.HashMap;

/** Reads the tags of a stream through its address. */
final class StreamMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    StreamMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... uris) {
        // The form with headers is the one that takes a web address rather than a file path.
        return TrackInfo.read(retriever -> retriever.setDataSource(uris[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackInfo data) {
        this.callback.onTrackInfo(data);
    }
}
