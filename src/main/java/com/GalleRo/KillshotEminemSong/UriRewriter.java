package com.GalleRo.KillshotEminemSong;

import android.net.Uri;

/** Turns the links a web page screen follows into the ones it hands on. */
public class UriRewriter {

    /** What the number asks of a link is not known, so the link is handed on as it is. */
    public static Uri rewrite(Uri uri, int mode) {
        return uri;
    }

    /**
     * The web address of a link that has a host, for example foo://example.com/a gives
     * http://example.com/a; a link without one has none and throws IllegalArgumentException.
     */
    public static Uri toWebUri(Uri uri) {
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("No web address for " + uri);
        }
        return Uri.parse("http:" + uri.getEncodedSchemeSpecificPart());
    }
}
