/*
 * Drives saving, loading and switching of the cache file through AudioCacheService commands and
 * checks the broadcasts and the stored entries. JUnit makes a new instance for each test, so each
 * test starts a fresh service through its own ServiceHost. A file never written before still
 * answers LOADED, which lets load and switch use new names freely.
 */
package com.pelmevex.music2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {

    private final ServiceHost host = new ServiceHost();
    private AudioCacheService service = this.host.startCache();

    private void load(String filename) {

        this.host.command("com.pelmevex.music2018.AudioCache.action.LOAD_CACHE", "com.pelmevex.music2018.extra.FILENAME", filename);
        // Passes only when the LOADED broadcast names the file that was asked for.
        assertEquals(filename, this.host.await("com.pelmevex.music2018.AudioCache.broadcast.LOADED").getStringExtra("com.pelmevex.music2018.extra.FILENAME"));
    }

    private void awaitSaved(String filename) {

        assertEquals(filename, this.host.await("com.pelmevex.music2018.AudioCache.broadcast.SAVED").getStringExtra("com.pelmevex.music2018.extra.FILENAME"));
    }

    @Test
    public void saveWritesTheNamedAndTheDefaultFile() {

        this.host.command("com.pelmevex.music2018.AudioCache.action.SAVE_CACHE", "com.pelmevex.music2018.extra.FILENAME", "named.dat");
        this.awaitSaved("named.dat");
        this.host.command("com.pelmevex.music2018.AudioCache.action.SAVE_CACHE", "com.pelmevex.music2018.extra.FILENAME", "");
        // An empty FILENAME falls back to com.pelmevex.music2018_cache.dat, which the SAVED
        // broadcast reports.
        this.awaitSaved("com.pelmevex.music2018_cache.dat");

        assertTrue(this.host.application.getFileStreamPath("named.dat").exists());
        assertTrue(this.host.application.getFileStreamPath("com.pelmevex.music2018_cache.dat").exists());
    }

    @Test
    public void loadBringsBackEveryEntryAndRejectsAFileThatIsNoCache() throws Exception {

        this.service.setFilePath("a", "/cache/a.mp3");
        this.service.setCompleted("a", true);
        this.service.setStatus("a", DownloadStatus.DOWNLOADED);
        this.service.setStatus("b", DownloadStatus.ERROR);
        this.host.command("com.pelmevex.music2018.AudioCache.action.SAVE_CACHE", "com.pelmevex.music2018.extra.FILENAME", "two.dat");
        this.awaitSaved("two.dat");
        // The service is restarted so the checks below run against a newly started instance that
        // has read two.dat.
        this.host.stop(AudioCacheService.class);
        this.service = this.host.startCache();

        this.load("two.dat");

        assertEquals("/cache/a.mp3", this.service.getFilePath("a"));
        assertTrue(this.service.isCached("a"));
        assertEquals(DownloadStatus.DOWNLOADED, this.service.getStatus("a"));
        assertFalse(this.service.isCached("b"));
        assertEquals(DownloadStatus.ERROR, this.service.getStatus("b"));
        this.service.setStatus("b", DownloadStatus.READY);
        // A change on the loaded map still gives a STATUS_CHANGE broadcast, so the loaded map is
        // wired to the service.
        assertEquals("READY", this.host.await("com.pelmevex.music2018.AudioCache.broadcast.STATUS_CHANGE").getStringExtra("com.pelmevex.music2018.extra.STATUS"));

        // Mode 0 is MODE_PRIVATE; the text is not JSON, so the loader cannot parse it.
        try(FileOutputStream out = this.host.application.openFileOutput("text.dat", 0)) {
            out.write("not a cache".getBytes(StandardCharsets.UTF_8));
        }
        this.host.command("com.pelmevex.music2018.AudioCache.action.LOAD_CACHE", "com.pelmevex.music2018.extra.FILENAME", "text.dat");
        this.host.await("com.pelmevex.music2018.AudioCache.broadcast.ERROR");
        // The failed load leaves the cache that was in use, with a still cached.
        assertTrue(this.service.isCached("a"));
    }

    @Test
    public void switchSavesTheCurrentFileThenLoadsTheOther() {

        this.load("first.dat");
        this.service.setStatus("a", DownloadStatus.READY);

        // A switch saves the current file, first.dat, and then loads second.dat, which has no
        // entry for a.
        this.service.requestSwitch("second.dat");
        this.awaitSaved("first.dat");
        this.host.await("com.pelmevex.music2018.AudioCache.broadcast.LOADED");
        assertFalse(this.service.hasItem("a"));

        this.service.requestSwitch("first.dat");
        this.awaitSaved("second.dat");
        this.host.await("com.pelmevex.music2018.AudioCache.broadcast.LOADED");
        assertEquals(DownloadStatus.READY, this.service.getStatus("a"));

        this.service.requestSwitch("first.dat");
        // Switching to the file already in use leaves no service start pending.
        assertNull(shadowOf(this.host.application).peekNextStartedService());
    }

    @Test
    public void stopSavesTheLoadedCache() {

        this.load("stop.dat");
        this.service.setStatus("a", DownloadStatus.QUEUED);

        this.host.stop(AudioCacheService.class);
        // This awaits the saver's own SAVED action, which must name stop.dat, the file loaded
        // before the stop.
        final Intent saved = this.host.await("com.pelmevex.music2018.AudioCacheSaver.broadcast.SAVED");
        assertEquals("stop.dat", saved.getStringExtra("com.pelmevex.music2018.extra.FILENAME"));
        this.service = this.host.startCache();
        this.load("stop.dat");

        // The QUEUED status set before the stop survived the save and the reload.
        assertEquals(DownloadStatus.QUEUED, this.service.getStatus("a"));
    }
}
