/*
 * Points a MediaMetadataRetriever at the address and gives it to readTags along with that address.
 * The result goes to the listener, and it is null when reading fails.
 */
package com.evretec.airplane.sounds;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded tags of a file at a network address.
 */
public class MetadataTask extends TrackInfoLoader<String, AudioItem> {
    private final Listener listener;

    public MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... addresses) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The retriever reads from the address itself, with no extra request headers.
            retriever.setDataSource(addresses[0], new HashMap<String, String>());
            return readTags(retriever, addresses[0]);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs whether the tags were read or not.
                retriever.release();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem info) {
        listener.onTrackInfoLoaded(info);
    }
}
