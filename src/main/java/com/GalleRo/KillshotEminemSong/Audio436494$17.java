package com.GalleRo.KillshotEminemSong;

final class Audio436494$17 implements TrackInfoCallback {
    final Audio436494 outer;
    final AudioItem val$audioItem;

    Audio436494$17(Audio436494 audio436494, AudioItem audioItem) {
        this.outer = audio436494;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo data) {
        this.outer.removeDialog(3);
        Audio436494.access$5300(this.outer);
        this.outer.trackInfoTitle = this.val$audioItem.title;
        // Null data still opens dialog 2. Artist, album and year are blanked so values from an
        // earlier track don't carry over.
        if (data != null) {
            this.outer.trackInfoArtist = data.artist;
            this.outer.trackInfoAlbum = data.album;
            this.outer.trackInfoYear = data.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // This path always clears the Shoutcast field.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$audioItem.description;
        Audio436494.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio436494.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
