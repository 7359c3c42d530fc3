/*
 * Shows a radio playlist in a RecyclerView through PlaylistAdapter and controls playback by
 * sending action intents to AudioService, while staying bound to that service to read its state.
 * The playlist either comes from resource arrays right away or arrives later from
 * Radio249857_PlaylistManager. This activity starts that manager with LOAD, EXPAND and SAVE
 * intents and learns the outcome from local broadcasts; the player reports its state changes the
 * same way. onStart binds the player and registers the three receivers, and onStop saves an
 * expandable playlist, unbinds and unregisters them. Context-menu actions cover track info
 * dialogs, setting a track as a ringtone, notification or alarm sound behind write-settings and
 * storage permission steps, sharing, and cache downloads through AudioCacheService.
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
 * Implements the click listener for the transport buttons and the adapter's row click and row
 * context-menu callbacks, so the adapter created in refreshTrackList calls back into this
 * activity.
 */
public class Radio249857 extends AndromoActivity implements android.view.View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener {

    /**
     * Lower-cases the type label and adds a suffix, giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Storage-permission request codes. Each one is also stored as pendingPermissionCode, and
     * onRequestPermissionsResult and ensureStoragePermission map it to the RingtoneManager type to
     * set.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the ringtone flow.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids of the managed dialogs, built in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // context menu groups
    private static final int SET_RINGTONE_CONTEXTMENU_GROUP = 1;
    /**
     * onContextItemSelected switches on these group ids and reads the playlist index back from the
     * item id, so each value must stay distinct from the others.
     */
    private static final int SET_NOTIFICATION_SOUND_CONTEXTMENU_GROUP = 2;
    private static final int SET_ALARM_SOUND_CONTEXTMENU_GROUP = 3;
    private static final int SHARE_TRACK_CONTEXTMENU_GROUP = 4;
    private static final int TRACK_INFO_CONTEXTMENU_GROUP = 6;
    private static final int ADD_TO_AUDIO_CACHE = 11;
    private static final int PRE_CACHE = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_TRACK = 14;
    private static final int PLAY_TRACK_SECONDARY = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int SET_FINISHED_STATUS = 18;
    private static final int DELETE_AUDIO_CACHE = 19;

    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // set by onToolbarSwatchReady() and used as the music controls background
    private int toolbarSwatchColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with R.string.no_track to decide whether to blank the title
     * on stop.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means unset, and onCreate then replaces it with StationNames' default id; the share
     * actions use it for the fallback message.
     */
    int stationId = -1;
    /**
     * Carry a request across the permission dialog and the settings screen: the request code, and
     * the playlist index that is passed through as ringtoneType. A value of -1 means nothing is
     * pending, and the denial, cancel and completion paths reset both fields.
     */
    private int pendingPermissionCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;

    private CacheSyncTask cacheSyncTask;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * applyToolbarColor overwrites these; the initial value survives only when it is called with
     * -1 and no toolbar theme resolves.
     */
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * serviceBinding marks a bindService call that is still waiting for onServiceConnected.
     * onStart checks both flags so it binds only once, and onStop clears both only when the
     * service was bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The context menu and its handlers check these flags. With all of them false, as set here,
     * only the track info entry is added.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = false;
    private boolean shareOptionEnabled = false;

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu. Until then updateRefreshAction sets
     * progressWhenReady so the spinner is applied once the menu is built. needRefreshAction
     * decides whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * The activity's list. When the service already holds a matching list, onServiceConnected
     * replaces this with the service's instance so the rows show the list the player moves
     * through.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Track info dialog state is kept in fields so onSaveInstanceState can store it and
     * onPrepareDialog can redraw the dialog after recreation.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * isNewTrackInfoHtml compares an item's uri with this; an equal uri skips the live-stream
     * lookup. It is restored from saved state in onCreate.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * The item whose info is being fetched and the task fetching it. Both are set in
     * onPrepareDialog and cleared by showTrackInfo or a cancel. The item is saved in state so a
     * recreated activity still knows what it was fetching.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingInfoTask;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * playlistExpandable is true when the track resources need the playlist manager. It is saved
     * in state and gates onStop's save and onRestart's reload.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configurationChanging;

    /**
     * Keys in the shared audio preferences; the values are stored as the enum's name().
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Phase of the blinking time label, flipped on each blinker tick.
     */
    private boolean blinkOn = false;

    private TextView timeCurrentView;

    /**
     * Created with the activity, so it is bound to the main thread's looper; showTrackInfo and
     * onPrepareDialog post UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBindingTask infoLoader;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none.
     * onServiceConnected or refreshTrackList uses it, whichever first finds both a playlist and a
     * service, and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect it takes the service instance, refreshes the controls, and reconciles playlists.
     * A service with no list receives this one, and a service with a matching list supplies its
     * instance to the activity and the adapter. Any pending auto-play then starts.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // Called when the connection with the service is established
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // When the service is paused on this playlist, the time label starts blinking at once
            // instead of waiting for the next state broadcast.
            if (audioService != null && isPlaylistPlaying()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Both the activity's and the service's lists must exist before playback can be
            // directed. If they do not match, the service's list is left as it is.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Taking the service's object means that the index changes and playback state
                    // the player makes show up directly in this activity's rows.
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }

                }

                // An explicit track index takes precedence over autoPlayPending. Both are cleared
                // so refreshTrackList does not start the same track a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is reset; audioService keeps the last reference.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;

    /**
     * On connect it selects audio_cache.dat as the current cache and passes this activity's own
     * cache file to mergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Called when the connection with the service is established
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio249857_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            // Drops the loader, which belongs to the cache service that just went away.
            infoLoader = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, and blinkOn holds the
     * phase. The callback does nothing until timeCurrentView has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the player once per second. A position of -1 means none is known and shows 0:00. It
     * re-posts itself only while isPlaying is true, so pausing or stopping ends the loop;
     * updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }
                    // Rescheduling is the only thing that keeps the loop running; without it, the
                    // time display would freeze after one update.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text: the title, then a parenthesised, comma-separated list of whichever of
     * artist, album and year are non-empty, then the uri when the item is shareable. For example,
     * title "Aria", artist "X", no album and year "1900" give "Aria (X, 1900)". With no title the
     * uri is used alone and nothing is appended. The result is formatted into
     * R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            // The title-less fallback skips the artist, album and uri suffixes. An item with no
            // title and a uri "u" gives just "u".
            if (text == null || text.length() <= 0) {
                text = item.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                }
            } else {
                String artist = item.artist, album = item.album, year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Each name after the first is joined with ", ", so an album and year with no
                // artist give "(Album, 1900)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // The space is added only when something precedes the uri.
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then asks for WRITE_EXTERNAL_STORAGE, after a rationale dialog if the
     * system says one is due, or sets the sound immediately if access is already granted. Only the
     * immediate path clears the pending fields here; the asking paths leave them for
     * onRequestPermissionsResult or the dialog handlers. Despite its name, ringtoneType is the
     * playlist index.
     */
    private void ensureStoragePermission(int requestType, int ringtoneType) {
        pendingPermissionCode = requestType;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dlg, final int which) {
                                // showConfirmDialog attaches this listener to both buttons, so the
                                // which code distinguishes OK from Cancel. Only OK keeps the
                                // pending request alive, and its result arrives in
                                // onRequestPermissionsResult.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio249857.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface arg0) {
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
                // our callback is onRequestPermissionsResult();
            }
        } else {
            // Permission has already been granted
            switch (requestType) {
                // The request code chooses the RingtoneManager type, and ringtoneType is passed on
                // as the playlist index.
                case REQUEST_RINGTONE_PERMISSION: {
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION_PERMISSION: {
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM_PERMISSION: {
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            // Reset here because no asynchronous callback will follow on this path.
            pendingPermissionCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMS through.
     * onCreate passes 0 when the track info dialog must be restored, and otherwise 86400000 ms,
     * which is one day. The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent intent = new Intent("com.syrania.operamusicradio.Radio249857.PlaylistManager.action.LOAD", null,
                this, Radio249857_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249857_playlist.json");
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Clears the pending fetch, then posts to the main thread, where it removes the progress
     * dialog, fills the dialog fields and shows the track info dialog. With no stats, or with the
     * very object ListenerStats.empty() returns, only the item title and no status block is used.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        pendingInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String nl = System.getProperty("line.separator");
                    // The empty instance is compared by reference, so a separate stats object with
                    // empty fields still builds the status block.
                    if (stats == null || stats == ListenerStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {

                        // A non-empty stream song title goes below the item title after a blank
                        // line: title "T" and song "S" give "T", line break, line break, "S".
                        trackInfoTitle = stats.getSongTitle().length() > 0
                                ? item.title + nl + nl + stats.getSongTitle()
                                : item.title;

                        // The status block has five lines joined by the platform line separator:
                        // online or offline state, current and unique listeners, peak listeners,
                        // maximum listeners, and bitrate.
                        trackInfoShoutcast = getString(stats.online != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl + getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners,
                                stats.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners,
                                stats.maxListeners) + nl
                                + getString(R.string.metadata_bitrate,
                                stats.bitrate);
                    }

                    // These three are blanked so onPrepareDialog hides their rows, and the scroll
                    // position restarts at the top for a new item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label is chosen by isNewTrackInfoHtml on the item's uri.
                    Analytics.logEvent("Radio", "Show Track Info", isNewTrackInfoHtml(item.uri) ? "Valid 7.html"
                            : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Static forwarder that reaches the private instance method through a given activity.
     */
    static void showTrackInfo(Radio249857 radio, AudioItem item, ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }

    /**
     * Resets the saved dialog scroll offset on the given activity and returns the new value, 0.
     */
    static int resetTrackInfoScroll(Radio249857 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the given activity's pending item and returns the cleared value, null.
     */
    static AudioItem clearPendingItem(Radio249857 radio) {
        radio.pendingTrackItem = null;
        return null;
    }

    /**
     * Clears the given activity's pending task reference without cancelling the task, and returns
     * null.
     */
    static TrackInfoTask clearPendingTask(Radio249857 radio) {
        radio.pendingInfoTask = null;
        return null;
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be the same
     * object, then persists it and shows an optional toast. A null or empty message means no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // commit writes synchronously, so the mode is on disk before the method returns.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edt = prefs.edit();
            if (edt != null) {
                edt.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                edt.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service is updated through its setRepeatMode method rather than by writing its list's
     * field, then the local list and the preferences follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edt = prefs.edit();
            if (edt != null) {
                edt.putString(PREF_REPEAT_MODE, repeatMode.name());
                edt.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same listener serves both OK and Cancel, so each listener passed here must switch on
     * which. cancelListener covers dismissal without a button, such as the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when the caller reports playing and
     * the service holds this playlist; for example, isPlaying true while the service plays another
     * list shows play. Views are looked up lazily because they come from the ViewStub inflated in
     * onCreate.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a connected cache service, a non-empty name, and a file on disk at the path
     * the service maps that name to.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null uri is never new; any other uri is new unless it equals lastBadTrackInfoHtml.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return html != null && !html.equals(lastBadTrackInfoHtml);
    }

    /**
     * Shows the confirm dialog every time. OK opens the system write-settings page for this
     * package, and onActivityResult continues with ensureStoragePermission if the grant is then
     * present.
     */
    private void requestWriteSettingsPermission(final int requestType, final int ringtoneType) {
        pendingPermissionCode = requestType;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dlg, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: URI opens the settings page for this app
                                // specifically rather than the general list.
                                Intent settintsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settintsIntent.setData(Uri.parse("package:com.syrania.operamusicradio"));
                                startActivityForResult(settintsIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface arg0) {
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Hands target to the service while trying to keep the service's current track. If the
     * service's list is not equal to the activity's playlist but matches target, the current index
     * is carried over. A service list that matches neither returns early and leaves the service
     * untouched. Otherwise target takes the service's playback state and becomes its playlist.
     */
    private void applyPlaylistToService(Playlist target) {
        if (audioService != null && target != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The activity's playlist is also what the receivers pass as target, so an equal
                // list skips the index carry and only copies the playback state.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(target)) {
                        return;
                    }
                    // The service list's own index is kept if it still points at the service's
                    // current item. Otherwise the item is looked up in target, first as an item
                    // and then by uri. For example, a current item with uri "u" found at index 2
                    // of target gives index 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = target.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // fall back to matching by URL
                                currentIndex = target.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A result of -1 or an index outside target's range leaves target's current
                    // index unchanged.
                    if (target.isValidIndex(currentIndex)) {
                        target.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied even when no index was carried, so the rows reflect
                // the service's state.
                target.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(target);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text, and later
     * calls only change its text.
     */
    private void showToast(String msg) {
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
     * A color of -1 means take the text color of the toolbar theme; any other value is used as
     * given. toolbarTextColor then becomes the theme's accent color relative to toolbarColor. The
     * play, pause and stop icons and the title and time text are tinted with toolbarColor.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
            }
        } else {
            toolbarColor = color;
        }

        // toolbarTextColor falls back to toolbarColor when no toolbar theme attribute resolves.
        toolbarTextColor = toolbarColor;
        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, toolbarThemeResId), toolbarColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream, and, for TYPE_RINGTONE only, that the
     * device has telephony. Each failure shows a long toast and returns. Otherwise
     * SetRingtoneService receives the item, its folder and the type.
     */
    private void startSetRingtone(int itemIndex, int ringtoneType) {
        String esd = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(esd)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (item.type.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds can still be set on a device without telephony; only the
        // ringtone type is refused.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The work happens in SetRingtoneService. Its result broadcasts are the actions
        // SetRingtoneReceiver is registered for in onStart.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Looks the view up on first use because it lives in the ViewStub layout and onStop does not
     * clear it.
     */
    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index, then, if the adapter yields an item and the service is
     * known, gives the service this playlist and sends its play action with TRACK_INDEX. With a
     * null audioService only the index changes. If not bound, it binds with the same intent and
     * onServiceConnected updates the UI; otherwise the UI updates now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set before the service gets the list, so a list shared with the service
            // already points at the chosen track.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // updatePlaybackUi refills the title only when this view reference is null, so
            // clearing it forces a fresh now-playing title.
            trackTitleView = null; // updatePlaybackUi() will fill it in

            // Binding with the play intent covers a play that arrives before onStart's bind has
            // connected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is recorded even if the view cannot be found, so onSaveInstanceState still saves
     * the latest title.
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
     * Maps the three RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException, and startSetRingtone passes only these three.
     */
    private String getRingtoneTypeName(int type) {
        int resid = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resid);
    }

    /**
     * Builds the base playlist settings, hands them to the manager through setCurrentPlaylist, and
     * asks the manager service to expand them from the track resource arrays and save the result.
     * Completion arrives as PLAYLIST_EXPANDED, or as an ERROR broadcast with ERROR_EXPANDING;
     * either one stops the spinner that updateRefreshAction starts here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.syrania.operamusicradio.Radio249857.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio249857_PlaylistManager.class);
        // The folder, modes and id match those onCreate uses for the non-expandable list, so both
        // paths produce playlists with the same settings.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio249857/radio_playlist_889780_740234_249857";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        // The manager reads this static current playlist when it handles the EXPAND intent, so it
        // must be set before startService.
        Radio249857_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio249857_track_files);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio249857_track_titles);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio249857_track_descriptions);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio249857_track_types);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249857_playlist.json");
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh spinner now, or defers it if the options menu is not built yet.
        updateRefreshAction();
    }

    /**
     * Creates the adapter on the first call and rebinds it afterwards, then restores the scroll
     * position from the listIndex saved by savePlaybackState. With a playlist and a service, a
     * pending auto-play runs only if the service is stopped, or paused on a different playlist, so
     * a track already paused here is not restarted. autoPlayTrack is reset whether or not it
     * played.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249857));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Activity-private preferences; the index defaults to row 0 when nothing has been saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        // Without both a playlist and a service, both auto-play flags are kept so
        // onServiceConnected can act on them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingSame = playlist.matches(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingSame = playlist.matches(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingSame)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file so the shuffle and repeat settings are stored under a fixed name
     * rather than per activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL, the value the local starts with. It seeds the shuffle mode of every
     * playlist built or loaded here.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state name and current index. It runs from onPause and before a refresh,
     * and refreshTrackList reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION is stored as 0 so the later scrollToPosition receives a valid row.
            int firstVisitbleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisitbleItem == RecyclerView.NO_POSITION) {
                firstVisitbleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edt = prefs.edit();
                if (edt != null) {
                    edt.putInt("listIndex", firstVisitbleItem);
                    if (playlist != null) {
                        edt.putString("playerState",
                                playlist.playbackState.name());
                        edt.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    edt.commit();
                }
            }
        }
    }

    /**
     * False until the service has connected; matches compares contents, so the service may hold a
     * different object than this activity.
     */
    private boolean isPlaylistPlaying() {
        // handle case where service is playing something other than this Activity's URL
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 the write-settings grant is not a runtime setting, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Treats a missing TelephonyManager as telephony present. Only a reported PHONE_TYPE_NONE
     * counts as no phone, and that hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tk = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tk == null || tk.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts the progress layout in the refresh item's place. If the menu is not built yet,
     * progressWhenReady asks onCreateOptionsMenu to do it later.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clearing the action view restores the normal refresh icon, and the deferred flag is cleared
     * so a later menu build does not show a spinner again.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Acts only when the service is playing this playlist. The title is filled only while
     * trackTitleView is null, then the time label is set and a progress tick is scheduled one
     * second later if the player is playing, then play and pause visibility is updated.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // After setTrackTitle looks the view up, later calls skip this until playTrack or
                // onStop clears it again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeCurrentText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // The first tick is delayed one second, so the time just written is not read again
                // immediately.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeCurrentText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the manager, then sends SAVE; completion arrives as PLAYLIST_SAVED or
     * as an ERROR with ERROR_SAVING.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.syrania.operamusicradio.Radio249857.PlaylistManager.action.SAVE", null,
                this, Radio249857_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249857_playlist.json");
        // As with EXPAND, the manager takes the list from this static slot, so it must be set
        // before the intent is sent.
        Radio249857_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink timer and leaves the time label visible, so a label stopped in its hidden
     * phase does not stay hidden. Called on Preparing, Playing and Stopped states.
     */
    private void startBlinker() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink timer; called when playback is reported as paused.
     */
    private void stopBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249857_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names from a resource array, handed to the base activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings page: if the grant is now present and a request is
     * pending, continue to the storage-permission step; otherwise drop the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingRingtoneType != -1) {
                    ensureStoragePermission(pendingPermissionCode, pendingRingtoneType);
                }
            } else {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
            }
        }

        // super runs for every request code, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the current index, or 0 without a playlist, plus the player type. Pause and stop
     * send their actions. Previous and next go to the service when it plays this playlist;
     * otherwise they move the local cursor and redraw the rows. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent, so TRACK_INDEX refers
                    // to this list's rows.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio249857");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Only a service already on this playlist is told to skip; otherwise the service
                // would skip within some other list.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return;
                } else {
                    // Moving the cursor changes which row is marked current, so every row is
                    // redrawn.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return;
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // With no playlist the mode comes from currentShuffleMode, which is SEQUENTIAL, so
                // the first tap turns shuffle on.
                Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // With no playlist the cycle starts from OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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
     * A negative index, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) return;
        playTrack(trackIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio249857");
    }

    /**
     * Every entry uses the row position as its item id, which onContextItemSelected reads back as
     * the playlist index. An invalid position adds nothing at all. A null item still gets the
     * generic header but no track info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Only this entry is added without a flag check, as long as the item exists.
                menu.add(TRACK_INFO_CONTEXTMENU_GROUP, itemPosition, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and telephony, which matches the check
            // startSetRingtone makes later.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(SET_RINGTONE_CONTEXTMENU_GROUP, itemPosition, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(SET_NOTIFICATION_SOUND_CONTEXTMENU_GROUP, itemPosition, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(SET_ALARM_SOUND_CONTEXTMENU_GROUP, itemPosition, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(SHARE_TRACK_CONTEXTMENU_GROUP, itemPosition, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the playlist index, and the group id selects the action. Unknown groups
     * go to super, and handled groups return true, including ADD_TO_AUDIO_CACHE when it exits
     * early without a PendingIntent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int menuItemId = item.getItemId();

        // Entries added here use the row position as their id, so items with id -1 are passed
        // straight to super.
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        switch (groupId) {
            // Stores the item and shows the progress dialog; onPrepareDialog finds
            // pendingTrackItem and starts the matching info task.
            case TRACK_INFO_CONTEXTMENU_GROUP: {
                if (playlist != null) {
                    AudioItem pli = playlist.getItem(menuItemId);
                    if (pli != null) {
                        pli.type.isLive();
                        pendingTrackItem = pli;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            // Each sound type first needs the write-settings grant, then storage permission, and
            // then startSetRingtone runs. The menu item id is passed through as the playlist
            // index.
            case SET_RINGTONE_CONTEXTMENU_GROUP: {
                if (ringtoneAllowed) {
                    // Without the grant the settings page opens first, and onActivityResult
                    // resumes from there with the same request and index.
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_RINGTONE_PERMISSION, menuItemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, menuItemId);
                    }
                }
                break;
            }
            case SET_NOTIFICATION_SOUND_CONTEXTMENU_GROUP: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_NOTIFICATION_PERMISSION, menuItemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, menuItemId);
                    }
                }
                break;
            }
            case SET_ALARM_SOUND_CONTEXTMENU_GROUP: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_ALARM_PERMISSION, menuItemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, menuItemId);
                    }
                }
                break;
            }
            // Builds plain-text share content from the selected track and lets the user choose the
            // target app.
            case SHARE_TRACK_CONTEXTMENU_GROUP: {
                Intent intent = null;

                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(menuItemId);
                        if (shareItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String message = buildNowPlayingText(shareItem);
                            // The station name is the fallback if the built text is empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);

                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Builds a play intent for this track carrying the playlist id, the manager's action
            // prefix, the title and a PendingIntent that reloads the saved playlist. It wraps that
            // intent in a PendingIntent and passes it to the download with auto-play requested. It
            // uses the cache service directly when connected, and otherwise sends a DOWNLOAD
            // intent.
            case ADD_TO_AUDIO_CACHE: {
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(menuItemId);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLive()) {
                        // PendingIntents match on their intent and request code but not on extras,
                        // and flag 0 returns an existing match. A fresh code per click keeps an
                        // earlier track's play extras from being reused.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = cacheItem.title;
                        Intent playIntent = new Intent("com.syrania.operamusicradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", menuItemId);
                        playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio249857_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio249857_PlaylistManager.createLoadIntent(this,
                                "Radio249857_playlist.json");
                        playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // A null PendingIntent stops the action with an error toast before any
                        // download starts.
                        final PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(cacheItem.uri, false, true, autoPlay);
                            } else {
                                Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio249857");
                    }
                }
                break;
            }
            // Downloads with no play request. Live streams and items that are not downloadable are
            // skipped.
            case PRE_CACHE: {
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(menuItemId);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(cacheItem.uri);
                        } else {
                            Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the connected cache service; with none, nothing happens.
            case CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem cacheItem = playlist.getItem(menuItemId);
                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            }
            case PLAY_TRACK:
            case PLAY_TRACK_SECONDARY: {
                playTrack(menuItemId);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio249857");
                break;
            }
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track, so a menu on another row cannot pause unrelated playback.
            case PAUSE_TRACK: {
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case STOP_TRACK: {
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // For the current track, playback is reset and the cached progress set to 0. For any
            // other track, only the cached progress is set to 0, which needs the cache service.
            // The rows are redrawn only if something changed.
            case SET_FINISHED_STATUS: {
                if (audioService != null && playlist != null) {
                    boolean stateChanged = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Rewinds the current track instead of stopping it, so the row reads as
                        // finished.
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(menuItemId), 0);
                        }
                        stateChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(menuItemId), 0);
                        stateChanged = true;
                    }

                    if (stateChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy through the connected service or, with none, through a
            // DELETE intent.
            case DELETE_AUDIO_CACHE: {
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(menuItemId);
                    if (cacheItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(cacheItem.uri);
                        } else {
                            Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", cacheItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and list, restores dialog and menu state, reads the auto-play index,
     * then either asks the manager to load, or builds the playlist from resources, or waits for a
     * load already running. It ends by setting the volume stream, loading the ad, recording the
     * rotation and tinting the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249857_activity_title);

        // The controls layout is inflated in place of the stub, so the lookups of play, pause and
        // stop below depend on this step.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id from the layout rather than giving it the
            // stub's id.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View view = viewStub.inflate();
            if (null == view) {
                viewStub.setVisibility(View.GONE);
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
        // Row size does not depend on the adapter's contents, so the list skips re-measuring
        // itself on data changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fills the station id only while it is still unset.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean needTrackInfoDialog = false;

        // These keys mirror those written in onSaveInstanceState; a pending item here means a
        // track info fetch was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                needTrackInfoDialog = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The notification flag is read, but it does not affect the startup path.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Always false at creation, so only an explicit AutoPlayTrack index triggers auto-play
        // from launch.
        autoPlayPending = false;

        // When no load is running, an expandable playlist is requested from the manager and any
        // other playlist is built now. When a load is running, its broadcast will supply the list.
        if (!Radio249857_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio249857_track_types, R.array.Radio249857_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 forces a fresh load when track info is being restored; otherwise
                // a playlist up to 86400000 ms (one day) old is accepted.
                loadPlaylist(showingTrackInfo || needTrackInfoDialog ? 0L : 86400000L);
            } else {
                // The playlist is built synchronously from the four track resource arrays and
                // shown at once, with no manager involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio249857/radio_playlist_889780_740234_249857";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Radio249857_track_files, R.array.Radio249857_track_titles,
                        R.array.Radio249857_track_descriptions, R.array.Radio249857_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = currentShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.playlistId = getClass().getName();
                playlist = trackExpander.build();
                refreshTrackList();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio249857_track_types, R.array.Radio249857_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion that is already running gets its spinner back.
            if (Radio249857_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may return null, hence the check.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 takes the color from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyToolbarColor(-1);
    }

    /**
     * The track info dialog is inflated here, and trackInfoView is kept so onPrepareDialog and
     * onSaveInstanceState can reach its views. OK or cancel clears showingTrackInfo. Cancelling
     * the progress dialog cancels a running info task and removes the dialog, so the next show
     * builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with no parent because the AlertDialog supplies its own container.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel takes effect only with a task in flight. Removing the dialog discards the
                // managed instance so later prepares start from scratch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item stays, pinned to the action bar, only when sharing is enabled. The refresh
     * item stays only when the playlist needs it, and a deferred spinner request is applied once
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem share = null;
        // When the flag is off, the item is removed rather than hidden.
        if (shareOptionEnabled) {
            share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set only here, which is why updateRefreshAction must defer until the
        // menu exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad again once the delayed load arrives.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task and drops the item and service references.
     */
    @Override
    protected void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; cases that do not set handled let super also see the item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shows a toast only; it does not scroll the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the scroll position and state first, then expands the playlist from resources
            // again, which shows the spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio249857");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // Uses the service's now-playing text unless it is the no-track string, with the
            // current item's uri appended when it is shareable. Without a track, it uses the
            // playlist's current item, and finally the station name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // Comparing with R.string.no_track keeps the placeholder text out of the
                    // shared message.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item0 = audioService.getCurrentItem();
                    if (item0 != null) {
                        if (item0.isShareable()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += item0.uri;
                        }
                    }
                } else if (playlist != null) {
                    // -1 means the playlist has no current item, so the message stays empty and
                    // the station fallback applies.
                    if (playlist.getCurrentIndex() != -1) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Ensures the share intent never carries an empty text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            // The two shuffle cases persist the mode without a toast.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the scroll position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        configurationChanging = false;
    }

    /**
     * For track info, it fills the title, with a fallback string when empty, and shows each
     * artist, album, year, status and description row only when its text is non-empty. For the
     * progress dialog, it starts the info task matching the pending item: stream, asset or remote.
     * A null item posts an error runnable and logs the failure.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A null or empty title shows R.string.track_has_no_title instead of a blank
                    // line.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        title.setText(getString(R.string.track_has_no_title));
                    } else {
                        title.setText(trackInfoTitle);
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                final TextView contents = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each row's heading, divider and text are shown or hidden together, so a missing
                // field leaves no empty heading behind.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (contents != null) {
                        contents.setText(trackInfoArtist);
                        contents.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (contents != null) contents.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                final TextView contents2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (contents2 != null) {
                        contents2.setText(trackInfoAlbum);
                        contents2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (contents2 != null) contents2.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                final TextView contents3 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (contents3 != null) {
                        contents3.setText(trackInfoYear);
                        contents3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (contents3 != null) contents3.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView contents4 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (contents4 != null) {
                        contents4.setText(trackInfoShoutcast);
                        contents4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (contents4 != null) contents4.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView contents5 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (contents5 != null) {
                        contents5.setText(trackInfoDescription);
                        contents5.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after the dialog lays out the new description;
                            // scrolling before layout has no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (contents5 != null) contents5.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // The progress dialog carries no item of its own, so the fetch depends entirely on
            // pendingTrackItem having been set before showDialog.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // A live stream whose uri equals lastBadTrackInfoHtml skips the lookup and shows
                // the dialog straight away with empty stats.
                if (item.type.isLive()) {
                    if (isNewTrackInfoHtml(item.uri)) {
                        pendingTrackItem = item;
                        Radio249857Closure15 listener = new Radio249857Closure15(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        pendingInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // With the empty stats object, showTrackInfo shows the title only and no
                    // status block.
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }

                // Downloadable items use the same listener type for both the asset task and the
                // remote task.
                pendingTrackItem = item;
                Radio249857Closure16 listener = new Radio249857Closure16(this, item);

                // Asset items are read from the app's packaged assets through a file descriptor
                // instead of over the network.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    pendingInfoTask = assetInfoTask;
                    try {
                        String trackFile = item.uri;
                        String assetFolder = playlist.folder;
                        // With folder "f" and uri "t.mp3" the path is "f/t.mp3"; with a null or
                        // empty folder it is just "t.mp3".
                        String assetPath = assetFolder != null && !"".equals(assetFolder)
                                ? assetFolder + "/" + trackFile
                                : trackFile;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ioe) {
                        // When the asset cannot be opened, the pending state is cleared and an
                        // error runnable is posted for this item.
                        ioe.printStackTrace();
                        pendingInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio249857Closure17(this, item));
                        }
                        return;
                    }
                }

                // Anything that is neither live nor an asset is fetched by uri in the background.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                pendingInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }

            // Reached only when no item is pending, such as after the activity was recreated
            // without one.
            if (handler != null) {
                handler.post(new Radio249857Closure18(this));
            }
            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Each code runs startSetRingtone with the matching type only when the first result is a
     * grant. Any other code goes to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every code, including ones passed to super, which ends any pending
        // ringtone request.
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only expandable playlists are refreshed. A status of EXPANDED expands again, SAVED reloads
     * with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!playlistExpandable) {
            return;
        }

        // The ad refresh is skipped along with the rest for non-expandable playlists.
        AdManager.refresh();

        // The manager's stored status decides which step to repeat.
        PlaylistStatus playlistStatus = Radio249857_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the system is keeping state across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll offset is read live from the open
     * dialog, and the pending item is written only when present.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadTrackInfoHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing, so a closed dialog does
        // not store a stale position.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the player unless a bind is already bound or pending, registers
     * each receiver that is not already registered, and then updates the controls from any service
     * still referenced.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read at each start, so a preference changed elsewhere takes effect here.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action with player type 3 creates the service if needed, because of
        // BIND_AUTO_CREATE.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.syrania.operamusicradio.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null, and onStop nulls the field after
        // unregistering it, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter(
                    "com.syrania.operamusicradio.Radio249857.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio249857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio249857.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syrania.operamusicradio.Radio249857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syrania.operamusicradio.Radio249857.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the new bind connects, this uses whatever service reference was kept from
        // earlier; it does nothing when audioService is null.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync task,
     * unbinds, unregisters every receiver, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save that is already running is not duplicated.
        if (playlistExpandable && !Radio249857_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when bound avoids unbindService on a connection that was never made.
        if (serviceBound) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Clearing these forces fresh lookups and a title refill on the next start.
        trackTitleView = null;
        seekBar = null;

        // Leaves the refresh icon in its idle state while the activity is stopped.
        stopRefreshSpinner();
    }

    /**
     * Applies the swatch as the controls' background, unless it is -1, and then tints the icons
     * and text with textColor; -1 for textColor means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // The stored swatch color is kept only for a real swatch, so -1 leaves the previous
        // background.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles cache records with the playlist and the player, and returns
     * whether any record changed. The activity field must be set before execute, because
     * doInBackground reads it without a null check. onPostExecute redraws the rows when something
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio249857 activity;

        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // isWifi gates keeping or adding the marked flag, and isWifiOrMobile gates
                // starting queued downloads.
                boolean isWifi = NetworkState.isStorageAvailable();
                boolean isWifiOrMobile = NetworkState.isOnline();

                if (activity.audioService != null) {
                    // When the service holds another playlist, an empty item stands in as current,
                    // so no row here counts as playing.
                    boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, max = activity.playlist.size(); i < max; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // Compared against the service's current item to decide which row may
                            // keep a playing state.
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);
                                // A marked entry keeps its mark only with isWifi true and the file
                                // present. For example, with the file missing it is unmarked and
                                // changed becomes true.
                                if (ci.marked) {
                                    if (!(isWifi && activity.isCachedFilePresent(ci.fileName))) {
                                        activity.audioCacheService.setMarked(url, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.isCachedFilePresent(ci.fileName)) {
                                        activity.audioCacheService.setMarked(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // Queued entries start downloading only while isWifiOrMobile is
                                // true, and never for live or non-downloadable items.
                                if (isWifiOrMobile && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming record left on a row that is no
                                    // longer current is set to STOPPED.
                                    if (!isPlayingPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged when stopped.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(url, activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the marked and downloaded records are reconciled; no
                    // downloads start and no playing states change.
                    for (int i = 0, max = activity.playlist.size(); i < max; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);

                                // Rows left unchanged continue past the shared changed flag below,
                                // so only real edits trigger a redraw.
                                if (ci.marked) {
                                    if (isWifi && activity.isCachedFilePresent(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setMarked(url, false);
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.isCachedFilePresent(ci.fileName)) {
                                        activity.audioCacheService.setMarked(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Boxed because the untyped AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Cancelled or unchanged runs leave the rows alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. State changes update
     * the title, buttons, blinking, seek bar and time; position broadcasts move the time; text
     * broadcasts set the title; error broadcasts show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another activity's playlist would otherwise overwrite this screen's
            // controls.
            if (!isPlaylistPlaying()) {
                return;
            } else if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
                intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
                // valueOf requires the extra to be the exact name of a PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Preparing already shows pause and zeroes the progress before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        startBlinker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        break;
                    // The seek bar is looked up here because onStop cleared it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");

                        updatePlayPauseButtons(false);

                        startBlinker();

                        // The title is blanked on stop unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi also restarts the one-second progress loop.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        startBlinker();
                        break;
                    // Paused starts the blinking that the other states stop.
                    case Paused:
                        updatePlayPauseButtons(false);

                        stopBlinker();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn so each row's state follows the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time text changes.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrentText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    setTimeCurrentText(TimeFormatter.format(position));
                }
            } else if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows R.string.no_track. A non-empty text is blanked when the
                // player is stopped and the title already shows something other than no-track, so
                // a stopped player does not bring back an old title.
                String text = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // For example, player Stopped and statusText "Aria" give an empty title, while
                    // statusText equal to no-track keeps the incoming text.
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String msg = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * LOADED adopts the manager's list, applies the modes, pushes it to the service, refreshes the
     * rows, saves it and updates the controls. NOT_LOADED falls back to expanding. EXPANDED does
     * the same adoption without saving and stops the spinner. Of the ERROR statuses only
     * ERROR_EXPANDING has an effect, which is stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syrania.operamusicradio.Radio249857.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it checks the service against the old
                // list; a service with no list counts as playing this one.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // Repeat resets to OFF, and shuffle takes currentShuffleMode's value, on each
                // load.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loaded = Radio249857_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // This runs before refreshTrackList so the adapter shows the index carried
                    // over from the service.
                    applyPlaylistToService(playlist);

                    refreshTrackList();
                    // Writes the loaded list back with its new modes applied.
                    savePlaylist();

                    // Points the service at the new object even if applyPlaylistToService returned
                    // early.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused player starts the time label blinking here, just as
                    // onServiceConnected does.
                    if (audioService != null && isPlaylistPlaying()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            stopBlinker();
                        }
                    }
                }
            } else if ("com.syrania.operamusicradio.Radio249857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the track resources.
                expandPlaylist();
            } else if ("com.syrania.operamusicradio.Radio249857.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same pre-replacement check as for LOADED.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loaded = Radio249857_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshTrackList();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager provided no list.
                stopRefreshSpinner();
            } else if ("com.syrania.operamusicradio.Radio249857.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.syrania.operamusicradio.Radio249857.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf requires the status extra to be the exact name of a PlaylistStatus
                // constant; a missing extra is skipped.
                String status = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }

                }
            }
        }
    }
}
