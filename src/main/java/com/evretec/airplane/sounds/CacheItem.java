package com.evretec.airplane.sounds;

/**
 * What the cache knows of one address: its file, status, progress and the pinned flag.
 */
public class CacheItem {

    public enum ItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Set when the file was downloaded and is kept, cleared when it is deleted.
     */
    public boolean pinned;
    public ItemStatus status = ItemStatus.NONE;
    /**
     * The file's full path and its name in the cache directory.
     */
    public String path = "";
    public String fileName = "";
    /**
     * The playback position in milliseconds.
     */
    public int progress;

    /**
     * An item for an address the cache does not hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.status = status;
        item.path = path;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
