package com.evretec.airplane.sounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A cancellable background task that loads what the track info dialog shows.
 *
 * @param <P> what it loads from
 * @param <R> what it loads
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {

    public interface Listener {
        /**
         * @param info the track's tags, or null when none could be read
         */
        void onTrackInfoLoaded(AudioItem info);
    }

    /**
     * The title, artist, album and year tags of the retriever's source, or null without any.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever, String address) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        AudioItem item = new AudioItem(address, title, AudioItem.Type.FILE);
        item.artist = artist;
        item.album = album;
        item.year = year;
        return item;
    }
}
