package com.dramelix.SebastianYatraSinInternet;

/**
 * One entry of an AudioCacheMap: whether its file is on disk, its status, the file's name inside
 * the cache folder and the stored playback progress.
 */
public class CacheItem {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean local;
    public Status status = Status.NONE;
    /**
     * Empty, not null, for an item without a file.
     */
    public String fileName = "";
    public int progress;

    // A blank item, for keys that have no entry.
    public static CacheItem empty() {
        return new CacheItem();
    }
}
