/*
 * Checks the playlist manager, which loads, expands, saves and cancels the screen's playlist
 * through intents and records a status afterwards. ExpandableSetting replaces
 * Playlist.isExpandable so that the playlist counts as expandable, and Playlist is listed as
 * instrumented so Robolectric can apply that shadow. Tests either open the screen through Host and
 * let it settle, or hand intents straight to the manager with Host.deliver. Every error or cancel
 * status the manager broadcasts locally is collected in errors, in the order it arrives.
 */
package com.evretec.airplane.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExpandableSetting.class, instrumentedPackages = "com.evretec.airplane.sounds.Playlist")
public class PlaylistManagerTest {
    /**
     * Action and broadcast names take this prefix, while the extras use a prefix without
     * Audio369202, so both spellings are written out below.
     */
    private static final String PREFIX = "com.evretec.airplane.sounds.Audio369202.PlaylistManager.";
    private static final String FILE = "Audio369202_playlist.json";
    private Host host;
    private final List<String> errors = new ArrayList<>();

    @Before
    public void listen() {
        // The receiver is registered on the LocalBroadcastManager that Host has just reset, so it
        // sees only this test's broadcasts.
        host = new Host();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.evretec.airplane.sounds.PlaylistManager.extra.STATUS"));
            }
        }, filter);
    }

    private List<String> titles() {
        return Arrays.asList(host.app.getResources().getStringArray(R.array.Audio369202_track_titles));
    }

    private PlaylistStatus status() {
        return Audio369202_PlaylistManager.readStatus(host.app);
    }

    /**
     * An explicit intent for the manager, carrying the prefixed action, for handing straight to
     * Host.deliver.
     */
    private Intent action(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audio369202_PlaylistManager.class);
    }

    /**
     * Writes the playlist file as saved the given number of hours ago, with one track.
     */
    private void savedHoursAgo(int hours) throws Exception {
        Playlist playlist = new Playlist();
        playlist.id = "Audio369202/playlist_0";
        playlist.tracks.add(new AudioItem("jet_takeoff.wav", "Saved Jet", AudioItem.Type.ASSET));
        new Playlist.Persister(playlist).save(host.app, FILE);
        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // savedAt is rewritten after the save, so the file keeps its one track but looks older;
        // for 25 hours that is 25 × 3,600,000 = 90,000,000 ms before now.
        json.put("savedAt", System.currentTimeMillis() - hours * 3600000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstStartExpandsShowsAndSavesThePlaylist() {
        host.start();
        assertEquals(titles(), host.rows());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(host.app.getFileStreamPath(FILE).exists());
        assertNull(host.controller.get().findViewById(R.id.refresh_progress));
    }

    @Test
    public void aFreshFileIsLoadedAndAStaleOneExpanded() throws Exception {
        // A file one hour old is shown as saved; after that screen is destroyed, a 25-hour-old
        // file gives way to the expanded titles, so the file's age decides between loading and
        // expanding.
        savedHoursAgo(1);
        host.start();
        assertEquals(Arrays.asList("Saved Jet"), host.rows());
        host.controller.pause().stop().destroy();

        savedHoursAgo(25);
        host.start();
        assertEquals(titles(), host.rows());
    }

    @Test
    public void refreshAndRestartReexpandOrReload() throws Exception {
        Audio369202 activity = host.start();
        // clickMenuItem does not settle, so the progress view is present until settle lets the
        // manager finish the refresh.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(activity.findViewById(R.id.refresh_progress));
        host.settle();
        assertNull(activity.findViewById(R.id.refresh_progress));
        assertEquals(PlaylistStatus.SAVED, status());

        // Stopping the screen after the file was overwritten with one track must save again,
        // writing the expanded tracks back (Cabin Chime among them); restarting after a second
        // overwrite must load that file instead.
        savedHoursAgo(1);
        host.controller.pause().stop();
        host.settle();
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath())).contains("Cabin Chime"));
        savedHoursAgo(1);
        host.controller.restart().resume();
        host.settle();
        assertEquals(Arrays.asList("Saved Jet"), host.rows());
    }

    @Test
    public void theAudioServiceTakesTheExpandedTracks() {
        // The service and the manager start with the same empty shell; once the manager expands it
        // from the four resource arrays and the main looper runs, the service's playlist must hold
        // one track per title.
        Playlist shell = new Playlist();
        shell.id = "Audio369202/playlist_0";
        SoundboardService player = host.service(SoundboardService.class);
        player.setPlaylist(shell);
        Audio369202_PlaylistManager.setCurrentPlaylist(shell);
        String extra = "com.evretec.airplane.sounds.PlaylistManager.extra.";
        host.deliver(action("EXPAND").putExtra(extra + "FILES_RES_ID", R.array.Audio369202_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio369202_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio369202_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio369202_track_types));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(titles().size(), player.getPlaylist().getTrackCount());
    }

    @Test
    public void managerErrorsAndCancelsAreBroadcast() {
        // LOAD without extras fails; EXPAND fails once the current playlist is cleared; SAVE
        // follows with a filename, and each step leaves its own error status.
        host.deliver(action("LOAD"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        Audio369202_PlaylistManager.setCurrentPlaylist(null);
        host.deliver(action("EXPAND"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        host.deliver(action("SAVE").putExtra("com.evretec.airplane.sounds.PlaylistManager.extra.FILENAME", FILE));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        // Handing LOAD and CANCEL over together puts the cancel in the queue before the load is
        // handled, so the status must read CANCELLED_LOADING; the same pairing with EXPAND needs a
        // current playlist first.
        host.deliver(Audio369202_PlaylistManager.createLoadIntent(host.app, FILE), action("CANCEL"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        Playlist playlist = new Playlist();
        playlist.id = "p";
        Audio369202_PlaylistManager.setCurrentPlaylist(playlist);
        host.deliver(action("EXPAND"), action("CANCEL"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // Local broadcasts reach receivers through the main looper, so it is idled before the five
        // statuses are compared in order.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR_LOADING", "ERROR_EXPANDING", "ERROR_SAVING", "CANCELLED_LOADING",
                "CANCELLED_EXPANDING"), errors);
        assertFalse(Audio369202_PlaylistManager.isLoadingOrExpanding(host.app));
    }
}
