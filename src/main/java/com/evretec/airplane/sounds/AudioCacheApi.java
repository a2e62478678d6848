/*
 * Declares what a screen can ask of the audio cache, keyed by a track's address string: start or
 * delete downloads, read an item, its file path and the directory, and set its progress, status or
 * pinned flag.
 */
package com.evretec.airplane.sounds;

import android.app.PendingIntent;

/**
 * What the screen asks of the audio cache service.
 */
public interface AudioCacheApi {
    boolean requestDownload(String uri);

    boolean download(String uri, boolean overWrite, boolean resume, PendingIntent completed);

    boolean deleteCache(String uri);

    CacheItem getItem(String uri);

    boolean isDownloaded(String uri);

    String getFilePath(String uri);

    String getDirectory();

    void setItemProgress(String uri, int progress);

    void setItemStatus(String uri, CacheItem.ItemStatus status);

    void setItemPinned(String uri, boolean value);
}
