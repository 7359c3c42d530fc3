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

import com.syrania.operamusicradio.AudioService.PlaybackState;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as both the row click and row
 * context-menu listener of PlaylistAdapter, because refreshPlaylistView passes this activity for
 * those roles when it creates the adapter.
 */
public class Radio249825 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action kept by onCreateOptionsMenu; null before the menu exists or when
     * needRefreshAction is false, in which case progress requests are only remembered.
     */
    private MenuItem refreshItem;
    /**
     * Set when updateRefreshProgress runs before refreshItem exists, so onCreateOptionsMenu can
     * show the progress once the item is found; saved and restored with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; set true only when the playlist
     * is expandable, since only such a playlist can be re-expanded.
     */
    private boolean needRefreshAction;

    /**
     * The playlist shown in the list. When the service already holds a matching playlist, this
     * field is replaced by that same instance, so index and state changes made by the service show
     * up here.
     */
    private Playlist playlist;

    /**
     * Obtained from the binder in onServiceConnected and cleared in onDestroy; every use checks
     * for null because serviceRef.get() can hand back null and because it is null until the
     * connection completes.
     */
    private AudioService audioService;

    // The service communication object.
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs once the bindService call from onStart or playTrack completes; the order of steps
        // matters because the UI refresh and the pending autoplay both read audioService and the
        // playlist chosen here.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Marking the connection before refreshPlaybackUi lets later code know it can rely on
            // the service instead of binding again.
            audioService =
                    (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Check if we're playing an AudioItem on the audio service and update the UI to match.
            refreshPlaybackUi();

            // A service that is paused on this playlist gets the blinking time text restarted, as
            // the Paused broadcast that would normally start it may have arrived while this
            // activity was not registered.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (blinkTimer != null)  {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // An empty service gets this activity's playlist, player type 3 (the value
                    // this file uses everywhere for its own playback) and autoplay off, so binding
                    // alone starts no sound.
                    if (audioPlaylist == null || audioPlaylist.size() == 0) {
                        // If the audio service playlist is not yet set then set it.
                        audioService.setPlaylist(playlist);
                        // Player type 3 is written on every hand-over in this file, keeping the
                        // service's notion of the active player in step with the playlist it was
                        // given.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // Use the audio service playlist when it holds the same playlist.
                        if (playlist.matches(audioPlaylist)){
                            // Adopting the service's instance instead of copying keeps the current
                            // index and playback state shared; the adapter is re-pointed so the
                            // rows render that shared object.
                            playlist = audioPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // Update the playlist displayed by the RecyclerView
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    }

                    // Check to see if we were instructed to play a specific AudioItem.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    } else if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }

        }

        // Only the bound flag changes; audioService keeps its last reference, so code reading it
        // after a disconnect still sees the old object.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing this lets onStart or playTrack issue a fresh bindService, since
            // bindRequested alone would otherwise be the only guard left.
            serviceBound = false;
        }
    };

    // The cache communication object and status variables.
    private AudioCacheService audioCacheService;

    /**
     * Tracks whether cacheConnection is connected; set and cleared only by that connection's
     * callbacks.
     */
    private boolean cacheBound = false;

    /**
     * Each tick toggles the current-time view: it applies the flag and then inverts it, so
     * successive ticks alternate visible and invisible; started while paused and stopped on
     * Playing, Stopped or Preparing, where the view is forced visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Toggles the visibility of the current time text.
            if (timeCurrentView != null) {
                if (textBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying means the first tick shows the state opposite to
                // whatever the previous tick left, producing an even blink regardless of where it
                // stopped.
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Looked up lazily; in this file it is assigned only when a Stopped broadcast arrives and is
     * nulled in onStop, so progress code must handle it being null and fall back to updating the
     * time text alone.
     */
    private SeekBar seekBar;
    /**
     * Looked up on first use by setCurrentTimeText and kept afterwards; the blink timer and
     * progressUpdater depend on it being non-null.
     */
    private TextView timeCurrentView;
    /**
     * Nulled in onStop and in playTrack so the next setTrackTitle or refreshPlaybackUi looks it up
     * again; refreshPlaybackUi only rewrites the title while this is null.
     */
    private TextView trackTitleView;

    /**
     * Buttons are found lazily by id and hidden or shown in pairs by updatePlayPauseButtons, so at
     * most one of play and pause is visible at a time.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Only wired as a click listener in onCreate; its colour is set by applyToolbarColors through
     * a fresh lookup.
     */
    private ImageButton stopButton;

    // A BroadcastReceiver for handling communication between the activity and the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles playback broadcasts from the service; registered in onStart and unregistered in
         * onStop, so updates are missed while the activity is stopped and refreshPlaybackUi
         * catches up afterwards.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist the service is playing are ignored, so another
            // radio screen's playback never moves this screen's controls.
            if (!isPlayingThisPlaylist()) {
                // If this is not playing this playlist then this intent can be ignored
                return;
            }

            // The state extra must be the exact name of a PlaybackState constant, because
            // Enum.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException for a missing one.
            if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
                int playerType = intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
                PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state) {
                    // Playing shows the pause button and stops the blink, forcing the time visible
                    // since the blink may have left it hidden.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Stopped resets progress to 0 and the time to 0:00; this is the only place
                    // the seek bar reference is looked up.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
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
                        // Clear the status text unless it is the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused shows the play button and starts the blink as the visual cue that
                    // playback is held.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Preparing already shows the pause button and a zeroed position, so the
                    // controls look active while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Ensure the play and pause buttons show the PlaybackState.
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

                    default:
                        break;
                }
                // Force the playlist RecyclerView to redraw itself because the audio playback state
                // has changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // seekBar not defined, hence update current time text view associated to the seekbar
                    int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");

                // E.g. an empty extra shows "no track"; a title arriving while Stopped with "Aria"
                // on screen shows "" instead.
                if ( nowPlayingText == null || nowPlayingText.length() == 0) {
                    //In case nowPlayingText is null or empty, we display the "No Track Playing.." text
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlaybackState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.

            } else if ("com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
                // Error messages replace the title only when present, so an error broadcast
                // without a message leaves the current title.
                String message = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    // A BroadcastReceiver for handling communication between the playlist manager and the activity.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles results of the playlist manager's load, expand, save and error work, started by
         * loadPlaylist, expandPlaylist and savePlaylist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean autoPlay = false;
            String action = intent.getAction();

            // A loaded playlist becomes this screen's playlist; autoPlay is decided before the
            // swap, comparing the service's list with the previous playlist.
            if ("com.syrania.operamusicradio.Radio249825.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // autoPlay turns true only with a connected service that has no playlist or one
                // matching this screen's, which also guarantees audioService is non-null where
                // autoPlay is later used.
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.matches(playlist)) {
                        autoPlay = true;
                    }
                }

                // Repeat is set to OFF on every load regardless of the REPEAT_MODE preference, and
                // shuffle comes from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // A playlist has been loaded.
                Playlist loadedPlaylist = Radio249825_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Update the REPEAT and SHUFFLE properties of the loaded playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Update the playlist of the audio service.
                    syncServicePlaylist(playlist);

                    // Re-populate the list of tracks using the new playlist.
                    refreshPlaylistView();

                    // Saving sets the manager's static holder back to this playlist and asks the
                    // manager to write it to the same JSON file it was loaded from.
                    savePlaylist();

                    // Hands the playlist over a second time after syncServicePlaylist, which
                    // returns early without handing over when the service's list neither equals
                    // nor matches this one.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap the title, time and buttons are re-read from the service, and
                    // a paused session restarts the blinking time text.
                    refreshPlaybackUi();

                    // Check if we're playing anything from the audio service and update the UI to
                    // match.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()){
                            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                                if (blinkTimer != null)  {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.syrania.operamusicradio.Radio249825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist does not exist so expand it.
                expandPlaylist();

            } else if ("com.syrania.operamusicradio.Radio249825.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                if (audioService != null) {
                    Playlist iPlaylist = audioService.getPlaylist();
                    if (iPlaylist == null || iPlaylist.matches(playlist)) {
                        autoPlay = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The playlist has been expanded so load it into this activity.
                Playlist loadedPlaylist = Radio249825_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Update the REPEAT and SHUFFLE properties of the loaded playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the playlist of the audio service.
                    syncServicePlaylist(playlist);

                    // Re-populate the list of tracks using the new playlist.
                    refreshPlaylistView();

                    // As in the load path, autoPlay is only true with a non-null audioService.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hide the refresh progress.
                hideRefreshProgress();

            } else if ("com.syrania.operamusicradio.Radio249825.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist has been saved.

            } else if ("com.syrania.operamusicradio.Radio249825.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant exactly; only an expansion
                // error needs action, since only expansion shows the refresh progress.
                String status = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // If there was an error expanding the playlist then hide the refresh
                            // progress.
                            hideRefreshProgress();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Declared for cache service broadcasts; onReceive takes no action for any intent it is given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connection the shared "audio_cache.dat" is made the current cache before this screen's
     * own "Radio249825_cache.dat" is passed to mergeAndDelete, so the merge runs against the
     * shared cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName classname, IBinder binder) {
            audioCacheService=
                    (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio249825_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            // The pending cache check is dropped with the connection because it cannot proceed
            // without the service.
            cacheBound = false;
            pendingCacheCheck = null;
        }
    };

    // Updates the seekbar and the current time while the audio is playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the bar then receives -1
                    // and the text shows 0:00 instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        // Displays the current time of AudioItem
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // postDelayed on the seek bar runs on the UI thread, so the poll can touch
                        // views directly.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // SeekBar not defined, hence update current time text view associated to the seekbar
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // With no seek bar the time view carries the schedule; setCurrentTimeText
                        // just above has already tried to look it up.
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // The swatch color applied to the music controls.
    private int toolbarColor;
    /**
     * The last title text passed to setTrackTitle, kept even when the view is missing; compared to
     * the "no track" string and saved in onSaveInstanceState.
     */
    private String statusText;

    /**
     * Local broadcast manager for this process; all three receivers are registered and
     * unregistered through it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop; doInBackground reads the host's fields from a background
     * thread.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The custom view of dialog 2, inflated in onCreateDialog and later filled by onPrepareDialog
     * and read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * True when the playlist comes from the manager (load or expand) rather than being built
     * directly; decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Requests a one-time start of track 0 once both the playlist and the service are available;
     * onCreate sets it false and both consumers clear it.
     */
    private boolean playFirstPending;

    /**
     * -1 until onCreate resolves the default station id; used for the fallback share text.
     */
    int themeIndex = -1;

    // The permission request code, -1 when none is pending.
    private int permissionRequestCode = -1;

    // The track chosen by the user for setting as a sound.
    private int pendingItemId = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast is reused so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;

    /**
     * The item whose info dialog 3 is fetching; saved as a parcelable so a recreated activity
     * knows info was being fetched.
     */
    private AudioItem pendingItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    private TrackInfoTask pendingTask;
    /**
     * Compared with an item's uri by isNewTrackInfoHtml to skip fetching a stream recorded here;
     * volatile so a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog, saved from the live view and reapplied by a posted
     * scrollTo after the dialog is filled.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be on screen; cleared by its OK button or cancel, and saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheBindingTask pendingCacheCheck;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    // Track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * ARGB defaults: alpha 0xdf (223 of 255) over white, used until applyToolbarColors resolves
     * the theme's colours.
     */
    private int toolbarThemeColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;

    /**
     * True between a completed connection and onStop's unbind or a disconnect.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService is issued, so onStart does not bind again while a connection is still
     * pending; reset in onStop only when the service was bound.
     */
    private boolean bindRequested = false;

    /**
     * Gate the matching context menu entries; each flag is checked both when the menu is built and
     * again when an entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;

    /**
     * When true the share action is shown in the toolbar; otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean shareMenuVisible = false;

    /**
     * Visibility the blink timer applies on its next tick.
     */
    private boolean textBlinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted through it run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    // The display rotation at creation time.
    private int lastRotation = -1;

    // The index of the track to play when the audio service starts.
    private int autoPlayTrack = -1;


    /**
     * Builds "title (album, artist, year)" with absent parts dropped, then the uri if shareable;
     * without a title the uri alone. E.g. title "Aria", album "Act I", no artist, year "1900"
     * gives "Aria (Act I, 1900)", wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem in) {
        String nowPlaying = "";
        if (in != null) {
            String tempString = in.title;
            if (tempString != null && tempString.length() > 0) {
                nowPlaying = tempString;
                // Check if ID3 info really exists.
                String album = in.album;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                String artist = in.artist;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                String year = in.year;
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    // Append ID3 info to tempString.
                    nowPlaying += " (";
                    // Whichever part comes first starts the list without a comma and each later
                    // part adds ", ", giving e.g. "(artist, year)" when the album is missing.
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
               // Shareable items get their uri after a space; nowPlaying is non-empty here because
               // the title branch requires a non-empty title.
               if (in.isShareable()) {
                    // Append the item's URI.
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += in.uri;
                }
            } else {
                // Use the URI of the item.
                tempString = in.uri;
                if (tempString != null && tempString.length() > 0) {
                    nowPlaying = in.uri;
                }
            }
        }
        // Even with no title and no uri the result is the listening_to string with an empty
        // argument, not an empty string.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of setting a sound: with storage permission granted it acts at once; otherwise
     * the request code (1 ringtone, 2 notification, 3 alarm) and item are stored so
     * onRequestPermissionsResult can finish the job.
     */
    private void requestStorageAndSetRingtone(final int requestCode, final int itemId) {
        this.permissionRequestCode = requestCode;
        this.pendingItemId = itemId;
        String faks = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(Radio249825.this,
                        faks) != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests explaining, the request goes out only after the user
            // confirms; any other button or cancelling clears the stored code and item.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio249825.this,
                    faks)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener, so the button is told apart by
                        // the which value.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission.
                                ActivityCompat.requestPermissions(Radio249825.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener
                );

            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(Radio249825.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Codes match the context menu group ids, so the sound type follows from the entry the
            // user chose.
            switch (requestCode) {
                case 1:
                    // Set the ID's track as the default ringtone.
                    setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    // Set the ID's track as the default notification sound.
                    setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // Set the ID's track as the default alarm sound.
                    setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clearing after acting prevents a later permission or settings result from repeating
            // the action for the same item.
            permissionRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Starts the manager's LOAD with the playlist file name and the largest cache age it should
     * accept; the outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. 86400000 ms is 24
     * hours.
     */
    private void loadPlaylist(long loadCacheTimeMilliseconds) {
        Intent serviceIntent = new Intent("com.syrania.operamusicradio.Radio249825.PlaylistManager.action.LOAD",
                null, this, Radio249825_PlaylistManager.class);
        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME",
                "Radio249825_playlist.json");
        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                loadCacheTimeMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Clears the pending fetch, then on the handler's thread closes progress dialog 3, fills the
     * dialog 2 fields and shows it; the stream statistics text is built only when stats differ
     * from ListenerStats.empty().
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String descr = "";
                    // Compared by identity, so only the instance returned by ListenerStats.empty()
                    // counts as no data.
                    if (trackInfo != null && trackInfo != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song, e.g. "Opera FM", newline, newline, "Nessun dorma".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Lines are online or offline status, current and unique listeners, peak,
                        // maximum and bitrate, joined with the platform line separator.
                        descr = getString(trackInfo.online != 0
                                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners,
                                                trackInfo.peakListeners) + newline + getString(R.string.metadata_max_listeners,
                                                        trackInfo.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = descr;
                    // Streams carry no artist, album or year here, so those sections are emptied
                    // and hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label records whether the uri still differs from lastBadHtml.
                    Analytics.logEvent("Radio", "Show Track Info",
                            isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Static entry points that take the activity as an argument, letting other classes in this
     * package reach its private track info state.
     */
    static void showTrackInfo(Radio249825 radio, AudioItem item, ListenerStats trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    /**
     * Returns the new value so a caller can use the reset inline.
     */
    static int resetTrackInfoScroll(Radio249825 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Returns null, the value just stored, so callers can assign it inline.
     */
    static AudioItem clearPendingItem(Radio249825 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearPendingTask(Radio249825 radio) {
        radio.pendingTask = null;
        return null;
    }

    /**
     * Writes the mode to this playlist and the service's playlist, which may be the same object,
     * then persists it as PLAYLIST_MODE in the shared preferences file.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        // Set the values in the current playlist and persist the mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist temp = null;
        if (audioService != null) {
            temp = audioService.getPlaylist();
        }
        if (temp != null) {
            temp.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread, so the value is on disk
                // before the toast appears.
                editor.commit();
            }
        }

        // Provide visual indication to the user of shuffle mode in use.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The service is told through its own setter rather than only through the playlist field; the
     * mode is then persisted as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // Set the values in the current playlist and persist the mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Provide visual indication to the user of the repeat mode in use.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

  /***********************************************************************************************
     * Utility methods
     **********************************************************************************************/

    private void showConfirmDialog(String message,
                                    DialogInterface.OnClickListener okClickListener,
                                    DialogInterface.OnCancelListener cancelListener
    ) {
        // OK and Cancel share one listener and tell each other apart by the which value; back or
        // touching outside reaches only the cancel listener.
        new AlertDialog.Builder(Radio249825.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when isPlay is true and the service is playing this
     * playlist; e.g. isPlay true while another playlist plays still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlay) {
        // Ensure the Play and Pause buttons show the correct state.
        boolean isPlaying = false;
        if (isPlay) {
            if (isPlayingThisPlaylist()) {
                isPlaying = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Hide the Play button while playing.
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
            // Show the Pause button only while playing.
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for a non-null uri that differs from the last one recorded as bad, so a stream recorded
     * there skips fetching and gets empty stats.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return (html != null && (!html.equals(lastBadHtml)));
    }

    // Whether the cached file for the given name exists on disk.
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * First step of setting a sound where writing system settings is not yet allowed: after
     * confirmation the system settings screen opens with request code 50, and onActivityResult
     * continues into requestStorageAndSetRingtone.
     */
    private void requestWriteSettingsAndSetRingtone(final int requestCode, final int itemId) {
        // Save the permission request code so it can be used later.
        this.permissionRequestCode = requestCode;
        // Save the item ID so it can be used later.
        this.pendingItemId = itemId;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen for granting the permission.
                        Intent intent =
                                new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.syrania.operamusicradio"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemId = -1;
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener
        );
    }

    /**
     * Empty or null text shows nothing; the single Toast is created with empty text on first use
     * and reused afterwards.
     */
    private void showToast(String text) {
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

    /***********************************************************************************************
     * Private theming helper methods
     **********************************************************************************************/

    private void applyToolbarColors(int themeColor) {
        // Find the initial theme color for the toolbar and use that for the default theme colors
        // until the real colors are returned by the callback method, onToolbarSwatchReady().
        if (themeColor == -1) {
            // A colour of -1 means none was supplied: the toolbar theme's text colour is used, and
            // if the theme attribute resolves to 0 the previous toolbarThemeColor stays.
            int paletteTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (paletteTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, paletteTheme));
                toolbarThemeColor = themeColor;
            }
        } else {
            toolbarThemeColor = themeColor;
        }

        // The accent starts as the theme colour and is replaced by the theme's accent when the
        // toolbar theme resolves.
        toolbarAccentColor = toolbarThemeColor;
        int paletteTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (paletteTheme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, paletteTheme),
                    toolbarThemeColor);
        }

        // Apply the theme color to the player controls.
        ImageView playimage = (ImageView)findViewById(R.id.play);
        if (playimage!=null) {
            playimage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseimage = (ImageView)findViewById(R.id.pause);
        if (pauseimage!=null) {
            pauseimage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView!=null) {
            textView.setTextColor(toolbarThemeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView!=null) {
            textView.setTextColor(toolbarThemeColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop!=null) {
            stop.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /***********************************************************************************************
     * Service start/stop methods
     **********************************************************************************************/

    private void setTrackAsSound(int itemId, int type) {
        // Check if there is external storage as files cannot be saved if the device does not have it.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Without mounted external storage the sound file cannot be written, so the user is
            // told and nothing is sent to the service.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (this.playlist != null) {
                AudioItem selectedItem = null;
                // An invalid index leaves selectedItem null, which ends in the could-not-get-item
                // toast rather than an exception.
                if (this.playlist.isValidIndex(itemId)) {
                    selectedItem = this.playlist.getItem(itemId);
                }

                if (selectedItem != null) {

                    // Live streams cannot be set as a sound.
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;

                    }
                    // A ringtone needs telephony; notification and alarm sounds are still allowed
                    // without it.
                    if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist's asset folder and the
                    // RingtoneManager type; its replies come back as RINGTONE_SET or ERROR
                    // broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService replies; onReceive tells the two
     * actions apart but takes no action for either.
     */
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
     * The parameter shadows the field, so the text is stored first even when no title view exists,
     * which keeps it for saving and for the "no track" comparisons.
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

    /**
     * The view is looked up on first use and cached; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView!=null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Sets the index, then plays only if the adapter has the item and the service is connected;
     * the playlist and track index both go to the service through a play intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Retrieve the selected AudioItem from the adapter if possible.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // Create an intent to forward to the audio service.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes the refreshPlaybackUi call below rewrite
                // the title, since it only sets the title while this view is null.
                trackTitleView = null;

                // An unbound service is bound with the same intent, and the UI refresh then
                // happens in onServiceConnected.
                if (!serviceBound) {
                    // Bind to the service so we can ask it for info to display.
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws, and
     * this file only passes those three.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /***********************************************************************************************
     * OnClickListener methods
     **********************************************************************************************/

    @Override
    public void onClick(View v) {
        // Play sends the current index (0 without a playlist) and player type 3; pause and stop
        // just forward actions; previous and next go through the service only when it plays this
        // playlist.
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                serviceIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                serviceIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE",
                        3);
                startService(serviceIntent);
                // The two calls return values that are not kept; only the Analytics call records
                // the play.
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio249825");
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }

        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            } else {
                // When the service is busy with something else, prev and next only move this
                // playlist's index and redraw the rows, without starting playback.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; without a playlist the current mode comes
            // from getPlaylistMode.
            if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each; without
            // a playlist the cycle starts from OFF.
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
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


    /***********************************************************************************************
     * Public and private helper methods
     **********************************************************************************************/

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Describes the playlist to build (asset folder, automatic expansion, modes and this class's
     * name as id) through the manager's static holder, then sends the resource array ids; the
     * result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {

        // Build an intent and set all mandatory properties for expanding the playlist.
        Intent serviceIntent = new Intent("com.syrania.operamusicradio.Radio249825.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio249825_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio249825/radio_playlist_889780_740234_249825";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = getClass().getName();

        // The holder must be set before the service starts, because the manager reads the
        // description from it rather than from the intent.
        Radio249825_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio249825_track_files);

        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio249825_track_titles);

        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio249825_track_descriptions);

        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio249825_track_types);

        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME",
                "Radio249825_playlist.json");

        // The manager saves after expanding, which is why the EXPANDED handler does not call
        // savePlaylist itself.
        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // Start the progress on the refresh menu item.
        updateRefreshProgress();
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, restores the
     * scroll position saved by savePlaylistState, then consumes any pending autoplay request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        // Populate the list of tracks using the playlist.
        if ((PlaylistAdapter) recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249825));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll the list to the position saved in onPause.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If there's an AudioItem that was supposed to be automatically played when the
        // playlist was loaded then play it if not already playing.
        if (playlist != null) {
            if (audioService != null) {
                // Plays only when the service is stopped, or paused on another playlist, so a
                // session of this playlist that is playing or paused is never interrupted; e.g.
                // paused on this same list leaves the request unused.
                if (autoPlayTrack >= 0) {
                    boolean isSameList = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isSameList)) {
                        playTrack(autoPlayTrack);
                    }
                    // Reset the autoPlayTrack.  We only want it to work once.
                    autoPlayTrack = -1;
                } else if (playFirstPending) {
                    boolean isSameList = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isSameList)) {
                        playTrack(0);
                    }
                }
                // Cleared whenever a service is present, whether or not anything was started, so
                // track 0 is requested at most once.
                playFirstPending = false;
            }
        }
    }

    // Hands the given playlist to the audio service, keeping its current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // The comparison is against the playlist field; callers in this file pass that
                // field, so an equal list skips the index repair but still copies the playback
                // state.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Make sure the track index is in the correct position.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the item being played;
                    // otherwise the new list is searched by item, then by uri. E.g. service at
                    // index 4 on item X, X at 6 in the new list, gives index 6.
                    if (trackIndex == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(trackIndex),
                                audioService.getCurrentItem())) {
                        AudioItem obj = audioService.getCurrentItem();
                        if (obj != null) {
                            trackIndex = newPlaylist.indexOf(obj);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(obj.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index still at -1, or one outside the new list, leaves the new playlist's
                    // own index untouched.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A named file rather than per-activity preferences, so PLAYLIST_MODE and REPEAT_MODE live in
     * a file with that fixed name.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences(
                "com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The local starts as SEQUENTIAL, so the null branch is not entered and every call returns
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Saves the first fully visible row (0 when none is fully visible, as at the top), plus the
     * playlist's playback state and current index; nothing is saved when there is no layout
     * manager.
     */
    private void savePlaylistState() {
        // Save the current list scroll position.
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // If it couldn't find a completely visible position then it is at the top of list.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name()
                        );
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists and the service's playlist
     * matches it; gates most UI updates and broadcast handling.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Below API 23 (M) there is no runtime write-settings permission, so the check passes; from M
     * on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()  {
        // Ensure that settings can be modified.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this));
    }

    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only an explicit PHONE_TYPE_NONE
        // counts as none.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item available the progress view replaces its action view now; otherwise the
     * request is remembered for onCreateOptionsMenu.
     */
    private void updateRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any remembered request too, so a later menu creation does not restart the spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Pulls title, position and button state from the service when it plays this playlist; when
     * playing, it also schedules progressUpdater one second later.
     */
    private void refreshPlaybackUi() {
        // Update the UI from the audio service if it is playing this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            // A track only refreshes the title while the title view is unset, which playTrack and
            // onStop arrange by nulling it; without a track only the time resets.
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int dur = audioService.getPosition();
                setCurrentTimeText((dur != -1 ? TimeFormatter.format(dur) : "0:00"));
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The static holder is set before the SAVE intent is sent, because the manager saves the
     * holder's playlist under the given file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
            "com.syrania.operamusicradio.Radio249825.PlaylistManager.action.SAVE", null, this,
            Radio249825_PlaylistManager.class);
        serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME",
            "Radio249825_playlist.json");
        // Set the static Playlist instance to the current playlist so it is accessible by Radio249825_PlaylistManager.
        Radio249825_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /***********************************************************************************************
     * Base class and interface override methods
     **********************************************************************************************/

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio249825");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Menu items for setting sounds are only added if the feature is enabled.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position,
                        0, R.string.audio_context_menu_ringtone);
            }

            // If enabled then add the option to set the sound as the default notification sound.
            if (notificationEnabled) {
                menu.add(2, position,
                        0, R.string.audio_context_menu_notification_sound);
            }

            // If enabled then add the option to set the sound as the default alarm sound.
            if (alarmEnabled) {
                menu.add(3, position,
                        0, R.string.audio_context_menu_alarm_sound);
            }

            // If enabled then add the option to share the track.
            if (shareEnabled) {
                menu.add(4, position,
                        0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249825_activity_title);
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
        // Class names of the activities that may act as parent, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        // The toolbar is enabled for this Activity.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen; if writing is now allowed and a request is
        // pending, it continues to the storage step, otherwise the pending request is dropped.
        if (requestCode == 50) {
            // Returning from the write settings screen.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 &&  pendingItemId != -1) {
                    requestStorageAndSetRingtone(permissionRequestCode, pendingItemId);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item ID of -1 is not meant for this Activity.
        int itemId = menuItem.getItemId();
        // Item ids are playlist indices; -1 and unknown groups go to the base class.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // The chosen item is stored before showDialog(3), because
                            // onPrepareDialog reads pendingItem to start the info fetch.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;

                case 1:
                    if (this.ringtoneEnabled) {
                        // The WRITE_SETTINGS permission must be granted from the system settings.
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(1, itemId);
                        } else {
                            requestWriteSettingsAndSetRingtone(1, itemId);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(2, itemId);
                        } else {
                            requestWriteSettingsAndSetRingtone(2, itemId);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(3, itemId);
                        } else {
                            requestWriteSettingsAndSetRingtone(3, itemId);
                        }
                        return true;
                    }
                    break;

                case 4:
                    if (this.shareEnabled) {
                        Intent sharingIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                // Falls back to a station-based text when the built text is empty.
                                String shareString = nowPlaying.length() == 0
                                        ? getString(R.string.listening_to,
                                                StationNames.getName(Radio249825.this, themeIndex))
                                        : nowPlaying;
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                            return true;
                        }
                    }
                    break;

                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLive()) {
                            // Download the item into the cache and start playing it once it is
                            // available.
                            int requestCode = IdGenerator.next();
                            Playlist iPlaylist = playlist;
                            String title = audioItem.title;
                            Intent audioIntent = new Intent("com.syrania.operamusicradio.audio.action.PLAY",
                                null, this, AudioService.class);
                            // Set the extras in the intent.
                            audioIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", itemId);
                            audioIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                            if (iPlaylist != null) {
                                audioIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID",
                                        iPlaylist.id);
                            }
                            audioIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio249825_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                audioIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", title);
                            }

                            // A second PendingIntent reloads the playlist file through the
                            // manager, so the service can rebuild the list if this activity is
                            // gone.
                            Intent plmgrIntent = Radio249825_PlaylistManager.createLoadIntent(
                                this, "Radio249825_playlist.json");
                            audioIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                plmgrIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, audioIntent, 0);

                            if (pendingIntent != null) {
                                // A connected cache service is called directly; otherwise a
                                // DOWNLOAD intent with autoplay on and the PendingIntent starts
                                // the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                        audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                        "com.syrania.operamusicradio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );
                                    // Set the extras in the intent.
                                    cacheIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI",
                                        audioItem.uri);
                                    cacheIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra(
                                        "com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio249825");
                                return true;
                            }
                            // Reached only when PendingIntent.getService returned null.
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    // Entries for missing, live or non-downloadable items are still reported as
                    // handled.
                    return true;

                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLive()) {
                            // Download the item into the cache.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                                return true;
                            }
                            Intent cacheIntent = new Intent(
                                "com.syrania.operamusicradio.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            // Set the extras in the intent.
                            cacheIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI",
                                audioItem.uri);
                            cacheIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    return true;

                case 13:
                    // Cancelling needs a connected cache service; there is no intent fallback
                    // here.
                    if (this.playlist != null  && audioCacheService != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);

                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                    return true;

                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio249825");
                    return true;

                // Pause applies only to the item the service is on within this playlist; other
                // rows ignore it.
                case 16:
                    if (audioService != null
                            && playlist != null
                            && playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    return true;

                case 17:
                    if (audioService != null
                            && playlist != null
                            && playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    return true;

                // For the current item playback is reset and its cache progress set to 0; for any
                // other item only the progress is reset, which needs a connected cache service.
                case 18:
                    if (audioService != null
                            && playlist != null) {
                        boolean removed = false;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            // Stop the current AudioItem since it's playing.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            }
                            removed = true;
                        } else if (audioCacheService != null) {
                            // Remove it from the cache.
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            removed = true;
                        }
                        if (removed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null ) adapter.notifyDataSetChanged();
                        }
                    }
                    return true;

                // Deletes the cached copy, directly when connected or through a DELETE intent
                // otherwise.
                case 19:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(selectedItem.uri);
                                return true;
                            }
                            Intent cacheIntent = new Intent(
                                "com.syrania.operamusicradio.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            cacheIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI",
                                selectedItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Reached by cases that break: disabled sound or share entries and a share without an
            // intent still report the item as handled.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Layout comes from setContentView() via the base class, so the views looked up below
        // exist once this call returns.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(
                this
        );

        setToolbarTitle(R.string.Radio249825_activity_title);

        // Inflate the music controls into the stub, hiding the stub if nothing was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Add click listeners to the player buttons.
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

        // Setup the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = StationNames.getDefaultId(Radio249825.this);
        }

        // Restore the track info dialog state.
        boolean showingTrackInfo = false;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Save the initial track position to play when the playlist and service is connected.
        Intent intent = this.getIntent();
        if (intent != null) {
          // -1 means no track was requested; a valid index is played once the service and playlist
          // are ready.
          this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
          boolean fromNotification = intent.getBooleanExtra(
            "fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is idle, an expandable playlist is loaded through it (with refresh
        // available), while any other playlist is built from the resource arrays on the spot and
        // shown at once.
        if (!Radio249825_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio249825_track_types, R.array.Radio249825_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // One day of cache age normally, but 0 when the info dialog is showing or was
                // being fetched.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo
                        ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio249825/radio_playlist_889780_740234_249825";
                Playlist.PlaylistExpander builder2 = builder.withResources(this,
                           R.array.Radio249825_track_files,
                           R.array.Radio249825_track_titles,
                           R.array.Radio249825_track_descriptions,
                           R.array.Radio249825_track_types);
                builder2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder2.shuffleMode = getPlaylistMode();
                builder2.repeatMode = Playlist.RepeatMode.OFF;
                builder2.playlistId = getClass().getName();
                playlist = builder2.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio249825_track_types, R.array.Radio249825_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio249825_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad.
        AdManager.loadContentAd(Radio249825.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 uses the theme's colours until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info in a custom view kept in trackInfoView; dialog 3 is an
        // indeterminate progress shown while info is fetched.
        switch (id) {
            case 2:
                // Inflate the custom layout for the dialog.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Create the dialog.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // reopened after recreation.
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

            case 3:
                // A progress dialog is shown while the track info is being fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling only acts when a task is pending: it cancels the task, clears the
                // fetch state and removes the dialog so a later request builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                            if (pendingTask != null) {
                                // Cancel the pending task.
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;

                                // Remove the dialog.
                                removeDialog(3);
                            }
                    }
                });
                // Return the dialog.
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep a reference to the refresh item only if it is needed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(Radio249825.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancel the track info task if it is running.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean isHandled = false;

        // Items not handled here are passed on to super.onOptionsItemSelected().
        switch (menuItem.getItemId()) {
            // Reports that there is no current track; this item does not navigate.
            case R.id.goto_current_track: {
                isHandled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // Saves scroll and playback state before re-expanding, so the list returns to the
                // same position when the new playlist arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio249825");
                Analytics.logEvent("Radio", "Refresh", null);
                isHandled = true;
                break;
            }

            case R.id.share: {
                String shareString = "";
                // With a track, the share text is listening_to with the service's now-playing text
                // unless that is "no track", plus the uri if shareable; without service playback
                // it is built from this playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, nowPlaying);
                    }
                    // Append the currently playing track URI to the share string.
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.isShareable()) {
                            if (shareString.length() > 0) {
                                shareString += " ";
                            }
                            shareString += current.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = buildNowPlayingText(playlist.getCurrentItem());
                }

                // E.g. no service track and no current index gives listening_to with the station
                // name.
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to,
                            StationNames.getName(Radio249825.this, themeIndex));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(sharingIntent);
                isHandled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_all: {
                // Update the mode of the current playlist.  This will also notify the service.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                // Update the mode of the current playlist.  This will also notify the service.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                // Update the mode of the current playlist.  This will also notify the service.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            }

            case R.id.stop: {
                isHandled = true;
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            default: {
                break;
            }
        }

        if (!isHandled) {
            // Pass through to the Activity.
            if (!super.onOptionsItemSelected(menuItem)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                // Populate the TextViews in the dialog.
                if (trackInfoView != null) {
                    TextView titleText =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing title shows the track_has_no_title string instead of an empty
                        // heading.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                        // Hide the views but don't remove them.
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
                    } else {
                        // Hide the views but don't remove them.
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
                        // Hide the views but don't remove them.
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
                    } else {
                        // Hide the views but don't remove them.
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
                    TextView descriptionText =
                            (TextView)trackInfoView.findViewById(R.id.description_text);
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

                            // Scroll the ScrollView to the saved scroll position.
                            final ScrollView scrollView = (ScrollView)trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until after layout, when the
                                // ScrollView knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        // Hide the views but don't remove them.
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

        } else if (id == 3) {
            // Start fetching the track info for the selected item.
            final AudioItem selectedItem = pendingItem;
            if (selectedItem != null) {
                if (selectedItem.type.isLive()) {
                    if (isNewTrackInfoHtml(selectedItem.uri)) {
                        pendingItem = selectedItem;
                        Radio249825Closure15 listener = new Radio249825Closure15(this, selectedItem);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{selectedItem.uri});
                        return;
                    }
                    // A stream equal to lastBadHtml skips fetching and shows the dialog with empty
                    // stats.
                    showTrackInfo(selectedItem, ListenerStats.empty());
                    return;
                }
                pendingItem = selectedItem;
                Radio249825Closure16 listener = new Radio249825Closure16(this, selectedItem);
                if (selectedItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        // Open the asset, inside the playlist's folder if it has one.
                        String fileName = selectedItem.uri;
                        // E.g. folder "Radio249825/radio_playlist_889780_740234_249825" and uri
                        // "a.mp3" opens "Radio249825/radio_playlist_889780_740234_249825/a.mp3"; a
                        // null or empty folder opens the uri directly.
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio249825Closure17(this, selectedItem));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{selectedItem.uri});
                return;
            }
            // Without an item, Radio249825Closure18 is posted and an error is logged.
            if (handler != null) {
                handler.post(new Radio249825Closure18(this));
            }

            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                                 int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the ID's track as the default ringtone.
                    setTrackAsSound(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the ID's track as the default notification sound.
                    setTrackAsSound(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the ID's track as the default alarm sound.
                    setTrackAsSound(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        this.pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio249825_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Start the loading through the service.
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        // Pass through to the Activity.
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the track info dialog state.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            View view = trackInfoView;
            if (view != null) {
                View scroll = view.findViewById(R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not already done so.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.syrania.operamusicradio.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for receiving events from AudioService.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.syrania.operamusicradio.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                "com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                "com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                "com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                "com.syrania.operamusicradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register a broadcast receiver for receiving status updates.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                "com.syrania.operamusicradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register a broadcast receiver for receiving status updates.
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register for receiving events from PlaylistManager.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.syrania.operamusicradio.Radio249825.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.syrania.operamusicradio.Radio249825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.syrania.operamusicradio.Radio249825.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.syrania.operamusicradio.Radio249825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "com.syrania.operamusicradio.Radio249825.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register a broadcast receiver for receiving status updates.
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the UI from the audio service.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is busy with it.
        if (playlistExpandable && !Radio249825_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from service if we're bound.
        if (serviceBound) {
            // bindRequested is reset only here with serviceBound, so a bind still pending at stop
            // stays marked as requested.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Nulling the cached views forces fresh lookups after restart.
        trackTitleView = null;
        seekBar = null;

        // Stop the progress on the refresh menu item.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, final int themeColor) {
        // If a swatch has been found then use its color for the music controls background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called by the base class during onCreate to set the layout.
        setContentView(R.layout.audio_main);
    }


    // Brings the cache state of the playlist items in line with the files and the audio service.
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Must be set before execute; doInBackground reads its playlist, services and helpers from
         * the background thread.
         */
        Radio249825 host;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist hostPlaylist = host.playlist;
            boolean isChanged = false;

            if (hostPlaylist != null && host.audioCacheService != null) {
                // isDataConnected comes from NetworkState.isStorageAvailable() and isWiFiConnected
                // from NetworkState.isOnline(); the first gates file checks, the second queued
                // downloads.
                boolean isDataConnected = NetworkState.isStorageAvailable();
                boolean isWiFiConnected = NetworkState.isOnline();

                if (host.audioService != null) {
                    boolean isPlaying = host.playlist.matches(host.audioService.getPlaylist());
                    // When the service plays another list, activeItem is AudioItem.empty(), so no
                    // item here counts as current.
                    AudioItem activeItem = isPlaying ? host.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = host.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(activeItem);

                            if (host.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                                // A marked item is unmarked when the data check fails or its file
                                // is missing; an unmarked DOWNLOADED item is marked if its file
                                // exists, else reset to NONE.
                                if (cacheItem.marked) {
                                    // Unmark the item if its file is no longer available.
                                    if (!(isDataConnected && host.cacheFileExists(cacheItem.fileName))) {
                                        host.audioCacheService.setMarked(uri, false);
                                        isChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isDataConnected && host.cacheFileExists(cacheItem.fileName)) {
                                        host.audioCacheService.setMarked(uri, true);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                                // State is read from the cache item fetched before the changes
                                // above, so an item just reset to NONE is still handled here by
                                // its earlier state.
                                final CacheItem.CacheState state = cacheItem.state;

                                if (isWiFiConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLive()) {
                                        host.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                           || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrentItem)) {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    isChanged = true;
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (isPlaying && isCurrentItem) {
                                // Mirror the audio service state for the item being played.
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    isChanged = true;
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }

                } else {
                    final int size = host.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (host.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                                // Without a service only marks and DOWNLOADED items are
                                // reconciled; a valid marked item is skipped without counting a
                                // change.
                                if (cacheItem.marked) {
                                    if (isDataConnected && host.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    host.audioCacheService.setMarked(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isDataConnected && host.cacheFileExists(cacheItem.fileName)) {
                                        host.audioCacheService.setMarked(uri, true);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            }

            // Returns whether any cache state was written, so onPostExecute redraws only then.
            return new Boolean(isChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean isChanged) {
            if (!isCancelled() && isChanged && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
