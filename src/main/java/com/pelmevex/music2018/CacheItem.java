package com.pelmevex.music2018;

/**
 * One cache entry: the local file of a remote URI, its download status and progress, and whether
 * the file is complete.
 */
public class CacheItem {

    /**
     * Package-private and mutable: the AudioCacheMap setters change these fields in place.
     */
    String filePath;
    DownloadStatus status;
    int progress;
    boolean completed;

    CacheItem(String filePath, DownloadStatus status, int progress, boolean completed) {
        this.filePath = filePath;
        this.status = status;
        this.progress = progress;
        this.completed = completed;
    }

    /**
     * Stands for no entry: an empty path, NONE, no progress and not completed.
     */
    public static CacheItem empty() {

        // A new object on each call, so a change to one empty item never reaches another.
        return new CacheItem("", DownloadStatus.NONE, 0, false);
    }
}
