/*
 * Entries live in an access-ordered LinkedHashMap, so every get or put moves a key to the youngest
 * end, and eviction picks the entry touched least recently. Setters create a missing entry on
 * demand, while readers return a blank CacheItem or false instead of null. Eviction runs inside
 * put, so a delete listener is called while the caller still holds the map's lock. Only status
 * changes reach statusListener, and they are sent after the lock is released.
 */
package com.fennorex.doussoubagayoko.music;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by URI, least recently used first. Past its capacity
 * the eldest entry is dropped and its file deleted. The service's main thread and the saver and
 * updater worker threads share it, so every access holds its lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** A map that holds nothing, standing for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCache.AudioCacheStatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * Package-private so the loader can fill it and the saver can walk it. Once the map is shared,
     * such direct access needs the map's lock, as AudioCacheSaver.write takes it.
     */
    final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, selects access order. Because of it even get() reorders the
        // entries, which is why the read methods below are synchronized as well.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after a put that inserts a new key, so at most one
                // entry goes per put. With capacity 2, putting a third key evicts the one touched
                // least recently. With capacity 0, as in EMPTY, each new entry is itself the
                // eldest and is evicted at once, so EMPTY stays empty.
                if (size() <= capacity) {
                    return false;
                }
                File file = new File(eldest.getValue().filePath);
                if (file.isFile()) {
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Creating an entry through put counts as a use, so a new entry starts as the most recent.
     * Callers must already hold the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** True while the entry's file is kept: from the end of its download until it is deleted. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.retained;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.status == CacheItem.Status.DOWNLOADED;
    }

    /**
     * The listener is called after the lock is released, so it may call back into this map. It is
     * read once into a local so the null check and the call use the same listener.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        AudioCache.AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setRetained(String key, boolean retained) {
        item(key).retained = retained;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * The two writes take the lock separately, so another thread can see the new progress before
     * the new status.
     */
    public void setProgress(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Returns the stored entry itself, not a copy. For an unknown key it returns a new blank item
     * and adds nothing to the map.
     */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String key) {
        return getCacheItem(key).filePath;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    public synchronized String getFileName(String key) {
        String path = getFilePath(key);
        // For example, a path ending in audio_cache/1_song.mp3 gives 1_song.mp3. An entry with no
        // path gives an empty result.
        return path.isEmpty() ? "" : new File(path).getName();
    }

    /** The cache folder on the external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
    }

    /**
     * A path in the cache folder, named after the URI, that neither a file nor another entry
     * holds yet.
     */
    public synchronized String generateFilePath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        List<String> paths = new ArrayList<>();
        for (CacheItem item : items.values()) {
            paths.add(item.filePath);
        }
        File file = new File(getDirectory(), name);
        // If song.mp3 is already used by a file or by an entry, the next candidates are
        // 1_song.mp3, then 2_song.mp3, and so on.
        for (int i = 1; file.exists() || paths.contains(file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    /** Takes in the other map's entries that this one lacks. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock and merged under this one. The two locks are
        // therefore never held together, and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                // Existing entries win. Each added key becomes the most recent one, and adding
                // past capacity evicts entries as usual.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
