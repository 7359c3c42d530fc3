/*
 * Drives a radio playlist screen: it shows the station's tracks in a RecyclerView, binds to
 * AudioService in onStart and unbinds in onStop, and turns button presses, row clicks and
 * context-menu choices into command intents sent to that service. The playlist is either built in
 * place from resource arrays or loaded, expanded and saved by Radio249844_PlaylistManager, which
 * answers through local broadcasts handled by PlaylistManagerReceiver. Whenever a playlist
 * arrives, both the service connection and the broadcast handlers reconcile it with the service's
 * own playlist, so the two can share one object and one current index. AudioServiceReceiver
 * mirrors playback state, position and now-playing text into the controls. Track info is fetched
 * by background tasks behind a progress dialog. Setting a ringtone first walks through the
 * write-settings and storage permission prompts, keeping the pending request in two fields so it
 * can resume later.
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
 * The activity itself is the click listener for the player buttons and the item-click and
 * item-context listener for the PlaylistAdapter rows that refreshList creates, so row events come
 * back to onItemClick and onCreateItemContextMenu.
 */
public class Radio249844 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    //==============================================================================================
    // Class constants
    //==============================================================================================

    private static final String DISPLAY_NAME = "Radio";

    /**
     * Derived once at class load: "Radio".toLowerCase() + "_event" gives "radio_event", which
     * getAnalyticsEventName returns.
     */
    private static final String ANALYTICS_EVENT = DISPLAY_NAME.toLowerCase() + "_event";

    // Permission request codes, also used to pick the ringtone type

    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * onRequestPermissionsResult maps these codes to RingtoneManager types: 1 to TYPE_RINGTONE, 2
     * to TYPE_NOTIFICATION and 3 to TYPE_ALARM. setRingtoneWithPermission uses the same mapping
     * once storage permission is granted.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult looks for this code before it retries the pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups

    private static final int RINGTONE_GROUP_ID = 1;
    /**
     * Group ids let onContextItemSelected tell which action was picked. The item id of every
     * context menu entry carries the playlist position, so a group id plus an item id fully
     * describes the request.
     */
    private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int ALARM_SOUND_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int FETCH_GROUP_ID = 12;
    private static final int CANCEL_FETCH_GROUP_ID = 13;
    private static final int PLAY_TRACK_GROUP_ID = 14;
    private static final int PLAY_AUDIO_GROUP_ID = 15;
    private static final int PAUSE_AUDIO_GROUP_ID = 16;
    private static final int STOP_AUDIO_GROUP_ID = 17;
    private static final int RESET_POSITION_GROUP_ID = 18;
    private static final int DELETE_FETCH_GROUP_ID = 19;

    // Dialogs

    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    //==============================================================================================
    // Class variables
    //==============================================================================================

    private static boolean defaultFlag = true;

    /**
     * Static, so one checker serves every instance of this activity. isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //==============================================================================================
    // Instance variables
    //==============================================================================================

    int stationId = -1;

    // Player controls

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView timeView;

    private SeekBar seekBar;

    private TextView trackTitleView;

    private String statusText;              // Restore track title after configuration change

    /**
     * Set by onToolbarSwatchReady only when it receives a swatch other than -1. It is then used as
     * the background of the music controls container.
     */
    private int swatchColor;

    // Intent params
    private int autoPlayTrack = -1;         // Track to start playing automatically (after loading playlist if needed)

    // State
    private Playlist playlist;
    /**
     * Holds one of the request codes 1 to 3 (ringtone, notification or alarm). -1 means no
     * ringtone request is pending.
     */
    private int pendingRequestCode = -1;    // Saved while waiting for a permission, to be retried later
    /**
     * Holds the playlist position passed to setRingtoneWithPermission or
     * requestWriteSettingsPermission. The permission callbacks read it back to finish the request,
     * and it returns to -1 whenever the request completes, is declined or is cancelled.
     */
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Compared with an item's uri by isNewTrackInfoHtml to decide whether a live stream's info
     * page should be fetched again. It is saved and restored under the bundle key "LastBad7Html",
     * and volatile makes a write by one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    // Views
    private Toast toast = null;
    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills its child views, and
     * onSaveInstanceState reads the scroll position of its scroll view, so both need the dialog to
     * have been created first.
     */
    private View trackInfoView;

    // Theme colors

    private int themeColor = -536870913;
    /**
     * Placeholder until applyThemeColors runs at the end of onCreate. That call replaces
     * themeColor with the toolbar theme's text color or with a contrast color from
     * onToolbarSwatchReady.
     */
    private int accentColor = -536870913;

    // Track info

    AudioItem pendingInfoItem;
    /**
     * True from the moment showTrackInfo opens the info dialog until the user presses OK or
     * cancels it. It is persisted so that, after recreation, onCreate loads the playlist with a
     * zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are filled by setTrackInfo, saved in onSaveInstanceState and rendered
     * by onPrepareDialog. A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured on save while the
     * dialog shows, reset to 0 for each new info result, and reapplied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The running info task, if any. The progress dialog's cancel listener and onDestroy cancel it
     * with interruption, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask infoTask;

    // List UI

    protected LinearLayoutManager layoutManager;
    /**
     * Several methods call recyclerView.getAdapter() without a null check, so they rely on
     * onCreate having found R.id.recycler in the layout.
     */
    protected RecyclerView recyclerView;

    // Async tasks

    private CacheSyncTask cacheTask;
    /**
     * Dropped when the cache service disconnects, together with the cacheBound flag.
     */
    private CacheBindingTask trackInfoRequest;

    // Service binding
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequestedFlag marks a bind already
     * in flight, so onStart does not call bindService a second time before the first connection is
     * reported. onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean bindRequestedFlag = false;
    private boolean cacheBound;

    private boolean ringtoneMenuEnabled = false;            // Enables or disables the set ringtone context menu option
    private boolean notificationMenuEnabled = false;        // Enables or disables the set notification sound context menu option
    private boolean alarmMenuEnabled = false;               // Enables or disables the set alarm sound context menu option
    private boolean shareMenuEnabled = false;               // Enables or disables the share item context menu option
    private boolean shareVisible = false;                   // Enables or disables the share button

    // Options menu

    private boolean needRefreshAction;
    /**
     * Records that a refresh spinner was requested while no refresh menu item existed.
     * onCreateOptionsMenu applies the spinner once the item is found, and the flag is carried
     * across recreation under "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Non-null only when the options menu kept its refresh item. updateRefreshItem and
     * stopRefreshSpinner attach the progress view to it and remove it again.
     */
    private MenuItem refreshItem;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is torn down to
     * be recreated for a configuration change, and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * True when the track resource arrays need the playlist manager to expand them. It selects
     * between loading and building in place in onCreate, and it gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next point that knows both the playlist and the service (the connection
     * callback or refreshList) starts track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Display rotation recorded in onCreate from the window manager's default display. -1 stays
     * when no display is returned.
     */
    private int displayRotation = -1;

    // Receivers

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    private boolean blinkOn = false;          // Time display flasher for when the service is paused

    /**
     * A Handler built with no looper argument binds to the thread that constructs the activity,
     * the main thread, so runnables posted through it touch the views safely.
     */
    private final Handler handler = new Handler();

    /**
     * On connection, the service instance is taken from the binder and the controls are refreshed.
     * The two playlists are then reconciled: a non-empty service playlist that matches ours
     * replaces the local object, so both sides share one current index, while an empty or missing
     * one receives our playlist. Any requested auto-play starts last, because it needs the service
     * and the playlist together.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder baseBinder) {
            // The cast assumes the binder is a ServiceBinder; any other binder type would throw
            // ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) baseBinder).serviceRef.get();
            serviceBound = true;

            isTimeDisplayEnabled();
            updateNowPlayingUi();

            // Start blinking the time display if the service is paused

            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Paused playback is shown by flashing the time display, the same way
                // AudioServiceReceiver does when it sees Paused.
                startBlinking();
            }

            // Sync up with the service's playlist

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's own Playlist instance means index changes made by the
                    // service, such as advancing to the next track, are seen directly by the
                    // adapter without copying.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so this screen's list becomes
                    // the one it plays from.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }

                isCachingEnabled();

                // The intent's AutoPlayTrack index is played once and reset to -1, so a later
                // reconnect does not start it again. The return skips the autoPlayPending fallback
                // because a specific track has already started.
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
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy, so
            // later calls through it still reach the old instance.
            serviceBound = false;
        }
    };

    /**
     * Same binder pattern as the player connection, for the cache service. On connect it selects
     * the shared "audio_cache.dat" cache and calls mergeAndDelete with this activity's own
     * "Radio249844_cache.dat" file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder baseBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) baseBinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio249844_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The pending cache request depends on the binding, so it is dropped along with the
            // flag.
            cacheBound = false;
            trackInfoRequest = null;
            isCachingEnabled();
        }
    };

    /**
     * Each tick flips the time view between visible and invisible, and blinkOn records which state
     * comes next. BlinkTimer decides when ticks happen. stopBlinking stops the timer and forces
     * the view back to visible, so the display never stays hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and time display once a second while playing

    private Runnable progressUpdater = new Runnable() {
        // Paints the current position and reschedules itself 1000 ms later only while the service
        // reports playing, so the loop ends by itself on pause or stop. A position of -1 means
        // none and shows "0:00". With a seek bar the bar is updated too; without one only the time
        // text changes, and the loop is posted on the time view instead.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // postDelayed on a view runs the runnable on the UI thread, the same
                        // thread that reads the view state above.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                    return;
                }

                isTimeDisplayEnabled();

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    //==============================================================================================
    // Class methods
    //==============================================================================================

    private static String getAnalyticsEventName() {
        return ANALYTICS_EVENT;
    }

    /**
     * Fixed switches for this screen: seek bar off, time display on, now-playing text on, caching
     * off. Calls to them elsewhere do not store the returned values.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Repeat mode given to every playlist that the manager loads or expands, in
     * PlaylistManagerReceiver.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Static forwarders that take the activity explicitly, so code holding only a Radio249844
     * reference can reach these private members and fields.
     */
    static void showTrackInfo(Radio249844 activity, AudioItem item, ListenerStats stats) {
        activity.showTrackInfo(item, stats);
    }

    static int resetTrackInfoScroll(Radio249844 radio) {
        // Resets the info dialog's scroll offset and returns the new value, 0.
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio249844 radio) {
        // Clears the item whose info is being fetched and returns the new value, null.
        radio.pendingInfoItem = null;
        return null;
    }

    static TrackInfoTask clearPendingTask(Radio249844 radio) {
        // Drops the reference to the info task without cancelling it, and returns null.
        radio.infoTask = null;
        return null;
    }

    //==============================================================================================
    // Base class
    //==============================================================================================

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        // Fixed answers to the base class's setup queries: this is a list screen rather than a
        // detail screen, the custom window color is not handled here, and the toolbar is on.
        return false;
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
    protected String getActivityTypeForAnalytics() {
        // Both analytics values are fixed: the type is "Radio" and the title is the activity title
        // string resource.
        return DISPLAY_NAME;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249844_activity_title);
    }

    @Override
    protected void setContentView() {
        // The audio_main layout is expected to hold the recycler, the music_controls stub and the
        // contentAdLayout container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    //==============================================================================================
    // OptionsMenu implementation via Activity
    //==============================================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The full menu is inflated first and unwanted items are then removed. Share stays only
        // when shareVisible is true. Refresh stays only when needRefreshAction is true, and its
        // reference is kept so updateRefreshItem can show a spinner on it. A spinner requested
        // before the menu existed is applied now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // With shareVisible false, the share action is removed from the toolbar menu and is
            // not offered at all.
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument base call receives the inflater and the menu, so the base class can
        // add or adjust its own items.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the base class also sees the item. Repeat items count as handled
        // only when a playlist exists, and the shuffle items never set it, so they also reach
        // super.onOptionsItemSelected.
        boolean handled = false;

        switch (item.getItemId()) {

            // Shows the no_current_track message whenever this item is picked; it never scrolls
            // the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position and playback state are written to preferences before the
                // expand starts, so refreshList can scroll back to the same row when the expanded
                // list arrives.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio249844");
                Analytics.logEvent("Radio","Refresh", null);

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_off:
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

            case R.id.share: {
                // Share text is chosen in priority order. First the service's now-playing text,
                // unless it is the no_track placeholder, followed by a space and the item uri when
                // the item is shareable. Next, the local current item through buildNowPlayingText.
                // Last, the station name. Example: now-playing "Aria" with a shareable uri U gives
                // listening_to("Aria") + " " + U.
                String toSpeak = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            toSpeak = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (toSpeak.length() > 0) {
                            toSpeak += " ";
                        }

                        toSpeak += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    toSpeak = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Nothing usable was found, so the share falls back to the station name from
                // stationId.
                if (toSpeak.length() == 0) {
                    toSpeak = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                // A plain ACTION_SEND text intent started directly; the system picks or asks for
                // the receiving app.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, toSpeak);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stopping is sent as a command intent to the running service class rather
                    // than as a direct method call.
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }

                handled = true;
                break;

            default:
                break;
        }

        // For an unhandled item, the base class's answer is returned as is.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Applies the mode to the service and to the local playlist, then persists its name under
     * "REPEAT_MODE" in the shared audio preferences. A toast appears only for non-empty text: menu
     * picks pass null and stay silent, while the repeat indicator button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preferences file synchronously before returning.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The mode is set on the local playlist and, separately, on the service's playlist object,
     * which may be the same instance after the service connection or a load has reconciled them.
     * Its name is persisted under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The preferences file is chosen by name, so any code that opens
     * "com.syrania.operamusicradio.AudioActivity" reads the same REPEAT_MODE and PLAYLIST_MODE
     * values.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The shuffle mode used when building or reloading playlists starts as SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }

        return shuffleMode;
    }

    //==============================================================================================
    // Lifecycle via Activity
    //==============================================================================================

    @Override
    public void onCreate(Bundle instanceState) {
        // Order matters here. The broadcast manager must exist before onStart registers receivers,
        // the controls stub must be inflated before the buttons are looked up, and the recycler
        // needs its layout manager before refreshList sets an adapter. After that, saved state is
        // restored, then the playlist is loaded or built.
        super.onCreate(instanceState);

        // Only in-process broadcasts are used; the receivers registered in onStart go through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249844_activity_title);

        // The stub is replaced by the radio_controls layout. With the inflated id set to
        // View.NO_ID, the inflated root keeps the id it has in its own layout.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();

            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The null checks let these lookups reuse views found earlier. A button missing from the
        // layout stays null and gets no listener.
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
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // which lets it skip some layout passes.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId is an instance field starting at -1, so on a fresh instance this always picks
        // the station's default id.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // Restore controls and fetched data if needed

        boolean getinfo = false;

        // getinfo becomes true when the info dialog was showing or an info fetch was in progress
        // when the state was saved. It decides the max age used to load the playlist below.
        if (instanceState != null) {
            showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
            getinfo = showingTrackInfo;

            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = instanceState.getString("LastBad7Html");

            // The parcelable's presence alone marks an unfinished info fetch.
            pendingInfoItem = (AudioItem) instanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                getinfo = true;
            }

            trackInfoTitle = instanceState.getString("TrackInfoTitle");
            trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
            trackInfoArtist = instanceState.getString("TrackInfoArtist");
            trackInfoYear = instanceState.getString("TrackInfoYear");
            trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = instanceState.getString("TrackInfoDescription");
            trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);

            // Restores the last title text and pushes it into the title view, so the controls show
            // it before the service reconnects.
            statusText = instanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags were saved in onSaveInstanceState, so a recreated activity keeps
            // its refresh action and spinner state.
            refreshAnimating = instanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = instanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle intent params

        Intent intent = getIntent();

        if (intent != null) {
            // A missing AutoPlayTrack extra gives -1, which means no track should start
            // automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Only when the playlist manager is idle does this instance decide for itself how to get
        // the list. Expandable resources are loaded from the saved JSON file with a max age of
        // 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
        if (!Radio249844_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249844_track_types, R.array.Radio249844_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A zero max age forces a reload when track info is being shown or fetched

                loadPlaylist(!showingTrackInfo && !getinfo ? 86400000L : 0L);
            } else {
                // Non-expandable resources become a playlist right away: the folder, the resource
                // arrays for files, titles, descriptions and types, automatic expansion, the
                // stored shuffle mode, repeat off, and the class name as the playlist id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio249844/radio_playlist_889780_740234_249844";
                builder = builder.withResources(this, R.array.Radio249844_track_files, R.array.Radio249844_track_titles, R.array.Radio249844_track_descriptions, R.array.Radio249844_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.playlistId = this.getClass().getName();
                playlist = builder.build();

                // Put the bundled list in the list view

                refreshList();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes the flags, since a
            // recreated activity already restored them from the bundle. A running expansion shows
            // the refresh spinner.
            if (instanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio249844_track_types, R.array.Radio249844_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio249844_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // getDefaultDisplay can return null, so the rotation stays -1 in that case.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme instead of a
        // given contrast color.
        applyThemeColors(-1);
    }

    /**
     * Stores the first fully visible row under "listIndex", plus the playlist's playback state
     * name and current index, in this activity's private preferences. refreshList reads
     * "listIndex" back to scroll the list.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION (-1) means no row is fully visible, for example when the list is empty, so
        // the position falls back to row 0.
        if (currentIndex == RecyclerView.NO_POSITION) {
            currentIndex = 0;
        }

        SharedPreferences instance = getPreferences(MODE_PRIVATE);
        if (instance == null) {
            return;
        }

        SharedPreferences.Editor editor = instance.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", currentIndex);

        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys mirror the ones onCreate reads. The scroll offset is written only while the info
        // dialog is showing; otherwise the key is missing and onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        // Written only when a fetch is in progress, because onCreate treats the presence of this
        // key as a signal to reload track info.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before the base call returns its retained object. onPause resets it.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        // Runs only for expandable playlists when the activity comes back from being stopped. The
        // saved manager status decides the action: EXPANDED expands again, SAVED reloads the file
        // with a one-day max age, and any other status leaves the current list alone.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus savedStatus = Radio249844_PlaylistManager.loadStatus(this);

            if (savedStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (savedStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read each time the activity starts, so a preference change made while the activity was
        // stopped takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service to receive status updates

        if (!serviceBound && !bindRequestedFlag) {
            // The bind intent carries the START action and a player type extra of 3.
            // BIND_AUTO_CREATE creates the service if it is not running, and the result arrives
            // later in playerConnection.
            bindRequestedFlag = true;
            Intent intent = new Intent("com.syrania.operamusicradio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when it is not already registered, and onStop
        // unregisters it and nulls the field, so exactly one registration exists while the
        // activity is started.
        if (audioReceiver == null) {
            // Playback broadcasts from the audio service: state, now-playing text, position, track
            // change and errors.
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Completion and error broadcasts sent by SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Result broadcasts from the playlist manager: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.Radio249844.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio249844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio249844.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syrania.operamusicradio.Radio249844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syrania.operamusicradio.Radio249844.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService survives onStop, so on a restart this refreshes the controls from the
        // previous service reference even before the new binding completes.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only for expandable lists, and the save is skipped while the
        // manager is already saving or expanding.
        if (playlistExpandable && !Radio249844_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop all asynchronous loads

        if (cacheTask != null) {
            // cancel(true) interrupts the worker thread. doInBackground also checks isCancelled
            // between playlist items, so the loop stops early.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the music service

        if (serviceBound) {
            // Both flags are cleared, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequestedFlag = false;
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

        // These cached views are dropped. setTrackTitle and resetProgress look them up again, and
        // a null trackTitleView makes updateNowPlayingUi reload the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner and clears refreshAnimating, so a refresh still running is not shown
        // as spinning when the activity returns.
        stopRefreshSpinner();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled before the base class tears the activity down. The pending
        // item and the service reference are dropped as well.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here captures the scroll position each time the activity leaves the foreground,
        // not just when it stops.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        // When the base class signals a delayed ad load, the content ad is requested again into
        // the same container.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
        // -1 means no swatch was found, so the controls keep their background. The contrast color
        // is passed on as is; -1 there makes applyThemeColors fall back to the theme's text color.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            // Set the media controller container's background to the swatch color

            LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(contrastColor);
    }

    //==============================================================================================
    // View.OnClickListener implementation
    //==============================================================================================

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id: play, pause, stop, previous, next and the shuffle
        // and repeat indicators. Other ids do nothing.
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // Play first hands this playlist to the service so it plays from this list, then sends
            // PLAY with the local current index, or 0 when no playlist exists. Without a bound
            // service the press does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio249844");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, previous and next are sent to the service.
            // Otherwise the local current index moves and the rows are redrawn, and with no
            // playlist a toast is shown instead.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes with a confirming toast. SEQUENTIAL turns into
            // SHUFFLE, and any other mode turns into SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the
            // cycle starts from OFF, so the first press asks for ONE_TRACK.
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

                default:
                    break;
            }
        }
    }

    //==============================================================================================
    // Permissions
    //==============================================================================================

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Permission codes 1 to 3 finish the pending ringtone request with the matching
        // RingtoneManager type, and pendingRingtoneType supplies the playlist position. An empty
        // grant array, given when the request is interrupted, counts as denied.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, including denials and codes passed to the
        // base class.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen, the result code is not used; the setting
        // itself is checked again instead. If writing is now allowed, the saved request is
        // retried, which may go on to ask for storage permission. Otherwise the pending request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //==============================================================================================
    // ContextMenu implementation
    //==============================================================================================

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menus are built only for positions the playlist accepts. Each entry's item id is the
        // position, so onContextItemSelected can recover the row. The track info entry needs a
        // non-null item, and the ringtone entry also needs a device with phone service.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item ID holds the playlist position

        int position = menuItem.getItemId();

        // A position equal to NO_POSITION bypasses the switch and goes straight to the base class.
        if (position != RecyclerView.NO_POSITION) {
            switch (menuItem.getGroupId()) {
                case TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLive();
                            // The item is stashed before the progress dialog is shown, because
                            // onPrepareDialog reads pendingInfoItem to start the fetch.
                            pendingInfoItem = item;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }

                    return true;

                case RINGTONE_GROUP_ID:
                    if (ringtoneMenuEnabled) {
                        // Every ringtone kind follows the same order: the write-settings check
                        // comes first, then the storage permission check inside
                        // setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }

                    return true;

                case NOTIFICATION_SOUND_GROUP_ID:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }

                    return true;

                case ALARM_SOUND_GROUP_ID:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                        }
                    }

                    return true;

                case SHARE_GROUP_ID:
                    if (shareMenuEnabled) {
                        // Shares one row's text built by buildNowPlayingText, falling back to the
                        // station name, and shows an error toast when the playlist or the item is
                        // missing.
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String toSpeak = buildNowPlayingText(item);
                                if (toSpeak.length() == 0) {
                                    toSpeak = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, toSpeak);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }

                    return true;

                case DOWNLOAD_AND_PLAY_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            // Builds a PendingIntent that later starts AudioService PLAY for this
                            // position. It carries the playlist id, the manager's action prefix,
                            // the title and a nested PendingIntent that reloads the saved playlist
                            // JSON. The cache service fires it once the download finishes.
                            int requestCode = IdGenerator.next();

                            Playlist autoPlaylist = playlist;
                            String autoTitle = item.title;

                            // Intent that plays the track once the download completes

                            Intent intent = new Intent("com.syrania.operamusicradio.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", position);
                            intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                            if (autoPlaylist != null) {
                                intent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", autoPlaylist.id);
                            }
                            intent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio249844_PlaylistManager.getActionPrefix());
                            if (autoTitle != null && !autoTitle.isEmpty()) {
                                intent.putExtra("com.syrania.operamusicradio.extra.TITLE", autoTitle);
                            }

                            Intent loadIntent = Radio249844_PlaylistManager.newLoadIntent(this, "Radio249844_playlist.json");
                            intent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);

                            if (pending == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service is called directly. Otherwise the download is
                            // requested by starting AudioCacheService with the DOWNLOAD action and
                            // the same autoplay data as extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pending);
                            } else {
                                Intent service = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.syrania.operamusicradio.extra.FROM_URI", item.uri);
                                service.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                                service.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", pending);
                                startService(service);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio249844");
                        }
                    }

                    return true;

                case FETCH_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        // Same checks as download-and-play, but the download is started with
                        // autoplay off and no follow-up intent.
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {
                                Intent service = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.syrania.operamusicradio.extra.FROM_URI", item.uri);
                                service.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }

                    return true;

                case CANCEL_FETCH_GROUP_ID:
                    // Cancelling needs a bound cache service; without one the choice does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }

                    return true;

                case PLAY_TRACK_GROUP_ID:
                case PLAY_AUDIO_GROUP_ID:
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio249844");
                    return true;

                case PAUSE_AUDIO_GROUP_ID:
                    // Pause and stop apply only when the service plays this list and the chosen
                    // row is its current track. Auto-play is switched off first.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }

                    return true;

                case STOP_AUDIO_GROUP_ID:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }

                    return true;

                case RESET_POSITION_GROUP_ID:
                    // For the current track, service playback is reset and the cached progress set
                    // to 0. For any other row only the cached progress is reset, which needs the
                    // cache service. Rows are redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean updated = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }

                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;

                case DELETE_FETCH_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // A bound cache service deletes the file directly and ends here.
                            // Otherwise the DELETE action is sent to AudioCacheService as a
                            // started command.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);

                                return true;
                            }

                            Intent service = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                            startService(service);
                        }
                    }

                    return true;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        }

        return super.onContextItemSelected(menuItem);
    }

    //==============================================================================================
    // PlaylistAdapter.ItemClickListener implementation
    //==============================================================================================

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the adapter's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio249844");
    }

    //==============================================================================================
    // Dialogs
    //==============================================================================================

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog. Their content is
        // filled on each display by onPrepareDialog. The info dialog's view is inflated with no
        // parent and kept in trackInfoView.
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag, so saved state no longer
                                // records the dialog as showing.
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

            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                // Cancelling the spinner stops the task with interruption and removes the dialog,
                // so the next request gets a fresh one. Nothing happens when no task is running.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);

                            infoTask = null;
                            pendingInfoItem = null;

                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });

                return progress;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each of the artist, album, year, statistics and description
        // sections is shown with its text when the value is non-empty and hidden otherwise. The
        // title falls back to track_has_no_title.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider line and text are shown or hidden together so no empty section
                // is left behind. The album, year, statistics and description blocks below repeat
                // this pattern.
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
                } else {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                // setTrackInfo sets artist, album and year to "", so these sections stay hidden
                // for info shown through it.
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
                } else {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                } else {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // Holds the multi-line listener statistics built by setTrackInfo; it is empty when
                // no statistics were available.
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
                } else {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            // Chooses how to fetch info for the pending item. A live stream with a uri other than
            // lastBadHtml uses StreamInfoTask, and any other live stream shows empty stats right
            // away. An asset uses AssetInfoTask on its file descriptor, and everything else uses
            // RemoteInfoTask. A null item posts an error runnable and logs the event.
            AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewTrackInfoHtml(item.uri)) {
                        pendingInfoItem = item;
                        Radio249844Closure15 callback = new Radio249844Closure15(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // Don't try getting the page again
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }

                pendingInfoItem = item;
                Radio249844Closure16 callback = new Radio249844Closure16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;

                    try {
                        String assetName = item.uri;
                        String assetFolder = playlist.folder;
                        // The asset path joins the playlist folder and the item uri. For example,
                        // folder "F" and uri "a.mp3" give "F/a.mp3", while an empty or null folder
                        // gives "a.mp3".
                        String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetName : assetName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;

                        if (handler != null) {
                            handler.post(new Radio249844Closure17(this, item));
                        }

                        return;
                    }
                }

                RemoteInfoTask task = new RemoteInfoTask(callback);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Radio249844Closure18(this));
            }

            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // The task references are cleared at once, while the dialog work is posted to the handler
        // so it runs on the main thread whichever thread calls this.
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    // The flag must be true before showDialog, because onPrepareDialog fills the
                    // fields only while showingTrackInfo is set.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    Analytics.logEvent("Radio", "Show Track Info", isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    // Fills the track info dialog fields, adding the stream statistics when available

    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        // Stats that are null or the same object as ListenerStats.empty() leave just the item
        // title and no statistics text. Otherwise the song title is appended after two line
        // separators; "Station" with song "Song" gives "Station\n\nSong" where the separator is
        // "\n". The statistics block has five lines: online status, current and unique listeners,
        // peak, max and bitrate.
        String shoutcastText;
        if (stats != null && stats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(stats.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Returns false for a null uri or one equal to lastBadHtml. While lastBadHtml is null, any
     * non-null uri counts as new.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    //==============================================================================================
    // Ringtones
    //==============================================================================================

    private void setRingtoneWithPermission(int type, int position) {
        // The request is stored first so the permission callbacks can resume it. When storage
        // permission is missing, either a rationale dialog asks before requesting or the request
        // is made at once, with the type as the request code. When it is already granted, the
        // ringtone is set now and the pending state is cleared.
        pendingRequestCode = type;
        pendingRingtoneType = position;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from pendingRequestCode, which still
                                // holds the type stored when this dialog was opened.
                                ActivityCompat.requestPermissions(Radio249844.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

            return;
        }

        switch (type) {
            case REQUEST_SET_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRingtoneType = position;

        // After confirmation, the system write-settings screen opens for this package, and the
        // answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS. Cancel or
        // dismissal clears the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.syrania.operamusicradio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * From API 23 (M) on, writing system settings needs the user's grant, checked with
     * Settings.System.canWrite. Older versions allow it without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on
        // Wi-Fi-only devices, counts as no phone.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * One listener serves both buttons and tells them apart by whichButton. The cancel listener
     * covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private String ringtoneTypeName(int type) {
        int nameId;
        // Maps a RingtoneManager type to its display string; for example TYPE_NOTIFICATION gives
        // R.string.notification_sound. Any type other than alarm, ringtone or notification throws
        // IllegalArgumentException.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameId = R.string.alarm_sound;
        }

        return getString(nameId);
    }

    private void setRingtone(int index, int type) {
        // Checks run in order: external storage mounted, a playlist present, a valid index with an
        // item, not a live stream, and phone service when the target is the ringtone. Each failure
        // shows its own toast. On success SetRingtoneService receives the item, the playlist
        // folder and the type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    //==============================================================================================
    // Playlist
    //==============================================================================================

    private void expandPlaylist() {
        // The manager is seeded through setLoadedPlaylist with a playlist carrying the folder,
        // modes and id but built without the resource arrays. The resource ids and the file name
        // travel in the intent instead. The result arrives later as a PLAYLIST_EXPANDED broadcast.
        Intent builderIntent = new Intent("com.syrania.operamusicradio.Radio249844.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio249844_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio249844/radio_playlist_889780_740234_249844";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = this.getClass().getName();
        Radio249844_PlaylistManager.setLoadedPlaylist(builder.build());

        builderIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249844_track_files);
        builderIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249844_track_titles);
        builderIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249844_track_descriptions);
        builderIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249844_track_types);
        builderIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249844_playlist.json");

        // Save the list after expanding is done

        builderIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(builderIntent);

        // Shows the spinner now, or marks it for onCreateOptionsMenu if the refresh item does not
        // exist yet.
        updateRefreshItem();
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, to which
        // PlaylistManagerReceiver responds by expanding the playlist instead.
        Intent intent = new Intent("com.syrania.operamusicradio.Radio249844.PlaylistManager.action.LOAD",
                null, this, Radio249844_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249844_playlist.json");
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void savePlaylist() {
        // The save intent carries only the file name, so the list itself is handed over through
        // setLoadedPlaylist before the service starts.
        Intent saveIntent = new Intent("com.syrania.operamusicradio.Radio249844.PlaylistManager.action.SAVE",
                null, this, Radio249844_PlaylistManager.class);
        saveIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249844_playlist.json");

        Radio249844_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    // Hands the new playlist to the service, carrying over the current track when it is the same list

    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list differs from the old local list and does not match the new one,
        // nothing is handed over and the service keeps its own list. When it matches, the
        // service's current track is located in the new list, first by the service's index, then
        // by item, then by uri, and that index is set when valid. Playback state is copied before
        // the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the item the service
                    // is playing. For example, if index 3 no longer holds the playing item and
                    // indexOf finds it at 5 in the new list, the new list's current index becomes
                    // 5.
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            serviceIndex = newPlaylist.indexOf(audioItem);

                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // Copying the state keeps the new list's playing or paused status in line with the
                // service before the service receives it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as all three listeners; later calls only
        // swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249844));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Scrolls back to the row saved by savePlaybackState, or to row 0 when nothing was
            // saved.
            int currentIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                // A requested track starts only when the service is stopped, or paused on a
                // different list, so a paused track of this same list is not restarted.
                // autoPlayTrack is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private void playTrack(int index) {
        // The local current index moves even without a service, so the rows can highlight the
        // choice. Playback itself needs the adapter to return an item and the service reference to
        // be set.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-play is turned off, then PLAY is sent with the chosen index to the service
            // class already in use.
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", index);

            startService(startIntent);

            // Clearing the cached title view makes updateNowPlayingUi set the title from the
            // service again.
            trackTitleView = null;

            // When not bound, the same start intent is used for binding, and onServiceConnected
            // refreshes the controls instead.
            if (!serviceBound) {
                bindRequestedFlag = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlayingUi();
        }
    }

    /**
     * True when a service reference exists and its playlist matches this one; the playback state
     * is not consulted.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    //==============================================================================================
    // UI updates
    //==============================================================================================

    private void applyThemeColors(int color) {
        // With -1 the color comes from the toolbar theme's text color when that attribute
        // resolves; otherwise the given color is used. The play, pause and stop icons are tinted
        // with it using SRC_IN, and the title and time texts take it as their text color.
        if (color == -1) {
            int colorAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (colorAttr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, colorAttr));
            }
        } else {
            themeColor = color;
        }

        accentColor = themeColor;

        int colorAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (colorAttr != 0) {
            // The accent color starts equal to the theme color and is replaced by the toolbar
            // theme's accent when that attribute resolves.
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, colorAttr), themeColor);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.play);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView)findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(themeColor);
        }

        TextView timerView = (TextView)findViewById(R.id.time_current);
        if (timerView != null) {
            timerView.setTextColor(themeColor);
        }

        pauseView = (ImageView)findViewById(R.id.stop);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRefreshItem() {
        // Without a refresh menu item, refreshAnimating is set so onCreateOptionsMenu can apply
        // the spinner later. With an item, the spinner is attached now and the flag is false.
        refreshAnimating = (refreshItem == null);
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    private void stopRefreshSpinner() {
        // Removing the action view restores the plain refresh icon. The flag is cleared even when
        // no item exists.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        refreshAnimating = false;
    }

    private void updatePlayPauseButtons(boolean flagVisible) {
        // Exactly one of play and pause ends up visible. Pause shows only when the flag is true
        // and the service plays this list.
        boolean isPlaying = flagVisible && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateNowPlayingUi() {
        // Does nothing unless the service plays this list. The title is loaded only when no title
        // view is cached, so a title set earlier is not overwritten. The one-second progress loop
        // is started while the service is playing.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            // Starting and stopping are delegated to BlinkTimer.
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // Stops only when the time view exists, then leaves it visible.
        if (blinkController != null && timeView != null) {
            blinkController.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again if it was dropped in onStop; both the bar and the time
     * return to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void showToast(String text) {
        // One Toast is created lazily and reused, so quick presses replace its text instead of
        // queueing new toasts. Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The time view is found lazily and cached; if the layout has no such view, the text is not
     * shown.
     */
    private void setCurrentTimeText(String timeString) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(timeString);
        }
    }

    private void setTrackTitle(String string) {
        // statusText is updated even when no title view exists, so the text is still saved and
        // restored across recreation.
        statusText = string;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(string);
        }
    }

    private boolean cachedFileExists(String path) {
        // Needs a bound cache service and a non-empty name; the file's path comes from the cache
        // service.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * The title gets an optional parenthesised suffix made of artist, album and year in that
     * order, joined by ", ". For example, title "Tosca", artist "A", no album and year "1900" give
     * "Tosca (A, 1900)". A shareable item adds a space and its uri. An item without a title gives
     * its uri alone. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem nowPlaying) {
        String nowPlayingText = "";
        if (nowPlaying != null) {
            String title = nowPlaying.title;
            if (title != null && title.length() > 0) {
                String artist = nowPlaying.artist;
                String album = nowPlaying.album;
                String year = nowPlaying.year;

                boolean artistPresent = (artist != null && artist.length() > 0);
                boolean albumPresent = (album != null && album.length() > 0);
                boolean yearPresent = (year != null && year.length() > 0);

                if (artistPresent || albumPresent || yearPresent) {
                    title += " (";

                    if (artistPresent) {
                        title += artist;

                        if (albumPresent) {
                            title += ", " + album;
                        }

                        if (yearPresent) {
                            title += ", " + year;
                        }
                    } else if (albumPresent) {
                        title += album;

                        if (yearPresent) {
                            title += ", " + year;
                        }
                    } else if (yearPresent) {
                        title += year;
                    }

                    title += ")";
                }

                nowPlayingText = title;
                if (nowPlaying.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += nowPlaying.uri;
                }
            } else {
                String fileName = nowPlaying.uri;
                if (fileName != null && fileName.length() > 0) {
                    nowPlayingText = nowPlaying.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    //==============================================================================================
    // Broadcast receivers
    //==============================================================================================

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the SetRingtoneService completion and error actions.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.syrania.operamusicradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both install the manager's playlist with this screen's repeat
            // and shuffle modes, sync it to the service and refresh the list. LOADED also saves
            // the list and refreshes the controls, while EXPANDED stops the spinner. NOT_LOADED
            // falls back to expanding. An ERROR with status ERROR_EXPANDING stops the spinner.
            String action = intent.getAction();
            boolean currentPlaying = false;

            if ("com.syrania.operamusicradio.Radio249844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check uses the old local playlist, so it must run before the loaded list
                // replaces it. It is true when the service has no list or plays the one being
                // replaced.
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist))) {
                    currentPlaying = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio249844_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is written back so the saved copy reflects the modes just
                    // applied.
                    savePlaylist();

                    if (currentPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updateNowPlayingUi();

                    // The time display blinks if the service is already paused on this list.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    isCachingEnabled();
                }

                return;
            }

            if ("com.syrania.operamusicradio.Radio249844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.syrania.operamusicradio.Radio249844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist))) {
                    currentPlaying = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio249844_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (currentPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCachingEnabled();
                }

                // Runs even when the manager returned no playlist, so the spinner never stays on
                // after an expansion ends.
                stopRefreshSpinner();
                return;
            }

            if (!"com.syrania.operamusicradio.Radio249844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.syrania.operamusicradio.Radio249844.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must hold a PlaylistStatus name; valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service plays this list, so another screen's
            // playback does not change these controls. After a state change, every row is redrawn.
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
                intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);

                // The state extra must hold a PlaybackState name; valueOf throws for any other
                // string. Preparing shows pause and resets progress, Stopped shows play and clears
                // the title, Playing restarts the progress loop, and Paused shows play and blinks
                // the time.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is cleared only when it is not already the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is shown on the seek bar when there is one; otherwise only the
                    // time text changes.
                    int seekPosition = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }

                isTimeDisplayEnabled();

                int seekPosition = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
                return;
            }

            if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();

                String nowPlaying = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped and
                // the title is not that placeholder, incoming text is blanked instead of shown.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
                return;
            }

            if (!"com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the track title. A missing message
                // leaves the title unchanged.
                String error = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    //==============================================================================================
    // Cache state synchronization
    //==============================================================================================

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Radio249844 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist ownerPlaylist = owner.playlist;
            boolean localMarkedCacheChanged = false;

            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean isWifi = NetworkState.isStorageAvailable();
                boolean connected = NetworkState.isOnline();

                if (owner.audioService != null) {
                    boolean currentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // Outside this list, AudioItem.empty() stands in for the current item, so
                    // sameTrack is computed against it instead of a real track.
                    AudioItem snapshot = (currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());

                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean sameTrack = audioItem.isSameAs(snapshot);

                            if (owner.audioCacheService.isReady(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                                // Unmark pinned items whose file is no longer usable

                                if (cacheItem.marked) {
                                    // A marked entry is unmarked unless the isWifi flag is set and
                                    // its cached file still exists.
                                    if (!(isWifi && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setMarked(url, false);
                                        localMarkedCacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setMarked(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    localMarkedCacheChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // When online, queued entries restart their download if they are
                                // downloadable and not live. Entries still marked PLAYING or
                                // STREAMING that are not the service's current track of this list
                                // become STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !sameTrack)) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    localMarkedCacheChanged = true;
                                }
                            }

                            // Reflect the service's playback state on the current track

                            if (currentPlaylist && sameTrack) {
                                if (owner.audioService.isPlaying()) {
                                    // The current track is shown as STREAMING or PLAYING while it
                                    // plays and PAUSED while it is paused. Any other service state
                                    // leaves its status unchanged.
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    localMarkedCacheChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);

                                    localMarkedCacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the marking pass runs. The continue statements skip
                    // entries that need no change, so they do not set the change flag.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (owner.audioCacheService.isReady(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                                if (cacheItem.marked) {
                                    if (isWifi && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    owner.audioCacheService.setMarked(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (isWifi && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setMarked(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                localMarkedCacheChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return new Boolean(localMarkedCacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean localMarkedCacheChanged = (Boolean) object;

            if (!isCancelled() && localMarkedCacheChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
