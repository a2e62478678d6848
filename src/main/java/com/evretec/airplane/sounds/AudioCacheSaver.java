/*
 * Each save request runs on the IntentService worker thread, one at a time. It looks up the map
 * that the cache service registered under the requested file name, writes it with
 * AudioCacheMap.save, and reports the outcome by local broadcast to receivers in this process.
 */
package com.evretec.airplane.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's private files and
 * broadcasts SAVED, or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.evretec.airplane.sounds.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes to the foreground as soon as the service is created, before the first request is
        // handled.
        AudioCacheLoader.showForeground(this, R.string.status_saving_cache);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = (intent != null) ? intent.getStringExtra(AudioCacheService.Extras.FILENAME) : null;
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // A null intent, or a name with no registered map, writes nothing and leaves ERROR as the
        // result.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.Extras.FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
