/*
 * Runs on an IntentService worker thread. It reads an app-private JSON cache file into a fresh
 * AudioCacheMap, hands the map to AudioCacheService under the file's name, and reports the outcome
 * as a local broadcast. AudioCacheUpdater also calls the static read directly, so read must not
 * depend on any service instance state. Only onDestroy sets the cancel flag, and the flag is
 * checked once after reading, so a read under way always runs to its end.
 */
package com.fennorex.doussoubagayoko.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the cache file FILENAME, as AudioCacheSaver writes it, into a new map that it registers
 * under that name, and replies with a LOADED, FILE_NOT_FOUND, ERROR or CANCELLED broadcast.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** A missing file throws FileNotFoundException, a malformed one IOException. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // The map gets the default capacity and no delete listener. A file holding more entries
        // than that capacity therefore loses its oldest ones during the puts below, and their
        // audio files are deleted without notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.filePath = entry.getString("path");
                // valueOf throws IllegalArgumentException for a stored name that is not a Status
                // constant. The catch below turns that into an IOException, the same as any JSON
                // error.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                item.retained = entry.getBoolean("retained");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Malformed cache file " + fileName, e);
        }
        return map;
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            AudioCacheMap map = read(this, fileName);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.example.music.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.music.extra.FILENAME", fileName);
        // This flag is only echoed back, unchanged, for the receiver of the reply.
        reply.putExtra("com.example.music.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
