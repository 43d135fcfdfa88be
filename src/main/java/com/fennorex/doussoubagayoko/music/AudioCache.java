/*
 * Declares the callback through which a cache map reports each entry's new status.
 */
package com.fennorex.doussoubagayoko.music;

/**
 * An audio cache that reports the status changes of its entries.
 */
public interface AudioCache {
    interface AudioCacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
