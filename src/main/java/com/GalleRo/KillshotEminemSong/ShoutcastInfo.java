package com.GalleRo.KillshotEminemSong;

import android.text.Html;

/** A Shoutcast station's status as its 7.html page tells it. */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new String[] { "0", "0", "0", "0", "0", "0", "" });

    final int currentListeners;
    /** 0 when the station is offline. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    private ShoutcastInfo(String[] fields) {
        this.currentListeners = Integer.parseInt(fields[0].trim());
        this.status = Integer.parseInt(fields[1].trim());
        this.peakListeners = Integer.parseInt(fields[2].trim());
        this.maxListeners = Integer.parseInt(fields[3].trim());
        this.uniqueListeners = Integer.parseInt(fields[4].trim());
        this.bitrate = Integer.parseInt(fields[5].trim());
        this.songTitle = fields[6].trim();
    }

    /** The one value that stands for no status. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return this.songTitle;
    }

    /**
     * Parses the page: its text is current listeners, status, peak listeners, max listeners,
     * unique listeners, bitrate and song title, split by commas (the title may hold more).
     * Throws IllegalArgumentException on any other text.
     */
    static ShoutcastInfo parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a Shoutcast status line: " + page);
        }
        return new ShoutcastInfo(fields);
    }
}
