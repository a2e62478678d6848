package com.evretec.airplane.sounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process; it gives them the service itself.
 *
 * @param <T> the service's class
 */
public class LocalBinder<T> extends Binder {
    /**
     * Weak, so a client that keeps the binder does not keep a destroyed service alive.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
