/*
 * Handles one SET_DOWNLOADED request per intent on an IntentService worker thread, running as a
 * foreground service that shows the saver's notification. It prefers the map registered under the
 * file name, so the in-memory copy stays in step with the file. Otherwise it reads the file, or
 * starts a new empty map when there is no file. A map obtained that way is written but never
 * registered.
 */
package com.fennorex.doussoubagayoko.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: in that file's
 * map, the KEY entry gets PATH and becomes retained and DOWNLOADED, and the file is saved. The
 * SAVED, ERROR or CANCELLED reply carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(3, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.example.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.music.extra.KEY");
        String path = intent.getStringExtra("com.example.music.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setFilePath(key, path);
            map.setRetained(key, true);
            // The status is set last, so a status listener on a registered map finds the path and
            // the retained flag already in place.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The map has already been changed at this point, so a cancel here only skips the
            // save.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.write(this, fileName, map);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent("com.example.music.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing the request's extras lets the receiver tell which key and file the reply is
        // about.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
