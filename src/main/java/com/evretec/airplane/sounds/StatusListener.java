package com.evretec.airplane.sounds;

/**
 * Told when the status of a cache item changes.
 */
public interface StatusListener {
    void statusChanged(String key, CacheItem.ItemStatus status);
}
