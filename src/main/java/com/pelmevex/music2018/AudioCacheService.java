/*
 * Runs as an Android service that holds one in-memory audio cache map and answers every CacheStore
 * call by forwarding it to that map. Downloads, cache saves and cache loads are handed to the
 * FileDownloader, AudioCacheSaver and AudioCacheLoader services by intent. Their results come back
 * as broadcasts to three receivers registered in onCreate, which update the map and rebroadcast
 * under this service's own AudioCache actions. The saving, loading and queued file fields tie
 * these steps together, so switching cache files saves the current map first and loads the
 * requested file only after the saver reports back.
 */
package com.pelmevex.music2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheStore method checks cache for null first, because onDestroy sets it to null and a
 * bound client may still call in afterwards.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Created and registered once in onCreate, then unregistered and reset to null in onDestroy;
     * the null check in onCreate keeps it from being registered twice.
     */
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;

    /**
     * Replaced as a whole when a load finishes, and null after onDestroy.
     */
    CacheStore cache;
    CacheListener listener;

    /**
     * Name of the file the current map was loaded from, empty until the first LOADED broadcast;
     * requestSwitch and onDestroy depend on it being empty or not.
     */
    String cacheFileName = "";
    /**
     * File waiting to be loaded once the pending save finishes; an empty string means nothing is
     * queued.
     */
    String queuedFile;

    /**
     * The saver and loader receivers compare incoming file names with savingFile and loadingFile
     * and ignore broadcasts for any other file; both names go back to "" when their operation
     * ends.
     */
    boolean saving;
    boolean loading;
    String savingFile;
    String loadingFile;

    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;

    private final Handler handler = new Handler();

    /**
     * The map made here is kept by onCreate unless it is null or the EMPTY map.
     */
    public AudioCacheService() {
        this.queuedFile = "";

        this.cache = new AudioCacheMap();
    }

    // --- MEMBER METHODS --------------------------------------------------------------

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {

        // From API 33 the export flag can be given; not exported means only broadcasts from this
        // app reach the receiver.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * Sends the whole map as a parcelable extra to AudioCacheSaver; the outcome comes back later
     * to AudioCacheSaverReceiver. The cast needs cache to be an AudioCacheMap.
     */
    private void saveCache(String cacheFile) {

        if(cacheFile == null || cacheFile.length() == 0 || this.cache == null) { return; }

        // A second request for a file already being saved is dropped, so two SAVE_CACHE intents
        // for the same name before SAVED arrives start only one saver.
        if(cacheFile.equals(this.savingFile)) { return; }

        final Intent saverIntent = new Intent(this, AudioCacheSaver.class);

        saverIntent.putExtra("com.pelmevex.music2018.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
        saverIntent.putExtra("com.pelmevex.music2018.extra.FILENAME", cacheFile);

        // Set before the saver starts so that its SAVED, CANCELLED or ERROR broadcast finds a
        // matching savingFile.
        this.saving = true;
        this.savingFile = cacheFile;

        this.startService(saverIntent);
    }

    /**
     * Only the file name is sent; the loaded map arrives in the LOADED broadcast, and the current
     * map stays in use until then.
     */
    final void loadCache(String cacheFile) {

        if(cacheFile == null || cacheFile.length() == 0 || this.cache == null) { return; }

        if(cacheFile.equals(this.loadingFile)) { return; }

        final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

        loaderIntent.putExtra("com.pelmevex.music2018.extra.FILENAME", cacheFile);

        this.loading = true;
        this.loadingFile = cacheFile;

        this.startService(loaderIntent);

        // Loading the queued file itself uses up the queue entry.
        if(cacheFile.equals(this.queuedFile)) {
            this.queuedFile = "";
        }
    }

    // --- GETTERS ---------------------------------------------------------------------

    @Override
    public final boolean isCached(String file) {

        // These getters fall back to false, CacheItem.empty(), an empty string or
        // DownloadStatus.NONE while cache is null.
        return (this.cache != null) && this.cache.isCached(file);
    }

    @Override
    public final boolean hasItem(String file) {

        return (this.cache != null) && this.cache.hasItem(file);
    }

    @Override
    public final CacheItem getItem(String file) {

        return (this.cache != null) ? this.cache.getItem(file) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {

        return (this.cache != null) ? this.cache.getCacheDirPath() : "";
    }

    @Override
    public final String getFilePath(String file) {

        return (this.cache != null) ? this.cache.getFilePath(file) : "";
    }

    @Override
    public final String getLocalName(String file) {

        return (this.cache != null) ? this.cache.getLocalName(file) : "";
    }

    @Override
    public final DownloadStatus getStatus(String file) {

        return (this.cache != null) ? this.cache.getStatus(file) : DownloadStatus.NONE;
    }

    @Override
    public final String generatePath(String from_file) {

        return (this.cache != null) ? this.cache.generatePath(from_file) : "";
    }

    // --- SETTERS ---------------------------------------------------------------------

    @Override
    public final void setListener(CacheListener cacheListener) {
        this.listener = cacheListener;
    }

    @Override
    public final void setProgress(String file, int progressValue) {

        // Setters do nothing while cache is null.
        if(this.cache != null) {
            this.cache.setProgress(file, progressValue);
        }
    }

    @Override
    public final void updateProgress(String file, int progressValue, DownloadStatus downloadStatus) {

        if(this.cache != null) { this.cache.updateProgress(file, progressValue, downloadStatus); }
    }

    @Override
    public final void setStatus(String file, DownloadStatus newStatus) {

        if(this.cache != null) {
            this.cache.setStatus(file, newStatus);
        }
    }

    @Override
    public final void setFilePath(String file, String path) {

        if(this.cache != null) { this.cache.setFilePath(file, path); }
    }

    @Override
    public final void setCompleted(String file, boolean completed) {

        if(this.cache != null) {
            this.cache.setCompleted(file, completed);
        }
    }

    // --- METHODS ---------------------------------------------------------------------

    public final void requestSwitch(String requestFile) {

        // Example: with "a.dat" loaded and "b.dat" requested, queuedFile becomes "b.dat" and
        // "a.dat" is saved; the SAVED broadcast for "a.dat" then calls loadCache("b.dat"). A null
        // or empty request is ignored.
        if(requestFile != null && requestFile.length() > 0) {

            if(this.cacheFileName != null && this.cacheFileName.length() != 0) {

                if(!requestFile.equals(this.cacheFileName)) {

                    // save the current cache first, the requested one is loaded afterwards
                    this.queuedFile = requestFile;

                    this.saveCache(this.cacheFileName);

                } else {

                    // Asking for the current file again drops a pending switch; a save already
                    // started still runs, but nothing is loaded after it.
                    this.queuedFile = "";
                }

            } else {

                // With no cache file yet there is nothing to save, so the requested file is loaded
                // at once.
                this.loadCache(requestFile);
            }
        }
    }

    /**
     * Returns true when the file is already on disk or a download was started, and false for a
     * null cache, an empty uri or no connectivity.
     */
    public final boolean startDownload(String from_uri, boolean overwrite, boolean autoplay) {

        if(this.cache == null || from_uri == null || from_uri.length() == 0) { return false; }

        // A cached entry whose file is gone from disk falls through to a new download, as an
        // overwrite does.
        if(!overwrite && this.cache.isCached(from_uri)) {

            final String file_path = this.cache.getFilePath(from_uri);

            if(new File(file_path).exists()) {

                // update download status
                this.cache.setStatus(from_uri, DownloadStatus.READY);

                final Intent already_in_cacheIntent = new Intent();
                // ALREADY_IN_CACHE carries the same extras as the DOWNLOADED rebroadcast, so a
                // listener can treat both alike, autoplay included.
                already_in_cacheIntent.setAction("com.pelmevex.music2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                already_in_cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                already_in_cacheIntent.putExtra("com.pelmevex.music2018.extra.FROM_URI", from_uri);
                already_in_cacheIntent.putExtra("com.pelmevex.music2018.extra.TO_PATH", file_path);
                already_in_cacheIntent.putExtra("com.pelmevex.music2018.extra.AUTOPLAY", autoplay);

                this.sendBroadcast(already_in_cacheIntent);

                return true;
            }
        }

        // The check runs after the cache lookup, so an already cached file is reported even when
        // offline.
        if(ConnectivityChecker.isAvailable()) {

            // update download status
            this.cache.setStatus(from_uri, DownloadStatus.QUEUED);

            // make sure cache dir is available
            new File(this.cache.getCacheDirPath()).mkdirs();

            // A fresh path is generated and stored in the entry; TO_PATH below is read back from
            // the entry, so the downloader writes where the cache will later look.
            String to_path = this.cache.generatePath(from_uri);
            this.cache.setFilePath(from_uri, to_path);

            final Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.pelmevex.music2018.extra.FROM_URI", from_uri);
            downloadIntent.putExtra("com.pelmevex.music2018.extra.TO_PATH", this.cache.getFilePath(from_uri));
            downloadIntent.putExtra("com.pelmevex.music2018.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.pelmevex.music2018.extra.AUTOPLAY", autoplay);
            // The overwrite parameter only decides whether a cached copy is reused; the downloader
            // always receives false here.
            downloadIntent.putExtra("com.pelmevex.music2018.extra.OVERWRITE", false);

            final ArrayList<String> unacceptable_mime_types = new ArrayList<>();
            unacceptable_mime_types.add("text/html");

            downloadIntent.putStringArrayListExtra("com.pelmevex.music2018.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);

            this.startService(downloadIntent);

            return true;
        }

        return false;
    }

    /**
     * Only a DOWNLOADING entry gets a CANCEL intent; a QUEUED entry or any other status sends
     * nothing. The CANCELLED status is set later, when FileDownloaderReceiver gets the
     * downloader's broadcast.
     */
    public final void cancelDownload(String from_uri) {

        if(this.cache == null || from_uri == null || from_uri.length() == 0) { return; }

        DownloadStatus download_status = this.cache.getStatus(from_uri);

        if(download_status != DownloadStatus.QUEUED) {

            if(download_status == DownloadStatus.DOWNLOADING) {

                final Intent cancelIntent = new Intent(this, FileDownloader.class).setAction("com.pelmevex.music2018.FileDownloader.action.CANCEL");
                cancelIntent.putExtra("com.pelmevex.music2018.extra.FROM_URI", from_uri);

                this.startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false for a null cache, an empty name, no connectivity or an entry that is not
     * cached, and true otherwise, even when the entry has no path and nothing is deleted.
     */
    public final boolean deleteItem(String file) {

        if(this.cache == null || file == null || file.length() == 0 || !ConnectivityChecker.isAvailable()) {
            return false;
        }

        if(this.cache.isCached(file)) {

            final String file_path = this.cache.getFilePath(file);

            if(file_path == null || file_path.length() == 0) { return true; }

            // The file is removed by FileDeleteTask, and the service, entry name and path go to
            // DeleteCompletionListener for when it ends.
            if(new File(file_path).exists()) {

                // delete in background
                new FileDeleteTask(new DeleteCompletionListener(this, file, file_path)).execute(file_path);

            } else {

                // update cache as non-existent
                this.cache.setCompleted(file, false);
                // The file is already gone, so the entry is marked not completed and set to READY.
                this.cache.setStatus(file, DownloadStatus.READY);
            }

        } else {
            return false;
        }

        return true;
    }

    // --- BROADCAST LISTENERS / NOTIFICATION METHODS ----------------------------------

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Every callback goes through this reference, so it reads whatever map service.cache holds
         * at that moment.
         */
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) { super(); this.service = service; }

        @Override
        public void onReceive(Context context, Intent intent) {

            // In each branch, a broadcast with no FROM_URI or for a uri not in the current map
            // changes nothing.
            String action = intent.getAction();

            if("com.pelmevex.music2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String from_uri = intent.getStringExtra("com.pelmevex.music2018.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0) {

                    if (this.service.cache.hasItem(from_uri)) {

                        String file_path = intent.getStringExtra("com.pelmevex.music2018.extra.TO_PATH");

                        this.service.cache.setStatus(from_uri, DownloadStatus.DOWNLOADING);

                        this.service.broadcastDownloading(from_uri, file_path);
                    }
                }
            }

            // Sets completed before the status, then rebroadcasts with the autoplay flag the
            // downloader passed back, false if absent.
            if("com.pelmevex.music2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String from_uri = intent.getStringExtra("com.pelmevex.music2018.extra.FROM_URI");

                if(from_uri != null && from_uri.length() > 0) {

                    if(this.service.cache.hasItem(from_uri)) {

                        String file_path = intent.getStringExtra("com.pelmevex.music2018.extra.TO_PATH");

                        this.service.cache.setCompleted(from_uri, true);
                        this.service.cache.setStatus(from_uri, DownloadStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.pelmevex.music2018.extra.AUTOPLAY", false);

                        this.service.broadcastDownloaded(from_uri, file_path, autoplay);
                    }
                }

            } else if("com.pelmevex.music2018.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String from_uri = intent.getStringExtra("com.pelmevex.music2018.extra.FROM_URI");

                if(from_uri != null && from_uri.length() > 0) {

                    if(this.service.cache.hasItem(from_uri)) {

                        // Only the status changes; no AudioCache broadcast is sent for a cancelled
                        // download.
                        this.service.cache.setStatus(from_uri, DownloadStatus.CANCELLED);
                    }
                }

            } else if("com.pelmevex.music2018.FileDownloader.broadcast.ERROR".equals(action)) {

                String from_uri = intent.getStringExtra("com.pelmevex.music2018.extra.FROM_URI");

                if(from_uri != null && from_uri.length() > 0) {

                    if(this.service.cache.hasItem(from_uri)) {

                        this.service.cache.setStatus(from_uri, DownloadStatus.ERROR);

                        String errormsg = intent.getStringExtra("com.pelmevex.music2018.extra.ERROR_MESSAGE");

                        // A non-empty error message goes out with the file through
                        // broadcastErrorMessage. Without one, the generic ERROR broadcast is sent.
                        if(errormsg != null && errormsg.length() > 0) {

                            this.service.broadcastErrorMessage(from_uri, errormsg);
                        } else {

                            // The generic ERROR broadcast carries an empty FILE extra, so
                            // listeners cannot tell which download failed.
                            this.service.broadcastError();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) { super(); this.service = service; }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // SAVED, CANCELLED and ERROR all clear the saving state and then load any queued file,
            // so a switch goes ahead even when the save did not succeed.
            if("com.pelmevex.music2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String finished_filename = intent.getStringExtra("com.pelmevex.music2018.extra.FILENAME");

                if(finished_filename != null && finished_filename.equals(this.service.savingFile)) {

                    this.service.broadcastSaved(finished_filename);

                    this.service.saving = false;
                    this.service.savingFile = "";

                    // Example: requestSwitch("b.dat") queued "b.dat" while saving "a.dat"; the
                    // matching SAVED broadcast loads "b.dat" and clears the queue.
                    if(this.service.queuedFile != null && this.service.queuedFile.length() > 0) {

                        this.service.loadCache(this.service.queuedFile);
                        this.service.queuedFile = "";
                    }
                }

            } else if("com.pelmevex.music2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String cancelled_filename = intent.getStringExtra("com.pelmevex.music2018.extra.FILENAME");

                if(cancelled_filename != null && cancelled_filename.equals(this.service.savingFile)) {

                    this.service.broadcastCancelled(cancelled_filename);

                    this.service.saving = false;
                    this.service.savingFile = "";

                    if(this.service.queuedFile != null && this.service.queuedFile.length() > 0) {

                        this.service.loadCache(this.service.queuedFile);
                        this.service.queuedFile = "";
                    }
                }

            } else if("com.pelmevex.music2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String error_filename = intent.getStringExtra("com.pelmevex.music2018.extra.FILENAME");

                if(error_filename != null && error_filename.equals(this.service.savingFile)) {

                    this.service.broadcastError();

                    this.service.saving = false;
                    this.service.savingFile = "";

                    if(this.service.queuedFile != null && this.service.queuedFile.length() > 0) {

                        this.service.loadCache(this.service.queuedFile);
                        this.service.queuedFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) { super(); this.service = service; }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A LOADED broadcast for the pending file replaces the whole map with the one in the
            // broadcast and records its name, so later saves, including the one in onDestroy,
            // write back to that file.
            if("com.pelmevex.music2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String finished_filename = intent.getStringExtra("com.pelmevex.music2018.extra.FILENAME");

                if(finished_filename != null && finished_filename.equals(this.service.loadingFile)) {

                    this.service.cacheFileName = finished_filename;
                    this.service.cache = intent.getParcelableExtra("com.pelmevex.music2018.extra.AUDIO_CACHE");

                    if(finished_filename.equals(this.service.queuedFile)) {
                        this.service.queuedFile = "";
                    }

                    // The new map gets a CacheLoadListener built from this receiver, in place of
                    // the CacheChangeListener that onCreate set on the old map.
                    this.service.cache.setListener(new CacheLoadListener(this));

                    this.service.broadcastLoaded(finished_filename);

                    // Loading is marked finished only after LOADED has been rebroadcast.
                    this.service.loading = false;
                    this.service.loadingFile = "";
                }

            } else if("com.pelmevex.music2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // On cancel or error the previous map and cacheFileName stay in use.
                String cancelled_filename = intent.getStringExtra("com.pelmevex.music2018.extra.FILENAME");

                if(cancelled_filename != null && cancelled_filename.equals(this.service.loadingFile)) {

                    this.service.broadcastCancelled(cancelled_filename);

                    this.service.loading = false;
                    this.service.loadingFile = "";
                }

            } else if("com.pelmevex.music2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String error_filename = intent.getStringExtra("com.pelmevex.music2018.extra.FILENAME");

                if(error_filename != null && error_filename.equals(this.service.loadingFile)) {

                    this.service.broadcastError();

                    this.service.loading = false;
                    this.service.loadingFile = "";
                }
            }
        }
    }

    /**
     * Each broadcast method below sends an implicit intent with an AudioCache action and
     * CATEGORY_DEFAULT, carrying its data as string or boolean extras.
     */
    final void broadcastDownloaded(String from_uri, String to_path, boolean autoplay) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelmevex.music2018.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelmevex.music2018.extra.FROM_URI", from_uri);
        broadcastIntent.putExtra("com.pelmevex.music2018.extra.TO_PATH", to_path);
        broadcastIntent.putExtra("com.pelmevex.music2018.extra.AUTOPLAY", autoplay);

        this.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(String from_uri, String to_path) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelmevex.music2018.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelmevex.music2018.extra.FROM_URI", from_uri);
        broadcastIntent.putExtra("com.pelmevex.music2018.extra.TO_PATH", to_path);

        this.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String from_uri, String to_path) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelmevex.music2018.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelmevex.music2018.extra.FROM_URI", from_uri);
        broadcastIntent.putExtra("com.pelmevex.music2018.extra.TO_PATH", to_path);

        this.sendBroadcast(broadcastIntent);
    }

    final void broadcastSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelmevex.music2018.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelmevex.music2018.extra.FILENAME", filename);

        this.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelmevex.music2018.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelmevex.music2018.extra.FILENAME", filename);

        this.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelmevex.music2018.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelmevex.music2018.extra.FILENAME", filename);

        this.sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelmevex.music2018.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends an empty FILE extra; broadcastErrorMessage and broadcastFileError use the same
        // action and fill FILE in.
        broadcastIntent.putExtra("com.pelmevex.music2018.extra.FILE", "");

        this.sendBroadcast(broadcastIntent);
    }

    final void broadcastStatusChange(String from_uri, DownloadStatus status) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelmevex.music2018.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as its enum name, which a receiver can turn back into the constant
        // with DownloadStatus.valueOf.
        broadcastIntent.putExtra("com.pelmevex.music2018.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.pelmevex.music2018.extra.FILE", from_uri);

        this.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String from_uri, String msg) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelmevex.music2018.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelmevex.music2018.extra.ERROR_MESSAGE", msg);
        broadcastIntent.putExtra("com.pelmevex.music2018.extra.FILE", from_uri);

        this.sendBroadcast(broadcastIntent);
    }

    final void broadcastFileError(String file) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelmevex.music2018.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelmevex.music2018.extra.FILE", file);

        this.sendBroadcast(broadcastIntent);
    }

    // --- SERVICE METHODS -------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind returns a new binder around this service.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true makes the system call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {

        // INITIALIZE MEMBER OBJECTS

        if(this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            // Keeps the map from the constructor unless it is missing or the shared EMPTY map.
            this.cache = new AudioCacheMap();
        }

        // Attaches a change listener for the map held now; a map loaded later gets its own
        // listener in AudioCacheLoaderReceiver.
        this.cache.setListener(new CacheChangeListener(this));

        // BROADCAST RECEIVERS

        if(this.downloaderReceiver == null) {

            // Receives the four FileDownloader outcomes that FileDownloaderReceiver handles.
            final IntentFilter downloadcast_filter = new IntentFilter();
            downloadcast_filter.addAction("com.pelmevex.music2018.FileDownloader.broadcast.DOWNLOADED");
            downloadcast_filter.addAction("com.pelmevex.music2018.FileDownloader.broadcast.DOWNLOADING");
            downloadcast_filter.addAction("com.pelmevex.music2018.FileDownloader.broadcast.CANCELLED");
            downloadcast_filter.addAction("com.pelmevex.music2018.FileDownloader.broadcast.ERROR");
            downloadcast_filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new AudioCacheService.FileDownloaderReceiver(this);

            if(this.downloaderReceiver != null) {

                this.registerAppReceiver(this.downloaderReceiver, downloadcast_filter);
            }
        }

        if(this.saverReceiver == null) {

            final IntentFilter savercast_filter = new IntentFilter();
            savercast_filter.addAction("com.pelmevex.music2018.AudioCacheSaver.broadcast.SAVED");
            savercast_filter.addAction("com.pelmevex.music2018.AudioCacheSaver.broadcast.CANCELLED");
            savercast_filter.addAction("com.pelmevex.music2018.AudioCacheSaver.broadcast.ERROR");
            savercast_filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheService.AudioCacheSaverReceiver(this);

            if(this.saverReceiver != null) {

                this.registerAppReceiver(this.saverReceiver, savercast_filter);

                // Starts with no save pending, so saveCache is not blocked by a stale savingFile.
                this.saving = false;
                this.savingFile = "";
            }
        }

        if(this.loaderReceiver == null) {

            final IntentFilter loadercast_filter = new IntentFilter();
            loadercast_filter.addAction("com.pelmevex.music2018.AudioCacheLoader.broadcast.LOADED");
            loadercast_filter.addAction("com.pelmevex.music2018.AudioCacheLoader.broadcast.CANCELLED");
            loadercast_filter.addAction("com.pelmevex.music2018.AudioCacheLoader.broadcast.ERROR");
            loadercast_filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver(this);

            if(this.loaderReceiver != null) {

                this.registerAppReceiver(this.loaderReceiver, loadercast_filter);

                this.loading = false;
                this.loadingFile = "";
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each action is tested in its own if, and since an intent has one action, at most one
        // branch runs.
        final String action = intent.getAction();

        if(action.equals("com.pelmevex.music2018.AudioCache.action.START")) {

            // nothing to do, starting the service is enough
        }

        if(action.equals("com.pelmevex.music2018.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.pelmevex.music2018.extra.FILENAME");

            if(filename == null || filename.length() == 0) {

                // Default cache file used when the intent names none; LOAD_CACHE below uses the
                // same default.
                filename = "com.pelmevex.music2018_cache.dat";
            }

            this.saveCache(filename);
        }

        if(action.equals("com.pelmevex.music2018.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.pelmevex.music2018.extra.FILENAME");

            if(filename == null || filename.length() == 0) {

                filename = "com.pelmevex.music2018_cache.dat";
            }

            this.loadCache(filename);
        }

        if(action.equals("com.pelmevex.music2018.AudioCache.action.SET_ITEM")) {

            // nothing to do for this action
        }

        if(action.equals("com.pelmevex.music2018.AudioCache.action.DOWNLOAD")) {

            String from_uri = intent.getStringExtra("com.pelmevex.music2018.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.pelmevex.music2018.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pelmevex.music2018.extra.AUTOPLAY", false);

            // The result is not used; a failed start is not reported from here.
            this.startDownload(from_uri, overwrite, autoplay);
        }

        if(action.equals("com.pelmevex.music2018.AudioCache.action.DELETE")) {

            String from_uri = intent.getStringExtra("com.pelmevex.music2018.extra.FROM_URI");

            this.deleteItem(from_uri);
        }

        // Once killed, the service is not restarted unless start intents are still waiting.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        // BROADCAST RECEIVERS

        if(this.downloaderReceiver != null) {

            // Receivers go first, so the result of the final save below never reaches this
            // service.
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.saverReceiver != null) {

            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;

            // Clearing savingFile here keeps the duplicate check in saveCache from skipping the
            // final save when a save of the same file was still pending.
            this.saving = false;
            this.savingFile = "";
        }

        if(this.loaderReceiver != null) {

            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;

            this.loading = false;
            this.loadingFile = "";
        }

        // Hands the map to the saver before cache is set to null; if no cache file was ever
        // loaded, the name is empty and nothing is saved.
        this.saveCache(this.cacheFileName);

        // DEALLOCATE MEMBER OBJECTS

        if(this.cache != null) { this.cache.setListener(null); }

        // From here on every CacheStore call on this service gets the null fallbacks.
        this.cache = null;
    }
}
