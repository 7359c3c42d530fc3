/*
 * Runs the radio screen: it shows a playlist in a RecyclerView, drives playback through a bound
 * AudioService, and exchanges intents and local broadcasts with Radio249856_PlaylistManager to
 * load, expand and save that playlist. onCreate either builds the playlist from resource arrays or
 * asks the manager for a saved copy. onStart binds the service and registers three broadcast
 * receivers, and onStop undoes both, so those two callbacks must stay paired. The `playlist` field
 * and the `audioService` reference are the shared state that the receivers, click handlers,
 * context menu actions and the cache sync task all read and update. Track info comes from
 * background tasks started while the wait dialog is prepared, and ringtone setting passes through
 * a chain of write-settings and storage permission steps.
 */
package com.syrania.operamusicradio;

import android.Manifest;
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
import android.graphics.PorterDuff;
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
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, which is why updatePlaylistView passes `this` three times when it builds
 * the PlaylistAdapter.
 */
public class Radio249856 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    // Constants for key names supporting the saving and restoration of instance state
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * LIST_INDEX is written by savePlaybackState and read back by updatePlaylistView to restore
     * the list scroll position. In this class, CURRENT_TRACK and the next key are only written, by
     * savePlaybackState, into the activity's private preferences.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    /**
     * Unlike the keys above, this one goes into the instance-state Bundle rather than into
     * preferences.
     */
    private static final String STATUS_TEXT = "StatusText";

    // Request codes for permission requests and settings screens
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE = 1;
    /**
     * These codes are stored in pendingPermissionRequest, passed to requestPermissions, and
     * matched again in onRequestPermissionsResult to choose the ringtone, notification or alarm
     * type.
     */
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_ALARM = 3;
    /**
     * Passed to startActivityForResult by showWriteSettingsDialog and matched in onActivityResult
     * when the user returns from the system write-settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog. Preparing PROGRESS_DIALOG_WAIT in onPrepareDialog is what
     * starts the track info fetch; DIALOG_TRACK_INFO shows the result.
     */
    private static final int PROGRESS_DIALOG_WAIT = 3;

    // Parent reachability check
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker. Only isParentReachable
     * consults it.
     */
    private static ParentChecker settingsHelper = new ParentChecker();

    // Playlist file name
    private String playlistFileName = "Radio249856_playlist.json";

    // Cache file name
    private String cacheFileName = "Radio249856_cache.dat";
    /**
     * When the cache service connects, this name goes to setCurrentCache, and cacheFileName is
     * then passed to mergeAndDelete.
     */
    private String mergeCacheFileName = "audio_cache.dat";

    /**
     * -1 means not yet set. onCreate replaces it with StationNames.getDefaultId, and the share
     * paths pass it to StationNames.getName to build the fallback "listening to" text.
     */
    int accentColor = -1;
    /**
     * Set from onToolbarSwatchReady and used as the background of the music controls.
     */
    private int swatchColor;         // swatch color reported for the toolbar

    // Ringtone menu and settings
    private int pendingPermissionRequest = -1;
    /**
     * Paired with pendingPermissionRequest to remember which track and which sound type a
     * permission flow is for. -1 in both means no flow is pending. Every completion, denial and
     * cancel path resets both.
     */
    private int pendingTrackIndex = -1;

    // Playback and playlist management variables
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private LinearLayoutManager layoutManager;
    private Toast toast = null;
    /**
     * Initial values until applyToolbarColors computes colors from the toolbar theme or from a
     * swatch callback.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarBlendedColor = -536870913;
    private MenuItem refreshMenuItem;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved in and restored from
     * instance state.
     */
    private boolean refreshNeeded;
    /**
     * Set by beginRefresh when the menu does not exist yet, so that onCreateOptionsMenu can start
     * the refresh spinner once the item is available.
     */
    private boolean progressWhenReady;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string when playback stops.
     */
    private String statusText;

    // Music controls
    private ImageButton playButton;
    /**
     * Looked up lazily in onCreate and again in updatePlayPauseButtons when still null.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Context menu values
    private boolean ringtoneEnabled = false;
    /**
     * Each flag starts false. onCreateItemContextMenu adds the matching entry, and
     * onContextItemSelected acts on it, only when its flag is true.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu.
     */
    private boolean shareMenuVisible = false;

    // Track info dialog values
    private View trackInfoView;
    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers clear it, and
     * when it is restored as true, onCreate reloads the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info text. onSaveInstanceState captures it, and onPrepareDialog
     * reapplies it after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. A non-null value in saved state also forces the
     * playlist to reload with a zero max age in onCreate.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task. The wait dialog's cancel handler and onDestroy cancel it, and
     * showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against an item's uri by isNewTrackInfo to decide whether a live stream's info is
     * fetched or shown without stats. It is volatile so the value is visible across threads.
     */
    volatile String lastBadHtml;

    // View/display variables
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Created with the activity on the main thread, so runnables posted to it by the track info
     * paths run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Status values
    private boolean textBlinkState = false;             // status text blink state
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. It selects
     * whether the playlist comes from the manager or from resources, and gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;         // true if the playlist is expanded by the playlist manager
    /**
     * Read by onServiceConnected and updatePlaylistView to start track 0 once both the playlist
     * and the service are ready, and cleared after playback is started.
     */
    private boolean startPlaybackPending;       // true to start playback once the playlist and service are ready
    /**
     * Rotation captured in onCreate from the default display.
     */
    private int displayRotation = -1;           // initial display rotation

    // Menu IDs for context menu groups
    private static final int MENU_RINGTONE = 1;
    /**
     * Context menu group ids. Each entry's item id is the playlist position, so
     * onContextItemSelected takes the action from getGroupId and the track index from getItemId.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_CACHE_CACHE = 11;
    private static final int MENU_CACHE_QUEUE = 12;
    private static final int MENU_CACHE_UNQUEUE = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_CACHE_PLAY = 15;
    private static final int MENU_CACHE_PLAY_PAUSE = 16;
    private static final int MENU_CACHE_PLAY_STOP = 17;
    private static final int MENU_CACHE_ADD_PLAYLIST = 18;
    private static final int MENU_CACHE_REMOVE_PLAYLIST = 19;

    // Other tasks and threads
    private CacheSyncTask cacheSyncTask;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * Whichever of onServiceConnected or updatePlaylistView sees it first with both playlist and
     * service available plays it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    // Broadcast receivers
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A null receiver means it is not registered. onStart registers a receiver only when it is
     * null, and onStop unregisters it and nulls it again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Service and service connection
    private AudioService audioService;
    /**
     * serviceBound becomes true only on connection. serviceBindRequested stops onStart from
     * binding a second time while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Wires the freshly bound service to this screen. It updates the UI, resumes the paused
        // blink, reconciles which playlist instance both sides use, then fires any pending
        // autoplay.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to Service, cast the IBinder and get Service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The checks further down allow for get() returning null, in which case only the UI
            // update runs.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                // Mirrors the Paused broadcast branch, so a screen reopened while paused on this
                // playlist starts blinking without waiting for a new broadcast.
                if (Radio249856.this.isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one. A matching service
                // playlist is adopted instead, so the activity and the service share one object,
                // and with it one current index and one playback state, and the adapter is
                // repointed to it. Any other playlist is left untouched.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Get tracks and update track list
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The explicit autoplay index wins over startPlaybackPending. Both are cleared so
                // that updatePlaylistView does not start playback a second time.
                if (autoPlayTrackIndex >= 0){
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        // Only the flag changes; audioService keeps its last reference.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    // Audio cache service and service connection
    private AudioCacheService audioCacheService;
    private CacheBindingTask audioCacheBinding;
    private boolean cacheBound;
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        // Runs when the cache service connects. It sets the current cache name before handing
        // cacheFileName to mergeAndDelete.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to Service, cast the IBinder and get Service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache(mergeCacheFileName);
            audioCacheService.mergeAndDelete(cacheFileName);
        }

        // Clearing audioCacheBinding lets a later bind attempt start fresh.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheBinding = null;
        }
    };

    // Blink and progress timer variables
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the time text according to textBlinkState and then flips the
        // flag. Starting from false, the first tick hides the text. The stop paths in the receiver
        // force the text back to VISIBLE.
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
                textBlinkState = !textBlinkState;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        // Polls the service position, shows it on the seek bar and time text, and reposts itself
        // after 1000 ms only while the service reports playing, so the chain ends by itself on
        // pause or stop.
        public void run() {
            if (audioService != null) {
                int currentPosition;
                if (seekBar != null) {
                    currentPosition = audioService.getPosition();
                    // -1 means the service has no position, so the time text falls back to "0:00"
                    // instead of being formatted.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Called by the track info callbacks once the track info is available
    static void showTrackInfo(Radio249856 radio, AudioItem item, ListenerStats info) {
        // Static entry points that let the track info callbacks reach this activity's private
        // state.
        radio.showTrackInfo(item, info);
    }

    /**
     * Each of these helpers returns the value it has just stored (0 or null).
     */
    static int resetTrackInfoScroll(Radio249856 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio249856 radio) {
        radio.pendingTrackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearPendingTask(Radio249856 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    // -----------------------------------------------------------------------------------------
    // Activity lifecycle logic
    // -----------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        // Supplies the title and type reported with analytics for this screen.
        return getString(R.string.Radio249856_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The radio controls are inflated into this layout's ViewStub during onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set up in a fixed order: controls and list first, then saved state, then the playlist
        // source, so that the loading and refresh paths find the views and flags they need.
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Radio249856_activity_title);

        // Make sure playback controls are correctly setup
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Swaps the stub's layout for the radio controls. With NO_ID the inflated root keeps its
        // own id. If nothing is inflated, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get playback buttons and configure their on-click behavior
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Get recyclerView and make sure size does not change
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, so it can skip relayout of itself on adapter
        // updates.
        recyclerView.setHasFixedSize(true);

        // Instantiate and set layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Sets the station id that the share fallbacks use, unless a value is already present.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        boolean forceDownloadPlaylist = false;
        // Restores dialog, refresh and status state. An open info dialog or an unfinished fetch
        // sets forceDownloadPlaylist, which makes the playlist load below use a zero max age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            forceDownloadPlaylist = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                forceDownloadPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restored status text is shown at once instead of waiting for the next now-playing
            // broadcast.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves autoplay off.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // Determine if playlist is expandable
        if (!Radio249856_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249856_track_types, R.array.Radio249856_track_files);

            // Load the saved playlist, refreshing it when it is too old
            if (playlistExpandable) {
                refreshNeeded = true;
                long refreshTimespan = showingTrackInfo || forceDownloadPlaylist ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(refreshTimespan);
            }
            else {
                // Build the playlist directly from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio249856/radio_playlist_889780_740234_249856";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio249856_track_files, R.array.Radio249856_track_titles, R.array.Radio249856_track_descriptions, R.array.Radio249856_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();

                // Get tracks and update track list
                updatePlaylistView();
            }
        }
        else {
            // Get expand mode if not restoring state
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio249856_track_types, R.array.Radio249856_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Show refresh progress if the playlist manager is busy
            if (Radio249856_PlaylistManager.isExpanding(this)) {
                beginRefresh();
            }
        }

        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup ad banner
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, container);

        // Get display rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to derive the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused. onPrepareDialog refills them on
        // every showDialog, so this method only builds the shells.
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK and cancel both clear showingTrackInfo, so a closed dialog is not
                    // reopened after recreation.
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case PROGRESS_DIALOG_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the running fetch and removes the dialog. The next
                // showDialog therefore recreates it, and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG_WAIT);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shapes the options menu from current flags. The share action is promoted or removed, and
        // the refresh item is kept only when refreshNeeded. Its reference is stored for
        // beginRefresh and endRefresh.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Get refresh menu item if refreshing is supported
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that began before the menu existed gets its spinner now.
            if (progressWhenReady) {
                beginRefresh();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same container once the delayed ad load fires.
        super.onDelayedAdLoad();
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, container);
    }

    @Override
    protected void onDestroy() {
        // Cancels the running fetch and drops the task, the pending item and the service reference
        // as the activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave eventHandled false pass the item on to super.onOptionsItemSelected.
        boolean eventHandled = true;

        switch (item.getItemId() ) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // Saves the list position and current track before expanding, so that
                // updatePlaylistView can scroll back after the new playlist arrives.
                savePlaybackState();

                // Start service
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio249856");
                Analytics.logEvent("Radio", "Refresh", null);
                break;
            }

            // The shuffle cases change the mode and still report unhandled, so super also receives
            // the item.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                eventHandled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                eventHandled = false;
                break;
            }

            // Each repeat case is handled only when a playlist exists; otherwise the item goes to
            // super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    eventHandled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    eventHandled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    eventHandled = false;
                }
                break;
            }

            case R.id.share: {
                // Builds the share text from the service when it has a track. It uses the
                // now-playing text unless that is empty or equals the no_track string, and adds
                // the uri when the current item is shareable. Example: now-playing "Tosca" with a
                // shareable item gives listening_to formatted with "Tosca", a space, then the uri.
                String message = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }

                    // Append the url if it is a podcast
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareable()) {
                            if (message.length() > 0) {
                                message = message + " ";
                            }
                            message += audioItem.uri;
                        }
                    }

                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item1 = playlist.getCurrentItem();
                    message = formatNowPlaying(item1);
                }
                if (message.length() == 0) {
                    String appName = StationNames.getName(this, accentColor);
                    message = getString(R.string.listening_to, appName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                eventHandled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Stopping goes through startService with the service's own stop action rather
                    // than a direct call.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                eventHandled = true;
                break;
            }
            default: {
                eventHandled = false;
            }
        }

        // Returns whatever super decides for items this switch did not handle.
        if (!eventHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Persists the list position and track state each time the screen leaves the foreground.
        super.onPause();

        // Save playback state info
        savePlaybackState();

        // Clear config changing flag
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the managed dialogs each time they are shown. The info dialog gets its text
        // sections, and the wait dialog starts the fetch.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the info dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or missing title is shown as the track_has_no_title string.
                String title = getString(R.string.track_has_no_title);
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    title = trackInfoTitle;
                }
                titleTextView.setText(title);
            }

            // Each section below follows one rule: a non-empty value shows its heading, divider
            // line and text, and a null or empty value hides all three with GONE. showTrackInfo
            // clears artist, album and year, so those sections stay hidden after a fetch.
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so that it runs after the new description has been laid
                    // out. ScrollView clamps scrollTo to the current content height, so scrolling
                    // at once could stop short.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == PROGRESS_DIALOG_WAIT) {
            AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new TrackInfoToastTask(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
            else {
                if (audioItem.type.isLive()) {
                    if (isNewTrackInfo(audioItem.uri))
                    {
                        // Start background task to get track info
                        pendingTrackInfoItem = audioItem;
                        TrackLoadCallback trackLoadCallback = new TrackLoadCallback(this, audioItem);
                        StreamInfoTask downloader = new StreamInfoTask(trackLoadCallback);
                        trackInfoTask = downloader;
                        downloader.execute(audioItem.uri);
                    }
                    else
                    {
                        // A live uri equal to lastBadHtml skips the download and shows the dialog
                        // with empty listener stats.
                        showTrackInfo(audioItem, ListenerStats.empty());
                    }
                }
                else {
                    // Not a live stream, read the track info from the file
                    pendingTrackInfoItem = audioItem;
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, audioItem);
                    if (pendingTrackInfoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = assetTask;
                        try {
                            // Asset names are relative to the playlist folder. Example: uri
                            // "x.mp3" with folder
                            // "Radio249856/radio_playlist_889780_740234_249856" opens
                            // "Radio249856/radio_playlist_889780_740234_249856/x.mp3". An empty
                            // folder leaves the name unchanged.
                            String assetFileName = pendingTrackInfoItem.uri;
                            String subfolder = playlist.folder;
                            if ((subfolder != null) && (!"".equals(subfolder))) {
                                assetFileName = subfolder + "/" + assetFileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                            assetTask.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorTask(this, audioItem));
                            }
                        }
                    }
                    else {
                        // Items that are not assets have their info read from the uri by a remote
                        // task.
                        RemoteInfoTask directTask = new RemoteInfoTask(trackInfoCallback);
                        trackInfoTask = directTask;
                        directTask.execute(pendingTrackInfoItem.uri);
                    }
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the recreation as a configuration change. onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The live scroll offset is taken from the view
        // only while the info dialog is open; otherwise the key is left out and onCreate defaults
        // it to 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        // Reads the player type, binds the audio service once, registers the receivers that are
        // not yet registered, then syncs the controls with any playback already running.
        super.onStart();

        // Get player mode
        playerMode = PodcastPreferences.getPlayerType(this);

        // Connect to service
        if (!serviceBound && !serviceBindRequested) {
            // Marking the bind as requested before calling bindService keeps a second onStart from
            // binding again before the connection arrives. BIND_AUTO_CREATE creates the service if
            // it is not running.
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.syrania.operamusicradio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Start listening to states
        if (audioServiceReceiver == null) {
            // A receiver is created and registered only while its field is null, matching the
            // unregister-and-null steps in onStop.
            IntentFilter intentFilter = buildAudioServiceFilter();
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Listens for the manager's load, not-loaded, saved, expanded and error broadcasts.
            // All of them are handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.Radio249856.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio249856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio249856.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syrania.operamusicradio.Radio249856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syrania.operamusicradio.Radio249856.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update playback state
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding it. It
        // also cancels cache syncing, unbinds, unregisters the receivers, drops cached views and
        // stops the refresh spinner.
        super.onStop();

        if (playlistExpandable) {
            if (!Radio249856_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from service
        if (serviceBound) {
            // Both flags are reset so that the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clean up widgets
        trackTitleView = null;
        seekBar = null;

        // Turn off progress bar
        endRefresh();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * -1 means the text color is derived from the toolbar theme; any other value is used as given.
     * If no theme is found, the previous toolbarTextColor stays. The color tints the play, pause
     * and stop icons and the title and time texts, each looked up by id again.
     */
    private void applyToolbarColors(int colorObject) {
        int textPrimaryColor = colorObject;
        if (textPrimaryColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {

                // Compute primary text color from the toolbar theme background and use it for text on toolbar
                textPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeId));
                toolbarTextColor = textPrimaryColor;
            }
        } else {
            toolbarTextColor = textPrimaryColor;
        }
        toolbarBlendedColor = toolbarTextColor;

        // Configure toolbar color
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        // The blended color combines the toolbar theme with the text color, as computed by
        // ThemeUtils.getAccentColor.
        if (themeId != 0) {

            // Blend the text color with the toolbar's background color
            toolbarBlendedColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, themeId), toolbarTextColor);
        }

        // Tint play/pause buttons
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        // Set Text Color
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarTextColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(toolbarTextColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates the reachability check to the shared static helper with the "material" key.
        return settingsHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * True only for a non-null uri that differs from lastBadHtml. Example: with lastBadHtml "a",
     * "b" gives true, "a" gives false, and null gives false.
     */
    private boolean isNewTrackInfo(String htmlFileName) {
        if ((htmlFileName != null) && (!htmlFileName.equals(lastBadHtml))) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and a file exists at the
     * path the cache service maps it to.
     */
    private boolean cachedFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Clears the task state at once, then on the UI thread replaces the wait dialog with the info
     * dialog built from the item and the optional listener stats.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats info) {

        // No longer using task
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(PROGRESS_DIALOG_WAIT);
                    String shoutcast = "";
                    final String newLine = System.getProperty("line.separator");
                    // Null or the instance returned by ListenerStats.empty() both mean "no stream
                    // stats": the title stays as is and the stats text is empty.
                    if ((info == null) || (info == ListenerStats.empty())) {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song title "Aria" give "Radio", two
                            // line separators, then "Aria". An empty song title leaves only the
                            // item title.
                            trackInfoTitle += newLine + newLine + info.getSongTitle();
                        }
                        // Builds five lines of stream status: online or offline, current and
                        // unique listeners, peak, maximum, and bitrate.
                        shoutcast += getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    // Cleared so that onPrepareDialog hides the artist, album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // Update and display track info
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.logEvent("Radio", "Show Track Info", isNewTrackInfo(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the RecyclerView's no-position value -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Analytics
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play",  "Radio249856"
        );
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed to the service before the play intent, so the TRACK_INDEX
                // extra refers to it. Without a playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);

                // Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio249856");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays another playlist, or none, only this playlist's index moves
            // and the list redraws. Without a playlist a toast is shown.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Uses the playlist's mode when one exists; otherwise getPlaylistMode.
            if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The current repeat mode is the playlist's, OFF without one
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the share text for an item. Present artist, album and year are joined with ", " in
     * parentheses after the title, and a shareable item adds its uri. Example: title "T", artist
     * "A", no album, year "Y" gives "T (A, Y)". Without a title the uri alone is used. The result
     * is wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if ( (item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String format = "";
                if (hasArtist || hasAlbum || hasYear) {
                    format = item.title + " (";
                    if (hasArtist) {
                        format = format + artist;
                        if (hasAlbum) {
                            format = format + ", " + album;
                            if (hasYear) {
                                format = format + ", " + year;
                            }
                        }
                        else if (hasYear) {
                            format = format + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        format = format + album;
                        if (hasYear) {
                            format = format + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        format = format + year;
                    }
                    format = format + ")";
                }
                else {
                    // Title only when artist, album and year are all empty.
                    format = item.title;
                }
                if (item.isShareable()) {
                    if (format.length() > 0) {
                        format = format + " ";
                    }
                    format = format + item.uri;
                }
                nowPlaying = format;
            }
            else {
                // A missing title falls back to the uri, and to an empty string when the uri is
                // empty too.
                String url = item.uri;
                if ( (url != null) && (url.length() > 0)) {
                    nowPlaying = item.uri;
                }
                else {
                    nowPlaying = "";
                }
            }
        }
        else {
            nowPlaying = "";
        }
        String finalNowPlaying = getString(R.string.listening_to, nowPlaying);

        return finalNowPlaying;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId;
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        groupId = item.getGroupId();
        // Stores the item and shows the wait dialog, whose onPrepareDialog starts the fetch for
        // it. The item is handled whether or not a playlist exists.
        if (groupId == MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        pendingTrackInfoItem = audioItem;
                    }
                    else {
                        pendingTrackInfoItem = audioItem;
                    }
                    showDialog(PROGRESS_DIALOG_WAIT);
                }
            }
            return true;
        }

        // Only starting playback is reported to analytics
        boolean playbackStarted = false;
        Intent intent;
        switch (groupId) {
            case MENU_RINGTONE: {
                if (ringtoneEnabled) {
                    // On M and later the app first needs permission to write system settings.
                    // Without it the settings dialog is shown, and onActivityResult resumes the
                    // flow.
                    if ( canWriteSettings()) {
                        handleStoragePermission(PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE, itemId);
                    }
                    else {
                        showWriteSettingsDialog(PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE, itemId);
                    }
                }
                break;
            }
            case MENU_NOTIFICATION_SOUND: {
                if (notificationSoundEnabled) {
                    if ( canWriteSettings()) {
                        handleStoragePermission(PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION, itemId);
                    }
                    else {
                        showWriteSettingsDialog(PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION, itemId);
                    }
                }
                break;
            }
            case MENU_ALARM_SOUND: {
                if (alarmSoundEnabled) {
                    if ( canWriteSettings()) {
                        handleStoragePermission(PERMISSION_REQUEST_WRITE_STORAGE_ALARM, itemId);
                    }
                    else {
                        showWriteSettingsDialog(PERMISSION_REQUEST_WRITE_STORAGE_ALARM, itemId);
                    }
                }
                break;
            }
            case MENU_SHARE: {
                intent = null;
                // Shares formatNowPlaying's text for the chosen row, falling back to the station
                // name when that text is empty.
                if (shareEnabled) {
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = formatNowPlaying(audioItem);

                            // Put text in share intent
                            String shareBody = nowPlaying;
                            if (shareBody.length() == 0) {
                                String appName = StationNames.getName(this, accentColor);
                                shareBody = getString(R.string.listening_to, appName);
                            }
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                            intent = sendIntent;
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case MENU_CACHE_CACHE: {
                // Downloads a non-live, downloadable item and plays it afterwards. The service
                // PLAY intent carries the index, playlist id and manager prefix, and wraps a
                // manager LOAD intent, all as PendingIntents.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLive())) {
                        // Separate request codes from IdGenerator keep these PendingIntents
                        // distinct. Android matches PendingIntents by intent and request code, not
                        // extras, so a reused code could hand back an earlier intent with its old
                        // extras.
                        int requestCode = IdGenerator.next();
                        Intent playIntent = new Intent("com.syrania.operamusicradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio249856_PlaylistManager.getActionPrefix());
                        String onDemandTitle = audioItem.title;
                        if ( (onDemandTitle != null) && (!onDemandTitle.isEmpty())) {
                            playIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", onDemandTitle);
                        }
                        intent = Radio249856_PlaylistManager.buildLoadIntent(this, playlistFileName);
                        playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                        PendingIntent resultIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (resultIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, resultIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", resultIntent);
                                startService(cacheIntent);
                            }
                            playbackStarted = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case MENU_CACHE_QUEUE: {
                // Queues the download without autoplay, directly or through a DOWNLOAD intent with
                // AUTOPLAY false.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLive())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case MENU_CACHE_UNQUEUE: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case MENU_PLAY:
            case MENU_CACHE_PLAY: {
                playTrack(itemId);
                playbackStarted = true;
                break;
            }

            // Pause and stop act only when the row is the current track of the service's matching
            // playlist, so a menu on another row cannot pause the one playing.
            case MENU_CACHE_PLAY_PAUSE: {
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case MENU_CACHE_PLAY_STOP: {
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case MENU_CACHE_ADD_PLAYLIST: {
                // Resets playback when the row is the service's current track, then calls
                // setProgress2 with the row's uri and 0 when the cache service is bound. The list
                // redraws only if one of these ran.
                boolean handled = false;
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case MENU_CACHE_REMOVE_PLAYLIST: {
                // Deletes the cached copy, directly or through a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Unknown groups go to super, which skips the analytics and return below.
            default: {
                return super.onContextItemSelected(item);
            }

        }

        if (playbackStarted) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio249856");
        }

        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                String title = audioItem.title;
                menu.setHeaderTitle(title);

                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();

            // Only process actions when the service is playing this playlist
            if ( !isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
                intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
                // The STATE extra carries a PlaybackState name, which valueOf turns back into the
                // enum.
                final AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(stateExtra);

                switch (stateEnum) {
                    // Preparing shows the new title and the pause button, stops blinking, and
                    // resets progress to zero.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Stop blinking icon
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Reset time progress bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;
                    case Playing:
                        // Playing goes through updatePlaybackUi, which also restarts the
                        // one-second progress ticker.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        // Stop blinking icon
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets progress and buttons, and blanks the title unless it already
                    // shows the no_track text.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // Stop blinking icon
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;
                    default:
                }
                // Notify list that state has changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {

                int position;
                // Positions are applied directly, and updatePlaybackUi is not needed.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position1 = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position1));
                }
            }
            else if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. When the service is stopped and the
                // title shows something other than no_track, the title is blanked instead.
                // Example: stopped with title "Aria" receiving "Aria" sets "".
                String nowPlaying = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                }

                // Display text in title text
                setTrackTitle(nowPlaying);
            }
            else if ("com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title; a null message is ignored.
                String errorMessage = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (!"com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.syrania.operamusicradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Hands an item to SetRingtoneService after checks in this order: external storage mounted,
     * playlist present, valid index, not live, and telephony when the type is a ringtone. Each
     * failure shows a toast that names the sound type.
     */
    private void setAudioAsRingtone(int itemId, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else {
            if ((playlist == null)) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

                    }
                    // Unable to set ringtones on non-Telephony devices
                    else if ( (!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other type. The callers
     * in this class pass only the three handled types.
     */
    private String getRingtoneTypeName( int type) {
        int resId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Private members ------------------------------------------------------------------------

    /**
     * Builds a Service filter for use with AudioServiceReceiver.
     *
     * @return A new IntentFilter set up to handle the supported Intent types.
     */
    private static IntentFilter buildAudioServiceFilter() {
        // Build filter to service broadcasts
        IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
        filter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
        filter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
        filter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Asks the manager to expand the resource arrays into a playlist, save it, and report back
     * with PLAYLIST_EXPANDED. A refresh spinner shows until that broadcast or an expansion error
     * arrives.
     */
    private void expandPlaylist() {

        // Create service intent
        Intent serviceIntent = new Intent("com.syrania.operamusicradio.Radio249856.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249856_PlaylistManager.class);

        // Set up playlist expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio249856/radio_playlist_889780_740234_249856";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        // The template playlist is handed to the manager through a static setter before the intent
        // starts, so it is already there when the EXPAND action is handled.
        Radio249856_PlaylistManager.setCurrentPlaylist(expander.build());

        // Add resource extras
        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249856_track_files);
        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249856_track_titles);
        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249856_track_descriptions);
        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249856_track_types);

        // Add file name for saving expanded playlist
        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", playlistFileName);

        // Add extra to cause playlist to be saved after it is expanded
        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Send intent to PlaylistManager
        startService(serviceIntent);

        // Set in refresh state
        beginRefresh();
    }

    /**
     * Asks the manager to load the saved playlist file, sending the given max age in milliseconds.
     * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long duration) {
        // Create service intent
        Intent intent = new Intent("com.syrania.operamusicradio.Radio249856.PlaylistManager.action.LOAD", null, this, Radio249856_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
        startService(intent);
    }

    /**
     * Shows the current playlist and restores the saved scroll position. With the service bound,
     * it also consumes a pending autoplay index or the pending start of track 0.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Create adapter or give the existing one the new playlist
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as its three listeners; later
            // calls only repoint the existing adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249856));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to saved list position
        SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
        if (audioPrefs != null) {
            int index = audioPrefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different playlist, so a
                // track already playing or paused on this playlist is not restarted. The autoplay
                // index is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // Without an autoplay index, a start happens only when startPlaybackPending is
                // set.
                if (!startPlaybackPending) {
                    return;
                }
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;

        // Get telephony service
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * True before Android M. From M on it equals Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!Settings.System.canWrite(this)) ? false : true;
    }

    /**
     * Records the request and track. It then asks for external storage permission, showing a
     * rationale dialog first when Android suggests one, or sets the sound at once when the
     * permission is already granted. The pending pair is cleared only on the granted path here;
     * the other paths clear it in their callbacks.
     */
    private void handleStoragePermission(int permissionRequest, int itemId) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = itemId;

        int androidPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (androidPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onAllow = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field still holds the code recorded at the top of this
                                // method, so the result comes back to onRequestPermissionsResult
                                // with the right type.
                                ActivityCompat.requestPermissions(Radio249856.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;

                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onAllow, onCancel);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }
        }
        else {
            // Right permissions now granted so proceed with ringtone setting
            switch (permissionRequest) {
                case PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE: {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION:{
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case PERMISSION_REQUEST_WRITE_STORAGE_ALARM:{
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Sets the sound for the type named by the request code, but only when the first result is
        // granted. The pending pair is cleared afterwards for every code, including codes handed
        // to super.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_WRITE_STORAGE_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the write-settings screen the flow either ends, if the permission is
        // still missing, or resumes with the stored request and track. The case falls into
        // default, which only breaks.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (!canWriteSettings()) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                } else {
                    if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                        handleStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                }
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Stores the first fully visible row, with -1 (nothing fully visible) mapped to 0, plus the
     * playlist's playback state name and current index. commit writes synchronously before the
     * method returns. Nothing is stored without a layout manager.
     */
    private void savePlaybackState() {
        // Save index of first completely visible item in list
        int topIndex = 0;
        if (layoutManager != null) {
            topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }

            // Save top position and track position
            SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
            if (audioPrefs != null) {
                SharedPreferences.Editor editor = audioPrefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, topIndex);

                    // Save player state
                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playbackState;
                        editor.putString(PLAYER_STATE, playerState.name());

                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }

        }
    }

    /**
     * Hands the playlist to the manager through its static setter, then sends SAVE with the file
     * name. The manager answers with PLAYLIST_SAVED or an ERROR_SAVING status.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.syrania.operamusicradio.Radio249856.PlaylistManager.action.SAVE", null, this, Radio249856_PlaylistManager.class);
        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", playlistFileName);

        // Put playlist in PlaylistManager
        Radio249856_PlaylistManager.setCurrentPlaylist(playlist);

        // Send intent to PlaylistManager
        startService(serviceIntent);
    }

    /**
     * Gives a loaded playlist to the service while keeping the service's current track. At the
     * call sites `playlist` already equals loadedPlaylist. When the service holds a different
     * playlist that does not match the loaded one, the method returns and the service keeps its
     * own.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {         // check if playing other playlist
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is searched in the loaded list by
                    // item, then by uri. Example: the item playing at index 4 of the old list,
                    // found at index 2 of the new one, becomes index 2.
                    boolean leaveCurrentIndex = (currentTrackIndex != -1) && AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem());
                    if (!leaveCurrentIndex) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }

                    // Set loaded playlist's index
                    if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Restore player state
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Hand the playlist to the service
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the manager's results. Load and expand adopt the manager's playlist and sync it with
     * the service. A failed load starts an expansion, and an expansion error ends the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionExtra = null;
            String action = intent.getAction();
            if ("com.syrania.operamusicradio.Radio249856.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Update playlist if passed in
                boolean playlistsWereShared = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio249856_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);

                    // Get tracks and update track list
                    updatePlaylistView();

                    // Save playlist
                    savePlaylist();

                    // Put playlists back in service
                    if (playlistsWereShared) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update play/pause button state
                    updatePlaybackUi();

                    // Start blinking if service is paused on the current playlist
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.syrania.operamusicradio.Radio249856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist from string arrays
                expandPlaylist();
            }
            else if ("com.syrania.operamusicradio.Radio249856.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Update playlist if passed in
                boolean playlistsWereShared = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio249856_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);

                    // Get tracks and update track list
                    updatePlaylistView();

                    // Put playlists back in service
                    if (playlistsWereShared) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the spinner even when the manager returned no playlist.
                endRefresh();
            }
            else if ("com.syrania.operamusicradio.Radio249856.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing at this time
            }
            else if ("com.syrania.operamusicradio.Radio249856.PlaylistManager.broadcast.ERROR".equals(action)) {
                actionExtra = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
                if (actionExtra != null) {
                    switch (PlaylistStatus.valueOf(actionExtra)) {

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // nothing
                            break;
                        case ERROR_EXPANDING:
                            endRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-expand or reload the playlist after the activity was stopped
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio249856_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                boolean forceRefresh = playlistStatus == PlaylistStatus.SAVED;
                if (forceRefresh) {
                    long duration = DateUtils.DAY_IN_MILLIS;
                    loadPlaylist(duration);
                }
            }
        }
    }

    /**
     * Supplies the shuffle mode given to playlists built in onCreate and expandPlaylist, to ones
     * received from the manager, and to the shuffle toggle when no playlist exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Reconciles the cache service's entries with the files on disk and with the service's
     * playback state for every playlist item, off the UI thread. `activity` must be assigned
     * before execute, because doInBackground dereferences it. The returned flag tells
     * onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {

        Radio249856 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean isDirty = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // The first flag gates the file existence checks and the second gates the start of
                // queued downloads.
                boolean hasConnectivity = NetworkState.isStorageAvailable();
                boolean isConnectedToWifi = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in, so isMatch
                    // compares against it instead of the service's track.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int position = 0; (position < count) && (!isCancelled()); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String id = item.uri;
                            boolean isMatch = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isReady(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
                                // A marked entry whose file cannot be confirmed is unmarked. An
                                // unmarked DOWNLOADED entry is marked when its file exists and
                                // reset to NONE when it does not.
                                if (cacheItem.marked) {
                                    if (!(hasConnectivity && activity.cachedFileExists(cacheItem.fileName))) {
                                        // Downloaded file is missing
                                        activity.audioCacheService.setMarked(id, false);
                                        isDirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    if (hasConnectivity && activity.cachedFileExists(cacheItem.fileName)) {
                                        // Cached file exists, mark it as downloaded
                                        activity.audioCacheService.setMarked(id, true);
                                    }
                                    else {
                                        // Cannot access file, update state to none
                                        activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued, downloadable, non-live items start downloading when the
                                // second flag allows it.
                                if ( isConnectedToWifi && (cacheState == CacheItem.CacheState.QUEUED)) {

                                    // Queue cache file
                                    if (item.isDownloadable() && (!item.type.isLive())) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !isMatch) {
                                        // Service is playing some other item
                                        activity.audioCacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                        isDirty = true;
                                    }
                                }
                            }
                            // The service's current track is labeled STREAMING or PLAYING while it
                            // plays, and PAUSED while paused.
                            if (isCurrentPlaylist && isMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(id, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(id, CacheItem.CacheState.PLAYING);
                                    }
                                    isDirty = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the file checks run; playback labels are
                    // not touched.
                    int count = activity.playlist.size();
                    for (int position = 0; (position < count) && (!isCancelled()); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String id = item.uri;
                            if (activity.audioCacheService.isReady(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
                                if (cacheItem.marked) {
                                    if (!(hasConnectivity && activity.cachedFileExists(cacheItem.fileName))) {
                                        // Downloaded file is missing
                                        activity.audioCacheService.setMarked(id, false);
                                        isDirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasConnectivity && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setMarked(id, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(isDirty);
        }

        @Override
        protected void onPostExecute(Object param) {
            // The list is redrawn only when the task finished uncancelled and changed at least one
            // entry.
            if (!isCancelled()) {

                boolean isDirty = ((Boolean) param).booleanValue();
                if (isDirty) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Puts a progress view on the refresh item. When the item does not exist yet,
     * progressWhenReady is set so that onCreateOptionsMenu calls this again.
     */
    private void beginRefresh() {
        boolean waitForCreate = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            waitForCreate = true;
        }
        progressWhenReady = waitForCreate;
    }

    /**
     * Removes the progress view and clears progressWhenReady.
     */
    private void endRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Syncs the title, time text, ticker and buttons with the service, but only while it plays
     * this playlist. The title is refetched only when trackTitleView has been dropped, as
     * playTrack and onStop do.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String text = "0:00";
                if (position != -1) {
                    text = TimeFormatter.format(position);
                }
                setTimeText(text);

                // Start progress ticker
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            // Make sure button state is current
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows pause only when the service is playing this playlist; otherwise play is shown. The
     * other button of the pair is hidden with GONE.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Set playback state
        boolean state = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) { // late binding the play button
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (state) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (state) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so instance state and the
     * stopped-title checks still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        TextView titleView = trackTitleView;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
            trackTitleView = titleView;
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks up the time view lazily and caches it in timeCurrentView, which the blink runnable and
     * the ticker also use.
     */
    private void setTimeText(String text) {
        TextView timeView = timeCurrentView;
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
            timeCurrentView = timeView;
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Requires both a service and a playlist, and that the playlist matches the service's.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrent = (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
        return isPlayingCurrent;
    }

    // Control methods ---------------------------------------------------------------------------

    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        PlaylistAdapter trackListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (trackListAdapter != null) {
            audioItem = trackListAdapter.getItem(position);
        }

        if ( (audioItem != null) && (audioService != null)) {
            // Give the playlist to the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio249856.this, audioService.getClass());
            serviceIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", position);

            startService(serviceIntent);
            // Dropping the cached title view makes updatePlaybackUi fetch the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                // Start service and bind
                serviceBindRequested = true;
                // Binding with the same play intent when not yet bound; onServiceConnected then
                // runs the UI update.
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    // Permission dialogs

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener that tells them apart by `which`. Dismissing the dialog
        // goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Records the request and track, then offers the system screen that lets this package write
     * settings. The answer returns through onActivityResult with REQUEST_WRITE_SETTINGS. Declining
     * or cancelling clears the pending pair.
     */
    private void showWriteSettingsDialog(int requestCode, int itemId) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = itemId;

        DialogInterface.OnClickListener onAllow = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.syrania.operamusicradio"));

                        startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;

            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), onAllow, onCancel);
    }

    // Toast display -----------------------------------------------------------------------------

    /**
     * Shows an onscreen Toast message.
     */
    private void showToast(String message) {
        // One Toast is kept and reused, so a new message replaces the text on screen instead of
        // queuing another toast. Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. The text color is reapplied in
     * every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        // Use swatch color for fill color
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColors(textColor);
    }

    // Playlist response and mode setting --------------------------------------------------------

    private void setPlaylistMode(Playlist.ShuffleMode playMode, String message) {
        // Sets the mode on this playlist and on the service's, which may be the same object, and
        // stores its name under PLAYLIST_MODE in the shared audio preferences.
        if (playlist != null) {
            playlist.shuffleMode = playMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playMode;
        }

        SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }

        // Show toast if message
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Passes the mode to the service through setRepeatMode, sets it on this playlist, and stores
     * its name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Set service's repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show toast if message
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * A named preferences file, separate from the activity-private preferences that
     * savePlaybackState and updatePlaylistView use.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
    }
}
