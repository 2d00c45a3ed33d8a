package com.GalleRo.KillshotEminemSong;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a Shoutcast station's 7.html status page and parses it. */
final class ShoutcastInfoRequest extends TrackInfoTask<String, ShoutcastInfo> {
    /** The station could not be reached or its page not read. */
    static final int ERROR_UNREACHABLE = -1;
    /** The page is not a Shoutcast status line. */
    static final int ERROR_GARBAGE = -3;

    /** On a failure onError comes first, then onInfo with ShoutcastInfo.empty(). */
    interface Listener {
        void onInfo(ShoutcastInfo info);

        void onError(String stationUrl, int errorCode);
    }

    private final Listener listener;
    private String stationUrl;
    private int errorCode;

    ShoutcastInfoRequest(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        this.stationUrl = urls[0];
        StringBuilder page = new StringBuilder();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(AudioItem.normalizeUri(urls[0]) + "/7.html").openConnection();
            // A Shoutcast server sends its stream, not the page, to a client that is no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    page.append(line);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            this.errorCode = ERROR_UNREACHABLE;
            return null;
        }
        try {
            return ShoutcastInfo.parse(page.toString());
        } catch (IllegalArgumentException e) {
            this.errorCode = ERROR_GARBAGE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            this.listener.onError(this.stationUrl, this.errorCode);
            info = ShoutcastInfo.empty();
        }
        this.listener.onInfo(info);
    }
}
