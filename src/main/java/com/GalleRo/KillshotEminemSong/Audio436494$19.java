package com.GalleRo.KillshotEminemSong;

import android.widget.Toast;

final class Audio436494$19 implements Runnable {
    final Audio436494 outer;

    Audio436494$19(Audio436494 audio436494) {
        this.outer = audio436494;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
