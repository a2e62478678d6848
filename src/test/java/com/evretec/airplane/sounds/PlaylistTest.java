/*
 * Checks Playlist.Builder, the repeat-mode moves of Playlist and address matching in AudioItem.
 * build passes three file addresses but only two titles, one description and three type strings
 * with stray spaces and mixed case. The tests therefore also see how the builder handles short
 * arrays and loose type names, and how each repeat mode treats the ends of a three-track list.
 */
package com.evretec.airplane.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist build(Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "p";
        builder.repeatMode = repeatMode;
        // Values are matched by index: the third track gets no title, and " FILE " and "Stream"
        // must parse despite padding and case.
        builder.setTracks(new String[]{"a.wav", "http://h/b.mp3", "http://h/live"},
                new String[]{"A", "B"}, new String[]{"first"}, new String[]{"asset", " FILE ", "Stream"});
        return builder.build();
    }

    @Test
    public void builderMakesOneTrackPerFileWithTheValuesAtItsIndex() {
        Playlist playlist = build(Playlist.RepeatMode.OFF);
        assertEquals(3, playlist.getTrackCount());
        // A new playlist has no current track (-1); an index past the end gives null, and an
        // unknown type name such as podcast parses as FILE.
        assertEquals(-1, playlist.getCurrentIndex());
        AudioItem first = playlist.getTrack(0);
        assertEquals("A", first.title);
        assertEquals("first", first.description);
        assertTrue(first.isAsset());
        assertFalse(first.isDownloadable());
        assertEquals(AudioItem.Type.FILE, playlist.getTrack(1).type);
        assertTrue(playlist.getTrack(1).isDownloadable());
        assertTrue(playlist.getTrack(2).type.isLiveStream());
        assertNull(playlist.getTrack(2).title);
        assertNull(playlist.getTrack(3));
        assertEquals(AudioItem.Type.FILE, AudioItem.Type.parse("podcast"));
    }

    @Test
    public void movesFollowTheRepeatMode() {
        // OFF stops at both ends; ALL_TRACKS wraps from index 2 to 0 and back again; ONE_TRACK
        // stays on index 1 after completion, yet a manual next still advances to 2.
        Playlist off = build(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        assertFalse(off.moveNext(Playlist.MoveTrigger.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        off.movePrevious();
        assertEquals(0, off.getCurrentIndex());

        Playlist all = build(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.moveNext(Playlist.MoveTrigger.COMPLETION));
        assertEquals(0, all.getCurrentIndex());
        all.movePrevious();
        assertEquals(2, all.getCurrentIndex());

        Playlist one = build(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.moveNext(Playlist.MoveTrigger.COMPLETION));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.moveNext(Playlist.MoveTrigger.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void addressesMatchWithoutSchemeWwwCaseOrTrailingSlash() {
        // normalizeAddress drops the scheme, www and a trailing slash; isSame matches on that form
        // regardless of case while equals still tells the two items apart, and two nulls count as
        // the same.
        assertEquals("a.com/x.mp3", AudioItem.normalizeAddress("http://www.a.com/x.mp3/"));
        AudioItem a = new AudioItem("https://A.com/x.mp3", "A", AudioItem.Type.FILE);
        AudioItem b = new AudioItem("http://www.a.com/x.mp3", "B", AudioItem.Type.FILE);
        assertTrue(AudioItem.isSame(a, b));
        assertFalse(a.equals(b));
        assertFalse(AudioItem.isSame(a, null));
        assertTrue(AudioItem.isSame(null, null));
    }
}
