package com.albetro.RingtoneMobileLegendManiac;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the pages by the app's bound services; the weak reference does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
