package com.GalleRo.KillshotEminemSong;

final class Audio436494$16 implements ShoutcastInfoRequest.Listener {
    final Audio436494 outer;
    final AudioItem val$audioItem;

    Audio436494$16(Audio436494 audio436494, AudioItem audioItem) {
        this.outer = audio436494;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        Audio436494.access$3300(this.outer, this.val$audioItem, info);
    }

    @Override
    public final void onError(String stationUrl, int errorCode) {
        // Only error codes -3 and -1 record the station URL in lastFailedUrl. Other codes are
        // dropped silently.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastFailedUrl = stationUrl;
        }
    }
}
