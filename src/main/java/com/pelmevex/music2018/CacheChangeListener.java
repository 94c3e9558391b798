package com.pelmevex.music2018;

/**
 * Sends each status change of the service's cache out as a STATUS_CHANGE broadcast, and hands it
 * on to the listener that a bound client set on the service.
 */
public class CacheChangeListener implements CacheListener {

    final AudioCacheService service;

    public CacheChangeListener(AudioCacheService service) { super(); this.service = service; }

    @Override
    public void onStatusChanged(String file, DownloadStatus status) {

        // The broadcast goes out first, then the bound client's listener. That listener is null
        // when no client has set one.
        this.service.broadcastStatusChange(file, status);

        if(this.service.listener != null) {
            this.service.listener.onStatusChanged(file, status);
        }
    }
}
