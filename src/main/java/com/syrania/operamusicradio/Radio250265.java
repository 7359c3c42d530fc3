/*
 * Shows a radio playlist in a RecyclerView and controls playback by sending action intents to
 * AudioService, which it also binds to read the position, state and current item. Between onStart
 * and onStop it holds that binding and three local receivers, whose broadcasts from the audio
 * service and the playlist manager update the buttons, title, time and rows. The playlist is built
 * from resource arrays in onCreate, or loaded or expanded by Radio250265_PlaylistManager and
 * delivered by broadcast, then reconciled with the service's playlist. Context menu actions set
 * tracks as system sounds after permission steps, share tracks, manage cached downloads and open a
 * track info dialog filled by background tasks.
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
 * Radio station list activity.
 *
 * To play, pause, etc. it communicates with the {@link AudioService} through Intents.
 */
public class Radio250265 extends AndromoActivity
                          implements View.OnClickListener,
                                     PlaylistAdapter.ItemClickListener,
                                     PlaylistAdapter.ItemContextListener {
    /* constants */
    private static final String RADIO_250265_BASED_LAYOUT = "material";

    /* private instance variables */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. savePlaybackState reads the first fully visible row from it, and
     * refreshPlaylistAdapter scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown by the list. It is replaced when the manager broadcasts a loaded or expanded
     * playlist, or by the service's own instance when the two match on connection. It is handed to
     * the service whenever playback starts from this screen.
     */
    private Playlist playlist;
    /**
     * When true, the next service connection or adapter refresh starts track 0 and then clears the
     * flag. autoPlayTrackIndex takes precedence over it in both places.
     */
    private boolean autoPlayPending;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy, so callers check
     * it for null. onServiceDisconnected does not clear it; serviceBound tracks the binding
     * instead.
     */
    private AudioService audioService;

    /**
     * Registered in onStart and unregistered and set to null in onStop, so a non-null value means
     * the receiver is currently registered; onStart checks this to avoid registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained in onCreate. All three receivers use it, so the broadcasts they handle are local to
     * this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set by cacheServiceConnection when it connects. Cache-related context menu actions call it
     * directly when present and otherwise start AudioCacheService with an equivalent intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Handles load, expand, save and error broadcasts from the playlist manager; it has the same
     * lifetime as the other two receivers.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3), kept in the instance
     * state bundle so a recreated activity resumes the fetch, and cleared once the info is shown
     * or the fetch is cancelled.
     */
    AudioItem pendingAudioItem;
    /**
     * Background info task for pendingAudioItem. It is cancelled with interruption when the
     * progress dialog is cancelled or the activity is destroyed, and cleared when its result is
     * shown.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Compared with a live item's URI by isDifferentFromLastBad; on a match the stream info task
     * is skipped. Volatile, so a read on any thread sees the latest write, and saved across
     * recreation.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled with interruption and cleared in onStop, so a sync cannot redraw the list after
     * the screen has stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether onCreate loads or builds the playlist, whether onStop saves it, and whether
     * onRestart reloads it; it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * A request to show refresh progress that arrived before the refresh menu item existed.
     * showRefreshProgress leaves it true only when it could not apply the spinner, and
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshProgressActive;
    /**
     * Refresh item captured in onCreateOptionsMenu; null when the menu has no refresh item, in
     * which case progress requests are only recorded.
     */
    private MenuItem refreshMenuItem;

    /**
     * Content of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is open. Cleared by the dialog's OK and cancel handlers, and saved so a
     * recreated activity knows the dialog was showing.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text. It is captured on save, restored in onCreate and
     * applied by a posted scroll after the description is filled in; a new info display resets it
     * to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. They are kept in the instance state bundle so
     * onPrepareDialog can refill the dialog after recreation without fetching again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
           trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBindingTask trackInfoLoader;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset at the next onPause.
     */
    private boolean pausedForRetain;


    /* views */
    private SeekBar seekBar;
    /**
     * Looked up lazily with findViewById by setTimeText and cached, so it stays null until the
     * controls layout provides the view.
     */
    private TextView timeCurrentView;
    /**
     * Cached title view. It is set to null in onStop and in playTrackAt, so that
     * refreshPlaybackUi, which only writes the title while this is null, reloads the now-playing
     * text.
     */
    private TextView trackTitleView;
    /**
     * Control buttons looked up and given this activity as click listener in onCreate;
     * updatePlayPauseButtons shows exactly one of play or pause when both exist.
     */
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * True between onServiceConnected and onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested so onStart does not bind again before the connection arrives;
     * cleared by the unbind in onStop.
     */
    private boolean serviceStarting = false;
    /**
     * These four flags gate both the context menu entries and their handlers in
     * onContextItemSelected; they start false here.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When true the share action shows in the toolbar with its icon; otherwise it is removed from
     * the menu.
     */
    private boolean shareMenuVisible = false;
    /**
     * Visibility that the blink timer applies on its next tick; it flips after each tick, so the
     * time alternates between shown and hidden.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so the runnables posted to it by the
     * info-fetch paths run on the main thread where dialogs can be changed.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track to play from the launching intent's AutoPlayTrack extra, -1 when absent. It is reset
     * to -1 once consumed by the service connection or refreshPlaylistAdapter, whether or not the
     * track was started.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Last text put in the title view. It is saved and restored across recreation, and compared
     * with the no_track string so that stopping clears a real title but leaves the no_track
     * message.
     */
    private String statusText;

    /**
     * Keys for onSaveInstanceState and the restore in onCreate. BUNDLE_GETTING_TRACK_INFO holds
     * the item whose info fetch must resume after recreation.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * This key holds refreshProgressActive, the progress request still waiting for the refresh
     * menu item.
     */
    private static final String BUNDLE_REFRESH_PROGRESS_ACTIVE = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * Colour for the control icons and texts; applyThemeColors replaces it with the swatch colour
     * or the toolbar theme's text colour.
     */
    private int textColor = -536870913;
    /**
     * Passed to StationNames to build the fallback share text; -1 until onCreate replaces it with
     * StationNames.getDefaultId.
     */
    int accentColor = -1;
    /**
     * Set from textColor or the toolbar theme's accent in applyThemeColors.
     */
    private int tintColor = -536870913;

    /**
     * Background of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;

    private static boolean enabled = true;

    /**
     * Shared checker used by isParentReachable with the layout key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds share text for one item. With a title, the result is the title, then the non-empty
     * album, artist and year in that order, comma separated inside parentheses, then the URI after
     * a space when the item is shareable. Without a title it is the URI alone, or empty. Title
     * "Aida" with artist "Verdi", year "1871" and no album gives "Aida (Verdi, 1871)". The result
     * is always passed through the listening_to format string, even for a null item.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                trackDescription = audioItem.title;
                // The parentheses are only added when at least one of the three fields is
                // non-empty, so a bare title gets none and never an empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription += " (";
                    // Album leads when present; otherwise artist leads, and year follows whichever
                    // came first.
                    if (hasAlbum) {
                        trackDescription += album;
                        if (hasArtist) {
                            trackDescription += ", " + artist;
                        }
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        trackDescription += artist;
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                }

                // The URI goes after the description, separated by a space only when some text
                // precedes it.
                if (audioItem.isShareable()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += audioItem.uri;
                }
            }
            else {
                // Untitled items fall back to the URI alone; an empty or null URI leaves the
                // description empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            }
        }
        // Wraps the description in the listening_to template.
        trackDescription = getString(R.string.listening_to, trackDescription);
        return trackDescription;
    }

    /**
     * Request code (one of the PERMISSION_REQUEST_ values) waiting for an answer, -1 when none. It
     * survives the trip through the system settings screen or the permission prompt and is reset
     * once the answer arrives or the user declines.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Playlist index of the track the pending request applies to, -1 when none;
     * onRequestPermissionsResult reads it to know which track to set.
     */
    private int pendingPermissionTrack = -1;

    /**
     * These request codes also select the sound type: 1 ringtone, 2 notification, 3 alarm, both in
     * requestStorageAndSetSound and in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it before
     * resuming the sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Second step of setting a track as a system sound, after write-settings access is available.
     * It records the request, then sets the sound at once when external storage write permission
     * is held, or asks for it, showing the rationale dialog first when the platform reports one is
     * due. When the permission is asked, the work continues in onRequestPermissionsResult with
     * pendingPermissionTrack.
     */
    private void requestStorageAndSetSound(int requestCode, int track) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                String message = getString(R.string.file_save_permission_request);
                // The positive button asks for the permission; the negative button, any other
                // button and cancelling the dialog drop the pending request so a later answer does
                // nothing.
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest equals requestCode here, so the
                                        // answer arrives under the same sound-type code.
                                        ActivityCompat.requestPermissions(Radio250265.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                                                   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                   requestCode);
            }
        }
        else {
            // Permission is granted.
            switch (requestCode) {
                // Permission already held: the request code maps directly to the RingtoneManager
                // type.
                case PERMISSION_REQUEST_RINGTONE:
                    setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Nothing is pending after a direct set, so both fields go back to -1.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks Radio250265_PlaylistManager to load the saved playlist file. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, the
     * latter starting an expansion. maxAgeMillis is passed as the maximum age; callers pass
     * 86,400,000 (24 hours), or 0 when onCreate is restoring the track info dialog.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.syrania.operamusicradio.Radio250265.PlaylistManager.action.LOAD", null,
                Radio250265.this, Radio250265_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME",
                "Radio250265_playlist.json");
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * On connection it stores the service, refreshes the controls and reconciles playlists. If the
     * service holds a non-empty playlist matching ours, the activity adopts the service's instance
     * so both see one current index and state; if it holds a different non-empty playlist, nothing
     * is handed over; if it holds none or an empty one, it receives ours. A pending auto-play then
     * starts, autoPlayTrackIndex before track 0.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            isTimeDisplayEnabled();
            refreshPlaybackUi();

            // A paused service on this playlist shows as a blinking time, started here because the
            // blink timer is per activity.
            if (audioService != null &&
                isPlayingThisPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // From here the activity and the service refer to the same Playlist
                        // object.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();

                // autoPlayTrackIndex wins over autoPlayPending, and both are cleared so a later
                // reconnect does not start the track again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it selects audio_cache.dat as the current cache and calls mergeAndDelete with
     * Radio250265_cache.dat. On disconnection the flag and trackInfoLoader are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio250265_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            trackInfoLoader = null;
            isCacheEnabled();
        }
    };

    /**
     * Toggles the visibility of timeCurrentView on each tick so the current time blinks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Plays trackIndex: marks it current in our playlist, gives the playlist to the service with
     * auto-play off, and sends the play action with TRACK_INDEX. Nothing is sent when the adapter
     * has no item at that index or the service reference is null, though the index is still marked
     * current. When not bound it binds with the same intent; otherwise the controls refresh at
     * once.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-play is turned off because this start is an explicit choice of track.
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, Radio250265.this, audioService.getClass());
            playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached view makes refreshPlaybackUi reload the title from
            // getNowPlayingText, because it only writes the title while this view is not cached.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                // Binding with the play intent reconnects the service; onServiceConnected then
                // finishes the UI refresh.
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Looks the time view up on first use; the text is silently dropped when the layout has no
     * time view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * One Toast instance reused by showToast, so a new message replaces the one on screen instead
     * of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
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
     * Stores the text in statusText even when the view is missing, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Lower-cases the activity type and appends _event, giving radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Fixed feature switches for this screen: no seek bar, time display on, now-playing text on,
     * cache off.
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

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Repeat mode applied to every playlist delivered by the playlist manager, and the one given
     * to the expander.
     */
    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Static entry points that act on a given activity instance; the reset helpers return the
     * value they store.
     */
    static void showTrackInfo(Radio250265 radio, AudioItem item, ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }

    static int resetTrackInfoScroll(Radio250265 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio250265 radio) {
        radio.pendingAudioItem = null;
        return null;
    }

    static TrackInfoTask clearPendingTask(Radio250265 radio) {
        radio.pendingTrackInfoTask = null;
        return null;
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise checks
     * that the file at the cache service's path for that name exists.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Stops the blink and forces the time visible, so stopping on an invisible tick does not leave
     * the time hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Puts the seek bar back to 0 and shows 0:00.
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * This receiver is for receiving messages broadcast from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
                intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState and NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, stops the blink and resets the position
                    // before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // The title is cleared on stop unless it already shows the no_track text,
                    // which stays visible.
                    case Stopped:
                        resetPosition();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the time and, through refreshPlaybackUi, starts the
                    // one-second progress updater.
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused shows play and starts the blinking time.
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Redraws every row so the current item's row reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
                // With a seek bar, both bar and time follow the broadcast position; without one
                // only the time does.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                isTimeDisplayEnabled();
                int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track, in line with the
                // Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }
            // Of TRACK_CHANGED and ERROR, only ERROR changes the title, and only when the message
            // extra is present.
            if (!"com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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
     * Shows pause and hides play only when isPlaying is true and the service plays this playlist;
     * otherwise play is shown and pause hidden, so the two buttons never show together. Each
     * button is looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playVisible = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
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
            if (playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With primaryColor -1 it takes the toolbar theme's text colour when the attribute resolves,
     * else keeps the current textColor; any other value is used directly. tintColor starts as
     * textColor and becomes the theme's accent when the theme resolves. textColor then tints the
     * play, pause and stop icons and colours the title and time texts.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeRes));
                textColor = primaryColor;
            }
        }
        else {
            textColor = primaryColor;
        }
        tintColor = textColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, themeRes), textColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchPrimaryColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout lo = (LinearLayout) findViewById(R.id.music_controls);
            if (lo != null) {
                lo.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchPrimaryColor);
    }

    /**
     * Brings the cache states of the playlist items in line with the cached files
     * and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it immediately.
         */
        Radio250265 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean wifiAvailable = NetworkState.isStorageAvailable();
                final boolean downloadsAllowed = NetworkState.isOnline();
                if (activity.audioService != null) {
                    final boolean isPlaylistOwner = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist owns the service, AudioItem.empty() is compared
                    // against instead of a real item.
                    final AudioItem playingAudioItem = isPlaylistOwner ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        final boolean isPlayingItem = audioItem.isSameAs(playingAudioItem);
                        if (activity.audioCacheService.isReady(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.marked) {
                                if (!(wifiAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setMarked(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setMarked(url, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items are downloaded only when online and only if
                            // downloadable and not live; other items in a PLAYING or STREAMING
                            // state that are not the service's current item are set to STOPPED.
                            if (downloadsAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isPlaylistOwner || !isPlayingItem)) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; a service that is neither leaves it
                        // untouched and does not count as a change.
                        if (isPlaylistOwner && isPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a connected audio service only the mark state is reconciled;
                    // playback states stay as they are.
                    final int playlistSize = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        if (activity.audioCacheService.isReady(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.marked) {
                                if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setMarked(url, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setMarked(url, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so onPostExecute can read it back from the untyped AsyncTask result.
            return new Boolean(changed);
        }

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

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * This receiver is for receiving messages broadcast from Radio250265_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syrania.operamusicradio.Radio250265.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced: the service counts as ours when it is
                // connected and has no playlist or holds one matching the old playlist.
                boolean isCurrentPlaylist =
                        (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist loadedPlaylist = Radio250265_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // adoptPlaylist gives the service the new playlist and carries over its
                    // position when the service held a matching one.
                    adoptPlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Saves the playlist with the repeat and shuffle modes just applied.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    refreshPlaybackUi();
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("com.syrania.operamusicradio.Radio250265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is expanded from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.syrania.operamusicradio.Radio250265.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isCurrentPlaylist =
                        (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist loadedPlaylist = Radio250265_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);

                    refreshPlaylistAdapter();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                hideRefreshProgress();
                return;
            }
            // Only the ERROR action reaches the status check; PLAYLIST_SAVED needs no handling.
            if (!"com.syrania.operamusicradio.Radio250265.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.syrania.operamusicradio.Radio250265.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // No visible error indication for loading and saving.
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current position
     * when the service is already playing an equivalent playlist.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        // Nothing happens without a connected service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not equal to ours by isEqualTo but matches the
                // new one, the new playlist takes over the service's current position; a service
                // playlist that does not match returns here without being handed the new one.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only when it is set and its item is the
                    // service's current item; otherwise the current item is searched in the new
                    // playlist, first as an item and then by URI, giving -1 when there is no
                    // current item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that isValidIndex rejects, such as -1, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the rows show the right
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets a playlist built by the expander for the asset folder as the manager's current
     * playlist, then starts the EXPAND action with the four track resource arrays and the file to
     * save to. The result returns as PLAYLIST_EXPANDED or ERROR while the refresh spinner runs.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.syrania.operamusicradio.Radio250265.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio250265_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio250265/radio_playlist_889780_740234_250265";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        Radio250265_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio250265_track_files);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio250265_track_titles);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio250265_track_descriptions);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio250265_track_types);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME",
                "Radio250265_playlist.json");
        // Asks the manager to save the playlist once expansion finishes.
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, scrolls
     * to the saved listIndex (0 when none), then starts a pending auto-play. Auto-play only starts
     * when the service is stopped, or paused on a different playlist, so it does not replace what
     * the service is doing on this playlist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Radio250265.this,
                    Radio250265.this, Radio250265.this, playlist, R.layout.audio_list_row_radio250265);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The index is consumed whether or not it played.
                autoPlayTrackIndex = -1;
            }
            else {
                // Without a pending auto-play there is nothing more to do.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            // Cleared only once a playlist and service were both available to decide on it.
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Callers get SEQUENTIAL as the shuffle mode for playlists built by the expander or delivered
     * by the manager.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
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
     * Applies the mode to our playlist and to the service's playlist, which may be the same
     * object, stores its name under PLAYLIST_MODE with a synchronous commit, and toasts the
     * message when it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode, with the service updated through
     * setRepeatMode and the name stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, when a playlist
     * exists, its playback state and current index, in this activity's private preferences;
     * refreshPlaylistAdapter scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service is connected and its playlist matches ours. Most updates driven by the
     * service are gated on this, so a service playing another screen's playlist does not touch
     * these controls.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
               playlist != null &&
               playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        // Log the click event
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio250265");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * API 23 and above require the WRITE_SETTINGS special access, checked with
     * Settings.System.canWrite; earlier versions report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * First step when write-settings access is missing. It records the request, explains in a
     * dialog, and on OK opens the system screen for this package; onActivityResult resumes with
     * requestStorageAndSetSound when access was given.
     */
    private void requestWriteSettingsForSound(int requestCode, int track) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(android.provider.Settings
                                        .ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.syrania.operamusicradio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Permission granted
                int request = pendingPermissionRequest;
                int track = pendingPermissionTrack;
                if (request != -1 && track != -1) {
                    requestStorageAndSetSound(request, track);
                }
            }
            else {
                // Permission denied
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE; a missing manager counts as
     * having a phone.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Checks the request and hands the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService. It refuses with a long toast when external storage is not mounted, there
     * is no playlist, the index is invalid, the item is a live stream, or a ringtone is asked for
     * on a device without a phone.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                // We have no current playlist.
                Toast.makeText(Radio250265.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(Radio250265.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Radio250265.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(Radio250265.this, SetRingtoneService.class);
                intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
            else {
                Toast.makeText(Radio250265.this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio250265.this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same listener serves both buttons, which tell themselves apart by the which argument;
     * back or outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
            case PERMISSION_REQUEST_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Ringtone is the default and also covers request code 1.
                    int soundType = RingtoneManager.TYPE_RINGTONE;
                    if (requestCode == PERMISSION_REQUEST_NOTIFICATION_SOUND) {
                        soundType = RingtoneManager.TYPE_NOTIFICATION;
                    }
                    else if (requestCode == PERMISSION_REQUEST_ALARM_SOUND) {
                        soundType = RingtoneManager.TYPE_ALARM;
                    }
                    setTrackAsSound(pendingPermissionTrack, soundType);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The index of the item for which the context menu was created.
        int playlistIndex = menuItem.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch(menuItem.getGroupId()) {
            case 1: {
                if (!ringtoneAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStorageAndSetSound(PERMISSION_REQUEST_RINGTONE, playlistIndex);
                }
                else {
                    requestWriteSettingsForSound(PERMISSION_REQUEST_RINGTONE, playlistIndex);
                }
                return true;
            }

            case 2: {
                if (!notificationSoundAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStorageAndSetSound(PERMISSION_REQUEST_NOTIFICATION_SOUND, playlistIndex);
                }
                else {
                    requestWriteSettingsForSound(PERMISSION_REQUEST_NOTIFICATION_SOUND,
                            playlistIndex);
                }
                return true;
            }

            case 3: {
                if (!alarmSoundAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStorageAndSetSound(PERMISSION_REQUEST_ALARM_SOUND, playlistIndex);
                }
                else {
                    requestWriteSettingsForSound(PERMISSION_REQUEST_ALARM_SOUND, playlistIndex);
                }
                return true;
            }

            case 4: {
                if (!shareAllowed) {
                    break;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        String trackDescription = describeTrack(audioItem);
                        // Fallback share text names the station when the description is empty.
                        if (trackDescription.length() == 0) {
                            trackDescription = getString(R.string.listening_to,
                                     StationNames.getName(this, accentColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                    }
                    else {
                        Toast.makeText(Radio250265.this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Radio250265.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
                break;
            }

            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // Remembered so onPrepareDialog for dialog 3 knows which item to fetch
                        // info for.
                        pendingAudioItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            case 11: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(playlistIndex);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLive()) {
                    break;
                }
                // A fresh request code keeps this PendingIntent from matching and replacing one
                // made for another download.
                int requestCode = IdGenerator.next();
                Playlist playlist2 = playlist;
                String audioItemTitle = audioItem.title;
                // Intent that AudioCacheService sends when the download completes.
                Intent sendIntent = new Intent("com.syrania.operamusicradio.audio.action.PLAY",
                        null, this, AudioService.class);
                sendIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", playlistIndex);
                sendIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                if (playlist2 != null) {
                    sendIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", playlist2.id);
                }
                sendIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio250265_PlaylistManager.getActionPrefix());
                if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                    sendIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", audioItemTitle);
                }

                // A second PendingIntent, with its own request code, carries the load intent for
                // this playlist file inside the play intent.
                Intent playlistLoadIntent = Radio250265_PlaylistManager.createLoadIntent(this,
                        "Radio250265_playlist.json");
                PendingIntent loadIntent = PendingIntent.getService(this,
                        IdGenerator.next(), playlistLoadIntent, 0);
                sendIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT",
                        loadIntent);

                PendingIntent pendingIntent = PendingIntent.getService(this,
                        requestCode, sendIntent, 0);

                if (pendingIntent != null) {
                    // Calls the connected cache service directly; otherwise the same download is
                    // requested by intent with AUTOPLAY true and the play PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                    }
                    else {
                        Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                        intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }

                // Log the click event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio250265");

                return true;
            }

            case 12: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(playlistIndex);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLive()) {
                    break;
                }
                // Downloads without auto-play, directly or by intent with AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri);
                }
                else {
                    Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case 13: {
                // Cancelling needs the connected cache service; without it the case ends without
                // action.
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(playlistIndex);
                if (audioItem != null) {
                    String url = audioItem.uri;
                    audioCacheService.cancelDownload(url);
                    return true;
                }
                break;
            }

            case 14:
            case 15: {
                playTrackAt(playlistIndex);

                // Log the click event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio250265");

                return true;
            }

            case 16: {
                // Pause and stop act only when this row is the current item of the playlist the
                // service is playing.
                if (audioService == null ||
                    playlist == null ||
                    !playlist.matches(audioService.getPlaylist()) ||
                    !playlist.isCurrentIndex(playlistIndex)) {
                    break;
                }
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
                return true;
            }

            case 17: {
                if (audioService == null ||
                    playlist == null ||
                    !playlist.matches(audioService.getPlaylist()) ||
                    !playlist.isCurrentIndex(playlistIndex)) {
                    break;
                }
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
                return true;
            }

            case 18: {
                if (audioService == null || playlist == null) {
                    break;
                }
                // For the playing row the service resets playback; in both branches the cached
                // progress for the row's URI goes to 0 when the cache service is connected. The
                // list is redrawn when something was reset.
                boolean ok = false;
                if (playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(playlistIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();
                    if (audioCacheService != null) {
                        String url = playlist.getUri(playlistIndex);
                        audioCacheService.setProgress2(url, 0);
                    }
                    ok = true;
                }
                else if (audioCacheService != null) {
                    String url = playlist.getUri(playlistIndex);
                    audioCacheService.setProgress2(url, 0);
                    ok = true;
                }
                if (ok) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }

            case 19: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(playlistIndex);
                if (audioItem == null) {
                    break;
                }
                String url = audioItem.uri;
                // Deletes the cached file directly or through a DELETE intent.
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(url);
                }
                else {
                    Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", url);
                    startService(intent);
                }
                return true;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view, whose OK and cancel clear showingTrackInfo. Dialog 3 is
        // an indeterminate progress whose cancel stops the running info task and removes the
        // dialog so the next request builds it fresh.
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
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
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // For dialog 2 it fills the title and shows each optional section (artist, album, year,
        // trackInfoShoutcast, description) with its heading and divider only when its text is
        // non-empty. For dialog 3 it starts the info fetch for pendingAudioItem.
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = trackInfoTitle;
                        // An empty or missing title shows the track_has_no_title string.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the description has
                                // been laid out; scrolling before layout would have no content to
                                // scroll.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (dialogId == 3) {
            // Live items use StreamInfoTask unless the URI equals lastBadHtml, in which case the
            // dialog opens with empty stats; assets use AssetInfoTask on the opened file
            // descriptor; everything else uses RemoteInfoTask.
            AudioItem item = pendingAudioItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingAudioItem = item;
                        Radio250265Closure15 listener = new Radio250265Closure15(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTrackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                pendingAudioItem = item;
                Radio250265Closure16 listener = new Radio250265Closure16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTrackInfoTask = task;
                    try {
                        String path = item.uri;
                        // The asset path gets the playlist folder as prefix when the folder is
                        // set: folder "a" and URI "b.mp3" open "a/b.mp3".
                        final String assetsFolder = playlist.folder;
                        boolean playlistInAssets =
                                assetsFolder != null && !"".equals(assetsFolder);
                        if (playlistInAssets) {
                            path = assetsFolder + "/" + path;
                        }
                        task.execute(getAssets().openFd(path));
                        return;
                    }
                    catch (IOException e) {
                        // A missing asset clears the pending fetch and posts Radio250265Closure17
                        // to the main thread.
                        e.printStackTrace();
                        pendingTrackInfoTask = null;
                        pendingAudioItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Radio250265Closure17(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(listener);
                pendingTrackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // A null pending item posts Radio250265Closure18 and logs the error.
            if (mainHandler != null) {
                mainHandler.post(new Radio250265Closure18(this));
            }

            // Log the error result
            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Fills in the track info for the given item and shows the track info dialog
     * from the main thread.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Clearing the pending fields first means a later save does not resume a fetch that has
        // already finished.
        pendingTrackInfoTask = null;
        pendingAudioItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 rather than dismissing it discards it, so the next request
                    // builds a fresh one.
                    removeDialog(3);

                    // Without stats (null or the very instance ListenerStats.empty() returns) the
                    // title is the item title and the stats section is empty, so it is hidden.
                    if (stats == null || stats == ListenerStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String sep = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line: item title
                        // "Station" and song "Song" give "Station", two line separators, then
                        // "Song".
                        trackInfoTitle = stats.getSongTitle().length() > 0 ?
                                item.title + sep + sep + stats.getSongTitle() :
                                item.title;
                        String status = getString(
                                stats.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        String current = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(stats.currentListeners),
                                Integer.valueOf(stats.uniqueListeners));
                        String peak = getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(stats.peakListeners));
                        String max = getString(R.string.metadata_max_listeners,
                                Integer.valueOf(stats.maxListeners));
                        String bitrate = getString(R.string.metadata_bitrate,
                                Integer.valueOf(stats.bitrate));
                        // Status, current and unique listeners, peak, maximum and bitrate each go
                        // on their own line.
                        trackInfoShoutcast =
                                status +
                                sep +
                                current +
                                sep +
                                peak +
                                sep +
                                max +
                                sep +
                                bitrate;
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    Analytics.logEvent("Radio", "Show Track Info",
                            isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml.
     */
    private boolean isDifferentFromLastBad(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the playlist as the manager's current playlist before starting SAVE, since the intent
     * names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.syrania.operamusicradio.Radio250265.PlaylistManager.action.SAVE", null,
                this, Radio250265_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME",
                "Radio250265_playlist.json");
        Radio250265_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // Saves the scroll position before expansion replaces the list.
                savePlaybackState();
                expandPlaylist();

                // Log the click event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio250265");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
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

            // With a track in the service, the text is listening_to with the now-playing text,
            // unless that is empty or no_track, plus the URI when shareable; otherwise the
            // playlist's current item through describeTrack; if still empty, listening_to with the
            // station name.
            case R.id.share: {
                Intent shareIntent;
                String trackDescription = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to,
                            StationNames.getName(this, accentColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio250265.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingTrackInfoFromSavedInstance;
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio250265_activity_title);

        // The controls stub is inflated with radio_controls and hidden when inflation returns
        // null.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps whatever id the inflated layout declares instead of assigning one.
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfoFromSavedInstance =
                    savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = showingTrackInfoFromSavedInstance;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7_HTML);
            pendingAudioItem =
                    (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            // A pending info fetch counts as showing track info, which makes the playlist load
            // below use a maximum age of 0.
            if (pendingAudioItem != null) {
                showingTrackInfoFromSavedInstance = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressActive = savedInstanceState.getBoolean(BUNDLE_REFRESH_PROGRESS_ACTIVE);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            showingTrackInfoFromSavedInstance = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is off at creation; only the AutoPlayTrack index can start
        // playback.
        autoPlayPending = false;

        // If no playlist activity is in progress, load the saved playlist or build it
        // from the resources.
        if (!Radio250265_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio250265_track_types,
                    R.array.Radio250265_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally the saved playlist is accepted up to 86,400,000 ms (24 hours) old;
                // while track info is showing or being fetched the age passed is 0.
                loadPlaylist(!showingTrackInfo && !showingTrackInfoFromSavedInstance ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio250265/radio_playlist_889780_740234_250265";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio250265_track_files,
                        R.array.Radio250265_track_titles,
                        R.array.Radio250265_track_descriptions,
                        R.array.Radio250265_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = currentPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.playlistId = Radio250265.this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // A recreated activity already restored these flags from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio250265_track_types,
                        R.array.Radio250265_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio250265_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means use the toolbar theme's text colour until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * When the refresh item does not exist yet, the request stays recorded in
     * refreshProgressActive for onCreateOptionsMenu to replay.
     */
    private void showRefreshProgress() {
        refreshProgressActive = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressActive = false;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressActive = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio250265_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            // Clearing serviceStarting lets onStart bind again.
            serviceBound = false;
            serviceStarting = false;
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
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Does nothing unless the service plays this playlist. Writes the title only when the view is
     * not cached, shows the position (0:00 for -1 or no track), sets the buttons and starts the
     * one-second progress updater while playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeString = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeString);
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
     * Reposts itself every second while the service plays, on the seek bar when present, else on
     * the time view; once the service stops playing the chain ends until refreshPlaybackUi starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isTimeDisplayEnabled();
                final int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        Intent intent;
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(),
                        null, Radio250265.this, audioService.getClass());
                intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                startService(intent);

                // Log the click event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio250265");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                        null, Radio250265.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, Radio250265.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(),
                        null, Radio250265.this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio250265.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(),
                        null, Radio250265.this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio250265.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Without a playlist the toggle starts from currentPlaylistMode, SEQUENTIAL, so the
            // first tap turns shuffle on.
            Playlist.ShuffleMode mode = playlist != null ? playlist.shuffleMode : currentPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onDestroy() {
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingAudioItem);
        }
        outState.putString(BUNDLE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_REFRESH_PROGRESS_ACTIVE, refreshProgressActive);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio250265_PlaylistManager.getStatus(this);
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

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        pausedForRetain = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        boolean bindService = !serviceBound && !serviceStarting;
        if (bindService) {
            serviceStarting = true;
            Intent intent = new Intent("com.syrania.operamusicradio.audio.action.START", null,
                    Radio250265.this, AudioService.class);
            intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.syrania.operamusicradio.Radio250265.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.syrania.operamusicradio.Radio250265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.syrania.operamusicradio.Radio250265.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.syrania.operamusicradio.Radio250265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.syrania.operamusicradio.Radio250265.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250265_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, RADIO_250265_BASED_LAYOUT);
    }
}
