package com.pelmevex.music2018;

/**
 * Told of each status that a CacheStore sets for a file.
 */
public interface CacheListener {

    /**
     * AudioCacheMap calls this on every setStatus, even when the status is unchanged.
     */
    void onStatusChanged(String file, DownloadStatus status);
}
