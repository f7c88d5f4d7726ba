/*
 * Wraps a service object in a Binder, so a client in the same process can cast the IBinder and
 * call getService, as the test does.
 */
package com.melnolia.carsounds.carenginesound.ringtone;

import android.os.Binder;

/**
 * Hands a bound client the service itself, since both run in one process.
 */
public class LocalBinder<T> extends Binder
    {
    private final T service;

    public LocalBinder(T service)
        {
        this.service = service;
        }

    public T getService()
        {
        return service;
        }
    }
