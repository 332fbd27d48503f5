/*
 * Lets a bound client in the same process reach the service object directly.
 */
package com.quavalin.blckpnklyric;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands its service to a client in the same process. The reference is weak,
 * so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check the result.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
