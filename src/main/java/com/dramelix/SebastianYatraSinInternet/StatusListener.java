package com.dramelix.SebastianYatraSinInternet;

// Told by an AudioCacheMap whenever the status of one of its items changes.
public interface StatusListener {
    /**
     * key identifies the item that changed, and status is its new value.
     */
    void onStatusChanged(String key, CacheItem.Status status);
}
