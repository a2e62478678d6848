/*
 * Drives the soundboard screen through Robolectric and checks how SoundboardService answers taps
 * on rows, the transport buttons, the options and context menus, and changes in the screen's
 * lifecycle. Each test builds a fresh Host, which clears the statics earlier tests left behind and
 * binds the screen's services before the screen opens. Every user action is followed by
 * Host.settle, which delivers started intents, runs queued background tasks and idles the main
 * looper. The assertions therefore see the service after it has handled the action, not while the
 * intent is still waiting.
 */
package com.evretec.airplane.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Surface;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio369202 activity;
    private SoundboardService service;

    /**
     * Host must exist before start so the screen's bind finds its binders; service is the very
     * instance the screen is bound to, because Host.service keeps one instance per class and bound
     * the screen to it.
     */
    @Before
    public void start() {
        host = new Host();
        activity = host.start();
        service = host.service(SoundboardService.class);
    }

    /**
     * Clicks the view with this id and then settles, so the service has handled the click before
     * the caller asserts anything.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * The title while the service plays and null otherwise, so one assertEquals checks both that a
     * sound plays and which one it is.
     */
    private String playing() {
        return service.isPlaying() ? service.getCurrentTrack().title : null;
    }

    @Test
    public void tapOnASoundPlaysItAndMarksItsRow() {
        // Row 1 holds Propeller Flyby; only the tapped row may be activated, so row 0 must not be.
        host.row(1).performClick();
        host.settle();
        assertEquals("Propeller Flyby", playing());
        assertTrue(host.row(1).isActivated());
        assertFalse(host.row(0).isActivated());
    }

    @Test
    public void controlsDriveTheService() {
        // A sound must be playing first so pause has something to hold; next and prev then step
        // between rows 0 and 1.
        host.row(0).performClick();
        host.settle();
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertEquals("Jet Takeoff", playing());
        click(R.id.next);
        assertEquals("Propeller Flyby", playing());
        click(R.id.prev);
        assertEquals("Jet Takeoff", playing());
        click(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void pauseWhileASoundLoadsHoldsItOnceLoaded() {
        // Preparation now takes 400 ms, so the pause below reaches the service while the sound is
        // still loading; idling 500 ms lets preparation finish, and the sound must then stay
        // paused instead of starting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 400));
        host.row(0).performClick();
        host.settle();
        click(R.id.pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(service.isPaused());
        // After play, another 500 ms of main-looper time must move the position past zero.
        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Jet Takeoff", playing());
        assertTrue(service.getPosition() > 0);
    }

    @Test
    public void prevAndNextMoveTheListWhileTheServiceHoldsAnotherPlaylist() {
        // The service holds a playlist other than the screen's, so next and prev can only move the
        // list's selection. Starting with no row selected, two nexts land on row 1, and the
        // service must stay inactive throughout.
        Playlist other = new Playlist();
        other.id = "other";
        service.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        assertTrue(host.row(1).isActivated());
        click(R.id.prev);
        assertTrue(host.row(0).isActivated());
        assertFalse(service.isActive());
    }

    @Test
    public void repeatIndicatorCyclesWithToastAndPreference() {
        // Each click moves the repeat mode one step and shows a toast; after the second step the
        // preference holds the enum name ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current sound", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all sounds", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.evretec.airplane.sounds.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuSetsRepeatStopsAndShares() {
        // The stored mode must be ONE_TRACK, and a freshly built and prepared menu must show that
        // item checked, so the check mark comes from the stored mode.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.valueOf(
                activity.getSharedPreferences("com.evretec.airplane.sounds.SoundBoardActivity", 0).getString("REPEAT_MODE", null)));
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        // The share text follows the selected track, which is reached here first by next and then
        // by a tap on row 2.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Airplane Sounds", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.next);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Jet Takeoff", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.row(2).performClick();
        host.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Cabin Chime", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No sound is playing.", ShadowToast.getTextOfLatestToast());
        // Settling lets the stop reach the service before it is checked.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void contextMenuPlaysPausesStopsAndRestarts() {
        // Host.chooseContextItem takes a group and a position; every choice below targets row 3,
        // and the assertion after each gives the outcome expected of that group.
        host.chooseContextItem(14, 3);
        assertEquals("Landing Gear", playing());
        host.chooseContextItem(16, 3);
        assertTrue(service.isPaused());
        host.chooseContextItem(15, 3);
        assertEquals("Landing Gear", playing());
        // 500 ms of main-looper time must advance playback to at least 500 ms, so that the next
        // choice can be seen bringing the position back under 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(service.getPosition() >= 500);
        host.chooseContextItem(18, 3);
        assertTrue(service.getPosition() < 100);
        host.chooseContextItem(17, 3);
        assertTrue(service.isStopped());
    }

    @Test
    public void leavingStopsPlaybackButRecreationDoesNot() {
        host.row(0).performClick();
        // A rotation followed by recreate stands for a configuration change, which must keep the
        // sound playing.
        host.settle();
        // A rotation recreates the screen.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        host.controller.recreate();
        host.settle();
        assertEquals("Jet Takeoff", playing());
        // Pausing the screen must stop playback; after resuming, a new tap starts a sound again so
        // the leave hint has something to stop.
        host.controller.pause();
        host.settle();
        assertTrue(service.isStopped());
        host.controller.resume();
        host.row(1).performClick();
        host.settle();
        host.controller.get().onUserLeaveHint();
        host.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void missingAssetEndsInErrorStatusText() {
        // The first track now points at an asset that does not exist, so playback fails; the
        // service must end inactive, the title text must report the failure, and that text must
        // survive recreation of the screen.
        Playlist playlist = service.getPlaylist();
        playlist.tracks.get(0).address = "no_such_sound.wav";
        host.row(0).performClick();
        host.settle();
        assertFalse(service.isActive());
        assertEquals("Unable to play Jet Takeoff", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        host.controller.recreate();
        assertEquals("Unable to play Jet Takeoff",
                ((TextView) host.controller.get().findViewById(R.id.track_title)).getText().toString());
    }
}
