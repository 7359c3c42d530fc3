/*
 * Runs a radio-style playlist screen that lists tracks, drives a bound playback service and a
 * bound cache service, and shows track details. It gets the playlist in one of two ways: it builds
 * it directly from resource arrays, or it asks a separate playlist manager service to load or
 * expand it and then waits for that service's local broadcasts. Playback commands go to the audio
 * service as intents, and the service's broadcasts update the title, time, seek bar and play/pause
 * buttons. The `playlist` field is shared with the manager and the service, so calls that hand it
 * over must happen before the intents that act on it. Ringtone, notification and alarm requests
 * pass through settings and storage permission checks, and the pending request is kept in two
 * fields until the result arrives.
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

import java.io.File;
import java.io.IOException;

public class Radio249848
    extends AndromoActivity
    implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextListener{
    /**
     * Not read anywhere in the code shown here.
     */
    private static boolean enabledByDefault = true;

    /**
     * Shared by all instances; isParentReachable() asks it whether the parent screen named
     * "material" can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    private int toolbarColor;

    /**
     * -1 means no station colour has been chosen yet; onCreate replaces it with the default id,
     * and the share fallback uses it to look up a station name.
     */
    int themeColor = -1;
    /**
     * Last text put in the track title view, saved and restored with the instance so the title
     * survives recreation.
     */
    private String statusText;

    /**
     * Local request code (1 ringtone, 2 notification, 3 alarm) of a sound request waiting on a
     * permission, or -1 when nothing is pending.
     */
    private int pendingType = -1;
    /**
     * Playlist position that goes with pendingType; both are reset to -1 together whenever a
     * request finishes or is dropped.
     */
    private int pendingItemIndex = -1;

    /**
     * The most recent instance of the currently selected playlist.
     * This is also stored in {@link Radio249848_PlaylistManager#getCurrentPlaylist()}
     */
    private Playlist playlist;

    /**
     * Overwritten in onStart from the saved player preference; the playback intents in this class
     * still send a player type of 3 directly.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist comes from the manager service, so the options menu keeps its refresh
     * action.
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays describe a playlist that must be expanded; it decides between
     * the manager path and building locally, and whether onStop saves.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was requested before the options menu existed; onCreateOptionsMenu shows
     * the spinner once the refresh item is available.
     */
    private boolean progressRequested;
    /**
     * Asks for the first track to start once both the playlist and the service are ready; onCreate
     * clears it, and the connection callback and refreshList consume it.
     */
    private boolean autoPlayPending;

    /**
     * Null until the binding connects and again after onDestroy, so every use first checks for
     * null.
     */
    private AudioService audioService;

    /**
     * Kept as a single instance so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track-info text, saved on rotation and put back by onPrepareDialog
     * after layout.
     */
    int trackInfoScrollY;
    /**
     * Track whose details are being fetched for dialog 3; it is parcelled into the saved state so
     * a restored activity can continue the request.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for pendingItem; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    boolean showingTrackInfo;
    /**
     * Compared by isNewBadHtml against a live stream URL to decide whether stream statistics are
     * fetched again.
     */
    volatile String lastBadHtml;

    /**
     * Alpha 0xdf over white; this stays in force when the theme has no toolbar text colour to
     * resolve.
     */
    private int toolbarTint = 0xdfffffff;
    private int accentTint = 0xdfffffff;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBound is true only between onServiceConnected and unbinding, while serviceBinding
     * covers the gap after bindService so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean cacheBound = false;

    /**
     * Set when the framework asks to retain a non-configuration instance and cleared in onPause;
     * nothing else in the code shown reads it.
     */
    private boolean retainingInstance;
    /**
     * These flags gate the context menu entries and their handlers; a disabled entry is neither
     * added nor acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    private CacheSyncTask syncTask;
    private AudioCacheService audioCacheService;
    /**
     * Track index passed in the launching intent's "AutoPlayTrack" extra, or -1; it is consumed as
     * soon as a playlist and the service are both available.
     */
    private int autoPlayTrack = -1;
    private CacheBindingTask infoTask;

    private SeekBar seekBar;
    private boolean trackInfoBlink = false;
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Display rotation recorded in onCreate, -1 if no display was available.
     */
    private int rotation = -1;

    // Toggles the visibility of the current time text on each tick.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view can be null before the first time update looks it up and after playTrack
            // clears it, so a tick with no view does nothing and leaves the phase unchanged.
            if (timeCurrentView != null) {
                if (trackInfoBlink) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                trackInfoBlink = !trackInfoBlink;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing, and stops rescheduling itself as soon
     * as isPlaying() returns false.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has no position to report, so the text
                    // falls back to "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Each run posts the next one, which gives a 1000 ms cycle through the
                        // seek bar's message queue; the else branch uses the time view's queue
                        // instead.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            // The binder carries a reference to the service; it can come back null, and the checks
            // below handle that.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed first so the buttons and time reflect the service's current
            // state before any autoplay changes it.
            updatePlaybackUi();
            // A paused session on this playlist starts the blinking time display, the same as a
            // Paused broadcast does.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds no tracks, it takes this playlist with autoplay off and
                // waits for an explicit play request.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the launching intent takes priority over the generic
                // first-track autoplay, and both requests are cleared once used so they fire only
                // once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected: its process crashed.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file first and then merges the per-screen cache file into
            // it, in that order.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio249848_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected: its process crashed.
            cacheBound = false;
            // Drops the binding task reference along with the flag, so a later bind starts a new
            // one.
            infoTask = null;
        }
    };

    /**
     * Static entry that forwards fetched stats to the instance method of the same name.
     */
    static void showTrackInfo(Radio249848 radio, AudioItem item, ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }

    /**
     * Resets the saved scroll of the track-info text and returns 0, so callers can use it inside
     * an expression.
     */
    static int resetTrackInfoScroll(Radio249848 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending track and returns null; clearPendingTask below does the same for the
     * running fetch.
     */
    static AudioItem clearPendingItem(Radio249848 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearPendingTask(Radio249848 radio) {
        radio.pendingTask = null;
        return null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio249848_activity_title);

        // The controls stub is inflated with the radio layout; with NO_ID as inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View controls = vs.inflate();
            if (controls == null) {
                vs.setVisibility(View.GONE);
            }
        }
        // The null checks allow the buttons to have been looked up already; each one found gets
        // this activity as its click listener, which routes to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The -1 sentinel is replaced only once, so a colour set earlier is not overwritten.
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultId(this);
        }

        // The local flag also becomes true when a track-info fetch was still running at save time,
        // because that fetch ends by showing the info dialog.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags put the refresh action, its spinner and the expandable mode back
            // as they were before recreation.
            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; a valid index starts playback once the playlist and
            // service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, this activity decides how to obtain the playlist; otherwise it
        // waits for the manager's broadcast.
        if (!Radio249848_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249848_track_types, R.array.Radio249848_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A normal start accepts a saved playlist up to 24*60*60*1000 = 86,400,000 ms old;
                // when the info dialog is open or about to open, it passes 0 instead.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 24*60*60*1000L : 0L);
            }
            else {
                // A non-expandable playlist is built at once from the resource arrays, so the list
                // can be filled without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio249848" + "/" + "radio_playlist_889780_740234_249848";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                    R.array.Radio249848_track_files,
                    R.array.Radio249848_track_titles,
                    R.array.Radio249848_track_descriptions,
                    R.array.Radio249848_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id; matches() and the play intents rely on it to
                // tell this screen's playlist from others.
                resourceExpander.playlistId = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // After recreation the flags were already restored from the bundle; they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio249848_track_types, R.array.Radio249848_track_files);
            }
            // An expansion already in progress shows the spinner now; the PLAYLIST_EXPANDED or
            // ERROR broadcast hides it.
            if (Radio249848_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes the colours come from the toolbar theme instead of a page swatch.
        applyToolbarColors(-1);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249848_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored; otherwise one Toast is created on first use, and
        // later calls change its text and show it again.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes, separate from the
     * activity-scoped getPreferences() file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gives the shuffle mode used when a playlist is built or replaced, here SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * The mode is applied to this screen's playlist and to the service's playlist, which can be a
     * different instance, so both stay in step.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit() writes synchronously and stores the enum name, so SHUFFLE is saved as
                // the string "SHUFFLE".
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat mode goes to the service through its setter rather than as a field on its playlist,
     * then to the local copy, then to preferences as "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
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

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The binding flag stops a second bindService while the first is still connecting; onStop
        // clears both flags when it unbinds.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.syrania.operamusicradio.audio.action.START", null, this, AudioService.class);
            // Player type 3 is also set on the service in every later hand-off, so the service
            // treats this screen's requests as one kind.
            intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Receivers are created only when null and are unregistered and nulled in onStop, so each
        // start registers each receiver exactly once.
        if (audioReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
            iFilter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }
        if (playlistReceiver == null) {
            // These actions are scoped to this screen's manager prefix, so broadcasts about other
            // screens' playlists are not delivered here.
            IntentFilter iFilter = new IntentFilter("com.syrania.operamusicradio.Radio249848.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.syrania.operamusicradio.Radio249848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.syrania.operamusicradio.Radio249848.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.syrania.operamusicradio.Radio249848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.syrania.operamusicradio.Radio249848.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }
        // Refreshes from the service state already known; if the binding has not connected yet,
        // this does nothing and onServiceConnected refreshes later.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on return: an EXPANDED status expands again,
        // and a SAVED status reloads the file if it is at most 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio249848_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000L); // 24 hours
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards;
     * PLAYLIST_EXPANDED or ERROR reports the outcome.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.syrania.operamusicradio.Radio249848.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio249848_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio249848" + "/" + "radio_playlist_889780_740234_249848";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = this.getClass().getName();
        // Publishes an empty shell with the folder, modes and id as the manager's current playlist
        // before the service starts; the manager fills it from the resource ids below.
        Radio249848_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249848_track_files);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249848_track_titles);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249848_track_descriptions);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249848_track_types);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249848_playlist.json");
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner appears now, or once the menu exists, and stays until the result broadcast
        // arrives.
        showRefreshProgress();
    }

    /**
     * Requests the saved JSON playlist; the manager answers with PLAYLIST_LOADED, or with
     * PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
            "com.syrania.operamusicradio.Radio249848.PlaylistManager.action.LOAD",
            null,
            this,
            Radio249848_PlaylistManager.class
        );
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249848_playlist.json");
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and receives a new playlist on later calls, which keeps its
        // click and context listeners in place.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio249848));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the scroll position saved by savePlaybackState, with 0 when nothing is
            // stored.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        // Autoplay needs both a playlist and a connected service; otherwise the request stays set
        // and onServiceConnected uses it later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean match = playlist.matches(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist, so a paused session of this same playlist is not restarted; the
                // request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && (!match))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no explicit track and no pending autoplay, nothing more is done and the
                // pending flag stays as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean match = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!match))) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and current track are saved on every pause, so refreshList can restore
        // them even if the process is killed later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only acts when the service is playing this screen's playlist; otherwise the controls are
     * left as they are.
     */
    private void updatePlaybackUi() {
        // This also updates the play/pause button.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only when the view has not been looked up
                // yet, which happens after onStop clears it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                // While playing, the once-per-second position polling starts after one second.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would write the same file.
        if (playlistExpandable && !Radio249848_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled with interruption, and its loop also checks isCancelled(), so
        // it stops after the current item.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling the cached views forces fresh findViewById lookups after restart, and
        // updatePlaybackUi uses the null title view as its cue to reload the title.
        trackTitleView = null; // Will be looked up again
        seekBar = null; // Will be looked up again
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // cancel(true) keeps the fetch's completion callback from running against a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks run in a fixed order: storage mounted, playlist present, index valid, item not a live
     * stream, and, for ringtones only, a phone radio; the first failure shows a toast and returns.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only TYPE_RINGTONE needs telephony; notification and alarm sounds can also be set on
        // devices without a phone radio.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Looks up the time view lazily, so text set while the view is absent is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The playlist index moves first, so the adapter and the service see the new current track.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Nothing is sent when the adapter has no item at that index or the service is not
        // connected; in that case only the local current index has changed.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The intent is built from the service's own play action and class, and TRACK_INDEX
            // names the row to start.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next time update looks up the view again.
            timeCurrentView = null;
            // If the binding was lost, it binds again with the same intent and returns;
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio249848");
    }

    /**
     * Builds the long-press menu; each entry's item id is the row position, which
     * onContextItemSelected reads back, and each group id names the action.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        boolean mayCaption = audioItem != null;

        if (mayCaption) {
            menu.setHeaderTitle(audioItem.title);
            // Group 6 opens track info and is added only when the row has an item; the header then
            // shows that item's title.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a phone radio, matching the check in setRingtone.
        if (ringtoneEnabled && this.hasPhoneService()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Before Android M, apps need no special grant to write system settings, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Saves the request, then offers to open the system write-settings screen for this package;
     * the answer comes back in onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
        pendingType = ringtoneType;
        pendingItemIndex = itemIndex;

        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener proceedListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.syrania.operamusicradio"));
                    // Request code 50 is the value onActivityResult checks before resuming the
                    // pending request.
                    startActivityForResult(intent, 50);
                    break;
                // Any button other than OK drops the pending request.
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingType = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(message, proceedListener, cancelListener);
    }

    /**
     * Uses the local codes 1, 2 and 3, which the switch maps explicitly to RingtoneManager types;
     * these are not the RingtoneManager constant values.
     */
    private void ensureStorageAccess(int ringtoneType, int itemIndex) {
        pendingType = ringtoneType;
        pendingItemIndex = itemIndex;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage access already granted, the sound is set at once and the pending request is
        // cleared.
        if (permission == PackageManager.PERMISSION_GRANTED) {
            switch (ringtoneType) {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener proceedListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The local type doubles as the permission request code, so
                            // onRequestPermissionsResult can tell ringtone, notification and alarm
                            // requests apart.
                            ActivityCompat.requestPermissions(
                                Radio249848.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingType
                            );
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(message, proceedListener, cancelListener);
            }
            else {
                // No rationale is needed, so the system prompt appears directly, again with the
                // type as request code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
    }

    /**
     * Expects RingtoneManager type constants and throws IllegalArgumentException for any other
     * value; the callers here pass only those constants.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int textId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            textId = R.string.ringtone; break;
        case RingtoneManager.TYPE_NOTIFICATION:
            textId = R.string.notification_sound; break;
        case RingtoneManager.TYPE_ALARM:
            textId = R.string.alarm_sound; break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textId);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button id;
     * dismissing with back or outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener proceedListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, proceedListener);
        builder.setNegativeButton(android.R.string.cancel, proceedListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * If the menu item exists, the spinner replaces it now; otherwise the request is stored and
     * onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressRequested = false;
        }
        else {
            progressRequested = true;
        }
    }

    /**
     * Clearing the flag also drops a stored request, so a spinner requested before the menu
     * existed does not appear afterwards.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRequested = false;
    }

    /**
     * Builds share text from the item's metadata; for example, title "Aria", no artist, album
     * "Collection", year "1900" gives "Aria (Collection, 1900)".
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            if (title != null && title.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty; a title alone stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String artistText = title + " (";
                    if (hasArtist) {
                        artistText += artist;
                        if (hasAlbum) {
                            artistText += ", " + album;
                        }
                        if (hasYear) {
                            artistText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        artistText += album;
                        if (hasYear) {
                            artistText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        artistText += year;
                    }
                    artistText += ")";
                    title = artistText;
                }
                // Shareable items also get their URI after a space, so the recipient has a link.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Compares by matches() rather than identity, so an equivalent playlist object held by the
     * service still counts as this screen's.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.matches(audioService.getPlaylist());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service gives for it.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null
            && filename != null
            && filename.length() > 0
            && new File(audioCacheService.getCachePath(filename)).exists();
    }

    @Override
    public void onClick(View v) {
        // Every control is routed by view id; a null view or an unknown id does nothing.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist before the play intent, so TRACK_INDEX refers to
                // its tracks; without a playlist the index is 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                boolean updateCurrentIndex = playlist != null;
                int currentIndex = updateCurrentIndex ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio249848");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the selection in the local list moves and the rows are redrawn.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast text tells the user
            // which mode is now active.
            if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                // Turn it on
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            }
            else {
                // Turn it off
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting from
            // OFF when there is no playlist.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view cannot be found, so it is still saved with the
        // instance state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL always gives false.
     */
    private boolean isNewBadHtml(String url) {
        boolean result = url != null && !url.equals(lastBadHtml);
        return result;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while the service is playing this screen's playlist; in every other
        // case the play button is shown instead.
        boolean mIsPlayingPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (mIsPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (mIsPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Publishes the current playlist to the manager before sending SAVE, because the manager
     * writes its current playlist to the named file.
     */
    private void savePlaylist() {
        final String filename = "Radio249848_playlist.json";

        Intent intent = new Intent(
            "com.syrania.operamusicradio.Radio249848.PlaylistManager.action.SAVE",
            null,
            this,
            Radio249848_PlaylistManager.class
        );
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
        Radio249848_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled the share item is always shown as an action; otherwise it is
        // removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Only manager-backed playlists keep the refresh item; this is also where a spinner
        // requested before the menu existed is shown.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so the later refreshList can scroll
                // back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio249848");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // Share text comes from the service's now-playing text, skipping the no_track
                // placeholder, and the current item's URI is added when it can be shared.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        shareText = describeItem(item1);
                    }
                }
                // When both sources give nothing, the text names the station looked up from
                // themeColor.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat choices need a playlist; without one they stay unhandled and go to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent;
                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        // Items not handled here go to the base class, which decides the return value.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu entries use the row position as item id, so -1 means the entry is not a row
        // action and goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6: { // Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // The item to describe is stored first; showing dialog 3 calls
                        // onPrepareDialog, which starts the fetch for it.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 1: {
                if (ringtoneEnabled) {
                    // Without permission to write settings, the request first goes through the
                    // settings screen, and ensureStorageAccess then runs from onActivityResult.
                    if (canWriteSettings()) {
                        ensureStorageAccess(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageAccess(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageAccess(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            }
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    String extraText = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The selected row, not the playing track, is shared.
                            extraText = describeItem(audioItem);
                            if (extraText.length() == 0) {
                                extraText = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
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
                return true;
            }
            case 11: { // Download and play
                if (playlist == null) {
                    return true;
                }
                AudioItem item1 = playlist.getItem(position);
                if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
                    // Each PendingIntent gets its own request code from IdGenerator, because
                    // PendingIntents that differ only in extras would otherwise resolve to the
                    // same one.
                    int requestNum = IdGenerator.next();
                    Playlist downloadPlaylist = playlist;
                    AudioItem downloadItem = item1;
                    String title = downloadItem.title;

                    // The play intent is sent later, when the download finishes; it carries the
                    // index, player type, playlist id and manager prefix so the service can find
                    // this playlist again.
                    Intent playIntent = new Intent("com.syrania.operamusicradio.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                    if (downloadPlaylist != null) {
                        playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", downloadPlaylist.id);
                    }
                    playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio249848_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", title);
                    }

                    // A wrapped load request travels with the play intent, so the service can have
                    // the saved playlist loaded if it needs it.
                    Intent loadIntent = Radio249848_PlaylistManager.createLoadIntent(this, "Radio249848_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent.getService(
                        this,
                        IdGenerator.next(),
                        loadIntent,
                        0
                    );
                    playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                    PendingIntent autoplayIntent = PendingIntent.getService(
                        this,
                        requestNum,
                        playIntent,
                        0
                    );
                    if (autoplayIntent != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY starts it and passes the same autoplay intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(downloadItem.uri, false, true, autoplayIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                "com.syrania.operamusicradio.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            downloadIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio249848");
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            case 12: { // Download
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(position);
                // Live streams and items that are not downloadable are skipped without a message.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                    }
                    else {
                        Intent intent = new Intent(
                            "com.syrania.operamusicradio.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                        );
                        intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            }
            case 13: { // Cancel download
                // Cancelling needs the bound cache service, because no intent fallback is sent for
                // this action.
                if (playlist == null || audioCacheService == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    return true;
                }
                audioCacheService.cancelDownload(audioItem.uri);
                return true;
            }
            case 14:
            case 15: { // Play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio249848");
                return true;
            }
            case 16: { // Pause
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so long-pressing another row cannot stop playback.
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }
            case 17: { // Stop
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            case 18: { // Reset progress
                if (audioService == null || playlist == null) {
                    return true;
                }
                boolean needUpdate = false;
                // For the current track, the player position is reset as well as the stored
                // progress; for any other row, only the stored progress is cleared, and only when
                // the cache service is bound.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                    }
                    needUpdate = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(position), 0);
                    needUpdate = true;
                }
                if (needUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Deletes through the bound cache service when available, otherwise sends a DELETE
            // intent with the URI.
            case 19: { // Delete cached file
                if (playlist == null) {
                    return true;
                }
                AudioItem item1 = playlist.getItem(position);
                if (item1 == null) {
                    return true;
                }
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(item1.uri);
                }
                else {
                    Intent intent = new Intent(
                        "com.syrania.operamusicradio.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class
                    );
                    intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", item1.uri);
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void applyToolbarColors(int pageSwatch) {
        // -1 means no page swatch: the toolbar theme's text colour is used if the theme attribute
        // resolves, and the previous tint is kept otherwise.
        if (pageSwatch == -1) {
            int toolbarResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                pageSwatch = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarResId));
                toolbarTint = pageSwatch;
            }
        }
        else {
            toolbarTint = pageSwatch;
        }
        accentTint = toolbarTint;
        // The accent is derived from the same toolbar theme, with the current tint as fallback.
        int toolbarResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            accentTint = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, toolbarResId), this.toolbarTint);
        }
        ImageView imageView;
        TextView textView;
        // The play, pause and stop icons are tinted with SRC_IN, so their shapes keep the alpha
        // and only the colour changes.
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returning from the settings screen resumes the pending request only if the grant now
            // exists and both pending values are set; otherwise the request is dropped.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1) {
                    ensureStorageAccess(pendingType, pendingItemIndex);
                }
            }
            else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 are the local sound types from ensureStorageAccess; each one
            // uses the index saved in pendingItemIndex.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Other request codes belong to the base class.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every permission result, whether granted, denied or
        // foreign.
        pendingType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate; a running fetch is kept as its
        // parcelled item so it can be resumed.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the last
        // stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRequested);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress before the base class supplies the
        // retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first completely visible row, with 0 when none is fully visible, plus the
     * playlist's playback state and current index; nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        int listIndex = 0;
        if (layoutManager != null) {
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible != RecyclerView.NO_POSITION) {
                listIndex = firstCompletelyVisible;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Managed dialogs: id 2 shows track details and id 3 shows progress while they are fetched;
     * each is created once and prepared on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: { // track information
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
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
            }
            case 3: { // getting track information
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, clears the pending item
                        // and removes the dialog so its next use is built fresh.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Only filled while the details are meant to be showing and the view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    textView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, line and text are shown together when the value is
                // non-empty and hidden together otherwise; the same rule applies to album, year,
                // stats and description below.
                boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (hasArtist) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (hasAlbum) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                if (hasYear) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (hasShoutcast) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (hasDescription) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be clamped to the old height.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                break;
            }
            case 3: {
                // Preparing dialog 3 starts the fetch; every path either starts a task or posts a
                // closure that ends the wait.
                AudioItem audioItem = pendingItem;
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Radio249848Closure18(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                    return;
                }
                // For a live stream, statistics are fetched only when the URL is not the one
                // stored in lastBadHtml; for that URL the dialog opens at once with empty stats.
                if (audioItem.type.isLive()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        Radio249848Closure15 listener = new Radio249848Closure15(this, audioItem);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ListenerStats.empty());
                    return;
                }
                pendingItem = audioItem;
                Radio249848Closure16 listener = new Radio249848Closure16(this, audioItem);
                // Bundled assets are read through a file descriptor, with the playlist folder
                // prefixed when set; for example, folder "a" and uri "b.mp3" open "a/b.mp3".
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String assetPath = audioItem.uri;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio249848Closure17(this, audioItem));
                        }
                        return;
                    }
                }
                // Any other item's details are fetched from its URI.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{audioItem.uri});
                break;
            }
        }
    }

    /**
     * Clears the pending fetch at once, then builds the dialog text on the handler's thread, where
     * the views and managed dialogs can be touched.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Without statistics, only the item title is shown and the stats section is
                    // blanked, which hides it.
                    if (stats == null || stats == ListenerStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineBreak = System.getProperty ("line.separator");
                        // A non-empty song title is added below the item title after a blank line;
                        // for example, "Aria" and "Live" become "Aria", a blank line, then "Live".
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + stats.getSongTitle() : item.title;
                        // The stats block lists online state, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(
                            stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
                        ) + lineBreak + getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners) + lineBreak + getString(
                            R.string.metadata_peak_listeners, stats.peakListeners) + lineBreak + getString(
                            R.string.metadata_max_listeners, stats.maxListeners) + lineBreak + getString(
                            R.string.metadata_bitrate, stats.bitrate);
                    }
                    // Artist, album and year are emptied so those sections stay hidden, and the
                    // scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track when the playlists match.
    private void syncServicePlaylist(Playlist servicePlaylist) {
        if (audioService != null && servicePlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // If the service already holds the same playlist, no index needs to be reconciled;
                // if it holds an unrelated one, nothing is handed over.
                if (!currentPlaylist.isEqualTo((Object)playlist)) {
                    if (!currentPlaylist.matches(servicePlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // If the service playlist's current index no longer points at the item the
                    // service is playing, that item is searched for in the new playlist, first by
                    // item and then by URI.
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = servicePlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = servicePlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that could not be found leaves the new playlist's current index
                    // unchanged.
                    if (servicePlaylist.isValidIndex(currentIndex)) {
                        servicePlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist inherits the service's playback state, so the list shows
                // playing or paused correctly.
                servicePlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(servicePlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager's results; its LOADED, NOT_LOADED, EXPANDED and ERROR branches finish
     * the requests started by loadPlaylist and expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syrania.operamusicradio.Radio249848.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: the service is free, or it is
                // playing the old playlist, so it may receive the new one.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio249848_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A loaded playlist always starts with repeat OFF and the default shuffle
                    // mode, whatever was saved in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded playlist is saved again, now with the reset modes and the index
                    // reconciled with the service.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.syrania.operamusicradio.Radio249848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.syrania.operamusicradio.Radio249848.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist newPlaylist;
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                newPlaylist = Radio249848_PlaylistManager.getCurrentPlaylist();
                // The same hand-over as after loading, without saving, since the expand request
                // already asked the manager to save.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshProgress();
            }
            else if ("com.syrania.operamusicradio.Radio249848.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.syrania.operamusicradio.Radio249848.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
                if (statusMessage == null) {
                    return;
                }
                // The status extra must be a PlaylistStatus name, because valueOf throws for any
                // other text; only an expansion error changes the UI, by hiding the spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                switch (status) {
                    case ERROR_LOADING: break;
                    case ERROR_SAVING: break;
                    case ERROR_EXPANDING: hideRefreshProgress(); break;
                    default: break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // other screens' playback does not change these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
                intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
                // The STATE extra is expected to hold a PlaybackState name for valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                // While preparing, the controls already show pause, the blink stops with the time
                // visible, and the position resets to zero.
                case Preparing: {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                }
                case Stopped: {
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // On stop, the title is blanked unless it already shows the no_track
                    // placeholder.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }
                case Playing: {
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                // Paused shows play and starts blinking the time; Playing and Preparing stop the
                // blink and make the time visible again.
                case Paused: {
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                }
                default:
                    break;
                }
                // Rows are redrawn after every state change so the list's state indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // An update without the extra is treated as position 0.
                    int seekPos = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    int seekPos = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; when the service is stopped and a
                // real title is showing, the title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the track title; a broadcast without a
                // message changes nothing.
                String msg = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.syrania.operamusicradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int pageSwatch) {
        // -1 means no theme colour; otherwise it becomes the controls background, and the icons
        // and text are tinted from the page swatch either way.
        if (themeColor != -1) {
            toolbarColor = themeColor;
            LinearLayout linearLayout;
            linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(pageSwatch);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Reconciles the cache service's record of each track with the files on disk and the service's
     * playback, off the main thread, and tells the main thread whether any row needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio249848 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] v) {
            Playlist currentPlaylist = activity.playlist;
            boolean hasUpdatedUI = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage availability decides whether a cached file counts as present; being
                // online decides whether queued downloads may start.
                boolean connected = NetworkState.isStorageAvailable();
                boolean allowDownload = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in, so no row
                    // is treated as the playing one.
                    AudioItem playlistItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    hasUpdatedUI = false;
                    // The loop checks isCancelled() on every item, so cancelling from onStop ends
                    // it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        boolean isPlaylistItem = item.isSameAs(playlistItem);
                        if (activity.audioCacheService.isReady(itemUri)) {
                            CacheItem mediaInfo = activity.audioCacheService.getCacheItem(itemUri);
                            // A marked item loses its mark when storage is unavailable or its file
                            // is gone; a downloaded item is marked if its file exists and is reset
                            // to NONE if not.
                            if (mediaInfo.marked) {
                                if (!(connected && activity.cachedFileExists(mediaInfo.fileName))) {
                                    activity.audioCacheService.setMarked(itemUri, false);
                                    hasUpdatedUI = true;
                                }
                            }
                            else if (mediaInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                if (connected && activity.cachedFileExists(mediaInfo.fileName)) {
                                    activity.audioCacheService.setMarked(itemUri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                hasUpdatedUI = true;
                            }
                            CacheItem.CacheState state = mediaInfo.state;
                            // Queued items start downloading only when online and only if
                            // downloadable and not live.
                            if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isPlaylistItem)) {
                                activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                hasUpdatedUI = true;
                            }
                        }
                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // service; if the service is neither playing nor paused, its record is
                        // left unchanged.
                        if (isCurrentPlaylist && isPlaylistItem) {
                            AudioCacheService service;
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                service = activity.audioCacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            service.setStatus(itemUri, newState);
                            hasUpdatedUI = true;
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run: marks and downloaded
                    // states are reconciled, and playback states are left alone.
                    int size = activity.playlist.size();
                    hasUpdatedUI = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        if (activity.audioCacheService.isReady(itemUri)) {
                            CacheItem mediaInfo = activity.audioCacheService.getCacheItem(itemUri);
                            if (mediaInfo.marked) {
                                if (connected && activity.cachedFileExists(mediaInfo.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setMarked(itemUri, false);
                            }
                            else {
                                if (mediaInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (connected && activity.cachedFileExists(mediaInfo.fileName)) {
                                    activity.audioCacheService.setMarked(itemUri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                            }
                            hasUpdatedUI = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag tells onPostExecute whether any row's state changed.
            return new Boolean(hasUpdatedUI);
        }

        @Override
        protected void onPostExecute(Object object) {
            Boolean result = (Boolean)object;
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
