package com.brirator.nissaisyahINS;

import android.os.Binder;

/**
 * The Binder that a local service returns from onBind, handing its bound clients the service.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the same instance on every call.
     */
    public T getService() {
        return service;
    }
}
