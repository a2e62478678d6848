package com.evretec.airplane.sounds;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The audio cache: a CacheItem per address, at most maxSize of them. Adding one more pushes out
 * the one used longest ago, whose file is deleted. Downloads go to fresh files in a directory on
 * external storage.
 */
public class AudioCacheMap {

    /**
     * Told when an item's file was deleted because the item was pushed out.
     */
    public interface DeleteListener {
        void deleted(String key, String path, boolean success);
    }

    /**
     * A cache that holds nothing.
     */
    static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    private static final AtomicLong pathCounter = new AtomicLong(System.currentTimeMillis());

    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final int maxSize;
    /**
     * In access order, so the eldest entry is the one used longest ago.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The item for key, added (and the eldest pushed out past maxSize) when missing.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxSize && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            String path = eldest.getValue().path;
            if (path != null && path.length() > 0 && new File(path).exists()) {
                boolean success = new File(path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.deleted(eldest.getKey(), path, success);
                }
            }
        }
    }

    public synchronized void setItemStatus(String key, CacheItem.ItemStatus status) {
        CacheItem item = itemFor(key);
        if (item.status != status) {
            item.status = status;
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.statusChanged(key, status);
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public void setProgressStatus(String key, int progress, CacheItem.ItemStatus status) {
        setProgress(key, progress);
        setItemStatus(key, status);
    }

    /**
     * Sets the pinned flag: a downloaded file that is kept.
     */
    public synchronized void setDirty(String key, boolean value) {
        itemFor(key).pinned = value;
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = itemFor(key);
        item.path = path;
        item.fileName = AudioCacheService.getBaseName(path);
    }

    /**
     * The directory the files are downloaded to, in the app's folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /**
     * A path in the directory that no earlier download used, ending with the address's file name.
     */
    public String makeNewPath(String key) {
        String name = AudioCacheService.getBaseName(key.replaceFirst("[?#].*$", ""))
                .replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), pathCounter.incrementAndGet() + "_" + name).getPath();
    }

    /**
     * Held as downloaded: pinned, or its status DOWNLOADED.
     */
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && (item.pinned || item.status == CacheItem.ItemStatus.DOWNLOADED);
    }

    /**
     * Downloaded, with a file path.
     */
    public synchronized boolean isInCache(String key) {
        return isDownloaded(key) && items.get(key).path.length() > 0;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    public synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    public synchronized CacheItem.ItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.ItemStatus.NONE;
    }

    /**
     * The item for key, or an empty one.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Takes the other map's items for the addresses this one lacks, or holds without a download
     * where the other has one.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (!isDownloaded(entry.getKey()) && (entry.getValue().pinned
                        || entry.getValue().status == CacheItem.ItemStatus.DOWNLOADED))) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            trim();
        }
    }

    /**
     * Writes the map as JSON to a file in the app's private files.
     */
    synchronized void save(Context context, String fileName) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("path", item.path).put("status", item.status.name())
                        .put("progress", item.progress).put("pinned", item.pinned));
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map that save wrote.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when it cannot be read or parsed
     */
    static AudioCacheMap load(Context context, String fileName, int maxSize) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                map.setPath(key, value.getString("path"));
                CacheItem item = map.itemFor(key);
                item.status = CacheItem.ItemStatus.valueOf(value.getString("status"));
                item.progress = value.getInt("progress");
                item.pinned = value.getBoolean("pinned");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
