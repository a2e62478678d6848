/*
 * Requests run one at a time on the service's worker thread, while cancels are recorded earlier,
 * on the main thread, in the static cancelTimes map. The worker checks that map before connecting,
 * before each write and after the streams close. Every outcome leaves through copy(), as a
 * broadcast named after the event and carrying the request's extras. An HTTP error, a refused type
 * or an exception deletes the target file before ERROR goes out.
 */
package com.evretec.airplane.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports by local broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR), each broadcast carrying the request's
 * extras. A CANCEL for an address stops its downloads requested before the cancel's TIMESTAMP,
 * running or still queued.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.evretec.airplane.sounds.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.evretec.airplane.sounds.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * The latest cancel time of each address; shared, since the queue outlives an instance.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Records a cancel at once, on the main thread, so that a download under way sees it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.Extras.FROM_URI);
            if (uri != null) {
                // Without a TIMESTAMP the cancel is stamped now, so it stops every request stamped
                // up to this moment.
                cancelTimes.put(uri, intent.getLongExtra(AudioCacheService.Extras.TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String uri, long requested) {
        Long cancelled = cancelTimes.get(uri);
        // The >= also cancels a request stamped in the cancel's own millisecond: after a cancel at
        // 5000, requests at 4000 or 5000 stop, and one at 6000 runs.
        return cancelled != null && cancelled >= requested;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are downloads; cancels also reach this queue through
        // super.onStartCommand and are dropped here.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String uri = intent.getStringExtra(AudioCacheService.Extras.FROM_URI);
        String path = intent.getStringExtra(AudioCacheService.Extras.TO_PATH);
        // A request with no TIMESTAMP counts as 0, so any cancel ever recorded for its address
        // stops it.
        long requested = intent.getLongExtra(AudioCacheService.Extras.TIMESTAMP, 0);
        if (uri == null || path == null) {
            return;
        }
        if (isCancelled(uri, requested)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.Extras.ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                error(intent, getString(R.string.error_download_http, code, uri));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.Extras.UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any parameters is compared, lowercased, so "Audio/MPEG;
            // charset=x" becomes "audio/mpeg" and the refused list must hold lowercase types.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                error(intent, getString(R.string.error_download_type, type, uri));
                return;
            }
            // This is -1 when the server sends no length; the closing progress report replaces it.
            long total = connection.getContentLengthLong();
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            long done = 0, lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before each write, so a cancel recorded on the main thread stops the
                    // copy within one more read.
                    if (isCancelled(uri, requested)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always reports; after that
                    // PROGRESS goes out at most once per 250 ms.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        progress(intent, done, total);
                    }
                }
            }
            // Checked again after the streams close, which catches a cancel after the last chunk
            // and deletes the file only once it is closed.
            if (isCancelled(uri, requested)) {
                file.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // A closing report is always sent; with an unknown length, 48000 bytes read are
            // reported as 48000 of 48000.
            progress(intent, done, total < 0 ? done : total);
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers, among others, an address whose connection is not HTTP and
            // fails the cast.
            error(intent, getString(R.string.error_download_failed, uri));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void progress(Intent request, long bytes, long total) {
        Intent intent = copy(request, "PROGRESS");
        intent.putExtra(AudioCacheService.Extras.PROGRESS_BYTES, bytes);
        intent.putExtra(AudioCacheService.Extras.TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(intent);
    }

    private void error(Intent request, String message) {
        new File(request.getStringExtra(AudioCacheService.Extras.TO_PATH)).delete();
        Intent intent = copy(request, "ERROR");
        intent.putExtra(AudioCacheService.Extras.ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcast(Intent request, String event) {
        broadcastManager.sendBroadcast(copy(request, event));
    }

    private static Intent copy(Intent request, String event) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the request's FROM_URI, TO_PATH and TIMESTAMP back, which lets them match
        // the event to its request.
        intent.putExtras(request);
        return intent;
    }
}
