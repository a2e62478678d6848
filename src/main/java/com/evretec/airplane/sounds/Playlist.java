package com.evretec.airplane.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of a soundboard with the current position in them and how playback moves on.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum SortMode {
        MANUAL
    }

    /**
     * What asks for the next track: the user (MANUAL), or the end of the current one
     * (COMPLETION), which repeats that track under ONE_TRACK.
     */
    public enum MoveTrigger {
        MANUAL, COMPLETION
    }

    public String id;
    public String name;
    public String description;
    public String artist;
    public String genre;
    public String coverArt;
    public String source;
    public String audioFolder;
    public long updateTime;
    public int currentIndex = -1;
    public List<AudioItem> tracks = new ArrayList<>();
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public SortMode sortMode = SortMode.MANUAL;
    public String ownerClassName;
    /**
     * The audio service's state when the playlist was handed over; not saved.
     */
    public AudioService.State serviceState;

    Playlist() {
    }

    /**
     * The playlist a persister loaded.
     */
    Playlist(Persister persister, Context context) {
        copyFrom(persister.playlist);
    }

    private void copyFrom(Playlist other) {
        id = other.id;
        name = other.name;
        description = other.description;
        artist = other.artist;
        genre = other.genre;
        coverArt = other.coverArt;
        source = other.source;
        audioFolder = other.audioFolder;
        updateTime = other.updateTime;
        currentIndex = other.currentIndex;
        tracks = new ArrayList<>(other.tracks);
        repeatMode = other.repeatMode;
        shuffleMode = other.shuffleMode;
        sortMode = other.sortMode;
        ownerClassName = other.ownerClassName;
    }

    /**
     * Whether this app's playlist is managed by the playlist manager (loaded, expanded and
     * saved) rather than built from the resource arrays; a setting the app ships.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Audio369202_playlist_expandable);
    }

    /**
     * Whether playlists that share an id are also compared field by field before one replaces
     * the other in the audio service; always so in this app.
     */
    static boolean checkEquality() {
        return true;
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /**
     * The track at index, or null for an invalid index.
     */
    public AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getTrackAddress(int index) {
        AudioItem track = getTrack(index);
        return (track != null) ? track.address : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Sets the current index; an invalid index leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    /**
     * True for another copy of this playlist: both have the same non-null id.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the previous track; before the first one ALL_TRACKS wraps to the last, any other
     * mode stays on the first.
     *
     * @return whether the index changed
     */
    public boolean movePrevious() {
        if (tracks.isEmpty()) {
            return false;
        }
        int old = currentIndex;
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? tracks.size() - 1 : 0;
        }
        return old != currentIndex;
    }

    /**
     * Moves to the next track. At the end of the list ALL_TRACKS wraps to the first track and
     * the other modes stay; the end of a track under ONE_TRACK keeps that track.
     *
     * @return whether there is a track to play next: false past the end without ALL_TRACKS
     */
    public boolean moveNext(MoveTrigger trigger) {
        if (tracks.isEmpty()) {
            return false;
        }
        if (trigger == MoveTrigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (currentIndex + 1 < tracks.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * One track per file; the title, description and type at the same index where the arrays
     * have one.
     */
    static List<AudioItem> makeTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> result = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            AudioItem item = new AudioItem(files[i], valueAt(titles, i),
                    AudioItem.Type.parse(valueAt(types, i)));
            item.description = valueAt(descriptions, i);
            result.add(item);
        }
        return result;
    }

    private static String valueAt(String[] values, int index) {
        return (values != null && index < values.length) ? values[index] : null;
    }

    /**
     * Builds a playlist from the track resource arrays.
     */
    public static class Builder {
        public enum AutoplayMode {
            ALLOWED
        }

        public String id;
        public AutoplayMode autoplay;
        public SortMode sortMode = SortMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = makeTracks(files, titles, descriptions, types);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.sortMode = sortMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.tracks = new ArrayList<>(tracks);
            playlist.updateTime = System.currentTimeMillis();
            return playlist;
        }
    }

    /**
     * Builds the expanded playlist from the track resource arrays for the playlist manager; it
     * can be cancelled from another thread.
     */
    public static class Expander {
        public enum State {
            PENDING, RUNNING, DONE, CANCELLED
        }

        public volatile State state = State.PENDING;
        public String description;
        public String artist;
        public String genre;
        public String coverArt;
        private final String id;
        private final String name;
        private String[] files, titles, descriptions, types;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * The expanded playlist, or null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.coverArt = coverArt;
            playlist.tracks = makeTracks(files, titles, descriptions, types);
            playlist.updateTime = System.currentTimeMillis();
            if (isCancelled()) {
                return null;
            }
            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON to a file in the app's private files, and loads one back with the
     * time it was saved.
     */
    public static class Persister {
        public enum State {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile State state = State.PENDING;
        /**
         * When the loaded playlist was saved, in milliseconds since the epoch.
         */
        public long timestampMillis;
        Playlist playlist;

        public Persister() {
        }

        public Persister(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Loads the named file. A file that is not valid playlist JSON ends FAILED.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read
         */
        public void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.description = json.optString("description", null);
                loaded.artist = json.optString("artist", null);
                loaded.genre = json.optString("genre", null);
                loaded.coverArt = json.optString("coverArt", null);
                loaded.source = json.optString("source", null);
                loaded.audioFolder = json.optString("audioFolder", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.updateTime = json.getLong("updateTime");
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.sortMode = SortMode.valueOf(json.getString("sortMode"));
                JSONArray array = json.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = array.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("address"), track.optString("title", null),
                            AudioItem.Type.valueOf(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    item.description = track.optString("description", null);
                    loaded.tracks.add(item);
                }
                loaded.currentIndex = json.getInt("currentIndex");
                timestampMillis = json.getLong("savedAt");
                playlist = loaded;
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        /**
         * Writes the playlist with the current time as its save time.
         */
        public void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("savedAt", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("artist", playlist.artist);
                json.put("genre", playlist.genre);
                json.put("coverArt", playlist.coverArt);
                json.put("source", playlist.source);
                json.put("audioFolder", playlist.audioFolder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("updateTime", playlist.updateTime);
                json.put("currentIndex", playlist.currentIndex);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("sortMode", playlist.sortMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    array.put(new JSONObject().put("address", item.address).put("title", item.title)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year)
                            .put("description", item.description).put("type", item.type.name()));
                }
                json.put("tracks", array);
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }
}
