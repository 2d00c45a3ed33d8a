/*
 * Treats two nulls as equal; otherwise it uses the first argument's equals.
 */
package com.GalleRo.KillshotEminemSong;

/** Null-safe equality. */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
