package com.evretec.airplane.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded to PATH in the cache of another cache file (AUDIO_CACHE_FILENAME) than the
 * cache service's current one, saves that file and broadcasts SAVED, or ERROR, with the request's
 * extras (KEY, PATH and the autoplay extras among them). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.evretec.airplane.sounds.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheLoader.showForeground(this, R.string.status_saving_cache);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.Extras.AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.Extras.KEY);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName, AudioCacheService.getMaxCacheSize());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
                AudioCacheService.putCache(fileName, map);
            }
            map.setPath(key, intent.getStringExtra(AudioCacheService.Extras.PATH));
            map.setDirty(key, true);
            map.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            map.save(this, fileName);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
