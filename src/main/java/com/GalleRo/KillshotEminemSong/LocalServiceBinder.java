package com.GalleRo.KillshotEminemSong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's own services, for clients in the same process. It holds the service weakly,
 * so a client that keeps the binder does not keep a destroyed service alive.
 */
public class LocalServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalServiceBinder(S service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
