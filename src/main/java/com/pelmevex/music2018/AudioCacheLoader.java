package com.pelmevex.music2018;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Reads FILENAME from the app's private files, as AudioCacheSaver writes it, off the main thread,
 * and broadcasts LOADED with FILENAME and the map as the AUDIO_CACHE extra. A file that does not
 * exist yet loads as an empty map; one that cannot be read or parsed gives ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override
    protected void onHandleIntent(Intent intent) {

        final String filename = intent.getStringExtra("com.pelmevex.music2018.extra.FILENAME");
        final File file = this.getFileStreamPath(filename);
        final AudioCacheMap cache = new AudioCacheMap();

        final Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME goes out on both outcomes, so a receiver can tell which file the answer is for.
        broadcastIntent.putExtra("com.pelmevex.music2018.extra.FILENAME", filename);

        try {
            if(file.exists()) {

                // The buffer holds the whole file. readFully throws EOFException, an IOException,
                // when the file gives fewer bytes than its length, and that sends ERROR.
                final byte[] bytes = new byte[(int) file.length()];

                try(DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(bytes);
                }

                final JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));

                for(Iterator<String> files = json.keys(); files.hasNext(); ) {

                    final String from_uri = files.next();
                    final JSONObject item = json.getJSONObject(from_uri);

                    // valueOf throws IllegalArgumentException on a name that is no DownloadStatus.
                    // A missing key or a wrong type throws JSONException. Both are caught below as
                    // ERROR.
                    cache.items.put(from_uri, new CacheItem(item.getString("path"),
                            DownloadStatus.valueOf(item.getString("status")),
                            item.getInt("progress"), item.getBoolean("completed")));
                }
            }

            // The action is set only after every entry has parsed, so a failure part way never
            // sends LOADED with part of a map.
            broadcastIntent.setAction("com.pelmevex.music2018.AudioCacheLoader.broadcast.LOADED");
            broadcastIntent.putExtra("com.pelmevex.music2018.extra.AUDIO_CACHE", cache);

        } catch(IOException | JSONException | IllegalArgumentException e) {
            broadcastIntent.setAction("com.pelmevex.music2018.AudioCacheLoader.broadcast.ERROR");
        }

        this.sendBroadcast(broadcastIntent);
    }
}
