/*
 * Robolectric tests of the cache rules: AudioCacheMap's size bound with least-recently-used
 * eviction, its status listener and its merge, then FileDownloader's handling of a cancel against
 * downloads ordered by request timestamp.
 */
package com.evretec.airplane.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {

    @Test
    public void theMapKeepsItsBoundPushingOutTheLeastRecentlyUsedWithItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // The bound is two entries. The removal callback records the evicted key and its third
        // argument, which the assertions expect to be true once the file is gone.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + ":" + success));
        File file = File.createTempFile("sound", ".mp3");
        map.setItemStatus("a", CacheItem.ItemStatus.READY);
        map.setPath("b", file.getPath());
        // Reading a makes it the most recent, so when c is added as the third entry, b is the
        // least recently used and is evicted, file and all.
        map.getItem("a");
        map.setItemStatus("c", CacheItem.ItemStatus.QUEUED);
        assertEquals(Arrays.asList("b:true"), deleted);
        assertFalse(file.exists());
        assertEquals(CacheItem.ItemStatus.READY, map.getStatus("a"));
        assertEquals(CacheItem.ItemStatus.QUEUED, map.getStatus("c"));
        // An evicted key reads as NONE, not as its former status.
        assertEquals(CacheItem.ItemStatus.NONE, map.getStatus("b"));
    }

    @Test
    public void theStatusListenerHearsChangesOnly() {
        List<String> heard = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.statusListener = (key, status) -> heard.add(key + ":" + status);
        map.setItemStatus("a", CacheItem.ItemStatus.QUEUED);
        // Same status with new progress: the progress is stored, but the listener hears nothing
        // because only status changes are reported.
        map.setProgressStatus("a", 10, CacheItem.ItemStatus.QUEUED);
        map.setItemStatus("a", CacheItem.ItemStatus.DOWNLOADING);
        assertEquals(Arrays.asList("a:QUEUED", "a:DOWNLOADING"), heard);
        assertEquals(10, map.getItem("a").progress);
    }

    @Test
    public void mergeTakesMissingItemsAndDownloadsThisMapLacks() {
        AudioCacheMap mine = new AudioCacheMap(8, null);
        mine.setItemStatus("kept", CacheItem.ItemStatus.DOWNLOADED);
        mine.setItemStatus("queued", CacheItem.ItemStatus.QUEUED);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setItemStatus("kept", CacheItem.ItemStatus.ERROR);
        other.setDirty("queued", true);
        other.setItemStatus("new", CacheItem.ItemStatus.READY);
        // Mine keeps DOWNLOADED for kept despite other's ERROR. The dirty queued entry in other
        // counts as downloaded in mine, yet isInCache stays false. The new entry exists only in
        // other and is copied.
        mine.merge(other);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, mine.getStatus("kept"));
        assertTrue(mine.isDownloaded("queued"));
        assertEquals(CacheItem.ItemStatus.READY, mine.getStatus("new"));
        assertFalse(mine.isInCache("queued"));
    }

    @Test
    public void aCancelStopsOnlyDownloadsRequestedBeforeIt() {
        Host host = new Host();
        List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.evretec.airplane.sounds.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.evretec.airplane.sounds.FileDownloader.broadcast.DOWNLOADING");
        // Broadcasts carry CATEGORY_DEFAULT, and a filter matches an intent only if it lists every
        // category the intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the action's last segment plus its timestamp, such as CANCELLED1000.
                events.add(intent.getAction().replaceFirst(".*\\.", "") + intent.getLongExtra(AudioCacheService.Extras.TIMESTAMP, 0));
            }
        }, filter);
        // Downloads are stamped 1000 and 3000, then a cancel for the same address is stamped 2000.
        // Only the earlier request is cancelled, so the events are CANCELLED1000 then
        // DOWNLOADING3000.
        host.deliver(download(host, 1000), download(host, 3000), new Intent(FileDownloader.ACTION_CANCEL, null, host.app,
                FileDownloader.class).putExtra(AudioCacheService.Extras.FROM_URI, "http://127.0.0.1:9/x.mp3")
                .putExtra(AudioCacheService.Extras.TIMESTAMP, 2000L));
        host.settle();
        assertEquals(Arrays.asList("CANCELLED1000", "DOWNLOADING3000"), events);
    }

    private static Intent download(Host host, long timestamp) {
        return new Intent(host.app, FileDownloader.class)
                .putExtra(AudioCacheService.Extras.FROM_URI, "http://127.0.0.1:9/x.mp3")
                .putExtra(AudioCacheService.Extras.TO_PATH, new File(host.app.getCacheDir(), "x.mp3").getPath())
                .putExtra(AudioCacheService.Extras.TIMESTAMP, timestamp);
    }
}
