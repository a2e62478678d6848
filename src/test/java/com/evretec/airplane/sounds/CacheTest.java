/*
 * Robolectric tests of AudioCacheService driven through the running app against a local HTTP
 * server. Each test starts Host, records the cache's broadcasts and loads a playlist of server
 * addresses. It then picks row context-menu items and checks item statuses, files on disk, the
 * saved cache file and the service's foreground state. The server answers .mp3 paths with SOUND as
 * audio/mpeg, every other path with a small HTML page, and paths starting with /missing with
 * status 404.
 */
package com.evretec.airplane.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String BROADCAST = "com.evretec.airplane.sounds.AudioCache.broadcast.";
    /**
     * 40000 zero bytes; a finished download must have exactly this length.
     */
    private static final byte[] SOUND = new byte[40000];
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService cache;
    private final List<String> events = new ArrayList<>();

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system choose a free loopback port, and base is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".mp3") ? SOUND : "<html>no</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // The status and the body are chosen separately, so /missing.mp3 sends the sound body
            // with a 404.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Starts the app with a playlist of remote files, recording the cache service's broadcasts.
     */
    private void start(boolean cacheBindable, String... names) throws IOException {
        host = new Host(cacheBindable);
        host.start();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String event : Arrays.asList("STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE")) {
            filter.addAction(BROADCAST + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String event = intent.getAction().substring(BROADCAST.length());
                String status = intent.getStringExtra(AudioCacheService.Extras.STATUS);
                // The status extra wins over the action name, so a status change is recorded as
                // the new status, such as QUEUED.
                events.add(status != null ? status : event);
            }
        }, filter);
        AudioItem[] tracks = new AudioItem[names.length];
        for (int i = 0; i < names.length; i++) {
            tracks[i] = new AudioItem(base + names[i], names[i], AudioItem.Type.FILE);
        }
        host.loadPlaylist(tracks);
    }

    @Test
    public void downloadIsCachedWithProgressAndTheCacheSaved() throws IOException {
        start(true, "a.mp3");
        host.contextItem(12, 0);
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        host.settle();
        // In order: queued, downloading, then two DOWNLOADED entries for the finished download.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), events);
        File file = new File(cache.getFilePath(base + "a.mp3"));
        assertEquals(SOUND.length, file.length());
        // Loading the file anew shows that the cache was saved, not only held in memory.
        assertTrue(AudioCacheMap.load(host.app, "audio_cache.dat", 8).isDownloaded(base + "a.mp3"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        host.chooseContextItem(12, 0);
        // Asking again for a cached track yields only ALREADY_IN_CACHE and leaves no foreground
        // state running.
        assertEquals("ALREADY_IN_CACHE", events.get(events.size() - 1));
        assertTrue(shadowOf(cache).isForegroundStopped());
        host.chooseContextItem(19, 0);
        assertFalse(file.exists());
        // After the file is removed, the item falls back to READY rather than NONE.
        assertEquals(CacheItem.ItemStatus.READY, cache.getItem(base + "a.mp3").status);
    }

    @Test
    public void downloadThenPlayPlaysTheTrack() throws IOException {
        start(true, "a.mp3", "b.mp3");
        host.chooseContextItem(11, 1);
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("b.mp3", player.getCurrentTrack().title);
        assertTrue(cache.isDownloaded(base + "b.mp3"));
    }

    @Test
    public void aQueuedDownloadIsCancelled() throws IOException {
        start(true, "a.mp3");
        host.contextItem(12, 0);
        host.contextItem(13, 0);
        // The two started-service intents are taken off the queue and delivered back to back, so
        // the cancel arrives while the download is still queued.
        Intent download = shadowOf(host.app).getNextStartedService();
        Intent cancel = shadowOf(host.app).getNextStartedService();
        host.deliver(download, cancel);
        host.settle();
        assertEquals(CacheItem.ItemStatus.CANCELLED, cache.getItem(base + "a.mp3").status);
        // No partial file is left for the cancelled item.
        assertFalse(new File(cache.getFilePath(base + "a.mp3")).exists());
    }

    @Test
    public void intentsDoTheSameWhileTheCacheServiceIsNotBound() throws IOException {
        // With the cache service not bindable, the same menu choices still download and delete.
        start(false, "a.mp3");
        host.chooseContextItem(12, 0);
        assertTrue(cache.isDownloaded(base + "a.mp3"));
        host.chooseContextItem(19, 0);
        assertFalse(new File(cache.getFilePath(base + "a.mp3")).exists());
        assertEquals(CacheItem.ItemStatus.READY, cache.getItem(base + "a.mp3").status);
    }

    @Test
    public void bindingLoadsTheCacheFileAndMergesTheServiceFile() throws IOException {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        AudioCacheMap own = new AudioCacheMap(8, null);
        own.setDirty("x", true);
        own.save(app, "audio_cache.dat");
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setItemStatus("y", CacheItem.ItemStatus.DOWNLOADED);
        // Two files exist before start: the cache's own file holding x, and a second file under
        // another name holding y.
        saved.save(app, "Audio369202_cache.dat");
        start(true);
        // Binding keeps audio_cache.dat as the current file, takes in y from the second file,
        // deletes that file and records it as not found.
        assertEquals("audio_cache.dat", cache.currentFile);
        assertTrue(cache.isDownloaded("x"));
        assertTrue(cache.isDownloaded("y"));
        assertFalse(app.getFileStreamPath("Audio369202_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio369202_cache.dat"));
    }

    @Test
    public void refusedAndFailedDownloadsEndInError() throws IOException {
        // page.html comes back as HTML, missing.mp3 as a 404, and c.mp3 is requested later without
        // a network.
        start(true, "page.html", "missing.mp3", "c.mp3");
        host.chooseContextItem(12, 0);
        host.chooseContextItem(12, 1);
        assertEquals(CacheItem.ItemStatus.ERROR, cache.getItem(base + "page.html").status);
        assertEquals(CacheItem.ItemStatus.ERROR, cache.getItem(base + "missing.mp3").status);
        // Each: the status ERROR and the error broadcast.
        assertEquals(4, events.stream().filter("ERROR"::equals).count());
        // With no active network, the request leaves c.mp3 at NONE rather than ERROR, and the
        // foreground is stopped.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.chooseContextItem(12, 2);
        assertEquals(CacheItem.ItemStatus.NONE, cache.getItem(base + "c.mp3").status);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedStillResetsTheItem() throws IOException {
        start(true, "a.mp3");
        host.chooseContextItem(12, 0);
        File file = new File(cache.getFilePath(base + "a.mp3"));
        host.contextItem(19, 0);
        // The service is destroyed after the delete is requested but before it runs. The item is
        // then read through the static getCache for the file name.
        host.services.get(AudioCacheService.class).destroy();
        host.settle();
        assertFalse(file.exists());
        assertEquals(CacheItem.ItemStatus.READY, AudioCacheService.getCache("audio_cache.dat").getItem(base + "a.mp3").status);
    }
}
