package com.pelmevex.music2018;

/**
 * State of one cache entry. The name goes out as the STATUS extra of a STATUS_CHANGE broadcast.
 */
public enum DownloadStatus {
    /**
     * Names go into the cache file and the parcel by name(). Renaming a constant makes valueOf
     * fail on saved data, so the load ends in ERROR.
     */
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
