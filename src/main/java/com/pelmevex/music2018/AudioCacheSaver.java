package com.pelmevex.music2018;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map to FILENAME among the app's private files, off the main thread, as a
 * JSON object from each URI to its entry's fields, which AudioCacheLoader reads back. It
 * broadcasts SAVED, or ERROR when the write fails, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() { super("AudioCacheSaver"); }

    @Override
    protected void onHandleIntent(Intent intent) {

        final String filename = intent.getStringExtra("com.pelmevex.music2018.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.pelmevex.music2018.extra.AUDIO_CACHE");

        String action = "com.pelmevex.music2018.AudioCacheSaver.broadcast.SAVED";

        // openFileOutput with MODE_PRIVATE replaces what the file held, so it ends up holding only
        // this map.
        try(OutputStream out = this.openFileOutput(filename, MODE_PRIVATE)) {

            final JSONObject json = new JSONObject();

            for(Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {

                final CacheItem item = entry.getValue();

                // These keys must match what AudioCacheLoader reads. The status goes as its name,
                // so valueOf reads it back.
                json.put(entry.getKey(), new JSONObject()
                        .put("path", item.filePath)
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("completed", item.completed));
            }

            out.write(json.toString().getBytes(StandardCharsets.UTF_8));

        } catch(IOException | JSONException e) {
            action = "com.pelmevex.music2018.AudioCacheSaver.broadcast.ERROR";
        }

        // The broadcast is sent after the stream closes, so a SAVED receiver finds the whole file.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelmevex.music2018.extra.FILENAME", filename);

        this.sendBroadcast(broadcastIntent);
    }
}
