package com.pelmevex.music2018;

import android.os.Binder;

/**
 * The binder that AudioCacheService returns from onBind. A client in the same process takes the
 * service from it.
 */
public class ServiceBinder extends Binder {

    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) { super(); this.service = service; }

    public AudioCacheService getService() {
        // The service object itself is returned, which only works for a client in the same
        // process.
        return this.service;
    }
}
