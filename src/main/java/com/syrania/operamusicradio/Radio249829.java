/*
 * Drives one radio playlist screen. It builds the station playlist from resource arrays or gets it
 * from Radio249829_PlaylistManager, shows it in a RecyclerView, and sends play, pause, stop, skip,
 * cache and sound-setting requests to other services through Intents. onStart binds AudioService
 * and registers three local broadcast receivers, and onStop undoes both, so playback state,
 * playlist-manager results and ringtone results only reach the UI while the screen is visible.
 * Every playlist that arrives from the manager is first reconciled with the service's playlist by
 * sync, then shown by updateList. Track info, permission requests and cache actions start from the
 * per-row context menu, and their progress is kept in fields that onSaveInstanceState carries
 * across recreation.
 */
package com.syrania.operamusicradio;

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
 * The activity is its own button listener and its own row-click and row-context-menu listener, so
 * PlaylistAdapter (built in updateList with this passed three times) calls straight back into
 * onItemClick and onCreateItemContextMenu.
 */
public class Radio249829 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener {
    /**
     * Both are created in onCreate. layoutManager also supplies the first fully visible row, which
     * savePrefs stores as listIndex and updateList scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Content view of the track info dialog. It is inflated once in onCreateDialog, filled in
     * onPrepareDialog, and read by onSaveInstanceState to capture the ScrollView offset.
     */
    private View trackInfoView;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also null whenever that item is
     * removed. updateRefreshItem checks it to decide whether to show the spinner now or defer it
     * through startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Background color for the music controls, taken from the toolbar palette swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * The activity's current playlist. It can be swapped for the service's object in
     * onServiceConnected or for the manager's object after a load or expand, so code must read
     * this field each time rather than keep an older reference.
     */
    private Playlist playlist;
    /**
     * Track info dialog state lives in fields rather than only in the dialog, so
     * onSaveInstanceState can write it and onCreate can restore it when the activity is recreated
     * with the dialog open.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running fetch behind the "getting track info" progress dialog. It is cleared when
     * showTrackInfo runs, when that dialog is cancelled, or in onDestroy, where the task is also
     * cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. A restored non-null value makes onCreate treat track info
     * as showing, and onPrepareDialog reads it to pick which fetch task to start.
     */
    AudioItem pendingItem;
    /**
     * Uri compared by isNewTrackInfo. A live item whose uri equals this value is shown with
     * ListenerStats.empty() instead of starting a StreamInfoTask. The value is saved and restored
     * with the instance state under the LastBad7Html key.
     */
    volatile String lastBadTrackInfo;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * whether onCreate loads through the manager, and whether onRestart and onStop talk to the
     * manager at all.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the options menu existed, so that
     * onCreateOptionsMenu can apply it later. It is saved across recreation as
     * StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Background reconciliation of cache state. It is cancelled and dropped in onStop so that it
     * does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text passed to setTrackTitle. It is saved so the title survives recreation, and it is
     * compared with the no_track string when playback stops or the now-playing text changes.
     */
    private String statusText;

    /**
     * View references looked up lazily on first use. onStop and playTrack null some of them so the
     * next lookup, or updateNowPlaying, works from the current layout.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultId. The station name is the
     * fallback share text when nothing else is available.
     */
    int stationId = -1;
    /**
     * A value of -1 in both fields means no sound-setting flow is in progress. Otherwise they
     * carry the sound code (1 ringtone, 2 notification, 3 alarm) and the row index across the
     * write-settings screen and the storage permission dialog.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so every use
     * checks for null first.
     */
    private AudioService audioService;
    /**
     * Cache service state filled by cacheConnection. Context menu actions fall back to starting
     * AudioCacheService with an Intent when audioCacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each receiver field is null while its receiver is unregistered. onStart creates and
     * registers only the null ones, and onStop unregisters them and sets them back to null, so
     * each receiver is registered at most once at a time.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Single Toast reused by showToast, so rapid shuffle and repeat toggles replace the text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable calls
     * it with "material".
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    private static boolean enabled = true;
    /**
     * Fallback text and accent colors, used until applyToolbarColor resolves them from the toolbar
     * theme or from the palette swatch.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;;

    /**
     * Builds "radio_event" by lowercasing "Radio" and appending "_event".
     */
    private static String getEventName() {
        String comboName = "Radio".toLowerCase() + "_event";
        return comboName;
    }

    /**
     * Category string under which analytics events from this screen are grouped.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249829_activity_title);
    }

    /**
     * serviceStarting is set as soon as bindService is called, so a second onStart before
     * onServiceConnected does not bind again. onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Per-feature switches for the row context menu and the share menu item. Each menu entry and
     * each matching handler checks its own flag, so a disabled feature neither appears nor runs.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so anything posted to it runs on the activity's thread.
     * showTrackInfo and the track-info error paths use it to reach the UI from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Row index from the AutoPlayTrack intent extra, or -1. It is consumed once, in
     * onServiceConnected or in updateList, and reset to -1 so that a later reconnect or list
     * refresh does not start it again.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it refreshes the controls, reconciles playlists with
     * the service, and runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service rather than the service itself. get()
            // can yield null, and the code that follows checks for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            // Refreshes the title, time and play/pause buttons right away, because broadcasts sent
            // before binding were not seen.
            updateNowPlaying();
            // If the service is paused on this screen's playlist, the elapsed time starts blinking
            // now instead of waiting for the next Paused broadcast.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three outcomes. A non-empty service playlist that matches ours replaces ours, so
            // both sides share one object. A null or empty one is replaced by ours. A non-empty
            // one that does not match is left alone, so another screen's playback is not
            // disturbed.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        // Points the adapter at the adopted object, so row highlighting follows
                        // the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // An explicit AutoPlayTrack wins over the generic autoplay and returns early. Both
                // autoplay markers are cleared so they cannot fire twice.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // The generic autoplay request always starts at the first row.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Toggles the visibility of the elapsed time text.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it, so successive ticks alternate between
        // shown and hidden. Code that calls blinkTimer.stop also forces the view visible
        // afterwards, because the last tick may have hidden it.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Does nothing once audioService is gone, which also ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position. The label then shows 0:00
                    // rather than a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Reposts itself only while playing, so the one-second loop ends on its own at
                    // pause or stop. A later Playing broadcast restarts it through
                    // updateNowPlaying.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio249829.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the elapsed-time label is updated, and the loop
                // continues on timeCurrentView instead.
                isTimeDisplayEnabled();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio249829.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Constant feature switches for seeking, elapsed-time display, now-playing text and autoplay
     * on connect.
     */
    private static boolean isSeekEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * Package-level entry points that let code outside this class reach private track-info state.
     * Each clearing helper returns the value it just stored, so it can be used inside an
     * expression.
     */
    static void showTrackInfo(Radio249829 radio, AudioItem item, ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }

    static int resetTrackInfoScroll(Radio249829 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio249829 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearPendingTask(Radio249829 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // An opaque white swatch (0xffffffff) is treated as "no swatch", so the music controls
        // keep their background. The text color passed in is still applied.
        if (swatchColor != 0xffffffff) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * The value 0xffffffff is a marker meaning "take the text color from the toolbar theme", and
     * any other value is used as it is. Example: onCreate passes 0xffffffff, so when
     * R.attr.toolbar_theme resolves, that theme's text color is used. Otherwise textColor keeps
     * its earlier value, which starts at 0xdfffffff.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == 0xffffffff) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeId));
            }
        }
        else {
            this.textColor = textColor;
        }
        // The accent starts as the text color and is replaced only when the toolbar theme
        // resolves. The text color is passed to getAccentColor as that theme's fallback.
        this.accentColor = this.textColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, themeId), this.textColor);
        }
        // Icons are tinted with SRC_IN, which keeps each drawable's alpha shape but fills it with
        // the text color. Missing views are skipped, because the inflated controls layout may not
        // have all of them.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }

        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main holds the recycler, the music_controls stub and the content ad area that
        // onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array, not from code.
        Resources r = this.getResources();
        String[] names = r.getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Connection for the cache service. On connect it selects the shared cache file, then passes
     * this screen's own cache file name to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio249829_cache.dat");
            isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect also drops the binding task, so no stale task is left behind for a
            // later bind.
            cacheBindingTask = null;
            isAutoPlayEnabled();
        }
    };

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout onCreate used, once the base class signals
        // its delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showTrackInfo;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249829_activity_title);
        // Replaces the music_controls ViewStub with radio_controls. setInflatedId(NO_ID) keeps
        // whatever id radio_controls declares instead of forcing a new one. If inflation yields
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it was not already found and is wired only when
        // present, so a layout without one of them still works.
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
        // setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
        // size, so notifyDataSetChanged calls do not relayout the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Replaces the -1 sentinel with the default station, which the share fallbacks use.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // Restores the fields written by onSaveInstanceState, using the same keys. The local
        // showTrackInfo can differ from the field, as explained on the pendingItem check below.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadTrackInfo = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was up, so the playlist-loading
            // decision treats track info as active even if ShowingTrackInfo was false.
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back into the title view straight away, before any
            // playback broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        Intent in = this.getIntent();
        if (in != null) {
            // -1 when the extra is absent, which disables the targeted autoplay.
            autoPlayTrack = in.getIntExtra("AutoPlayTrack", -1);
            in.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not busy with this playlist, the source is chosen now. Otherwise the
        // screen waits for the manager's broadcast and only restores the flags.
        if (!Radio249829_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249829_track_types,
                    R.array.Radio249829_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day (1000 × 60 × 60 × 24 = 86,400,000 ms). It drops to 0
                // whenever track info is showing or being fetched, so in that case the load is
                // requested with an age limit of zero.
                long maxAge = (!showingTrackInfo && !showTrackInfo) ? 1000 * 60 * 60 * 24 : 0;
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable playlists are built in place from the four resource arrays, so no
                // manager round trip or refresh action is needed.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio249829/radio_playlist_889780_740234_249829";
                builder = builder.withResources(this, R.array.Radio249829_track_files,
                        R.array.Radio249829_track_titles,
                        R.array.Radio249829_track_descriptions,
                        R.array.Radio249829_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlayMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id. savePrefs and the broadcasts later
                // work with this same playlist through matches().
                builder.playlistId = this.getClass().getName();
                playlist = builder.build();
                // Creates or updates the adapter and restores the saved scroll position.
                updateList();
            }
        }
        else {
            // After recreation these flags were already restored from the bundle, so they are only
            // computed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio249829_track_types,
                        R.array.Radio249829_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion that is still running gets its spinner back. The PLAYLIST_EXPANDED or
            // ERROR broadcast hides it again.
            if (Radio249829_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passes the white marker so the initial icon and text colors come from the toolbar theme.
        applyToolbarColor(0xffffffff);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadTrackInfo);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset can only be read while the dialog view exists. Otherwise the last
        // known trackInfoScrollY is not written, and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress. onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the one requestSettingsPermission uses when it opens the write-settings
        // screen. If the right is now granted, the stored sound code and row resume at
        // requestSoundPermission. Otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the sound codes passed to requestPermissions and map to ringtone,
        // notification and alarm. Any other code belongs to the base class.
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before index 0 is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared only after setSound has read pendingItemIndex, so these lines must stay after
        // the switch.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on each start, so a change made in preferences while the
        // screen was stopped takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed. The START action and player type extra
        // travel with the bind Intent, and onServiceConnected finishes the setup.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.syrania.operamusicradio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
            this.bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Playback broadcasts: state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Result broadcasts from the ringtone service.
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Load, not-loaded, saved, expanded and error results from this screen's playlist manager.
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.syrania.operamusicradio.Radio249829.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio249829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio249829.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syrania.operamusicradio.Radio249829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syrania.operamusicradio.Radio249829.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls from an already bound service. When the bind is still pending,
        // this does nothing until onServiceConnected.
        updateNowPlaying();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position and the playlist's playback state and index in the activity
        // preferences.
        savePrefs();

        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists depend on the manager. When the manager's recorded status says
        // EXPANDED, the playlist is expanded again. When it says SAVED, the file is reloaded with
        // the same one-day limit as onCreate (86,400,000 ms).
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio249829_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves through the manager unless it is already saving or expanding, so the two writes do
        // not overlap.
        if (playlistExpandable && !Radio249829_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            this.unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Drops cached views so that updateNowPlaying sets the title again after a restart. It
        // only writes the title when titleView is null.
        titleView = null;
        seekBar = null;
        // Removes any refresh spinner. A later onCreate or onRestart shows it again if an
        // expansion is running.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // Cancels the running track info fetch and clears the pending item and the service
        // reference before the base class finishes destroying the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A named preferences file, unlike getPreferences, which is tied to this activity's class
     * name. Shuffle and repeat choices stored here are therefore read from one fixed file name.
     */
    private SharedPreferences getPrefs() {
        int mode = Activity.MODE_PRIVATE;
        SharedPreferences prefs = getSharedPreferences("com.syrania.operamusicradio.AudioActivity", mode);
        return prefs;
    }

    /**
     * Supplies the shuffle mode for new or reloaded playlists, and for the shuffle toggle when no
     * playlist exists. As written it returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the list position and the playlist's state in the activity preferences. Example: if
     * row 3 is cut off and rows 4 to 7 are fully visible, 4 is stored. When no row is fully
     * visible the call gives -1, which is stored as 0.
     */
    private void savePrefs() {
        int pos = -1;
        if (layoutManager != null) {
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences pref = getPreferences(Activity.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", pos);
                    if (playlist != null) {
                        // Enum names are stored, so renaming a playback state constant breaks
                        // values already saved.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before onPause returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service holds a playlist that matches ours. Broadcast handling and
     * the prev, next and pause controls use it, so playback started from another screen does not
     * drive this UI.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            boolean isAudioServicePlaying = playlist.matches(audioService.getPlaylist());
            return isAudioServicePlaying;
        }
        return false;
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check for writing system settings, so the right counts
        // as granted.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        boolean canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Reports true when no TelephonyManager is available. Otherwise it reports true for any phone
     * type except PHONE_TYPE_NONE. A device without telephony loses the ringtone menu entry, and
     * setSound refuses ringtones on it.
     */
    private boolean hasCellular() {
        boolean rv = true;
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null) {
            int type = tel.getPhoneType();
            rv = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return rv;
    }

    /**
     * Stores the sound code and row first, because the answer comes back later through
     * onActivityResult, after the activity has been paused.
     */
    private void requestSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String msg = this.getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The package: URI opens this app's own write-settings page, and the
                        // result returns to onActivityResult with code 50.
                        Intent in = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        in.setData(Uri.parse("package:com.syrania.operamusicradio"));
                        startActivityForResult(in, 50);
                        break;
                    }
                    // Any button other than positive ends the flow, and so does cancelling the
                    // dialog.
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Stores the pending pair before any dialog or request appears. The permission callback and
     * the rationale dialog both read the fields, not the parameters.
     */
    private void requestSoundPermission(int soundType, int itemIndex) {
        pendingRequestCode = soundType;
        pendingItemIndex = itemIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int status = ContextCompat.checkSelfPermission(this, permission);
        final int requestCode = soundType;
        // Without storage write permission, either a rationale dialog or a direct request runs.
        // The work resumes in onRequestPermissionsResult with the same code.
        if (status != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (showRationale) {
                String rationale = this.getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio249829.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // With permission already granted, the sound code maps straight to the RingtoneManager
            // type, and the pending pair is cleared at once.
            switch (requestCode) {
                case 1: {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private boolean isNewTrackInfo(String uri) {
        // A null uri never counts as new, so a live item without a uri is shown without a stream
        // query.
        if (uri != null && !uri.equals(lastBadTrackInfo)) {
            return true;
        }
        return false;
    }

    private void updateRefreshItem() {
        // Shows a progress action view in place of the refresh icon. When the menu does not exist
        // yet, the request is stored and onCreateOptionsMenu applies it.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        // Restores the plain refresh icon and cancels any deferred spinner request.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager service to load the saved JSON playlist no older than maxAge
        // milliseconds. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast.
        Intent intent = new Intent("com.syrania.operamusicradio.Radio249829.PlaylistManager.action.LOAD", null,
                this, Radio249829_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249829_playlist.json");
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.syrania.operamusicradio.Radio249829.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio249829_PlaylistManager.class);
        // Builds an empty template with this screen's folder, modes and id, and hands it to the
        // manager through setCurrentPlaylist before the service starts. The manager gets the
        // resource arrays as ids in the extras.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio249829/radio_playlist_889780_740234_249829";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = this.getClass().getName();
        Radio249829_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio249829_track_files);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio249829_track_titles);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio249829_track_descriptions);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio249829_track_types);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249829_playlist.json");
        // Asks the manager to save after expanding. The EXPANDED handler here therefore does not
        // call savePlaylistState, unlike the LOADED handler.
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is kept and forced into the toolbar only when shareMenuEnabled is set.
        // Otherwise it is removed from the inflated menu.
        if (shareMenuEnabled) {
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

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu was built is applied here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater to the base class overload, so it can add its own items to this menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = false;
        switch (item.getItemId()) {
            // This screen has no jump-to-track behavior, so the item only shows a message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rv = true;
                break;
            }
            case R.id.refresh: {
                // Saves the list position first, so updateList returns to it when the re-expanded
                // playlist arrives.
                savePrefs();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio249829");
                Analytics.logEvent("Radio", "Refresh", null);
                rv = true;
                break;
            }
            case R.id.share: {
                String listenText = "";
                // Builds the share text from the service when it has a track. When the now-playing
                // text is the no_track string it is skipped, and a shareable item's uri is
                // appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        listenText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (listenText.length() > 0) {
                            listenText += " ";
                        }
                        listenText += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    listenText = getListeningText(item2);
                }
                // Falls back to "listening to" plus the station name, so the shared text is never
                // empty here.
                if (listenText.length() == 0) {
                    listenText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listenText);
                startActivity(intent);

                rv = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rv = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rv = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rv = true;
                }
                break;
            }
            // The stop action name comes from the service, so the Intent matches what AudioService
            // expects.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                rv = true;
                break;
            }
            default: {
                break;
            }
        }
        // Items not handled above go to the base class, and its answer becomes the result.
        if (!rv) {
            if (!super.onOptionsItemSelected(item)) {
                rv = false;
            } else {
                rv = true;
            }
        }
        return rv;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Written to both playlists because the service may hold a different object from ours.
        // PLAYLIST_MODE stores the enum name, so renamed enum constants stop matching stored
        // values.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Repeat mode goes through the service's setter but is written directly on our playlist,
        // and is persisted as REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean close = true;
        boolean callSuper = true;
        int itemId = item.getItemId();
        if (itemId != -1) {
            int id = item.getGroupId();
            switch (id) {
                // Groups 14 and 15 both play the row, in the same way as a row tap.
                case 14:
                case 15:
                {
                    callSuper = false;
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio249829");
                    break;
                }
                // Pauses only when the row is the current item of the playlist the service is
                // playing. Pausing any other row would pause an unrelated track.
                case 16: {
                    callSuper = false;
                    if (audioService != null && playlist != null) {
                        boolean inCurrentList = (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId));
                        if (inCurrentList) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Stop follows the same current-row rule as pause.
                case 17: {
                    callSuper = false;
                    if (audioService != null && playlist != null) {
                        boolean inCurrentList = (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId));
                        if (inCurrentList) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Resets listening progress for the row. For the current playing row the service's
                // playback is reset too. Otherwise only the cached progress is zeroed, which needs
                // the bound cache service. The list is redrawn only if something was reset.
                case 18: {
                    callSuper = false;
                    if (audioService != null && playlist != null) {
                        boolean inCurrentList = (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId));
                        boolean posted = false;
                        if (inCurrentList) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            }
                            posted = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            posted = true;
                        }
                        if (posted) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Live items and non-downloadable items are skipped, because they cannot be cached
                // before playing.
                case 11: // Preload and play
                {
                    callSuper = false;
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(itemId);
                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLive()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct. With flags 0, an existing PendingIntent with an equal
                            // Intent and the same code would be returned with its old extras.
                            int index = IdGenerator.next();
                            Playlist p = playlist;
                            String title = playItem.title;
                            Intent postIntent = new Intent("com.syrania.operamusicradio.audio.action.PLAY", null,
                                    this, AudioService.class);
                            postIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", itemId);
                            postIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                postIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", p.id);
                            }
                            postIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio249829_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                postIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", title);
                            }
                            // The PLAY request carries a PendingIntent that reloads this screen's
                            // JSON playlist through the manager.
                            Intent getIntent = Radio249829_PlaylistManager.createLoadIntent(this, "Radio249829_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), getIntent, 0);
                            postIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent postPendingIntent = PendingIntent.getService(this, index, postIntent, 0);
                            if (postPendingIntent != null) {
                                // Bound cache service: the download is started directly with the
                                // play request attached. Otherwise an AUTOPLAY download Intent
                                // carries the same PendingIntent to the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(playItem.uri, false, true, postPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", playItem.uri);
                                    cacheIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", postPendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio249829");
                            } else {
                                Toast.makeText(Radio249829.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Same eligibility as preload-and-play, but with no play request attached.
                case 12: // Preload
                {
                    callSuper = false;
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(itemId);
                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(playItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", playItem.uri);
                                intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: // Stop download
                {
                    callSuper = false;
                    // Cancelling needs the bound cache service. Without it the request is dropped.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playItem = playlist.getItem(itemId);
                        if (playItem != null) {
                            audioCacheService.cancelDownload(playItem.uri);
                        }
                    }
                    break;
                }
                case 19: // Delete
                {
                    callSuper = false;
                    if (playlist != null) {
                        // Deletion works whether or not the cache service is bound, by falling
                        // back to a DELETE Intent.
                        AudioItem playItem = playlist.getItem(itemId);
                        if (playItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(playItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", playItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 6: // Track info
                {
                    callSuper = false;
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(itemId);
                        if (playItem != null) {
                            playItem.type.isLive();
                            // Storing the item and showing the progress dialog is all that happens
                            // here. onPrepareDialog starts the actual fetch for pendingItem.
                            pendingItem = playItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 1: // Ringtone
                {
                    callSuper = false;
                    // Each sound group first checks its feature flag, then the write-settings
                    // right. The settings screen is opened only when that right is missing, and
                    // the flow continues in onActivityResult.
                    if (ringtoneEnabled) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            requestSoundPermission(1, itemId);
                        } else {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: // Notification
                {
                    callSuper = false;
                    if (notificationEnabled) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            requestSoundPermission(2, itemId);
                        } else {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: // Alarm
                {
                    callSuper = false;
                    if (alarmEnabled) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            requestSoundPermission(3, itemId);
                        } else {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                case 4: // Share
                {
                    callSuper = false;
                    // Share builds text for the chosen row, with the station name as fallback, and
                    // toasts when the row or the playlist is missing.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String listenText = getListeningText(audioItem);
                                if (listenText.length() == 0) {
                                    listenText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listenText);
                            } else {
                                Toast.makeText(Radio249829.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio249829.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (callSuper) {
            if (!super.onContextItemSelected(item)) {
                close = false;
            } else {
                close = true;
            }
        }
        return close;
    }

    /**
     * Gives destination to the service, carrying over the service's current index and playback
     * state. When the service's playlist is not equal to ours and does not match destination,
     * nothing changes. Example: the service's index is 2, but its item at 2 is not the playing
     * b.mp3; destination holds b.mp3 at 5, so destination's index becomes 5.
     */
    private void sync(Playlist destination) {
        if (audioService != null && destination != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.prepare();
                if (!p.isEqualTo(playlist)) {
                    if (!p.matches(destination)) {
                        return;
                    }
                    int index = p.getCurrentIndex();
                    // A -1 index, or an index whose item differs from what is playing, is
                    // recomputed. Lookup is by item first and then by uri, and ends at -1 when the
                    // service has no current item.
                    if (index == -1 || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = destination.indexOf(item);
                            if (index == -1) {
                                index = destination.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Invalid indexes, -1 included, leave destination's own current index
                    // untouched.
                    if (destination.isValidIndex(index)) {
                        destination.setCurrentIndex(index);
                    }
                }
                // Playback state is copied even when the playlists are equal, so the saved state
                // follows the service.
                destination.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(destination);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Invalid rows get no menu at all. A row without an item gets a generic title and no
        // track-info entry. The ringtone entry also needs a cellular device.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellular()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final ListenerStats info) {
        // Both are cleared at once, outside the post, so that a recreation before the runnable
        // runs does not restart the fetch.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            // The work is posted because callers may run off the UI thread, and dialogs must be
            // shown from the activity's thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutCast = "";
                    // ListenerStats.empty() is compared by identity as the "no stats" marker. With
                    // real stats, a non-empty song title is added below the item title. Example:
                    // "Station" and "Aria" become "Station", a blank line, then "Aria".
                    if (info != null && info != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        // The stats block starts with the online or offline status, followed by
                        // one line each for current and unique listeners, peak, maximum and
                        // bitrate, joined by the platform line separator.
                        shoutCast = getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutCast += lineSeparator + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutCast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll offset is reset for new content. onPrepareDialog scrolls to this
                    // value after layout.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Records in analytics one of two fixed status strings, depending on whether
                    // the uri differs from lastBadTrackInfo.
                    final String status = isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent("Radio", "Show Track Info", status);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it
                // each time and onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Both dismissal paths clear showingTrackInfo, so onCreate does
                                // not reopen the dialog after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and clears the pending item, so neither
                // onSaveInstanceState nor onCreate brings the progress dialog back.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle;
                        // A null or empty title falls back to the track_has_no_title string.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    // Each optional section, made of heading, divider line and text, is shown only
                    // when its value is non-empty, and is removed with GONE otherwise. The same
                    // pattern repeats for album, year, stream statistics and description.
                    View artistHeadView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadView != null) {
                            artistHeadView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadView != null) {
                            artistHeadView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadView != null) {
                            albumHeadView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadView != null) {
                            albumHeadView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadView != null) {
                            yearHeadView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadView != null) {
                            yearHeadView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutCastHeadView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutCastHeadView != null) {
                            shoutCastHeadView.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastLineView != null) {
                            shoutCastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastView != null) {
                            shoutCastView.setText(trackInfoShoutcast);
                            shoutCastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutCastHeadView != null) {
                            shoutCastHeadView.setVisibility(View.GONE);
                        }
                        if (shoutCastLineView != null) {
                            shoutCastLineView.setVisibility(View.GONE);
                        }
                        if (shoutCastView != null) {
                            shoutCastView.setVisibility(View.GONE);
                        }
                    }

                    View descHeadView = trackInfoView.findViewById(R.id.description_heading);
                    View descLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeadView != null) {
                            descHeadView.setVisibility(View.VISIBLE);
                        }
                        if (descLineView != null) {
                            descLineView.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out. An immediate scrollTo would be clamped against the old content
                            // height.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeadView != null) {
                            descHeadView.setVisibility(View.GONE);
                        }
                        if (descLineView != null) {
                            descLineView.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // The progress dialog decides which fetch to run. Live items query the stream,
                // asset items read their file descriptor, and other items go to RemoteInfoTask
                // with their uri.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // A live uri equal to lastBadTrackInfo is not queried again and goes
                        // straight to the dialog with empty stats.
                        if (this.isNewTrackInfo(item.uri)) {
                            pendingItem = item;
                            Radio249829Closure15 statsHandler = new Radio249829Closure15(this, item);
                            StreamInfoTask task = new StreamInfoTask(statsHandler);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        Radio249829Closure16 infoHandler = new Radio249829Closure16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoHandler);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                String playlistFolder = playlist.folder;
                                String path;
                                // Asset paths are resolved inside the playlist folder when one is
                                // set. Example: folder "F" and uri "a.mp3" give "F/a.mp3". An
                                // empty folder leaves the uri as it is.
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    path = playlistFolder + "/" + uri;
                                } else {
                                    path = uri;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio249829Closure17(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(infoHandler);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, Radio249829Closure18 is posted and an analytics error
                    // is logged.
                    if (handler != null) {
                        handler.post(new Radio249829Closure18(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    private void setTrackTitle(String title) {
        // Stores the text before touching the view, so the title is kept for onSaveInstanceState
        // even when the view is missing.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setSound(int itemIndex, int soundType) {
        // Setting a sound needs mounted external storage, a valid row, and an item that is not a
        // live stream. Each failure shows a toast naming the sound type.
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex)?
                        playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean isWiFiOnly = !hasCellular();
                    // The literal 1 equals RingtoneManager.TYPE_RINGTONE, so devices without
                    // telephony are refused ringtones only. Notification and alarm sounds still go
                    // to SetRingtoneService.
                    if (!isWiFiOnly || soundType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types produced by the sound-code mapping. Any other
     * value throws IllegalArgumentException.
     */
    private String getSoundName(int soundType) {
        String name = "";
        int nameId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        name = getString(nameId);
        return name;
    }

    private String getListeningText(AudioItem audioItem) {
        // Formats a row for sharing. Example: title "Aria", album "X", no artist, year "1900"
        // gives "Aria (X, 1900)", and a shareable item adds " " plus its uri. Without a title the
        // uri alone is used. The result is always wrapped in the listening_to string.
        String listenText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    listenText = title + " (";
                    if (hasAlbum) {
                        listenText += album;
                    }
                    if (hasArtist) {
                        // Separators are added only between parts that are present, so the text
                        // never starts or ends with a comma.
                        if (hasAlbum) {
                            listenText += ", ";
                        }
                        listenText += artist;
                    }
                    if (hasYear) {
                        if (hasAlbum || hasArtist) {
                            listenText += ", ";
                        }
                        listenText += year;
                    }
                    listenText += ")";
                }
                else {
                    listenText = title;
                }

                if (audioItem.isShareable()) {
                    if (listenText.length() > 0) {
                        listenText += " ";
                    }
                    listenText += audioItem.uri;
                }
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    listenText = audioItem.uri;
                }
            }
        }
        listenText = getString(R.string.listening_to, listenText);
        return listenText;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showToast(String message) {
        // Empty messages are ignored. The single Toast is created lazily with empty text and then
        // given each new message.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, which the adapter may report, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio249829");
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on our playlist before the hand-off, so the service receives the
            // playlist already pointing at this row.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // Needs both the adapter row and the service. Without a bound service the tap only moves
        // the playlist cursor.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces updateNowPlaying to set the title again, because it only writes the title
            // while titleView is null.
            titleView = null;
            // If the service was not bound, binding with the same play Intent defers the UI
            // refresh to onServiceConnected.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Shows pause only while the service is playing this screen's playlist. Otherwise play
        // stays visible, even when another playlist is playing.
        boolean playerTypeIsStream =
                isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerTypeIsStream) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerTypeIsStream) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String text) {
        // The time view is looked up once and then reused. Later calls do nothing when the layout
        // lacks it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Play starts at the playlist's current index, or at 0 when no playlist
                    // exists.
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", position);
                    intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio249829");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service while our playlist is playing. Otherwise
                // they only move our playlist's cursor and redraw the rows, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio249829.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio249829.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle toggle reads our playlist's mode, or getPlayMode when no playlist
                // exists, and flips it with a confirming toast.
                if ((playlist != null ? playlist.shuffleMode : getPlayMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = this.getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                }
                else {
                    String message = this.getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat toggle cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF.
                // With no playlist it starts from OFF, so the first tap always selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        String message = this.getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK: {
                        String message = this.getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        String message = this.getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    // Reconciles the audio cache state of every playlist item with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Activity whose playlist and services are read. doInBackground reaches its fields from
         * the worker thread, while onPostExecute runs on the UI thread.
         */
        Radio249829 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // When NetworkState.isStorageAvailable is false, no cached file counts as present.
                // In that case marked items are unmarked and downloaded ones are reset to NONE.
                boolean isWifiOnline = NetworkState.isStorageAvailable();
                boolean isOnline = NetworkState.isOnline();
                if (owner.audioService != null) {
                    boolean currentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in for the
                    // current item, so no row here counts as current.
                    AudioItem currentItem =
                            currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    changed = false;
                    // The cancellation flag is checked on every row, so onStop's cancel ends the
                    // loop between items.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (owner.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // Cache items are reconciled with the disk. A marked item whose
                                // file is gone is unmarked. A DOWNLOADED item is marked when its
                                // file exists, and set back to NONE when it does not.
                                if (cacheItem.marked) {
                                    boolean fileExists = false;
                                    if (isWifiOnline && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = owner.audioCacheService.getCachePath(cacheItem.fileName);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setMarked(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (isWifiOnline && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = owner.audioCacheService.getCachePath(cacheItem.fileName);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        owner.audioCacheService.setMarked(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are started only while online, and only for
                                // downloadable non-live items. Rows left as PLAYING or STREAMING
                                // that are not the current track are set to STOPPED.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!currentPlaylist || !isCurrentTrack)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's cache state follows the service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, or PAUSED while
                            // paused.
                            if (currentPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file reconciliation runs, with no
                    // playback states and no queued downloads.
                    int size = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.marked) {
                                    boolean fileExists = false;
                                    if (isWifiOnline && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = owner.audioCacheService.getCachePath(cacheItem.fileName);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setMarked(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (isWifiOnline && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = owner.audioCacheService.getCachePath(cacheItem.fileName);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        owner.audioCacheService.setMarked(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.audioCacheService;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                boolean changed = ((Boolean)result).booleanValue();
                if (changed && owner.recyclerView != null) {
                    RecyclerView view = owner.recyclerView;
                    RecyclerView.Adapter adapter = view.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void updateList() {
        // Builds the adapter on first use. Later calls only swap the playlist inside the existing
        // adapter, which keeps the list's scroll state and listeners.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio249829);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row savePrefs stored, or to 0 on a fresh install.
        SharedPreferences pref = getPreferences(Activity.MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean autoPlay = false;
            boolean isSamePlaylist = false;
            // Autoplay runs only when the service is stopped, or paused on a different playlist,
            // so a paused track on this screen is never replaced. Example: AutoPlayTrack 4 with
            // the service stopped plays row 4. With the service paused on this playlist, nothing
            // plays, and the request is still cleared.
            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.matches(audioService.getPlaylist());
                autoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist);
                if (autoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                isSamePlaylist = playlist.matches(audioService.getPlaylist());
                autoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist);
                if (autoPlay) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void savePlaylistState() {
        // Hands our playlist to the manager through setCurrentPlaylist before starting the SAVE
        // action, because only the file name travels in the Intent.
        Intent intent = new Intent("com.syrania.operamusicradio.Radio249829.PlaylistManager.action.SAVE", null,
                this, Radio249829_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249829_playlist.json");
        Radio249829_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateNowPlaying() {
        // Runs only while the service plays our playlist, and sets the title only when titleView
        // is null. onStop and playTrack clear titleView to force that refresh.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                // Starts the one-second progress loop. The loop repeats only while playing.
                if (audioService.isPlaying() && this.timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They must not clash with ids
     * the base class handles, because unknown ids are passed to it.
     */
    private static final byte DIALOG_TRACK_INFO = 2;
    private static final byte DIALOG_GETTING_TRACK_INFO = 3;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.syrania.operamusicradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles this screen's playlist manager results. Loaded and expanded playlists become the
     * current playlist after sync; not-loaded triggers an expansion; errors only affect the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playerTypeIsStream = false;

            String action = intent.getAction();
            if ("com.syrania.operamusicradio.Radio249829.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                playerTypeIsStream = false;
                if (audioService != null) {
                    // Checked before our playlist is replaced: the new playlist goes to the
                    // service only when the service had none or was already playing this screen's
                    // playlist.
                    boolean currentPlaylist = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().
                                    matches(playlist);
                    playerTypeIsStream = currentPlaylist;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                // The manager exposes its result through a static getter. Repeat is forced to OFF
                // and shuffle comes from getPlayMode, whatever the file held.
                Playlist p = Radio249829_PlaylistManager.getCurrentPlaylist();
                final boolean gotPlaylist = p != null;
                if (gotPlaylist) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // sync runs before updateList so the adapter receives a playlist whose current
                    // index already follows the service.
                    sync(playlist);
                    updateList();
                    // A freshly loaded playlist is saved again straight away through the manager.
                    savePlaylistState();
                    if (playerTypeIsStream) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekEnabled();
                    isTimeDisplayEnabled();
                    updateNowPlaying();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    isAutoPlayEnabled();
                }
            }
            else if ("com.syrania.operamusicradio.Radio249829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded falls back to a full expansion, which also
                // saves afterwards.
                expandPlaylist();
            }
            else if ("com.syrania.operamusicradio.Radio249829.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as for a loaded playlist, except there is no explicit save,
                // because expandPlaylist asked the manager to save after expanding.
                playerTypeIsStream = false;
                if (audioService != null) {
                    boolean currentPlaylist = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().
                                    matches(playlist);
                    playerTypeIsStream = currentPlaylist;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                Playlist p = Radio249829_PlaylistManager.getCurrentPlaylist();
                final boolean gotPlaylist = p != null;
                if (gotPlaylist) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    sync(playlist);
                    updateList();
                    if (playerTypeIsStream) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAutoPlayEnabled();
                }
                // Hides the spinner even when the manager returned no playlist, so the refresh
                // action is usable again.
                hideRefreshItem();

            }
            else if ("com.syrania.operamusicradio.Radio249829.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.syrania.operamusicradio.Radio249829.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // valueOf requires the STATUS extra to be an exact PlaylistStatus name. Only
                    // ERROR_EXPANDING changes the UI, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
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

    /**
     * Updates the controls from AudioService broadcasts, but only while the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about other playlists are ignored before the action is even examined.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateText = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
                intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlaybackState name, because valueOf rejects
                // anything else.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateText);
                switch (playbackState) {
                    // Stopped resets the seek bar and time to zero, shows play, stops blinking and
                    // leaves the time visible. It blanks the title unless the title already shows
                    // the no-track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the upcoming track's text and the pause button before audio
                    // starts, and resets time and progress.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Playing refreshes everything through updateNowPlaying, which also restarts
                    // the one-second progress loop.
                    case Playing: {
                        isSeekEnabled();
                        isTimeDisplayEnabled();
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows, so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent. Without a seek bar only the time
                // label moves.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                // An empty now-playing text becomes the no_track string. A non-empty one is
                // blanked while stopped unless the title already shows no-track text, so a stopped
                // screen does not show a stale track.
                String nowPlaying = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
                // Playback errors replace the title text. Absent messages leave the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Cleared by cacheConnection when the cache service disconnects.
     */
    private CacheBindingTask cacheBindingTask = null;
}
