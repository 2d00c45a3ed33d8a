package com.GalleRo.KillshotEminemSong;

import android.content.Context;

/** The theme's accent colour, and the label that stands for the app where no track is named. */
public final class AccentColors {
    private AccentColors() {
    }

    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /** The app's name. The accent colour does not change the text. */
    public static String getDefaultLabel(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
