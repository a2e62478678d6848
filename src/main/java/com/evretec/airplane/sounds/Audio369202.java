/*
 * Shows one playlist of audio tracks in a RecyclerView and drives its playback and downloads
 * through two bound services, AudioService and AudioCacheService. The list comes straight from
 * string-array resources or, for an expandable playlist, from Audio369202_PlaylistManager. That
 * manager's local broadcasts replace the playlist, reconcile it with the audio service's copy and
 * refresh the adapter. onStart binds both services and registers three receivers; onStop saves an
 * expandable playlist, unbinds and unregisters them. Each cache-service connection runs a
 * CacheSyncTask against stored files and the playing track. Track context-menu actions set
 * ringtone-type sounds after permission steps, share text, or fill a track info dialog from
 * background tasks.
 */
package com.evretec.airplane.sounds;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio369202 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Reported as the analytics activity type and lowercased by getEventName, which therefore
     * yields "soundboard_event".
     */
    private static final String ACTIVITY_TYPE = "Soundboard";

    /**
     * Playlist file name handed to the playlist manager for every load, save and expand request.
     * Context-menu group 11 also attaches a load intent for this file to its play intent.
     */
    private static final String TRACKS_FILENAME = "Audio369202_playlist.json";
    /**
     * Cache file the cache service is switched to when it connects here. cacheServiceConnection
     * stores and saves any other current cache file before switching.
     */
    private static final String MEDIA_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Separately stored cache data that cacheServiceConnection asks AudioCacheLoader to merge into
     * the current cache and then delete. This happens when that file is found and is not already
     * the current file.
     */
    private static final String MEDIA_CACHE_SERVICE_FILENAME = "Audio369202_cache.dat";
    /**
     * Id given both to the playlist built from resources in onCreate and to the template playlist
     * in expandPlaylist, so both ways of building this list carry the same id.
     */
    private static final String SAVED_PLAYLIST_ID = "Audio369202/playlist_0";

    /**
     * Group ids of the track context menu. onCreateItemMenu adds entries in groups 1 to 4, using
     * the track position as the item id, and onContextItemSelected switches on the group to pick
     * the action.
     */
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TITLE = 6;
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;

    /**
     * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills. The
     * progress dialog starts the metadata fetch, and the info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The first three codes name which sound to set. They serve as the soundSelect argument of
     * applyItemAsSound, as the storage permission request code, and as the case keys of
     * onRequestPermissionsResult, which maps 1, 2 and 3 to the ringtone, notification and alarm
     * types.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound only for this code.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Preference key in the "com.evretec.airplane.sounds.SoundBoardActivity" preferences, holding
     * a RepeatMode name().
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. The same constant is
     * used for each put and get, so only the constant's string value ties the two together.
     */
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_PENDING_TRACK_ITEM = "GettingTrackInfo";
    private static final String SAVED_LAST_BAD7_HTML = "LastBad7Html";
    private static final String SAVED_IS_PROGRESS_SPINNING = "StartProgressWhenActionReady";
    private static final String SAVED_CAN_REFRESH = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * Key used for extra is the key used by SetRingtoneService, to avoid creating dependencies.
     */
    private static final String ITEM_TO_SET_AS_RINGTONE_EXTRA = "com.evretec.airplane.sounds.SetRingtoneService.AUDIO_ITEM";

    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers it
     * when null, and onStop unregisters it and sets it back to null, so repeated onStart calls
     * never register twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Null until onCreate builds it or a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers
     * it. onServiceConnected may swap in the service's own instance when isSamePlaylist matches.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected from the binder. Several context-menu actions call it directly
     * when it is set and fall back to a startService intent when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * True from the cache connection's onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean cacheServiceBound;
    /**
     * A bind to the cache service that onStop must release, connected or not.
     */
    private boolean cacheServiceStarted;
    /**
     * Created anew on each cache-service connection and cancelled with interruption in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Compared with a live stream's address in hasNewBad7Html to decide whether metadata is
     * fetched. Its value is kept across recreation through the bundle.
     */
    volatile String lastBad7Html;
    /**
     * Chosen in onCreate from Playlist.isExpandable or from the bundle. When true, onStop saves
     * the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Set in onServiceConnected. onStop unbinds without clearing it, and only onDestroy sets it
     * back to null.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack binds
     * again while it is false.
     */
    private boolean serviceBound = false;

    /**
     * Inflated when DIALOG_TRACK_INFO is created. onPrepareDialog fills its views, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView = null;
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * Cleared in onCreate. When true, the next refreshList or audio-service connection plays track
     * 0 and then clears it.
     */
    private boolean autoRefreshPending;
    /**
     * True means the refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner once the item is found, and the flag is saved in the
     * bundle.
     */
    private boolean refreshAnimating;
    /**
     * True while the track info dialog is meant to be on screen. Its OK button and its cancel
     * listener clear it, and the flag is saved in the bundle.
     */
    boolean showingTrackInfo;
    /**
     * Set as soon as a bind to the audio service is requested, before it connects. This stops
     * onStart from binding twice and lets onStop unbind a bind that never connected.
     */
    private boolean serviceStarted = false;
    private StatusImageAnimator statusImageAnimator;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared at the end of onPause. While it is
     * true, onUserLeaveHint and onDestroy leave playback running.
     */
    private boolean retainingConfig;

    /**
     * Background task loading the track info for the dialogs; it holds a StreamStatusTask,
     * FileInfoTask or MetadataTask. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoLoader currentTask;
    /**
     * Last text pushed to the track_title view by setStatusText. It is saved in the bundle and
     * reapplied in onCreate.
     */
    private String statusText;
    /**
     * Non-null only while the current options menu keeps the refresh item. Starting and stopping
     * the refresh animation both go through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * Each flag gates both adding the matching context-menu entry and acting on it. Share starts
     * false, so group 4 is neither added nor handled while it stays false.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * While false, onCreateOptionsMenu removes the share action from the options menu.
     */
    private boolean showShareAction = false;
    /**
     * Rotation of the default display, taken in onCreate, or -1 when no display is found; onPause
     * compares it with the current rotation.
     */
    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 meaning none. refreshList or
     * onServiceConnected consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Track whose info the progress dialog is fetching. It is saved as a parcelable, and a
     * non-null value at recreation makes onCreate request a playlist load with max age 0.
     */
    AudioItem pendingItem;
    /**
     * Pending sound code (1, 2 or 3) and track position, carried across the write-settings screen
     * and the storage permission request. -1 in both means nothing is pending, and refusals,
     * cancels and completed requests all reset them to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Contents of the track info dialog, set by showTrackInfo or the TrackInfoLoader listener and
     * rendered by onPrepareDialog. onPrepareDialog hides every optional section whose string is
     * null or empty, and all of these fields are saved in the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * One toast reused by setRepeatMode, so quick repeat-mode changes replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * These views are found lazily and cached. onStop clears titleView and seekBar and playTrack
     * clears titleView, so the next use looks them up again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Visibility that the next blink run applies to currentTimeView.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity on the main thread, so runnables posted to it run on the
     * main thread after the current callback returns.
     */
    private final Handler handler = new Handler();

    // Blinks the current time display
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio369202.this.currentTimeView != null)
            {
                // Applies the flag and then flips it, so consecutive runs alternate; with the flag
                // starting false, the first run hides the time. Nothing happens until
                // currentTimeView has been looked up.
                Audio369202.this.currentTimeView.setVisibility(
                        Audio369202.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio369202.this.blinkVisible = !Audio369202.this.blinkVisible;
            }
        }
    });

    private int titleTextColor = -536870913;
    private int subtitleTextColor = -536870913;

    private static boolean firstLaunch = true;

    /**
     * Shared by all instances; isParentReachable queries it with the key "material".
     */
    private static AndromoActivity.ParentReachability parentChecker =
            new AndromoActivity.ParentReachability();

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * @param bundle If not null, activity is recreating and state has been saved in this bundle.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        Intent intent;

        // Fetched here because onStart registers every receiver through it, and onStart runs after
        // onCreate.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialised before any CacheSyncTask can call NetworkChecker.isConnected.
        NetworkChecker.init(this);

        this.setToolbarTitle(R.string.Audio369202_activity_title);

        // Set up the recycler view
        this.recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter content changes do not change its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Find activity index (used for sharing what the user is listening to)
        if (this.activityIndex == -1)
        {
            // Looks for this class's name among activity_000_classes, with each entry prefixed by
            // the package name and a dot. Example: entry "Audio369202" matches
            // "com.evretec.airplane.sounds.Audio369202". No match leaves activityIndex at -1. The
            // index is passed to LabelResolver.getLabel for share text.
            String[] menuClasses = this.getResources().getStringArray(R.array.activity_000_classes);
            final String currentClass = this.getClass().getName();
            final String qualifiedClass = this.getPackageName() + ".";
            int classId = -1;
            for (int i = 0, len = menuClasses.length; i < len; i++)
            {
                if (currentClass.equals(qualifiedClass + menuClasses[i]))
                {
                    classId = i;
                    break;
                }
            }
            this.activityIndex = classId;
        }

        // Load saved state if app had to be recreated
        boolean showingTrackInfo = false;
        // A non-null bundle means the activity is being recreated. All state is restored here,
        // since onRestoreInstanceState only calls super.
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean(SAVED_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            this.lastBad7Html = bundle.getString(SAVED_LAST_BAD7_HTML);
            this.pendingItem = bundle.getParcelable(SAVED_PENDING_TRACK_ITEM);
            // A fetch that was still pending counts as showing info for the local flag, which
            // selects max age 0 for the playlist load below.
            if (this.pendingItem != null) showingTrackInfo = true;
            this.trackInfoTitle = bundle.getString(SAVED_TRACK_INFO_TITLE);
            this.trackInfoAlbum = bundle.getString(SAVED_TRACK_INFO_ALBUM);
            this.trackInfoArtist = bundle.getString(SAVED_TRACK_INFO_ARTIST);
            this.trackInfoYear = bundle.getString(SAVED_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = bundle.getString(SAVED_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = bundle.getString(SAVED_TRACK_INFO_DESCRIPTION);
            // The key is absent when the dialog was not showing at save time, which gives 0, the
            // top of the description.
            this.trackInfoScrollY = bundle.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = bundle.getString(SAVED_STATUS_TEXT);
            // setStatusText looks up the track_title view if it is not cached yet.
            if (this.statusText != null) this.setStatusText(this.statusText);
            // Restores a pending spinner request; onCreateOptionsMenu restarts the animation once
            // the refresh item appears.
            this.refreshAnimating = bundle.getBoolean(SAVED_IS_PROGRESS_SPINNING);
            this.needRefreshAction = bundle.getBoolean(SAVED_CAN_REFRESH);
            this.playlistExpandable = bundle.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        // Load intent extras
        intent = this.getIntent();
        // autoPlayTrack stays -1 when the extra is missing.
        if (intent != null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoRefreshPending = false;

        // If the playlist manager is busy, leave the playlist empty and refreshing;
        // otherwise, load or build the list.
        if (Audio369202_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Only on a fresh start; after recreation these flags come from the bundle and are
            // left as saved.
            if (bundle == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }

            // While the manager is busy, the list stays empty until its broadcast delivers the
            // playlist. Only an expansion shows the spinner.
            if (Audio369202_PlaylistManager.isExpanding(this))
            {
                this.startRefreshAnimation();   // start spinning the expander
            }
        }
        else
        {
            // An expandable playlist is loaded by the playlist manager;
            // otherwise it is built from the resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this);
            // An expandable list arrives later, through PLAYLIST_LOADED, or through
            // PLAYLIST_NOT_LOADED followed by an expansion.
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // The max age is a day. A max age of 0 is sent instead
                // when the track info dialog was showing or a fetch was pending at recreation. The
                // local showingTrackInfo used here includes the pending case.
                long maxAgeMs = ((showingTrackInfo || pendingItem != null) ? 0 : DateUtils.DAY_IN_MILLIS);
                // Example: a fresh start with no pending info sends DateUtils.DAY_IN_MILLIS,
                // 86,400,000 ms. A recreation while the info dialog was open sends 0.
                this.loadPlaylist(maxAgeMs);
            }
            else
            {
                // Initialize from the given array resource IDs
                Playlist.Builder builder = new Playlist.Builder(this);

                builder.id = SAVED_PLAYLIST_ID;
                builder.autoplay = Playlist.Builder.AutoplayMode.ALLOWED;
                Resources res = this.getResources();
                // The files, titles, descriptions and track types arrays are passed in the order
                // setTracks takes them.
                builder.setTracks(res.getStringArray(R.array.Audio369202_track_files),
                        res.getStringArray(R.array.Audio369202_track_titles),
                        res.getStringArray(R.array.Audio369202_track_descriptions),
                        res.getStringArray(R.array.Audio369202_track_types));
                builder.sortMode = Playlist.SortMode.MANUAL;
                // The shuffle and repeat modes come from the same getters the broadcast handlers
                // use, so built and loaded playlists start with matching modes.
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                // refreshList below creates the adapter for this playlist and restores the saved
                // scroll position.
                this.playlist = builder.build();

                // Show the playlist
                this.refreshList();
            }
        }

        // Set volume control on speakers
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure ads
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Remember the display rotation; onPause compares it to tell a
        // rotation apart from the user leaving the activity.
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // If no display is found this stays -1, which differs from every value getRotation
        // returns. onPause then does not stop playback for this instance.
        if (display != null) this.displayRotation = display.getRotation();
    }

    /**
     * Index of this class in activity_000_classes, -1 until onCreate finds it or when it is not
     * listed. LabelResolver.getLabel turns it into the fallback share text.
     */
    int activityIndex = -1;

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Same array that onCreate scans to find activityIndex.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart()
    {
        Intent intent;
        IntentFilter filter;

        super.onStart();

        // Read each time the activity becomes visible, so a changed preference applies on return.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Prevents a second bind while one is bound or still connecting.
        if (!this.serviceBound && !this.serviceStarted)
        {
            this.serviceStarted = true;
            // The service is bound, not started. The START action and player type 1 travel in the
            // bind intent, and BIND_AUTO_CREATE creates the service when needed.
            intent = new Intent("com.evretec.airplane.sounds.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.evretec.airplane.sounds.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceStarted takes bindService's result. A failed bind leaves it false, so onStop
        // does not unbind a connection that was never made.
        if (!this.cacheServiceBound && !this.cacheServiceStarted)
            this.cacheServiceStarted = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Audio-service broadcasts cover state, now-playing text, position, track and error; the
        // default category is added to every filter.
        if (this.audioServiceReceiver == null)
        {
            filter = new IntentFilter("com.evretec.airplane.sounds.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.airplane.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.airplane.sounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.airplane.sounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.airplane.sounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        // SetRingtoneService reports success and failure on these two actions.
        if (this.setRingtoneReceiver == null)
        {
            filter = new IntentFilter("com.evretec.airplane.sounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.airplane.sounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }

        // Results of the LOAD, SAVE and EXPAND requests sent by loadPlaylist, savePlaylist and
        // expandPlaylist.
        if (this.playlistManagerReceiver == null)
        {
            filter = new IntentFilter("com.evretec.airplane.sounds.Audio369202.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.airplane.sounds.Audio369202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.airplane.sounds.Audio369202.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.airplane.sounds.Audio369202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.airplane.sounds.Audio369202.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }
    }

    /**
     * Saves the playlist, unbinds from the audio service and unregisters the receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        // expandPlaylist itself asks for a save after expanding.
        if (this.playlistExpandable && !Audio369202_PlaylistManager.isSavingOrExpanding(this))
            this.savePlaylist();

        // Cancelled with interruption because the task reads activity fields, including the cache
        // service that is unbound just below.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both flags are reset on unbinding, so the next onStart binds afresh.
        if (this.serviceBound || this.serviceStarted)
        {
            // A bind that has not connected yet, or whose service disconnected, is released too.
            // audioService is left set after unbinding and is cleared only in onDestroy. This lets
            // onPause, onUserLeaveHint and onDestroy still send the stop action.
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.cacheServiceBound || this.cacheServiceStarted)
        {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceStarted = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The view references are dropped so later lookups find the views again.
        this.titleView = null;
        this.seekBar = null;

        // Collapses the refresh action view if present and clears any pending spinner request.
        this.stopRefreshAnimation();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reloads or re-expands an expandable playlist when the activity restarts.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // A playlist built from resources needs nothing here.
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio369202_PlaylistManager.readStatus(this);
            // The manager's saved status decides the step. EXPANDED re-expands from the resource
            // arrays, SAVED reloads the file with a one-day max age, and any other status leaves
            // the list as it is.
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Stops playback when the user leaves the activity, unless the
     * activity is only being recreated.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // retainingConfig keeps a configuration change from counting as leaving. The stop is sent
        // as a start intent carrying the service's stop action to the service's own class.
        if (this.audioService != null && !this.retainingConfig && this.audioService.isPlaying())
            this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stop the audio only if the display rotation is unchanged, so that a
        // pause caused by an orientation change does not stop playback.
        if (this.audioService != null && this.audioService.isPlaying())
        {
            Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
            {
                int rotation = display.getRotation();
                // Example: the activity was created in rotation 0. Turning the device to rotation
                // 1 gives 0 != 1, so playback continues into the recreated activity, while
                // pressing Home keeps rotation 0 and stops it.
                if (this.displayRotation == rotation)
                {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }

        // Stored on every pause, so refreshList can return to the same first visible row.
        this.saveListPosition();

        // Clears this instance's flag. During a configuration change,
        // onRetainCustomNonConfigurationInstance sets it again before onDestroy runs.
        this.retainingConfig = false;
    }

    /**
     * Saves the relevant state of this activity to the given bundle.
     *
     * @param savedInstanceState Bundle to which the state will be saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        View scrollView;
        // Only a non-null item is stored; on restore, getParcelable then yields null.
        if (this.pendingItem != null)
        {
            savedInstanceState.putParcelable(SAVED_PENDING_TRACK_ITEM, this.pendingItem);
        }
        savedInstanceState.putString(SAVED_LAST_BAD7_HTML, this.lastBad7Html);
        savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll position is captured only while the info dialog is showing and inflated.
        // Otherwise the key is absent and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, this.trackInfoTitle);
        savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, this.trackInfoArtist);
        savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, this.trackInfoYear);
        savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        // These booleans let onCreate restore the spinner request, the refresh item and the
        // expandable mode without asking the manager again.
        savedInstanceState.putBoolean(SAVED_IS_PROGRESS_SPINNING, this.refreshAnimating);
        savedInstanceState.putBoolean(SAVED_CAN_REFRESH, this.needRefreshAction);
        savedInstanceState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        savedInstanceState.putString(SAVED_STATUS_TEXT, this.statusText);
    }

    /**
     * Restores the activity to a prior saved state.
     *
     * @param savedInstanceState The state that was previously saved.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Restoring happens in onCreate, from the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Called before a configuration change recreates the activity;
     * remembers that the activity is only being recreated.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The framework calls this only when recreating for a configuration change, between onStop
        // and onDestroy, so onDestroy then sees the flag set.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is inflated fresh each time; the share and refresh items are then kept or
        // removed according to the flags.
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // With sharing shown, the share item is forced into the toolbar with its icon; otherwise
        // it is removed.
        if (this.showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is cached only when it is kept. A spinner requested earlier through
        // refreshAnimating starts now that the item exists.
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating)
                this.startRefreshAnimation();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the menu item of the current repeat mode,
     * prior to displaying the menu.
     *
     * @param menu The menu object to display
     * @return true if the menu is to be displayed
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Playlist.RepeatMode repeatMode;

        // Marks the current repeat mode in the repeat submenu before the menu is displayed.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                repeatMode = this.getRepeatMode();
                int id;
                // default covers OFF and any other value. Example: ONE_TRACK checks
                // repeat_mode_single.
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        String shareText;

        switch (item.getItemId())
        {
            // The position is saved first, so refreshList restores the same place when the
            // expanded list arrives.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            // Shows a fixed toast and counts as handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            // Each repeat item applies only while a playlist is loaded. Without one it stays
            // unhandled and reaches super. setRepeatMode gets no toast text here.
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Share text comes from the first source that provides one. The order is the active
            // service's now-playing text plus a stream address, then the playlist's current track,
            // then the activity label.
            case R.id.share:
                shareText = "";
                if (this.audioService != null && this.audioService.isActive())
                {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    // The no_track placeholder counts as no text.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(this.getString(R.string.no_track)))
                    {
                        shareText = this.getString(R.string.listening_to, nowPlayingText);
                    }

                    // Append the audio URL (if it's a streaming track)
                    AudioItem currentItem = this.audioService.getCurrentTrack();
                    // Example: now-playing "Song A" on a stream item gives the listening_to text
                    // for "Song A", then a space, then the item's address.
                    if (currentItem != null && currentItem.isStream())
                    {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.address;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentTrack = this.playlist.getCurrentTrack();
                    shareText = this.buildListeningText(currentTrack);
                }

                // Empty when the service is inactive and the playlist has no current index, or
                // when the service gave nothing usable.
                if (shareText.length() == 0)
                {
                    shareText = this.getString(R.string.listening_to, LabelResolver.getLabel(this, this.activityIndex));
                }

                // ACTION_SEND with plain text lets the user choose any app that accepts shared
                // text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;

            // Without a service this does nothing, but it still counts as handled.
            case R.id.stop:
                if (this.audioService != null)
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Starts the refresh animation on the refresh menu item, or remembers
     * to start it once the menu item exists.
     */
    private void startRefreshAnimation()
    {
        // When the item exists, its action view is expanded and no request stays pending.
        // Otherwise the request is recorded for onCreateOptionsMenu to start later.
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        }
        else
        {
            this.refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and clears the pending request in every case.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.refreshAnimating = false;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Preference first; if that gives null, the playlist's mode, then the service's mode, then
        // OFF.
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        // setRepeatMode writes the same preference file and key.
        SharedPreferences sharedPrefs = this.getSharedPreferences(
                "com.evretec.airplane.sounds.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            String strRepeatMode = sharedPrefs.getString(Audio369202.REPEAT_MODE_PREF,
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name. When nothing is stored, the OFF default is parsed.
            repeatMode = Playlist.RepeatMode.valueOf(strRepeatMode);
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service, the playlist and the preference, so getRepeatMode and later
     * built or loaded playlists agree.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (this.audioService != null) this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null) this.playlist.repeatMode = repeatMode;
        SharedPreferences sharedPrefs = this.getSharedPreferences(
                "com.evretec.airplane.sounds.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(Audio369202.REPEAT_MODE_PREF, repeatMode.name());
                // commit writes synchronously before returning.
                editor.commit();
            }
        }
        // The menu paths pass null and show nothing; the repeat indicator passes text and gets a
        // toast.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (this.toast == null)
            {
                // Create toast the first time it's needed
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(toastMessage);
                this.toast.show();
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void saveListPosition()
    {
        int listIndex;
        if (this.layoutManager != null)
        {
            // Get current position in the list
            listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: if row 3 is partly shown and row 4 is fully shown, 4 is saved. An empty
            // list, or no fully visible row, gives NO_POSITION, which is saved as 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            // Write to shared preferences
            SharedPreferences preferences = this.getPreferences(Activity.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        // Read the shared preferences
        SharedPreferences preferences = this.getPreferences(Activity.MODE_PRIVATE);
        int listIndex = 0;
        if (preferences != null)
        {
            // Defaults to 0, the top, when nothing was saved.
            listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler)
    {
        // Both buttons share one listener, which tells them apart by which. Back or an outside
        // touch goes to cancelHandler.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, handler);
        builder.setNegativeButton(android.R.string.no, handler);
        builder.setOnCancelListener(cancelHandler);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onDestroy()
    {
        // Unlike onStop, which only unbinds, this stops playback unless a configuration change is
        // under way.
        if (this.audioService != null && !this.retainingConfig && this.audioService.isPlaying())
        {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }

        // Cancels a running track info fetch, and the pending item is dropped just below.
        if (this.currentTask != null)
        {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    private static String getEventName()
    {
        // Lowercases ACTIVITY_TYPE, giving "soundboard_event".
        return (ACTIVITY_TYPE.toLowerCase() + "_event");
    }

    private void setStatusText(String text)
    {
        this.statusText = text;
        // The view is looked up once and cached. If it is not found, the text is still kept in
        // statusText for saving.
        if (this.titleView == null)
            this.titleView = this.findViewById(R.id.track_title);
        if (this.titleView != null)
            this.titleView.setText(text);
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int brightnessLevel)
    {
        // A swatch colour of 0xFFFFFFFF leaves toolbarColor unchanged; any other colour replaces
        // it.
        if (color != 0xFFFFFFFF)
            this.toolbarColor = color;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio369202_activity_title);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the banner again after the delayed ad load, with the same call onCreate makes.
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    private String buildListeningText(AudioItem trackInfo)
    {
        boolean hasAlbum, hasArtist, hasYear;
        String artistAlbumText, trackName;
        String album, artist, year, text = "";
        StringBuilder sb;

        // A null track, or one with neither title nor address, gives the listening_to text
        // formatted with an empty string.
        if (trackInfo != null)
        {
            trackName = trackInfo.title;
            if (trackName != null && trackName.length() > 0)
            {
                // Extra track info
                album = trackInfo.album;
                artist = trackInfo.artist;
                year = trackInfo.year;
                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);

                // Add parenthesized album, artist and year strings
                artistAlbumText = trackName;
                // Extras go in parentheses in the order album, artist, year, joined by ", ".
                // Example: album "A", artist "B" and year "1999" give "Title (A, B, 1999)". Artist
                // and year alone give "Title (B, 1999)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    artistAlbumText = trackName + " (";
                    if (hasAlbum)
                    {
                        artistAlbumText += album;
                        if (hasArtist)
                            artistAlbumText += ", " + artist;
                        if (hasYear)
                        {
                            sb = new StringBuilder()
                                    .append(artistAlbumText)
                                    .append(", ")
                                    .append(year);
                            artistAlbumText = sb.toString();
                        }
                    }
                    else if (hasArtist)
                    {
                        artistAlbumText += artist;
                        if (hasYear)
                        {
                            sb = new StringBuilder()
                                    .append(artistAlbumText)
                                    .append(", ")
                                    .append(year);
                            artistAlbumText = sb.toString();
                        }
                    }
                    else if (hasYear)
                    {
                        // With only a year nothing precedes it, so no separator is added: "Title
                        // (1999)".
                        sb = new StringBuilder()
                                .append(artistAlbumText)
                                .append(year);
                        artistAlbumText = sb.toString();
                    }
                    artistAlbumText += ")";
                }

                // A stream also gets its address after a space, for example "Title (B)" followed
                // by a space and the address.
                if (trackInfo.isStream())
                {
                    // Live stream
                    if (artistAlbumText.length() > 0) artistAlbumText += " ";
                    artistAlbumText += trackInfo.address;
                }

                text = artistAlbumText;
            }
            else
            {
                // Without a title, the address alone is used.
                trackName = trackInfo.address;
                if (trackName != null && trackName.length() > 0)
                {
                    text = trackInfo.address;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Handles the items of the track context menu.
     *
     * @return true if the item was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateItemMenu sets the item id to the track position, so index here is a playlist
        // position; -1 goes straight to super.
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case CONTEXT_MENU_RINGTONE:
                    // The allow flag is checked again here, as it was when the menu was built.
                    // Without write-settings access, a request dialog runs first and
                    // onActivityResult applies the sound later.
                    if (!this.ringtoneAllowed) break;
                    if (this.canWriteSettings())
                    {
                        this.applyItemAsSound(PERMISSION_REQUEST_RINGTONE, index);
                    }
                    else
                    {
                        this.requestWriteSettingsAndApply(PERMISSION_REQUEST_RINGTONE, index);
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (!this.notificationAllowed) break;
                    if (this.canWriteSettings())
                    {
                        this.applyItemAsSound(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                    }
                    else
                    {
                        this.requestWriteSettingsAndApply(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                    }
                    break;

                case CONTEXT_MENU_ALARM_SOUND:
                    if (!this.alarmAllowed) break;
                    if (this.canWriteSettings())
                    {
                        this.applyItemAsSound(PERMISSION_REQUEST_ALARM_SOUND, index);
                    }
                    else
                    {
                        this.requestWriteSettingsAndApply(PERMISSION_REQUEST_ALARM_SOUND, index);
                    }
                    break;

                case CONTEXT_MENU_SHARE:
                    // Nothing happens while sharing is disabled, though the item still counts as
                    // handled.
                    if (!this.shareAllowed) break;
                    Intent intent = null;
                    String text;
                    AudioItem trackInfo;
                    if (this.playlist != null)
                    {
                        trackInfo = this.playlist.getTrack(index);
                        if (trackInfo != null)
                        {
                            text = this.buildListeningText(trackInfo);
                            // Falls back to the activity label if the text came back empty.
                            if (text.length() == 0)
                            {
                                text = this.getString(R.string.listening_to, LabelResolver.getLabel(this, this.activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        this.startActivity(intent);
                    }
                    break;

                case CONTEXT_MENU_TITLE:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getTrack(index);
                        if (audioItem != null)
                        {
                            // The fetch itself starts in onPrepareDialog, which reads pendingItem
                            // when the progress dialog is shown.
                            this.pendingItem = audioItem;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    // Download, then auto-play, if item is downloadable and not a live stream
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getTrack(index);
                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            // Live streams are skipped; this group downloads a file and then plays
                            // it.
                            if (!audioItem.type.isLiveStream())
                            {
                                // Each PendingIntent here gets its own request code from
                                // NotificationIds.nextId.
                                int requestCode = NotificationIds.nextId();
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;

                                // The play intent carries the track index, player type 1, the
                                // playlist id, the manager prefix and a non-empty title. It is
                                // wrapped in a PendingIntent for the cache service to fire after
                                // the download.
                                Intent playIntent = new Intent("com.evretec.airplane.sounds.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.evretec.airplane.sounds.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.evretec.airplane.sounds.extra.PLAYER_TYPE", 1);

                                if (playlist != null)
                                {
                                    playIntent.putExtra("com.evretec.airplane.sounds.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.evretec.airplane.sounds.extra.PLAYLIST_MANAGER_PREFIX", Audio369202_PlaylistManager.getPrefix());

                                if (title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra("com.evretec.airplane.sounds.extra.TITLE", title);
                                }

                                // A second PendingIntent, which loads TRACKS_FILENAME through the
                                // playlist manager, travels as an extra on the play intent.
                                Intent loadPlaylistIntent =
                                        Audio369202_PlaylistManager.createLoadIntent(this, TRACKS_FILENAME);
                                PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this,
                                        NotificationIds.nextId(), loadPlaylistIntent, 0);
                                playIntent.putExtra("com.evretec.airplane.sounds.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                                PendingIntent playPendingIntent = PendingIntent.getService(
                                        this, requestCode, playIntent, 0);
                                if (playPendingIntent != null)
                                {
                                    // With the cache service bound, the download is requested
                                    // directly. Otherwise a DOWNLOAD intent with AUTOPLAY true and
                                    // the play PendingIntent starts the service.
                                    if (this.audioCacheService != null)
                                    {
                                        this.audioCacheService.download(audioItem.address,
                                                false, true, playPendingIntent);
                                    }
                                    else
                                    {
                                        // The fallback intent uses the application context.
                                        Intent cacheIntent = new Intent("com.evretec.airplane.sounds.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.evretec.airplane.sounds.extra.FROM_URI", audioItem.address);
                                        cacheIntent.putExtra("com.evretec.airplane.sounds.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.evretec.airplane.sounds.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                                        this.startService(cacheIntent);
                                    }

                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    // Like group 11 but without autoplay. It downloads a non-stream downloadable
                    // track, directly through the bound service or with a DOWNLOAD intent whose
                    // AUTOPLAY is false.
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getTrack(index);

                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            // Start / resume download if the item is not a live stream
                            if (!audioItem.type.isLiveStream())
                            {
                                Intent downloadIntent;
                                if (this.audioCacheService != null)
                                {
                                    this.audioCacheService.requestDownload(audioItem.address);
                                }
                                else
                                {
                                    downloadIntent = new Intent("com.evretec.airplane.sounds.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evretec.airplane.sounds.extra.FROM_URI", audioItem.address);
                                    downloadIntent.putExtra("com.evretec.airplane.sounds.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel the current download or download request.
                    if (this.playlist != null && this.audioCacheService != null)
                    {
                        AudioItem audioItem = this.playlist.getTrack(index);
                        if (audioItem != null)
                        {
                            AudioCacheService cacheService = this.audioCacheService;
                            String address = audioItem.address;
                            // Needs a loaded cache and a non-empty address. Unlike groups 11, 12
                            // and 19, there is no intent path when the cache service is not bound.
                            if (cacheService.cache != null && address != null && address.length() > 0)
                            {
                                CacheItem.ItemStatus status = cacheService.cache.getStatus(address);
                                // Only a queued or downloading item is cancelled. The cancel
                                // intent goes to FileDownloader with the address, the current time
                                // and the cache service's current file.
                                if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING)
                                {
                                    Intent cancelIntent = new Intent("com.evretec.airplane.sounds.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.evretec.airplane.sounds.extra.FROM_URI", address);
                                    cancelIntent.putExtra("com.evretec.airplane.sounds.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.evretec.airplane.sounds.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFile);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;

                // Both groups play the track exactly as a tap on the row does.
                case 14:
                case 15:
                    this.playTrack(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (this.audioService == null) break;
                    // Pause applies only when the service holds this playlist and the chosen row
                    // is its current index; otherwise nothing happens.
                    if (!this.isCurrentPlaylistPlaying() || !this.playlist.isCurrentIndex(index)) break;
                    // Player type 1 and auto-advance off are set before the action, as playTrack
                    // does before playing.
                    this.audioService.playerType = 1;
                    this.audioService.setAutoAdvance(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    break;

                case 17:
                    if (this.audioService == null) break;
                    if (!this.isCurrentPlaylistPlaying() || !this.playlist.isCurrentIndex(index)) break;
                    this.audioService.playerType = 1;
                    this.audioService.setAutoAdvance(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;

                case 18:
                {
                    // Restart from start
                    RecyclerView.Adapter adapter;
                    boolean restarted = false;
                    if (this.audioService != null && this.playlist != null)
                    {
                        // If the service holds this playlist with this row current, the player
                        // rewinds and the cache progress is set to 0. For any other row, only the
                        // cache progress is set to 0, which needs the bound cache service.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                        {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoAdvance(false);
                            this.audioService.rewind();
                            if (this.audioCacheService != null)
                                this.audioCacheService.setItemProgress(this.playlist.getTrackAddress(index), 0);
                            restarted = true;
                        }
                        else if (this.audioCacheService != null)
                        {
                            // Just set the cache item's progress to 0
                            this.audioCacheService.setItemProgress(this.playlist.getTrackAddress(index), 0);
                            restarted = true;
                        }

                        // The list is redrawn only after a restart, so row progress displays
                        // update.
                        if (restarted)
                        {
                            adapter = this.recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                case 19:
                    // Delete downloaded media file from cache
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getTrack(index);
                        if (audioItem != null)
                        {
                            // Deletes through the bound service, or with a DELETE intent naming
                            // the address when the service is unbound.
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.deleteCache(audioItem.address);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.evretec.airplane.sounds.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.evretec.airplane.sounds.extra.FROM_URI", audioItem.address);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass without the true return below.
                    return super.onContextItemSelected(item);
            }
            // Every known group reports handled, including those that did nothing because a flag
            // or a check stopped them.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClicked(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemMenu(ContextMenu menu, int position)
    {
        AudioItem track;
        // Builds up to four entries, in groups 1 to 4, each with the row position as item id, and
        // only for a valid position.
        if (this.playlist != null)
        {
            if (this.playlist.isValidIndex(position))
            {
                track = this.playlist.getTrack(position);
                if (track != null)
                {
                    // A null track gets the generic context-menu title.
                    menu.setHeaderTitle(track.title);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.ringtoneAllowed)
                {
                    // The ringtone entry needs both the flag and a phone radio.
                    if (this.hasTelephony())    // Don't add item if device can't get calls
                        menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationAllowed)
                    menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                if (this.alarmAllowed)
                    menu.add(CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                if (this.shareAllowed)
                    menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony, so the ringtone entry stays
        // available.
        if (tm == null) return true;
        // PHONE_TYPE_NONE means no phone radio; any other phone type counts as telephony.
        return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings()
    {
        // Below API 23 (M), writing system settings needs no runtime grant; from M on,
        // Settings.System.canWrite decides.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true);
    }

    private void requestWriteSettingsAndApply(int requestCode, int trackIndex)
    {
        // Stored before the dialog opens, so onActivityResult can resume the same request after
        // the settings screen.
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onYesNoClick = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent;
                switch (which)
                {
                    // Any button other than positive, including negative, clears the pending
                    // request.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio369202.this.pendingPermissionRequest = -1;
                        Audio369202.this.pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user grants this package
                        // write-settings access. The result comes back with code
                        // PERMISSION_REQUEST_WRITE_SETTINGS.
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evretec.airplane.sounds"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                }
            }
        };

        this.showChoiceDialog(message, onYesNoClick, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio369202.this.pendingPermissionRequest = -1;
                Audio369202.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Called when the user returns from the write settings screen;
     * applies the pending sound if the permission was granted.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                // The permission is checked again rather than read from responseCode. When it is
                // granted and both pending values are set, applyItemAsSound continues with the
                // storage permission step. When it is refused, both values are cleared.
                if (this.canWriteSettings())
                {
                    if (this.pendingPermissionRequest != -1 &&
                            this.pendingTrackIndex != -1)
                    {
                        this.applyItemAsSound(this.pendingPermissionRequest, this.pendingTrackIndex);
                    }
                }
                else
                {
                    this.pendingPermissionRequest = -1;
                    this.pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        // Every result also reaches the superclass.
        super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (dialogId)
        {
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, drops the pending item
                // and removes the dialog, so the next showDialog builds it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (Audio369202.this.currentTask != null) {
                            Audio369202.this.currentTask.cancel(true);
                            Audio369202.this.currentTask = null;
                            Audio369202.this.pendingItem = null;
                            Audio369202.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so state saved afterwards no longer
                // records the dialog as open.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio369202.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio369202.this.showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            default:
                // Other ids go to the superclass.
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog, or starts loading the track info
     * for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        TextView textView;

        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // divider and text when its string is non-empty, and sets all three to GONE
                // otherwise. Example: trackInfoArtist "" hides the whole artist section.
                if (this.showingTrackInfo && this.trackInfoView != null)
                {
                    textView = this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // A missing title shows the track_has_no_title text instead of hiding the
                        // view.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                            textView.setText(this.trackInfoTitle);
                        else
                            textView.setText(this.getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                    textView = this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                    textView = this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                    textView = this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog content is laid out.
                                // The saved trackInfoScrollY is reapplied only when a description
                                // is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio369202.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed instead.
                if (this.pendingItem != null)
                {
                    // Copied to a final local so the listeners below still use the item after the
                    // field is cleared.
                    final AudioItem pendingItem = this.pendingItem;

                    if (pendingItem.type.isLiveStream())
                    {
                        // Stream
                        boolean newHtml = this.hasNewBad7Html(pendingItem.address);
                        // A live stream whose address equals lastBad7Html is shown without
                        // fetching metadata. Any other address starts a StreamStatusTask, whose
                        // listener shows the dialog with the metadata.
                        if (newHtml)
                        {
                            this.pendingItem = pendingItem;

                            // Load the stream's metadata in the background
                            StreamStatusTask.Listener handler = new StreamStatusTask.Listener()
                            {
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata)
                                {
                                    Audio369202.this.showTrackInfo(pendingItem, metadata);
                                }
                            };
                            // The listener hands the loaded metadata to showTrackInfo, which
                            // clears the task and shows the info dialog.
                            StreamStatusTask statusTask = new StreamStatusTask(handler);
                            // Stored so the progress dialog's cancel listener or onDestroy can
                            // cancel it.
                            this.currentTask = statusTask;
                            statusTask.execute(pendingItem.address);
                        }
                        else
                        {
                            // An address equal to lastBad7Html skips the fetch and shows the info
                            // dialog without metadata.
                            this.showTrackInfo(pendingItem, TrackMetadata.none());
                        }
                    }
                    else
                    {
                        // Not a stream (read from an asset or another file)
                        this.pendingItem = pendingItem;

                        TrackInfoLoader.Listener handler = new TrackInfoLoader.Listener()
                        {
                            @Override
                            public void onTrackInfoLoaded(AudioItem info)
                            {
                                // A null result from the loader falls back to the pending item's
                                // own title, artist, album and year.
                                AudioItem source = (info != null) ? info : pendingItem;
                                Audio369202.this.currentTask = null;
                                Audio369202.this.pendingItem = null;
                                Audio369202.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Audio369202.this.trackInfoTitle = source.title;
                                Audio369202.this.trackInfoArtist = source.artist;
                                Audio369202.this.trackInfoAlbum = source.album;
                                Audio369202.this.trackInfoYear = source.year;
                                // Non-stream tracks get no shoutcast section. The description
                                // comes from the pending item, not from the loaded info.
                                Audio369202.this.trackInfoShoutcast = "";
                                Audio369202.this.trackInfoDescription = pendingItem.description;
                                Audio369202.this.trackInfoScrollY = 0;
                                Audio369202.this.showingTrackInfo = true;
                                // The progress dialog is removed and the scroll reset to the top
                                // before the info dialog is shown.
                                Audio369202.this.showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Asset tracks are opened through the AssetManager; other addresses go to
                        // MetadataTask.
                        if (pendingItem.isAsset())
                        {
                            FileInfoTask fileInfoTask = new FileInfoTask(handler);
                            this.currentTask = fileInfoTask;
                            try
                            {
                                String path = pendingItem.address;
                                // A playlist still loading after recreation has no audioFolder yet.
                                String basePath = (this.playlist != null) ? this.playlist.audioFolder : null;
                                // Example: audioFolder "sounds" and address "a.mp3" open
                                // "sounds/a.mp3". A null or empty folder opens the address as it
                                // is.
                                if (basePath != null && !"".equals(basePath))
                                    path = basePath + "/" + path;
                                AssetFileDescriptor afd = this.getAssets().openFd(path);
                                fileInfoTask.execute(afd);
                            }
                            catch (IOException ioex)
                            {
                                // If the asset cannot be opened, the task and pending item are
                                // cleared. The dialog is still shown without metadata, through a
                                // runnable posted to the handler.
                                ioex.printStackTrace();
                                this.currentTask = null;
                                this.pendingItem = null;

                                if (this.handler != null)
                                    this.handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Audio369202.this.showTrackInfo(pendingItem, TrackMetadata.none());
                                        }
                                    });
                            }
                        }
                        else
                        {
                            MetadataTask metadataTask = new MetadataTask(handler);
                            this.currentTask = metadataTask;
                            metadataTask.execute(pendingItem.address);
                        }
                    }
                }
                else
                {
                    // Posted so the dialog is removed after this prepare call returns.
                    if (this.handler != null) this.handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Audio369202.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    private boolean hasNewBad7Html(String url)
    {
        // A null address counts as not new; any other address that differs from lastBad7Html
        // counts as new, so a null lastBad7Html makes every non-null address new.
        return (url != null && !url.equals(this.lastBad7Html));
    }

    private void showTrackInfo(final AudioItem item,
                               final TrackMetadata metadata)
    {
        // The task and pending item are cleared at once, and the dialog work is posted to the
        // main-thread handler.
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio369202.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String nl = System.getProperty("line.separator");

                    String text = "";
                    // TrackMetadata.none() is compared by identity. With metadata, a non-empty
                    // song title goes under the item title after two line separators. The status
                    // text lists online or offline (online for a non-zero streamStatus), current
                    // and unique listeners, peak, maximum and bitrate, one per line.
                    if (metadata != null && metadata != TrackMetadata.none())
                    {
                        // Build the string used as the title
                        Audio369202.this.trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                                item.title + nl + nl + metadata.getSongTitle() :
                                item.title;

                        // Build the ShoutCast tab's information
                        text += Audio369202.this.getString(metadata.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + nl;
                        text += Audio369202.this.getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + nl;
                        text += Audio369202.this.getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + nl;
                        text += Audio369202.this.getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + nl;
                        text += Audio369202.this.getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    else
                    {
                        Audio369202.this.trackInfoTitle = item.title;
                    }

                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // here.
                    Audio369202.this.trackInfoShoutcast = text;
                    Audio369202.this.trackInfoArtist = "";
                    Audio369202.this.trackInfoAlbum = "";
                    Audio369202.this.trackInfoYear = "";
                    Audio369202.this.trackInfoDescription = item.description;
                    Audio369202.this.trackInfoScrollY = 0;

                    Audio369202.this.showingTrackInfo = true;
                    Audio369202.this.showDialog(DIALOG_TRACK_INFO);
                    // The status text becomes the item's address.
                    Audio369202.this.setStatusText(item.address);
                }
            });
        }
    }

    private Runnable progressTicker = new Runnable()
    {
        @Override
        public void run()
        {
            // Updates only when both the service and the seek bar are known.
            if (Audio369202.this.audioService != null && Audio369202.this.seekBar != null)
            {
                final int position = Audio369202.this.audioService.getPosition();
                // -1 means the service has no position. The bar then gets -1 and the time shows
                // "0:00"; otherwise the position is formatted by TimeFormatter.
                if (position != -1)
                {
                    Audio369202.this.seekBar.setProgress(position);
                    if (Audio369202.this.currentTimeView == null)
                        Audio369202.this.currentTimeView = Audio369202.this.findViewById(R.id.time_current);
                    if (Audio369202.this.currentTimeView != null)
                        Audio369202.this.currentTimeView.setText(TimeFormatter.format(position));
                }
                else
                {
                    Audio369202.this.seekBar.setProgress(position);
                    if (Audio369202.this.currentTimeView == null)
                        Audio369202.this.currentTimeView = Audio369202.this.findViewById(R.id.time_current);
                    if (Audio369202.this.currentTimeView != null)
                        Audio369202.this.currentTimeView.setText("0:00");
                }

                // Keep updating once a second while playing
                if (Audio369202.this.audioService.isPlaying())
                {
                    // Reposts itself every 1000 ms through the seek bar while the service reports
                    // playing. The chain ends at the first run that finds it not playing.
                    Audio369202.this.seekBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    private boolean isCurrentPlaylistPlaying()
    {
        // True when the service holds a playlist that isSamePlaylist matches against this one,
        // whether or not it is playing.
        return (this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Starts playing the track at the given position.
     *
     * @param position Position of the track to play, starting with 0 at the top of the list.
     */
    private void playTrack(int position)
    {
        // The current index is set before the playlist is handed to the service, so the service
        // receives it with the right track marked.
        if (this.playlist != null) this.playlist.setCurrentIndex(position);

        // The track is read through the adapter only to check that the position has an item.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = (adapter != null) ?
                (AudioItem) adapter.getItem(position) :
                null;

        if (track != null && this.audioService != null)
        {
            // The service gets this playlist, player type 1 and auto-advance off before the play
            // action.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoAdvance(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            intent.putExtra("com.evretec.airplane.sounds.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Dropped so the next setStatusText looks the title view up again.
            this.titleView = null;

            // If the service is not bound yet, the play intent is also used to bind, and
            // serviceStarted makes onStop unbind it.
            if (!this.serviceBound)
            {
                this.serviceStarted = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play uses the playlist's current index, or 0 when there is no playlist.
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    int track = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.evretec.airplane.sounds.extra.TRACK_INDEX", track);
                    intent.putExtra("com.evretec.airplane.sounds.extra.PLAYER_TYPE", 1);
                    this.startService(intent);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                    this.startService(new Intent(this.audioService.getPauseAction(), null,
                        this, this.audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                    this.startService(new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the local index moves and the list is redrawn.
                if (this.isCurrentPlaylistPlaying())
                {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass()));
                }
                else
                {
                    if (this.playlist != null)
                    {
                        this.playlist.movePrevious();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (this.isCurrentPlaylistPlaying())
                {
                    this.startService(new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass()));
                }
                else
                {
                    if (this.playlist != null)
                    {
                        // Same split for next, with the local move marked as manual.
                        this.playlist.moveNext(Playlist.MoveTrigger.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = this.getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = this.getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap moves the mode one step round a cycle and shows a toast: OFF to
                // ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void applyItemAsSound(int soundSelect, int position)
    {
        // Stored first, so a permission request started here can finish in
        // onRequestPermissionsResult with the same track.
        this.pendingPermissionRequest = soundSelect;
        this.pendingTrackIndex = position;
        // Write access to external storage is required before the sound is handed to
        // SetRingtoneService.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, a yes/no dialog explains the request.
            // Yes asks for the permission with the pending sound code; no or cancel clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onYesNoClick = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio369202.this.pendingPermissionRequest = -1;
                                Audio369202.this.pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio369202.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio369202.this.pendingPermissionRequest);
                                break;
                        }
                    }
                };

                this.showChoiceDialog(message, onYesNoClick, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio369202.this.pendingPermissionRequest = -1;
                        Audio369202.this.pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // Otherwise the system dialog is requested directly, with the sound code as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundSelect);
            }
        }
        else
        {
            // With permission already granted, the sound code maps to a RingtoneManager type and
            // the pending request is cleared at once. Codes outside 1 to 3 do nothing here.
            switch (soundSelect)
            {
                case PERMISSION_REQUEST_RINGTONE:
                    // Pass the playlist position of the item to set as the new ringtone
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound code, so each case knows which RingtoneManager type to set
        // for pendingTrackIndex. A denial or an empty result sets nothing.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    private String soundTypeName(int type)
    {
        int resId;
        // Maps the three RingtoneManager types to display names; any other type throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:            // 1
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:        // 2
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:               // 4
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

    /**
     * Sets the ringtone, notification sound, or alarm sound to
     * be the given track.  If the track is a live stream, this is
     * illegal, so displays an error message instead.
     */
    private void setAsSound(int position, int type)
    {
        AudioItem track = null;

        // Requires mounted external storage; otherwise a toast names the sound type.
        if (isExternalStorageMounted())
        {
            if (this.playlist != null)
            {
                // An invalid position leaves track null, which shows the could-not-get-item error.
                if (this.playlist.isValidIndex(position))
                    track = this.playlist.getTrack(position);

                if (track != null)
                {
                    // A live stream cannot become a sound; the toast names the sound type.
                    if (track.type.isLiveStream())
                    {
                        String toastMsg = this.getString(R.string.unable_to_set_live_stream,
                                this.soundTypeName(type));
                        Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Can't set ringtone if device has no telephony
                        if (this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            // Notification and alarm sounds pass whether or not telephony exists.
                            // SetRingtoneService gets the item, the playlist's audio folder and
                            // the type, and reports back with RINGTONE_SET or ERROR broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(ITEM_TO_SET_AS_RINGTONE_EXTRA, track);
                            intent.putExtra("com.evretec.airplane.sounds.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                            intent.putExtra("com.evretec.airplane.sounds.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    this.soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void expandPlaylist()
    {
        Playlist.Builder builder;

        // The expansion runs in the playlist manager service from the four resource arrays. The
        // manager saves the result to TRACKS_FILENAME and answers with PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.evretec.airplane.sounds.Audio369202.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio369202_PlaylistManager.class);
        // A template playlist without tracks carries the id, sort, shuffle, repeat and owner to
        // the manager. It is registered with setCurrentPlaylist before the request is sent.
        builder = new Playlist.Builder(this);
        builder.id = SAVED_PLAYLIST_ID;
        builder.sortMode = Playlist.SortMode.MANUAL;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio369202_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evretec.airplane.sounds.PlaylistManager.extra.FILES_RES_ID",        R.array.Audio369202_track_files);
        intent.putExtra("com.evretec.airplane.sounds.PlaylistManager.extra.TITLES_RES_ID",       R.array.Audio369202_track_titles);
        intent.putExtra("com.evretec.airplane.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369202_track_descriptions);
        intent.putExtra("com.evretec.airplane.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Audio369202_track_types);
        intent.putExtra("com.evretec.airplane.sounds.PlaylistManager.extra.FILENAME",            TRACKS_FILENAME);
        intent.putExtra("com.evretec.airplane.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        this.startRefreshAnimation();
    }


    private void loadPlaylist(long maxAgeMs)
    {
        // The manager answers PLAYLIST_LOADED, whose handler adopts the list, or
        // PLAYLIST_NOT_LOADED, which starts an expansion. maxAgeMs is passed on unchanged as the
        // MAX_AGE_MILLISECS extra.
        Intent intent = new Intent("com.evretec.airplane.sounds.Audio369202.PlaylistManager.action.LOAD",
                null, this, Audio369202_PlaylistManager.class);
        intent.putExtra("com.evretec.airplane.sounds.PlaylistManager.extra.FILENAME", TRACKS_FILENAME);
        intent.putExtra("com.evretec.airplane.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        this.startService(intent);
    }

    private void savePlaylist()
    {
        // The activity's playlist is published to the manager before the SAVE request names the
        // file.
        Intent intent = new Intent("com.evretec.airplane.sounds.Audio369202.PlaylistManager.action.SAVE",
                null, this, Audio369202_PlaylistManager.class);
        intent.putExtra("com.evretec.airplane.sounds.PlaylistManager.extra.FILENAME", TRACKS_FILENAME);
        Audio369202_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void refreshList()
    {
        PlaylistAdapter adapter;
        // Nothing to do before the RecyclerView exists.
        if (this.recyclerView == null) return;

        // The first call creates the adapter, with this activity as context, click listener and
        // context-menu creator. Later calls swap the playlist into the existing adapter.
        if (this.recyclerView.getAdapter() == null)
        {
            // Configure the adapter
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, this.playlist));
        }
        else
        {
            // Replace the playlist in the existing adapter
            adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(this.playlist);
        }
        // Scrolls back to the position saved by saveListPosition.
        this.restoreListPosition();

        // Start playing if requested
        if (this.playlist != null && this.audioService != null)
        {
            boolean samePlaylist;

            // Autoplay needs both a playlist and a service; when the service arrives later,
            // onServiceConnected handles it.
            if (this.autoPlayTrack >= 0)
            {
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                // The requested track plays only if the service is stopped, or paused on a
                // different playlist. Example: paused on this playlist, the request is dropped and
                // the paused track stays. The request is cleared either way.
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !samePlaylist))
                    this.playTrack(this.autoPlayTrack);

                this.autoPlayTrack = -1;
                this.autoRefreshPending = false;
            }
            else
            {
                if (this.autoRefreshPending)
                {
                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                    // Same rule as above, starting from track 0.
                    if (this.audioService.isStopped() ||
                            (this.audioService.isPaused() && !samePlaylist))
                        this.playTrack(0);

                    this.autoRefreshPending = false;
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current
     * track position of the service's playlist where the lists differ.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (this.audioService != null && newPlaylist != null)
        {
            // When the service has no playlist, the new one is handed over unchanged.
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkEquality();
                Playlist current = this.playlist;
                boolean same;
                // The lists count as the same when this.playlist is the service's instance, or
                // when every compared field is equal per CompareUtils.areEqual.
                if (current == servicePlaylist)
                {
                    same = true;
                }
                else if (current != null)
                {
                    same = CompareUtils.areEqual(servicePlaylist.sortMode, current.sortMode)
                            && CompareUtils.areEqual(servicePlaylist.id, current.id)
                            && CompareUtils.areEqual(servicePlaylist.source, current.source)
                            && CompareUtils.areEqual(servicePlaylist.audioFolder, current.audioFolder)
                            && CompareUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                            && CompareUtils.areEqual(servicePlaylist.updateTime, current.updateTime)
                            && CompareUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                            && CompareUtils.areEqual(servicePlaylist.currentIndex, current.currentIndex)
                            && CompareUtils.areEqual(servicePlaylist.tracks, current.tracks)
                            && CompareUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName);
                }
                else
                {
                    same = false;
                }

                if (!same)
                {
                    // A service playlist that isSamePlaylist does not match is left in place, and
                    // nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                    // The service's current index is kept if it still points at the track the
                    // service reports. Otherwise that track is searched in the new list by equals,
                    // then by address ignoring case.
                    int trackId = servicePlaylist.getCurrentIndex();

                    // Find the service's current track in the new list
                    if (trackId == -1 || !AudioItem.isSame(servicePlaylist.getTrack(trackId), this.audioService.getCurrentTrack()))
                    {
                        AudioItem playingTrack = this.audioService.getCurrentTrack();
                        trackId = -1;
                        if (playingTrack != null)
                        {
                            if (newPlaylist.tracks != null)
                            {
                                for (int i = 0, len = newPlaylist.tracks.size(); i < len; i++)
                                {
                                    if (playingTrack.equals(newPlaylist.tracks.get(i)))
                                    {
                                        trackId = i;
                                        break;
                                    }
                                }
                            }
                            // Otherwise look the track up by its address
                            if (trackId == -1)
                            {
                                String address = playingTrack.address;
                                if (newPlaylist.tracks != null && address != null)
                                {
                                    for (int i = 0, len = newPlaylist.tracks.size(); i < len; i++)
                                    {
                                        if (address.equalsIgnoreCase(newPlaylist.tracks.get(i).address))
                                        {
                                            trackId = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Example: the service plays the track at index 3 of its list, and that track
                    // sits at index 5 of the new one, so the new current index becomes 5. No match
                    // leaves -1, and the index is unchanged.
                    if (newPlaylist.isValidIndex(trackId))
                        newPlaylist.setCurrentIndex(trackId);
                }

                // The service's playlist state is copied onto the new list before handover.
                newPlaylist.serviceState = this.audioService.getPlaylistState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    private boolean cacheFileExists(String fileName)
    {
        // True only with a bound cache service and a non-empty name whose file exists in the cache
        // directory.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getDirectory(), fileName).exists();
    }

    /**
     * Reconciles the cache's record of each track with the files on storage and with the service's
     * playing state, on a background thread. onPostExecute redraws the list when anything changed.
     * activity must be set before execute, as cacheServiceConnection does.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio369202 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean changed = false;

            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (this.activity.playlist != null && this.activity.audioCacheService != null)
            {
                String state = Environment.getExternalStorageState();
                // Read-only media also counts as mounted here, since the checks only test that
                // files exist.
                boolean mediaMounted = (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                // Queued items are requested again only with a network connection.
                boolean hasNetwork = NetworkChecker.isConnected();
                AudioItem playingTrack;
                if (this.activity.audioService != null)
                {
                    // A playing track is taken from the service only when it holds this playlist;
                    // otherwise AudioItem.none() is compared.
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    if (samePlaylist)
                    {
                        playingTrack = this.activity.audioService.getCurrentTrack();
                    }
                    else
                    {
                        playingTrack = AudioItem.none();
                    }

                    int tracksCount = this.activity.playlist.getTrackCount();
                    for (int trackIdx = 0; trackIdx < tracksCount; trackIdx++)
                    {
                        if (this.isCancelled()) break;

                        AudioItem audioItem = this.activity.playlist.getTrack(trackIdx);
                        if (audioItem == null) continue;

                        String address = audioItem.address;
                        String trackAddress, playingAddress;
                        boolean isPlaying;
                        // A null address on either side counts as not playing; otherwise the
                        // normalized addresses are compared ignoring case.
                        if (playingTrack == null ||
                                audioItem.address == null || playingTrack.address == null)
                        {
                            isPlaying = false;
                        }
                        else
                        {
                            trackAddress = AudioItem.normalizeAddress(audioItem.address);
                            playingAddress = AudioItem.normalizeAddress(playingTrack.address);
                            isPlaying = (trackAddress.equalsIgnoreCase(playingAddress));
                        }

                        // Example: a downloaded item that is pinned but whose file is gone, or
                        // whose storage is unmounted, gets unpinned. An unpinned DOWNLOADED item
                        // gets pinned if its file exists, and reset to NONE if not.
                        if (this.activity.audioCacheService.isDownloaded(address))
                        {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(address);
                            if (cacheItem.pinned)
                            {
                                if (!(mediaMounted && this.activity.cacheFileExists(cacheItem.fileName)))
                                {
                                    this.activity.audioCacheService.setItemPinned(address, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED)
                            {
                                if (mediaMounted && this.activity.cacheFileExists(cacheItem.fileName))
                                {
                                    this.activity.audioCacheService.setItemPinned(address, true);
                                }
                                else
                                {
                                    this.activity.audioCacheService.setItemStatus(address, CacheItem.ItemStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.ItemStatus status = cacheItem.status;
                            // A queued item is requested again when the network is up and the
                            // track is downloadable and not a live stream.
                            if (hasNetwork && status == CacheItem.ItemStatus.QUEUED)
                            {
                                // Queued, request the download again if the item can be downloaded
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    this.activity.audioCacheService.requestDownload(audioItem.address);
                                }
                            }
                            else if ((status == CacheItem.ItemStatus.PLAYING ||
                                    status == CacheItem.ItemStatus.STREAMING) &&
                                    (!samePlaylist || !isPlaying))
                            {
                                // Cache says the item is playing, but the service is not playing it
                                this.activity.audioCacheService.setItemStatus(address,
                                        CacheItem.ItemStatus.STOPPED);
                                // A PLAYING or STREAMING status on a track the service is not
                                // playing from this playlist becomes STOPPED.
                                changed = true;
                            }
                        }

                        // Runs for every track, downloaded or not. The playing track gets
                        // STREAMING or PLAYING while the service plays, and PAUSED while it is
                        // paused.
                        if (samePlaylist && isPlaying)
                        {
                            // Item is currently playing; make sure cache status reflects this
                            if (this.activity.audioService.isPlaying())
                            {
                                if (this.activity.audioService.isStreaming())
                                    this.activity.audioCacheService.setItemStatus(address, CacheItem.ItemStatus.STREAMING);
                                else
                                    this.activity.audioCacheService.setItemStatus(address, CacheItem.ItemStatus.PLAYING);
                                changed = true;
                            }
                            else if (this.activity.audioService.isPaused())
                            {
                                this.activity.audioCacheService.setItemStatus(address, CacheItem.ItemStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the pin and file checks run.
                    int tracksCount = this.activity.playlist.getTrackCount();
                    for (int trackIdx = 0; trackIdx < tracksCount; trackIdx++)
                    {
                        if (this.isCancelled()) break;

                        AudioItem audioItem = this.activity.playlist.getTrack(trackIdx);
                        if (audioItem == null) continue;

                        String address = audioItem.address;

                        if (this.activity.audioCacheService.isDownloaded(address))
                        {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(address);
                            if (cacheItem.pinned)
                            {
                                if (!(mediaMounted && this.activity.cacheFileExists(cacheItem.fileName)))
                                {
                                    this.activity.audioCacheService.setItemPinned(address, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED)
                            {
                                if (mediaMounted && this.activity.cacheFileExists(cacheItem.fileName))
                                {
                                    this.activity.audioCacheService.setItemPinned(address, true);
                                }
                                else
                                {
                                    this.activity.audioCacheService.setItemStatus(address, CacheItem.ItemStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null)
            {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            // Passed to onPostExecute as changed.
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // Redraws only when the task was not cancelled and some status changed.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Save the service
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;

            // If playlist is ready, play the track
            if (playlist != null && audioService != null)
            {
                // An empty service gets this playlist. A service holding the same playlist, per
                // isSamePlaylist, lends its instance to this activity and the adapter, so the list
                // shows the service's state. A different non-empty playlist in the service is left
                // alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.getTrackCount() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(playlist);
                }

                // A pending autoplay or auto-refresh runs once the service connects; an autoplay
                // index takes precedence over track 0.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoRefreshPending = false;
                }
                else
                {
                    if (autoRefreshPending)
                    {
                        playTrack(0);
                        autoRefreshPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // audioService is kept; only the bound flag is cleared.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Save the service
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Tell the cache service to use the cache for this player
            AudioCacheService cacheService = Audio369202.this.audioCacheService;
            if (MEDIA_CACHE_FILENAME.length() > 0)
            {
                if (cacheService.cache != null)
                {
                    // Switches the cache service to this screen's cache file. With no current
                    // file, the switch passes true. With another file, that cache is stored and
                    // saved first and the switch passes false. A service without a cache also gets
                    // the file with false.
                    if (!MEDIA_CACHE_FILENAME.equals(cacheService.currentFile))
                    {
                        if (cacheService.currentFile == null ||
                                cacheService.currentFile.length() <= 0)
                        {
                            cacheService.setCurrentFile(MEDIA_CACHE_FILENAME, true);
                        }
                        else
                        {
                            // Store and save the current cache before switching
                            AudioCacheService.putCache(cacheService.currentFile, cacheService.cache);
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.setCurrentFile(MEDIA_CACHE_FILENAME, false);
                        }
                    }
                }
                else
                {
                    // Service has no current cache; set our player's cache.
                    cacheService.setCurrentFile(MEDIA_CACHE_FILENAME, false);
                }
            }

            // If this player's cache data was saved separately, merge it and then delete it.
            // Cache data stored under MEDIA_CACHE_SERVICE_FILENAME is merged into the current
            // cache and then deleted by AudioCacheLoader. This is skipped when the file cannot be
            // found or is already the current file.
            if (MEDIA_CACHE_SERVICE_FILENAME.length() > 0 &&
                    !AudioCacheService.isNotFound(cacheService, MEDIA_CACHE_SERVICE_FILENAME) &&
                    !MEDIA_CACHE_SERVICE_FILENAME.equals(cacheService.currentFile))
            {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.evretec.airplane.sounds.extra.FILENAME", MEDIA_CACHE_SERVICE_FILENAME);
                intent.putExtra("com.evretec.airplane.sounds.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // A new sync task runs on every connection and replaces the field; onStop cancels
            // whichever task is current.
            Audio369202.this.cacheSyncTask = new CacheSyncTask();
            Audio369202.this.cacheSyncTask.activity = Audio369202.this;
            Audio369202.this.cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            Audio369202.this.statusImageAnimator = null;
        }
    };

    /**
     * Acts only while the service holds this playlist, so broadcasts about other playlists are
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!Audio369202.this.isCurrentPlaylistPlaying())
                return;

            // A state change redraws every row.
            if ("com.evretec.airplane.sounds.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.airplane.sounds.extra.STATE");
                intent.getIntExtra("com.evretec.airplane.sounds.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = Audio369202.this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.evretec.airplane.sounds.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;

                if (Audio369202.this.seekBar != null) {
                    // The position extra defaults to 0, and is also shown as text through
                    // TimeFormatter.
                    seekPosition = intent.getIntExtra("com.evretec.airplane.sounds.extra.SEEK_POSITION", 0);
                    Audio369202.this.seekBar.setProgress(seekPosition);

                    if (Audio369202.this.currentTimeView == null) {
                        Audio369202.this.currentTimeView = Audio369202.this.findViewById(R.id.time_current);
                    }
                    if (Audio369202.this.currentTimeView != null) {
                        Audio369202.this.currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("com.evretec.airplane.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.evretec.airplane.sounds.broadcast.TRACK_CHANGED".equals(action)) {
                // Intentionally left blank
            } else if ("com.evretec.airplane.sounds.broadcast.ERROR".equals(action)) {
                // A null message is ignored.
                String message = intent.getStringExtra("com.evretec.airplane.sounds.extra.ERROR_MESSAGE");
                if (message != null)
                    Audio369202.this.setStatusText(message);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Whether to reset the service is decided before the field is replaced: the service
            // has no playlist or holds the old one. The loaded list keeps this screen's repeat and
            // shuffle modes and is synced with the service, shown and saved.
            if ("com.evretec.airplane.sounds.Audio369202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean shouldResetService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio369202_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saves the loaded playlist back through the manager.
                    savePlaylist();

                    if (shouldResetService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.airplane.sounds.Audio369202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A NOT_LOADED answer starts an expansion instead.
                expandPlaylist();
            } else if ("com.evretec.airplane.sounds.Audio369202.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without the save, since expandPlaylist asks
                // the manager to save after expanding. The spinner stops even when no playlist
                // arrives.
                boolean shouldResetService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio369202_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (shouldResetService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.evretec.airplane.sounds.Audio369202.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Intentionally left blank
            } else if ("com.evretec.airplane.sounds.Audio369202.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name. valueOf throws
                // IllegalArgumentException for an unknown name, and a missing extra leaves null.
                // Only ERROR_EXPANDING acts, by stopping the spinner.
                String statusString = intent.getStringExtra("com.evretec.airplane.sounds.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (statusString != null)
                    status = PlaylistStatus.valueOf(statusString);
                else
                    status = null;
                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop progress icon
                            Audio369202.this.stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.airplane.sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.evretec.airplane.sounds.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
