package com.GalleRo.KillshotEminemSong;

import android.net.Uri;

/** Tests and texts of the links a web page screen follows. */
public class UriUtils {

    /** The scheme of links to the app's own screens. */
    static final String INTERNAL_SCHEME = "andromo";

    public static boolean isInternalUri(Uri uri) {
        return INTERNAL_SCHEME.equals(uri.getScheme());
    }

    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /** tel:NUMBER and tel://NUMBER both give tel:NUMBER. */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number, null);
    }

    /** The link as a reader sees it, with its escapes decoded. */
    public static String getDisplayText(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A web address shown without its http:// or https://. */
    public static String formatDisplayText(String text) {
        return text.replaceFirst("^https?://", "");
    }
}
