/*
 * Runs a radio playlist screen. It lists one playlist's tracks in a RecyclerView, sends play,
 * pause, stop and seek commands to a bound AudioService as start-service intents, and updates its
 * controls from the state, position and now-playing broadcasts that the service sends locally. The
 * playlist is built straight from resource arrays, or, when it is expandable, loaded and expanded
 * by Radio249858_PlaylistManager. Those results come back through PlaylistManagerReceiver and are
 * pushed into the service by syncPlaylist. onStart binds the service and registers the receivers,
 * and onStop saves, unbinds and unregisters them, so broadcast-driven updates arrive only while
 * the screen is started. A per-row context menu can fetch track info into a dialog, share text,
 * drive cache actions, or set a track as a ringtone, notification or alarm sound through a
 * permission chain whose pending request is held in pendingRequestCode and pendingRequestIndex.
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

public class Radio249858 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean firstStart = true;
    /**
     * A single checker shared by every instance of this screen. isParentReachable asks it whether
     * a parent screen can be reached with the "material" key.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
    /**
     * Created while the activity is constructed, so it is tied to that thread's Looper (the main
     * thread). That is why showTrackInfo posts its dialog work here.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. When onServiceConnected finds that the service's playlist
     * matches, this field is pointed at the service's own object. From then on, changing modes or
     * the current index here also changes what the service holds.
     */
    private Playlist playlist;
    /**
     * Reset from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text written to the title view. It is saved across recreation and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    private View trackInfoView;
    private ImageButton playButton, pauseButton, stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * The three receivers are non-null only between onStart and onStop. The null checks in onStart
     * keep each one from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. It must exist before onStart registers receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    private boolean retainingInstance;
    private Toast toast = null;
    /**
     * Station id used for the fallback share text. When it is still -1 in onCreate, it is filled
     * from StationNames.getDefaultId.
     */
    int listenerId = -1;
    /**
     * Toggled by the blinker runnable on each tick. It decides whether the next tick shows or
     * hides the time text.
     */
    private boolean blinkState = false;
    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when both are false, so a bind already in flight is not
     * repeated.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null, the context-menu cache actions fall back to
     * sending intents to AudioCacheService instead of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop, so a sync pass does not outlive the started state.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheBindingTask cacheListener;
    /**
     * -1 in both fields means no ringtone request is pending. They are filled before a settings or
     * storage permission request, read back when the result arrives, and reset on every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    /**
     * The refresh menu item, or null when the menu is not yet built or refresh was removed from
     * it. showRefreshAction swaps its action view for a progress spinner.
     */
    private MenuItem refreshItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show the spinner that arrived before the menu existed.
     * onCreateOptionsMenu replays it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra. It is consumed by
     * whichever of onServiceConnected or refreshAdapter first runs with both a playlist and a
     * service, and each resets it to -1 after use.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * toolbarColorOverride tints the play, pause and stop icons and the title and time text.
     * resolvedToolbarColor holds the accent looked up from the toolbar theme. toolbarColor is the
     * background given to the control bar.
     */
    private int toolbarColorOverride = 0xDFFFFFFF;
    private int resolvedToolbarColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Contents of the track-info dialog (id 2). onSaveInstanceState writes them and onCreate reads
     * them back, so an open dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while the progress dialog (id 3) is up,
     * and it is saved so that onCreate can treat a fetch cut off by recreation as track info being
     * restored.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewBadHtml. A live item whose uri equals this value skips the stream-info fetch
     * and shows empty listener stats instead.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel. onCreate uses it to
     * pick a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    private int displayRotation = -1;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the row context menu
     * and their handlers in onContextItemSelected. shareVisible decides whether the share action
     * stays in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's and then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference that is read with get(). The null checks on
            // audioService below guard the case where it yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Called before the playlist check, so the controls already reflect the service when
            // it is playing this screen's playlist.
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this screen's playlist, with autoplay off, so the service
                // can play it on request without starting by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A specific track from the launching intent takes precedence over the generic
                // pending flag, which would start track 0. Both are cleared, so refreshAdapter
                // will not start playback again.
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
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, used for the per-row cache actions and by CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The current cache is set before the merge call, so the merge runs against the shared
            // audio_cache.dat and not against whatever was current before.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio249858_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheListener is dropped with the binding.
            cacheListener = null;
        }
    };

    /**
     * Applies AudioService broadcasts to this screen. Every broadcast is ignored while the service
     * plays a different playlist, so playback started from another screen does not move this
     * screen's seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The state arrives as an enum name and is parsed with valueOf. A missing or unknown
            // name throws, so the service must send a valid PlaybackState name.
            if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
                final String playStateText = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
                intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playStateText);
                switch (state) {
                    // A new track is starting: the title is taken from the service, pause is
                    // shown, blinking stops, and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updateControls(true);
                        stopBlink();
                        break;
                    // A paused player blinks the time text until another state stops it.
                    case Paused:
                        updateControls(false);
                        startBlink();
                        break;
                    // On stop the title is blanked, unless it already shows the no_track text, so
                    // that message stays visible.
                    case Stopped:
                        resetSeekBar();
                        updateControls(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list reflects the new playback
                // state.
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                }
                else {
                    final int seekPosition = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekPosition));
                }
            }
            else if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles replies from Radio249858_PlaylistManager after load, expand, save and error
     * requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syrania.operamusicradio.Radio249858.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist. It is true when the service has no playlist or holds a
                // matching one.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Reloaded playlists always start with repeat off and the mode from
                // getPlaylistMode, whatever they were saved with.
                final Playlist.RepeatMode autoRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode autoShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio249858_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = autoRepeatMode;
                    playlist.shuffleMode = autoShuffleMode;
                    // Carries the service's current track and playback state into the new object
                    // and installs it in the service, before the adapter redraws from it.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved straight back. The expanded branch below skips
                    // this, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Once the new playlist is in place, the controls are redrawn and blinking
                    // resumes if the service is paused on it.
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.syrania.operamusicradio.Radio249858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.syrania.operamusicradio.Radio249858.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode autoRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode autoShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio249858_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = autoRepeatMode;
                    playlist.shuffleMode = autoShuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist, so a failed
                // expansion does not leave it spinning.
                hideRefreshAction();
            }
            else if (!"com.syrania.operamusicradio.Radio249858.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.syrania.operamusicradio.Radio249858.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only an expansion error has visible work: it hides the refresh spinner
                        // that expandPlaylist showed.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles each cache entry with the files on disk
     * and with what the service is playing. It returns whether any entry changed, so onPostExecute
     * can redraw the list. The activity field must be assigned before execute, because
     * doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio249858 activity;

        @Override
        protected final Object doInBackground(Object[] objArray) {
            boolean changed = false;
            Playlist playlist = this.activity.playlist;
            if (playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
                if (audioCacheService != null) {
                    AudioService audioService;
                    // isOnline holds NetworkState.isStorageAvailable() and gates the
                    // file-existence checks. isOnlineWifi holds NetworkState.isOnline() and gates
                    // starting queued downloads.
                    boolean isOnline = NetworkState.isStorageAvailable();
                    boolean isOnlineWifi = NetworkState.isOnline();
                    audioService = this.activity.audioService;
                    if (audioService != null) {
                        boolean isPlayingPlaylist = this.activity.isPlayingThisPlaylist();
                        audioService = this.activity.audioService;
                        // When this playlist is not the one playing, rows are compared against
                        // AudioItem.empty(), and the isPlayingPlaylist checks further down skip
                        // the playback-state updates.
                        AudioItem playingItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                        int trackCount = this.activity.playlist.size();
                        // The loop checks isCancelled on every row, so cancelling from onStop
                        // stops it between tracks.
                        for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                            AudioItem item = this.activity.playlist.getItem(i);
                            if (item == null) continue;
                            String cacheName = item.uri;
                            boolean isPlaying = item.isSameAs(playingItem);
                            if (this.activity.audioCacheService.isReady(cacheName)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(cacheName);
                                // A marked entry stays marked only while storage is available and
                                // its cached file still exists. Otherwise the mark is removed.
                                if (cacheItem.marked) {
                                    if (!(isOnline && isCachedFile(this.activity, cacheItem.fileName))) {
                                        this.activity.audioCacheService.setMarked(cacheName, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isOnline && isCachedFile(this.activity, cacheItem.fileName)) {
                                        this.activity.audioCacheService.setMarked(cacheName, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(cacheName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the cacheItem read before the updates
                                // above, so the queued and playing checks see the state as it was
                                // at the start of this row.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are downloaded only when the network check
                                // passes, and only for downloadable, non-live tracks.
                                if (isOnlineWifi && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isPlaying)) {
                                    this.activity.audioCacheService.setStatus(cacheName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Only the row matching the service's current item continues. It gets
                            // STREAMING or PLAYING while the service plays, and PAUSED while it is
                            // paused.
                            if (!isPlayingPlaylist || !isPlaying) continue;
                            audioService = this.activity.audioService;
                            if (audioService.isPlaying()) {
                                audioService = this.activity.audioService;
                                if (audioService.isStreaming()) {
                                    audioCacheService = this.activity.audioCacheService;
                                    audioCacheService.setStatus(cacheName, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    audioCacheService = this.activity.audioCacheService;
                                    audioCacheService.setStatus(cacheName, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                                continue;
                            }
                            audioService = this.activity.audioService;
                            if (!audioService.isPaused()) continue;
                            audioCacheService = this.activity.audioCacheService;
                            audioCacheService.setStatus(cacheName, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                    else {
                        int trackCount = this.activity.playlist.size();
                        for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                            AudioItem item = this.activity.playlist.getItem(i);
                            if (item == null || !this.activity.audioCacheService.isReady(item.uri)) continue;
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(item.uri);
                            if (cacheItem.marked) {
                                if (isOnline && isCachedFile(this.activity, cacheItem.fileName)) continue;
                                this.activity.audioCacheService.setMarked(item.uri, false);
                                changed = true;
                                continue;
                            }
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (isOnline && isCachedFile(this.activity, cacheItem.fileName)) {
                                this.activity.audioCacheService.setMarked(item.uri, true);
                            }
                            else {
                                this.activity.audioCacheService.setStatus(item.uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean)object;
            if (!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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

    /**
     * Stores code and index first, because the dialog callbacks and onRequestPermissionsResult
     * read them after this method returns. Codes 1, 2 and 3 stand for ringtone, notification and
     * alarm, and the code doubles as the permission request code.
     */
    private void requestRingtonePermission(final int code, final int index) {
        pendingRequestCode = code;
        pendingRequestIndex = index;
        // A non-zero result means the permission is not granted, since
        // PackageManager.PERMISSION_GRANTED is 0.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform asks for a rationale, the request is made only after the user
            // confirms the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE. The request uses
                            // pendingRequestCode, so onRequestPermissionsResult receives the same
                            // 1, 2 or 3.
                            case -1: {
                                ActivityCompat.requestPermissions(Radio249858.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                            // -2 is BUTTON_NEGATIVE. Declining clears the pending request just
                            // like any other button.
                            case -2: {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
            }
        }
        else {
            // With storage already granted, the ringtone is set at once and the pending request is
            // cleared. Any code other than 1, 2 or 3 does nothing.
            switch (code) {
                case 1: {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Writes the list position and playlist state to the activity's private preferences. Nothing
     * is written when layoutManager is null.
     */
    private void savePlaylistState() {
        SharedPreferences preferences;
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible the call returns -1, which is stored as 0, so
            // refreshAdapter scrolls to the top.
            if (listIndex == -1) {
                listIndex = 0;
            }
            if ((preferences = this.getPreferences(Context.MODE_PRIVATE)) != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the spinner now if the menu item exists. Otherwise the request is remembered in
     * startProgressWhenReady for onCreateOptionsMenu. For example, a call from onCreate, before
     * the menu is built, leaves the flag true.
     */
    private void showRefreshAction() {
        boolean doStart = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            doStart = false;
        }
        this.startProgressWhenReady = doStart;
    }

    /**
     * Also clears any remembered request, so a later menu build will not show the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. The manager
     * answers with PLAYLIST_EXPANDED or ERROR, and both paths hide the spinner shown at the end.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.syrania.operamusicradio.Radio249858.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio249858_PlaylistManager.class);
        Playlist.PlaylistExpander initializer = new Playlist.PlaylistExpander(this);
        initializer.folder = "Radio249858/radio_playlist_889780_740234_249858";
        initializer.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The folder, modes and id are set on the builder before build, and the built playlist is
        // handed to the manager as its current playlist before the intent is sent, so the service
        // starts from that object.
        initializer.shuffleMode = getPlaylistMode();
        initializer.repeatMode = Playlist.RepeatMode.OFF;
        initializer.playlistId = this.getClass().getName();
        Playlist initData = initializer.build();
        Radio249858_PlaylistManager.setCurrentPlaylist(initData);
        expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249858_track_files);
        expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249858_track_titles);
        expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249858_track_descriptions);
        expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249858_track_types);
        expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249858_playlist.json");
        // Asks the manager to save the expanded playlist to the same JSON file that
        // requestPlaylistLoad reads.
        expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.showRefreshAction();
    }

    /**
     * The intent carries only the file name, so the playlist to save is passed through the
     * manager's current playlist, which must be set before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.syrania.operamusicradio.Radio249858.PlaylistManager.action.SAVE", null, this, Radio249858_PlaylistManager.class);
        saveIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249858_playlist.json");
        Radio249858_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(saveIntent);
    }

    /**
     * A preferences file named for audio screens in general. Repeat and shuffle modes are written
     * here under REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The local starts as SEQUENTIAL, so this returns SEQUENTIAL, and every playlist built or
     * reloaded here starts in sequential order.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the local playlist, persists it, and shows the message
     * only when one is given. The options menu passes null to stay silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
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
            this.showToast(message);
        }
    }

    /**
     * Installs initData in the service while keeping the service's current track. A service
     * playlist that does not match initData is left alone, and an empty service simply receives
     * initData.
     */
    private void syncPlaylist(final Playlist initData) {
        int currentTrack;
        if (audioService != null && initData != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // The callers set this.playlist to initData before calling, so this compares the
                // service's list with initData itself. When they are the same object, only the
                // playback state is copied.
                if (!serviceList.isEqualTo((Object) this.playlist)) {
                    if (!serviceList.matches(initData)) {
                        return;
                    }
                    // The service's own index is trusted only when its item is the service's
                    // current item. Otherwise the current item is looked up in initData, first as
                    // an item and then by uri. For example, an item at index 4 in the old list
                    // found at index 2 in the new one makes 2 current.
                    currentTrack = serviceList.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = initData.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = initData.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // An index that was not found (-1) is ignored, so initData keeps whatever
                    // current index it had.
                    if (initData.isValidIndex(currentTrack)) {
                        initData.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback state is copied so the adapter can draw the playing or
                // paused row from initData.
                initData.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(initData);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist. Whether a file older than
     * maxAgeMilliseconds is accepted is decided by the manager. Its PLAYLIST_NOT_LOADED reply
     * leads to expandPlaylist.
     */
    private void requestPlaylistLoad(final long maxAgeMilliseconds) {
        Intent playlistIntent = new Intent("com.syrania.operamusicradio.Radio249858.PlaylistManager.action.LOAD", null, this, Radio249858_PlaylistManager.class);
        playlistIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249858_playlist.json");
        playlistIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(playlistIntent);
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the last one instead of stacking a
     * new toast. Null or empty messages are ignored.
     */
    private void showToast(final String message) {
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

    /**
     * The same listener serves both buttons, so callers tell OK from Cancel by the which argument.
     */
    private void showConfirmDialog(final String text, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A color of -1 means the text color is taken from the toolbar theme. If no theme is found,
     * the previous override stays. Any other value is used as it is.
     */
    private void applyToolbarColor(final int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.toolbarColorOverride = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeId));
            }
        }
        else {
            this.toolbarColorOverride = color;
        }
        // resolvedToolbarColor starts equal to the override and is replaced by the theme's accent
        // lookup when a toolbar theme resolves.
        this.resolvedToolbarColor = this.toolbarColorOverride;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.resolvedToolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, themeId), this.toolbarColorOverride);
        }
        // Each control is looked up by id and skipped when absent, so layouts without a stop
        // button still work.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.toolbarColorOverride);
        }
        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarColorOverride);
        }
        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and telephony for the ringtone type. Each failure shows its own toast. Only when all
     * pass does SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setAsRingtone(final int index, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem rowItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    rowItem = playlist.getItem(index);
                }
                if (rowItem != null) {
                    if (rowItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneLabel(type)}), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent((Context)this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", rowItem);
                        serviceIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneLabel(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the saved state still carries
     * the title.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        // The view is looked up lazily. Callers that null trackTitleView force a fresh lookup
        // here.
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist. It then restores the
     * saved scroll position and runs any pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();
        if (existingAdapter == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249858);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) existingAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Reads the position stored by savePlaylistState, defaulting to the top when none was
            // saved.
            int listIndex = preferences.getInt("listIndex", 0);
            RecyclerView.LayoutManager layoutManager = this.layoutManager;
            if (layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay waits for both a playlist and a bound service. onServiceConnected runs it if
        // the service arrives later.
        if (playlist == null || audioService == null) {
            return;
        }
        // Plays only when the service is stopped, or paused on another playlist, so it never
        // interrupts playback in progress. For example, autoPlayTrack 2 with the service paused on
        // this same playlist plays nothing, but the request is still consumed.
        if (autoPlayTrack >= 0) {
            boolean stopped = audioService.isStopped();
            boolean otherPlaylist = !playlist.matches(audioService.getPlaylist());
            if (stopped || (audioService.isPaused() && otherPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else {
            if (!autoPlayPending) {
                return;
            }
            boolean stopped = audioService.isStopped();
            boolean otherPlaylist = !playlist.matches(audioService.getPlaylist());
            if (stopped || (audioService.isPaused() && otherPlaylist)) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * The seek bar is looked up lazily, and the time text resets even if no seek bar exists.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Marks the track as current, hands the playlist to the service and sends a play intent with
     * the index. Nothing is sent when there is no adapter, no item at that position or no service.
     * recyclerView must already be set, as onCreate does.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Class serviceClass = audioService.getClass();
            Intent playIntent = new Intent(audioService.getPlayAction(), (Uri)null, (Context)this, serviceClass);
            playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Dropping the cached view makes refreshPlayerUi reread the now-playing title, since
            // it updates the title only when this reference is null.
            this.trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent (flag 1 is
            // Context.BIND_AUTO_CREATE). onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.playerConnection, 1);
            }
            else {
                this.refreshPlayerUi();
            }
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. It sets the time from the service
     * position, with -1 shown as 0:00, and starts the one-second progress ticker while playing.
     */
    private void refreshPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is refreshed only when no title view is cached. That is why playTrack
                // and onStop clear trackTitleView.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getPosition();
                setTimeText(currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Shows pause while playing and play otherwise. A service playing another playlist counts as
     * not playing here.
     */
    private void updateControls(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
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
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
     * callers pass only the three ringtone types.
     */
    private String getRingtoneLabel(final int type) {
        int labelRes;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                labelRes = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelRes = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                labelRes = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(labelRes);
    }

    /**
     * Starts the blinker that makes the time text flash while paused.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blinker and makes the time visible again, so it is not left hidden halfway through
     * a blink.
     */
    private void stopBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the time text between visible and invisible. The tick interval belongs to
     * BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the seek bar and time from the service position, then reposts itself after 1000 ms
     * while the service is playing. The chain ends on the first tick after playback stops. A
     * position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeText(formatTime(currentPos));
                    }
                    else {
                        seekBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted on the seek bar when there is one, and otherwise
                        // on the time view.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setTimeText(formatTime(currentPos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object, persists it under PLAYLIST_MODE, and toasts only when a message is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds "radio_event" from the lower-cased screen type.
     */
    private static String getEventName() {
        String eventName = "Radio".toLowerCase();
        return eventName + "_event";
    }

    /**
     * True only when the service's playlist matches this screen's. Most controls and every audio
     * broadcast are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 on, changing system sounds needs the write-settings grant. Earlier versions
     * report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package. Request code 50 brings control back to onActivityResult, which continues the
     * ringtone request.
     */
    private void requestWriteSettingsPermission(final int code, final int index) {
        pendingRequestCode = code;
        pendingRequestIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1: {
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.syrania.operamusicradio"));
                        Radio249858.this.startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                    }
                    case -2: {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    /**
     * Static so CacheSyncTask can call it with the activity it holds. It needs a cache service and
     * a non-empty name, and checks that the file exists at the path the service builds.
     */
    private static boolean isCachedFile(final Radio249858 activity, final String filePath) {
        return activity.audioCacheService != null && filePath != null && filePath.length() > 0 && new File(activity.audioCacheService.getCachePath(filePath)).exists();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker, with the "material" key, whether a parent screen can be
        // reached.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio249858_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    public String[] getParentClassNamesArray() {
        // Class names of the screens this one can go back to, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A dominant color of -1 keeps the control bar's background. The title color is passed on, so
     * -1 there makes applyToolbarColor use the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(final int dominantColor, final int titleColor) {
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
            LinearLayout controlBar = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        this.applyToolbarColor(titleColor);
    }

    private static String formatTime(final int pos) {
        return TimeFormatter.format(pos);
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. Null always gives false.
     */
    private boolean isNewBadHtml(final String html) {
        if (html != null) {
            return !html.equals(this.lastBadHtml);
        }
        return false;
    }

    // Lets the track info callback classes hand over their result.
    static void showTrackInfo(Radio249858 radio, AudioItem item, ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }

    /**
     * Clears the dialog scroll position and returns the new value, 0, so a caller can use the
     * reset as an expression.
     */
    static int resetTrackInfoScroll(Radio249858 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending fetch item and returns null.
     */
    static AudioItem clearPendingItem(Radio249858 radio) {
        radio.gettingTrackInfoItem = null;
        return null;
    }

    /**
     * Clears the running fetch task and returns null.
     */
    static TrackInfoTask clearPendingTask(Radio249858 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Clears the fetch state at once, then does the dialog work on the handler's thread. The
     * progress dialog is removed, the fields are filled, and only then is dialog 2 shown, because
     * onPrepareDialog reads those fields.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the item's uri differs from
                    // lastBadHtml.
                    String validInvalidHtml = "Invalid 7.html";
                    if (isNewBadHtml(item.uri)) {
                        validInvalidHtml = "Valid 7.html";
                    }
                    Analytics.logEvent("Radio", "Show Track Info", validInvalidHtml);
                }
            });
        }
    }

    /**
     * With listener stats, the item title and the song title are joined by two line separators.
     * For example, "Station" and "Song" become "Station", a blank line, then "Song". Five status
     * lines are also built for the stats section.
     */
    private void fillTrackInfo(final AudioItem item, final ListenerStats stats) {
        String title;
        String shoutcastText = "";
        // ListenerStats.empty() is compared by reference, so only that very object counts as no
        // stats.
        if (stats != null && stats != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            title = stats.getSongTitle();
            if (title.length() > 0) {
                title = item.title + separator + separator + title;
            }
            else {
                title = item.title;
            }
            this.trackInfoTitle = title;
            StringBuilder builder = new StringBuilder();
            builder.append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            builder.append(separator);
            builder.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
            builder.append(separator);
            builder.append(getString(R.string.metadata_peak_listeners, stats.peakListeners));
            builder.append(separator);
            builder.append(getString(R.string.metadata_max_listeners, stats.maxListeners));
            builder.append(separator);
            builder.append(getString(R.string.metadata_bitrate, stats.bitrate));
            shoutcastText = builder.toString();
        }
        else {
            this.trackInfoTitle = item.title;
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always set empty, so onPrepareDialog hides those sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Builds "Title (Artist, Album, Year)", leaving out empty parts. For example, title "Aria"
     * with an empty artist, album "Live" and year "1999" gives "Aria (Live, 1999)". Shareable
     * items get their uri appended after a space, and an empty title falls back to the uri. The
     * result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String titleText = item.title;
            if (titleText != null && titleText.length() > 0) {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;
                boolean validArtist = artistText != null && artistText.length() > 0;
                boolean validAlbum = albumText != null && albumText.length() > 0;
                boolean validYear = yearText != null && yearText.length() > 0;
                if (validArtist || validAlbum || validYear) {
                    String resultText = titleText + " (";
                    if (validArtist) {
                        resultText += artistText;
                        if (validAlbum) {
                            resultText += ", " + albumText;
                        }
                        if (validYear) {
                            resultText += ", " + yearText;
                        }
                    }
                    else if (validAlbum) {
                        resultText += albumText;
                        if (validYear) {
                            resultText += ", " + yearText;
                        }
                    }
                    else if (validYear) {
                        resultText += yearText;
                    }
                    titleText = resultText + ")";
                }
                if (item.isShareable()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += item.uri;
                }
                nowPlayingText = titleText;
            }
            else {
                String uriText = item.uri;
                if (uriText != null && uriText.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[]{nowPlayingText});
    }

    /**
     * Negative positions are ignored. Any other position starts playback of that row.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio249858");
    }

    /**
     * Each entry's group id names the action and its item id is the row position, so
     * onContextItemSelected reads the action from getGroupId and the row from getItemId.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Otherwise the phone type must differ
     * from PHONE_TYPE_NONE, which is 0.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Code 50 is the return from the write-settings screen. If the grant was given and a request
     * is pending, the flow moves on to the storage permission step. Otherwise the pending request
     * is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        // Play hands this playlist to the service and plays its current index, or index 0 when
        // there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Class serviceClass = audioService.getClass();
                Intent playIntent = new Intent(audioService.getPlayAction(), (Uri)null, (Context)this, serviceClass);
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                this.startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio249858");
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Class serviceClass = audioService.getClass();
                Intent pauseIntent = new Intent(audioService.getPauseAction(), (Uri)null, (Context)this, serviceClass);
                this.startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Class serviceClass = audioService.getClass();
                Intent stopIntent = new Intent(audioService.getStopAction(), (Uri)null, (Context)this, serviceClass);
                this.startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                Class serviceClass = audioService.getClass();
                Intent prevIntent = new Intent(audioService.getPreviousAction(), (Uri)null, (Context)this, serviceClass);
                this.startService(prevIntent);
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
        else if (viewId == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                Class serviceClass = audioService.getClass();
                Intent nextIntent = new Intent(audioService.getNextAction(), (Uri)null, (Context)this, serviceClass);
                this.startService(nextIntent);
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
        else if (viewId == R.id.indicator_shuffle) {
            if ((playlist != null ? playlist.shuffleMode : this.getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
            // playlist it starts from OFF.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                default: {
                    break;
                }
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
            }
        }
    }

    /**
     * The group id selects the action and the item id is the row index. Groups 1 to 6 are handled
     * by the outer switch, and other groups go to the inner switch, which hands anything unknown
     * to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        else {
            int groupId = item.getGroupId();
            switch (groupId) {
                default: {
                    switch (groupId) {
                        default: {
                            return super.onContextItemSelected(item);
                        }
                        // Group 19 deletes the row's cached file, directly through the bound cache
                        // service or by a DELETE intent when it is not bound.
                        case 19: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteCached(audioItem.uri);
                                    }
                                    else {
                                        Intent deleteIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                                        this.startService(deleteIntent);
                                    }
                                }
                            }
                            return true;
                        }
                        // Group 18 resets playback of the current row in the service, and its
                        // cached progress, to 0. For any other row only the cached progress is
                        // reset, and only when the cache service is bound.
                        case 18: {
                            if (audioService != null && playlist != null) {
                                boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                                if (playing) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.resetPlayback();
                                    if (audioCacheService != null) {
                                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                    }
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    return true;
                                }
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    return true;
                                }
                            }
                            return true;
                        }
                        // Groups 17 and 16 stop or pause the service, but only when the row is the
                        // current track of the playlist the service holds. Otherwise they just
                        // consume the event.
                        case 17: {
                            if (audioService != null && playlist != null) {
                                boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                                if (playing) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Class serviceClass = audioService.getClass();
                                    Intent stopIntent = new Intent(audioService.getStopAction(), (Uri)null, (Context)this, serviceClass);
                                    this.startService(stopIntent);
                                    return true;
                                }
                            }
                            return true;
                        }
                        case 16: {
                            if (audioService != null && playlist != null) {
                                boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                                if (playing) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Class serviceClass = audioService.getClass();
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), (Uri)null, (Context)this, serviceClass);
                                    this.startService(pauseIntent);
                                    return true;
                                }
                            }
                            return true;
                        }
                        // Groups 14 and 15 both play the row.
                        case 15:
                        case 14: {
                            playTrack(itemId);
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio249858");
                            return true;
                        }
                        case 13: {
                            if (playlist != null && audioCacheService != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            return true;
                        }
                        // Group 12 downloads the row without playing it. Live or non-downloadable
                        // items are skipped.
                        case 12: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                    }
                                }
                            }
                            return true;
                        }
                        // Group 11 downloads the row and then plays it. The play intent is wrapped
                        // in a PendingIntent that the cache service fires after the download,
                        // along with a second PendingIntent that reloads this playlist from its
                        // JSON file.
                        case 11: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                    // Each PendingIntent gets its own code from IdGenerator, so
                                    // they are not matched to each other or to earlier
                                    // PendingIntents.
                                    int cacheRequestCode = IdGenerator.next();
                                    Playlist cachePlaylist = playlist;
                                    String cacheTitle = audioItem.title;
                                    Intent playIntent = new Intent("com.syrania.operamusicradio.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                                    if (cachePlaylist != null) {
                                        playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", cachePlaylist.id);
                                    }
                                    playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio249858_PlaylistManager.getPrefix());
                                    if (cacheTitle != null && !cacheTitle.isEmpty()) {
                                        playIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", cacheTitle);
                                    }
                                    String playlistFileName = "Radio249858_playlist.json";
                                    Intent loadPlaylistIntent = Radio249858_PlaylistManager.createLoadIntent(this, playlistFileName);
                                    PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                                    playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                    PendingIntent pendingIntent = PendingIntent.getService(this, cacheRequestCode, playIntent, 0);
                                    if (pendingIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                        }
                                        else {
                                            Intent downloadIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                            this.startService(downloadIntent);
                                        }
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio249858");
                                    return true;
                                }
                            }
                            return true;
                        }
                    }
                }
                // Group 6 records the item and shows the progress dialog. onPrepareDialog for id 3
                // starts the actual fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                // Group 4 shares the row's now-playing text, falling back to the station name when
                // that text is empty.
                case 4: {
                    if (!shareEnabled) {
                        return true;
                    }
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null) {
                            String shareText = getNowPlayingText(currentItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, listenerId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                    return true;
                }
                // Groups 3, 2 and 1 set the alarm, notification or ringtone sound. The
                // write-settings grant is asked for first when needed, and onActivityResult
                // continues to the storage permission step.
                case 3: {
                    if (!alarmEnabled) {
                        return true;
                    }
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                case 2: {
                    if (!notificationEnabled) {
                        return true;
                    }
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                case 1: {
                    if (!ringtoneEnabled) {
                        return true;
                    }
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
            }
        }
    }

    /**
     * Wires the controls and list, restores saved dialog and menu state, then either asks the
     * manager to load the playlist or builds it from resources right away. The load reply arrives
     * later through PlaylistManagerReceiver, once onStart has registered it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio249858_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            // If the control layout cannot be inflated, the stub is hidden so the screen shows no
            // empty bar.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (listenerId == -1) {
            listenerId = StationNames.getDefaultId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch cut off by recreation also counts as restoring track info.
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // Autoplay comes only from the AutoPlayTrack extra. autoPlayPending starts false, so
            // there is no fallback to track 0.
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading for this screen, no new request is sent. Only the
        // flags are set up, and the spinner is shown if it is expanding.
        if (!Radio249858_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249858_track_types, R.array.Radio249858_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. While track info is shown or being restored, the age
                // passed is 0 instead.
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // Non-expandable playlists are built in place from the resource arrays and shown
                // at once, with no manager round trip.
                Playlist.PlaylistExpander initializer = new Playlist.PlaylistExpander(this);
                initializer.folder = "Radio249858/radio_playlist_889780_740234_249858";
                Playlist.PlaylistExpander resourceBuilder = initializer.withResources(this, R.array.Radio249858_track_files,
                        R.array.Radio249858_track_titles, R.array.Radio249858_track_descriptions,
                        R.array.Radio249858_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, both flags are set from the same
                // expandability check.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio249858_track_types,
                        R.array.Radio249858_track_files);
            }
            if (Radio249858_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColor take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Id 2 is the track-info dialog and id 3 the indeterminate progress shown while info is
     * fetched. The inflated info view is kept for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both the OK button and cancel clear showingTrackInfo, so recreation will
                        // not try to restore the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels a running fetch and removes the
                        // dialog, so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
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
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action stays only when shareVisible. Otherwise it is removed from the inflated
        // menu.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch and drops the service reference as the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            default:
                handled = false;
                break;
            // The shuffle choices apply the mode silently but leave handled false, so
            // super.onOptionsItemSelected also sees the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The repeat choices count as handled only when a playlist exists. Otherwise they go
            // to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                else {
                    handled = false;
                    break;
                }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Share text prefers the service's now-playing title plus the current item's uri when
            // shareable. Without a track in the service it uses the playlist's current item, and
            // it falls back to the station name when nothing was found.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += ' ';
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = getNowPlayingText(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, listenerId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intentService = new Intent(audioService.getStopAction(), (Uri)null, (Context)this, audioService.getClass());
                    startService(intentService);
                    handled = true;
                    break;
                }
                else {
                    handled = true;
                    break;
                }
            // The scroll position is saved before expanding, so refreshAdapter can restore it once
            // the expanded playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio249858");
                Analytics.logEvent("Radio", "Refresh", null);
                break;
        }
        // Unhandled items, including the shuffle choices, are offered to the base class.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position each time the screen leaves the foreground.
        savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Id 2 fills the info dialog from the trackInfo fields. Id 3 starts the fetch for
     * gettingTrackInfoItem. This runs on every showDialog, so each show of the progress dialog
     * starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when the field is
                // non-empty and hidden together otherwise. The same pattern repeats for album,
                // year, stats and description.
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content, restoring the position saved in onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        }
        else if (id == 3) {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live items fetch stream stats unless their uri equals lastBadHtml, in which case
                // the dialog opens at once with empty stats.
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        Radio249858Closure15 infoCallback = new Radio249858Closure15(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
                        trackInfoTask = streamInfoTask;
                        String uri = item.uri;
                        String[] uriArray = new String[] { uri };
                        streamInfoTask.execute(uriArray);
                    }
                    else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                }
                else {
                    gettingTrackInfoItem = item;
                    Radio249858Closure16 infoCallback = new Radio249858Closure16(this, item);
                    // Non-asset items are fetched remotely by uri, and asset items are read
                    // through a file descriptor from the app's assets.
                    if (!item.isAsset()) {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoCallback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { item.uri });
                    }
                    else {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String path = item.uri;
                            String folder = this.playlist.folder;
                            // The playlist folder is prefixed when set. For example, folder "a/b"
                            // and uri "x.mp3" open "a/b/x.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio249858Closure17(this, item));
                            }
                        }
                    }
                }
            }
            else {
                // Without an item there is nothing to fetch. The Closure18 runnable is posted and
                // the error is logged.
                if (handler != null) {
                    handler.post(new Radio249858Closure18(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 match the ones requestRingtonePermission sends. A first result of 0 is
     * PERMISSION_GRANTED and sets the matching sound for the stored row. The pending request is
     * cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int code, final String[] permissions, final int[] grantResults) {
        switch (code) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(code, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen re-expands when the manager last reached
     * EXPANDED, and reloads with a 24-hour age when it last reached SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio249858_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state. onPause clears the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch item, dialog contents, menu flags and title. The scroll position is read
     * from the live dialog view only while the info dialog is showing. Otherwise onCreate restores
     * 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service with a START intent (flag 1 is BIND_AUTO_CREATE) unless a bind exists or
     * is in flight. It then registers each receiver for its actions and redraws the controls from
     * whatever service is already held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.syrania.operamusicradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, 1);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syrania.operamusicradio.Radio249858.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.syrania.operamusicradio.Radio249858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.syrania.operamusicradio.Radio249858.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.syrania.operamusicradio.Radio249858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.syrania.operamusicradio.Radio249858.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Saves the playlist unless the manager is already saving, cancels the cache sync, unbinds,
     * and unregisters the receivers. It also drops the cached views, so the next refreshPlayerUi
     * looks them up and rereads the title.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio249858_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            // Both binding flags are cleared, so the next onStart binds again.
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
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
