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

/**
 * Acts as the click listener for the control-bar buttons and as the PlaylistAdapter's item-click
 * and context-menu listener; refreshList passes this activity for both adapter roles.
 */
public class Radio249854 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
    private static boolean firstRun = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about this activity
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new ParentChecker();

    /**
     * Decides where the playlist comes from: when true it is loaded, expanded and saved through
     * Radio249854_PlaylistManager, and onRestart and onStop act on it; when false onCreate builds
     * it locally. It is saved and restored because onCreate skips Playlist.isExpandable when the
     * manager is still busy after recreation.
     */
    private boolean playlistExpandable; // whether the playlist is expanded by the playlist manager

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set by audioServiceConnection from the binder and nulled only in onDestroy, not in onStop or
     * onServiceDisconnected, so between an unbind and the next connection it still refers to the
     * last service object; every use null-checks it.
     */
    private AudioService audioService;
    /**
     * Only audioCacheConnection sets this; context-menu cache actions send intents to
     * AudioCacheService instead when it is null, and CacheSyncTask skips its reconciliation
     * without it.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and
     * nulled in onStop, which keeps each one registered at most once per start.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set on a configuration change in onRetainCustomNonConfigurationInstance; the next onPause
     * clears it.
     */
    private boolean pausedForRetain;

    /**
     * When set, the next service connection or refreshList starts track 0; both clear it after
     * use, and onCreate resets it to false.
     */
    private boolean autoPlayPending;

    private Playlist playlist;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; saved across
     * recreation and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;

    // TRACK INFO
    private View trackInfoView;
    /**
     * These track-info fields hold what the DLG_SHOW_TRACK_INFO dialog displays; showTrackInfo
     * fills them, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them
     * across recreation so the dialog can be rebuilt. trackInfoScrollY is the dialog's scroll
     * offset, reapplied after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set by showTrackInfo and cleared by the dialog's OK button or cancel; onPrepareDialog fills
     * the views only while it is true, and after recreation it makes onCreate load the playlist
     * with maxAge 0.
     */
    boolean showingTrackInfo;

    /**
     * Saved under "GettingTrackInfo"; on restore its presence also counts as showing track info,
     * which forces a fresh playlist load.
     */
    AudioItem pendingTrackItem; // stores the item that is currently being queried for track info
    TrackInfoTask pendingTask; // stores the task that is currently obtaining track info
    /**
     * Compared by isNewTrackInfoHtml against an item URI and saved under "LastBad7Html".
     */
    volatile String lastBadHtml; // stores last html that reported as an invalid track info response

    /**
     * Held only while the menu has a refresh item (needRefreshAction); updateRefreshAction puts a
     * progress view on it and stopRefreshAnimation removes it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Lets a refresh started before the menu exists show its progress once onCreateOptionsMenu
     * runs; saved across recreation.
     */
    private boolean progressWhenReady; // controls whether to show animation starting with the next refresh action
    private boolean needRefreshAction; // controls whether the options menu needs a refresh action

    private CacheBindingTask pendingInfoRequest;

    // storage permission request pending
    private int pendingPermissionType = -1;
    /**
     * pendingPermissionType holds one of the REQUEST_CODE_WRITE_EXTERNAL_STORAGE_* values and
     * pendingTrackIndex the playlist position while a ringtone permission flow is running; -1 in
     * either means nothing pending, and completion, refusal or cancel resets both.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * -1 means unset; onCreate replaces it with StationNames.getDefaultId, and the share code
     * passes it to StationNames.getName for the fallback station name.
     */
    int accentColor = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Default text and accent colours for the control bar until applyToolbarTheme overwrites them;
     * toolbarColor stays 0 until a swatch other than 0xffffffff arrives.
     */
    private int textColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * serviceBound is true from onServiceConnected until onStop or onServiceDisconnected;
     * serviceBindRequested is set before bindService so a repeated onStart does not bind again
     * while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These flags gate the context-menu entries and the toolbar share action;
     * onContextItemSelected checks the matching flag again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;

    /**
     * Visibility the next blinkTimer tick applies to the time view; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted to it, such as the track-info display, run on
     * the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
     * whichever of onServiceConnected or refreshList first sees both a playlist and the service.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lower-cases the category and appends "_event", so it returns "radio_event".
     */
    private static String analyticsEventName()
    {
        String category = "Radio";
        return category.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio249854_activity_title);
    }

    /**
     * Receives a palette swatch for the toolbar. A swatch of 0xffffffff leaves toolbarColor and
     * the control-bar background untouched; any other value recolours the music_controls bar. The
     * accent is passed on either way, where 0xffffffff again means the colour should come from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accent)
    {
        if (swatchColor != 0xffffffff)
        {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(accent);
    }

    /**
     * Picks the control-bar text colour and tints the play, pause and stop icons and the title and
     * time text with it. An accent of 0xffffffff takes the text colour of the toolbar_theme
     * attribute's theme, keeping the previous textColor if the attribute does not resolve; any
     * other value is used as is. toolbarAccentColor starts as textColor and is replaced by the
     * theme's accent colour when the theme resolves; views not found are skipped.
     */
    private void applyToolbarTheme(int accent)
    {
        if (accent == 0xffffffff)
        {
            final int currentTextTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (currentTextTheme != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, currentTextTheme));
            }
        }
        else
        {
            textColor = accent;
        }

        toolbarAccentColor = textColor;
        final int textTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (textTheme != 0)
        {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, textTheme), textColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(textColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(textColor);

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up views, restores saved state, then obtains the playlist by one of three routes: wait
     * on a manager that is already busy, ask the manager to load an expandable playlist, or build
     * a fixed playlist from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // put station name in toolbar
        setToolbarTitle(R.string.Radio249854_activity_title);

        // Replaces the control stub with the radio_controls layout; the buttons looked up below
        // exist only after this inflation.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null)
        {
            vs.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id declared on the inflated layout's root instead of giving it the
            // stub's id.
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();

            if (v == null)
                vs.setVisibility(View.GONE);
        }

        // Clicks go to onClick, which dispatches on the view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Changes in the adapter's content do not change the RecyclerView's own size, so it can
        // skip re-measuring itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Only assigned while still -1, the unset marker.
        if (accentColor == -1)
            accentColor = StationNames.getDefaultId(this);

        // This local starts false and becomes true when the saved state says the info dialog was
        // showing or a track-info fetch was running; below it forces a fresh playlist load.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch still running when the activity went away is treated like a showing dialog.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here; only the service connection and refreshList consult it.
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent; the result
        // arrives through PlaylistManagerReceiver once onStart registers it.
        if (Radio249854_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                // On a fresh start expandability is computed here; after recreation the restored
                // values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio249854_track_types, R.array.Radio249854_track_files);
            }

            // Shows the refresh progress again while an expansion is still running.
            if (Radio249854_PlaylistManager.isExpanding(this))
                updateRefreshAction();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio249854_track_types, R.array.Radio249854_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A stored playlist up to 1000 * 60 * 60 * 24 = 86,400,000 ms (one day) old is
                // accepted; 0 forces a fresh load when the info dialog was showing or being
                // fetched.
                long maxAge = this.showingTrackInfo || showingTrackInfo ?
                    0L : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            }

            // otherwise just create the playlist right here
            else
            {
                // The fixed playlist is built from the track file, title, description and type
                // arrays, with assets under this folder.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio249854/radio_playlist_889780_740234_249854";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                    R.array.Radio249854_track_files,
                    R.array.Radio249854_track_titles,
                    R.array.Radio249854_track_descriptions,
                    R.array.Radio249854_track_types);
                // Shuffle comes from getPlaylistMode, repeat starts OFF and the id is this class's
                // name, the same settings expandPlaylist uses.
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.playlistId = getClass().getName();
                playlist = tracks.build();

                // Installs the adapter and may start auto-play if the service is already
                // connected.
                refreshList();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this load into the same layout.
        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // remember the display rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // 0xffffffff tells applyToolbarTheme to derive the text colour from the toolbar theme.
        applyToolbarTheme(0xffffffff);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service and registers the three local receivers, each only when not already
     * bound or registered, then updates the controls from the service if a reference is already
     * held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            // Set before bindService so a repeated onStart does not bind twice while the
            // connection is pending.
            serviceBindRequested = true;

            Intent intent = new Intent("com.syrania.operamusicradio.audio.action.START",
                null, this, AudioService.class);
            // The same player type value 3 is written to audioService.playerType wherever this
            // activity hands it a playlist.
            intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // State, now-playing text, position, track and error broadcasts from the service go to
        // AudioServiceReceiver.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Manager results for load, save, expand and errors go to PlaylistManagerReceiver; a local
        // broadcast sent while it is unregistered does not reach this activity.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.Radio249854.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio249854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio249854.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syrania.operamusicradio.Radio249854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syrania.operamusicradio.Radio249854.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Does nothing until audioService is set; on a restart it uses the reference kept from the
        // last connection.
        refreshPlaybackState();
    }

    /**
     * Coming back from the stopped state, an expandable playlist is re-synchronised with the
     * manager's saved status after refreshing ads: EXPANDED re-runs the expansion and returns,
     * SAVED reloads the file with a one-day (86,400,000 ms) maximum age, and other statuses change
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio249854_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(1000L * 60 * 60 * 24);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Writes the visible list row, playback state and current track to this activity's
        // preferences, which refreshList uses to restore the scroll position.
        savePlaylistPosition();
        pausedForRetain = false;
    }

    /**
     * Set here on a configuration change; the next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every key onCreate reads back. The scroll offset is written only while the info
     * dialog is showing and its view exists, so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is in progress; its presence on restore is what marks that
        // state.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Persists an expandable playlist, cancels the cache sync, unbinds the service and unregisters
     * all three receivers; each step is guarded so it runs at most once per start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving or expanding.
        if (playlistExpandable &&
            !Radio249854_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again; audioService itself is kept.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next lookups fetch them again, and a null
        // trackTitleView lets refreshPlaybackState reapply the now-playing text.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressWhenReady.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels an outstanding track-info task and drops the pending item and service reference
        // before the activity goes away.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Brings title, time text and play/pause buttons in line with the service, but only while the
     * service holds a playlist matching this one. A position of -1 shows as "0:00"; while playing
     * it schedules progressUpdater one second later on the time view.
     */
    private void refreshPlaybackState()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is reapplied only when the view reference was dropped by onStop or
                // playTrack.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // Each call posts another updater; the updater re-posts itself only while the
                // service plays.
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            boolean running = audioService.isPlaying();
            updatePlayPauseButtons(running);
        }
    }

    /**
     * Looks the time view up on first use and skips silently if the layout has none.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and the Stopped
     * handling see the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Shows exactly one of play and pause when both exist. running is forced to false when the
     * service is on another playlist, so playback elsewhere shows the play button here.
     */
    private void updatePlayPauseButtons(boolean running)
    {
        running = running && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (running)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (running)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // true when the html differs from the last one reported as invalid
    private boolean isNewTrackInfoHtml(String html)
    {
        // For example, with lastBadHtml null any non-null URI counts as new, and a null URI never
        // does.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Turns fetched stats into the info dialog's text. Pending state is cleared at once on the
     * calling thread; the field updates and showDialog are posted to handler so they run on the
     * main thread.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats info)
    {
        pendingTask = null;
        pendingTrackItem = null;

        // Removes the wait dialog before the info dialog is shown.
        if (handler != null) handler.post(new Runnable()
        {
            public void run()
            {
                removeDialog(DLG_WAIT_TRACK_INFO);

                String shoutcast;
                // A null info or the object returned by ListenerStats.empty(), compared by
                // reference, yields only the item title and an empty stats block, which hides that
                // section.
                if (info != null && info != ListenerStats.empty())
                {
                    String lineSeparator = System.getProperty("line.separator");

                    // With a song title the dialog title becomes the item title, an empty line,
                    // then the song title; otherwise just the item title.
                    if (info.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                    else
                        trackInfoTitle = item.title;

                    // Five lines: online or offline status (non-zero info.online means online),
                    // current and unique listeners, peak, maximum and bitrate, each formatted
                    // through a string resource.
                    shoutcast = "" +
                        getString(info.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSeparator +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                        getString(R.string.metadata_bitrate, info.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                    shoutcast = "";
                }

                trackInfoShoutcast = shoutcast;
                // Artist, album and year are blanked, so onPrepareDialog hides those sections for
                // these results.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;

                // Every new result opens scrolled to the top.
                trackInfoScrollY = 0;

                showingTrackInfo = true;

                showDialog(DLG_SHOW_TRACK_INFO);

                // The label records whether the item's URI differs from lastBadHtml.
                Analytics.logEvent(getActivityTypeForAnalytics(),
                    "Show Track Info",
                    isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    /**
     * Static bridges giving other classes in this package access to the private track-info state;
     * the reset and clear helpers return the value they just stored, 0 or null.
     */
    static void showTrackInfo(Radio249854 radio, AudioItem item, ListenerStats info)
    {
        radio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Radio249854 radio)
    {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio249854 radio)
    {
        radio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearPendingTask(Radio249854 radio)
    {
        radio.pendingTask = null;
        return null;
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's current playlist, which
     * may be the same object or another one, stores its name as PLAYLIST_MODE, and shows the toast
     * if a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        // The service's playlist is changed even when it belongs to another screen.
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null)
            currentPlaylist.shuffleMode = mode;

        // commit writes synchronously; the enum constant's name is what is stored.
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Same pattern as setShuffleMode, except the service is told through setRepeatMode rather than
     * by editing its playlist directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one already showing instead
     * of queueing a second toast.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Polls the service once a second while it plays. It posts itself on the seek bar when
     * present, otherwise on the time view, and stops re-posting as soon as isPlaying is false; a
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Runs once bindService succeeds: takes the service from the binder, syncs the controls,
     * starts the blink if the service is paused on this playlist, then reconciles playlists. An
     * empty service gets ours; a matching one replaces ours so both share one object. Finally any
     * pending auto-play starts, autoPlayTrack taking precedence over autoPlayPending's track 0.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The audioService null checks below cover a null coming back from serviceRef.get().
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackState();

            // blink the time while the service is paused on this playlist
            if (audioService != null &&
                isPlayingThisPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) blinkTimer.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Service has no playlist or an empty one: hand ours over with auto-play disabled.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // the service already holds this list, so use its instance
                    boolean sameList = playlist.matches(servicePlaylist);
                    if (sameList)
                    {
                        // Adopting the service's instance means index and mode changes made by
                        // either side act on the same object, and the adapter is pointed at it
                        // too.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play runs here only when both playlist and service exist; otherwise
                // refreshList picks it up later.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last value.
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * When bound, points the cache at the shared "audio_cache.dat" file and merges this screen's
     * own cache file into it.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio249854_cache.dat");
        }

        // pendingInfoRequest is dropped together with the connection.
        public void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;

            pendingInfoRequest = null;
        }
    };

    /**
     * Shows refresh progress on the menu item or, when the menu does not exist yet, records the
     * request in progressWhenReady for onCreateOptionsMenu to replay.
     */
    private void updateRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The object passed through setCurrentPlaylist is built without withResources and carries
     * folder, id and modes; the tracks are named by resource ids in the intent. The answer is a
     * PLAYLIST_EXPANDED or ERROR broadcast, and the refresh progress starts now.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.syrania.operamusicradio.Radio249854.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio249854_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio249854/radio_playlist_889780_740234_249854";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        Playlist source = expander.build();

        Radio249854_PlaylistManager.setCurrentPlaylist(source);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio249854_track_files);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio249854_track_titles);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio249854_track_descriptions);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio249854_track_types);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249854_playlist.json");
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        updateRefreshAction();
    }

    /**
     * Asks the manager to read Radio249854_playlist.json, passing maxAge as the maximum age in
     * milliseconds; it answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.syrania.operamusicradio.Radio249854.PlaylistManager.action.LOAD",
            null, this, Radio249854_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249854_playlist.json");
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist itself goes through the manager's static
     * setCurrentPlaylist, so that call must come before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.syrania.operamusicradio.Radio249854.PlaylistManager.action.SAVE",
            null, this, Radio249854_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249854_playlist.json");
        Radio249854_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when the layout manager reports -1, as with an empty
     * list), plus the playlist's playback state name and current index, in this activity's private
     * preferences.
     */
    private void savePlaylistPosition()
    {
        // save position in playlist (using first completely visible row)
        if (layoutManager != null)
        {
            int topRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topRow == -1)
                topRow = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", topRow);

                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Shuffle mode for newly built and loaded playlists; playMode starts as SEQUENTIAL, which is
     * what callers receive.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode playMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playMode == null)
        {
            if (playlist != null)
                playMode = playlist.shuffleMode;
            else if (audioService != null)
                playMode = audioService.getShuffleMode();
            else
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playMode;
    }

    /**
     * Holds the PLAYLIST_MODE and REPEAT_MODE values written by setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getPlaylistPrefs()
    {
        return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", 0/*MODE_PRIVATE*/);
    }

    /**
     * True when the service is known and its playlist matches the local one; used to ignore
     * service broadcasts and controls that concern another playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    // hands the new playlist to the service, keeping the current track where possible
    private void showPlaylistAndIndex(Playlist newPlaylist)
    {
        // Callers pass the field itself after replacing it, so isEqualTo compares the service's
        // playlist with the new one. If the service already holds it, only the playback state is
        // copied before handing it over. Otherwise a service playlist that does not match the new
        // one is left alone and nothing is handed over, while a matching one passes its current
        // track on.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the current item is looked up in the new list by
                    // item, then by URI; if it sits at row 2 there, index becomes 2. No current
                    // item gives -1, which isValidIndex rejects.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // A null service playlist skips the reconciliation and the new playlist is handed over
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * 50 marks the return from the system write-settings screen; 1 to 3 serve both as permission
     * request codes and as the ringtone type kept in pendingPermissionType.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Before API level M no special permission is needed, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Handles the return from the write-settings screen: with the permission now granted and a
     * request pending, the flow continues with the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                        requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code equals the permission type, so each case maps straight to a RingtoneManager
     * type for the remembered track. Pending values are reset after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second step of the ringtone flow. Without storage permission it either explains first
     * through a confirm dialog or asks straight away, using the type as request code, and the
     * answer arrives in onRequestPermissionsResult. With permission already granted it sets the
     * sound at once and clears the pending values.
     */
    private void requestStoragePermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio249854.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            // Permission has already been granted; try again
            switch (type)
            {
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when system settings cannot be written: a confirm dialog whose OK opens the
     * system write-settings screen for this package; its return is handled in onActivityResult
     * under REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.syrania.operamusicradio"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE reports no phone.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Installs or updates the adapter, restores the saved scroll row, then consumes any pending
     * auto-play. Auto-play starts only when the service is stopped, or paused on a different
     * playlist; a service paused on this same list stays paused. Either way the request is cleared
     * once the playlist and service are both present.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once with this activity as click and context listener; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_radio249854));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // restore position in playlist
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is the row savePlaylistPosition wrote; 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameAudioServiceList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !sameAudioServiceList)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean sameAudioServiceList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !sameAudioServiceList)
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live item and,
     * for ringtones, a phone-capable device; each failure shows a toast naming the problem. When
     * all pass, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsRingtone(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem sourceAudioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (sourceAudioItem != null)
                {
                    if (sourceAudioItem.type.isLive())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM",
                            sourceAudioItem);
                        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE",
                            type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                    show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        int typeStringId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeStringId);
    }

    /**
     * Builds share text. A titled item gives the title with an optional parenthesised album,
     * artist and year joined by ", ", plus the URI when shareable; title "Aria", album "Live",
     * year "1999" and no artist give "Aria (Live, 1999)". An untitled item gives its URI and a
     * null item an empty string; the result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem trackItem)
    {
        String title = "";
        if (trackItem != null)
        {
            title = trackItem.title;
            if (title != null && title.length() > 0)
            {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                        {
                            title += ", " + artist;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (trackItem.isShareable())
                {
                    String link = trackItem.uri;

                    if (title.length() > 0)
                        title += " ";

                    title += link;
                }
            }
            else
            {
                title = "";
                String file = trackItem.uri;
                if (file != null && file.length() > 0)
                {
                    title = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Ids for showDialog; the activity caches each dialog until removeDialog is called for that
     * id.
     */
    private static final int DLG_SHOW_TRACK_INFO = 2;
    private static final int DLG_WAIT_TRACK_INFO = 3;

    private boolean audioCacheBound;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The same listener handles OK and Cancel and switches on which; back or an outside tap goes
     * to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Each tick flips the time view between visible and invisible. It is started when the service
     * is paused on this playlist and stopped, with the view forced visible, on Preparing, Stopped
     * and Playing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Menu items carry the action in their group id and the list position in their item id, which
     * onContextItemSelected decodes. Track info is offered only for a non-null item, and the
     * ringtone entry also needs a phone-capable device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null)
            {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneCapable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes group id as action and item id as list position. Sound-setting groups start the
     * permission chain, share builds text, groups 11 to 19 drive the cache and playback, and
     * unknown groups or a -1 position go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case 6:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        trackItem.type.isLive();
                        // pendingTrackItem must be set before showDialog, because onPrepareDialog
                        // of the wait dialog reads it to start the fetch.
                        pendingTrackItem = trackItem;
                        showDialog(DLG_WAIT_TRACK_INFO);
                    }
                }
                break;
            case 1:
                if (ringtoneMenuEnabled)
                {
                    // When system settings cannot be written, the write-settings step comes first;
                    // onActivityResult then continues with the storage permission.
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                }
                break;
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                }
                break;
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, position);
                }
                break;
            case 4:
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            String shareText = describeTrack(trackItem);
                            // Falls back to the station name when describeTrack yields nothing.
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to,
                                    StationNames.getName(this, accentColor));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            // Download then play: the service PLAY request is wrapped in a PendingIntent and
            // handed to the cache download as its autoplay intent.
            case 11:
                // download the track and play it when ready
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive())
                    {
                        // Fresh request codes keep each PendingIntent distinct; with flags 0 a
                        // repeated code for an equal intent would give back the existing
                        // PendingIntent with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;

                        Intent playIntent = new Intent("com.syrania.operamusicradio.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio249854_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", title);

                        // The play intent also carries a PendingIntent for the manager's load of
                        // the saved playlist file, with its own request code.
                        Intent loadIntent = Radio249854_PlaylistManager.createLoadIntent(this, "Radio249854_playlist.json");
                        playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service gets the request directly; otherwise the same data
                        // goes by intent to AudioCacheService.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(trackItem.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }

                        String category = getActivityTypeForAnalytics();
                        String eventName = analyticsEventName();
                        String action = "Play";
                        String label = "Radio249854";
                        Analytics.trackEvent(category, action, label);
                    }
                }
                break;
            case 12:
                // download the track only
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive())
                    {
                        // Returning true here has the same effect as the break below.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(trackItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", trackItem.uri);
                        downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                        audioCacheService.cancelDownload(trackItem.uri);
                }
                break;
            case 14:
            // Both groups play the row and log a Play event, as a tap does.
            case 15:
                {
                    playTrack(position);

                    String category = getActivityTypeForAnalytics();
                    String eventName = analyticsEventName();
                    String action = "Play";
                    String label = "Radio249854";
                    Analytics.trackEvent(category, action, label);
                }
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds.
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // Resetting the current track also resets the service's playback; any row gets
                    // its cached progress set to 0 when the cache service is bound. The list is
                    // redrawn only when something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // delete the cached copy
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(trackItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", trackItem.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes such as -1 are ignored.
        if (index < 0)
            return;

        playTrack(index);

        String category = getActivityTypeForAnalytics();
        String eventName = analyticsEventName();
        String action = "Play";
        String label = "Radio249854";
        Analytics.trackEvent(category, action, label);
    }

    /**
     * Makes index the local current track, then, if the adapter has an item there and the service
     * is known, hands the playlist to the service with auto-play off and sends a PLAY request for
     * that index. Without a service reference nothing is sent.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the title view makes the next refreshPlaybackState reapply the now-playing
            // text.
            trackTitleView = null;
            // If the reference outlived the binding, the play intent is reused to bind again;
            // otherwise the controls are refreshed now.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent,
                    audioServiceConnection,
                    BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Dispatches control-bar clicks by view id. Prev and next go through the service when it plays
     * this playlist and otherwise only move the local cursor and redraw the list. Shuffle toggles
     * between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    // Resumes at the playlist's current index, or 0 without a playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String category = getActivityTypeForAnalytics();
                    String eventName = analyticsEventName();
                    String action = "Play";
                    String label = "Radio249854";
                    Analytics.trackEvent(category, action, label);
                }
            }

            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                        show();
                }
            }

            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                        show();
                }
            }

            else if (id == R.id.indicator_shuffle)
            {
                boolean shuffleMode = (playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL;
                if (shuffleMode)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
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
    }

    /**
     * Builds a dialog the first time its id is shown; content is filled in onPrepareDialog.
     * trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its views.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DLG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });

                return builder.create();
            case DLG_WAIT_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait dialog cancels the fetch task and removes the dialog so it
                // is rebuilt next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);

                            pendingTask = null;
                            pendingTrackItem = null;

                            removeDialog(DLG_WAIT_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs before every show. For the info dialog it fills each section and hides heading, divider
     * and text for any empty field; for the wait dialog it starts the fetch that matches the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DLG_SHOW_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or null title shows the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posting delays the scroll until after layout, when the content
                                // height is known.
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DLG_WAIT_TRACK_INFO:
                // Live items use StreamInfoTask unless their URI equals lastBadHtml, in which case
                // the dialog opens at once with empty stats. Other items use AssetInfoTask for
                // bundled assets and RemoteInfoTask otherwise. Each task is stored in pendingTask
                // so the dialog's cancel and onDestroy can cancel it.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null)
                {
                    if (trackItem.type.isLive())
                    {
                        boolean refreshTrackInfo = isNewTrackInfoHtml(trackItem.uri);
                        if (refreshTrackInfo)
                        {
                            this.pendingTrackItem = trackItem;

                            Radio249854Closure15 callback = new Radio249854Closure15(this, trackItem);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[] {trackItem.uri});
                        }
                        else
                        {
                            showTrackInfo(trackItem, ListenerStats.empty());
                        }
                    }
                    else
                    {
                        this.pendingTrackItem = trackItem;

                        Radio249854Closure16 callback = new Radio249854Closure16(this, trackItem);

                        if (trackItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;

                            try
                            {
                                String trackUri = trackItem.uri;

                                // Asset paths are relative to the playlist folder: folder
                                // "Radio249854/x" and URI "a.mp3" give "Radio249854/x/a.mp3"; a
                                // null or empty folder leaves the URI unchanged.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                    trackUri = folder + "/" + trackUri;

                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(trackUri)});
                            }
                            catch (IOException ex)
                            {
                                // If the asset cannot be opened the pending state is cleared and
                                // Radio249854Closure17 is posted with the item.
                                ex.printStackTrace();

                                final Handler handler = this.handler;

                                pendingTask = null;
                                pendingTrackItem = null;

                                if (handler != null) handler.post(new Radio249854Closure17(this, trackItem));
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[] {trackItem.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item, Radio249854Closure18 is posted and the failure is
                    // logged.
                    final Handler handler = this.handler;
                    if (handler != null) handler.post(new Radio249854Closure18(this));

                    Analytics.logEvent(getActivityTypeForAnalytics(),
                        "Show Track Info",
                        "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items according to the
     * flags, and replays a refresh progress requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                updateRefreshAction();
        }
        else
        {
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
     * Share text prefers the service's now-playing text (unless it is the no_track placeholder)
     * plus the shareable URI, then a description of the local current track, then the station
     * name. Shuffle items set handled to false so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, text);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem trackItem = playlist.getCurrentItem();
                    shareText = describeTrack(trackItem);
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                        StationNames.getName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                break;
            case R.id.refresh:
                // Saving the row first lets refreshList restore it once the expanded playlist
                // arrives.
                savePlaylistPosition();
                expandPlaylist();

                // ANALYTICS
                {
                    String category = getActivityTypeForAnalytics();
                    String eventName = analyticsEventName();
                    String action = "Refresh";
                    String label = "Radio249854";
                    Analytics.trackEvent(category, action, label);

                    action = "Refresh";
                    String detail = null;
                    Analytics.logEvent(category, action, detail);
                }

                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, null);
                }
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, null);
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
        }

        if (handled) return true;

        return super.onOptionsItemSelected(item) ?
            true : false;
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.syrania.operamusicradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results. Loaded and expanded playlists replace the local one with repeat OFF
     * and the current shuffle mode, pass the current track over through showPlaylistAndIndex and
     * redraw the list; only a loaded one is saved again. NOT_LOADED falls back to expansion, and
     * expansion results or expansion errors stop the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.syrania.operamusicradio.Radio249854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before playlist is replaced, so it asks whether the service had no
                // playlist or one matching the old local list.
                final boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio249854_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    showPlaylistAndIndex(playlist);

                    refreshList();

                    savePlaylist();

                    // In that case the new list is handed over even if showPlaylistAndIndex
                    // returned early.
                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackState();

                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }

            else if ("com.syrania.operamusicradio.Radio249854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable stored file: rebuild from the resource arrays.
                expandPlaylist();
            }

            else if ("com.syrania.operamusicradio.Radio249854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio249854_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    showPlaylistAndIndex(playlist);

                    refreshList();

                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }

            else if ("com.syrania.operamusicradio.Radio249854.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.syrania.operamusicradio.Radio249854.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf needs the extra to be an exact PlaylistStatus constant name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Removes the progress view and forgets any deferred progress request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        progressWhenReady = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that reconciles cache records for each playlist row with the files on
     * storage and with what the service is playing, returning whether anything changed. The
     * activity field must be set before execute, since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio249854 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean updated = false;

            Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCacheService != null)
            {
                // Cached files are only looked for when isStorageAvailable is true; otherwise each
                // marked row is unmarked and each downloaded row reset to NONE.
                boolean hasWifi = NetworkState.isStorageAvailable();
                boolean hasInternet = NetworkState.isOnline();

                if (activity.audioService != null)
                {
                    boolean samePlaylistAsService = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the service is on another playlist, the current-track checks below
                    // compare against AudioItem.empty().
                    AudioItem currentTrackItem = samePlaylistAsService ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // The loop stops early when the task is cancelled.
                    for (int position = 0; position < n && !isCancelled(); ++position)
                    {
                        AudioItem trackItem = activity.playlist.getItem(position);
                        if (trackItem == null)
                            continue;

                        String trackUri = trackItem.uri;
                        boolean sameTrackAsService = trackItem.isSameAs(currentTrackItem);

                        if (activity.audioCacheService.isReady(trackUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                            // A marked row whose file is gone is unmarked; a downloaded row with
                            // its file present is marked, otherwise reset to NONE.
                            if (cacheItem.marked)
                            {
                                // get status from external storage
                                String trackFile = cacheItem.fileName;
                                boolean cachedExists = hasWifi &&
                                    activity.audioCacheService != null &&
                                    trackFile != null && trackFile.length() > 0 &&
                                    new File(activity.audioCacheService.getCachePath(trackFile)).exists();

                                // if not found, reset status
                                if (!cachedExists)
                                {
                                    activity.audioCacheService.setMarked(trackUri,
                                        false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                String trackFile = cacheItem.fileName;
                                boolean cachedExists = hasWifi &&
                                    activity.audioCacheService != null &&
                                    trackFile != null && trackFile.length() > 0 &&
                                    new File(activity.audioCacheService.getCachePath(trackFile)).exists();
                                if (cachedExists)
                                {
                                    // retain select status
                                    activity.audioCacheService.setMarked(trackUri, true);
                                }
                                else
                                {
                                    // reset status
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;

                            // resume queued items if internet
                            if (hasInternet && status == CacheItem.CacheState.QUEUED)
                            {
                                // With internet, a QUEUED row that is downloadable and not live is
                                // sent to download again.
                                if (trackItem.isDownloadable() && !trackItem.type.isLive())
                                {
                                    activity.audioCacheService.download(trackItem.uri);
                                }
                            }

                            // cancel playing items only if not this playlist or not the current song
                            else if (status == CacheItem.CacheState.PLAYING ||
                                status == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING row is set to STOPPED unless it is the
                                // service's current track on this playlist.
                                if (!samePlaylistAsService ||
                                    !sameTrackAsService)
                                {
                                    activity.audioCacheService.setStatus(trackUri,
                                        CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The service's current row gets STREAMING, PLAYING or PAUSED from the
                        // service's state; any other state leaves it as is.
                        if (samePlaylistAsService && sameTrackAsService)
                        {
                            CacheItem.CacheState status = null;
                            AudioCacheService cacheService = null;

                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    status = CacheItem.CacheState.STREAMING;
                                    cacheService = activity.audioCacheService;
                                }
                                else
                                {
                                    status = CacheItem.CacheState.PLAYING;
                                    cacheService = activity.audioCacheService;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                status = CacheItem.CacheState.PAUSED;
                                cacheService = activity.audioCacheService;
                            }

                            if (status != null && cacheService != null)
                            {
                                cacheService.setStatus(trackItem.uri,
                                    status);
                                updated = true;
                            }
                        }
                    }
                }

                else
                {
                    // Without a service only the file checks run.
                    int n = activity.playlist.size();
                    for (int position = 0; position < n && !isCancelled(); ++position)
                    {
                        AudioItem trackItem = activity.playlist.getItem(position);
                        if (trackItem == null)
                            continue;

                        String trackUri = trackItem.uri;
                        if (activity.audioCacheService.isReady(trackUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                            if (cacheItem.marked)
                            {
                                // get status from external storage
                                String trackFile = cacheItem.fileName;
                                boolean cachedExists = hasWifi &&
                                    activity.audioCacheService != null &&
                                    trackFile != null &&
                                    trackFile.length() > 0 &&
                                new File(activity.audioCacheService.getCachePath(trackFile)).exists();

                                // if not found, reset status
                                if (!cachedExists)
                                {
                                    activity.audioCacheService.setMarked(trackUri,
                                        false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                String trackFile = cacheItem.fileName;
                                boolean cachedExists = hasWifi &&
                                    activity.audioCacheService != null &&
                                    trackFile != null &&
                                    trackFile.length() > 0 &&
                                new File(activity.audioCacheService.getCachePath(trackFile)).exists();
                                if (cachedExists)
                                {
                                    // retain select status
                                    activity.audioCacheService.setMarked(trackUri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(trackUri,
                                        CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // True when any record was changed.
            return new Boolean(updated);
        }

        /**
         * Redraws the list only for a pass that was not cancelled and changed something.
         */
        @Override
        protected void onPostExecute(Object o)
        {
            Boolean updatedAsBoolean = (Boolean)o;

            if (!isCancelled() && updatedAsBoolean)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Maps service broadcasts to the control bar; everything is ignored while the service plays a
     * playlist other than this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
                intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button and resets the time to "0:00".
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Only this branch looks the seek bar up.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    case Playing:
                        // refreshPlaybackState restarts progressUpdater.
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Paused keeps the last time on screen but blinking.
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates move the seek bar when it exists and update the time text in
                // both cases.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track string; while the service is stopped, other text
                // is replaced by an empty title unless no_track is already showing.
                String title = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);

                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        title = "";

                setTrackTitle(title);
            }

            else if ("com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.syrania.operamusicradio.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the track title.
                String errorMessage = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
