package com.GalleRo.KillshotEminemSong;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads values of the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the theme gives the attribute, or 0 when it gives none. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context wrapContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The colour of the attribute in the theme, or -1 when the theme has none. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, -1);
    }

    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, -1);
    }

    public static int getSecondaryTextColor(Context context, int defaultColor) {
        return getColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // A colour state list gives its default colour.
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }
}
