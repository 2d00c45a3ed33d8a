package com.GalleRo.KillshotEminemSong;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ from each other, so PendingIntents are not shared. */
public final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
