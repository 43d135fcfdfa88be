/*
 * A new item has an empty path, READY status, zero progress and no retention. empty() makes a
 * fresh item on each call.
 */
package com.fennorex.doussoubagayoko.music;

/**
 * One cached URI: where its file is, how far its download got, and whether the file is kept.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filePath = "";
    public Status status = Status.READY;
    public int progress;
    public boolean retained;

    /** An entry with no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
