/*
 * Serialises a registered cache map to its app-private file on an IntentService worker thread,
 * running as a foreground service, and broadcasts the outcome locally. AudioCacheUpdater shares
 * the static write and notification to save maps that are not registered. The map's lock is held
 * only while its entries are turned into JSON, so the file write does not hold up other threads'
 * cache calls. Cancellation, set by onDestroy, is checked once before writing.
 */
package com.fennorex.doussoubagayoko.music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the cache map registered under FILENAME to the app-private file of that name, as JSON
 * keyed by URI, and replies with a SAVED, ERROR or CANCELLED broadcast.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of a cache service, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        JSONObject json = new JSONObject();
        try {
            synchronized (map) {
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("path", item.filePath)
                            .put("status", item.status.name()).put("progress", item.progress)
                            .put("retained", item.retained));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content of the file, so each save writes the whole
        // map.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each service uses its own id, 2 here and 3 in AudioCacheUpdater, so their foreground
        // notifications are kept apart.
        startForeground(2, notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default. It is kept when no map is registered under the name or when the
        // write fails.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.example.music.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.music.extra.FILENAME", fileName);
        // The reply carries only the file name. Receivers tell the outcomes apart by the last part
        // of the action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
