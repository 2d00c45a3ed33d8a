/*
 * Reads the stored player type from the app's private preferences file; STREAM when nothing is
 * stored.
 */
package com.GalleRo.KillshotEminemSong;

import android.content.Context;
import android.content.SharedPreferences;

/** The player settings stored for the app. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.GalleRo.KillshotEminemSong.PodcastPreferences", 0);
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(preferences.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
