/*
 * Drives a radio screen that lists a playlist of audio items, plays them through a bound
 * AudioService and keeps a control bar in step with the player. onCreate either builds the
 * playlist at once from string-array resources or, when it is expandable, asks
 * Radio249841_PlaylistManager to load it and waits for its broadcast. onStart binds the player and
 * registers local broadcast receivers that push state, position, title and playlist changes into
 * the UI; onStop saves an expandable playlist, unbinds and unregisters. Taps and menu items either
 * hand the shared playlist field to the service with a start intent or, when another playlist is
 * playing, move its index locally.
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

import com.syrania.operamusicradio.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

public class Radio249841 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    private static boolean defaultFlag = true;

    /**
     * One helper shared by every instance of this screen; isParentReachable passes it this
     * activity and the literal "material" and returns its answer unchanged.
     */
    private static ParentChecker activityHelper = new ParentChecker();

    // ==== Private context, initialized in onCreate
    private int displayRotation = -1;

    // ==== Current station
    int stationId = -1;

    // ==== Configuration options
    private int toolbarColor;           // The color of the toolbar, if visible

    /**
     * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) of a ringtone request
     * while a permission dialog or the system settings screen is open; -1 means no request is
     * parked. onRequestPermissionsResult and the decline and cancel paths put it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the playlist index of the item to set, not a RingtoneManager
     * type: checkPermissionAndSetRingtone stores its index argument here, and
     * onRequestPermissionsResult passes it back as the index argument of setAsRingtone.
     */
    private int pendingRingtoneType = -1;

    // ==== Toasts
    private Toast toast = null;

    // ==== User options
    private int toolbarThemeColor = -536870913;
    /**
     * Both colors are recomputed by applyToolbarColors at the end of onCreate and again whenever
     * onToolbarSwatchReady delivers a palette; the control bar is tinted with toolbarThemeColor,
     * while toolbarTextColor is only stored.
     */
    private int toolbarTextColor = -536870913;

    // ==== The AudioService
    private AudioService audioService;

    /**
     * Becomes true only inside onServiceConnected and false on disconnect or in onStop; playTrack
     * reads it to decide whether it must bind the service itself after starting it.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so that onStart does not issue a second bind while one is
     * still in flight; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;

    /**
     * These three flags gate the ringtone, notification and alarm entries twice: the entries are
     * added to the item context menu only while the flag is true, and onContextItemSelected checks
     * the flag again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * Gates the Share entry of the item context menu and its handler in onContextItemSelected.
     */
    private boolean shareEnabled = false;
    /**
     * When true the options-menu share item is kept and forced to show as an always-visible action
     * with a share icon; when false the item is removed from the menu.
     */
    private boolean shareAsAction = false;

    /**
     * Phase of the blink: each tick of blinkTimer shows the time view when this is true and hides
     * it when false, then flips the value, so ticks alternate between the two states.
     */
    private boolean timeTextVisible = false;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    // ==== Get now playing / track info (and its dialog)
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info dialog: captured in onSaveInstanceState, restored
     * in onCreate with 0 as default, reset to 0 for each new dialog and applied by a post in
     * onPrepareDialog.
     */
    int trackInfoScrollY;                   // Saved scroll position (for dialog)
    /**
     * True from the moment showTrackInfo queues the dialog until its OK button or a cancel; while
     * true, onPrepareDialog fills the dialog and onSaveInstanceState records its scroll offset.
     */
    boolean showingTrackInfo;               // Dialog is showing for track info

    /**
     * Item whose information is being fetched: set before showDialog(3), read by onPrepareDialog
     * to choose the fetch, and cleared when results arrive, the fetch fails or the progress dialog
     * is cancelled; it is also saved in the bundle under GettingTrackInfo.
     */
    AudioItem pendingTrack;
    /**
     * The running info task; cancelled in onDestroy and when the progress dialog is cancelled, so
     * its results are not delivered after that point.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live item's uri in isNewBadHtml; when they are equal, the stream query is
     * skipped and empty stats are shown. Declared volatile, so a read on one thread sees the
     * latest write made on another.
     */
    volatile String lastBadHtml;

    // ==== Playlists
    private boolean playlistExpandable;
    /**
     * When true and no explicit track is requested, track 0 starts as soon as both the playlist
     * and the service are available; onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
     * onServiceConnected or refreshAdapter first finds the playlist and the service consumes it
     * and puts it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Replaced wholesale by the static build in onCreate, by the player's instance on connect when
     * they match, and by the manager's playlist on load or expand broadcasts; it stays null until
     * one of these happens.
     */
    private Playlist playlist;

    /**
     * Last text written to the title view by setTrackTitle, kept even when the view is missing so
     * onSaveInstanceState can save it; the Stopped handlers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;              // Current display status (for now playing text)

    // ==== The BroadcastReceivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Filled by cacheConnection; while it is null the cache actions of the context menu fall back
     * to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBindingTask pendingCacheRequest;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity, the
     * main thread; dialog work from info-task callbacks is moved back onto it through this
     * handler.
     */
    private final Handler handler = new Handler();

    // ==== The (cached) UI widgets
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; showRefreshAction and
     * hideRefreshAction swap its action view between the progress layout and nothing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu exists; onCreateOptionsMenu honours it once
     * the refresh item is found, and it is saved in the bundle so the spinner reappears after
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item survives inflation; it is true only
     * for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * Looked up lazily in the Stopped branch of the receiver and dropped in onStop; progress and
     * position updates touch the seek bar only while it is non-null.
     */
    private SeekBar seekBar;
    /**
     * Cached lazily by setTimeText on first use.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The three button fields are looked up in onCreate and again in updatePlayPauseButtons if
     * still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * On connect, takes the service out of the binder's reference, paints the controls and
     * restarts the blink if paused, then reconciles playlists: an idle player adopts this
     * activity's playlist, a matching player's playlist replaces the activity's so both share one
     * object, and otherwise the player keeps its own. A pending autoplay fires last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef is read with get(), so audioService can be null here; every later step
            // tests for that before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Painting comes first; when the player is already playing this playlist,
            // updatePlayerUi also starts the one-second progress loop.
            updatePlayerUi();

            // Only Paused is acted on: the blinking time marks a paused track, and the other
            // states leave the time view as updatePlayerUi set it.
            if (audioService != null && isPlayingThisPlaylist()) {
                switch (audioService.getPlaybackState()) {
                    case Paused:
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
            }

            // ==== Sync playlist between activity and player
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // A player with no playlist or zero items adopts this activity's playlist;
                // autoplay is switched off, so nothing starts until playTrack or the play button
                // sends a play intent.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Sets playerType to 3, the same value the bind intent sends in its
                    // PLAYER_TYPE extra.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(playerPlaylist)) {
                    playlist = playerPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the shared instance too, otherwise the rows would
                    // keep drawing the old object.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }

                // An explicit track from the launching intent wins over autoPlayPending; the
                // return skips the index-0 branch, so at most one playTrack call is made per
                // connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    // Autoplay first audio item
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // drops it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same pattern as the player connection: the service is taken out of the binder's
            // reference and the bound flag is raised.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Selects audio_cache.dat as the current cache file, then calls mergeAndDelete with
            // this screen's own cache file name.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio249841_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A cache request waiting for the binding is dropped together with the connection.
            pendingCacheRequest = null;
        }
    };

    // ==== Toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies timeTextVisible and then flips it; starting from false, the first
            // tick hides the view and the second shows it again. The Stopped, Preparing and
            // Playing handlers stop the timer and force the view visible.
            if (currentTimeView != null) {
                if (timeTextVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    // ==== Updates the UI with the current playback position once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself 1000 ms later only while isPlaying is true, so the loop ends on
            // its own after a pause or stop. A position of -1 means the player has none, and 0:00
            // is shown instead of a formatted time.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Rescheduling through the seek bar's queue keeps the loop running on the UI
                    // thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // The return keeps the time-only branch below from running and posting a
                    // second callback in the same tick.
                    return;
                }
                // Reached only when no seek bar has been looked up; the time text alone is
                // updated.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Static wrapper around the private showTrackInfo, so code holding an explicit activity
     * reference can reach it.
     */
    static void showTrackInfo(Radio249841 radio, AudioItem track, ListenerStats stats) {
        radio.showTrackInfo(track, stats);
    }

    /**
     * Each of these three helpers clears one field and returns the cleared value, 0 or null, so a
     * caller can reset and use the result in one expression.
     */
    static int resetTrackInfoScroll(Radio249841 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio249841 radio) {
        radio.pendingTrack = null;
        return null;
    }

    static TrackInfoTask clearPendingTask(Radio249841 radio) {
        radio.pendingTask = null;
        return null;
    }

    // -----------------------------------------------------------------------------------------------------
    // Activity UI
    // -----------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ==== For binding and receivers
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Sets the toolbar title from the same string resource that getActivityTitleForAnalytics
        // returns.
        setToolbarTitle(R.string.Radio249841_activity_title);

        // ==== The placeholder for the player controls is a ViewStub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID as the inflated id, the inflated root keeps whatever id the radio_controls
        // layout gives it, and the buttons inside become reachable through findViewById below.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are filled once here and reused; each button sends its clicks to
        // onClick, which switches on the view id.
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

        // ==== The RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that item changes do not alter its own size, so
        // it can skip relayout of itself on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A new instance starts at -1, so the default station id from StationNames is taken; the
        // share actions use it for the fallback text.
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultId(this);
        }

        // ==== Get now playing / track info
        boolean wasShowingTrackInfo = false;
        // wasShowingTrackInfo also becomes true when a fetch was in flight, so the playlist load
        // further down passes a max age of 0 instead of one day in either case.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;

            // The key is spelled LastBad7Html on both save and restore; the two must stay
            // identical.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // getParcelable returns null when onSaveInstanceState did not store the key, which
            // happens when no fetch was pending.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not showing, because onSaveInstanceState writes
            // the key only in that case.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status is written back into the title view straight away, before any
            // player broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so that a spinner requested before recreation appears again once the menu
            // is inflated.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // ==== Get refresh action (for playlist) on create
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // ==== Expandable playlists
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // ==== Get play ?
        Intent intent = getIntent();
        // AutoPlayTrack of -1 or absent means nothing is to be started automatically.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 is off by default; only an explicit AutoPlayTrack can start playback
        // from a launch.
        autoPlayPending = false;

        // ==== If the playlist manager is loading, wait for its broadcast
        if (!Radio249841_PlaylistManager.isLoading(this)) {
            // Whether the playlist is expandable is decided by Playlist.isExpandable from the
            // track-type and track-file resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio249841_track_types,
                    R.array.Radio249841_track_files);
            if (playlistExpandable) {
                // ==== Wait for callback to do playlist reload / expand
                needRefreshAction = true;
                // Example: on a fresh start with no dialog, the max age is 86400000 ms, one day;
                // if the track-info dialog was showing or a fetch was pending before recreation, 0
                // is passed instead. The result arrives through PlaylistManagerReceiver.
                loadPlaylist((showingTrackInfo || wasShowingTrackInfo) ? 0L : 86400000L);       // One day
            } else {
                // ==== Static playlist, populate now!
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                // The folder is later joined with an item's uri to open assets in onPrepareDialog
                // and is sent to SetRingtoneService with each ringtone request.
                builder.folder = "Radio249841/radio_playlist_889780_740234_249841";

                builder = builder.withResources(this,
                        R.array.Radio249841_track_files,
                        R.array.Radio249841_track_titles,
                        R.array.Radio249841_track_descriptions,
                        R.array.Radio249841_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle comes from getPlaylistMode and repeat starts OFF; expandPlaylist and the
                // load handlers use the same settings.
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;

                // Used to attach playlists
                builder.playlistId = getClass().getName();

                // The playlist id is the class name, the same id expandPlaylist sets, and the PLAY
                // intent built for download-and-play carries it.
                playlist = builder.build();

                // audioService is still null here, since it is assigned only in onServiceConnected
                // after onStart binds, so refreshAdapter only builds the list and scrolls;
                // autoplay waits for the connection.
                refreshAdapter();
            }
        } else {
            // A restored bundle already carries the expandable and refresh flags, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio249841_track_types,
                        R.array.Radio249841_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the spinner, immediately or once the menu exists.
            if (Radio249841_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // ==== Adjust volume buttons to assist streaming media.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ==== Ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded once per creation into displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme path in applyToolbarColors, which reads the colors from the
        // toolbar_theme attribute.
        applyToolbarColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Once cancelled, an AsyncTask delivers onCancelled instead of onPostExecute, so no fetch
        // result reaches this destroyed instance.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // References are dropped so the finished activity no longer holds the service or the
        // pending item.
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again at every start, so a preference changed while the screen was stopped takes
        // effect.
        this.playerMode = PodcastPreferences.getPlayerType(this);

        // ==== Bind to the AudioService
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.syrania.operamusicradio.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // ==== Register BroadcastReceivers
        if (audioServiceReceiver == null) {
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this app
            // process reach the receiver; each filter lists every action its onReceive
            // distinguishes.
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        // Ringtone results from SetRingtoneService: success and error actions.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        // The five playlist-manager outcomes; PlaylistManagerReceiver reacts to each of them.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.syrania.operamusicradio.Radio249841.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.syrania.operamusicradio.Radio249841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.syrania.operamusicradio.Radio249841.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.syrania.operamusicradio.Radio249841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.syrania.operamusicradio.Radio249841.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // ==== Set UI elements from the current player state
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // ==== Save current playlist
        if (playlistExpandable && !Radio249841_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache sync task is cancelled so that it stops inspecting the playlist once the
        // screen is stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // ==== Unbind the service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // ==== Unregister BroadcastReceivers
        if (audioServiceReceiver != null) {
            // Each receiver is nulled after unregistering, so the null checks in onStart register
            // a fresh one on the next start.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart; updatePlayerUi sets
        // the title only while trackTitleView is null, so this also forces a fresh title.
        this.trackTitleView = null;
        this.seekBar = null;

        // ==== Hide the refresh action if present.
        hideRefreshAction();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and the playlist's state and current index in this
        // activity's preferences; refreshAdapter reads listIndex back.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here must match the key onCreate reads, otherwise that value silently
        // falls back to its default after recreation.
        super.onSaveInstanceState(savedInstanceState);

        // GettingTrackInfo is written only while a fetch is pending, so onCreate treats its
        // presence as an interrupted fetch.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing and its scroll view
        // exists; otherwise the key is absent and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Saved so the restored title shows before the service reports anything.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareAsAction the item is forced to an always-visible action with the share icon;
        // otherwise it is removed, leaving only the context-menu share.
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before
        // inflation is shown now through startProgressWhenReady.
        if (needRefreshAction == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the three-argument base overload and returns its answer.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // dispatched decides the result: true means handled here and returns true; false defers to
        // the base class and returns its answer.
        boolean dispatched = false;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                dispatched = true;
                break;

            // Shuffle changes are applied without a toast and then still passed to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Pass to super
                dispatched = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Pass to super
                dispatched = false;
                break;

            // Repeat entries are consumed only when a playlist exists; otherwise they fall through
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    dispatched = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    dispatched = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    dispatched = true;
                }
                break;

            // Saves the scroll position, starts an expansion (which shows the spinner) and records
            // a Refresh analytics event.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio249841");
                Analytics.logEvent("Radio", "Refresh", null);
                dispatched = true;
                break;

            case R.id.share: {
                // Share text is chosen in order: the player's now-playing text plus the item uri
                // when shareable; else the description of the playlist's current item; else a
                // listening-to line with the station name.
                String content = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // Now-playing text is used only when non-empty and not the no_track
                    // placeholder; example: text Aria with a shareable current item gives the
                    // listening_to string built from Aria, then a space, then the item uri.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        content = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isShareable()) {
                        if (content.length() > 0) {
                            content = content + " ";
                        }
                        content = content + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    content = getTrackDescription(playlist.getCurrentItem());
                }

                // Fallback when nothing above produced text: the listening-to line with the
                // station name for stationId.
                if (content.length() == 0) {
                    content = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(intent);
                dispatched = true;
                }
                break;

            // Stop is sent to the service as an intent with its own stop action and class, not as
            // a direct method call.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                dispatched = true;
                break;

            default:
                // Pass to super
                dispatched = false;
                break;
        }

        // Setting dispatched to false passes to super. Setting it to true processes here.
        if (!dispatched) {
            boolean ok = super.onOptionsItemSelected(item);
            if (ok) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * -1 means take the color from the toolbar_theme attribute; any other value is used as the
     * theme color directly. The result tints the play, pause and stop icons and colors the title
     * and time text.
     */
    private void applyToolbarColors(int themeColor) {
        if (themeColor == -1) {
            // Use the currently configured (from XML) theme
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // A resolved value of 0 means the attribute is not set; toolbarThemeColor then keeps
            // its previous value.
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
                this.toolbarThemeColor = themeColor;
            }
        } else {
            this.toolbarThemeColor = themeColor;
        }

        // ==== Text color based on theme accent color
        this.toolbarTextColor = toolbarThemeColor;
        // The text color starts as the theme color and becomes the theme's accent color, computed
        // with the theme color as input, when the attribute resolves.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, toolbarTheme), toolbarThemeColor);
        }

        // SRC_IN keeps the icon's shape and replaces its pixels with the tint color, so each
        // button takes the theme color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarThemeColor);
        }

        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(this.toolbarThemeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249841_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int textColor) {
        // An actionBarColor of -1 leaves the control bar background alone; any other value is
        // stored and painted onto it.
        if (actionBarColor != -1) {
            this.toolbarColor = actionBarColor;

            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's text color replaces the theme color; -1 falls back to the theme attribute.
        applyToolbarColors(textColor);
    }

    /**
     * Overridden without calling super, so the base class's handling of the user leaving the
     * screen does not run here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    // -----------------------------------------------------------------------------------------------------
    // Dialogs
    // -----------------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        switch (requestCode) {
            case 50:
                // The permission is checked again because the result code of that screen says
                // nothing about it; when granted, the parked request continues through
                // checkPermissionAndSetRingtone, which may still ask for storage access.
                if (canWriteSettings()) {
                    // ==== Try what we were trying to do before asking for the permission
                    if (pendingRequestCode != -1) {
                        if (pendingRingtoneType != -1) {
                            checkPermissionAndSetRingtone(pendingRequestCode, pendingRingtoneType);
                        }
                    }
                } else {
                    // Write-settings access was not granted, so the parked request is dropped.
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the context-menu groups used as permission request codes; each
        // maps to ringtone, notification or alarm and uses the index parked in
        // pendingRingtoneType.
        switch (requestCode) {
            case 1:
                // An empty grantResults, as happens when the request is interrupted, counts as a
                // denial and sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every outcome, including codes handed to the base class.
        pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Supplies audio_main as this screen's layout through the base class's no-argument hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react to a restart: ads are refreshed, then the manager's
        // status picks the action.
        if (playlistExpandable == true) {
            AdManager.refresh();

            // EXPANDED triggers a new expansion; SAVED reloads the saved file with a one-day max
            // age; any other status does nothing.
            PlaylistStatus status = Radio249841_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        ProgressDialog progressDialog;

        switch (id) {
            // Dialog 2 is the track-info dialog; its view is kept in trackInfoView so
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both the OK button and a cancel clear showingTrackInfo, so a
                                // later save does not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Dialog 3 is an indeterminate progress dialog shown while track information is
            // fetched.
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and clears the pending item; removeDialog
                        // discards the dialog, so the next showDialog(3) builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                // Pass to super
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills the track-info fields from an item and optional stream stats; artist, album and year
     * are always emptied, so the dialog hides those sections.
     */
    private void setTrackInfo(AudioItem track, ListenerStats stats) {
        // The platform line separator joins the title and stats lines.
        String nl = System.getProperty("line.separator");

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";

        String shoutcast = "";
        String title = "";

        // Null stats or the object returned by ListenerStats.empty(), compared by reference, mean
        // no stream data: the title is the item's own and the stream section is empty.
        if (stats == null || stats == ListenerStats.empty()) {
            title = track.title;
            shoutcast = "";
        } else {
            title = track.title;
            // Example: item title Station and song title Song give Station, two line breaks, then
            // Song.
            if (stats.getSongTitle().length() > 0) {
                title = title + nl + nl + stats.getSongTitle();
            }

            // Five lines: online or offline (online is any nonzero value), current and unique
            // listeners, peak, maximum and bitrate; the last line has no trailing separator.
            shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
            shoutcast = shoutcast + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl;
            shoutcast = shoutcast + getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl;
            shoutcast = shoutcast + getString(R.string.metadata_max_listeners, stats.maxListeners) + nl;
            shoutcast = shoutcast + getString(R.string.metadata_bitrate, stats.bitrate);
        }

        this.trackInfoTitle = title;
        this.trackInfoShoutcast = shoutcast;
        // The description always comes from the item, even when stats were supplied.
        this.trackInfoDescription = track.description;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Dialog 2 is filled only while showingTrackInfo is true and the view exists; each
                // section's heading, divider and text are shown or hidden together depending on
                // whether its field is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = trackInfoTitle;
                        // A null or empty title is replaced by the track_has_no_title string, so
                        // the title field is never blank.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // ==== Restore the saved scroll position once the view is laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog is laid out;
                                // scrolling before layout would have nothing to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // Dialog 3 starts the fetch for pendingTrack; the kind of item selects the task,
                // and each callback is built with this activity and the track.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    // Live items are queried as streams unless their uri equals lastBadHtml, in
                    // which case the dialog opens at once with empty stats.
                    if (track.type.isLive()) {
                        if (isNewBadHtml(track.uri)) {
                            pendingTrack = track;
                            Radio249841Closure15 callback = new Radio249841Closure15(this, track);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, ListenerStats.empty());
                        }
                    } else {
                        pendingTrack = track;
                        Radio249841Closure16 callback = new Radio249841Closure16(this, track);
                        // Non-live items are read either from the app's assets through a file
                        // descriptor or fetched from their uri.
                        if (track.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String from = track.uri;
                                String folder = playlist.folder;
                                // Example: folder Radio249841/radio_playlist_889780_740234_249841
                                // and uri track1.mp3 give that folder, a slash, then track1.mp3; a
                                // null or empty folder leaves the uri unchanged.
                                String assetPath = (folder == null || "".equals(folder)) ? from : folder + "/" + from;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and a closure is posted through the handler instead of starting
                                // a task.
                                e.printStackTrace();

                                // ==== We can't display track info....
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Radio249841Closure17(this, track));
                                }
                            }
                        } else {
                            // Any other non-live item is fetched from its uri by RemoteInfoTask.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // A null pending item posts a closure through the handler and logs an
                    // analytics error event.
                    if (handler != null) {
                        handler.post(new Radio249841Closure18(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands the whole playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist, with PLAYER_TYPE 3.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    int trackIndex = (playlist == null) ? 0 : playlist.getCurrentIndex();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // ==== Analytics
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio249841");
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop are sent as intents to the service with its own actions; nothing
                // happens while the service is not bound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, the service moves; otherwise only the
                // local index moves and the list is redrawn so the highlighted row follows.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE using the playlist's mode, or
                // getPlaylistMode when there is no playlist, and confirms with a toast.
                if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
                // starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Every entry uses the playlist index as item id and the action as group id;
        // onContextItemSelected decodes both, and an invalid index adds nothing.
        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the item exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is also withheld on devices without phone service.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist index; -1 is passed straight to the base class.
        int itemIndex = menuItem.getItemId();
        boolean consumed = true;

        if (itemIndex == -1) {
            consumed = super.onContextItemSelected(menuItem);
        } else {
            // Group ids are set in the context menu listener
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 need write-settings access first; with it, storage permission is
                // checked next, without it the system settings screen is offered.
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;

                case 2: // Notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;

                case 6: // Track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            track.type.isLive();
                            // The item is parked in pendingTrack; showDialog(3) then lets
                            // onPrepareDialog start the fetch.
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;

                case 4: // Share
                    // Shares the chosen item's description, or a toast when the playlist or the
                    // item is missing.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(itemIndex);
                            if (currentTrack != null) {
                                String content = getTrackDescription(currentTrack);
                                // An empty description falls back to the listening-to line with
                                // the station name.
                                if (content.length() == 0) {
                                    content = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, content);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Groups 14 and 15 both start the item and record a Play event.
                case 14:
                case 15: // Start
                    playTrack(itemIndex);

                    // ==== Analytics
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio249841");
                    break;

                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        // Pause, stop and rewind act only when the service plays this playlist and
                        // the chosen row is its current index; other rows are ignored for pause
                        // and stop.
                        boolean changed = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (changed) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean changed = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (changed) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: // Rewind
                    if (audioService != null && playlist != null) {
                        boolean changed = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (changed) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // Rewinding the current item resets playback and zeroes the item's
                            // cache progress when the cache service is bound.
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
                            changed = true;
                        }
                        // The list is redrawn only when something was reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 12: // Download to cache
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(itemIndex);
                        // Only downloadable, non-live items are cached; the bound service is
                        // called directly, otherwise a DOWNLOAD intent with AUTOPLAY false starts
                        // the service.
                        if (currentTrack != null && currentTrack.isDownloadable() && !currentTrack.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(currentTrack.uri);
                            } else {
                                Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", currentTrack.uri);
                                intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 11: { // Download and play when ready
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(itemIndex);
                        if (currentTrack != null && currentTrack.isDownloadable() && !currentTrack.type.isLive()) {
                            // A fresh request code from IdGenerator per PendingIntent keeps them
                            // distinct, because PendingIntents that differ only in extras are
                            // treated as the same one.
                            int id = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = currentTrack.title;
                            // The PLAY intent carries index, player type, playlist id, the
                            // manager's action prefix, the title when non-empty and a nested
                            // PendingIntent that loads Radio249841_playlist.json.
                            Intent autoplayIntent = new Intent("com.syrania.operamusicradio.audio.action.PLAY", null, this, AudioService.class);

                            autoplayIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", itemIndex);
                            autoplayIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                autoplayIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            autoplayIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio249841_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", title);
                            }

                            Intent intentToLoadPlaylist = Radio249841_PlaylistManager.createLoadIntent(this, "Radio249841_playlist.json");
                            autoplayIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intentToLoadPlaylist, 0));

                            // The PLAY intent is wrapped so the cache service can fire it when the
                            // download is ready.
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, id, autoplayIntent, 0);
                            if (pendingPlayIntent != null) {
                                // The bound service gets the pending intent directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true carries it.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(currentTrack.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", currentTrack.uri);
                                    intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", pendingPlayIntent);

                                    startService(intent);
                                }

                                // ==== Analytics
                                buildEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio249841");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                case 13: // Cancel download
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem currentTrack = playlist.getItem(itemIndex);
                        if (currentTrack != null) {
                            audioCacheService.cancelDownload(currentTrack.uri);
                        }
                    }
                    break;

                case 19: // Delete cached file
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(itemIndex);
                        if (currentTrack != null) {
                            // Deleting calls the bound service directly, otherwise a DELETE intent
                            // with the item's uri starts it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(currentTrack.uri);
                            } else {
                                Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", currentTrack.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    consumed = super.onContextItemSelected(menuItem);
                    break;
            }
        }

        return consumed;
    }

    // -----------------------------------------------------------------------------------------------------
    // Playback
    // -----------------------------------------------------------------------------------------------------

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // ==== Analytics
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio249841");
    }

    // -----------------------------------------------------------------------------------------------------
    // Actions
    // -----------------------------------------------------------------------------------------------------

    private boolean canWriteSettings() {
        // Before Android 6.0 write-settings access is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone service; only a device reporting
        // PHONE_TYPE_NONE counts as without.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void checkPermissionAndSetRingtone(final int requestCode, final int index) {
        final Radio249841 activity = this;
        // The request is parked first so a permission result, or a return from settings, can
        // finish it later.
        activity.pendingRequestCode = requestCode;
        activity.pendingRingtoneType = index;

        // Without storage permission the request is asked for and the method returns; the outcome
        // arrives in onRequestPermissionsResult under the same request code, 1, 2 or 3.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the explanation dialog asks first and only its
            // OK button starts the request; otherwise the request starts at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // ==== Explain why you need the permission
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(activity,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                activity.pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the explanation drops the parked request.
                                        activity.pendingRequestCode = -1;
                                        activity.pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                activity.pendingRequestCode = -1;
                                activity.pendingRingtoneType = -1;
                            }
                        });
                return;
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        } else {
            // ==== Permission has already been granted
            switch (requestCode) {
                // With permission already held, the group code picks the RingtoneManager type and
                // the parked request is cleared right away.
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            activity.pendingRequestCode = -1;
            activity.pendingRingtoneType = -1;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        // The request is parked until the system settings screen returns to onActivityResult with
        // code 50.
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ==== Let the user grant the WRITE_SETTINGS permission in the system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings page for this app directly.
                        intent.setData(Uri.parse("package:com.syrania.operamusicradio"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining drops the parked request, and so does cancelling the dialog.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons; its which argument tells them apart.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void setAsRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise a toast names the requested sound kind and
        // nothing is set.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                // An out-of-range index gives null and the could-not-get-item toast.
                AudioItem itemToSet = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;

                if (itemToSet != null) {
                    // Live streams cannot be set as a sound and are refused with a toast.
                    if (itemToSet.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone cannot be set on a device without phone service
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The item, its folder and the type go to SetRingtoneService; a plain
                            // ringtone additionally needs phone service, while notification and
                            // alarm sounds do not.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", itemToSet);
                            setRingtoneIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is written to both the activity's playlist and the player's; when they are the
        // same object both writes hit it.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist playerPlaylist;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        } else {
            playerPlaylist = null;
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Persisted as the enum name under PLAYLIST_MODE; commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through its setter, the activity's playlist directly, and
        // REPEAT_MODE stores the name.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick repeated taps replace its text instead of queuing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        // The time view is looked up once and cached; without it the call does nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        // ==== Set the playlist index
        if (playlist != null) {
            // The index is moved even when nothing can be played, so the list reflects the choice.
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // The track is taken from the adapter; without an adapter or service nothing starts.
        AudioItem track = (adapter == null) ? null : ((PlaylistAdapter) adapter).getItem(index);
        if (track != null && audioService != null) {
            // The service gets the whole playlist and the TRACK_INDEX extra selects the item
            // within it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view lets the next updatePlayerUi write the new
            // now-playing text.
            this.trackTitleView = null;

            // When not bound yet, the same intent is used to bind, and updatePlayerUi waits for
            // onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;

                // bindService must come after startService with all Intent extras
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void showTrackInfo(final AudioItem track, final ListenerStats streamInfo) {
        // Pending state is cleared at once; the dialog swap is posted to the handler so it runs on
        // the main thread.
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is filled and shown,
                    // and the scroll offset starts at 0.
                    removeDialog(3);
                    setTrackInfo(track, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the item's uri differs from
                    // lastBadHtml.
                    Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(track.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewBadHtml(String url) {
        // True only for a non-null url that differs from lastBadHtml; example: lastBadHtml null
        // and any url gives true, while a null url gives false.
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    private void loadPlaylist(long age) {
        // Loading goes through the playlist manager service with the file name and max age; the
        // result comes back as a broadcast.
        Intent intent = new Intent("com.syrania.operamusicradio.Radio249841.PlaylistManager.action.LOAD", null, this, Radio249841_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249841_playlist.json");
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", age);

        startService(intent);
    }

    private void refreshAdapter() {
        // Without a RecyclerView there is nothing to fill.
        if (recyclerView == null) {
            return;
        }

        // ==== Create the adapter
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as click and context listener;
            // later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio249841));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // ==== Apply last position
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        // The saved listIndex, default 0, scrolls the list back to where savePlaybackState left
        // it.
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // ==== Autoplay
        if (playlist != null && audioService != null) {
            // An explicit track plays only when the player is stopped, or paused on another
            // playlist; ongoing playback is left alone, and the request is used up either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track, track 0 starts under the same condition, but only when
                // autoPlayPending is set.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached only when both playlist and service exist, so any pending autoplay is
            // consumed once.
            autoPlayPending = false;
        }
    }

    private void setTrackTitle(String text) {
        // The text is kept even when the view is missing, so it can still be saved.
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // -----------------------------------------------------------------------------------------------------
    // Misc.
    // -----------------------------------------------------------------------------------------------------

    private String getTrackDescription(AudioItem currentTrack) {
        // Builds the share text: title plus a parenthesised album, artist and year when present,
        // then the uri when shareable; a missing title uses the uri alone.
        String trackDescription = "";
        if (currentTrack != null) {
            String title = currentTrack.title;
            if (title != null && title.length() > 0) {
                String album = currentTrack.album;
                String artist = currentTrack.artist;
                String year = currentTrack.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Example: title Aria, album Best, no artist, year 1900 gives Aria (Best, 1900);
                // with only an artist it gives Aria (artist).
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                String url = currentTrack.uri;
                if (currentTrack.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += url;
                }

                trackDescription = title;

            } else {
                String url = currentTrack.uri;
                if (url != null && url.length() > 0) {
                    trackDescription = currentTrack.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string, even when it is empty.
        trackDescription = getString(R.string.listening_to, trackDescription);

        return trackDescription;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int res;

        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException. setAsRingtone receives only these three types.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(res);
    }

    private static String buildEventName() {
        // Lower-cases the literal, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Builds a playlist template with the same folder, modes and id as onCreate and hands it
        // to the manager before the EXPAND request is started.
        Intent intent = new Intent("com.syrania.operamusicradio.Radio249841.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249841_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.folder = "Radio249841/radio_playlist_889780_740234_249841";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;

        // Used to attach playlists
        builder.playlistId = getClass().getName();

        // ==== Hand the playlist to the playlist manager
        Radio249841_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager receives the resource ids of the four track arrays and the file name to save
        // to.
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249841_track_files);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249841_track_titles);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249841_track_descriptions);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249841_track_types);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249841_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the expanded playlist is saved, so the EXPANDED handler
        // does not save again.
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    // -----------------------------------------------------------------------------------------------------
    // Preferences
    // -----------------------------------------------------------------------------------------------------

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat modes live in this shared preferences file.
        return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    // -----------------------------------------------------------------------------------------------------
    // Playlist
    // -----------------------------------------------------------------------------------------------------

    private Playlist.ShuffleMode getPlaylistMode() {
        // Supplies the shuffle mode for newly built or loaded playlists; as written it returns
        // SEQUENTIAL, the value the local starts with.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void applyPlaylistToService(Playlist newPlaylist) {
        // Hands a new playlist to the service; when the player already has one, its current item
        // is carried over first and its playback state copied.
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepare();
                // When the player's playlist is not equal to the playlist field and does not match
                // the new one, the method returns and the player keeps its own.
                if (!playerPlaylist.isEqualTo((Object) playlist)) {
                    if (!playerPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // ==== Carry the current track over to the new playlist
                    int index = playerPlaylist.getCurrentIndex();
                    // The player's index is kept when it still points at the item being played;
                    // otherwise the item is searched in the new playlist, first as an object and
                    // then by uri.
                    if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new playlist, -1 included, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the player's state so its rows show it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as with an empty list, becomes
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // State and current index are saved only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds a playlist matching this one, whether or not audio is
        // playing.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    // ---------------------------------------------------------------------------------------------
    // Update the player UI from current model
    private void updatePlayerUi() {
        // Nothing is painted while the player holds another playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only while the cached view is null; setTrackTitle caches it, so
                // later calls leave the title to the broadcasts.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // Example: a position of -1 shows 0:00; any other value is formatted by
                // TimeFormatter.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // The progress loop starts only while playing and the time view exists.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this playlist, so exactly one of play and pause is visible.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void savePlaylist() {
        // The playlist reaches the manager through its static setter, set before the SAVE request
        // starts.
        Intent saveIntent = new Intent("com.syrania.operamusicradio.Radio249841.PlaylistManager.action.SAVE", null, this, Radio249841_PlaylistManager.class);
        saveIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249841_playlist.json");
        Radio249841_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    // -----------------------------------------------------------------------------------------------------
    // Refresh Action / Progress Meter
    // -----------------------------------------------------------------------------------------------------

    private void showRefreshAction() {
        // The refresh item's action view becomes the progress layout; without the item the request
        // waits in startProgressWhenReady.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // The menu is not inflated yet; show it once it is.
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            // Removing the action view restores the plain refresh icon; the deferred request is
            // cleared either way.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    // -----------------------------------------------------------------------------------------------------
    // Broadcast receivers
    // -----------------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast while the service holds another playlist; otherwise the action
         * selects which part of the control bar to update.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                String playerStateString = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");

                intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(playerStateString)) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the seek bar and time to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped looks up the seek bar, resets it and the time, shows play, stops the
                    // blink and blanks the title unless it is the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing repaints through updatePlayerUi, which restarts the progress loop,
                    // then stops the blink.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows the play button and starts the blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // Every state change redraws the list so the rows follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position updates the time text, and the seek bar when it has been
                // looked up.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the player is stopped, real text is blanked
                // when a real status is showing. Example: status Aria, player stopped, new text
                // Bolero gives an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message; a missing message leaves it
                // unchanged.
                String errorMessage = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.syrania.operamusicradio.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Reacts to the playlist manager: a loaded or expanded playlist replaces the activity's
         * and is pushed to the service, a missing file triggers an expansion, and an expansion
         * error hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syrania.operamusicradio.Radio249841.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // ==== Take the loaded playlist, apply the current modes, and reload
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // isPlaying, computed just above from the old playlist, is true when a service
                // exists and either holds no playlist or one matching ours.
                Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager's static playlist is read; a null one leaves everything unchanged.
                Playlist diskPlaylist = Radio249841_PlaylistManager.getCurrentPlaylist();
                if (diskPlaylist != null) {
                    playlist = diskPlaylist;
                    // Repeat is reset to OFF and shuffle taken from getPlaylistMode for the loaded
                    // playlist.
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);

                    // Repaint screen
                    refreshAdapter();

                    // After loading, the playlist is saved back through the manager.
                    savePlaylist();

                    // When the player was on this playlist or idle, it now gets the new instance.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();

                    // A paused player restarts the blink after the repaint.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        switch (audioService.getPlaybackState()) {
                            case Paused:
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                                break;
                        }
                    }
                }
            } else if ("com.syrania.operamusicradio.Radio249841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved file is rebuilt by expanding from resources.
                expandPlaylist();
            } else if ("com.syrania.operamusicradio.Radio249841.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // ==== Take the expanded playlist, apply the current modes, and reload
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist diskPlaylist = Radio249841_PlaylistManager.getCurrentPlaylist();
                if (diskPlaylist != null) {
                    playlist = diskPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);

                    // Repaint screen
                    refreshAdapter();

                    // Same hand-over as for a loaded playlist, without saving, because the
                    // expansion already saves.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not the manager supplied a playlist.
                hideRefreshAction();
            } else if ("com.syrania.operamusicradio.Radio249841.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // ==== Don't reload, because it would mask repeat and shuffle changes.
            } else if ("com.syrania.operamusicradio.Radio249841.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the spinner; load and save errors change nothing, and
                // valueOf throws on an unknown status name.
                String statusString = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    // ==== Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task inspects; doInBackground reads it
         * without a null check, so it must be set before execute.
         */
        Radio249841 radio;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on a background thread and walks the playlist, bringing each item's cache state in
         * line with the files and the player; the result says whether the list needs redrawing.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needRefresh = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                // valuesOk below requires isWifi, a non-empty cache file name and an existing file
                // at getCachePath.
                boolean isWifi = NetworkState.isStorageAvailable();
                boolean isConnected = NetworkState.isOnline();

                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    // When the player holds another playlist, AudioItem.empty() is compared
                    // instead of the player's item.
                    AudioItem currentAudioItem = (samePlaylist) ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int size = radio.playlist.size();
                    // The loop also stops once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentAudioItem);

                            // Items that the cache service does not report ready are skipped.
                            if (radio.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.marked) {
                                    // A marked item whose file checks fail is unmarked.
                                    boolean valuesOk = (isWifi
                                            && radio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists());

                                    if (!valuesOk) {
                                        radio.audioCacheService.setMarked(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item is marked when its file checks pass and
                                    // reset to NONE when they fail; both count as a change.
                                    boolean valuesOk = (isWifi
                                            && radio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (valuesOk) {
                                        radio.audioCacheService.setMarked(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    needRefresh = true;
                                }

                                // Requires an active connection
                                if (isConnected && cacheItem.state == CacheState.QUEUED) {
                                    // Queued items are downloaded only with a connection and only
                                    // when downloadable and not live.
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheItem.state == CacheState.PLAYING || cacheItem.state == CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // An item still shown as playing or streaming that is not the
                                    // player's current one is set to STOPPED.
                                    radio.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The player's current item takes STREAMING, PLAYING or PAUSED from
                            // the service; when it is stopped, its state is left as it was.
                            if (samePlaylist && isCurrent) {
                                CacheState state;

                                if (radio.audioService.isPlaying()) {
                                    state = radio.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheState.PAUSED;
                                }
                                radio.audioCacheService.setStatus(uri, state);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // NOT Playing
                    int size = radio.playlist.size();
                    // Without a bound player only the mark checks run, and valid marked items and
                    // items not DOWNLOADED count as no change.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (radio.audioCacheService.isReady(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                if (cacheItem.marked) {
                                    boolean valuesOk = (isWifi && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists());

                                    if (valuesOk) {
                                        continue;
                                    }
                                    radio.audioCacheService.setMarked(url, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean valuesOk = (isWifi && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (valuesOk) {
                                        radio.audioCacheService.setMarked(url, true);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheState.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed for onPostExecute.
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;

            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && needRefresh && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
