package com.pelmevex.music2018;

/**
 * The audio cache: an entry for each remote URI, with its local file, status and progress.
 */
public interface CacheStore {

    /**
     * True only when the entry is marked completed, whatever its status.
     */
    boolean isCached(String file);

    boolean hasItem(String file);

    CacheItem getItem(String file);

    String getCacheDirPath();

    String getFilePath(String file);

    String getLocalName(String file);

    DownloadStatus getStatus(String file);

    /**
     * Gives a local path for a remote URI and does not create the file.
     */
    String generatePath(String from_file);

    void setListener(CacheListener cacheListener);

    void setProgress(String file, int progressValue);

    void updateProgress(String file, int progressValue, DownloadStatus downloadStatus);

    /**
     * The only setter that tells the listener.
     */
    void setStatus(String file, DownloadStatus newStatus);

    void setFilePath(String file, String path);

    void setCompleted(String file, boolean completed);
}
