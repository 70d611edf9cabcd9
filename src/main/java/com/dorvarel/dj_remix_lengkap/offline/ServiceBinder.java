/*
 * A client reads the service through serviceRef.get(), which returns null once the service has
 * been collected, so every use must check for null.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service itself; weak, so a client that outlives the
 * service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
