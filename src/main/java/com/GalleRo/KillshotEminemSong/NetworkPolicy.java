package com.GalleRo.KillshotEminemSong;

/** Whether the audio cache may download (and change) cached files; the app sets no limit. */
final class NetworkPolicy {
    private NetworkPolicy() {
    }

    static boolean isDownloadAllowed() {
        return true;
    }
}
