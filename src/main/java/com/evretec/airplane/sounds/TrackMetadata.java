package com.evretec.airplane.sounds;

/**
 * What a live stream's server tells of it: online status, listener counts, bitrate and the song
 * that plays.
 */
public class TrackMetadata {
    private static final TrackMetadata NONE = new TrackMetadata();

    /**
     * 1 when the server has a source on the air, 0 when not.
     */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The shared metadata that stands for none could be read.
     */
    static TrackMetadata none() {
        return NONE;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a status page body ("7.html"): the seven values current listeners, stream status,
     * peak listeners, max listeners, unique listeners, bitrate and song title, separated by
     * commas (the title may hold more), inside HTML tags.
     *
     * @return the metadata, or none() when the page is not of that form
     */
    static TrackMetadata parse(String page) {
        if (page == null) {
            return NONE;
        }
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return NONE;
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.streamStatus = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
            metadata.songTitle = values[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return NONE;
        }
    }
}
