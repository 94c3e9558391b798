/*
 * Runs real downloads through AudioCacheService and FileDownloader against an in-process HTTP
 * server, so each outcome is checked on disk and in the broadcasts, the stored status and the
 * number of requests the server saw. The request counter shows when a URI is answered from the
 * cache instead of fetched, and the slow path keeps a transfer open long enough to cancel it.
 */
package com.pelmevex.music2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads from a server on 127.0.0.1: /missing.mp3 answers 404, /page.mp3 is text/html,
 * /slow.mp3 trickles, and any other path is served as audio whose bytes spell the path.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Counts each request the server answers; server threads update it, so it is atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * The Accept header of the latest request; volatile because server threads write it and the
     * test thread reads it.
     */
    private volatile String accept;
    /**
     * Field initialisers run in the order written, so the server must be started before base reads
     * its port.
     */
    private final HttpServer server = this.serve();
    private final String base = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
    private final ServiceHost host = new ServiceHost();
    private final AudioCacheService service = this.host.startCache();

    private HttpServer serve() {

        try {
            // Port 0 lets the system pick a free port, which base then reads back.
            final HttpServer http_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http_server.createContext("/", this::answer);
            http_server.setExecutor(Executors.newCachedThreadPool());
            http_server.start();
            return http_server;
        } catch(IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {

        this.requests.incrementAndGet();
        this.accept = exchange.getRequestHeaders().getFirst("Accept");
        final String path = exchange.getRequestURI().getPath();
        // Headers must be set before sendResponseHeaders; page.mp3 gets text/html so that the
        // download refuses it.
        exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");

        try(OutputStream out = exchange.getResponseBody()) {

            if(path.equals("/missing.mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if(path.equals("/slow.mp3")) {
                // Length 0 sends the body chunked; 200 chunks of 1000 bytes with 50 ms pauses keep
                // the transfer running for about ten seconds.
                exchange.sendResponseHeaders(200, 0);
                for(int chunk = 0; chunk < 200; chunk++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(50);
                }
            } else {
                exchange.sendResponseHeaders(200, 0);
                // The body is the path itself, so /a.mp3 serves the six bytes /a.mp3, which the
                // test compares with the file on disk.
                out.write(path.getBytes(StandardCharsets.UTF_8));
            }
        } catch(InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    @After
    public void stopServer() {
        // Stops at once, with no grace delay, so no server outlives its test.
        this.server.stop(0);
    }

    private Intent download(String name) {

        this.host.command("com.pelmevex.music2018.AudioCache.action.DOWNLOAD", "com.pelmevex.music2018.extra.FROM_URI", this.base + name);
        this.host.await("com.pelmevex.music2018.AudioCache.broadcast.DOWNLOADING");
        final Intent downloaded = this.host.await("com.pelmevex.music2018.AudioCache.broadcast.DOWNLOADED");
        assertEquals(this.base + name, downloaded.getStringExtra("com.pelmevex.music2018.extra.FROM_URI"));
        return downloaded;
    }

    private static String path(Intent intent) {
        return intent.getStringExtra("com.pelmevex.music2018.extra.TO_PATH");
    }

    @Test
    public void downloadWritesEachServedFileToItsOwnPath() throws IOException {

        final Intent first = this.download("a.mp3");
        final Intent second = this.download("b.mp3");

        // Asking with a default of true proves AUTOPLAY arrived as false.
        assertFalse(first.getBooleanExtra("com.pelmevex.music2018.extra.AUTOPLAY", true));
        assertNotEquals(path(first), path(second));
        assertArrayEquals("/a.mp3".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(path(first)).toPath()));
        assertArrayEquals("/b.mp3".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(path(second)).toPath()));
        assertTrue(this.service.isCached(this.base + "b.mp3"));
        assertEquals(DownloadStatus.DOWNLOADED, this.service.getStatus(this.base + "b.mp3"));
        assertEquals("audio/*", this.accept);
    }

    @Test
    public void downloadOfACachedFileAnswersFromTheCache() {

        final String to_path = path(this.download("again.mp3"));

        this.host.command("com.pelmevex.music2018.AudioCache.action.DOWNLOAD", "com.pelmevex.music2018.extra.FROM_URI", this.base + "again.mp3");

        // The second request gets ALREADY_IN_CACHE with the same path while the server count stays
        // at 1, so no second fetch was made.
        assertEquals(to_path, path(this.host.await("com.pelmevex.music2018.AudioCache.broadcast.ALREADY_IN_CACHE")));
        assertEquals(DownloadStatus.READY, this.service.getStatus(this.base + "again.mp3"));
        assertEquals(1, this.requests.get());
    }

    @Test
    public void cancelStopsATransferAndRemovesItsFile() {

        final String uri = this.base + "slow.mp3";
        this.host.command("com.pelmevex.music2018.AudioCache.action.DOWNLOAD", "com.pelmevex.music2018.extra.FROM_URI", uri);
        this.host.await("com.pelmevex.music2018.AudioCache.broadcast.DOWNLOADING");

        this.service.cancelDownload(uri);
        // Waits for the broadcast whose STATUS extra is CANCELLED, whatever its action.
        this.host.await(intent -> "CANCELLED".equals(intent.getStringExtra("com.pelmevex.music2018.extra.STATUS")));

        assertEquals(DownloadStatus.CANCELLED, this.service.getStatus(uri));
        // The cancel left no partly written file at the stored path.
        assertFalse(new File(this.service.getFilePath(uri)).exists());
    }

    @Test
    public void errorsNameTheFileAndLeaveNoFile() {

        // missing.mp3 fails on its 404 and page.mp3 on its text/html type; both must end in ERROR
        // with no file left.
        for(String name : new String[] { "missing.mp3", "page.mp3" }) {

            this.host.command("com.pelmevex.music2018.AudioCache.action.DOWNLOAD", "com.pelmevex.music2018.extra.FROM_URI", this.base + name);
            final Intent error = this.host.await("com.pelmevex.music2018.AudioCache.broadcast.ERROR");

            assertEquals(this.base + name, error.getStringExtra("com.pelmevex.music2018.extra.FILE"));
            assertTrue(error.getStringExtra("com.pelmevex.music2018.extra.ERROR_MESSAGE").length() > 0);
            assertEquals(DownloadStatus.ERROR, this.service.getStatus(this.base + name));
            assertFalse(new File(this.service.getFilePath(this.base + name)).exists());
        }
        // An empty URI is refused at once with false.
        assertFalse(this.service.startDownload("", false, false));
    }

    @Test
    public void deleteRemovesEachFileAndADownloadFetchesItAgain() {

        for(String name : new String[] { "c.mp3", "d.mp3" }) {

            final String to_path = path(this.download(name));
            this.host.command("com.pelmevex.music2018.AudioCache.action.DELETE", "com.pelmevex.music2018.extra.FROM_URI", this.base + name);
            final Intent deleted = this.host.await("com.pelmevex.music2018.AudioCache.broadcast.DELETED");

            assertEquals(this.base + name, deleted.getStringExtra("com.pelmevex.music2018.extra.FROM_URI"));
            assertEquals(to_path, path(deleted));
            assertFalse(new File(to_path).exists());
            assertEquals(DownloadStatus.READY, this.service.getStatus(this.base + name));
            assertFalse(this.service.isCached(this.base + name));
        }

        this.download("c.mp3");
        // Three requests: c, d, and c again, so a deleted file is fetched anew rather than
        // answered from the cache.
        assertEquals(3, this.requests.get());
        // Deleting a URI with no entry returns false.
        assertFalse(this.service.deleteItem(this.base + "unknown.mp3"));
    }
}
