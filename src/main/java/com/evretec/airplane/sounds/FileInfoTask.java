/*
 * Feeds the asset's bytes to a MediaMetadataRetriever and gives it to readTags with no address.
 * The result goes to the listener, and it is null when reading fails.
 */
package com.evretec.airplane.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded tags of an asset the caller has opened, and closes it.
 */
public class FileInfoTask extends TrackInfoLoader<AssetFileDescriptor, AudioItem> {
    private final Listener listener;

    public FileInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor can span more than this asset, so its offset and length bound what is
            // read.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever, null);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs whether the tags were read or not, and closes the descriptor the caller handed
            // over.
            try {
                retriever.release();
                files[0].close();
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
