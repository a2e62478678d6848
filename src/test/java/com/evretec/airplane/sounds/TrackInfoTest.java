/*
 * Tests the track info dialog of Audio369202 under Robolectric. Each test starts the activity
 * through Host, picks an item's info from the context menu, lets Host settle queued work, and then
 * reads the fields of the latest dialog. Tags come from ShadowMediaMetadataRetriever entries that
 * are registered under the data source key before the fetch runs. The live stream case runs a
 * StreamStatusServer on the loopback address and holds a connection open so its status page counts
 * a listener.
 */
package com.evretec.airplane.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import streamstatus.StreamStatusServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private Audio369202 activity;

    @Before
    public void start() {
        // The media store reads an asset's tags by its place in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new Host();
        activity = host.start();
    }

    private String text(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A field that is not VISIBLE gives null, so assertNull checks that the view is hidden,
        // not that its text is empty.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private void askInfo(int position) {
        // The position becomes the item id and is paired with group 6, the two values
        // onContextItemSelected receives.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    @Test
    public void assetShowsItsTagsAndThePlaylistDescription() throws IOException {
        long offset;
        // The offset comes from the real descriptor so that the key built below matches the
        // "asset@" key the transform makes when the app opens this same asset.
        try (AssetFileDescriptor afd = activity.getAssets().openFd("cabin_chime.wav")) {
            offset = afd.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Crew");
        askInfo(2);
        // Before settling, only the progress dialog is up and the fetch is still pending.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settle();
        assertEquals("Chime", text(R.id.title_text));
        assertEquals("Crew", text(R.id.artist_text));
        assertNull(text(R.id.album_text));
        assertNull(text(R.id.year_text));
        assertNull(text(R.id.shoutcast_text));
        assertEquals("The seat belt chime in the cabin.", text(R.id.description_text));
    }

    @Test
    public void remoteFileShowsItsTags() throws IOException {
        String address = "http://127.0.0.1:8/remote.mp3";
        // An empty header map gives the same data source key as a plain URL, so the year tag is
        // found under it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(address, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1969");
        host.loadPlaylist(new AudioItem(address, "Remote", AudioItem.Type.FILE));
        askInfo(0);
        host.settle();
        assertEquals("1969", text(R.id.year_text));
        // The tags have a year but no title, so the title field shows the "(no title)"
        // placeholder.
        assertEquals("(no title)", text(R.id.title_text));
    }

    @Test
    public void liveStreamShowsTheServersStatus() throws IOException {
        StreamStatusServer server = new StreamStatusServer(0, "Clear skies, tower");
        try (InputStream listener = new URL("http://127.0.0.1:" + server.port() + "/stream").openStream()) {
            // The server counts a listener before it sends any bytes, so once this read returns
            // the status page reports current 1 and unique 1.
            listener.read(new byte[100]);
            host.loadPlaylist(new AudioItem("http://127.0.0.1:" + server.port() + "/stream", "Radio", AudioItem.Type.STREAM));
            askInfo(0);
            host.settle();
        } finally {
            // Stopping in finally clears the server's running flag, which ends the endless stream
            // loop even when an assertion fails.
            server.stop();
        }
        String nl = System.getProperty("line.separator");
        // The title joins the item title, a blank line and the song title from the status page.
        assertEquals("Radio" + nl + nl + "Clear skies, tower", text(R.id.title_text));
        assertEquals("Online" + nl + "Listeners: 1 (1 unique)" + nl + "Peak listeners: 1" + nl
                + "Maximum listeners: 32" + nl + "Bitrate: 128 kbps", text(R.id.shoutcast_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheInfoWithoutTags() throws IOException {
        // No asset has this name, so opening it fails, yet the item's own title and description
        // still show.
        AudioItem missing = new AudioItem("missing.wav", "Missing", AudioItem.Type.ASSET);
        missing.description = "Not shipped";
        host.loadPlaylist(missing);
        askInfo(0);
        host.settle();
        assertEquals("Missing", text(R.id.title_text));
        assertEquals("Not shipped", text(R.id.description_text));
        assertNull(text(R.id.artist_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTask() {
        askInfo(1);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle();
        assertNull(activity.currentTask);
        assertNull(activity.pendingItem);
        // Cancelling opens no new dialog, and the progress dialog is closed.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertTrue(!progress.isShowing());
    }

    @Test
    public void aPendingFetchComesBackAfterRecreation() {
        askInfo(0);
        // The activity is recreated while the fetch is still pending, and the recreated one gets
        // the pending item back.
        host.controller.recreate();
        Audio369202 recreated = host.controller.get();
        assertEquals("Jet Takeoff", recreated.pendingItem.title);
        // Android shows the saved managed dialog again; Robolectric's dialogs are not saved.
        recreated.showDialog(3);
        host.settle();
        assertTrue(recreated.showingTrackInfo);
        assertEquals("Jet Takeoff", text(R.id.title_text));
        assertEquals("A jet airliner at full thrust on the runway.", text(R.id.description_text));
    }

    @Test
    @Config(shadows = ExpandableSetting.class, instrumentedPackages = "com.evretec.airplane.sounds.Playlist")
    public void aPendingFetchComesBackBeforeAnExpandableListIsLoaded() {
        askInfo(0);
        host.controller.recreate();
        host.controller.get().showDialog(3);
        host.settle();
        assertEquals("Jet Takeoff", text(R.id.title_text));
    }

    @Test
    public void statusPagesParseOrGiveNone() {
        // The seven values map in order: 3 current, 0 status, 7 peak, 50 maximum, 2 unique, 64
        // bitrate. Everything after the sixth comma, "A, B", stays the title, comma included.
        TrackMetadata metadata = TrackMetadata.parse("<html><body>3,0,7,50,2,64,A, B</body></html>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(0, metadata.streamStatus);
        assertEquals(7, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("A, B", metadata.getSongTitle());
        // Malformed pages give back the same shared none() instance.
        assertSame(TrackMetadata.none(), TrackMetadata.parse("<html>1,1,1</html>"));
        assertSame(TrackMetadata.none(), TrackMetadata.parse("x,1,1,1,1,1,t"));
        assertNotNull(TrackMetadata.none().getSongTitle());
    }
}
