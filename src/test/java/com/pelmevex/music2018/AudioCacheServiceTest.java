/*
 * Checks that a status set on the running AudioCacheService is stored, sent out as a STATUS_CHANGE
 * broadcast naming the URI and the status, and passed to the listener a client set.
 */
package com.pelmevex.music2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    @Test
    public void boundServiceSetsStatusAndBroadcastsTheChange() {

        final ServiceHost host = new ServiceHost();
        final AudioCacheService service = host.startCache();
        final String uri = "http://127.0.0.1/a.mp3";
        final List<DownloadStatus> heard = new ArrayList<>();
        // The listener records each status it hears, so the final check also proves one call, not
        // two.
        service.setListener((file, status) -> heard.add(status));

        service.setStatus(uri, DownloadStatus.DOWNLOADED);

        assertEquals("com.pelmevex.music2018", service.getPackageName());
        assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.hasItem(uri));
        final Intent change = host.await("com.pelmevex.music2018.AudioCache.broadcast.STATUS_CHANGE");
        // The STATUS extra carries the enum name as text.
        assertEquals("DOWNLOADED", change.getStringExtra("com.pelmevex.music2018.extra.STATUS"));
        assertEquals(uri, change.getStringExtra("com.pelmevex.music2018.extra.FILE"));
        assertEquals(List.of(DownloadStatus.DOWNLOADED), heard);
    }
}
