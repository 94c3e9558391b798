package com.pelmevex.music2018;

/**
 * The listener of a map that a LOADED broadcast brought in. It reaches the service through the
 * loader receiver.
 */
public class CacheLoadListener extends CacheChangeListener {

    /**
     * It uses the receiver's service and behaves exactly like CacheChangeListener.
     */
    public CacheLoadListener(AudioCacheService.AudioCacheLoaderReceiver receiver) { super(receiver.service); }
}
