/*
 * Shows one station's playlist in a RecyclerView with play, pause and stop controls, while
 * playback itself runs in a bound AudioService that is driven by intents and direct calls.
 * onCreate either builds the playlist at once from resource arrays, or asks
 * Radio249855_PlaylistManager to load or expand it and adopts the result in
 * PlaylistManagerReceiver. onStart binds the service and registers three local receivers, and
 * onStop undoes both, so service events reach the screen only in between. The connection callback,
 * the receivers and the click handlers share the playlist, service and status-text fields. When
 * the service's playlist object matches, it is adopted, so both sides see one current index.
 */
package com.syrania.operamusicradio;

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
 * Receives clicks on its own control buttons, plus row clicks and row context-menu requests from
 * PlaylistAdapter. refreshPlaylistView passes this activity as all three listeners when it creates
 * the adapter.
 */
public class Radio249855 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener
{
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it. It is kept apart from the runtime permission request codes 1
     * to 3, which are the ringtone types themselves.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog. onCreateDialog builds the dialog for each id and onPrepareDialog
     * fills it, so both switches must list the same values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Name of the saved expanded playlist. It is passed to the manager for load, expand and save,
     * and to the load intent built for download-then-play, so all four refer to one file.
     */
    private static final String EXPANDED_PLAYLIST_FILENAME = "Radio249855_playlist.json";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
     * the same constant for each value.
     */
    private final static String INSTANCE_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String INSTANCE_STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String INSTANCE_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INSTANCE_STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String INSTANCE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INSTANCE_STATE_STATUS_TEXT = "StatusText";
    private static final String INSTANCE_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static boolean enabled = true;
    /**
     * Shared by every instance of this class; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Assigned in onCreate and dereferenced without a null check by playTrack, onClick and the
     * state receiver, so those paths assume onCreate has already run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Station number
    int stationIndex = -1;
    // if true, playlists can be expanded and the contents of the playlist may change
    private boolean playlistExpandable;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask metadataTask;
    // set when the refresh action is needed
    private boolean needRefreshAction;
    // If true, refresh action exists, but progress should be started
    private boolean refreshProgressActive;
    // Set to the refresh MenuItem whenever onCreateOptionsMenu is called
    private MenuItem refreshMenuItem;
    // Broadcast receiver for audio service notifications
    private AudioServiceReceiver audioServiceReceiver;
    // Broadcast receiver for SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;
    // Broadcast receiver for PlaylistManager
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Local Broadcast Manager
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run there. showTrackInfo and the track-info lookups use it to reach the UI.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Current playlist. It is null until it is built in onCreate or delivered by the playlist
     * manager, and it is replaced by the service's own object when that one matches.
     */
    private Playlist playlist;
    /**
     * Binding callback for the audio service. On connect it adopts or supplies the playlist, then
     * runs any pending autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the IBinder and get the song service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The service reference is read through serviceRef.get() and may be null, which the
            // checks below allow for; the bound flag is set either way.
            audioServiceBound = true;

            isRadio();
            // Refreshes title, time and buttons at once, since the service may have changed state
            // while no receiver was listening.
            updatePlaybackUi();

            // A service that is paused on this playlist gets the blinking time display as its
            // paused indicator.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // If the retrieved service is playing our list ...
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted only when it matches ours. A
                // non-matching one is left alone, so the service keeps its own list and nothing is
                // pushed to it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Use the service's playlist reference
                        playlist = servicePlaylist;
                        // Player type 3 is the same value this screen sends in the PLAYER_TYPE
                        // extra when binding in onStart and when starting playback.
                        audioService.playerType = 3;
                        // isCacheEnabled returns false for this screen, so auto-play in the
                        // service is switched off here.
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        // This is the service's Playlist (it has the current index set) - refresh the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter also gets the service's instance, so its rows reflect the
                        // index the service already holds.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // With no service playlist, or an empty one, ours is handed over instead.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // An AutoPlayTrack index from the launch intent wins over autoPlayPending and is
                // consumed once. For example, an extra of 4 plays track 4, then both autoplay
                // fields are cleared so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; the audioService reference stays set until onDestroy nulls
            // it.
            audioServiceBound = false;
        }
    };

    private CacheBindingTask serviceBinding;
    private boolean cacheServiceBound;
    /**
     * Connection for the audio cache service. Once connected, it selects the shared cache file and
     * hands this station's own cache file name to mergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the IBinder and get the cache service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file is selected before mergeAndDelete is called with this
            // station's file name.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio249855_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Disconnection clears the bound flag and the binding reference.
            cacheServiceBound = false;
            serviceBinding = null;
            isCacheEnabled();
        }
    };
    /** Item for which we're getting track info */
    AudioItem pendingTrack;
    /**
     * Lookup currently running for pendingTrack. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask pendingTask;
    /** This is the last failed html7 file */
    volatile String lastBadHtml;
    // True if we're showing track metadata
    boolean showingTrackInfo;
    // Track metadata separated into strings
    String trackInfoTitle;
    /**
     * setTrackInfo sets artist, album and year to empty strings, so their dialog sections stay
     * hidden; they are still saved and restored with the other fields.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** Scroll position of the track info dialog */
    int trackInfoScrollY;
    /** View of the track info dialog */
    private View trackInfoView;
    /** User-visible status text */
    private String statusText;
    /** Text color for the custom toolbar - saved after the theme is initialized */
    private int themeColor = -536870913;
    /** Accent color for the custom toolbar - saved after the theme is initialized */
    private int accentColor = -536870913;
    /** Background color of the music controls, taken from the toolbar swatch */
    private int toolbarSwatchColor;
    /** Local audio service binding */
    private AudioService audioService;
    /**
     * audioServiceStarting stops a second bindService call while the first connection is still
     * pending; onStop clears both flags when it unbinds.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    // if set, track 0 is played once the playlist and service are ready
    private boolean autoPlayPending;
    // Track index (>= 0) to play automatically
    private int autoPlayTrack = -1;
    // true if onRetainCustomNonConfigurationInstance was called
    private boolean retainingForConfigChange;
    /**
     * Rotation of the default display at creation; it stays -1 if no display was returned.
     */
    private int displayRotation = -1;
    /** SeekBar, active when we're not streaming */
    private SeekBar seekBar;
    /** TextView that shows the current time elapsed */
    private TextView timeCurrentView;
    /** TextView that shows the current track */
    private TextView trackTitleView;
    /** Play button */
    private ImageButton playButton;
    /** Pause button */
    private ImageButton pauseButton;
    /** Stop button */
    private ImageButton stopButton;
    /** Audio cache service */
    private AudioCacheService audioCacheService;

    /** Pending request type (once permission has been granted) **/
    private int pendingRingtoneType = -1;
    /** Pending track index to set ringtone for **/
    private int pendingTrackIndex = -1;
    /** Type of playlist in player (either stream or media) */
    private PlayerType playerType = PlayerType.STREAM;
    /** Currently showing info toast */
    private Toast infoToast = null;

    //--------------------------------------------------------------------------------------------
    // Menu item flags
    //--------------------------------------------------------------------------------------------
    // ringtone is allowed
    private boolean ringtoneAllowed = false;
    // notification sound is allowed
    private boolean notificationAllowed = false;
    // alarm is allowed
    private boolean alarmAllowed = false;
    // share is allowed
    private boolean shareAllowed = false;
    // True if share menu item is visible
    private boolean shareVisible = false;
    //--------------------------------------------------------------------------------------------
    // Blink timer - for paused indicator
    //--------------------------------------------------------------------------------------------
    // True to make it visible on next update, false to make it invisible on next update
    private boolean blinkVisible = false;
    // Blink timer
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it, so ticks alternate. Starting from
        // false, the first tick hides the time text and the second shows it.
        @Override
        public final void run()
        {
            // The time view is looked up lazily by setTimeText, so ticks before that lookup do
            // nothing.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the position once, then reposts itself every 1000 ms only while the service reports
     * playing. It therefore stops by itself on pause or stop, and updatePlaybackUi posts it again.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null) {
                // With a seek bar, the bar and the text are both updated and the next tick is
                // posted on the bar; without one, only the time text changes and the tick is
                // posted on the time view.
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none. The text then shows 0:00, while
                    // the bar receives -1 unchanged.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(formatTime(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                    return;
                }
                isRadio();
                // Same -1 rule as above, applied to the text only.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(formatTime(seekPosition));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The activity title string doubles as this screen's analytics name.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio249855_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * The playlist source is chosen only after the saved flags are restored, because a restored
     * showingTrackInfo or pendingTrack changes the load age and restored expandable flags are
     * kept.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Used to register and unregister the three receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        //------------------------------------------------------------------------
        // Set activity title
        //------------------------------------------------------------------------
        setToolbarTitle(R.string.Radio249855_activity_title);

        // Setup the music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is replaced by the radio_controls layout. With NO_ID, the inflated root
            // keeps the id it has in that layout instead of taking a new one.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control button is looked up only if it is not already cached, and each gets this
        // activity as its click listener; onClick tells them apart by view id.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Declares that the RecyclerView's own size does not depend on adapter contents, so item
        // changes do not force a relayout of the list's bounds.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station index comes from StationNames when unset; share actions use it to name the
        // station when no track text is available.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultId(this);
        }

        //------------------------------------------------------------------------
        // Restore saved state
        //------------------------------------------------------------------------
        boolean pendingTrackInfo = false;
        // This local copy, not the field, decides the load age below; the field is set from it
        // only when a bundle exists.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore activity state
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(INSTANCE_STATE_LAST_BAD_HTML);
            // A non-null pending track means a track-info lookup was under way when the activity
            // was destroyed. Restoring it lets the progress dialog restart the lookup, and it sets
            // the load age below to 0.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(INSTANCE_STATE_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                pendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_DESCRIPTION);
            // The scroll position defaults to 0 when the key is absent.
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(INSTANCE_STATE_STATUS_TEXT);
            // The restored status text is pushed to the title view at once, before any service
            // broadcast arrives.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // Records a refresh spinner that was running, so onCreateOptionsMenu restarts it once
            // the menu exists.
            refreshProgressActive = savedInstanceState.getBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE);
        }

        //--------------------------------------------------------------------------------------------
        // Check for "auto-play this track" info
        //--------------------------------------------------------------------------------------------
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is -1 when absent. A value of 0 or more is played by whichever of
            // onServiceConnected or refreshPlaylistView first has both a playlist and a service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false for every new instance.
        autoPlayPending = false;

        //--------------------------------------------------------------------------------------------
        // Check for expanded/stored playlists
        //--------------------------------------------------------------------------------------------
        if (!Radio249855_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, the source is chosen now: an expandable playlist is loaded
            // through the manager and arrives by broadcast, otherwise it is built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249855_track_types, R.array.Radio249855_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // 86400000 ms is 24 × 60 × 60 × 1000, the same 24 hours onRestart uses; while
                // track info is shown or pending, the age is 0 instead. The playlist field stays
                // null until PLAYLIST_LOADED or PLAYLIST_EXPANDED is received.
                if (showingTrackInfo || pendingTrackInfo) {
                    // Track info may have changed -- don't reload from disk
                    maxAge = 0L;
                }
                else {
                    // Check for expired save file (or no save file)
                    maxAge = 86400000L;
                }
                loadPlaylistIfStale(maxAge);
            }
            else {
                Playlist.PlaylistExpander builder;
                // The static builder reads files, titles, descriptions and types from four
                // parallel resource arrays. expandPlaylist uses the same folder, modes and id, so
                // a change here must be made there too.
                builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio249855/radio_playlist_889780_740234_249855";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio249855_track_files, R.array.Radio249855_track_titles,
                        R.array.Radio249855_track_descriptions, R.array.Radio249855_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                // Installs the adapter and consumes an AutoPlayTrack request if the service is
                // already bound.
                refreshPlaylistView();
            }
        }
        else {
            // PlaylistManager is loading or expanding; the list arrives with its broadcast
            if (savedInstanceState == null) {
                // Without saved state, both flags are computed now; with saved state, the restored
                // values stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio249855_track_types, R.array.Radio249855_track_files);
            }
            // While the manager is expanding, the refresh spinner is requested. If the menu does
            // not exist yet, startRefreshAnimation only records the request.
            if (Radio249855_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //------------------------------------------------------------------------
        // Initialize ad display
        //------------------------------------------------------------------------
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to derive the text colour from the toolbar theme rather than
        // from a swatch.
        applyThemeColor(-1);
    }

    /**
     * Static entry points that take the activity explicitly and act on its state. Each clear
     * helper returns the value it just stored, null or 0.
     */
    static void showTrackInfo(Radio249855 radio, AudioItem item, ListenerStats info)
    {
        radio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Radio249855 radio)
    {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio249855 radio)
    {
        radio.pendingTrack = null;
        return null;
    }

    static TrackInfoTask clearPendingTask(Radio249855 radio)
    {
        radio.pendingTask = null;
        return null;
    }

    /**
     * Fixed answers for this screen: no seek bar, radio mode, now-playing text on, cache off. The
     * false from isCacheEnabled is what the service connection passes to setAutoPlay.
     */
    private static boolean hasSeekBar()
    {
        return false;
    }

    private static boolean isRadio()
    {
        return true;
    }

    private static boolean showsNowPlayingText()
    {
        return true;
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }

    /**
     * Repeat mode applied to every playlist the manager delivers.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * Produces "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Connects the list to the current playlist, then consumes any pending autoplay request. The
     * first call creates the adapter with this activity as its listeners; later calls swap the
     * playlist into the existing adapter.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio249855));
        }
        else {
            // Refresh existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row index that savePlaybackState stored under listIndex in this
        // activity's own preferences, defaulting to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scroll to saved position
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchingServicePlaylist = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused on a different
                // playlist; a service paused on this list is left paused. Example: AutoPlayTrack 2
                // with the service paused on a matching list plays nothing, yet the request is
                // still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !matchingServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without an index request, track 0 is played only when autoPlayPending is set;
                // otherwise the method ends here.
                if (!autoPlayPending) {
                    return;
                }
                boolean matchingServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingServicePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file shared by name, where setShuffleMode and setRepeatMode store their modes.
     * It is separate from the per-activity preferences that hold the scroll index.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shuffle mode for playlists built here and for playlists delivered by the manager; onClick
     * also reads it when there is no playlist.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            order = Playlist.ShuffleMode.SEQUENTIAL; // Default
        }
        return order;
    }

    /**
     * Stores the first fully visible row under listIndex, plus the playlist's playback state name
     * and current index. NO_POSITION (-1), as when no row is fully visible, is stored as 0. commit
     * writes synchronously, so the values are persisted before the caller continues.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist that Playlist.matches accepts for ours.
     * Receivers and click handlers use it to ignore events for other lists.
     */
    private boolean isServicePlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // From API 23, writing system settings needs the user's explicit grant, which
        // Settings.System.canWrite reports. Older versions have no such grant, and true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * False without a cache service, or with a null or empty name. Otherwise true only if a file
     * exists at the cache service's path for that name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Shows fetched track info. The pending fields are cleared first, so a later cancel of the
     * progress dialog does nothing. The dialog work is then posted to the main handler, so it runs
     * on the UI thread whatever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats info)
    {
        pendingTask = null;
        pendingTrack = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // removeDialog discards the progress dialog, so the next showDialog for it
                    // creates a fresh one and onPrepareDialog starts a new lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    // The scroll is reset and showingTrackInfo is set before showDialog, because
                    // onPrepareDialog fills the dialog only when the flag is true and then scrolls
                    // to trackInfoScrollY.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.logEvent("Radio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Turns the item and its listener stats into the strings the track-info dialog shows.
     */
    private void setTrackInfo(AudioItem item, ListenerStats info)
    {
        String shoutcastText;
        // The stats object is compared by reference with ListenerStats.empty(), so only that
        // instance counts as no data.
        if (info != null && info != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Station" and song "Song" give "Station", two line separators,
            // then "Song". With an empty song title, only the item title is used.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline status (online is any non-zero value), current
            // and unique listeners, peak, maximum, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        }
        else {
            // Unavailable (or invalid)
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked, which hides their sections in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands a newly delivered playlist to the service while keeping the track the service is on.
     * Callers have already stored the new list in the playlist field, so the equality test below
     * compares the service's list with the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service list that neither equals nor matches the new one belongs to
                    // something else; the method returns without touching the service.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's index is reused only if it still points at the service's
                    // current item. Otherwise, the current item is searched for in the new list,
                    // first as an item and then by URI. Example: index 3 pointing elsewhere, with
                    // the item found at 5 in the new list, gives 5; no match anywhere leaves the
                    // new list's index unchanged.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Find the matching track in the new playlist
                            servicePlaylistIndex = newPlaylist.indexOf(item);
                            if (servicePlaylistIndex == -1) {
                                // Try by URL
                                servicePlaylistIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // If we found it, update index
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The service's playback state is copied so the new list shows playing or paused
                // correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, so the new list is handed over
            // directly in that case.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets shuffle on the activity's and the service's playlist objects, which may be the same
     * object. It then stores the mode's name under PLAYLIST_MODE and shows toastText if that is
     * non-empty; the menu items pass null and stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode playMode, String toastText)
    {
        // Keep the activity's and the service's playlist in the same mode
        if (playlist != null) {
            playlist.shuffleMode = playMode;
        }
        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = playMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, for example "SHUFFLE".
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern for repeat: the service is updated through setRepeatMode and the playlist field
     * directly, and the name, for example "ONE_TRACK", is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // Keep the service's and the activity's playlist in the same mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Inflates radio_list_options_menu, then removes the items this screen does not offer.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shareVisible is set, share is pinned to the action bar with its own icon; otherwise
        // it is removed.
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and its reference is stored so
        // the spinner can be attached. A refresh requested before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reuses one Toast, so rapid calls replace its text instead of queueing new toasts; null or
     * empty messages are ignored.
     */
    private void showToast(String msg)
    {
        if (msg == null || msg.length() <= 0) {
            return;
        }
        if (infoToast == null) {
            infoToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (infoToast != null) {
            infoToast.setText(msg);
            infoToast.show();
        }
    }

    /**
     * Handles menu actions; anything left unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // Scroll and playback state are saved before the refresh replaces the playlist.
                // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio249855");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                // The repeat items need a playlist; without one they count as unhandled and go to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }

            case R.id.share: {
                // Create text to send
                String shareText = "";
                // Share text is the service's now-playing text, unless it equals the no_track
                // string, followed by the current item's URI when that item is shareable. If the
                // service has no track, the playlist's current item is used; if the text is still
                // empty, the station name. Example: now playing "Song" with a shareable item gives
                // listening_to formatted with "Song", then a space and the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Build a description from the current track
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                // start share activity
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Both shuffle items report unhandled after switching mode, so the base class sees
            // them too.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop: {
                // Stop is sent to the service as its stop action through startService; nothing
                // happens while unbound.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    /**
     * Attaches the refresh spinner to the refresh item. If the menu does not exist yet,
     * refreshProgressActive records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressActive = false;
        }
        else {
            refreshProgressActive = true;
        }
    }

    /**
     * Removes the spinner if there is a menu item, and clears the recorded request in every case.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressActive = false;
    }

    /**
     * Request codes 1 to 3 are the ringtone types sent by requestStoragePermissionThenSet, mapped
     * back to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. An empty result array
     * means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request data is dropped after any result, granted or not, including codes
        // handled by the base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets a ringtone once storage write permission is available. With the permission, the request
     * runs at once. Without it, a rationale dialog or the system prompt comes first, and the
     * answer returns through onRequestPermissionsResult with ringtoneType as the request code.
     */
    private void requestStoragePermissionThenSet(int ringtoneType, int trackIndex)
    {
        // Stored first, because the dialog listener and onRequestPermissionsResult run later and
        // read these fields.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        // Check if the write permission has been granted
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show an explanation to the user; the permission is requested if they accept
                String strRationale;
                strRationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(strRationale, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The listener reads the field, not the parameter, since it runs
                                // after the user answers.
                                ActivityCompat.requestPermissions(Radio249855.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRingtoneType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Declining or dismissing the rationale drops the pending request.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    ringtoneType);
            return;
        }
        // App already has permission to write
        switch (ringtoneType) {
            // Types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types;
            // any other value does nothing.
            case 1: {
                setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by which; dismissal by back or by
     * touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String strRationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(strRationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the user to allow system settings writes and keeps the request in the pending fields.
     * OK opens the system screen for this package, and the result comes back to onActivityResult
     * with code 50.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String strRationale;
        strRationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog(strRationale, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this app rather than the
                        // general list.
                        i.setData(Uri.parse("package:com.syrania.operamusicradio"));
                        startActivityForResult(i, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the settings screen, the pending request continues to the storage
        // permission step if writing is now allowed; otherwise it is dropped. Example: alarm for
        // row 7 goes through the settings screen, then requestStoragePermissionThenSet(3, 7), then
        // TYPE_ALARM.
        if (requestCode == PERMISSION_REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the share line for one item, passed through the listening_to string. The local named
     * composer holds the item's year.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String itemTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String composer = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;
                // The parts that are present go in brackets, in album, artist, year order,
                // separated by commas. Example: title "T", album "A", no artist and year "1999"
                // give "T (A, 1999)"; with none of the three, the title stays "T".
                if (hasAlbum || hasArtist || hasComposer) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasComposer) {
                            title += ", " + composer;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasComposer) {
                            title += ", " + composer;
                        }
                    }
                    else if (hasComposer) {
                        title += composer;
                    }
                    title += ")";
                }
                // A shareable item gets a space and its URI appended. An item without a title
                // falls back to its URI, and with neither, the empty string is formatted.
                if (audioItem.isShareable()) {
                    // Append item URL
                    itemTitle = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    itemTitle = title;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // Fall back to URL
                itemTitle = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds.
     * The answer arrives as a broadcast: PlaylistManagerReceiver adopts PLAYLIST_LOADED and starts
     * an expansion on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAge)
    {
        Intent serviceIntent = new Intent("com.syrania.operamusicradio.Radio249855.PlaylistManager.action.LOAD", null, this, Radio249855_PlaylistManager.class);
        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Starts a full expansion. A template playlist with folder, modes and id goes to the manager
     * through the static setCurrentPlaylist, and the four resource array ids and the file name
     * travel as intent extras.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.syrania.operamusicradio.Radio249855.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249855_PlaylistManager.class);
        Playlist.PlaylistExpander builder;
        builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio249855/radio_playlist_889780_740234_249855";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = getClass().getName();
        // The template playlist goes through a static field rather than through the intent.
        Radio249855_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249855_track_files);
        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249855_track_titles);
        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249855_track_descriptions);
        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249855_track_types);
        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILENAME);
        // The SAVE_AFTER_EXPANDING extra is set, and the PLAYLIST_EXPANDED handler, unlike the
        // PLAYLIST_LOADED one, does not call savePlaylist.
        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The spinner starts with the request; PlaylistManagerReceiver stops it.
        startRefreshAnimation();
    }

    /**
     * Saves the current playlist to the expanded-playlist file. Like expandPlaylist, it publishes
     * the playlist through the static setter and sends only the file name in the intent.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.syrania.operamusicradio.Radio249855.PlaylistManager.action.SAVE", null, this, Radio249855_PlaylistManager.class);
        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILENAME);
        Radio249855_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    // Receiver for playlist loads -- handle playlist loads/saves
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies manager results; both loads and expansions replace the playlist, then sync the
         * service and the list.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.syrania.operamusicradio.Radio249855.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist, or has one matching the old list.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Loaded existing playlist
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode playMode = getPlaybackOrder();
                // If the manager has no current playlist, everything stays as it is.
                Playlist audioPlaylist = Radio249855_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    // Order: the service is synced first, so the new list carries the service's
                    // current index, then the rows are refreshed, then the loaded list is written
                    // back to disk.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    // The service gets the new list again here, even if syncServicePlaylist
                    // already passed it on.
                    if (wasPlaying) {
                        // Playlist changed
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update buttons in case playing state changed
                    hasSeekBar();
                    isRadio();
                    updatePlaybackUi();

                    // A service paused on this list gets the blinking indicator back.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    isCacheEnabled();
                }
            }
            else if ("com.syrania.operamusicradio.Radio249855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No existing playlist -- initiate expand
                expandPlaylist();
            }
            else if ("com.syrania.operamusicradio.Radio249855.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as for a load, without the save; the spinner stops whether
                // or not a playlist arrived.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Expanded playlist
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode playMode = getPlaybackOrder();
                Playlist audioPlaylist = Radio249855_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (wasPlaying) {
                        // Playlist changed
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                stopRefreshAnimation();
            }
            else if (!"com.syrania.operamusicradio.Radio249855.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.syrania.operamusicradio.Radio249855.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error
                String status = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
                // The STATUS extra must be a PlaylistStatus constant name for valueOf to accept
                // it; only an expansion error stops the spinner.
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.syrania.operamusicradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receiver for audio service state changes -- registered in onStart(), unregistered in onStop()
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Maps playback broadcasts onto the controls; every broadcast is ignored while the service
         * is not on this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                // Not our playlist
                return;
            }

            if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
                String strPlayerState = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
                intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant, as valueOf
                // requires.
                switch (AudioService.PlaybackState.valueOf(strPlayerState)) {
                    // Preparing: the title comes from the service, pause is shown, blinking stops
                    // and progress is zeroed.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped: progress is reset and play is shown; the title is cleared unless it
                    // currently shows the no_track text.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    // Playing: a full UI refresh, which also restarts the progress ticker.
                    case Playing: {
                        hasSeekBar();
                        isRadio();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Paused: play is shown and the time text starts blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are rebound after every state change, so per-row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0; without a seek bar, only the time text is
                    // updated.
                    int seekPosition = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                }
                else {
                    isRadio();
                    int seekPosition = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekPosition));
                }
            }
            else if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing info or error text
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Non-empty text is blanked
                // when the service is stopped and the title holds something other than no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // If we have user-visible status text and we're stopped, clear the metadata
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
            }
            else if (!"com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message changes nothing.
                String message = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * A background of -1 means no swatch colour, and the controls keep their background; the text
     * colour is passed on either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // Check if toolbar color is valid
        if (backgroundColor != -1) {
            // Apply valid color
            toolbarSwatchColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColor(textColor);
    }

    private void applyThemeColor(int textColor)
    {
        int accentColor;
        // -1 means no colour was supplied, so the text colour comes from the toolbar theme.
        // themeColor keeps its previous value when that theme attribute resolves to 0.
        if (textColor == -1) {
            // Color from the toolbar theme
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int baseColor = ThemeUtils.getTheme(this, theme);
                textColor = ThemeUtils.getTextColor(baseColor);
                themeColor = textColor;
            }
        }
        else {
            // Extracted swatch color
            themeColor = textColor;
        }
        // The accent colour is derived from the theme and themeColor, or equals themeColor when
        // the attribute resolves to 0.
        accentColor = themeColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int baseColor = ThemeUtils.getTheme(this, theme);
            accentColor = ThemeUtils.getAccentColor(baseColor, themeColor);
        }
        this.accentColor = accentColor;
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps each icon's shape and replaces its colour with themeColor.
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(themeColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Binds the audio service and registers the receivers for the time the screen is visible.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // playerType is read again from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        //--------------------------------------------------------------------------------------------
        // Bind the local audio service - starting it if necessary
        //--------------------------------------------------------------------------------------------
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent bindIntent = new Intent(
                    "com.syrania.operamusicradio.audio.action.START", null, this, AudioService.class
            );
            bindIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
            // audioServiceConnection.onServiceConnected.
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        //--------------------------------------------------------------------------------------------
        // Register for local broadcasts, since service is in this process
        //--------------------------------------------------------------------------------------------
        if (audioServiceReceiver == null) {
            // Uses local broadcasts because the service runs in this process. Each receiver is
            // registered only when its field is null, and onStop nulls the field after
            // unregistering, so repeated starts do not register twice.
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Add receiver for local broadcasts
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Add receiver for local broadcasts
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.Radio249855.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio249855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio249855.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syrania.operamusicradio.Radio249855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syrania.operamusicradio.Radio249855.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Add receiver for local broadcasts
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses whatever service reference remains from an earlier binding; the new connection
        // refreshes again when it completes.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to the screen, an expandable playlist is refreshed. It is expanded again if
        // the manager's last status is EXPANDED, or a load with a 24-hour max age is requested if
        // the status is SAVED; other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio249855_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // 24 × 60 × 60 × 1000 = 86400000 ms.
                final long HOURS_24 = 24 * 60 * 60 * 1000;
                loadPlaylistIfStale(HOURS_24);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Shows pause instead of play only when isPlaying is true and the service is on this playlist.
     * Example: a service playing another station's list, with isPlaying true, still shows play
     * here.
     */
    void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlaylist = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Time text */
    private void setTimeText(String elapsedTime)
    {
        // Looked up once and kept; unlike the title view and the seek bar, onStop does not clear
        // it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(elapsedTime);
        }
    }

    /** Now Playing text */
    private void setTrackTitleText(String nowPlayingText)
    {
        // statusText is updated even when no view is found, so it is still saved in the bundle.
        statusText = nowPlayingText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlayingText);
        }
    }

    /**
     * Zeroes the seek bar, if present, and the time text.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Starts blinking the elapsed time (paused indicator)
    private void startBlink()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Stops blinking and leaves the elapsed time visible
    private void stopBlink()
    {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            // Visibility is restored because the last tick may have left the text hidden.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the label for a RingtoneManager type. Values other than ringtone, notification or
     * alarm throw IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for the ringtone type. Each failure shows a toast and stops. A request
     * that passes sends the item, the playlist folder and the type to SetRingtoneService.
     */
    private void setRingtoneForTrack(int trackIndex, int ringtoneType)
    {
        // Make sure it's okay to write to external storage
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // not mounted - can't set
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure it's not a stream
        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // A device without telephony can't get a ringtone
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(i);
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE counts as
        // absent.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Scroll and playback state are saved on every pause, so they survive the activity being
        // killed afterwards.
        savePlaybackState();
        // Reset here; onRetainCustomNonConfigurationInstance sets it when the stop belongs to a
        // configuration change.
        retainingForConfigChange = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        //--------------------------------------------------------------------------------------------
        // Save our state
        //--------------------------------------------------------------------------------------------
        if (playlistExpandable && !Radio249855_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is saved unless the manager reports it is already saving or
            // expanding.
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        //--------------------------------------------------------------------------------------------
        // Unbind the local audio service to detach from it (but service keeps running)
        //--------------------------------------------------------------------------------------------
        if (audioServiceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        // Receivers are unregistered and nulled so that onStart registers fresh ones.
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
        // The cached views are dropped; updatePlaybackUi fetches the now-playing text again while
        // trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // Removes the menu item's spinner and clears any recorded request.
        stopRefreshAnimation();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // pendingTrack is saved only while a lookup is under way; onCreate treats its presence as
        // an interrupted lookup.
        if (pendingTrack != null) {
            outState.putParcelable(INSTANCE_STATE_GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(INSTANCE_STATE_LAST_BAD_HTML, this.lastBadHtml);
        outState.putBoolean(INSTANCE_STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Captures the live scroll offset of the info dialog, so onPrepareDialog can restore
            // it after recreation.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(INSTANCE_STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(INSTANCE_STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(INSTANCE_STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(INSTANCE_STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(INSTANCE_STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(INSTANCE_STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(INSTANCE_STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_READY, this.refreshProgressActive);
        outState.putBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(INSTANCE_STATE_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onDestroy()
    {
        // A running lookup is cancelled and references are dropped before super.onDestroy.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Handles the control buttons, telling them apart by view id.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the service this playlist and starts playback at its current index, or at
            // 0 with no playlist. Example: current index 2 sends TRACK_INDEX 2. Nothing happens
            // while the service is unbound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio249855");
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
            // Previous and next go to the service when it is on this playlist. Otherwise only the
            // local playlist cursor moves and the rows are rebound; with no playlist, a toast is
            // shown.
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the playlist's mode, or
            // getPlaybackOrder when there is no playlist.
            if ((playlist != null ? playlist.shuffleMode : getPlaybackOrder()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there is no
            // playlist, and announces each step.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Handles context menu actions. The item id is the row index and the group id selects the
     * action, matching onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        // An id of -1 carries no row index and goes to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Each action has its own group id; the item id is the list index clicked
        switch (item.getGroupId()) {
            case 1: {
                // set ringtone
                if (!ringtoneAllowed) {
                    break;
                }
                // Groups 1 to 3 pass the group number on as the ringtone type. When settings can't
                // be written yet, the settings screen comes first and onActivityResult continues
                // to the storage step. Example: group 3 on row 7 ends in setRingtoneForTrack(7,
                // TYPE_ALARM).
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(1, index);
                }
                else {
                    requestWriteSettingsPermission(1, index);
                }
                break;
            }

            case 2: {
                // Set notification sound
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(2, index);
                }
                else {
                    requestWriteSettingsPermission(2, index);
                }
                break;
            }

            case 3: {
                // set alarm
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(3, index);
                }
                else {
                    requestWriteSettingsPermission(3, index);
                }
                break;
            }

            case 4: {
                // share
                if (!shareAllowed) {
                    break;
                }
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        // buildNowPlayingText formats listening_to; the station name is used if
                        // that result is empty.
                        String title = buildNowPlayingText(item2);
                        if (title.length() == 0) {
                            title = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                        }
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        startActivity(shareIntent);
                    }
                    else {
                        // Could not get the selected item
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case 6: {
                // Show track info
                if (playlist != null) {
                    AudioItem item3 = playlist.getItem(index);
                    if (item3 != null) {
                        item3.type.isLive();
                        // onPrepareDialog for the progress dialog reads pendingTrack and starts
                        // the matching lookup.
                        pendingTrack = item3;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case 11: {
                // add to cache and autoplay
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download-then-play applies only to downloadable, non-live items.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Fresh ids from IdGenerator give each PendingIntent its own request code.
                        // PendingIntents that share a request code and differ only in extras would
                        // resolve to the same one.
                        int cacheId = IdGenerator.next();

                        Playlist finalPlaylist = playlist;
                        String name = audioItem.title;
                        // The PLAY intent carries the row index, player type 3, the playlist id,
                        // the manager's action prefix, the title, and a PendingIntent that sends
                        // the manager's load intent for the saved playlist file.
                        Intent selection = new Intent(
                                "com.syrania.operamusicradio.audio.action.PLAY", null, this,
                                AudioService.class
                        );
                        selection.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", index);
                        selection.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                        if (finalPlaylist != null) {
                            selection.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", finalPlaylist.id);
                        }
                        // Include the action prefix for the playlist manager so our playlist is persisted when the service starts
                        selection.putExtra(
                                "com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio249855_PlaylistManager.getActionPrefix()
                        );
                        // The title extra is added only for a non-empty name.
                        if (name != null && !name.isEmpty()) {
                            selection.putExtra("com.syrania.operamusicradio.extra.TITLE", name);
                        }

                        // Include the playlist load intent so the service can reload the playlist before playing
                        Intent loadIntent = Radio249855_PlaylistManager.createLoadIntent(this, EXPANDED_PLAYLIST_FILENAME);
                        selection.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent intentPending = PendingIntent.getService(this, cacheId, selection, 0);
                        // With the cache service bound, the download starts by a direct call.
                        // Otherwise a DOWNLOAD intent carries the URI, AUTOPLAY true and the
                        // PendingIntent.
                        if (intentPending != null) {
                            if (audioCacheService != null) {
                                // Call the service directly (service is within the same process)
                                audioCacheService.startDownload(audioItem.uri, false, true, intentPending);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", intentPending);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio249855");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                // add to cache only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Cache-only download: same checks as above, with AUTOPLAY false and no play
                    // intent.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both play and stream items play the row through playTrack.
            case 14:
            case 15: {
                // play / stream
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio249855");
                break;
            }

            // Pause and stop act only when the row is the current track of the service's matching
            // playlist; service auto-play is turned off first.
            case 16: {
                // pause this track
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 17: {
                // stop this track
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Rewind: the current track of the service's list is reset in the service and its
            // saved progress zeroed. Any other row only has its saved progress zeroed, which needs
            // the cache service. Rows are rebound only if something changed.
            case 18: {
                // Rewind this track
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                // Delete from cache
                if (playlist != null) {
                    // Deletes the cached file directly, or through a DELETE intent when the cache
                    // service is not bound.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            // Unknown groups go to the base class. Every listed group returns true, even when its
            // flag blocked the action.
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Refreshes the controls from the service, but only when it is on this playlist.
     */
    void updatePlaybackUi()
    {
        if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The now-playing text is fetched only while trackTitleView is null, that is after
                // onStop or playTrack dropped it; setTrackTitleText then caches the view again.
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                // A position of -1 shows 0:00.
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                // The ticker is posted only while playing; from there it keeps rescheduling
                // itself.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressTicker, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Plays one row: the playlist's current index is set first, then the service gets the playlist
     * and a play intent for that index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // The adapter lookup acts as the existence check; with no item or no service, only the
            // index change remains.
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-play is turned off for a track chosen directly.
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // Dropping the cached title view makes updatePlaybackUi fetch the new now-playing
            // text.
            trackTitleView = null;

            // When not bound, the play intent itself is used to bind, and the connection callback
            // refreshes the UI; when bound, the UI is refreshed now.
            if (!audioServiceBound) {
                audioServiceStarting = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio249855");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index)
    {
        // Entries are added only for a valid row; group ids match the cases in
        // onContextItemSelected and the item id is the row index. Track info (group 6) appears
        // whenever the row has an item. The other entries need their flags, and the ringtone entry
        // also needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem trackInfo = playlist.getItem(index);

            // If the item has a title, use it as the menu title, otherwise the generic one
            if (trackInfo != null) {
                contextMenu.setHeaderTitle(trackInfo.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones need telephony
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            // The info view is kept in trackInfoView so that onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view; closing by OK or by cancel
            // clears showingTrackInfo.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running lookup and removes the dialog, so the next request
                // builds a fresh one; with no task running, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
        }
        // Unknown ids fall back to the base class.
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog: it fills the info dialog from the saved strings, or starts the
     * lookup for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section is shown only when its string is non-empty, with heading, divider and
            // text toggled together. An empty title falls back to track_has_no_title.
            case DIALOG_TRACK_INFO: {
                // Update the current dialog info
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the track info based on the metadata fields
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast info
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has been laid
                                // out; the saved offset is applied only when a description is
                                // shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Starts the lookup that matches the pending track.
                AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLive()) {
                        // Live streams: the stream info task runs unless this URI equals
                        // lastBadHtml, in which case the dialog opens straight away with empty
                        // stats.
                        if (isNewBadHtml(track.uri)) {
                            pendingTrack = track;
                            Radio249855Closure15 listener = new Radio249855Closure15(this, track);
                            StreamInfoTask downloader = new StreamInfoTask(listener);
                            // pendingTask is set before execute, so a cancel from the progress
                            // dialog can reach it.
                            pendingTask = downloader;
                            downloader.execute(new String[]{track.uri});
                        }
                        else {
                            showTrackInfo(track, ListenerStats.empty());
                        }
                    }
                    else {
                        pendingTrack = track;
                        Radio249855Closure16 listener = new Radio249855Closure16(this, track);
                        // Non-live items: assets are read through an AssetFileDescriptor, and
                        // anything else by RemoteInfoTask on the URI.
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String filename = track.uri;
                                String audioFolder = playlist.folder;
                                // The path is folder, slash, URI when the folder is non-empty. For
                                // example, folder "music" with URI "a.mp3" opens "music/a.mp3",
                                // while a null or empty folder opens "a.mp3".
                                String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + filename : filename;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                // If the asset can't be opened, the pending fields are cleared
                                // before a follow-up runnable is posted to the main handler.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Radio249855Closure17(this, track));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{track.uri});
                        }
                    }
                }
                else {
                    // With no pending track, a runnable is posted and the failure is logged to
                    // analytics.
                    if (mainHandler != null) {
                        mainHandler.post(new Radio249855Closure18(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback state, in the background. It returns whether anything changed, so onPostExecute can
     * rebind the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio249855 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Reads the activity's fields from the background thread; each loop checks isCancelled
            // on every step, so the cancel in onStop ends it early.
            Playlist playlist = activity.playlist;
            boolean dirty = false;
            if (playlist != null && activity.audioCacheService != null) {
                // hasWifi holds NetworkState.isStorageAvailable(); a false value makes every file
                // count as unavailable below.
                boolean hasWifi = NetworkState.isStorageAvailable();
                boolean isOnline = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The current item is the service's only when the service is on this playlist;
                    // otherwise AudioItem.empty() is the comparison target.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    dirty = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem featureItem = activity.playlist.getItem(i);
                        if (featureItem != null) {
                            String url = featureItem.uri;
                            boolean isCurrent = featureItem.isSameAs(currentItem);
                            // Only entries the cache service reports as ready are examined.
                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Marked entries whose file is gone are unmarked. Unmarked
                                // DOWNLOADED entries are marked if the file exists and reset to
                                // NONE if not.
                                if (cacheItem.marked) {
                                    // Unmark if the local file is missing
                                    if (!(hasWifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setMarked(url, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setMarked(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // When online, queued downloads are resumed for downloadable,
                                // non-live items. PLAYING or STREAMING entries that are not the
                                // service's current track are set to STOPPED.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    // Resume queued downloads
                                    if (featureItem.isDownloadable() && !featureItem.type.isLive()) {
                                        activity.audioCacheService.download(featureItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // Sync the current track's cache state with the audio service state
                            if (isServicePlaylist && isCurrent) {
                                // The service's current track takes STREAMING, PLAYING or PAUSED
                                // from the service; a service that is neither playing nor paused
                                // leaves it unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service, only the marked and downloaded check runs; entries
                    // that need no change skip the dirty flag through continue.
                    int size = activity.playlist.size();
                    dirty = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem featureItem = activity.playlist.getItem(i);
                        if (featureItem != null) {
                            String url = featureItem.uri;
                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.marked) {
                                    if (hasWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setMarked(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setMarked(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean result is read by onPostExecute.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean playlistChanged = (Boolean) result;
            // On the UI thread, the rows are rebound only when the task was not cancelled and
            // something changed.
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
