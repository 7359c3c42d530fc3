/*
 * Runs a radio screen: a list of audio items, play, pause, stop, previous and next controls, a
 * track-info dialog, sharing, and setting an item as ringtone, notification or alarm sound.
 * Playback runs in AudioService, which the activity binds in onStart and unbinds in onStop;
 * commands go to it as intents, and its state comes back as local broadcasts handled by
 * AudioServiceReceiver. The list is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by Radio249863_PlaylistManager, whose broadcasts swap in a new
 * Playlist and pass it to the service through syncServicePlaylist. The playlist field is the state
 * every path shares, and isPlaylistActive limits UI updates to times when the service plays a
 * matching list. Shuffle and repeat choices go to a named preferences file, while list scroll and
 * playback state go to the activity's own preferences.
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

/**
 * The activity is its own click, row-click and row-context listener, so all user input from the
 * controls and from PlaylistAdapter rows arrives in onClick, onItemClick, onCreateItemContextMenu
 * and onContextItemSelected.
 */
public class Radio249863 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Group ids for row context-menu entries. onCreateItemContextMenu adds each entry with one of
     * these groups and the row index as item id, and onContextItemSelected switches on the group
     * and reads the index back from getItemId.
     */
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Cases in the same group switch in onContextItemSelected, so their values must stay distinct
     * from 1, 2, 3, 4 and 6 used by the groups above, and from 14 and 15.
     */
    private static final int MENU_ITEM_CACHE_PLAY = 11;
    private static final int MENU_ITEM_CACHE_DOWNLOAD = 12;
    private static final int MENU_ITEM_CACHE_CANCEL = 13;
    private static final int MENU_ITEM_CACHE_PAUSE = 16;
    private static final int MENU_ITEM_CACHE_STOP = 17;
    private static final int MENU_ITEM_CACHE_RESTART = 18;
    private static final int MENU_ITEM_CACHE_DELETE = 19;

    /**
     * Name passed to Radio249863_PlaylistManager for loading, saving and expanding, and to its
     * load intent in the cache-play path. All of these must use the same name to reach the same
     * saved list.
     */
    private static final String PLAYLIST_FILENAME = "Radio249863_playlist.json";

    /**
     * Permission request codes. The same value is kept in permRequestCode while a request is
     * pending, and it later picks RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     * once permission is granted.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it, and it
     * lies outside the 1 to 3 range used for runtime permission requests.
     */
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Starts at -1 as an unset mark. onCreate fills it from StationNames.getDefaultId, and both
     * share paths pass it to StationNames.getName for the fallback text.
     */
    int accentColor = -1;
    /**
     * Pending sound request. The code and the playlist index stay at -1 when nothing is pending;
     * they survive the trip to the settings screen or the permission prompt and are reset to -1
     * once the request ends, whatever its outcome.
     */
    private int permRequestCode = -1;
    private int permRequestArg = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by playerConnection from the binder and cleared in onDestroy. Many paths check it for
     * null because taps and broadcasts can arrive before binding has completed.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB white with alpha 0xdf. currentColor tints the control icons and texts; activeColor
     * receives the toolbar theme's accent when applyToolbarColors can resolve the theme.
     */
    private int currentColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Row to play once both the list and the service are ready, taken from the AutoPlayTrack
     * extra; -1 means none. refreshAdapter or playerConnection consumes it, whichever finds both
     * ready.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    /**
     * These flags start false and gate the context-menu entries and the toolbar share action;
     * while a flag is false its entry is not added, and share is removed from the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    private TextView timeCurrentView;
    /**
     * Flipped on each blinkTimer tick so the time text alternates between visible and invisible
     * while paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Last text put in the title, kept even when no title view exists. It is saved across
     * recreation and compared with the no-track string when playback stops.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, that is, while a
     * configuration change is in progress.
     */
    private boolean configChanging;
    /**
     * Track-info dialog state. showTrackInfo fills the strings, onPrepareDialog displays them, and
     * onSaveInstanceState and onCreate carry them across recreation under matching keys.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means the progress dialog is pending; it is saved
     * so a recreated activity knows a fetch was under way and loads the playlist with a max age of
     * 0.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri that last gave bad stream info; isNewTrackHtml skips the stream lookup for it. Declared
     * volatile, so a write from any thread is seen by the UI-thread reads.
     */
    volatile String lastBadTrackHtml;
    private CacheSyncTask cacheTask;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the thread that owns the views.
     */
    private final Handler handler = new Handler();
    /**
     * True when the track arrays need expanding by the playlist manager. It decides whether
     * onRestart reloads, onStop saves, and whether the refresh action is offered.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built, and null when refresh was removed from it;
     * startRefreshProgress relies on this to defer the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh spinner was asked for before the menu existed, so
     * onCreateOptionsMenu can start it; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private CacheBindingTask cacheBinding;
    /**
     * serviceBinding marks a bind in flight and serviceBound a completed one; together they keep
     * onStart from binding a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Radio249863_activity_title));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into contentAdLayout after the base class's delayed load;
        // onCreate also loads it once at start.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Overrides the hook without calling super, so any base-class handling of the user leaving is
     * not run.
     */
    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If access is now granted and a request is pending,
        // it resumes at the storage-permission step with the saved code and index; otherwise the
        // pending request is dropped. Example: asking for a ringtone on row 4 leaves code 1 and
        // index 4, which are replayed here.
        if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.permRequestCode != -1 && this.permRequestArg != -1) {
                    setRingtoneOrRequestPermission(this.permRequestCode, this.permRequestArg);
                }
            } else {
                this.permRequestCode = -1;
                this.permRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Null views are ignored; each control is recognised by its view id.
        if (v != null) {
            int id = v.getId();
            // Play hands the activity's list to the service first, then sends the play action with
            // the list's current index, or 0 without a list, and player type 3, the type used
            // everywhere in this class.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio249863");
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service as intents rather than direct calls and are
                // dropped while the service is not yet bound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this same list, the service moves the track. Otherwise
                // only the local cursor moves and the rows redraw to show the new current item,
                // without starting playback; with no list a toast reports it.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; with no list the current mode comes from
                // getShuffleMode, so the first tap turns shuffle on.
                if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no list the cycle
                // starts from OFF, so the first tap always selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts connect this activity to the audio, ringtone and playlist-manager
        // services; onStart registers receivers on this manager and onStop removes them.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249863_activity_title);

        // Replaces the controls stub with the radio_controls layout. NO_ID leaves the inflated
        // root with the id from its own layout, and the stub is hidden when nothing was inflated.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached yet; updatePlayPauseButtons uses the same
        // lazy pattern.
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

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows have a fixed size, so content changes do not re-measure the list itself.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        // Records whether a track-info fetch was pending before recreation; that case and an open
        // track-info dialog both make the load below use a max age of 0.
        boolean gettingTrackInfo = false;
        boolean hasSavedInstanceState = savedInstanceState != null;
        // Restores what onSaveInstanceState wrote. Every key here must match the one used there,
        // including LastBad7Html and GettingTrackInfo; a missing scroll offset reads as 0.
        if (hasSavedInstanceState) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once, so the title is not blank until the service
            // reports again.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack picks a row to start once the list and the service are ready; the
            // default -1 means no autoplay.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;

        // When the playlist manager is idle, the activity picks the source itself: an expandable
        // list is requested from the saved file, while any other list is built at once from the
        // resource arrays and shown.
        if (!Radio249863_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio249863_track_types, R.array.Radio249863_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Max age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as
                // MAX_AGE_MILLISECS; while the track-info dialog is open or pending it is 0
                // instead.
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // Built in place from the file, title, description and type arrays, with shuffle
                // from getShuffleMode, repeat OFF and the class name as playlist id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio249863/radio_playlist_889780_740234_249863";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio249863_track_files, R.array.Radio249863_track_titles, R.array.Radio249863_track_descriptions, R.array.Radio249863_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.playlistId = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // Manager busy: only a fresh start recomputes expandability, since a recreated
            // activity restored it from the bundle. A running expansion shows the refresh spinner
            // now, or defers it until the menu exists.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio249863_track_types, R.array.Radio249863_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio249863_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the foreground colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the spinner while it is fetched;
        // onPrepareDialog fills both each time they are shown.
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing the dialog either by OK or by cancelling clears
                            // showingTrackInfo, so a recreated activity does not show it again.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the running fetch and removes dialog 3,
                        // so a later request builds it fresh; with no task running nothing
                        // happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        boolean result = true;

        // Share stays in the menu only while shareVisible is set, pinned to the toolbar with its
        // icon; otherwise it is removed.
        if (this.shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh stays only while needRefreshAction is set, and its item is then kept so the
        // spinner can replace it; a spinner requested before the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean modified = result;

        // The base class receives the inflater and the built menu to finish it.
        return super.onCreateOptionsMenu(inflater, menu, modified);
    }

    @Override
    protected void onDestroy() {
        // Cancels an in-flight fetch so it no longer reports into this activity, then drops the
        // service reference; unbinding itself happens in onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // processed false passes the item on to the base class. Shuffle entries do that even after
        // applying the mode; repeat entries do it only when there is no list.
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            }
            // Share text prefers what the service plays: its now-playing text unless it equals the
            // no-track string, then the item's uri when shareable. Example: text T and shareable
            // uri U give the listening_to string filled with T, then a space and U.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isShareable()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + item1.uri;
                        }
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        text = formatNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }
                // Sent as plain text through ACTION_SEND, so any app that accepts shared text can
                // receive it.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // Saves scroll and playback state first, then asks the manager to rebuild the
                // list; refreshPlaylist also starts the spinner.
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio249863");
                Analytics.logEvent("Radio", "Refresh", null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
                processed = false;
                break;
        }

        // Unhandled items go to the base class, and false is returned only when it declines them
        // too.
        if (!processed) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and playback state are written on every pause so refreshAdapter can
        // restore them later; the configuration-change flag is reset here.
        savePlaybackState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Fills the dialog from the trackInfo fields, but only while showingTrackInfo is
                // set and the view exists.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }
                    View header = this.trackInfoView.findViewById(R.id.artist_heading);
                    View separator = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stats and description) shows its heading,
                    // line and text only when its string is non-empty, and sets all three to GONE
                    // otherwise, so empty sections take no space.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = this.trackInfoView.findViewById(R.id.album_heading);
                    separator = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = this.trackInfoView.findViewById(R.id.year_heading);
                    separator = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = this.trackInfoView.findViewById(R.id.description_heading);
                    separator = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Posting the scroll lets it run after the new text is laid out;
                            // trackInfoScrollY comes from saved state, or is 0 for a newly fetched
                            // dialog.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Dialog 3 starts the fetch for trackInfoItem. Live items go to StreamInfoTask
                // unless their uri is the last bad one, in which case the dialog opens at once
                // with empty stats; other items go to RemoteInfoTask, or to AssetInfoTask for
                // bundled assets.
                AudioItem item = this.trackInfoItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewTrackHtml(item.uri)) {
                            this.trackInfoItem = item;
                            Radio249863Closure15 listener = new Radio249863Closure15(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        this.trackInfoItem = item;
                        Radio249863Closure16 listener = new Radio249863Closure16(this, item);
                        if (!item.isAsset()) {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            this.trackInfoTask = task;
                            try {
                                // Asset names are relative to the playlist folder. Example: uri
                                // a.mp3 with folder F opens F/a.mp3; with a null or empty folder
                                // it opens a.mp3.
                                String filename = item.uri;
                                String folder = this.playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // A missing asset clears the pending task and item before posting
                                // Radio249863Closure17 with the item.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio249863Closure17(this, item));
                                }
                            }
                        }
                    }
                } else {
                    // With no item, Radio249863Closure18 is posted and the failure logged.
                    if (this.handler != null) {
                        this.handler.post(new Radio249863Closure18(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Finishes a storage-permission request from setRingtoneOrRequestPermission: a grant sets
        // the pending row as the matching sound type, and a denial does nothing more. The pending
        // code and index are cleared at the end in every case, including codes handed to the base
        // class.
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.permRequestCode = -1;
        this.permRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from the stopped state with an expandable list: status EXPANDED triggers a new
        // expansion, SAVED a reload with a one-day max age, and any other status leaves the list
        // as it is.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio249863_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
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
        // Marks a configuration change in progress; onPause clears it again.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes the keys onCreate reads back. The scroll offset is taken from the dialog only
        // while it is showing; otherwise no offset is written and onCreate falls back to 0.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadTrackHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        this.playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds once per start cycle; the START action and player type 3 travel with the bind
        // intent, and BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.syrania.operamusicradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so registration stays paired with onStart.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Radio249863.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Radio249863.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.Radio249863.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio249863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio249863.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syrania.operamusicradio.Radio249863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syrania.operamusicradio.Radio249863.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Radio249863.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls if the service is already bound; otherwise playerConnection does
        // this when binding completes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable) {
            if (!Radio249863_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stops the cache sync so it does not report after the screen is hidden.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinds only a completed binding and resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next use looks them up again; a null title view also
        // makes updatePlaybackUi fetch the now-playing text again.
        this.trackTitleView = null;
        this.seekBar = null;

        // Removes the spinner and clears startProgressWhenReady.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch colour and leaves the controls background unchanged;
        // the foreground is applied either way, with -1 falling back to the theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(foregroundColor);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; a valid row starts playing and is counted as a Play
        // event.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio249863");
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int key) {
        // Builds the row menu only for a valid index, and every entry uses the row index as item
        // id. Track info needs the item itself; the ringtone entry also needs a phone radio as
        // reported by hasTelephony.
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(key)) {
                AudioItem item = this.playlist.getItem(key);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(MENU_GROUP_TRACK_INFO, key, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.ringtoneEnabled && hasTelephony()) {
                    menu.add(MENU_GROUP_SET_AS_RINGTONE, key, 0, R.string.audio_context_menu_ringtone);
                }

                if (this.notificationEnabled) {
                    menu.add(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, key, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmEnabled) {
                    menu.add(MENU_GROUP_SET_AS_ALARM_SOUND, key, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareEnabled) {
                    menu.add(MENU_GROUP_SHARE, key, 0, R.string.audio_context_menu_share);
                }

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int key = item.getItemId();
        // An item id of -1 carries no row index and goes straight to the base class.
        if (key != -1) {
            switch (item.getGroupId()) {
                // Track info stores the item and shows dialog 3; onPrepareDialog then starts the
                // fetch.
                case MENU_GROUP_TRACK_INFO: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(key);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            this.trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Sound groups first need write-settings access. Without it the user is sent to
                // the system screen and onActivityResult resumes the request; with it,
                // setRingtoneOrRequestPermission checks storage permission next.
                case MENU_GROUP_SET_AS_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequestPermission(REQUEST_PERMISSION_SET_RINGTONE, key);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, key);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SET_AS_NOTIFICATION_SOUND: {
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequestPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, key);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, key);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SET_AS_ALARM_SOUND: {
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequestPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, key);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, key);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SHARE: {
                    // Builds share text for the selected row, falling back to the station name; a
                    // missing item or list shows a toast, and the item still counts as handled.
                    if (this.shareEnabled) {
                        String text = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(key);
                            if (audioItem != null) {
                                text = formatNowPlaying(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        Intent intent = null;
                        if (text != null) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                case MENU_ITEM_CACHE_PLAY: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(key);
                        if (audioItem != null) {
                            // Cache play works only for downloadable, non-live items. A play
                            // intent for this row, with player type 3, the list id, the manager
                            // prefix and the title when present, is wrapped in a PendingIntent and
                            // handed to the download; a PendingIntent for the manager's load
                            // intent travels inside it.
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                int requestId = IdGenerator.next();
                                Playlist playlistRef = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.syrania.operamusicradio.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", key);
                                playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                                if (playlistRef != null) {
                                    playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", playlistRef.id);
                                }
                                playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio249863_PlaylistManager.actionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio249863_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                // Fresh request codes from IdGenerator keep these PendingIntents
                                // apart, since PendingIntent matching ignores extras and would
                                // otherwise return an older one carrying stale extras.
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                if (pendingIntent != null) {
                                    // Uses the bound cache service when present; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true carries the same
                                    // PendingIntent.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                                        intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio249863");
                                return true;
                            }
                        }
                    }
                    break;
                }
                case MENU_ITEM_CACHE_DOWNLOAD: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(key);
                        if (audioItem != null) {
                            // Download only, through the bound service or a DOWNLOAD intent with
                            // AUTOPLAY false; live and non-downloadable items fall through to the
                            // final return true.
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                    break;
                }
                case MENU_ITEM_CACHE_CANCEL: {
                    if (this.playlist != null) {
                        // Cancel needs the bound cache service; without it nothing is done and the
                        // item still counts as handled.
                        if (this.audioCacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(key);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Both items start playback of the selected track.
                case 14:
                case 15: {
                    playTrack(key);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio249863");
                    return true;
                }
                case MENU_ITEM_CACHE_PAUSE: {
                    // Pause and stop act only when the row is the current track of the list the
                    // service plays, and turn autoplay off first; in every other case the item
                    // still counts as handled.
                    if (this.audioService != null && this.playlist != null) {
                        boolean currentTrack = this.playlist.matches(audioService.getPlaylist());
                        boolean isPlayingTrack = currentTrack && this.playlist.isCurrentIndex(key);
                        if (isPlayingTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case MENU_ITEM_CACHE_STOP: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean currentTrack = this.playlist.matches(audioService.getPlaylist());
                        boolean isPlayingTrack = currentTrack && this.playlist.isCurrentIndex(key);
                        if (isPlayingTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case MENU_ITEM_CACHE_RESTART: {
                    // Restart rewinds the row's cached progress to 0, and for the track being
                    // played also resets playback. Rows redraw whenever something changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean currentTrack = this.playlist.matches(audioService.getPlaylist());
                        boolean isPlayingTrack = currentTrack && this.playlist.isCurrentIndex(key);
                        boolean cacheChange = false;
                        if (isPlayingTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(key), 0);
                            }
                            cacheChange = true;
                        } else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(key), 0);
                                cacheChange = true;
                            }
                        }
                        if (cacheChange) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case MENU_ITEM_CACHE_DELETE: {
                    // Delete goes to the bound cache service, or as a DELETE intent when it is not
                    // bound.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(key);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups go to the base class; every group handled above ends by
                    // returning true.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Called with a fetch result. Pending state is cleared at once, then on the main thread
        // the spinner is removed and dialog 2 is shown. Artist, album and year are set to empty
        // strings, so those sections stay hidden in dialogs built here.
        this.trackInfoItem = null;
        this.trackInfoTask = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String statsText = "";
                    // Stats equal by reference to ListenerStats.empty() count as absent, leaving
                    // the plain title and an empty stats section.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String description = stats.getSongTitle();
                        // A non-empty song title from the stream is added below the item title
                        // after two line separators.
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // An online value of 0 reads as offline, any other value as online.
                        String statusString = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        statsText =
                            statusString + lineSeparator +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = statsText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether the uri differed from the last bad one.
                    Analytics.logEvent("Radio", "Show Track Info", isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Static bridges let other classes that hold this activity deliver a result or reset its
     * track-info state without touching the private members; each reset returns the value it
     * stored.
     */
    static void showTrackInfo(Radio249863 radio, AudioItem item, ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }

    static int resetTrackInfoScroll(Radio249863 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio249863 radio) {
        radio.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearPendingTask(Radio249863 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Applies the mode to the local list and to the service's list, which may be different
        // objects, then stores the enum name under PLAYLIST_MODE with a synchronous commit. A null
        // or empty toast text shows nothing.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        SharedPreferences.Editor editor = null;
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Same pattern for repeat: the service gets it through setRepeatMode, the local list
        // directly, and REPEAT_MODE stores the enum name.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        SharedPreferences.Editor editor = null;
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void applyToolbarColors(int foregroundColor) {
        // -1 means take the text colour of the toolbar theme; if the theme attribute is missing,
        // currentColor keeps its previous value. activeColor then takes the theme's accent, with
        // currentColor as its fallback.
        if (foregroundColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarThemeRes));
                this.currentColor = foregroundColor;
            }
        } else {
            this.currentColor = foregroundColor;
        }
        this.activeColor = this.currentColor;
        int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            this.activeColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, toolbarThemeRes), this.currentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN makes only the icon shape take the colour; play, pause and stop are tinted,
            // and the title and time texts are coloured the same.
            imageView.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument;
        // back presses and outside taps go to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setRingtoneOrRequestPermission(final int code, final int key) {
        // Second step of a sound request: stores code and index, then needs
        // WRITE_EXTERNAL_STORAGE. If granted, the sound is set at once and the pending state
        // cleared. If not, a rationale dialog comes first when the platform asks for one, else the
        // system prompt; the answer arrives in onRequestPermissionsResult.
        this.permRequestCode = code;
        this.permRequestArg = key;
        boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio249863.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permRequestCode);
                                break;
                            // Any answer other than OK drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                permRequestCode = -1;
                                permRequestArg = -1;
                                break;
                            default:
                                permRequestCode = -1;
                                permRequestArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permRequestCode = -1;
                        permRequestArg = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), dialogClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            switch (code) {
                case REQUEST_PERMISSION_SET_RINGTONE: {
                    this.setAsSound(key, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND: {
                    this.setAsSound(key, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_PERMISSION_SET_ALARM_SOUND: {
                    this.setAsSound(key, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            this.permRequestCode = -1;
            this.permRequestArg = -1;
        }
    }

    private void requestWriteSettingsPermission(final int code, final int key) {
        // Explains the need and, on OK, opens the system write-settings screen for this package;
        // the result returns to onActivityResult under REQUEST_ACTION_MANAGE_WRITE_SETTINGS.
        // Cancel or dismissal clears the pending request.
        this.permRequestCode = code;
        this.permRequestArg = key;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.syrania.operamusicradio"));
                        startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permRequestCode = -1;
                        permRequestArg = -1;
                        break;
                    default:
                        permRequestCode = -1;
                        permRequestArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permRequestCode = -1;
                permRequestArg = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
    }

    private void showToast(String text) {
        // One Toast is reused, so a quick series of mode changes replaces the text rather than
        // queueing several toasts; empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private boolean isNewTrackHtml(String uri) {
        // True for any non-null uri other than the one that last gave bad stream info; null is
        // never new.
        boolean result = uri != null && !uri.equals(this.lastBadTrackHtml);
        return result;
    }

    private String formatNowPlaying(AudioItem item) {
        // Builds title (artist, album, year) from the present parts, adds a space and the uri when
        // shareable, and wraps the result in the listening_to string. Example: title T, artist A,
        // year Y gives T (A, Y); title T alone gives T. Without a title the uri is used; with
        // neither, or a null item, the string gets an empty argument.
        String result = "";
        if (item != null) {
            String fileTitle = item.title;
            if (fileTitle != null && fileTitle.length() > 0) {
                String fileArtist = item.artist;
                String fileAlbum = item.album;
                String fileYear = item.year;
                boolean hasArtist = fileArtist != null && fileArtist.length() > 0;
                boolean hasAlbum = fileAlbum != null && fileAlbum.length() > 0;
                boolean hasYear = fileYear != null && fileYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    fileTitle += " (";
                    if (hasArtist) {
                        fileTitle += fileArtist;
                        if (hasAlbum) {
                            fileTitle += ", " + fileAlbum;
                        }
                        if (hasYear) {
                            fileTitle += ", " + fileYear;
                        }
                    } else if (hasAlbum) {
                        fileTitle += fileAlbum;
                        if (hasYear) {
                            fileTitle += ", " + fileYear;
                        }
                    } else {
                        if (hasYear) {
                            fileTitle += fileYear;
                        }
                    }
                    fileTitle += ")";
                }
                if (item.isShareable()) {
                    if (fileTitle.length() > 0) {
                        fileTitle += " ";
                    }
                    fileTitle += item.uri;
                }
                result = fileTitle;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    private void setAsSound(int key, int soundType) {
        // Checks in order: mounted external storage, a list, a valid index, a non-live item, and a
        // phone radio for ringtones only; each failure shows its own toast. On success
        // SetRingtoneService gets the item, the list folder and the RingtoneManager type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(key)) {
                    item = this.playlist.getItem(key);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int audioType) {
        // Maps the three RingtoneManager types to display names for the error toasts; any other
        // value throws IllegalArgumentException.
        int nameResId = 0;
        switch (audioType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + audioType);
        }
        return getString(nameResId);
    }

    private void setCurrentTimeText(String text) {
        // Looks the time view up lazily and does nothing when the layout has none.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void playTrack(int trackIndex) {
        // Moves the local cursor, then needs both a row item from the adapter and a bound service;
        // without either, nothing plays. Autoplay is turned off and the play action carries the
        // index.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next updatePlaybackUi fetch the service's
            // now-playing text again.
            this.trackTitleView = null;

            // If the service is not bound yet, binding with the play intent lets playerConnection
            // refresh the UI later; otherwise the UI is refreshed now.
            if (!serviceBound) {
                this.serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // Remembers the text in statusText even when no title view exists yet, so it can be saved
        // and shown after recreation.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private static String getEventName() {
        // Lowercases the type name and appends _event.
        return ("Radio".toLowerCase() + "_event");
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Returns SEQUENTIAL, the mode given to newly built or reloaded lists and used by the
        // shuffle toggle when no list exists.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private boolean isPlaylistActive() {
        // True only when the service is bound and plays a list that matches this activity's; UI
        // updates, broadcasts and previous/next routing all depend on it.
        boolean result = this.audioService != null &&
                this.playlist != null &&
                this.playlist.matches(this.audioService.getPlaylist());
        return result;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; otherwise any phone type other
        // than PHONE_TYPE_NONE counts.
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this activity's list, and play shows in every other case,
        // so the two are never visible together.
        boolean buttonItemsActive = playing && isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (buttonItemsActive) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (buttonItemsActive) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android M (API 23) there is no runtime grant for system settings, so it reports
        // true.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void startRefreshProgress() {
        // With the refresh item present the spinner view is set now and nothing is deferred;
        // otherwise startProgressWhenReady asks onCreateOptionsMenu to start it.
        boolean started = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            started = false;
        }
        this.startProgressWhenReady = started;
    }

    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    private void loadPlaylist(long ageMillis) {
        // Asks the manager to load the saved list; the reply comes as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent intent =
                new Intent("com.syrania.operamusicradio.Radio249863.PlaylistManager.action.LOAD",
                        null, Radio249863.this, Radio249863_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent =
                new Intent("com.syrania.operamusicradio.Radio249863.PlaylistManager.action.SAVE",
                        null, Radio249863.this, Radio249863_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list is handed over through the manager's static slot before the service starts,
        // since the intent carries only the file name.
        Radio249863_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void refreshPlaylist() {
        // Asks the manager to rebuild the list from the resource arrays and save it afterwards.
        // The template set here carries folder, modes and id, the arrays travel as resource ids,
        // and the result returns as PLAYLIST_EXPANDED.
        Intent intent =
                new Intent("com.syrania.operamusicradio.Radio249863.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Radio249863_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio249863/radio_playlist_889780_740234_249863";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = getClass().getName();
        Radio249863_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249863_track_files);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249863_track_titles);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249863_track_descriptions);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249863_track_types);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void refreshAdapter() {
        // Creates the adapter on first use and later only swaps its list, then scrolls to the
        // first row saved by savePlaybackState, 0 when nothing was saved.
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio249863));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Autoplay runs only with a bound service that is stopped, or paused on another list,
            // so a list already playing is not restarted. A requested index is consumed either
            // way; autoPlayFirst plays row 0. With neither set, the method returns before clearing
            // autoPlayFirst.
            if (this.playlist != null) {
                if (this.audioService != null) {
                    if (this.autoPlayTrack >= 0) {
                        boolean isActive = this.playlist.matches(this.audioService.getPlaylist());
                        if (this.audioService.isStopped() || (this.audioService.isPaused() && !isActive)) {
                            playTrack(this.autoPlayTrack);
                        }
                        this.autoPlayTrack = -1;
                    } else if (this.autoPlayFirst) {
                        boolean isActive = this.playlist.matches(this.audioService.getPlaylist());
                        if (this.audioService.isStopped() || (this.audioService.isPaused() && !isActive)) {
                            playTrack(0);
                        }
                    } else {
                        return;
                    }
                    this.autoPlayFirst = false;
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track if it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a list other than the current one, the track carries over
                // only if that list matches the new one; otherwise the method returns and the
                // service keeps its list. Example: the service's index is -1 while it plays item
                // X, and X sits at row 3 of the new list, so row 3 becomes current.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = newPlaylist.indexOf(audioItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list inherits the service's playback state whenever the service already
                // had a list.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // The service then switches to the new list with player type 3.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat live in this named file, separate from the activity's own
        // getPreferences file used for scroll and playback state.
        return getSharedPreferences("com.syrania.operamusicradio" + ".AudioActivity", MODE_PRIVATE);
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is, plus the list's playback
            // state name and current index, with a synchronous commit.
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = null;
            if (preferences != null) {
                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Ticks once per second while the service plays: it shows the position on the seek bar when
     * one exists and always in the time text, with -1 shown as 0:00. It reposts itself only while
     * playing, so pausing ends the loop.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int pos = audioService.getPosition();
                            if (pos != -1) {
                                seekBar.setProgress(pos);
                                setCurrentTimeText(TimeFormatter.format(pos));
                            } else {
                                seekBar.setProgress(pos);
                                setCurrentTimeText("0:00");
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        } else {
                            int pos = audioService.getPosition();
                            if (pos != -1) {
                                setCurrentTimeText(TimeFormatter.format(pos));
                            } else {
                                setCurrentTimeText("0:00");
                            }
                            if (audioService.isPlaying()) {
                                // Without a seek bar the repost goes through the time view
                                // instead.
                                timeCurrentView.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            };

    private void updatePlaybackUi() {

        // Updates only while the service plays this activity's list: the title is fetched only
        // when the title view is not cached, the time shows the position or 0:00, and the
        // one-second updater starts when playing.
        if (this.audioService != null && isPlaylistActive()) {

            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    if (this.timeCurrentView != null) {
                        this.timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Play and pause buttons follow the service's playing flag.
            boolean playing = this.audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Each tick flips the time text between visible and invisible; the receivers start it on pause
     * and stop it, restoring visibility, on stop, prepare or play.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        timeBlinkVisible = !timeBlinkVisible;
                    }
                }
            });

    /**
     * On binding: stores the service, marks it bound, refreshes the UI, and starts blinking if
     * paused on this list. It then reconciles lists: an empty service gets this list, a matching
     * one replaces the local list so both share one object, and a different non-empty list is left
     * alone. Pending autoplay runs last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder exposes the service through serviceRef; later code still checks
            // audioService for null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                if (isPlaylistActive()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Sharing the service's instance keeps the current index and modes in one
                    // object, and the adapter is pointed at it too.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag drops; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Records the cache service, selects audio_cache.dat as its current cache, then calls
            // mergeAndDelete with Radio249863_cache.dat.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio249863_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Disconnection clears the bound flag and the pending binding task.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syrania.operamusicradio.Radio249863.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // active is computed before the local list is replaced, so it compares the service
                // with the old list: true when the service has no list or plays one matching it.
                boolean active = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio249863_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The loaded list gets repeat OFF and the default shuffle mode, goes to the
                    // service through syncServicePlaylist and to the adapter, and is saved again;
                    // a service active on the old list is switched to it even if
                    // syncServicePlaylist left it alone.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (active) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.syrania.operamusicradio.Radio249863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list: fall back to expanding from the resource arrays.
                refreshPlaylist();
            } else if ("com.syrania.operamusicradio.Radio249863.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that no save starts here, since the expand request
                // already asked the manager to save, and the spinner stops even when no list
                // arrived.
                boolean active = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio249863_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (active) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.syrania.operamusicradio.Radio249863.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.syrania.operamusicradio.Radio249863.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws for names it does not know; ERROR_EXPANDING stops
                // the spinner, and the other errors change nothing here.
                String statusString = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays a list other than this
            // activity's.
            if (isPlaylistActive()) {
                if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
                    intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Stopped resets seek bar and time, shows play, ends blinking with the
                        // time visible, and blanks the title unless it already shows the no-track
                        // text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Preparing:
                            // Preparing shows the new now-playing text and the pause button, ends
                            // blinking, and resets the time to 0:00.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Playing restarts the progress loop through updatePlaybackUi and ends
                            // blinking.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            // Paused shows play and starts blinking the frozen time.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so they reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position from SEEK_POSITION, defaulting to 0, moves the seek bar when
                    // one exists and always updates the time text.
                    if (seekBar != null) {
                        int currentPosition = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        int currentPosition = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no-track string; non-empty text arriving while
                    // stopped is blanked unless the title already shows no-track, in line with the
                    // Stopped case.
                    String text = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without a message leaves
                    // the title as it is.
                    String message = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the list and tells onPostExecute whether
     * any row changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio249863 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // isWifi holds NetworkState.isStorageAvailable and must be true for any cached
                // file to count as existing; online gates queued downloads.
                boolean isWifi = NetworkState.isStorageAvailable();
                boolean online = NetworkState.isOnline();
                if (this.activity.audioService != null) {
                    // currentItem is the service's item only when it plays this list, else
                    // AudioItem.empty().
                    boolean currentAdded = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = currentAdded ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;
                            boolean currentMatches = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isReady(uri)) {

                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A marked entry whose file cannot be confirmed is unmarked; an
                                // unmarked DOWNLOADED entry is marked if its file exists and falls
                                // back to NONE if not.
                                if (cacheItem.marked) {
                                    boolean exists = isWifi && this.activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        changed = true;
                                        this.activity.audioCacheService.setMarked(uri, false);
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = isWifi && this.activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (exists) {
                                            this.activity.audioCacheService.setMarked(uri, true);
                                        } else {
                                            this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when online and the item is
                                // downloadable and not live; PLAYING or STREAMING entries that are
                                // not the service's current item become STOPPED.
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else {
                                    if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!currentAdded || !currentMatches)) {
                                        changed = true;
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (currentAdded && currentMatches) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the marking rules run, and every ready entry that is
                    // not skipped counts as a change.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.marked) {
                                    boolean exists = isWifi && this.activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setMarked(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean exists = isWifi && this.activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        this.activity.audioCacheService.setMarked(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cache = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task leaves the list alone; otherwise rows redraw only when something
            // changed.
            if (!this.isCancelled()) {
                if (changed) {
                    if (this.activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
