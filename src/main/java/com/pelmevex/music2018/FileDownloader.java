/*
 * Runs one download per start command on a thread of its own and reports each step as a broadcast
 * carrying FROM_URI. Start and cancel commands arrive on the main thread and meet the download
 * threads only through transfers, where each running URI holds a cancel flag that the copy loop
 * reads between reads. A download ends with DOWNLOADED, CANCELLED or ERROR.
 */
package com.pelmevex.music2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetches FROM_URI over HTTP or HTTPS to TO_PATH, each download on a thread of its own, and
 * broadcasts DOWNLOADING, DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the running
 * transfer of FROM_URI. A partial file never stays behind.
 */
public class FileDownloader extends Service {

    /** The cancel flag of each running transfer, by its URI. */
    private final Map<String, AtomicBoolean> transfers = new ConcurrentHashMap<>();

    // --- MEMBER METHODS --------------------------------------------------------------

    private void broadcast(String action, String from_uri, Intent broadcastIntent) {

        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelmevex.music2018.extra.FROM_URI", from_uri);

        this.sendBroadcast(broadcastIntent);
    }

    private void download(Intent intent, String from_uri, AtomicBoolean cancelled) {

        // downloadedIntent is built up front because both the early return and a finished copy
        // send it, with TO_PATH and the AUTOPLAY flag, which defaults to false.
        final String to_path = intent.getStringExtra("com.pelmevex.music2018.extra.TO_PATH");
        final File file = new File(to_path);
        final Intent downloadedIntent = new Intent()
                .putExtra("com.pelmevex.music2018.extra.TO_PATH", to_path)
                .putExtra("com.pelmevex.music2018.extra.AUTOPLAY", intent.getBooleanExtra("com.pelmevex.music2018.extra.AUTOPLAY", false));

        // A file already in place is kept unless OVERWRITE is set.
        if(!intent.getBooleanExtra("com.pelmevex.music2018.extra.OVERWRITE", false) && file.exists()) {

            // This path makes no request and returns before the try, so the finally block does not
            // run for it.
            this.broadcast("com.pelmevex.music2018.FileDownloader.broadcast.DOWNLOADED", from_uri, downloadedIntent);
            return;
        }

        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(from_uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.pelmevex.music2018.extra.ACCEPT_HEADER"));

            // getResponseCode sends the request; any code outside 200 to 299, such as 404, becomes
            // an IOException so it reaches the ERROR branch with the code in its message.
            final int response_code = connection.getResponseCode();

            if(response_code < 200 || response_code > 299) {
                throw new IOException("HTTP " + response_code + " " + connection.getResponseMessage());
            }

            final String content_type = connection.getContentType();
            final ArrayList<String> unacceptable_mime_types = intent.getStringArrayListExtra("com.pelmevex.music2018.extra.UNACCEPTABLE_MIME_TYPES");

            if(content_type != null && unacceptable_mime_types != null) {

                // Parameters are cut off and case is folded before the lookup, so text/html;
                // charset=utf-8 is compared as text/html; list entries must be lower case to
                // match.
                final String mime_type = content_type.split(";")[0].trim().toLowerCase(Locale.ROOT);

                if(unacceptable_mime_types.contains(mime_type)) {
                    throw new IOException("Unacceptable Content-Type " + mime_type);
                }
            }

            // DOWNLOADING goes out only after the status and type checks pass, so a refused
            // response goes straight to ERROR.
            this.broadcast("com.pelmevex.music2018.FileDownloader.broadcast.DOWNLOADING", from_uri, new Intent().putExtra("com.pelmevex.music2018.extra.TO_PATH", to_path));

            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {

                final byte[] buffer = new byte[8192];
                int count;

                // The flag is checked before each read, so a cancel takes effect at the next chunk
                // of up to 8192 bytes; a read blocked waiting for data still has to return first.
                while(!cancelled.get() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }

            if(cancelled.get()) {

                file.delete();
                this.broadcast("com.pelmevex.music2018.FileDownloader.broadcast.CANCELLED", from_uri, new Intent());

            } else {

                this.broadcast("com.pelmevex.music2018.FileDownloader.broadcast.DOWNLOADED", from_uri, downloadedIntent);
            }

        } catch(IOException | RuntimeException e) {

            // A bad URL, a scheme whose connection is not an HttpURLConnection, or a failed read
            // all land here; the file at TO_PATH is deleted even when it existed before and
            // OVERWRITE was set.
            file.delete();
            this.broadcast("com.pelmevex.music2018.FileDownloader.broadcast.ERROR", from_uri, new Intent().putExtra("com.pelmevex.music2018.extra.ERROR_MESSAGE", e.toString()));

        } finally {

            if(connection != null) { connection.disconnect(); }

            // The two-argument remove drops the entry only while it still holds this transfer's
            // flag, so a newer download of the same URI that replaced it keeps its own.
            this.transfers.remove(from_uri, cancelled);
        }
    }

    // --- SERVICE METHODS -------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String from_uri = intent.getStringExtra("com.pelmevex.music2018.extra.FROM_URI");

        if(from_uri == null || from_uri.length() == 0) { return Service.START_NOT_STICKY; }

        // A cancel is handled here on the main thread, so it reaches the transfer while it runs.
        if("com.pelmevex.music2018.FileDownloader.action.CANCEL".equals(intent.getAction())) {

            final AtomicBoolean cancelled = this.transfers.get(from_uri);

            // A cancel for a URI with no running transfer does nothing.
            if(cancelled != null) { cancelled.set(true); }

        } else {

            final AtomicBoolean cancelled = new AtomicBoolean();
            // A second download of a URI that is still running replaces its flag, after which a
            // cancel reaches only the newer transfer.
            this.transfers.put(from_uri, cancelled);

            new Thread(() -> this.download(intent, from_uri, cancelled)).start();
        }

        // With START_NOT_STICKY the system does not restart the service to redo commands lost when
        // the process is killed.
        return Service.START_NOT_STICKY;
    }
}
