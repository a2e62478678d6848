package com.evretec.airplane.sounds;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files, registers its map under that name
 * and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.evretec.airplane.sounds.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
        String result;
        try {
            AudioCacheService.putCache(fileName, AudioCacheMap.load(this, fileName, AudioCacheService.getMaxCacheSize()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.Extras.FILENAME, fileName);
        broadcast.putExtra(AudioCacheService.Extras.MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.Extras.MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Puts a cache worker that was started as a foreground service into the foreground, in the
     * cache service's notification channel.
     */
    static void showForeground(Service service, int titleResId) {
        service.startForeground(NotificationIds.nextId(), new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(titleResId))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }
}
