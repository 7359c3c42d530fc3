/*
 * Shows one playlist, built straight from resource arrays or loaded and expanded by
 * Radio249853_PlaylistManager, in a RecyclerView and drives its playback by sending play, pause,
 * stop, next and previous intents to the bound AudioService. Activity and service share Playlist
 * objects: a matching service playlist is adopted, otherwise the activity hands its own over, and
 * mode changes go to both and to preferences. onStart binds the service and registers the local
 * receivers that update the controls; onStop saves, unbinds and unregisters. Row context menus
 * lead to a track-info dialog filled by background tasks, ringtone setting behind permission
 * steps, sharing and cache downloads.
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
 * Implements the click listener for the control strip and the adapter's item and context-menu
 * callbacks, so taps on play, pause, stop and rows, and long presses on rows, all come back into
 * this activity.
 */
public class Radio249853 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable passes it the activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved under StatusText, replayed in onCreate, and
     * compared with the no_track string so that a stop only blanks a real title, not the
     * placeholder.
     */
    private String statusText;
    /**
     * Set from the binder in audioConnection and cleared in onDestroy. Binding is asynchronous, so
     * nearly every playback path tests it for null and then does nothing or only changes the local
     * playlist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection. Where it is null, the cache actions in onContextItemSelected fall
     * back to startService intents addressed to AudioCacheService, except cancelling a download,
     * which needs the bound service.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop; its background loop tests isCancelled before each item, so
     * cancelling ends the scan early and suppresses the list redraw in onPostExecute.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's scroll view; captured in onSaveInstanceState while
     * the dialog shows, restored in onCreate and applied by a posted scrollTo in onPrepareDialog.
     * Reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog (id 2). setTrackInfo fills these, onPrepareDialog copies each
     * non-empty one into its section and hides the empty ones, and all are saved in the instance
     * state so a recreated activity can show the same text without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3; non-null marks a fetch in
     * progress. It is saved as GettingTrackInfo, and onCreate treats its presence like an open
     * info dialog when choosing the playlist load age.
     */
    AudioItem pendingItem;
    /**
     * Running info task; it is cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * volatile so a value written on another thread is seen by the main thread. isNewBadHtml
     * compares an item URI with it: a live item whose URI equals it skips the StreamInfoTask and
     * gets empty listener stats.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource track list must go through the
     * playlist manager. Then the list arrives asynchronously by load or expand, the refresh action
     * is offered, and onStop and onRestart keep the saved copy current; otherwise onCreate builds
     * the list directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next path that has both a playlist and a service, the service connection or
     * updateAdapter, starts track 0 and clears it. onCreate starts it as false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner is wanted while the refresh menu item does not exist yet;
     * onCreateOptionsMenu replays it, and it survives recreation through the instance state.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu; set in onCreate only when the playlist is
     * expandable, and saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, onPrepareDialog fills the dialog only while it is set, and onSaveInstanceState
     * reads the dialog's scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. It may be the very instance the service holds (adopted in
     * audioConnection) or the playlist manager's shared instance after a load or expand, so index
     * and mode changes made here can reach the service too.
     */
    private Playlist playlist;
    private CacheBindingTask pendingDialog;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unset; onCreate replaces it with StationNames.getDefaultId, and the value is passed
     * to StationNames.getName for the fallback share text.
     */
    int themeColor = -1;
    /**
     * Pending ringtone request, type 1, 2 or 3 (ringtone, notification, alarm as mapped in
     * requestStoragePermissionAndSet and onRequestPermissionsResult), plus the track position,
     * carried across confirmation dialogs, the system settings screen and the permission prompt.
     * -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and re-texted, so rapid shuffle or repeat changes update a single toast
     * instead of stacking several.
     */
    private Toast toast = null;

    // Themes
    private int textColor = -536870913;
    private int controlColor = -536870913;

    private boolean serviceBound = false;
    /**
     * serviceStarting stops onStart from issuing a second bindService while one is outstanding;
     * playTrack sets it when it binds by itself, and onStop clears both flags after unbinding.
     */
    private boolean serviceStarting = false;
    /**
     * These gate the ringtone, notification, alarm and share context-menu entries and their
     * handlers, and the share options item; all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuEnabled = false;

    /**
     * Visibility to apply on the next blink tick; the tick flips it afterwards, so the
     * elapsed-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created during activity construction on the main thread, so it posts to the main looper;
     * fetch results go through it to touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is consumed once, by the
     * service connection or by updateAdapter, whichever first has both a playlist and the service,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it decides which Playlist object both sides use and
     * then performs any auto-play or refresh start, which cannot happen earlier because playTrack
     * needs the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast to ServiceBinder requires an in-process binder; the service instance is
            // taken from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before any playlist swap, from whatever the service is
            // already playing, so a returning user sees the current title and time at once.
            refreshPlaybackUi();
            // A paused session of this playlist is shown by blinking the elapsed time, the same
            // signal AudioServiceReceiver gives on a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // Audio Service has a playlist
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    // Audio Service not playing
                    audioService.setPlaylist(playlist);
                    // With an empty or absent service playlist, the activity's list has just been
                    // handed over, so play, next and previous have a list to act on before
                    // anything is played.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An auto-play request takes priority over refreshPending and clears both, so the
                // track starts only once. Example: launched with AutoPlayTrack 4, playTrack(4)
                // runs here, autoPlayTrack becomes -1, and a later updateAdapter skips its
                // auto-play branch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                    return;
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Called when the service's process is lost, not on unbindService, which is why onStop
            // clears serviceBound itself.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the shared cache file is made current, then the per-activity file name is
            // passed to mergeAndDelete; both calls repeat on every reconnection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio249853_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingDialog = null;
        }
    };

    /**
     * Blink tick that toggles the elapsed-time label while paused. The timer may stop on a hidden
     * phase, so stopBlinking forces the label visible afterwards.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second. It reschedules itself only while isPlaying holds, so the
     * loop ends by itself on pause or stop; refreshPlaybackUi starts it again when playback
     * resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position. ProgressBar clamps the value into its
                    // range, so the bar shows the start, and the label shows 0:00 instead of a
                    // formatted -1.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The repeat is posted on the seek bar when it exists and on the time
                        // label otherwise, whichever view this pass updated.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Static forwarders that take the activity as an argument, letting code that holds a
     * Radio249853 reference reach the private showTrackInfo and reset the scroll and pending-fetch
     * fields.
     */
    static void showTrackInfo(Radio249853 radio, AudioItem item, ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }

    /**
     * Each reset helper returns the value it just stored, 0 or null, so the call can be used
     * inside an expression.
     */
    static int resetTrackInfoScroll(Radio249853 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio249853 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearPendingTask(Radio249853 radio) {
        radio.pendingTask = null;
        return null;
    }

    /**
     * Builds the share text for one item. With a title it appends the non-empty artist, album and
     * year in brackets, and a shareable item's URI after a space; without a title the URI alone is
     * used. Example: title Aria, artist A, no album, year 1900 and shareable URI u give "Aria (A,
     * 1900) u", which is then wrapped by listening_to.
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        if (item != null) {
            msg = item.title;
            // No title: the URI becomes the whole text, and no bracketed details or extra URI are
            // added, since both belong to the titled branch only.
            if ((msg == null) || (msg.length() == 0)) {
                msg = "";
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    msg = item.uri;
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Only present parts are joined with ", ", so the brackets never hold a leading or
                // doubled comma; with all three blank no brackets are added.
                if (hasArtist || hasAlbum || hasYear) {
                    msg += " (";
                    if (hasArtist) {
                        msg += artist;
                        if (hasAlbum) {
                            msg += ", " + album;
                            if (hasYear) {
                                msg += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            msg += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        msg += album;
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        msg += year;
                    }
                    msg += ")";
                }

                if (item.isShareable()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            }
        }
        // The result is always the listening_to format applied to msg, even when msg is empty.
        return getString(R.string.listening_to, msg);
    }

    /**
     * Last step of setting a ringtone, notification or alarm sound: checks the storage write
     * permission and either asks for it or calls setRingtone directly. Callers reach it only after
     * canWriteSettings holds.
     */
    private void requestStoragePermissionAndSet(int type, int position) {
        // Stored first because a permission prompt answers later in onRequestPermissionsResult,
        // which reads pendingTrackIndex rather than this call's position.
        pendingPermissionType = type;
        pendingTrackIndex = position;

        // check for external storage writing permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale branch runs when the user has declined before; the request is then
            // made only after they confirm the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show explanation dialog
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        // showConfirmDialog wires this listener to both buttons, so the button
                        // code tells OK from Cancel; anything but OK abandons the pending request.
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, so
                                // onRequestPermissionsResult maps codes 1, 2 and 3 back to
                                // ringtone, notification and alarm.
                                ActivityCompat.requestPermissions(
                                        Radio249853.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                return;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
                // Returns with the pending fields still set, because the dialog or the permission
                // result will use them.
                return;
            }
            ActivityCompat.requestPermissions(
                    this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // permission request codes 1..3 map to ringtone types 1, 2 and 4
        switch (type) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // Reached only when the permission was already held and setRingtone has run, so nothing
        // stays pending.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Radio249853_PlaylistManager, a service, to read the saved playlist JSON, passing the
     * given maximum age through. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; PlaylistManagerReceiver adopts the list on the first and calls expandPlaylist on
     * the second.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.syrania.operamusicradio.Radio249853.PlaylistManager.action.LOAD", null,
                this, Radio249853_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249853_playlist.json");
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called with fetched info. The pending fields are cleared at once so a state save no longer
     * records a running fetch; the dialog swap is posted to the main handler, where progress
     * dialog 3 is discarded and info dialog 2 is filled and shown.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog instead of keeping it for
                    // reuse, so the next info request builds a new one.
                    removeDialog(3);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the item's URI differs from
                    // lastBadHtml.
                    Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the mode to the activity playlist and to the service's playlist, which may be a
     * different object, persists its name under PLAYLIST_MODE and toasts the message; the options
     * menu passes null, which shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist p = audioService == null ? null : audioService.getPlaylist();
        if (p != null) {
            p.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        showToast(message);
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode and the name
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        showToast(message);
    }

    /**
     * Fills the dialog fields for an item. Stats count only when they are not the same object
     * ListenerStats.empty() returns, a reference comparison; then the status, listener counts and
     * bitrate become the stats section. Artist, album and year are always blanked here, so
     * onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String trackInfo;
        if (stats != null && stats != ListenerStats.empty()) {
            String nl = System.getProperty("line.separator");
            // Example: item title T and song title S give T, two line separators, then S; an empty
            // song title leaves just T.
            trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + nl + nl + stats.getSongTitle() : item.title;
            String status = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners));
            String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners));
            String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners));
            String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
            trackInfo = status + nl +
                    currentListeners + nl +
                    peakListeners + nl +
                    maxListeners + nl +
                    bitrate;
        } else {
            trackInfoTitle = item.title;
            trackInfo = "";
        }
        trackInfoShoutcast = trackInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One click listener serves both buttons, so callers switch on BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when isPlaying is true and the
     * service's playlist matches this one. Example: the service plays another playlist, so
     * isPlaying is true but the match fails and play stays visible. Both views are looked up once
     * and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playPauseVisible = !isPlaying || !isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPauseVisible) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPauseVisible) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose path from getCachePath
     * exists on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL never counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * WRITE_SETTINGS cannot be asked for with a runtime prompt. After the user confirms, the
     * system screen for this package opens with request code 50; onActivityResult re-reads
     * canWriteSettings and, if granted, continues to the storage step with the stored type and
     * position.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent ringtoneIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        ringtoneIntent.setData(Uri.parse("package:com.syrania.operamusicradio"));
                        startActivityForResult(ringtoneIntent, 50);
                        return;

                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping its place. If the
     * service holds a list that differs from the activity's and does not match the new one,
     * nothing changes; otherwise the current index and playback state are carried over before the
     * service gets the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // The receivers assign newPlaylist to playlist before calling here, so this test
                // compares the service's list with the new list itself.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when it still points at the service's
                    // current item; otherwise the item is looked up in the new list by identity,
                    // then by URI. Example: the service plays the item at index 5 of the old list
                    // and the new list holds it at 7, so indexOf gives 7 and the new cursor moves
                    // there. An index of -1 or out of range leaves the new cursor alone.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state, which savePlaybackState
                // later stores as playerState.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, in which case the new list is handed
            // over without any index or state adjustment.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored, which is how the options-menu mode changes stay silent.
     */
    private void showToast(String message) {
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
     * -1 means no colour supplied: the text colour is read from the toolbar_theme attribute if it
     * resolves, otherwise textColor keeps its previous value. That colour tints the play, pause
     * and stop icons (SRC_IN keeps their shape and replaces their colour) and colours the title
     * and time labels.
     */
    private void applyToolbarTheme(int titleTextColor) {
        if (titleTextColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                titleTextColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeResId));
                textColor = titleTextColor;
            }
        }
        else {
            textColor = titleTextColor;
        }

        controlColor = textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            controlColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, themeResId), textColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        trackTitle = (TextView) findViewById(R.id.time_current);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates before handing work to SetRingtoneService: external storage must be mounted, a
     * playlist and an item at the position must exist, the item must not be live, and a plain
     * ringtone needs telephony. Each failure shows its own long toast.
     */
    private void setRingtone(int position, int ringtoneType) {
        AudioItem item = null;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLive()) {
                        // 1 is RingtoneManager.TYPE_RINGTONE, so only ringtones need a phone
                        // radio; notification and alarm sounds go ahead on any device.
                        if (hasCellularPhone() || (ringtoneType != 1)) {
                            // Unless we're saving a ringtone on a device without telephony, save it
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service receives the item, its playlist folder and the type; its
                            // outcome arrives as RINGTONE_SET or ERROR broadcasts, for which
                            // onStart registers a receiver.
                            intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up lazily and caches it; unlike the title view and seek bar, onStop does not
     * drop this cache.
     */
    private void setTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Starts the track at a position. The item comes from the adapter, so the position is an
     * adapter position, and nothing happens without both an item and a service. The service gets
     * this playlist and a play intent with TRACK_INDEX through startService, which keeps it
     * running past unbinding; if not bound, binding here lets audioConnection refresh the controls
     * once connected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // get the selected track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if ((item != null) && (audioService != null)) {
            // Set the playlist and start the AudioService
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes refreshPlaybackUi set the title from the
            // service's now-playing text, since it only sets the title when this reference is
            // null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Remembers the text in statusText even when the label is not found, so it can still be saved
     * and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager constants; setRingtone, its only
     * caller, receives only those.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a list skeleton with the same folder, modes and id as onCreate's direct build and
     * hands it to the manager through the static setSharedPlaylist, while the intent carries only
     * resource ids, the file name and SAVE_AFTER_EXPANDING. The result returns as
     * PLAYLIST_EXPANDED, whose handler stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.syrania.operamusicradio.Radio249853.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio249853_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.folder = "Radio249853/radio_playlist_889780_740234_249853";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.playlistId = getClass().getName();
        Radio249853_PlaylistManager.setSharedPlaylist(pe.build());

        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249853_track_files);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249853_track_titles);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249853_track_descriptions);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249853_track_types);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249853_playlist.json");
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshProgress();
    }

    /**
     * Attaches or refreshes the adapter, scrolls to the saved listIndex, and performs a pending
     * auto-play or refresh start. A start happens only when the service is stopped, or paused on a
     * different playlist, so reopening the screen does not interrupt what this playlist is already
     * playing.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249853));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Activity-private preferences hold the row position written by savePlaybackState; with
        // nothing saved the list scrolls to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        if (playlist != null && audioService != null) {
            // Example: AutoPlayTrack 2 while the service is paused on another playlist, so
            // playTrack(2) runs. If it is paused on this playlist nothing starts, but
            // autoPlayTrack is still reset so the request is not retried.
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending refresh there is nothing to start, and refreshPending is left
                // as it is.
                if (!refreshPending) {
                    return;
                }
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Named preference file for the shuffle and repeat modes, separate from the activity-private
     * file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL, so expanded and rebuilt lists start in sequential order; the shuffle
     * toggle in onClick reads playlist.shuffleMode directly when a playlist exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;
        if (sm == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            sm = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return sm;
    }

    /**
     * Stores the first fully visible row as listIndex (-1, when no row is fully visible, becomes
     * 0) and, with a playlist, its playback state name and current index. commit writes
     * synchronously before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItem == -1) {
                topItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItem);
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
     * True only with a service, a playlist, and a service playlist that matches this one;
     * receivers and controls use it to ignore another playlist's playback.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Forces the label visible because the timer may stop while the label is hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 an app may write system settings without a special grant, so only newer
     * releases need the check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service does not prevent setting ringtones
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh icon with the refresh_progress layout as an action view. Before the
     * options menu exists refreshMenuItem is null, so the request is kept in startProgressPending
     * and applied by onCreateOptionsMenu.
     */
    private void updateRefreshProgress() {
        boolean doLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            doLater = false;
        } else {
            doLater = true;
        }
        startProgressPending = doLater;
    }

    /**
     * The seek bar is looked up lazily and cached; onStop clears that cache.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A null action view restores the plain refresh icon, and clearing the flag stops a later menu
     * build from showing the spinner again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * Acts only while the service plays this playlist. With a track it sets the title (only when
     * the title view is not cached), shows the elapsed time and starts the one-second poll if
     * playing; without one it shows 0:00. Play and pause visibility follows isPlaying either way.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current list to the manager through setSharedPlaylist, then asks it to write
     * Radio249853_playlist.json, the same file loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.syrania.operamusicradio.Radio249853.PlaylistManager.action.SAVE", null,
                this, Radio249853_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249853_playlist.json");
        Radio249853_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Log an analytics event
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio249853");
    }

    /**
     * The group id carries the action and the item id carries the row position, both read back in
     * onContextItemSelected. Invalid positions give an empty menu, and the ringtone entry also
     * needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249853_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Its
     * resultCode is not consulted; the grant is re-read with canWriteSettings, and a refusal drops
     * the pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control-strip and indicator taps. Play, pause and stop go to the service as
     * intents; previous and next go to the service only when it plays this playlist, otherwise
     * they just move this list's cursor and redraw it.
     */
    @Override
    public void onClick(View source) {
        if (source != null) {
            switch (source.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Playback resumes at the playlist's current index, or at 0 without a
                        // playlist.
                        intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        // Log an analytics event
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio249853");
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        // Not playing this list: only the cursor moves and the list is redrawn to
                        // show it; nothing starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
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
                    break;
                }

                case R.id.indicator_shuffle: {
                    // Toggle: SEQUENTIAL switches to SHUFFLE and any other mode switches back to
                    // SEQUENTIAL. Without a playlist the current mode comes from getShuffleMode.
                    if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist the
                    // cycle starts from OFF.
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

                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Handles the row context menu: the item id is the row position and the group id the action.
     * Groups 6 and 1 to 4 come from onCreateItemContextMenu; 11 to 19 cover downloads, playing a
     * row, pause, stop, progress reset and cache deletion. Unknown groups and id -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean logPlayEvent = false;
        switch (item.getGroupId()) {
            // Remembers the item and shows progress dialog 3; onPrepareDialog then starts the
            // fetch for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Each ringtone kind first needs the write-settings grant; with it the storage step
            // runs, otherwise the settings request starts and continues from onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Shares describeItem's text for the row as plain text, with the station name as the
            // fallback when that text is empty.
            case 4: {
                Intent shareIntent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            String msg = describeItem(ai);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Downloads a track and plays it afterwards. The PLAY intent for AudioService carries
            // the track, player type, playlist id and manager prefix, plus a PendingIntent that
            // reloads the saved playlist, and is itself wrapped in a PendingIntent passed to the
            // cache service. Fresh IdGenerator request codes keep each PendingIntent distinct,
            // since intents that compare equal under one request code share a single
            // PendingIntent.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        int requestCode = IdGenerator.next();

                        Playlist p = playlist;
                        String sTitle = track.title;
                        Intent serviceIntent = new Intent("com.syrania.operamusicradio.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            serviceIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", p.id);
                        }
                        serviceIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio249853_PlaylistManager.getActionPrefix());

                        if ((sTitle != null) && !sTitle.isEmpty()) {
                            serviceIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", sTitle);
                        }

                        Intent loadIntent = Radio249853_PlaylistManager.createLoadIntent(this, "Radio249853_playlist.json");
                        serviceIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        // If no PendingIntent was created nothing is downloaded, and the menu
                        // event still counts as handled.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The bound cache service is preferred; otherwise an explicit DOWNLOAD
                        // intent with AUTOPLAY and the same PendingIntent asks the service to
                        // start.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri, false, true, autoPlayIntent);
                        } else {
                            Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", track.uri);
                            intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                            intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        logPlayEvent = true;
                    }
                }
                break;

            // Download only, with AUTOPLAY false on the intent fallback; live and non-downloadable
            // tracks are skipped, as in group 11.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", track.uri);
                            intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                logPlayEvent = true;
                break;

            // Pause and stop (16 and 17) act only when the row is the current track of the
            // playlist the service is playing.
            case 16:
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resets a row's progress. For the track the service is on, playback is reset and its
            // cached progress zeroed; for any other row only the cached progress is zeroed, which
            // needs the cache service. The list is redrawn only if something was reset.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service or, when unbound, with a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.uri);
                        } else {
                            Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // One play event is logged for the download-and-play group and the direct play groups;
        // other actions log nothing here.
        if (logPlayEvent) {
            // Log an analytics event
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio249853");
        }
        return true;
    }

    /**
     * Sets up views and state in a fixed order: controls and list first, then the saved instance
     * state, then the auto-play extra, then the playlist, so updateAdapter and the restored title
     * find their views. The playlist is built directly when it needs no expansion, otherwise
     * loaded through the manager unless a load or expand is already under way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio249853_activity_title);

        // The control strip is a ViewStub replaced by radio_controls; NO_ID leaves the inflated
        // root with its own layout id.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
        // Adapter changes do not alter the RecyclerView's own size, which lets it skip full layout
        // passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset, so the default id from StationNames is used.
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultId(this);
        }

        // Local copy that also turns true when a fetch was pending, while the field keeps the
        // saved dialog flag; either one makes the load below pass a max age of 0 instead of
        // 86400000.
        boolean showingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }

        // AutoPlayTrack defaults to -1, so nothing starts automatically without the extra.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // With no load or expand running, choose between the manager path and a direct build; with
        // one running, its broadcast will deliver the list, so only the flags and spinner are set
        // up.
        if (!Radio249853_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249853_track_types, R.array.Radio249853_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }
            else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays, with repeat OFF and this class name as its id, and shown at once; the
                // service receives it later in audioConnection.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.folder = "Radio249853/radio_playlist_889780_740234_249853";
                Playlist.PlaylistExpander expander = pe.withResources(
                        this,
                        R.array.Radio249853_track_files,
                        R.array.Radio249853_track_titles,
                        R.array.Radio249853_track_descriptions,
                        R.array.Radio249853_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                updateAdapter();
            }
        }
        else {
            // a playlist load or expand operation is in progress
            if (savedInstanceState == null) {
                // On a fresh start during a running operation there is no saved state, so both
                // flags are recomputed.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio249853_track_types,
                        R.array.Radio249853_track_files);
            }
            // Only an expansion shows the spinner; a load finishes without it.
            if (Radio249853_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded once, at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: each is built once per id and refilled by onPrepareDialog on every show. Id
     * 2 is the track-info dialog, whose inflated view is kept in trackInfoView for that refilling;
     * id 3 is the indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch with interruption and discards the dialog so
                        // the next request builds a new one; with no task running the dialog
                        // instance is kept.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Builds the options menu: share stays only when enabled, refresh only when needRefreshAction
     * is set, and the refresh item is remembered for the spinner, which is re-applied if it was
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) { // is expanding
                updateRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the content ad into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The info task is cancelled with interruption and both pending fields are cleared, so no
     * fetch stays attached to this instance.
     */
    @Override
    protected void onDestroy() {
        // Get rid of the track info task
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat choices need a playlist, and mode changes pass a null message so they stay silent.
     * Shuffle choices leave handled false, so the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Shows no_current_track without checking playback.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Scroll position and state are saved before the expansion replaces the list.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio249853");
                Analytics.logEvent("Radio", "Refresh", null);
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

            // Share text: the service's now-playing text unless it is empty or the no_track
            // placeholder, plus a shareable item's URI; without a service track, describeItem of
            // the playlist's current row; the station name if both give nothing.
            case R.id.share: {
                String msg = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem ai = audioService.getCurrentItem();
                    if ((ai != null) && ai.isShareable()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += ai.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msg = describeItem(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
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
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves list position and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Called before each show of a managed dialog. For id 2 each section (artist, album, year,
     * listener stats, description) is shown with its heading and divider only when its text is
     * non-empty. For id 3 the fetch for pendingItem starts here, with the task chosen by the kind
     * of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows track_has_no_title.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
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
                        // Scrolling is posted so it runs after the text has been laid out; before
                        // layout the scroll view would clamp the offset to its old content height.
                        if (scrollView != null) {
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
            // Choosing the info task: a live item gets a StreamInfoTask on its URI unless that URI
            // equals lastBadHtml, in which case empty stats are shown at once; an asset gets an
            // AssetInfoTask on a descriptor opened from the assets; anything else gets a
            // RemoteInfoTask on its URI.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        Radio249853Closure15 callback = new Radio249853Closure15(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }

                pendingItem = item;
                Radio249853Closure16 callback = new Radio249853Closure16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingTask = task;
                    try {
                        String path = item.uri;
                        String folder = playlist.folder;
                        // Example: folder a/b and uri t.mp3 give a/b/t.mp3; a null or empty folder
                        // gives t.mp3.
                        String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + path : path;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException ex) {
                        // If the asset cannot be opened, the pending fields are cleared and a
                        // callback built with the item is posted to the main handler.
                        ex.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio249853Closure17(this, item));
                        }
                        return;
                    }
                }

                RemoteInfoTask task = new RemoteInfoTask(callback);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no item to describe, a callback is posted to the handler and an error event is
            // logged.
            if (handler != null) {
                handler.post(new Radio249853Closure18(this));
            }
            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermissionAndSet. An empty grantResults array,
     * which arrives when the prompt is interrupted, counts as denied. The position is taken from
     * pendingTrackIndex, and the pending fields are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For manager-driven lists, refreshes the ad and re-syncs the list on return: an EXPANDED
     * status triggers another expansion, SAVED a load with max age 86400000; other statuses leave
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            // make sure the playlist is fresh
            PlaylistStatus status = Radio249853_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that state is being retained across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys read in onCreate. The dialog scroll offset is read live and stored only
     * while the info dialog shows; otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds with a START action; BIND_AUTO_CREATE creates the service if it is not running. The
     * receivers are registered with LocalBroadcastManager, so only broadcasts from this process
     * arrive, and the null checks keep a repeated onStart from registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            // Start the service (if it's not already running)
            serviceStarting = true;
            Intent audioIntent = new Intent("com.syrania.operamusicradio.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for events
        if (audioReceiver == null) {
            // Service events for state, now-playing text, position, track change and error, all
            // handled in AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.Radio249853.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio249853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio249853.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syrania.operamusicradio.Radio249853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syrania.operamusicradio.Radio249853.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Updates the controls at once from audioService when it is set; a new binding refreshes
        // them again in audioConnection.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding, the cache scan is cancelled, the service unbound, the receivers removed, the
     * cached title and seek bar views dropped so they are looked up again, and the spinner
     * cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio249853_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * -1 means no swatch colour, leaving the controls' background unchanged; the title text colour
     * is applied either way, with -1 falling back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // do nothing
    }

    /**
     * Supplies the audio_main layout, in which onCreate finds the recycler, the control stub and
     * the ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Receives playlist manager results. Loaded and expanded lists replace the activity's list
     * with repeat OFF and the shuffle from getShuffleMode, are synced into the service and shown;
     * a not-loaded result triggers an expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.syrania.operamusicradio.Radio249853.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced, so matches compares the service's list with
                // the previous activity list: the service is updated only when it had no list or
                // was on this one.
                boolean updatePlayer = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist p = Radio249853_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // A loaded list is saved back at once; the expanded branch below does not save
                    // because expansion was requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.syrania.operamusicradio.Radio249853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.syrania.operamusicradio.Radio249853.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayer = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist p = Radio249853_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    updateAdapter();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no shared playlist was available.
                stopRefreshProgress();
            }
            else if (!"com.syrania.operamusicradio.Radio249853.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.syrania.operamusicradio.Radio249853.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                // IllegalArgumentException otherwise; only ERROR_EXPANDING has an effect.
                String status = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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

    /**
     * Receives service events and applies them to the controls only while the service plays this
     * playlist; track-change broadcasts are not acted on.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // The service is running, but it's not our playlist that's playing
                return;
            }
            if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
                final String sState = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
                intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and zeroes progress; Stopped resets progress, shows play
                // and blanks a real title; Playing refreshes from the service, which restarts the
                // progress poll; Paused shows play and starts blinking. Every state change redraws
                // the list.
                switch (AudioService.PlaybackState.valueOf(sState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The no_track placeholder is kept, so the title is blanked only when it
                        // showed real text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            // Blank the status text
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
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
            }
            else if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // An absent SEEK_POSITION extra reads as 0.
                    int seekPos = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    int seekPos = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; while stopped, new text blanks the
                // title unless the title currently shows that placeholder.
                if ((status == null) || (status.length() == 0)) {
                    status = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        // Blank the status text
                        status = "";
                    }
                }
                setTrackTitle(status);
            }
            else if (!"com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a broadcast without a message changes nothing.
                String msg = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries for every playlist item with
     * files on disk and with what the service is playing, then redraws the list if anything
     * changed. It reads everything through the activity field, which has to be set before execute,
     * and checks isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio249853 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Read once per run: storage availability decides whether cached files count, and
                // network state whether queued items may start downloading.
                boolean cacheAllowed = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
                    for (int i = 0; (i < len) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);

                            if (activity.audioCacheService.isReady(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A marked item must still have its file
                                if (cacheItem.marked) {
                                    // A marked entry is unmarked when storage is unavailable or
                                    // its file is gone; a DOWNLOADED but unmarked entry is marked
                                    // if its file exists, else reset to NONE. Example: DOWNLOADED,
                                    // unmarked, file present, so it is marked now, and the next
                                    // run finds it marked with its file and changes nothing.
                                    if (!(cacheAllowed && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setMarked(key, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setMarked(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only when online and when the
                                // track is downloadable and not live; a PLAYING or STREAMING
                                // status on anything but the service's current item becomes
                                // STOPPED.
                                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                        && (!isServicePlaylist || !isCurrentAudioItem)) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING by how it
                            // plays, or PAUSED; when it is neither playing nor paused its status
                            // is left alone and no change is recorded for it.
                            if (isServicePlaylist && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                }
                                dirty = true;
                            }
                        }
                    }
                }
                else {
                    // No AudioService, but still check all the items
                    int len = activity.playlist.size();
                    // Without the service only the marked and DOWNLOADED reconciliation runs;
                    // queued downloads and playback statuses are left untouched.
                    for (int i = 0; (i < len) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isReady(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.marked) {
                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setMarked(key, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setMarked(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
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
            // The flag is boxed because the raw AsyncTask passes its result as an Object.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when the run was not cancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && (activity.recyclerView != null)) {
                // Update the displayed status
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
