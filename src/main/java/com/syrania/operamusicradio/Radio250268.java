/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. Playlists come either straight from resource arrays or, when
 * expandable, from a playlist-manager service that loads, expands and saves them and reports back
 * by local broadcast. The activity and the service each hold a Playlist, and most UI updates run
 * only while isPlaylistPlaying() finds the service playing a matching list. The same playlist
 * feeds a per-track context menu that fetches track info into dialogs, sets a track as ringtone,
 * notification or alarm sound after permission checks, shares it, and controls cache downloads.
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
 * Implements the button click listener for the transport controls and both PlaylistAdapter
 * callbacks, which is why onCreate and updateTrackAdapter pass this activity to the adapter in
 * three roles.
 */
public class Radio250268 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Shared by all instances; isParentReachable asks it about this activity under the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Last text passed to setTrackTitle; saved and restored across recreation, and compared with
     * the no_track string when playback stops or the now-playing text changes.
     */
    private String statusText;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers a receiver
     * only when its field is null and onStop unregisters and nulls it, so each is registered at
     * most once.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set in onCreate; onStart and onStop both depend on it, so it must exist before the first
     * onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Content view of the track-info dialog as created in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, saved with the state and reapplied by a
     * posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the fields shown in the track-info dialog; fillTrackInfo writes them,
     * onPrepareDialog reads them, and they survive recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Stays -1 until onCreate asks StationNames for a default id; the share paths use it for the
     * station name when no track text is available.
     */
    int fallbackTitleId = -1;

    /**
     * Track whose info is being fetched; a non-null value means the progress dialog is in use, and
     * it is saved as a parcelable so a recreated activity treats track info as still wanted.
     */
    AudioItem pendingTrack;
    /**
     * Running fetch task; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewTrackInfoHtml with a live track's uri so that a source already known to
     * fail is not fetched again; volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource playlist can be expanded by the playlist manager; it decides between
     * loading, expanding and saving through that service and building the list directly.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of the first track once both the playlist and the service are present;
     * cleared whenever an autoplay is handled.
     */
    private boolean autoPlayPending;
    /**
     * Set when the platform asks to retain state for a configuration change and reset in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the options menu created
     * refreshMenuItem; onCreateOptionsMenu starts the animation then.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog should be visible; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Dialog ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) of a sound change waiting for
     * permission; -1 when nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name this holds the playlist position of the track waiting for permission, later
     * passed to setAsSound; -1 when nothing is pending.
     */
    private int pendingPermissionType = -1;

    private PlayerType streamType = PlayerType.STREAM;

    private Playlist playlist;

    /**
     * Cancelled and dropped in onStop so the cache pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheBindingTask pendingCacheCallback;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    private TextView timeCurrentView;

    private Toast toast = null;

    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;
    private int toolbarSwatchColor;

    /**
     * serviceBound becomes true in onServiceConnected; serviceBindRequested is set before
     * bindService so onStart does not bind twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * While these stay false, onCreateItemContextMenu adds only the track-info entry and
     * onCreateOptionsMenu removes the share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    private boolean blinkVisible = false;    
    /**
     * Created with the thread that constructs the activity, so posted runnables such as
     * showTrackInfo's run on that thread.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;
    /**
     * Playlist index taken from the "AutoPlayTrack" intent extra; -1 means no autoplay, and it is
     * reset to -1 once handled.
     */
    private int autoPlayTrackIndex = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private boolean audioCacheBound;

    /**
     * Toggles the elapsed-time view between visible and invisible on each tick; started while
     * playback is paused and stopped, with the view forced visible, when playback resumes or ends.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(blinkVisible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Returns "radio_event", the lowercased prefix joined with "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Saves everything onCreate reads back; the scroll offset is written only while the track-info
     * dialog is showing, so onCreate otherwise restores the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Reading the offset here, not on every scroll, keeps trackInfoScrollY current only when
        // it matters for recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Flags that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Binds to the audio service, registers the three local receivers and refreshes the
     * now-playing views; the player type is refreshed from preferences on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // The START action and player type 3 go into the bind intent; 3 is the player type this
        // activity uses in every request to the service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.syrania.operamusicradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.Radio250268.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio250268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio250268.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syrania.operamusicradio.Radio250268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syrania.operamusicradio.Radio250268.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Updates the title, time and buttons right away when the service is already connected,
        // without waiting for a broadcast.
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist, stops the cache pass, unbinds and unregisters,
     * so no callback reaches a stopped activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding, so a second save is not queued
        // on top of that work.
        if (playlistExpandable && !Radio250268_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Dropping cached view references makes setTrackTitle look the view up again, and
        // updateNowPlayingUi treats a null title view as a cue to refresh the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }
    
    /**
     * Removes the spinner from the refresh item and cancels any deferred start of it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * On return from the background, an expandable playlist is refreshed: a finished expansion
     * triggers a new one, while a saved list is reloaded with a maximum age of 86400000 ms, that
     * is 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio250268_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Polls the service position once per second; it reschedules itself only while isPlaying() is
     * true, so pausing or stopping ends the loop without explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 means no known position; the bar is set to -1 and the
                        // text shows "0:00".
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };


    /**
     * On connect, takes the service from the binder, records the bond, selects the shared cache
     * file and merges the activity's own cache file into it; disconnect drops the pending cache
     * callback.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name,
                                                 IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                audioCacheBound = true;
                audioCacheService.setCurrentCache("audio_cache.dat");
                audioCacheService.mergeAndDelete("Radio250268_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                audioCacheBound = false;
                pendingCacheCallback = null;
            }
        };

    /**
     * When the audio service connects, this reconciles the two playlists and runs any pending
     * autoplay; doing it here guarantees audioService is set before startTrack uses it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name,
                                                 IBinder service) {
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;

                updateNowPlayingUi();
                // Restarts the blinking time display if the service is already paused on this
                // playlist.
                if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no list or an empty list gets this activity's playlist, with
                    // autoplay turned off so nothing starts by itself.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // If the service already plays an equivalent list, the activity adopts the
                        // service's instance so both share the current index and state, and the
                        // adapter shows that instance.
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // An explicit index from the intent wins over the pending first-track request;
                    // both flags are cleared so the autoplay happens once.
                    if (autoPlayTrackIndex >= 0) {
                        startTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        startTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

    /**
     * Refreshes title, elapsed time and play/pause buttons, but only while the service plays this
     * playlist; with no track loaded the time shows "0:00".
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is rewritten only when the cached title view is null, which is the
                // case at first use, after onStop and after startTrack.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                // Starts the one-second progress loop if audio is playing and the time view
                // exists.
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
     * True only when the service exists, this activity has a playlist and that playlist matches
     * the service's; most UI handlers gate on this.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the share text for a track: the title with album, artist and year in parentheses,
     * separated by ", " and omitting empty parts, plus the uri when shareable. Example: title
     * "Overture", empty album, artist "Orchestra", year "1901" gives "Overture (Orchestra, 1901)".
     */
    private String describeTrack(AudioItem track) {
        final String EMPTY = "";
        final String DELIMITER = ", ";

        String msg = EMPTY;
        if (track != null) {
            String trackTitle = track.title;
            String trackAlbum = track.album;
            String trackArtist = track.artist;
            String trackYear = track.year;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    msg = trackTitle + " (";
                    if (hasAlbum) {
                        msg += trackAlbum;
                        if (hasArtist) {
                            msg += DELIMITER + trackArtist;
                        }
                        if (hasYear) {
                            msg += DELIMITER + trackYear;
                        }
                    } else if (hasArtist) {
                        msg += trackArtist;
                        if (hasYear) {
                            msg += DELIMITER + trackYear;
                        }
                    } else if (hasYear) {
                        msg += trackYear;
                    }
                    msg += ")";
                } else {
                    msg = trackTitle;
                }

                // For a shareable track a space and the uri are appended, so the shared text links
                // to the stream.
                if (track.isShareable()) {
                    if (msg.length() > 0) msg += " ";
                    msg += track.uri;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    msg = track.uri;
                }
            }
        }
        
        // The result is always wrapped in the listening_to format string, even when msg is empty.
        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
     * Sets up the controls and list, restores saved state, then either starts a playlist load,
     * waits for one already running, or builds the playlist at once from resources.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio250268_activity_title);

        // The stub is replaced by the radio_controls layout; NO_ID keeps the inflated root's own
        // id, and the stub is hidden if inflation yields no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and wired to onClick; a layout without a button simply
        // leaves that control out.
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

        // Only resolved when unset, so a value already present is kept.
        if (fallbackTitleId == -1) {
            fallbackTitleId = StationNames.getDefaultId(this);
        }

        // true while track info is shown or still being fetched
        boolean wantsTrackInfo;

        // Restores the fields written by onSaveInstanceState; a saved status text is shown again
        // at once.
        if (savedState != null) {
            wantsTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wantsTrackInfo;
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as wanting track info, because the progress dialog will
            // reappear and finish the fetch.
            if (pendingTrack != null) {
                wantsTrackInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            wantsTrackInfo = false;
        }

        // The intent can request a track index to start as soon as both playlist and service are
        // ready; the notification flag is read but not used.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the playlist manager is already loading or expanding, no new request is sent; the
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will deliver the list. Flags are
        // recomputed only on a fresh start because saved state already holds them.
        if (Radio250268_PlaylistManager.isLoadingOrExpanding(this)) {  // already loading in the background?
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio250268_track_types, R.array.Radio250268_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio250268_PlaylistManager.isExpanding(this)) {  // currently expanding?
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio250268_track_types, R.array.Radio250268_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;  // show refresh action in case playlist gets expanded
                // A normal start accepts a stored playlist up to 24 hours (86400000 ms) old; when
                // track info is shown or wanted, a maximum age of 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !wantsTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built in place from the track arrays and the asset
                // folder, with automatic expansion, repeat off and the class name as its id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio250268/radio_playlist_889780_740234_250268";
                Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Radio250268_track_files, R.array.Radio250268_track_titles, R.array.Radio250268_track_descriptions, R.array.Radio250268_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                updateTrackAdapter();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // 0xffffffff tells applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(0xffffffff);  // apply default theme colors
    }

    /**
     * Attaches a PlaylistAdapter on first use or swaps the playlist into the existing one, scrolls
     * to the saved row, and runs any pending autoplay once playlist and service both exist.
     */
    private void updateTrackAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250268));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSameList = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different list; a paused service on the same list is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    startTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    startTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Private preference file where the shuffle and repeat choices are stored.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Yields SEQUENTIAL as the shuffle mode given to newly built and newly loaded playlists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Applies the shuffle mode to both the activity's and the service's playlist, so it holds even
     * when they are separate instances, then stores the enum name under PLAYLIST_MODE with a
     * synchronous commit and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist and stores its enum name under
     * REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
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
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when none is fully visible (-1),
     * plus the playlist's playback state name and current index; updateTrackAdapter scrolls back
     * to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cached title view; null means it is looked up again on the next setTrackTitle.
     */
    private TextView trackTitleView;

    /**
     * Records the text in statusText even when the view is missing, so it can be saved and shown
     * after recreation.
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

    private void setCurrentTimeText(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * A single Toast is reused so a new message replaces the one on screen rather than queueing
     * behind it; null or empty messages are ignored.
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
     * Chooses the control color and tints the buttons and texts with it. 0xffffffff means derive
     * the color from the toolbar theme's text color; any other value is used as given.
     * toolbarTextColor then becomes the theme accent for that color.
     */
    private void applyThemeColors(int color) {
        if (color == 0xffffffff) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int themeContext = ThemeUtils.getTheme(this, theme);
                color = ThemeUtils.getTextColor(themeContext);
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        toolbarTextColor = toolbarColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int themeContext = ThemeUtils.getTheme(this, theme);
            toolbarTextColor = ThemeUtils.getAccentColor(themeContext, toolbarColor);
        }
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }

        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows pause while this playlist is playing and play otherwise; ANDing with
     * isPlaylistPlaying() keeps play visible when the service plays some other list.
     */
    private void updatePlayPauseButtons(boolean isMusicPlaying) {
        isMusicPlaying = isMusicPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isMusicPlaying){
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isMusicPlaying){
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dispatches the control buttons by view id; null views are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands the service this playlist and starts it with the current index, or 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    // Logs a play event for analytics.
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio250268");
                }
            } else if (id == R.id.pause) {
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
                // When the service is not playing this list, prev and next only move the local
                // cursor and redraw the list; with no playlist an error toast is shown.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, reading the current mode from the
                // playlist when one exists.
                if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles repeat modes OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with
                // its own toast; with no playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                default: break;
                }
            }
        }
    }

    /**
     * Sets the index, then gets the item from the adapter, so it does nothing until an adapter is
     * attached or when the index has no item. The service receives this playlist and a PLAY intent
     * for the index.
     */
    private void startTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem currentItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currentItem = adapter.getItem(index);
        }
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes updateNowPlayingUi write the new track's title.
            trackTitleView = null;
            // If the service is not bound yet, binding with the same intent lets
            // onServiceConnected update the UI; otherwise the UI is refreshed right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Negative indices from the adapter are ignored; valid ones start playback and log a play
     * event.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            startTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio250268");
        }
    }

    /**
     * Inflates the options menu, keeping share only when enabled and refresh only when needed; a
     * spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean showHome = true;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, showHome);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Shows the progress layout in the refresh item, or defers it through startProgressWhenReady
     * until the menu is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Returns true for items handled here; handled = false passes the item on to the superclass as
     * well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.refresh: {
            // Saves the list position before requesting a fresh expansion.
            savePlaybackState();
            refreshPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio250268");
            Analytics.logEvent("Radio", "Refresh", null);
            break;
        }
        // Picks the share text in this order: the service's now-playing text (ignoring no_track)
        // plus a shareable uri; otherwise the local current track from describeTrack; and if both
        // give nothing, the station name.
        case R.id.share: {
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isShareable()) {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeTrack(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleId));
            }
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(share);
            return true;
        }
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        }
        case R.id.stop: if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } break;
        // Shuffle items are applied here but still passed on to the superclass.
        case R.id.shuffle_mode_off: setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); handled = false; break;
        case R.id.shuffle_mode_on: setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); handled = false; break;
        // Repeat items need a playlist; without one they go to the superclass.
        case R.id.repeat_mode_off: if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null); else handled = false; break;
        case R.id.repeat_mode_single: if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); else handled = false; break;
        case R.id.repeat_mode_all: if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); else handled = false; break;
        default: handled = false; break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250268_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A swatch other than 0xffffffff colors the control bar background; the fallback color then
     * goes to applyThemeColors, where 0xffffffff means using the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int fallback) {
        if (color != 0xffffffff) {
            toolbarSwatchColor = color;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(fallback);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Group ids mark the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * item id carries the track position, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry is offered only on devices with telephony.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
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
     * Dispatches context actions on the group id, with the item id as the playlist position. Sound
     * actions check WRITE_SETTINGS first and otherwise ask for it, remembering the action and
     * position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent qIntent;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
            case 1:  // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:  // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:  // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:  // Share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String shareText = describeTrack(track);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleId));
                            }
                            Intent share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(share);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Stores the track and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog.
            case 6:  // Track Info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLive();
                        pendingTrack = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // For a downloadable, non-live track, builds a PLAY intent for the audio service that
            // the cache service fires once the download is queued. It carries the position, player
            // type 3, playlist id, the manager's action prefix, the title and a pending load
            // intent so the service can reload the playlist if needed.
            case 11:  // Start Cache Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        int autoPlayId = IdGenerator.next();
                        Playlist ourPlaylist = playlist;
                        String trackTitle = track.title;
                        Intent autoPlay = new Intent("com.syrania.operamusicradio.audio.action.PLAY", null, this, AudioService.class);
                        autoPlay.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", position);
                        autoPlay.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                        if (ourPlaylist != null) {  // restart playlist if necessary when autoPlay executes
                            autoPlay.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", ourPlaylist.id);
                        }
                        autoPlay.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio250268_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoPlay.putExtra("com.syrania.operamusicradio.extra.TITLE", trackTitle);
                        }
                        qIntent = Radio250268_PlaylistManager.createLoadIntent(this, "Radio250268_playlist.json");
                        autoPlay.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), qIntent, 0));
                        PendingIntent onQueuedIntent = PendingIntent.getService(this, autoPlayId, autoPlay, 0);
                        // Without the pending PLAY intent the download is not started and an error
                        // toast is shown.
                        if (onQueuedIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the uri and autoplay data starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri, false, true, onQueuedIntent);
                        } else {
                            qIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            qIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", track.uri);
                            qIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                            qIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", onQueuedIntent);
                            startService(qIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio250268");
                    }
                }
                return true;
            // Queues the download without autoplay, either directly or through a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:  // Queue Cache Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            qIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            qIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", track.uri);
                            qIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                            startService(qIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:  // Cancel Cache Download
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            case 14:  // Play Now
            case 15:
                startTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio250268");
                return true;
            // Pause and stop act only when the chosen row is the current track of the list the
            // service plays.
            case 16:  // Pause
                if (audioService != null && playlist != null) {
                    boolean isSameList = playlist.matches(audioService.getPlaylist());
                    if (isSameList && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        qIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(qIntent);
                    }
                }
                return true;
            case 17:  // Stop
                if (audioService != null && playlist != null) {
                    boolean isSameList = playlist.matches(audioService.getPlaylist());
                    if (isSameList && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        qIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(qIntent);
                    }
                }
                return true;
            // For the current track of the playing list, playback is reset and its saved progress
            // set to 0; any other track only has its cached progress cleared, which needs the
            // cache service. The list is redrawn only if something was reset.
            case 18:  // Reset
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    boolean isSameList = playlist.matches(audioService.getPlaylist());
                    if (isSameList && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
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
                return true;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // unbound.
            case 19:  // Delete Cache Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.uri);
                        } else {
                            qIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            qIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", track.uri);
                            startService(qIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the track-info dialog, whose view is kept for later filling, and the indeterminate
     * progress dialog shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
        case DIALOG_TRACK_INFO: {
            final LayoutInflater layoutInflater = LayoutInflater.from(this);
            final View view = layoutInflater.inflate(R.layout.audio_track_info, null);
            trackInfoView = view;
            result = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Both dismiss paths clear the flag so the dialog is not shown again
                            // after recreation.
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
        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog pdialog = new ProgressDialog(this);
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and clears the pending track; removeDialog
                        // discards the dialog so the next request builds it anew. This happens
                        // only while a task is recorded.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            result = pdialog;
            break;
        }
        default: {
            result = super.onCreateDialog(id);
        }
        }
        return result;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields; for the progress dialog,
     * starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                final View view = trackInfoView;

                tv = (TextView) view.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title falls back to the track_has_no_title string.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading_c = view.findViewById(R.id.artist_heading);
                View rule_c = view.findViewById(R.id.artist_line);
                tv = (TextView) view.findViewById(R.id.artist_text);
                // Each optional section shows its heading, rule and text only when its string is
                // non-empty; otherwise all three are GONE, so no empty heading is left.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading_c != null) heading_c.setVisibility(View.VISIBLE);
                    if (rule_c != null) rule_c.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading_c != null) heading_c.setVisibility(View.GONE);
                    if (rule_c != null) rule_c.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                heading_c = view.findViewById(R.id.album_heading);
                rule_c = view.findViewById(R.id.album_line);
                tv = (TextView) view.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading_c != null) heading_c.setVisibility(View.VISIBLE);
                    if (rule_c != null) rule_c.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading_c != null) heading_c.setVisibility(View.GONE);
                    if (rule_c != null) rule_c.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                heading_c = view.findViewById(R.id.year_heading);
                rule_c = view.findViewById(R.id.year_line);
                tv = (TextView) view.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading_c != null) heading_c.setVisibility(View.VISIBLE);
                    if (rule_c != null) rule_c.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading_c != null) heading_c.setVisibility(View.GONE);
                    if (rule_c != null) rule_c.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                heading_c = view.findViewById(R.id.shoutcast_heading);
                rule_c = view.findViewById(R.id.shoutcast_line);
                tv = (TextView) view.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading_c != null) heading_c.setVisibility(View.VISIBLE);
                    if (rule_c != null) rule_c.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading_c != null) heading_c.setVisibility(View.GONE);
                    if (rule_c != null) rule_c.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                heading_c = view.findViewById(R.id.description_heading);
                rule_c = view.findViewById(R.id.description_line);
                tv = (TextView) view.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading_c != null) heading_c.setVisibility(View.VISIBLE);
                    if (rule_c != null) rule_c.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out its content;
                        // scrolling earlier would have no height to scroll within.
                        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    } });
                        }
                    }
                } else {
                    if (heading_c != null) heading_c.setVisibility(View.GONE);
                    if (rule_c != null) rule_c.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                boolean isLive = track.type.isLive();
                if (isLive) {
                    // A live stream is queried only if its uri differs from the last known
                    // failure; otherwise the dialog opens directly with empty listener stats.
                    if (isNewTrackInfoHtml(track.uri)) {
                        pendingTrack = track;
                        Radio250268Closure15 listener = new Radio250268Closure15(this, track);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{track.uri});
                    } else {  // already known to fail
                        showTrackInfo(track, ListenerStats.empty());
                    }
                } else {
                    pendingTrack = track;
                    Radio250268Closure16 listener = new Radio250268Closure16(this, track);
                    // For a bundled asset the file is opened at folder + "/" + uri, or at the uri
                    // alone when the folder is null or empty.
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String fileName = track.uri;
                            String folder = playlist.folder;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Radio250268Closure17(this, track));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Radio250268Closure18(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the pending fields at once, then on the handler's thread swaps the progress dialog
     * for the info dialog filled from the track and stats, starting at the top.
     */
    private void showTrackInfo(final AudioItem track, final ListenerStats stats) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        fillTrackInfo(track, stats);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        // Logs whether the track's uri differs from the last recorded failure.
                        Analytics.logEvent("Radio", "Show Track Info", isNewTrackInfoHtml(track.uri) ? "Valid 7.html" : "Invalid 7.html");
                    } });
        }
    }

    /**
     * Fills the dialog fields from the track and the listener stats. With no stats, or
     * ListenerStats.empty(), only title and description are set. Otherwise a song title is
     * appended after two line separators, such as "Station", blank line, "Aria", and the stats
     * text lists online status, current and unique listeners, peak, maximum and bitrate on
     * separate lines.
     */
    private void fillTrackInfo(AudioItem track, ListenerStats stats) {
        String trackInfo;
        if (stats == null || stats == ListenerStats.empty()) {
            trackInfoTitle = track.title;
            trackInfo = "";
        } else {
            final String delimiter = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + delimiter + delimiter + stats.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }
            trackInfo = getString((stats.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + delimiter + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                + delimiter + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                + delimiter + getString(R.string.metadata_max_listeners, stats.maxListeners)
                + delimiter + getString(R.string.metadata_bitrate, stats.bitrate);
        }
        // Artist, album and year are set empty here, so onPrepareDialog hides those sections.
        trackInfoShoutcast = trackInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path the service
     * maps it to exists on disk.
     */
    private boolean isCachedFilePresent(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
            && new File(audioCacheService.getCachePath(filePath)).exists();
    }

    /**
     * Hands targetPlaylist to the service while keeping the service's current track and playback
     * state. When the service's list differs from the activity's but matches the target, the
     * current index is carried over; if that index does not point at the item the service is
     * really playing, the item is found in the target by identity, then by uri.
     */
    private void syncServicePlaylist(Playlist targetPlaylist) {
        if (audioService != null && targetPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service list that matches neither playlist is left untouched and the
                    // method returns early.
                    if (!servicePlaylist.matches(targetPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = targetPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = targetPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the target's own current
                    // index as it is.
                    if (targetPlaylist.isValidIndex(currentIndex)) {
                        targetPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the playback state so the new list shows the service's real state.
                targetPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(targetPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Each of these static helpers gives outside callers access to a private field or method,
     * clearing a field or delegating and returning the cleared value where a result is expected.
     */
    static CacheBindingTask access$1300(Radio250268 radio) {
        radio.pendingCacheCallback = null;
        return null;
    }

    static void access$2500(Radio250268 radio, AudioItem track, ListenerStats stats) {
        radio.fillTrackInfo(track, stats);
    }

    static boolean access$2600() {
        return false;
    }

    static boolean access$2700(Radio250268 radio, String filePath) {
        return radio.isCachedFilePresent(filePath);
    }

    static String access$3000(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Static form of showTrackInfo for callers holding only an activity reference.
     */
    static void showTrackInfo(Radio250268 radio, AudioItem track, ListenerStats stats) {
        radio.showTrackInfo(track, stats);
    }

    static void access$3200(Radio250268 radio, Playlist targetPlaylist) {
        radio.syncServicePlaylist(targetPlaylist);
    }

    static boolean access$3400() {
        return true;
    }

    static boolean access$3800() {
        return true;
    }

    static boolean access$4200() {
        return false;
    }

    static int access$4400(Radio250268 radio) {
        radio.pendingPermissionRequest = -1;
        return -1;
    }

    static Playlist.RepeatMode access$4500() {
        return Playlist.RepeatMode.OFF;
    }

    static int access$4800(Radio250268 radio) {
        radio.pendingPermissionType = -1;
        return -1;
    }

    /**
     * Resets the dialog scroll offset so the next info dialog opens at the top.
     */
    static int resetTrackInfoScroll(Radio250268 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio250268 radio) {
        radio.pendingTrack = null;
        return null;
    }

    static TrackInfoTask clearPendingTask(Radio250268 radio) {
        radio.pendingTask = null;
        return null;
    }

    /**
     * Stops the blinking and leaves the time view visible; nothing happens unless both timer and
     * view exist.
     */
    static void access$6100(Radio250268 radio) {
        if (radio.blinkTimer != null && radio.timeCurrentView != null) {
            radio.blinkTimer.stop();
            radio.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar, looking it up if needed, and the time text to the start.
     */
    static void access$6300(Radio250268 radio) {
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setCurrentTimeText("0:00");
    }

    static void access$6600(Radio250268 radio) {
        if (radio.blinkTimer != null) {
            radio.blinkTimer.start();
        }
    }

    static int access$7300(Radio250268 radio) {
        radio.autoPlayTrackIndex = -1;
        return -1;
    }

    static boolean clearAutoPlayPending(Radio250268 radio) {
        radio.autoPlayPending = false;
        return false;
    }

    /**
     * Cancels an unfinished info fetch so its result does not arrive after destruction, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reconciles cache entries with the playlist on a background thread. It reads everything
     * through activity, which must be assigned before execute, and returns whether any entry
     * changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio250268 activity;
        
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean wifi = NetworkState.isStorageAvailable();
                boolean online = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem activeItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // Each loop also checks isCancelled(), so onStop's cancel ends the pass
                    // between items.
                    for (int pos = 0; pos < n && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isActiveItem = item.isSameAs(activeItem);
                            if (activity.audioCacheService.isReady(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // A marked entry whose file is missing, or when the storage check
                                // fails, is unmarked; a DOWNLOADED entry with its file is marked,
                                // and without it is reset to NONE.
                                if (cacheItem.marked) {
                                    if (!(wifi && activity.isCachedFilePresent(cacheItem.fileName))) {  // marked, but the file is missing
                                        activity.audioCacheService.setMarked(itemUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setMarked(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when online and when the
                                // item is downloadable and not live.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    // start downloading if queued
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isActiveItem)) {
                                    // no longer playing
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The active item gets STREAMING or PLAYING while audio plays, or
                            // PAUSED; when it is neither playing nor paused it is skipped without
                            // counting as a change.
                            if (isSamePlaylist && isActiveItem) {  // is playing, make sure status is accurate
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(itemUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                }
                                modified = true;
                            }
                        }
                    }
                } else {
                    int n = activity.playlist.size();
                    for (int pos = 0; pos < n && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.isReady(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.marked) {
                                    if (wifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setMarked(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setMarked(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(modified);
        }

        /**
         * Redraws the list only when the pass finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the playlist into the manager's shared slot before starting the SAVE action, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.syrania.operamusicradio.Radio250268.PlaylistManager.action.SAVE", null, this, Radio250268_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio250268_playlist.json");
        Radio250268_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays and save it afterwards. A
     * freshly built playlist with the folder, modes and class id goes into the shared slot first,
     * and the spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.syrania.operamusicradio.Radio250268.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio250268_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio250268/radio_playlist_889780_740234_250268";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = getClass().getName();
        Radio250268_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250268_track_files);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250268_track_titles);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250268_track_descriptions);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250268_track_types);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio250268_playlist.json");
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file if it is not older than ageMillis; the
     * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long ageMillis) {
        Intent intent = new Intent("com.syrania.operamusicradio.Radio250268.PlaylistManager.action.LOAD", null, this, Radio250268_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio250268_playlist.json");
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(intent);
    }

    /**
     * Below API 23 the permission is granted at install time, so only newer systems are asked
     * through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Remembers the action and position, then explains the need; OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult uses to
     * resume. Cancel or dismiss clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.syrania.operamusicradio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise any phone type other than
     * NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Starts SetRingtoneService with the item, its folder and the sound type. It first requires
     * mounted external storage, a valid position and a non-live track, and for ringtones a
     * telephony device; each failed check shows its own toast.
     */
    private void setAsSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(Radio250268.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Radio250268.this, SetRingtoneService.class);
                            intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {  // device does not support mobile radio signal, do not set ringtone!
                            Toast.makeText(Radio250268.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Radio250268.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio250268.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio250268.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button code in which.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Runs setAsSound right away if WRITE_EXTERNAL_STORAGE is granted; otherwise requests it,
     * showing an explanation first when the platform advises one. Request codes 1, 2 and 3 stand
     * for ringtone, notification and alarm, and the pending fields carry the choice into
     * onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending request code is reused as the permission request
                                // code so the result handler knows which sound type to set.
                                ActivityCompat.requestPermissions(Radio250268.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
            case 1: setAsSound(position, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setAsSound(position, RingtoneManager.TYPE_ALARM); break;
            default: break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Maps the request code back to a sound type and applies it to the remembered position if the
     * first result is a grant; an empty result array, as on an interrupted request, does nothing.
     * The pending fields are always cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Back from the write-settings screen: with the permission granted the stored action resumes
     * and continues into the storage-permission check; without it the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receives the manager's broadcasts: loaded or expanded lists replace the activity's playlist,
     * a missing saved list triggers an expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syrania.operamusicradio.Radio250268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old playlist; a service without a list is also given the new one.
                boolean restartAfterLoaded = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Radio250268_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    // The loaded list gets repeat off and the default shuffle mode, is synced with
                    // the service, shown, and saved again.
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackAdapter();
                    savePlaylist();
                    if (restartAfterLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.syrania.operamusicradio.Radio250268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist exists, so a full expansion is requested instead.
                refreshPlaylist();  // there was no previous data, force it
            } else if ("com.syrania.operamusicradio.Radio250268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartAfterLoaded = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Radio250268_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackAdapter();
                    if (restartAfterLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.syrania.operamusicradio.Radio250268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.syrania.operamusicradio.Radio250268.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException when the status name matches no
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_SAVING: break;
                    case ERROR_LOADING: break;
                    case ERROR_EXPANDING: {
                        stopRefreshAnimation();
                        break;
                    }
                    default: break;
                    }
                }
            }
        }
    }

    /**
     * Applies the audio service's broadcasts to the views, ignoring all of them unless the service
     * is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
                intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing shows the new title and the pause button, stops blinking and resets
                // the progress to zero.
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
                    setCurrentTimeText("0:00");
                    break;
                }
                // Stopped resets progress and buttons and stops blinking; the title is cleared
                // unless it already shows the no_track text.
                case Stopped: {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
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
                case Playing: {
                    updateNowPlayingUi();
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                // Paused shows the play button and starts blinking the elapsed time.
                case Paused: {
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                }
                default: break;
                }
                // Each state change redraws the list so row indicators follow the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

}
