package com.GalleRo.KillshotEminemSong;

final class Audio436494$18 implements Runnable {
    final Audio436494 outer;
    final AudioItem val$audioItem;

    Audio436494$18(Audio436494 audio436494, AudioItem audioItem) {
        this.outer = audio436494;
        this.val$audioItem = audioItem;
    }

    /**
     * Fallback path that shows dialog 2 with only title and description. Unlike the callback path,
     * access$5500 runs here before the fields are set and before showingTrackInfo becomes true.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio436494.access$5300(this.outer);
        Audio436494.access$5500(this.outer);
        this.outer.trackInfoTitle = this.val$audioItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$audioItem.description;
        Audio436494.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
