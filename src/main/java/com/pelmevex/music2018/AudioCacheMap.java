/*
 * Holds the cache state that the services read and change, keyed by the remote URI string. Getters
 * never add entries, so asking about an unknown URI leaves the map as it was, while each setter of
 * an entry field goes through entry() and adds one. Only setStatus reaches the listener; progress,
 * path and completion change silently. The parcel form carries the entries but not the listener,
 * so a map rebuilt by CREATOR reports to no one until setListener is called on it.
 */
package com.pelmevex.music2018;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The in-memory CacheStore: a map from a remote URI to its CacheItem. A setter on a URI that has
 * no entry creates the entry; a missing entry reads as CacheItem.empty(). It travels between the
 * services as a parcel.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the URI string exactly as callers pass it, so two spellings of one address are two
     * entries; package-visible so the loader, saver and parcel code can fill and walk it directly.
     */
    final Map<String, CacheItem> items = new HashMap<>();

    private CacheListener listener;

    public AudioCacheMap() { super(); }

    // --- MEMBER METHODS --------------------------------------------------------------

    private CacheItem entry(String file) {

        // Returns the stored item so the setters change it in place; a missing one is made from
        // CacheItem.empty() and stored first, so setting only the progress of a new URI leaves it
        // with an empty path, NONE and not completed.
        CacheItem item = this.items.get(file);

        if(item == null) {
            item = CacheItem.empty();
            this.items.put(file, item);
        }

        return item;
    }

    private void notifyListener(String file, DownloadStatus status) {

        if(this.listener != null) { this.listener.onStatusChanged(file, status); }
    }

    // --- GETTERS ---------------------------------------------------------------------

    @Override
    public boolean isCached(String file) {

        return this.getItem(file).completed;
    }

    @Override
    public boolean hasItem(String file) {

        return this.items.containsKey(file);
    }

    @Override
    public CacheItem getItem(String file) {

        // For a missing URI the empty item is a new object that is not stored, so writing to its
        // fields changes nothing in the map.
        return this.hasItem(file) ? this.items.get(file) : CacheItem.empty();
    }

    /**
     * The folder of the downloaded files: audio_cache in java.io.tmpdir, which Android points at
     * the app's own cache folder.
     */
    @Override
    public String getCacheDirPath() {

        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    @Override
    public String getFilePath(String file) {

        return this.getItem(file).filePath;
    }

    @Override
    public String getLocalName(String file) {

        final String file_path = this.getFilePath(file);

        // Example: a path of /cache/a.mp3 gives a.mp3; a missing entry has the empty path and
        // gives an empty name.
        return (file_path == null || file_path.length() == 0) ? "" : new File(file_path).getName();
    }

    @Override
    public DownloadStatus getStatus(String file) {

        return this.getItem(file).status;
    }

    /**
     * A file in the cache folder named after the URI, the same for the same URI, with the URI's
     * extension kept when it has one.
     */
    @Override
    public String generatePath(String from_file) {

        // A name-based UUID is derived from the URI's UTF-8 bytes, so the same URI always maps to
        // the same file name.
        final String name = UUID.nameUUIDFromBytes(from_file.getBytes(StandardCharsets.UTF_8)).toString();
        final String segment = Uri.parse(from_file).getLastPathSegment();
        final int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        // Characters after the last dot that are not ASCII letters or digits are dropped, so the
        // extension adds no separators or further dots; a segment ending in a dot gives an empty
        // extension and the name is used alone.
        final String extension = (dot >= 0) ? segment.substring(dot + 1).replaceAll("[^A-Za-z0-9]", "") : "";

        return new File(this.getCacheDirPath(), (extension.length() > 0) ? name + "." + extension : name).getPath();
    }

    // --- SETTERS ---------------------------------------------------------------------

    @Override
    public void setListener(CacheListener cacheListener) {
        this.listener = cacheListener;
    }

    @Override
    public void setProgress(String file, int progressValue) {

        this.entry(file).progress = progressValue;
    }

    @Override
    public void updateProgress(String file, int progressValue, DownloadStatus downloadStatus) {

        // Progress is stored before the status so a listener woken by setStatus already sees the
        // new progress.
        this.setProgress(file, progressValue);
        this.setStatus(file, downloadStatus);
    }

    @Override
    public void setStatus(String file, DownloadStatus newStatus) {

        this.entry(file).status = newStatus;

        this.notifyListener(file, newStatus);
    }

    @Override
    public void setFilePath(String file, String path) {

        this.entry(file).filePath = path;
    }

    @Override
    public void setCompleted(String file, boolean completed) {

        this.entry(file).completed = completed;
    }

    // --- PARCELABLE ------------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        out.writeInt(this.items.size());

        for(Map.Entry<String, CacheItem> entry : this.items.entrySet()) {

            final CacheItem item = entry.getValue();

            // The field order here must match the reads in CREATOR: URI, path, status name,
            // progress, then completion as 1 or 0, after the leading count.
            out.writeString(entry.getKey());
            out.writeString(item.filePath);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.completed ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

        @Override
        public AudioCacheMap createFromParcel(Parcel in) {

            final AudioCacheMap cache = new AudioCacheMap();

            for(int count = in.readInt(); count > 0; count--) {

                final String file = in.readString();

                // Java evaluates constructor arguments left to right, which keeps these reads in
                // the written order; a status name unknown to DownloadStatus makes valueOf throw
                // IllegalArgumentException.
                cache.items.put(file, new CacheItem(in.readString(), DownloadStatus.valueOf(in.readString()), in.readInt(), in.readInt() != 0));
            }

            return cache;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
