/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions are built from getPrefix(). Each
 * step records a PlaylistStatus both in the volatile field and in private SharedPreferences, so
 * other components can query progress through the static readStatus-based helpers without binding
 * to the service. A successful load publishes its Playlist in the static currentPlaylist. An
 * expand reads that playlist, builds a fuller one from string-array resources and replaces it, and
 * a save persists currentPlaylist. Cancel intents are acted on in onStartCommand on the calling
 * thread, so they take effect while an earlier request is still running on the worker.
 */
package com.evretec.airplane.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// @formatter:off
public class Audio369202_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file holding the last recorded status under the key STATUS, written by
     * putStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "com.evretec.airplane.sounds.Audio369202.PlaylistManager";

    /**
     * These are suffixes after getPrefix() + "broadcast". For example, the loaded action is
     * "com.evretec.airplane.sounds.Audio369202.PlaylistManager.broadcast.PLAYLIST_LOADED".
     */
    private static final String					PLAYLIST_LOADED_SUCCESS							= ".PLAYLIST_LOADED";
    private static final String					PLAYLIST_NOT_LOADED_SUCCESS						= ".PLAYLIST_NOT_LOADED";
    private static final String					PLAYLIST_EXPANDED_SUCCESS						= ".PLAYLIST_EXPANDED";
    private static final String					PLAYLIST_SAVED_SUCCESS							= ".PLAYLIST_SAVED";
    private static final String					ERROR															= ".ERROR";

    /**
     * An intent action for initiating loading of a playlist
     */
    private static final String					ACTION_LOAD												= "action.LOAD";
    /**
     * An intent action for initiating expansion of a loaded playlist
     */
    private static final String					ACTION_EXPAND											= "action.EXPAND";
    /**
     * An intent action for saving or persisting a loaded and expanded playlist, if it needs to be saved after loading and/or being expanded
     */
    private static final String					ACTION_SAVE												= "action.SAVE";
    /**
     * An intent action for cancelling the loading or expanding of a playlist
     */
    private static final String					ACTION_CANCEL											= "action.CANCEL";

    /**
     * An action sent in a local broadcast to report that a playlist was loaded successfully
     */
    private static final String					BROADCAST_PLAYLIST_LOADED_SUCCESS					= getPrefix() + "broadcast"
                                                                                                    + PLAYLIST_LOADED_SUCCESS;
    /**
     * An action sent in a local broadcast to report that a playlist was not loaded successfully
     */
    private static final String					BROADCAST_PLAYLIST_NOT_LOADED_SUCCESS				= getPrefix() + "broadcast"
                                                                                                    + PLAYLIST_NOT_LOADED_SUCCESS;
    /**
     * An action sent in a local broadcast to report that a playlist was expanded successfully
     */
    private static final String					BROADCAST_PLAYLIST_EXPANDED_SUCCESS				= getPrefix() + "broadcast"
                                                                                                    + PLAYLIST_EXPANDED_SUCCESS;
    /**
     * An action sent in a local broadcast to report that a playlist was saved (and persisted) successfully
     */
    private static final String					BROADCAST_PLAYLIST_SAVED_SUCCESS					= getPrefix() + "broadcast"
                                                                                                    + PLAYLIST_SAVED_SUCCESS;
    /**
     * An action sent in a local broadcast to report that an error occurred processing the PlaylistManager intent
     */
    private static final String					BROADCAST_ERROR											= getPrefix() + "broadcast"
                                                                                                    + ERROR;

    private static final String					EXTRA_FILENAME											= "com.evretec.airplane.sounds.PlaylistManager.extra.FILENAME";
    private static final String					EXTRA_PLAYLIST_ID										= "com.evretec.airplane.sounds.PlaylistManager.extra.PLAYLIST_ID";
    private static final String					EXTRA_FILES_RES_ID									= "com.evretec.airplane.sounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String					EXTRA_TITLES_RES_ID									= "com.evretec.airplane.sounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String					EXTRA_DESCRIPTIONS_RES_ID							= "com.evretec.airplane.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String					EXTRA_TRACK_TYPES_RES_ID							= "com.evretec.airplane.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String					EXTRA_SAVE_AFTER_EXPANDING						= "com.evretec.airplane.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String					EXTRA_MAX_AGE_MILLISECS								= "com.evretec.airplane.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String					EXTRA_STATUS													= "com.evretec.airplane.sounds.PlaylistManager.extra.STATUS";

    private static final String					STATUS																= "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; used only when a load intent carries no max-age extra.
     */
    private static final long						STALE_TRACK_AGE_MILLIS_DEFAULT = 24l * 60l * 60l * 1000l;	// one day

    /** The playlist file loader and saver. Kept in a field so that it can be cancelled. */
    private volatile Playlist.Persister						loader;
    /**
     * Kept in a field so onStartCommand and onDestroy, which run on the main thread, can cancel an
     * expansion running on the worker thread; volatile so that thread sees the latest instance.
     */
    private volatile Playlist.Expander						expander;
    /**
     * Set only by a cancel intent in onStartCommand; the load handler checks it after loading and
     * the expand handler checks it before expanding.
     */
    private volatile boolean						cancelled;
    /**
     * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist.
     * It is replaced after a successful load or expand and read by the expand and save handlers.
     */
    private static Playlist							currentPlaylist;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus					status												= PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate; every broadcast path depends on it.
     */
    private LocalBroadcastManager										localBroadcastManager;

    /**
     * Creates the service with a named worker thread.
     */
    public Audio369202_PlaylistManager() {
        // Names the worker thread on which onHandleIntent runs.
        super("Audio369202_PlaylistManager");
    }

    /**
     * Returns the loaded Playlist, or null with the status explaining why. With maxAgeMillis
     * 86,400,000 and a file timestamp 90,000,000 ms before t0, age exceeds the limit, so the
     * status is STALE and the result is null. A maxAgeMillis of 0 or less skips the age check
     * entirely.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.Persister();
        if (loader != null) {
            try {
                // Taken before load() so the time spent loading does not count toward the
                // playlist's age.
                long t0 = System.currentTimeMillis();
                loader.load(this, filename);		// load it up
                // A FAILED load throws nothing; it is reported as ERROR_LOADING and the method
                // returns null.
                if (!loader.isCancelled() && loader.state != Playlist.Persister.State.FAILED) {
                    // A timestamp later than t0 gives a negative age, which the next check also
                    // treats as stale.
                    long age = t0 - loader.timestampMillis;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller publishes currentPlaylist and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.state == Playlist.Persister.State.FAILED) {
                    // A cancelled load sets no status here; the caller sees the cancellation and
                    // sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; a missing file gets its own
                // NOT_FOUND status and a null result.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Builds an explicit intent for startService. Passing 0 as max age overrides the one-day
     * default that onHandleIntent applies when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(getPrefix() + ACTION_LOAD, null, context, Audio369202_PlaylistManager.class);

        result.putExtra(Audio369202_PlaylistManager.EXTRA_FILENAME, filename);
        result.putExtra(Audio369202_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);	// no maximum age, so the playlist is never treated as stale

        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values come only from status.name()
     * in putStatus, so valueOf maps them back to the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS)) {
            String status = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }

        return result;
    }

    /**
     * Returns the prefix for intent actions and broadcast actions.
     *
     * @return the prefix, ending with a dot
     */
    public static String getPrefix() {
        // Shared by the incoming action strings and the outgoing broadcast actions, so senders and
        // receivers must build their actions from this same value.
        return "com.evretec.airplane.sounds.Audio369202.PlaylistManager.";
    }

    /**
     * Lets other classes supply the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio369202_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the status moves from SAVING to SAVED, with a saved broadcast, or to
     * ERROR_SAVING if the Persister throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this saver; its SAVING check keeps it
            // from cancelling a save in progress.
            loader = new Playlist.Persister(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates memory and preferences together, so the worker's own checks and other components'
     * queries agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED_SUCCESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit() writes to disk synchronously on the worker thread, so the status is
                // stored before the broadcast that follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * occurred; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so the answer reflects whatever was last committed by any
     * instance, even if no request is running now.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True only while the last committed status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True only while the last committed status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, since every outcome is reported through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running load as cancelled, except while SAVING, so an in-progress
        // save is not abandoned when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.Persister.State.PENDING || loader.state == Playlist.Persister.State.RUNNING)) {
            loader.state = Playlist.Persister.State.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the processing happens on a worker thread that runs
     * independently from other application logic. So, if this code takes a long time, it will hold up other requests to the same IntentService, but it will not hold up anything
     * else. When all requests have been handled, the IntentService stops itself, so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing. Each branch sets an in-progress status first, then a final
        // status, then sends exactly one outcome broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist result = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist more than one day old is treated as stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, STALE_TRACK_AGE_MILLIS_DEFAULT);		// default a playlist to being stale after a day

                if (filename != null && !"".equals(filename)) {
                    result = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a load cancelled after it
                    // produced a playlist still reports CANCELLED_LOADING and is not published.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result == null) {
                        // A null result here means NOT_FOUND, STALE or ERROR_LOADING; the status
                        // name lets receivers tell these apart.
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED_SUCCESS);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (result != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED_SUCCESS);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = result;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static playlist once into a local, so the rest of this branch uses the
                // same instance even if setCurrentPlaylist is called meanwhile.
                Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = original.id;
                // Each resource id defaults to 0 when absent. Resources.getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must
                // supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0), descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), trackTypeResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename passes this check, but
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else if (original != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Copies the header fields from the loaded playlist; the tracks come from
                        // four parallel string arrays read from resources.
                        expander = new Playlist.Expander(original.id, original.name);
                        if (expander != null) {
                            expander.description = original.description;
                            expander.artist = original.artist;
                            expander.genre = original.genre;
                            expander.coverArt = original.coverArt;
                            String[] files = resources.getStringArray(filesResId), titles = resources.getStringArray(titlesResId), descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypeResId);
                            expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before success, so a cancelled expansion never replaces
                // currentPlaylist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before the broadcast and before
                    // any save.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED_SUCCESS);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers reading getCurrentPlaylist
                        // get the expanded version.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread, after the expanded broadcast,
                        // and sends its own saved or error broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getPrefix() + ACTION_SAVE).equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist is null or no
                // filename was given.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(pl, filename);
            } else if ((getPrefix() + ACTION_CANCEL).equals(action)) {
                ;	// cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so the flags are set immediately rather than after the worker
        // finishes its current request. super.onStartCommand still queues the intent, and
        // onHandleIntent ignores it.
        if (intent != null && (getPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // Writes the Persister state directly; loadPlaylist and the load handler see it
                // through isCancelled().
                loader.state = Playlist.Persister.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id stops the service regardless of how many requests are
            // still queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
