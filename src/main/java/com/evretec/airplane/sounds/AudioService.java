/*
 * Keeps one MediaPlayer at a time for the current track of the playlist it holds, and moves
 * through STOPPED, PREPARING, PLAYING and PAUSED, announcing each step with STATE_CHANGED. Start
 * commands drive it. PLAY either plays at once or, for a playlist the service does not hold yet,
 * fires that playlist's load intent and waits. The playlist then arrives through the static
 * onPlaylistLoaded or onPlaylistExpanded, which post to the main thread and hand it to every live
 * instance. Player callbacks count only when they come from the current player, so a released
 * player's late events change nothing.
 */
package com.evretec.airplane.sounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays the tracks of a playlist with a MediaPlayer and reports what it does by local broadcast.
 * Bound through LocalBinder; started with the actions its get...Action() methods return.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The player's state; PREPARING counts as playing. A track paused while it prepares stays
     * PAUSED once prepared.
     */
    public enum State {
        /**
         * STOPPED is the starting state, and the state after a stop, a failure, or a track's end
         * without a next track.
         */
        STOPPED, PREPARING, PLAYING, PAUSED
    }

    /**
     * onStartCommand acts only on these actions; any other action, or a null intent, does nothing.
     */
    static final String ACTION_PLAY = "com.evretec.airplane.sounds.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.evretec.airplane.sounds.audio.action.PAUSE";
    static final String ACTION_STOP = "com.evretec.airplane.sounds.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.evretec.airplane.sounds.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.evretec.airplane.sounds.audio.action.NEXT";

    /**
     * TRACK_INDEX defaults to -1, which play turns into the current or first track;
     * PLAYLIST_LOAD_INTENT carries a PendingIntent, and TITLE is shown while the playlist loads.
     */
    static final String EXTRA_TRACK_INDEX = "com.evretec.airplane.sounds.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.evretec.airplane.sounds.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.evretec.airplane.sounds.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.evretec.airplane.sounds.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.evretec.airplane.sounds.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.evretec.airplane.sounds.extra.STATE";
    static final String EXTRA_ERROR_MESSAGE = "com.evretec.airplane.sounds.extra.ERROR_MESSAGE";

    /**
     * Every broadcast carries the default category; only STATE_CHANGED and ERROR carry extras.
     */
    static final String BROADCAST_STATE_CHANGED = "com.evretec.airplane.sounds.broadcast.STATE_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.evretec.airplane.sounds.broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.evretec.airplane.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = "com.evretec.airplane.sounds.broadcast.ERROR";

    /**
     * The services alive in this process, which the playlist manager's static calls reach.
     */
    private static final Set<AudioService> running = new CopyOnWriteArraySet<>();

    /**
     * Set by the screen and by the PLAYER_TYPE extra; sent with each STATE_CHANGED.
     */
    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Whether the player has finished preparing its track.
     */
    private boolean prepared;
    private State state = State.STOPPED;
    /**
     * False until setAutoAdvance is called; without it, each track stops at its end.
     */
    private boolean autoAdvance;
    /**
     * Kept after a stop, so onError and isStreaming still see the last track.
     */
    private AudioItem currentTrack;
    /**
     * Null until a track or a waiting PLAY's title sets it; until then getNowPlayingText gives
     * no_track.
     */
    private String nowPlayingText;
    /**
     * A PLAY request for a playlist this service did not hold yet: played once that playlist
     * arrives through onPlaylistLoaded or onPlaylistExpanded.
     */
    private String pendingPlaylistId;
    /**
     * -1 whenever no PLAY is waiting.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * Hands a loaded playlist to the running services; see adoptPlaylist. May be called from
     * any thread.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Posting to the main looper runs adoptPlaylist on the same thread as onStartCommand, so the
     * two never interleave, whatever thread the playlist came from.
     */
    private static void handOver(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The copy-on-write set is iterated over a snapshot, so services created or
                // destroyed in the meantime do not disturb the loop.
                for (AudioService service : running) {
                    service.adoptPlaylist(playlist);
                }
            }
        });
    }

    /**
     * A newer copy of the playlist this service holds replaces it, keeping the track that plays;
     * the playlist a PLAY request waits for is taken and that track played.
     */
    private void adoptPlaylist(Playlist newer) {
        // The pending fields are cleared before play, so a second delivery of the same playlist
        // takes the other branch instead of playing again.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newer.id)) {
            playlist = newer;
            int index = pendingTrackIndex;
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            play(index);
        } else if (newer.isSamePlaylist(playlist) && newer != playlist) {
            if (currentTrack != null) {
                // The playing track is looked up by normalized address, so the new copy's current
                // index points at it; if the track is absent, the copy keeps its own index.
                for (int i = 0; i < newer.getTrackCount(); i++) {
                    if (AudioItem.isSame(currentTrack, newer.getTrack(i))) {
                        newer.setCurrentIndex(i);
                        break;
                    }
                }
            }
            playlist = newer;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before anything broadcasts, since setState, broadcast and fail all use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered so that handOver reaches this instance; onDestroy removes it before freeing
        // the player.
        running.add(this);
    }

    @Override
    public void onDestroy() {
        running.remove(this);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The extra replaces playerType only when the intent has it.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY with no id, or with the held playlist's id, plays at once; for example,
            // holding "a" and asked for "b", the service waits for "b".
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When movePrevious or moveNext returns false, nothing plays and the state stays as it
            // was.
            if (playlist != null && playlist.movePrevious()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveNext(Playlist.MoveTrigger.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky, so a killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Asks the playlist manager for the playlist through the request's load intent and keeps the
     * track to play when it arrives.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        // A later request overwrites an earlier pending one; only the latest id is waited for.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            nowPlayingText = title;
            broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        }
        // Without a load intent, the request stays pending until a playlist with that id is handed
        // over some other way.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent drops the wait, but the title already broadcast stays.
                pendingPlaylistId = null;
                pendingTrackIndex = -1;
            }
        }
    }

    /**
     * Plays the playlist's track at index; an invalid index plays the current track, or the
     * first. A paused current track resumes.
     */
    private void play(int index) {
        // With no playlist or an empty one, nothing happens and the state is left unchanged.
        if (playlist == null || playlist.getTrackCount() == 0) {
            return;
        }
        // Example: with 3 tracks, index -1 and current index 1 play track 1; if the current index
        // is invalid too, track 0 plays.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem track = playlist.getTrack(index);
        // Resumes only when paused on the same track object at the current index. A track paused
        // before it finished preparing goes back to PREPARING, and onPrepared starts it.
        if (state == State.PAUSED && player != null && track == currentTrack && playlist.isCurrentIndex(index)) {
            if (prepared) {
                player.start();
            }
            setState(prepared ? State.PLAYING : State.PREPARING);
            return;
        }
        // In every other case the old player is freed first, so its pending callbacks no longer
        // match player and are ignored.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentTrack = track;
        nowPlayingText = (track.title != null && track.title.length() > 0) ? track.title : track.address;
        broadcast(BROADCAST_TRACK_CHANGED);
        broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        player = new MediaPlayer();
        // Listeners are set before prepareAsync, so no prepare, completion or error event is
        // missed.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Asset tracks open from the app's assets as a file descriptor with offset and length,
            // under the playlist's audioFolder; for example, folder "sounds" and address "a.mp3"
            // open "sounds/a.mp3". Other tracks pass their address straight to the player.
            if (track.isAsset()) {
                String path = track.address;
                if (playlist.audioFolder != null && playlist.audioFolder.length() > 0) {
                    path = playlist.audioFolder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(track.address);
            }
            // prepareAsync returns at once; onPrepared starts playback later, and the state is
            // PREPARING until then.
            player.prepareAsync();
            setState(State.PREPARING);
        } catch (IOException | RuntimeException e) {
            fail(track);
        }
    }

    /**
     * Frees the player and sets STOPPED before broadcasting, so receivers see the stop before the
     * error message, which names the track by title or, without one, by address.
     */
    private void fail(AudioItem track) {
        releasePlayer();
        setState(State.STOPPED);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play_track,
                track.title != null ? track.title : track.address));
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // Also applies while PREPARING: the unprepared player is not touched, and because the
        // state is no longer PREPARING, onPrepared will not start it.
        if (isPlaying()) {
            if (prepared) {
                player.pause();
            }
            setState(State.PAUSED);
        }
    }

    private void stop() {
        releasePlayer();
        // A second stop broadcasts nothing.
        if (state != State.STOPPED) {
            setState(State.STOPPED);
        }
    }

    private void releasePlayer() {
        // prepared is reset with the player, so getPosition and rewind do nothing until the next
        // track is prepared.
        if (player != null) {
            player.release();
            player = null;
            prepared = false;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            prepared = true;
            // A track paused while preparing stays paused here; a later play calls start.
            if (state == State.PREPARING) {
                mp.start();
                setState(State.PLAYING);
            }
        }
    }

    /**
     * At a track's end the next one plays only with auto-advance, as the repeat mode allows.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // The trigger lets the playlist tell a track's end from a manual skip; when moveNext gives
        // no next track, the service stops.
        if (autoAdvance && playlist != null && playlist.moveNext(Playlist.MoveTrigger.COMPLETION)) {
            releasePlayer();
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true means MediaPlayer does not also call onCompletion; errors from a released
        // player are swallowed.
        if (mp == player && currentTrack != null) {
            fail(currentTrack);
        }
        return true;
    }

    /**
     * Broadcasts on every call, even when the state is unchanged.
     */
    private void setState(State newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isActive() {
        return state != State.STOPPED;
    }

    /**
     * Playing a track from a network address.
     */
    public boolean isStreaming() {
        // isStream is false for assets, so only network addresses count.
        return isPlaying() && currentTrack != null && currentTrack.isStream();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * The current track's title (its address when it has none), or no_track.
     */
    public String getNowPlayingText() {
        return (nowPlayingText != null) ? nowPlayingText : getString(R.string.no_track);
    }

    public AudioItem getCurrentTrack() {
        return currentTrack;
    }

    /**
     * Without a playlist this reports OFF, and setRepeatMode does nothing.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The position in the current track in milliseconds, -1 without one.
     */
    public int getPosition() {
        // Only a prepared player has a position, so a track still preparing gives -1.
        return (player != null && prepared) ? player.getCurrentPosition() : -1;
    }

    /**
     * Back to the start of the current track.
     */
    public void rewind() {
        if (player != null && prepared) {
            // Ignored until the track is prepared.
            player.seekTo(0);
        }
    }

    /**
     * The same state the last STATE_CHANGED broadcast carried, since setState sets it and
     * broadcasts together.
     */
    public State getPlaylistState() {
        return state;
    }
}
