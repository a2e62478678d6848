/*
 * Keeps an in-memory audio cache for the current cache file and drives the helper services that
 * download, load, save and update it, all through intents. It then reacts to their local
 * broadcasts with receivers registered in onCreate. The static caches registry holds one
 * AudioCacheMap per cache file name, while the cache field and currentFile name the one in use.
 * download() marks an item QUEUED, gives it a path, starts FileDownloader and records the uri as
 * pending. activeDownloads keeps the service in the foreground until every counted download
 * reports DOWNLOADED, CANCELLED or ERROR; the cache is then saved if it changed. loadingFile,
 * savingFile and pendingFile match loader and saver broadcasts to requests, and lastChangeTime
 * against lastSaveTime decides whether a save is needed.
 */
package com.evretec.airplane.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * App service for managing cache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Returns the fixed capacity of 1024 that is passed to each AudioCacheMap this class
     * constructs.
     */
    static int getMaxCacheSize() {
        return maxCacheSize;
    }

    /**
     * Static, so it is shared by every instance of the service and outlives any single one. It
     * stays null until the first putCache call, so each reader checks for null first.
     * ConcurrentHashMap rejects null keys and values, which is why putCache filters out empty
     * names and turns a null cache into a removal.
     */
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * Writes a persistent "notfound_" + fileName flag into private preferences named after this
     * class; isNotFound reads the same key. apply() writes to disk asynchronously, but the
     * in-memory preferences see the value at once.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Registers the map under fileName, or unregisters the name when cache is null. For example,
     * putCache("a", m) followed by putCache("a", null) leaves getCache("a") returning null. A null
     * or empty name changes nothing.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches == null) {
            return;
        }
        if (cache != null) {
            caches.put(fileName, cache);
        } else {
            caches.remove(fileName);
        }
    }

    /**
     * fileName must be non-null, because length() is called without a check. An empty name gives
     * false, and any other name gives false unless markNotFound stored its flag earlier.
     */
    static boolean isNotFound(Context context, String fileName) {
        if (fileName.length() <= 0) {
            return false;
        }

        SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                Context.MODE_PRIVATE);
        return preferences != null && preferences.getBoolean("notfound_" + fileName, false);
    }

    /**
     * Gives null for a null or empty name, for a name that was never registered, or before the
     * registry exists.
     */
    public static AudioCacheMap getCache(String fileName) {
        return (fileName != null && fileName.length() > 0 && caches != null) ? caches.get(fileName) : null;
    }

    /**
     * Name of the cache file the cache field belongs to. It tags each download and is compared
     * against incoming broadcasts to decide whether they concern the current cache. SAVE_CACHE and
     * LOAD_CACHE also fall back to it when no name is given.
     */
    String currentFile = "";

    /**
     * Sets current cache file name. If no cache is registered for it, a new cache is created and
     * loaded from disk; otherwise the registered cache is optionally merged with the old one.
     *
     * @param fileName The new cache file.
     * @param merge Should the new cache file be merged with the old one (true/false).
     */
    void setCurrentFile(String fileName, boolean merge) {
        // With no registered map, a fresh one is registered before loadCache starts the loader, so
        // a later LOADED broadcast for this name finds that same map. A merge happens only when
        // merge is true, a current cache exists, and the registered map is a different object; the
        // registered map absorbs the current one and then becomes current. Listeners are moved
        // onto the map in both branches so status changes and deletions keep reaching this
        // service.
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            // create a new cache and load it from disk
            cache = new AudioCacheMap(maxCacheSize, deleteListener);
            cache.statusListener = statusListener;
            putCache(fileName, cache);
            loadCache(fileName);
        } else {
            // set listeners
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;

            // merge files if necessary
            if (merge && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }
        currentFile = fileName;
    }

    /**
     * Turns AudioCacheMap deletion results into local broadcasts. Success sends DELETED with key
     * and path; failure sends an ERROR carrying the key and a formatted message that includes the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void deleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Must stay below deleteListener. Instance fields initialize in textual order, so moving this
     * line above it would build the cache with a null delete listener. The status listener is
     * declared later, so it is attached in onCreate instead.
     */
    AudioCacheMap cache = new AudioCacheMap(maxCacheSize, deleteListener);

    /**
     * Each status change stamps lastChangeTime, which makes isChanged true so the next saveCurrent
     * writes the cache. It then broadcasts STATUS_CHANGE and passes the change on to listener when
     * one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void statusChanged(String key, CacheItem.ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(status.name(), key);
            if(listener !=null)
                listener.statusChanged(key,status);
        }
    };

    /**
     * Optional second receiver of status changes. While it is null, only the broadcast is sent.
     */
    private StatusListener listener;

    /**
     * Static, so it is set before any instance field initializer above reads it.
     */
    private final static int maxCacheSize = 1024;
    /**
     * Cache file name a saver is currently writing; it is empty or null when no save is running.
     * The saver receiver ignores broadcasts for any other name.
     */
    private String savingFile;
    /**
     * Cache file name the loader is currently reading. The loader receiver's CANCELLED,
     * FILE_NOT_FOUND and ERROR branches act only for this name.
     */
    private String loadingFile;
    /**
     * A cache file to load once the running save ends. Each saver outcome loads it and then clears
     * it, and loadCache also clears it when it starts loading the same name.
     */
    private String pendingFile = "";
    /**
     * Time of the last item status change, or of a load or merge. It is compared with lastSaveTime
     * by isChanged.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Captured by startSaver when a save begins and copied into lastSaveTime when that save
     * reports SAVED.
     */
    private long saveStartTime;
    LocalBroadcastManager broadcastManager;
    /**
     * Number of counted downloads still running. The service leaves the foreground when it drops
     * to zero, and it is clamped so it never goes below zero.
     */
    private int activeDownloads;
    /**
     * Uris with a download in flight. Created lazily by addPending and reset to null whenever a
     * removal empties it, so null means none.
     */
    private Set<String> pendingDownloads;

    /**
     * Saves changes.
     */
    private void saveCurrent() {
        // Starts a save only if something changed since the last completed save. For example,
        // lastChangeTime 5000 and lastSaveTime 4000 start a saver, while equal times do nothing.
        if (isChanged()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Saves the cache to the cache file.
     *
     * @param fileName The cache file.
     */
    final void saveCache(String fileName) {
        // Unlike saveCurrent, this does not check isChanged. startSaver still drops a null or
        // empty name and a name already being saved.
        startSaver(fileName, cache);
    }

    /**
     * Sets the progress of an item in this AudioCache.
     *
     * @param uri Address of the file.
     * @param progress download position
     */
    public void setItemProgress(String uri, int progress) {
        // cache is null after onDestroy, so this setter and the ones below do nothing from then
        // on.
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    /**
     * Sets the downloaded portion and download status of an item.
     *
     * @param uri Address of the file
     * @param progress download position
     * @param status download status
     */
    public void setItemProgressStatus(String uri, int progress, CacheItem.ItemStatus status) {
        if (cache != null)
            cache.setProgressStatus(uri, progress, status);
    }

    /**
     * Sets the status of an item.
     *
     * @param uri Address of the file.
     * @param status The new status.
     */
    public void setItemStatus(String uri, CacheItem.ItemStatus status) {
        if (cache != null)
            cache.setItemStatus(uri, status);
    }

    /**
     * Sets the boolean flag of an item in the cache.
     * @param uri The resource.
     * @param value The new value of the flag.
     */
    public void setItemPinned(String uri, boolean value) {
        if (cache != null) {
            // Uses the same dirty flag that a DOWNLOADED broadcast sets to true and that
            // deleteCache clears.
            cache.setDirty(uri, value);
        }
    }

    /**
     * Gets the directory of the cache.
     *
     * @return The directory, or an empty string if there is no cache.
     */
    public String getDirectory() {
        // Returns the current map's directory. download() creates this directory before it assigns
        // a new path.
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Broadcasts that a file was downloaded.
     *
     * @param uri Address of the file.
     * @param path Full path of the file.
     */
    final void broadcastDownloaded(String uri, String path) {
        // Sent through LocalBroadcastManager, so only receivers inside this process get it.
        // broadcastManager is set in onCreate, so every broadcast method here needs onCreate to
        // have run.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Actions.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FROM_URI, uri);
        intent.putExtra(Extras.TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the deletion of a file.
     *
     * @param uri Address of the file
     * @param path Full path of the file
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Actions.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FROM_URI, uri);
        intent.putExtra(Extras.TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the status of an item.
     *
     * @param status Status of the item.
     * @param fileName Address of the item.
     */
    private void broadcastStatus(String status, String fileName) {
        // Note the argument order: the status name goes first, and the item key is stored under
        // Extras.FILE.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Actions.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.STATUS, status);
        intent.putExtra(Extras.FILE, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the current file is loaded.
     *
     * @param fileName The file name that was loaded.
     */
    final void broadcastLoaded(String fileName) {
        // Sent after a load completes for the current file, or after another file was merged in
        // and deleted; the extra carries that file's name.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Actions.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the current load was cancelled.
     *
     * @param fileName The file name that was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Actions.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Built once and reused. download() and the PROGRESS handler change content text and progress
     * on this shared builder, so the last values carry into the next build(). Channel id
     * "audio_cache" matches the channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * startForeground with the same id each time just replaces the notification that is already
     * shown, so repeated calls stack the count without adding notifications.
     */
    private void showForeground(Notification notification) {
        // Counts every download that is started. Each terminal event (DOWNLOADED,
        // CANCELLED or ERROR) for a counted uri decrements it, and the service leaves the
        // foreground only when it returns to zero.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Keeps the text after the last '/'; a backslash is looked for only when there is no slash.
     * For example, "a/b/c.mp3" gives "c.mp3", "x\\y.ogg" gives "y.ogg", and "song.mp3" comes back
     * unchanged. Null gives "".
     */
    static String getBaseName(String fileName) {
        if (fileName == null)
            return "";
        // remove directory
        int pos = fileName.lastIndexOf('/');
        if (pos < 0)
            pos = fileName.lastIndexOf('\\');
        if (pos >= 0) {
            fileName = fileName.substring(pos + 1);
        }
        return fileName;
    }

    /**
     * Adds pending download to the set of pending downloads.
     *
     * @param uri Address of the file.
     */
    private void addPending(String uri) {
        // ArraySet ignores duplicates, so the DOWNLOADING broadcast adding the uri again does not
        // change the set.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Is there a pending download of the specified file Key?
     *
     * @param uri Address of the file.
     */
    boolean isPending(String uri) {
        // False for a null uri or when nothing is pending.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Makes a request to download a resource if it is not in the cache.
     *
     * @param uri Address of the file
     * @return Has the request been initiated?
     */
    public boolean requestDownload(String uri) {
        // Does not overwrite, does not autoplay, and has no completion intent. An item already
        // cached with its file on disk is reported ready instead of being downloaded again.
        return download(uri, false, false, null);
    }

    /**
     * Makes a request to download a resource.
     *
     * @param uri Address of the file
     * @param overWrite Should an existing file be overwritten?
     * @param resume Should playback start when the download completes?
     * @param completed Pending intent called on completion of download.
     * @return Has the request been initiated?
     */
    public boolean download(String uri, boolean overWrite, boolean resume, PendingIntent completed) {
        // A uri already in flight returns true right away, before the counter is raised, so
        // repeated requests neither start a second download nor hold the foreground longer.
        if (isPending(uri)) {
            return true;
        }
        // The shared builder's text is reset to empty and a notification is built before any
        // validation, even on paths that later return false.
        NotificationCompat.Builder builder = getNotificationBuilder();
        Notification notification = builder
                .setContentText("")
                .build();

        if (cache == null || uri == null || uri.length() <= 0)
            return false;

        // If the recorded file still exists, the item is marked READY and ALREADY_IN_CACHE is
        // sent, with no network check and no foreground. If the record exists but the file is
        // gone, the code falls through and downloads it again.
        if (!overWrite && cache.isInCache(uri)) {
            String path = cache.getPath(uri);
            boolean exist = new File(path).exists();
            if (exist) {
                // present status and broadcast that it is ready
                cache.setItemStatus(uri, CacheItem.ItemStatus.READY);
                broadcastAlreadyInCache(uri, path);
                return true;
            }
        }

        // Without a network the method returns false before the item's status or the foreground
        // state changes.
        if (!NetworkChecker.isAvailable())
            return false;

        // Put Service to the foreground
        showForeground(notification);

        // The path must be assigned before the intent is built, because TO_PATH is read back from
        // the cache.
        cache.setItemStatus(uri, CacheItem.ItemStatus.QUEUED);
        // make directory
        new File(cache.getDirectory()).mkdirs();
        String path = cache.makeNewPath(uri);
        cache.setPath(uri, path);

        // The request goes to FileDownloader as a started service. Its results come back as the
        // FileDownloader broadcasts that FileDownloaderReceiver handles.
        Intent msgIntent = new Intent(this, FileDownloader.class);

        msgIntent.putExtra(Extras.FROM_URI, uri);
        msgIntent.putExtra(Extras.TO_PATH, cache.getPath(uri));

        // Only accept audio files; HTML responses are rejected
        msgIntent.putExtra(Extras.ACCEPT_HEADER, "audio/*");
        msgIntent.putExtra(Extras.AUTOPLAY, resume);
        // Tags the download with the cache file that was current when it started. Receivers
        // compare this tag with currentFile to see whether the current cache changed in the
        // meantime.
        msgIntent.putExtra(Extras.AUDIO_CACHE_FILENAME, currentFile);
        msgIntent.putExtra(Extras.TIMESTAMP, System.currentTimeMillis());
        if (completed != null) {
            msgIntent.putExtra(Extras.AUTOPLAY_INTENT, completed);
        }
        msgIntent.putExtra(Extras.OVERWRITE, false);
        ArrayList<String> mimes = new ArrayList<>();
        mimes.add("text/html");
        msgIntent.putStringArrayListExtra(Extras.UNACCEPTABLE_MIME_TYPES, mimes);

        // The uri is marked pending only after the downloader has been started, which is the point
        // where the counter was already raised.
        startService(msgIntent);

        addPending(uri);
        return true;
    }

    /**
     * Handles each FileDownloader broadcast. isCurrent is true when the broadcast's cache file
     * equals currentFile. A broadcast for another cache file is still handled when the current
     * cache already reports the uri as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra(Extras.AUDIO_CACHE_FILENAME);
            boolean isCurrent = cacheFile != null && cacheFile.equals(currentFile);

            // This branch does not return, but none of the later action checks match DOWNLOADING,
            // so nothing else runs.
            if ("com.evretec.airplane.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(Extras.FROM_URI);
                if (uri != null && uri.length() > 0) {
                    // For example, a download started under cache "b" while "a" is current is
                    // ignored here unless cache "a" already has the uri downloaded.
                    if (!isCurrent && !cache.isDownloaded(uri))
                        return;

                    String path = intent.getStringExtra(Extras.TO_PATH);
                    cache.setItemStatus(uri, CacheItem.ItemStatus.DOWNLOADING);
                    addPending(uri);
                    broadcastDownloading(uri, path);
                }
            }

            // The state update runs for the current cache, or when the current cache already has
            // the uri. The forwarding step below runs whenever the broadcast belongs to another
            // cache file, so both can run for the same broadcast.
            if ("com.evretec.airplane.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(Extras.FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.isDownloaded(uri)) {
                        String path = intent.getStringExtra(Extras.TO_PATH);

                        // The item is flagged and marked DOWNLOADED. That status change also
                        // stamps lastChangeTime through statusListener, so the later saveCurrent
                        // saves it.
                        cache.setDirty(uri, true);
                        cache.setItemStatus(uri, CacheItem.ItemStatus.DOWNLOADED);
                        // If the completion intent was cancelled by its owner, the exception is
                        // swallowed and the update goes on.
                        if (intent.getBooleanExtra(Extras.AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(Extras.AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    // Perform the operation associated with our pendingIntent
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the removal below, which would otherwise make isPending
                        // false.
                        boolean pending = isCurrent || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        // Only counted downloads lower the counter. For example, two downloads set
                        // it to 2; the first DOWNLOADED leaves 1 and the service stays in the
                        // foreground, and the second reaches 0, saves if changed and removes the
                        // notification.
                        if (pending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // pass the message to the cache updater
                    if (!isCurrent) {
                        // A result for another cache file is passed on to AudioCacheUpdater with
                        // the SET_DOWNLOADED action. It carries every original extra plus the
                        // cache file, key and path, and is sent only when all three are non-empty.
                        // AudioCacheUpdaterReceiver handles the updater's SAVED, CANCELLED and
                        // ERROR broadcasts, which are keyed by the same KEY extra.
                        String path = intent.getStringExtra(Extras.TO_PATH);
                        if (cacheFile != null && !cacheFile.isEmpty() &&
                                uri != null && !uri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.evretec.airplane.sounds.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(Extras.AUDIO_CACHE_FILENAME, cacheFile);
                            updateIntent.putExtra(Extras.KEY, uri);
                            updateIntent.putExtra(Extras.PATH, path);

                            // Started as a foreground service so that it may start while the app
                            // is in the background on newer Android versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }

            // Shows progress in the notification, using the destination file's base name as text.
            // The notification is posted under the foreground notification's id, so it replaces
            // that one rather than adding a new one.
            if ("com.evretec.airplane.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(Extras.FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (!isCurrent && !cache.isDownloaded(uri))
                        return;
                    long progress = intent.getLongExtra(Extras.PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(Extras.TOTAL_BYTES, 0);
                    String path = intent.getStringExtra(Extras.TO_PATH);
                    path = getBaseName(path);
                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // The status becomes CANCELLED. The pending entry and the counter are released only
            // for the current cache file or a uri still pending, so the counter is not lowered for
            // downloads it never counted.
            if ("com.evretec.airplane.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(Extras.FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (!isCurrent && !cache.isDownloaded(uri))
                        return;
                    cache.setItemStatus(uri, CacheItem.ItemStatus.CANCELLED);
                    if (isCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // A non-empty ERROR_MESSAGE is broadcast under Extras.FILE; otherwise a generic error
            // with an empty FILE is sent. The counter is then released the same way as for
            // CANCELLED.
            if ("com.evretec.airplane.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(Extras.FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (!isCurrent && !cache.isDownloaded(uri))
                        return;
                    cache.setItemStatus(uri, CacheItem.ItemStatus.ERROR);
                    String message = intent.getStringExtra(Extras.ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        // broadcast a specific error
                        broadcastErrorMessage(message);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheLoader broadcasts. A plain load ends in LOADED for the current file, while
     * a MERGE_AND_DELETE request folds another file's data into the current cache and then removes
     * that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.airplane.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(Extras.FILENAME);
                if (fileName == null || fileName.length() <= 0)
                    return;

                // Acts only when the named file is not the current one and has a registered map.
                // That map absorbs the current cache, becomes current, and is registered under
                // currentFile. The old file is then deleted asynchronously, flagged not-found and
                // unregistered.
                if (intent.getBooleanExtra(Extras.MERGE_AND_DELETE, false)) {
                    boolean deleted = false;
                    // the current cache will not be deleted
                    if (fileName.length() > 0 && !fileName.equals(currentFile)) {
                        AudioCacheMap map = getCache(fileName);
                        if (map != null) {
                            // set listeners
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;

                                // merge data of the current map into the incoming map
                                if (map != cache && cache != null) {
                                    map.merge(cache);
                                }
                                cache = map;
                                // The incoming map is now registered under currentFile as well as
                                // fileName, until fileName is removed below.
                                putCache(currentFile, cache);
                            }
                            // delete this file
                            File file = getFileStreamPath(fileName);
                            String path = file.getAbsolutePath();
                            boolean exists = file.exists();
                            if (exists) {
                                // delete file
                                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleteResult(boolean deleted) {
                                        // result is ignored
                                    }
                                });
                                deleter.execute(path);
                            }
                            // Flags the merged name so that isNotFound returns true for it from
                            // now on.
                            markNotFound(AudioCacheService.this, fileName);
                            // remove this cache from the shared data.
                            if (fileName.length() > 0) {
                                if (caches != null) {
                                    caches.remove(fileName);
                                }
                            }
                            deleted = true;
                        }
                    }
                    // Stamping the change time makes the merged data count as unsaved. LOADED
                    // carries the merged-away file name, not currentFile.
                    if (deleted) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                    return;
                }

                // A plain LOADED acts only for the current file, merging the loaded registered map
                // with the current cache. For any other name nothing changes, loadingFile
                // included.
                if (fileName.equals(currentFile)) {
                    setCurrentFile(fileName, true);
                    if (fileName.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFile = "";
                }
                return;
            }

            // A cancel counts only when it names the load in progress.
            if ("com.evretec.airplane.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(Extras.FILENAME);
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
                return;
            }

            // For a merge request a missing file is only flagged. For a normal load it becomes a
            // generic error, but only when it names the load in progress.
            if ("com.evretec.airplane.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(Extras.FILENAME);
                if (intent.getBooleanExtra(Extras.MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }


            // Errors during a merge request are dropped. Otherwise a generic error is sent if the
            // name matches the load in progress.
            if ("com.evretec.airplane.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(Extras.FILENAME);
                if (!intent.getBooleanExtra(Extras.MERGE_AND_DELETE, false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Each saver outcome counts only when it names the save in progress. savingFile is cleared
     * before a pending load starts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.airplane.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(Extras.FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    // lastSaveTime becomes the time the save started, so a change made while the
                    // saver was writing still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    // For example, a save started at 1000, a change at 1500 and SAVED at 2000 give
                    // lastSaveTime 1000. Since 1500 is greater than 1000, isChanged stays true.
                    broadcastSaved(fileName);
                    savingFile = "";
                    // A load that was waiting for this save starts now.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }

            if ("com.evretec.airplane.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(Extras.FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }

            if ("com.evretec.airplane.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(Extras.FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcasts that the current item was already downloaded.
     *
     * @param uri The uri of the downloaded file.
     * @param path The path of the downloaded file.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        // Sent when download() finds the file already on disk, in place of any downloader
        // broadcasts.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Actions.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FROM_URI, uri);
        intent.putExtra(Extras.TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that an item is downloading.
     *
     * @param uri The uri of the file that is downloading.
     * @param path The path of the download.
     */
    private void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Actions.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FROM_URI, uri);
        intent.putExtra(Extras.TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a generic error.
     */
    final void broadcastError() {
        // A generic error carries an empty FILE extra, which tells it apart from
        // broadcastErrorMessage.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Actions.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a specific error message.
     *
     * @param message The error message.
     */
    final void broadcastErrorMessage(String message) {
        // Puts the message itself under Extras.FILE, with no ERROR_MESSAGE extra.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Actions.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FILE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a specific error message for an item.
     *
     * @param key The uri of the item.
     * @param message The error message.
     */
    final void broadcastErrorMessage(String key, String message) {
        // Unlike the one-argument form, the item key goes under FILE and the text under
        // ERROR_MESSAGE.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Actions.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.ERROR_MESSAGE, message);
        intent.putExtra(Extras.FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Has anything changed?
     *
     * @return true if the current cache was modified, false otherwise
     */
    private boolean isChanged() {
        // Both times start at 0, so this is false until the first status change, load or merge
        // stamps lastChangeTime.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Starts a saver to step through the cache and do necessary IO.
     *
     * @param fileName The name of the cache save file.
     * @param cache The cache object.
     */
    private void startSaver(final String fileName, AudioCacheMap cache) {
        // A save of the same name is not started again while savingFile holds it. Starting a save
        // under a different name replaces savingFile, so broadcasts from the earlier save are then
        // ignored. The map is registered under fileName before the saver starts.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, cache);
            intent.putExtra(Extras.FILENAME, fileName);
            savingFile = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Loads a cache.
     *
     * @param fileName The cache file
     */
    void loadCache(String fileName) {
        // A second request for the file already loading does nothing. The name is recorded before
        // the service starts, so its broadcasts can be matched.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(Extras.FILENAME, fileName);
            loadingFile = fileName;
            startService(intent);
            // Remove pending file, if it is equal to the file being loaded
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get a LocalBinder holding this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // broadcastManager must be set before anything broadcasts or registers receivers, so it
        // comes first.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            // Low importance, no badge, lights or vibration, and hidden on the lock screen. The id
            // matches the one used by getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        //make sure cache is linked to this service
        if (cache == null || cache == AudioCacheMap.emptyCache) {
            // Replaces a null map, or the AudioCacheMap.emptyCache instance, with a fresh map that
            // has this service's delete listener.
            cache = new AudioCacheMap(maxCacheSize, deleteListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered once for its component's actions. onDestroy unregisters it
        // and resets the field to null.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.evretec.airplane.sounds.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.evretec.airplane.sounds.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.evretec.airplane.sounds.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.evretec.airplane.sounds.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.evretec.airplane.sounds.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.evretec.airplane.sounds.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.evretec.airplane.sounds.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.evretec.airplane.sounds.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Registering a receiver also clears savingFile or loadingFile, so an unmatched
                // name from earlier does not block a new request.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.evretec.airplane.sounds.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.evretec.airplane.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.evretec.airplane.sounds.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.evretec.airplane.sounds.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }


        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.evretec.airplane.sounds.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.evretec.airplane.sounds.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.evretec.airplane.sounds.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this instance no longer hears that
        // save's result.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cache is still set, since startSaver ignores a null cache.
        saveCurrent();
        // detach listeners from this cache
        if (cache != null) {
            // The map can stay in the static registry after this service is gone, so its listeners
            // are cleared to stop it calling into this instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only makes sure the service is running. Any other action is handled below, and
        // START_NOT_STICKY means the system does not restart the service after it is killed.
        String action = intent.getAction();
        if (!action.equals(AudioCacheService.Actions.START)) {
            if (action.equals(AudioCacheService.Actions.SAVE_CACHE)) {
                String fileName = intent.getStringExtra(Extras.FILENAME);
                // Falls back to the current file. If both names are empty, saveCache ignores the
                // empty name and nothing is saved.
                if (fileName == null || fileName.length() == 0) {
                    if (currentFile != null && currentFile.length() > 0) {
                        fileName = currentFile;
                    }
                }
                // With ONLY_IF_CHANGED set, an unchanged cache is not saved; without it, the save
                // always runs.
                if (!intent.getBooleanExtra(Extras.ONLY_IF_CHANGED, false) || isChanged()) {
                    saveCache(fileName);
                }
            } else if (action.equals(AudioCacheService.Actions.LOAD_CACHE)) {
                String fileName = intent.getStringExtra(Extras.FILENAME);
                // Same fallback as for saving; an empty result is ignored by loadCache.
                if (fileName == null || fileName.length() == 0) {
                    if (currentFile != null && currentFile.length() > 0) {
                        fileName = currentFile;
                    }
                }
                loadCache(fileName);
            } else if (action.equals(AudioCacheService.Actions.SET_ITEM)) {
                // no action taken
            } else if (action.equals(AudioCacheService.Actions.DOWNLOAD)) {
                // The outcome reaches callers only through local broadcasts; the return value is
                // not used here.
                download(
                        intent.getStringExtra(Extras.FROM_URI),
                        intent.getBooleanExtra(Extras.OVERWRITE, false),
                        intent.getBooleanExtra(Extras.AUTOPLAY, false),
                        intent.getParcelableExtra(Extras.AUTOPLAY_INTENT));
            } else if (action.equals(AudioCacheService.Actions.DELETE)) {
                // Deletes the cached file for the uri given in FROM_URI.
                deleteCache(intent.getStringExtra(Extras.FROM_URI));
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true indicates that onRebind should be called when new clients attach
        return true;
    }


    /**
     * These fields are non-null only between onCreate and onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Broadcasts that a cache file was saved.
     *
     * @param fileName The name of the saved cache file.
     */
    void broadcastSaved(String fileName) {
        // Sent once the saver confirms the file named by savingFile was written.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Actions.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * START through DELETE are handled by onStartCommand. The BROADCAST_ values are the local
     * broadcasts this service sends.
     */
    public interface Actions {
        String START = "com.evretec.airplane.sounds.AudioCache.action.START",
                SAVE_CACHE = "com.evretec.airplane.sounds.AudioCache.action.SAVE_CACHE",
                LOAD_CACHE = "com.evretec.airplane.sounds.AudioCache.action.LOAD_CACHE",
                SET_ITEM = "com.evretec.airplane.sounds.AudioCache.action.SET_ITEM",
                DOWNLOAD = "com.evretec.airplane.sounds.AudioCache.action.DOWNLOAD",
                DELETE = "com.evretec.airplane.sounds.AudioCache.action.DELETE";
        String BROADCAST_LOADED = "com.evretec.airplane.sounds.AudioCache.broadcast.LOADED",
                BROADCAST_SAVED = "com.evretec.airplane.sounds.AudioCache.broadcast.SAVED",
                BROADCAST_ERROR = "com.evretec.airplane.sounds.AudioCache.broadcast.ERROR",
                BROADCAST_ALREADY_IN_CACHE = "com.evretec.airplane.sounds.AudioCache.broadcast.ALREADY_IN_CACHE",
                BROADCAST_DELETED = "com.evretec.airplane.sounds.AudioCache.broadcast.DELETED",
                BROADCAST_DOWNLOADED = "com.evretec.airplane.sounds.AudioCache.broadcast.DOWNLOADED",
                BROADCAST_DOWNLOADING = "com.evretec.airplane.sounds.AudioCache.broadcast.DOWNLOADING",
                BROADCAST_CANCELLED = "com.evretec.airplane.sounds.AudioCache.broadcast.CANCELLED",
                BROADCAST_STATUS_CHANGE = "com.evretec.airplane.sounds.AudioCache.broadcast.STATUS_CHANGE";
    }

    /**
     * Extra keys shared by this service and the downloader, loader, saver and updater intents and
     * broadcasts.
     */
    public interface Extras {
        String KEY = "com.evretec.airplane.sounds.extra.KEY",
                FILE = "com.evretec.airplane.sounds.extra.FILE",
                FILENAME = "com.evretec.airplane.sounds.extra.FILENAME",
                FROM_URI = "com.evretec.airplane.sounds.extra.FROM_URI",
                TO_PATH = "com.evretec.airplane.sounds.extra.TO_PATH",
                ACCEPT_HEADER = "com.evretec.airplane.sounds.extra.ACCEPT_HEADER",
                UNACCEPTABLE_MIME_TYPES = "com.evretec.airplane.sounds.extra.UNACCEPTABLE_MIME_TYPES",
                AUDIO_CACHE_FILENAME = "com.evretec.airplane.sounds.extra.AUDIO_CACHE_FILENAME",
                STATUS = "com.evretec.airplane.sounds.extra.STATUS",
                PATH = "com.evretec.airplane.sounds.extra.PATH",
                PROGRESS_BYTES = "com.evretec.airplane.sounds.extra.PROGRESS_BYTES",
                TOTAL_BYTES = "com.evretec.airplane.sounds.extra.TOTAL_BYTES",
                TIMESTAMP = "com.evretec.airplane.sounds.extra.TIMESTAMP",
                OVERWRITE = "com.evretec.airplane.sounds.extra.OVERWRITE",
                ERROR_MESSAGE = "com.evretec.airplane.sounds.extra.ERROR_MESSAGE",
                AUTOPLAY_INTENT = "com.evretec.airplane.sounds.extra.AUTOPLAY_INTENT",
                AUTOPLAY = "com.evretec.airplane.sounds.extra.AUTOPLAY",
                ONLY_IF_CHANGED = "com.evretec.airplane.sounds.extra.ONLY_IF_CHANGED";

        /**
         * Read from loader broadcasts to tell a merge of another file apart from a plain load.
         */
        String MERGE_AND_DELETE = "com.evretec.airplane.sounds.extra.MERGE_AND_DELETE";
    }

    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * Requests deletion of cached audio file.
     *
     * @param uri The uri of the file to delete.
     * @return Was the request fulfilled.
     */
    public boolean deleteCache(final String uri) {
        // Returns false without a cache, for an empty uri, when the network is unavailable, or for
        // a uri that is not cached. A cached uri returns true even when its path is empty and
        // nothing is done.
        if (cache == null || uri == null || uri.length() <= 0 || !NetworkChecker.isAvailable())
            return false;

        if (cache.isInCache(uri)) {
            // get the file name
            final String path = cache.getPath(uri);
            if (path != null && path.length() > 0) {
                // If the file is already gone, the flag and status are reset at once, and no
                // DELETED broadcast is sent.
                boolean exist = new File(path).exists();
                if (exist) {
                    // The map is kept for the callback, since onDestroy may clear the field first.
                    final AudioCacheMap map = cache;
                    // delete file
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                // After a successful delete, the dirty flag is cleared, the item
                                // goes back to READY and DELETED is broadcast.
                                map.setDirty(uri, false);
                                map.setItemStatus(uri, CacheItem.ItemStatus.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    cache.setDirty(uri, false);
                    cache.setItemStatus(uri, CacheItem.ItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Gets an item from the list--if present. Returned non-null even when not present.
     *
     * @param uri The uri of the item.
     * @return The item.
     */
    public CacheItem getItem(String uri) {
        // Callers always get an item. CacheItem.empty() stands in when no cache is attached.
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Gets whether the file has been downloaded.
     *
     * @param uri Address of the file.
     * @return true if the file has been downloaded.
     */
    public boolean isDownloaded(String uri) {
        // False whenever no cache is attached, which is the case after onDestroy.
        if (cache != null) {
            return cache.isDownloaded(uri);
        }
        return false;
    }

    /**
     * Is there a usable resource at the requested file?
     *
     * @param uri Address of the file.
     * @return true if the file is in cache.
     */
    public boolean isCached(String uri) {
        // True only when the current map has a record for the uri. It does not check whether the
        // file is on disk; download() checks that separately.
        if (cache != null) {
            return cache.isInCache(uri);
        }
        return false;
    }

    /**
     * Gets a path for a requested file.
     *
     * @param uri Address of the file.
     * @return The path of the resource.
     */
    public String getFilePath(String uri) {
        // Returns an empty string when no cache is attached.
        if (cache != null) {
            return cache.getPath(uri);
        }
        return "";
    }

    /**
     * Gets a label for a requested file.
     *
     * @param uri Address of the file.
     * @return The name of the resource.
     */
    public String getFileName(String uri) {
        // Returns the name the current map records for the uri, or an empty string when no cache
        // is attached.
        if (cache != null) {
            return cache.getName(uri);
        }
        return "";
    }

    /**
     * Receives results from the cache updater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Completes downloads that FileDownloaderReceiver passed to AudioCacheUpdater because they
         * belonged to another cache file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.airplane.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra(Extras.KEY);
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra(Extras.PATH);

                    // Autoplay runs before the bookkeeping, as in the DOWNLOADED branch. A
                    // cancelled completion intent is ignored.
                    if (intent.getBooleanExtra(Extras.AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(Extras.AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                // Perform the operation associated with our pendingIntent
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way, but the pending entry and the counter
                    // are released only for a uri that is still pending. This keeps a uri already
                    // released by FileDownloaderReceiver from being counted twice.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
                return;
            }

            // CANCELLED and ERROR send no broadcast of their own. They only release a
            // still-pending uri and leave the foreground when the count reaches zero.
            if ("com.evretec.airplane.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(Extras.KEY);
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.evretec.airplane.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(Extras.KEY);
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
