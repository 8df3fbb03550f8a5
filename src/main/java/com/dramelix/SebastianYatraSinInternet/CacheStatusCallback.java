package com.dramelix.SebastianYatraSinInternet;

// Marks a component that keeps an AudioCacheMap and follows its statuses.
public interface CacheStatusCallback {
}
