/*
 * Checks AudioCacheMap on its own, with no service: entry creation by setters, the stable per-URI
 * paths of generatePath and a round trip through a Parcel. Robolectric supplies the Android Uri
 * and Parcel classes these calls use.
 */
package com.pelmevex.music2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void setterCreatesEntryAndOnlyCompletedIsCached() {

        final AudioCacheMap cache = new AudioCacheMap();
        final String uri = "http://127.0.0.1/a.mp3";

        assertFalse(cache.hasItem(uri));
        assertEquals(DownloadStatus.NONE, cache.getStatus(uri));
        // An unknown URI reads as the empty item: no entry, NONE and an empty local name.
        assertEquals("", cache.getLocalName(uri));

        cache.setFilePath(uri, "/cache/a.mp3");
        assertTrue(cache.hasItem(uri));
        // A path alone does not make the entry cached; only setCompleted(true) does.
        assertFalse(cache.isCached(uri));
        assertEquals("a.mp3", cache.getLocalName(uri));

        cache.setCompleted(uri, true);
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void generatePathIsOneFilePerUriInTheCacheDirWithTheExtension() {

        final AudioCacheMap cache = new AudioCacheMap();
        // The query lies outside the last path segment, so the extension is still mp3.
        final String path = cache.generatePath("http://127.0.0.1/dir/a.mp3?x=1");

        assertEquals(path, cache.generatePath("http://127.0.0.1/dir/a.mp3?x=1"));
        assertNotEquals(path, cache.generatePath("http://127.0.0.1/dir/b.mp3"));
        assertEquals(cache.getCacheDirPath(), new File(path).getParent());
        assertTrue(path.endsWith(".mp3"));
    }

    @Test
    public void parcelCarriesEveryEntryWithAllItsFields() {

        final AudioCacheMap cache = new AudioCacheMap();
        cache.setFilePath("a", "/cache/a.mp3");
        cache.updateProgress("a", 40, DownloadStatus.DOWNLOADING);
        // b gets its entry from setCompleted, so its path stays empty and its status NONE until
        // the next line.
        cache.setCompleted("b", true);
        cache.setStatus("b", DownloadStatus.DOWNLOADED);

        final Parcel parcel = Parcel.obtain();
        cache.writeToParcel(parcel, 0);
        // Rewinds so CREATOR reads from the first written value.
        parcel.setDataPosition(0);
        final AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);

        assertEquals("/cache/a.mp3", copy.getFilePath("a"));
        assertEquals(DownloadStatus.DOWNLOADING, copy.getStatus("a"));
        assertEquals(40, copy.getItem("a").progress);
        assertFalse(copy.isCached("a"));
        assertTrue(copy.isCached("b"));
        assertEquals(DownloadStatus.DOWNLOADED, copy.getStatus("b"));
    }
}
