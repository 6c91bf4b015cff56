package com.qualevan.liriklaguostikatancinta.donate;

import android.os.Binder;

/** A binder that hands a service running in this process to the clients bound to it. */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the very object it was built with.
     */
    public T getService() {
        return service;
    }
}
