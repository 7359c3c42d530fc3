/*
 * Drives a radio playlist screen: it builds or loads a playlist, shows it in a list, shares it
 * with a bound AudioService, and mirrors that service's playback in a control bar. onCreate either
 * builds the playlist from track resource arrays or asks the Radio249852_PlaylistManager service
 * to load or expand it. The manager hands its result back through the static
 * setLoadedPlaylist/getLoadedPlaylist pair plus a local broadcast. onStart binds the audio service
 * and registers local broadcast receivers, and onStop saves the playlist, unbinds and unregisters,
 * so UI updates only arrive while the screen is started. Context menu actions on a row reach the
 * cache service, the ringtone service or the track info dialogs. The track info dialogs chain from
 * a stored pending item, through onPrepareDialog starting a fetch task, to showTrackInfo filling
 * the fields that the second dialog renders.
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
 * Activity that is its own click listener for the control bar buttons, and both the item click and
 * the context menu listener for the playlist adapter, so every user action on this screen enters
 * through one of its methods.
 */
public class Radio249852
    extends        AndromoActivity
    implements     View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ItemContextListener
{
    //***********************************************************************************************
    // Constants
    //***********************************************************************************************

    private static final int REQUEST_WRITE_SETTINGS_RINGTONE       = 1;
    /**
     * The three sound request codes 1 to 3 go to ActivityCompat.requestPermissions, and
     * onRequestPermissionsResult switches on them to know which sound type to set.
     */
    private static final int REQUEST_WRITE_SETTINGS_NOTIFICATION   = 2;
    private static final int REQUEST_WRITE_SETTINGS_ALARM          = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult; it is
     * kept apart from 1 to 3 because onActivityResult must tell this return apart from the runtime
     * permission codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION     = 50;

    /**
     * The sound menu groups reuse the values of the request codes; menu group ids and request
     * codes are read in separate switches, so the equal values never clash.
     */
    private static final int MNU_RINGTONE                          = REQUEST_WRITE_SETTINGS_RINGTONE;
    private static final int MNU_NOTIFICATION_SOUND                = REQUEST_WRITE_SETTINGS_NOTIFICATION;
    private static final int MNU_ALARM_SOUND                       = REQUEST_WRITE_SETTINGS_ALARM;
    /**
     * Context menu group ids: onCreateItemContextMenu adds each entry with its action as the group
     * id and the playlist row index as the item id, and onContextItemSelected reads both back.
     */
    private static final int MNU_SHARE                             = 4;
    private static final int MNU_TRACK_INFO                        = 6;
    private static final int MNU_DOWNLOAD_AND_PLAY                 = 11;
    private static final int MNU_DOWNLOAD                          = 12;
    private static final int MNU_CANCEL_DOWNLOAD                   = 13;
    private static final int MNU_PLAY                              = 14;
    private static final int MNU_PLAY_STATION                      = 15;
    private static final int MNU_PAUSE                             = 16;
    private static final int MNU_STOP                              = 17;
    private static final int MNU_RESET_PROGRESS                    = 18;
    private static final int MNU_DELETE_DOWNLOAD                   = 19;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they are a separate number
     * space from the menu ids, so DLG_TRACK_INFO sharing the value 2 with the notification
     * constants does not matter.
     */
    private static final int DLG_TRACK_INFO                        = 2;
    private static final int DLG_GETTING_TRACK_INFO                = 3;

    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this activity and is consulted only by
     * isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    //***********************************************************************************************
    // Fields
    //***********************************************************************************************

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation, and the receiver compares it with the no_track string to decide whether
     * to blank the title.
     */
    private String statusText;
    /**
     * Set only by onServiceConnected and cleared only in onDestroy; a disconnect clears
     * serviceBound but leaves this reference, so each use checks it for null rather than relying
     * on the bound flag.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a reconciliation pass never outlives the started state.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time onCreateDialog builds the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog shows; showTrackInfo fills them,
     * onCreate restores them, and onPrepareDialog hides each section whose text is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, from the context menu tap until showTrackInfo or a cancel
     * clears it; it is saved as a parcelable so a recreated activity fetches again.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch task for pendingTrackItem; onDestroy and a cancel of the progress dialog both cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewHtml; declared volatile, so a write made on any thread is seen by the
     * UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must go through the playlist manager; it decides whether
     * onCreate loads a saved file, onStop saves, and onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Assigned in onCreate; playTrack and several handlers call getAdapter on it without a null
     * check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner request made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; it is saved across recreation and makes onCreate
     * load the playlist with a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; onServiceConnected swaps in the service's instance when the two
     * match, so both sides then share one object.
     */
    private Playlist playlist;
    private CacheBindingTask pendingCacheTask;
    /**
     * Only the Stopped branch of the receiver looks this up; onStop clears it so a later Stopped
     * broadcast finds the view again.
     */
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The value -1 means no station chosen yet; onCreate fills it from StationNames, and the share
     * actions use it when there is no track text.
     */
    int stationNameId = -1;
    /**
     * This field and pendingItemIndex remember which sound action and which row are waiting on a
     * permission; -1 means none, and every outcome (grant, denial, cancel) resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private PlayerType sourceMode = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Default tint for the control bar; applyToolbarColors replaces it with a theme or accent
     * color.
     */
    private int textColor = 0xDFFFFFFF;
    private int secondaryColor = textColor;
    /**
     * serviceBindRequested is set as soon as bindService is called and blocks a second bind from
     * onStart before onServiceConnected arrives; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each allowed flag gates both the matching context menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareAvailable = false;
    /**
     * Which visibility the next blink tick applies; it flips on every tick.
     */
    private boolean labelVisible = false;

    /**
     * Created when the activity is constructed, so posted runnables run on the thread that builds
     * the activity and can touch its views.
     */
    private final Handler     handler      = new Handler();

    private int displayRotation = -1;
    /**
     * Row index from the launch intent extra AutoPlayTrack, -1 for none; whichever of
     * onServiceConnected and refreshPlaylistView first sees both playlist and service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice)
        {
            // The binder carries a reference to the service object; get() can return null, which
            // is why each step below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) iservice).serviceRef.get();
            serviceBound = true;

            // Brings the control bar in line with the service at once; it does nothing unless the
            // service is already on this activity's playlist.
            syncPlaybackUi();

            // The blink timer otherwise starts only on a Paused broadcast, and none arrives just
            // because the activity rebinds, so a service already paused on this playlist must
            // restart it here.
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                // This local shadows the field; the activity's own playlist is reached as
                // Radio249852.this.playlist in this block.
                Playlist playlist = audioService.getPlaylist();
                boolean playlistWasEmpty = (playlist == null) || (playlist.size() == 0);
                // A service with no tracks takes over this playlist, with player type 3 and
                // autoplay off, so binding alone never starts playback.
                if (playlistWasEmpty)
                {
                    audioService.setPlaylist(Radio249852.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    boolean playlistsWereSame;

                    // When the service already holds a matching playlist, the activity adopts the
                    // service's instance and rebinds the adapter so rows show the service's
                    // current index and state; a non-matching service playlist is left alone and
                    // the two stay separate.
                    playlistsWereSame = Radio249852.this.playlist.matches(playlist);
                    if (playlistsWereSame)
                    {
                        Radio249852.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // A launch index wins over autoPlayPending, and both are cleared so autoplay fires
                // once; for example AutoPlayTrack=2 plays row 2 and resets the index to -1.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    //***********************************************************************************************
    // Cache support
    //***********************************************************************************************

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice)
        {
            // Same binder pattern as the audio connection: the cache service object comes from the
            // binder's reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file name is made current first, then the activity-specific file
            // name is handed to mergeAndDelete; both names are fixed strings.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio249852_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // A disconnect also drops the pending cache task, since it was tied to the lost
            // connection.
            pendingCacheTask = null;
        }
    };

    // Toggles the visibility of the elapsed time label while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // Each tick applies the current labelVisible value and then flips it, so
                // successive ticks alternate the label between shown and hidden; code that stops
                // the timer sets the label VISIBLE itself, because the last tick may have hidden
                // it.
                timeCurrentView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Runs once per second while the service plays: it reads the position, updates the bar and the
     * time label, then reposts itself; once the service is not playing it stops reposting, and
     * syncPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            AudioService service = audioService;
            if (service != null)
            {
                if ( progressBar != null )
                {
                    int currentPosition = service.getPosition();
                    // A position of -1 means the service has none, so the label falls back to
                    // "0:00" instead of formatting -1.
                    if (currentPosition != -1)
                    {
                        progressBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        progressBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (service.isPlaying())
                    {
                        // The repost goes through whichever view is available, the bar here or the
                        // time label in the branch below, so the same runnable keeps ticking with
                        // or without a bar.
                        progressBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else
                {
                    int currentPosition = service.getPosition();
                    if (currentPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (service.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Static entry points take the activity explicitly so classes outside it can deliver results;
     * this one forwards to the private instance showTrackInfo.
     */
    static void showTrackInfo(Radio249852 radio, AudioItem item, ListenerStats stats)
    {
        radio.showTrackInfo(item, stats);
    }

    /**
     * Resets the stored dialog scroll and returns the value just stored, 0.
     */
    static int resetTrackInfoScroll(Radio249852 radio)
    {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending item and returns null, the value just stored; the next helper does the
     * same for the fetch task.
     */
    static AudioItem clearPendingItem(Radio249852 radio)
    {
        radio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearPendingTask(Radio249852 radio)
    {
        radio.trackInfoTask = null;
        return null;
    }

    //***********************************************************************************************
    // Inner Classes
    //***********************************************************************************************

    public class AudioServiceReceiver
        extends  BroadcastReceiver
    {
        /**
         * Reacts to the audio service's local broadcasts registered in onStart and keeps the
         * control bar, title and list rows in step with playback.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service's playlist matches this activity's, so
            // playback started from another playlist never drives this screen.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra is turned into an enum with valueOf; a null value throws
                // NullPointerException and an unknown name throws IllegalArgumentException, so the
                // sender must always supply a valid state name.
                String value = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
                intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(value))
                {
                    // Preparing is shown as playing: the pause button appears, the title comes
                    // from the service, the blink stops with the label forced visible, and the
                    // time is reset to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;

                    case Stopped:
                    {
                        // The bar is looked up again here because onStop clears the cached
                        // reference.
                        if (progressBar == null)
                        {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A stop blanks the title unless it already shows the no_track text, so
                        // that text survives while any other title is cleared.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Playing:
                    {
                        // syncPlaybackUi refreshes time and title and starts the once-per-second
                        // progress ticks for the newly playing track.
                        syncPlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;

                    case Paused:
                    {
                        // Pause shows the play button and starts blinking the elapsed time label.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                    break;

                    default:
                        break;
                }
                // Every state change redraws all rows so each row's playback indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if ( progressBar != null )
                {
                    // The position comes from the broadcast extra, defaulting to 0 when the extra
                    // is missing.
                    int currentPosition = intent.getIntExtra( "com.syrania.operamusicradio.extra.SEEK_POSITION", 0 );
                    progressBar.setProgress( currentPosition );
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    int currentPosition = intent.getIntExtra( "com.syrania.operamusicradio.extra.SEEK_POSITION", 0 );
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ( "com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String newText = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string; non-empty text is replaced by "" while the
                // service is stopped and the title is not no_track, so a stopped player never
                // shows a stale title. For example, text "Aria" arriving after a stop with status
                // "Tosca" leaves the title blank.
                if ((newText == null) || (newText.length() == 0))
                {
                    newText = getString(R.string.no_track);
                }
                else if ((audioService != null)
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    && (statusText != null)
                    && !statusText.equals(getString(R.string.no_track)))
                {
                    newText = "";
                }
                setTrackTitle(newText);
            }
            else if ( "com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else if ( "com.syrania.operamusicradio.broadcast.ERROR".equals( action ) )
            {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that reconciles the cache service's entries for each playlist item with the
     * files on disk and with the audio service's current item; it returns TRUE when any entry
     * changed, so the list is redrawn.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        Radio249852 acParent;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Without a playlist or a cache service there is nothing to reconcile, and FALSE makes
            // onPostExecute skip the redraw.
            if ((acParent.playlist == null) || (acParent.audioCacheService == null))
            {
                if (acParent.playlist != null)
                {
                    AudioCacheService service = acParent.audioCacheService;
                }
                return new Boolean(false);
            }
            boolean result = false;

            // connected holds storage availability rather than a network state; when it is false
            // every file check below counts as missing. The online flag only gates starting queued
            // downloads.
            boolean connected = NetworkState.isStorageAvailable();
            boolean downloadOnThisNetwork = NetworkState.isOnline();

            if (acParent.audioService != null)
            {
                // playing is true only when the audio service holds this playlist; otherwise the
                // current item is AudioItem.empty(), so the current-item checks below compare rows
                // against an empty item.
                boolean playing = acParent.playlist.matches(acParent.audioService.getPlaylist());

                AudioItem currentItem = playing ? acParent.audioService.getCurrentItem() : AudioItem.empty();

                int itemCount = acParent.playlist.size();
                for (int index = 0; index < itemCount; ++index)
                {
                    // Cancellation is checked before each item, so cancel(true) from onStop ends
                    // the pass between items.
                    if (isCancelled())
                    {
                        break;
                    }
                    AudioItem audioItem = acParent.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        String fromUri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        if (acParent.audioCacheService.isReady(fromUri))
                        {
                            CacheItem cacheItem = acParent.audioCacheService.getCacheItem(fromUri);
                            // A marked entry loses its mark when its file name is empty, its file
                            // is gone, or storage is unavailable.
                            if (cacheItem.marked)
                            {
                                boolean present = connected
                                    && (acParent.audioCacheService != null)
                                    && (cacheItem.fileName != null)
                                    && (cacheItem.fileName.length() > 0)
                                    && (new File(acParent.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                if (!present)
                                {
                                    acParent.audioCacheService.setMarked(fromUri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED entry that is not marked gets marked when its file
                                // exists and is reset to NONE otherwise; both outcomes count as a
                                // change.
                                boolean present = connected
                                    && (acParent.audioCacheService != null)
                                    && (cacheItem.fileName != null)
                                    && (cacheItem.fileName.length() > 0)
                                    && (new File(acParent.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                if (present)
                                {
                                    acParent.audioCacheService.setMarked(fromUri, true);
                                }
                                else
                                {
                                    acParent.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            // The state is read from the item fetched before the setMarked and
                            // setStatus calls above, so a change made earlier in this iteration is
                            // not seen here.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading only when online, and only for
                            // downloadable, non-live items.
                            if (downloadOnThisNetwork && (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLive())
                                {
                                    acParent.audioCacheService.download(audioItem.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                            {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // item of this playlist is set to STOPPED, clearing indicators
                                // left by earlier tracks.
                                if (!playing || !isCurrentItem)
                                {
                                    acParent.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The current item takes STREAMING, PLAYING or PAUSED from the service's
                        // live state; a stopped service leaves its entry as it is.
                        if (playing && isCurrentItem)
                        {
                            if (acParent.audioService.isPlaying())
                            {
                                if (acParent.audioService.isStreaming())
                                {
                                    acParent.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    acParent.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            }
                            else if (acParent.audioService.isPaused())
                            {
                                acParent.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Without an audio service only the file presence checks run; no playback states
                // are touched.
                int itemCount = acParent.playlist.size();
                for (int index = 0; index < itemCount; ++index)
                {
                    if (isCancelled())
                    {
                        break;
                    }
                    AudioItem audioItem = acParent.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        String fromUri = audioItem.uri;
                        if (acParent.audioCacheService.isReady(fromUri))
                        {
                            CacheItem cacheItem = acParent.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.marked)
                            {
                                boolean present = connected
                                    && (acParent.audioCacheService != null)
                                    && (cacheItem.fileName != null)
                                    && (cacheItem.fileName.length() > 0)
                                    && (new File(acParent.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                if (!present)
                                {
                                    acParent.audioCacheService.setMarked(fromUri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean present = connected
                                    && (acParent.audioCacheService != null)
                                    && (cacheItem.fileName != null)
                                    && (cacheItem.fileName.length() > 0)
                                    && (new File(acParent.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                if (present)
                                {
                                    acParent.audioCacheService.setMarked(fromUri, true);
                                }
                                else
                                {
                                    acParent.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object cacheItemObject)
        {
            // The result is unboxed from the Boolean built in doInBackground; a cancelled task or
            // an unchanged cache skips the redraw.
            Boolean BcacheItem = (Boolean) cacheItemObject;
            if (!isCancelled() && BcacheItem)
            {
                if (acParent.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = acParent.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( !"com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                "com.syrania.operamusicradio.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Handles the playlist manager's local broadcasts: it installs a loaded or expanded playlist,
     * falls back to expanding when loading fails, and hides the refresh spinner when expanding
     * ends.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            boolean serviceHasSamePlaylists;

            String action = intent.getAction();
            if ( "com.syrania.operamusicradio.Radio249852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or one matching the old one, so the service follows the reload only if
                // it was free or on this playlist.
                serviceHasSamePlaylists = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                // A reloaded playlist always starts with repeat OFF and the shuffle mode from
                // getPlaylistMode.
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                // The manager hands its result over through this static getter rather than the
                // intent.
                Playlist loadedPlaylist = Radio249852_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // The service playlist is reconciled before the list is redrawn, because
                    // refreshPlaylistView may start autoplay based on the service's state;
                    // savePlaylist then republishes the playlist and asks the manager to write it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (serviceHasSamePlaylists)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    // Same blink restart as in onServiceConnected, since a paused service sends no
                    // new Paused broadcast.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ( "com.syrania.operamusicradio.Radio249852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // A failed load falls back to expanding from resources; that work ends in a
                // PLAYLIST_EXPANDED or ERROR broadcast.
                expandPlaylist();
            }
            else if ( "com.syrania.operamusicradio.Radio249852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                serviceHasSamePlaylists = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                // The expand path matches the load path except that it does not save, since the
                // expand intent already asks the manager to save after expanding.
                final Playlist savedPlaylist = Radio249852_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (serviceHasSamePlaylists)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no expanded playlist is available, so a finished
                // expand never leaves it spinning.
                hideRefreshAction();
            }
            else if ( "com.syrania.operamusicradio.Radio249852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if ( "com.syrania.operamusicradio.Radio249852.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // The status extra is converted with valueOf, so it must name a PlaylistStatus
                // constant; only ERROR_EXPANDING needs action, ending the spinner started by
                // expandPlaylist.
                String status = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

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

    // Hands the new playlist to the service, keeping the service's current track when the tracks are the same.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            // When the service has no playlist the code goes straight to setPlaylist with nothing
            // to carry over.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // The service playlist is compared with the activity's current field, not with
                // newPlaylist; when they are equal the index carry-over is skipped and only the
                // playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A playlist with other tracks leaves the service untouched.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item; otherwise the item is searched for in newPlaylist, first as an
                    // item and then by uri. For example, with index -1 and the current item's uri
                    // at row 3 of newPlaylist, row 3 becomes current.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if ((currentTrackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem bestMatchItem = audioService.getCurrentItem();
                        if (bestMatchItem != null)
                        {
                            currentTrackIndex = newPlaylist.indexOf(bestMatchItem);
                            if (currentTrackIndex == -1)
                            {
                                currentTrackIndex = newPlaylist.indexOfUri(bestMatchItem.uri);
                            }
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }
                    // A search that found nothing leaves -1, which isValidIndex rejects, so
                    // newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(currentTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's playback state is copied so rows of the new playlist show the same
                // state the service reports.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        // The task and pending item are cleared at once, so cancelling the progress dialog after
        // this point has nothing to cancel; the dialog swap is posted to the handler, so it runs
        // on the activity's thread whatever thread delivers the result.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    String shoutcastText = "";
                    // The empty stats marker is detected by reference, so only the
                    // ListenerStats.empty() object itself counts as no stats.
                    if (stats != null && stats != ListenerStats.empty())
                    {
                        final String nl = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line; for example item
                        // "Station" and song "Aria" give "Station", an empty line, then "Aria".
                        trackInfoTitle = (stats.getSongTitle().length() > 0) ? item.title + nl + nl + stats.getSongTitle() : item.title;
                        // Five stats lines are joined with the platform line separator: online or
                        // offline status, current and unique listeners, peak, maximum and bitrate.
                        shoutcastText = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, stats.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum     = "";
                    trackInfoYear   = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds the dialog only once through onCreateDialog;
                    // onPrepareDialog refills it from the fields above on every show.
                    showDialog(DLG_TRACK_INFO);

                    // The analytics label records whether the item's uri differs from the last bad
                    // one.
                    Analytics.logEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void setRingtoneWithPermission( final int requestCode, final int itemIndex )
    {
        // The code and index are stored before any prompt, because the permission result and
        // dialog callbacks only receive the request code.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Without storage permission it either explains first and requests on OK, or requests
        // directly; the request code is the sound type, which onRequestPermissionsResult switches
        // on.
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonId)
                    {
                        switch (buttonId)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode is used, which equals requestCode
                                // unless another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Radio249852.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any button other than OK abandons the request and clears both
                                // pending values.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            // With permission already held the sound is set at once; an unknown request code does
            // nothing. The pending values are cleared either way.
            switch (requestCode)
            {
                case REQUEST_WRITE_SETTINGS_RINGTONE:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_SETTINGS_NOTIFICATION:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_SETTINGS_ALARM:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void loadPlaylistFile(long maxAge)
    {
        // Asks the manager service to load the saved JSON playlist, passing maxAge as
        // MAX_AGE_MILLISECS (86400000 ms is 24 hours); the outcome arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.syrania.operamusicradio.Radio249852.PlaylistManager.action.LOAD", null, Radio249852.this, Radio249852_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249852_playlist.json");
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void setPlaylistMode( Playlist.ShuffleMode mode, String toastText )
    {
        Playlist servicePlaylist;
        // The mode is written to both the activity's and the service's playlist objects, which may
        // be the same instance after onServiceConnected adopted the service's.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        // The mode is stored under PLAYLIST_MODE in the shared preferences file from getPrefs;
        // commit writes synchronously before returning.
        SharedPreferences activityInstance = getPrefs();
        if (activityInstance != null)
        {
            SharedPreferences.Editor editor = activityInstance.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The menu handlers pass null to change the mode silently; only the shuffle indicator
        // passes a toast message.
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void setRepeatMode( Playlist.RepeatMode mode, String toastText )
    {
        // Unlike shuffle, repeat is handed to the service through setRepeatMode rather than by
        // writing its playlist field.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences activityInstance = getPrefs();
        if (activityInstance != null)
        {
            SharedPreferences.Editor editor = activityInstance.edit();
            if (editor != null)
            {
                // Persisted under REPEAT_MODE next to PLAYLIST_MODE in the same preferences file.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }
    
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, so callers switch on the button id; the cancel
        // listener covers back presses and outside taps, which fire no button.
        final AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        AlertDialog confirmDialog = confirmDialogBuilder.create();
        confirmDialog.show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when the caller reports playing and the service plays this
        // playlist; in every other case the play button shows, so at most one of the two is
        // visible.
        boolean playingPlaylist = playing && isPlayingPlaylist();
        if (playButton == null)
        {
            // The buttons are looked up lazily and cached, since this can run before onCreate has
            // bound them.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playingPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String htmlUrl)
    {
        // True for any non-null uri other than the last bad one; a null uri gives false. For
        // example, with lastBadHtml null every non-null uri counts as new.
        return (htmlUrl != null) && !htmlUrl.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Opens the system screen for this package where the user can allow writing settings;
        // onActivityResult picks up the stored code and row when the user returns.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int buttonId)
            {
                switch (buttonId)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent manageWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        manageWriteSettingsIntent.setData(Uri.parse("package:com.syrania.operamusicradio"));
                        startActivityForResult(manageWriteSettingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface arg0)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        boolean writeable = true;
        // Before API 23 writing system settings needs no runtime grant, so it is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            writeable = Settings.System.canWrite(this);
        }
        return writeable;
    }

    private void showToast( String message )
    {
        // Null or empty messages are dropped; the single reused Toast only has its text changed.
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    private void setTimeText(String time)
    {
        // The time view is found lazily and cached; without it the call does nothing.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    private void applyToolbarColors(int accentColor)
    {
        // An accent of -1 means use the toolbar theme's text color; any other value becomes the
        // text color directly.
        if (accentColor == -1)
        {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeId));
            }
        }
        else
        {
            textColor = accentColor;
        }
        // The secondary color starts as the text color and is replaced by the theme accent when
        // the toolbar theme resolves, with the text color passed as fallback.
        secondaryColor = textColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, themeId), textColor);
        }
        ImageView playSymbol = (ImageView) findViewById(R.id.play);
        if (playSymbol != null)
        {
            // SRC_IN keeps each icon's shape and paints it in the text color; the play, pause and
            // stop buttons are ImageButtons, which are ImageViews.
            playSymbol.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseSymbol = (ImageView) findViewById(R.id.pause);
        if (pauseSymbol != null)
        {
            pauseSymbol.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackName = (TextView) findViewById(R.id.track_title);
        if (trackName != null)
        {
            trackName.setTextColor(textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(textColor);
        }
        ImageView stopSymbol = (ImageView) findViewById(R.id.stop);
        if (stopSymbol != null)
        {
            stopSymbol.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtoneForItem(int itemIndex, int ringtoneType)
    {
        // Checks run in order: external storage mounted, playlist present, row index valid, item
        // not live, and a phone present unless the type is not a ringtone; each failure shows a
        // long toast instead.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem audioItem;

            if (playlist != null)
            {
                audioItem = null;
                if (playlist.isValidIndex(itemIndex))
                {
                    audioItem = playlist.getItem(itemIndex);
                }

                if (audioItem != null)
                {
                    String toastText;
                    if (audioItem.type.isLive())
                    {
                        toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                    {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // ringtone type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String message)
    {
        // The text is stored before the view lookup, so saved state keeps it even when no title
        // view exists.
        statusText = message;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

    private void playTrack(int itemIndex)
    {
        AudioItem audioItem;

        if (playlist != null)
        {
            // The current index is moved even when no service is bound, so the list highlights the
            // chosen row.
            playlist.setCurrentIndex(itemIndex);
        }
        // The item is read through the adapter, so with no adapter set nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        audioItem = null;
        if (adapter != null)
        {
            audioItem = adapter.getItem(itemIndex);
        }

        if ((audioItem != null) && (audioService != null))
        {
            // The service takes this playlist with player type 3 and autoplay off, then gets a
            // play intent naming the row in TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startAudioIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", itemIndex);
            startService(startAudioIntent);
            // Clearing the cached title view makes syncPlaybackUi, which only sets the title when
            // this view is null, refresh the title from the service.
            trackTitleView = null;
            // If not yet bound it binds and returns; onServiceConnected then syncs the UI once the
            // connection arrives.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(startAudioIntent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int messageId;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(messageId);
    }

    private static String analyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist()
    {
        // Builds a playlist descriptor for the asset folder, publishes it with setLoadedPlaylist,
        // then asks the manager to expand it from the four track resource arrays and save it to
        // the JSON file; the spinner shows until PLAYLIST_EXPANDED or ERROR arrives.
        Intent expandIntent = new Intent("com.syrania.operamusicradio.Radio249852.PlaylistManager.action.EXPAND", null, Radio249852.this.getApplicationContext(), Radio249852_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio249852.this);
        expander.folder = "Radio249852/radio_playlist_889780_740234_249852";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = Radio249852.this.getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio249852_PlaylistManager.setLoadedPlaylist(newPlaylist);
        expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249852_track_files);
        expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249852_track_titles);
        expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249852_track_descriptions);
        expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249852_track_types);
        expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249852_playlist.json");
        expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    private void refreshPlaylistView()
    {
        // Without a list view there is nothing to refresh, and autoplay is not attempted either.
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249852));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the top row saved by savePlaybackState under listIndex in this activity's
        // private preferences, defaulting to 0.
        SharedPreferences activityInstance = getPreferences(MODE_PRIVATE);
        if (activityInstance != null)
        {
            int topItemIndex = activityInstance.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(topItemIndex);
            }
        }
        if ((playlist != null) && (audioService != null))
        {
            Playlist servicePlaylist;
            boolean autoPlay;
            // Autoplay runs only when the service is stopped, or paused on a different playlist; a
            // playing service, or one paused on this playlist, is left alone. The launch index is
            // consumed even when it does not play, for example when the service is already
            // playing.
            if (autoPlayTrackIndex >= 0)
            {
                servicePlaylist = audioService.getPlaylist();
                boolean serviceHasSamePlaylists = playlist.matches(servicePlaylist);
                autoPlay = audioService.isStopped()
                    || (audioService.isPaused() && !serviceHasSamePlaylists);
                if (autoPlay)
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without a pending request the method returns here and the service is not
                // touched.
                if (!autoPlayPending)
                {
                    return;
                }
                servicePlaylist = audioService.getPlaylist();
                boolean serviceHasSamePlaylists = playlist.matches(servicePlaylist);
                autoPlay = audioService.isStopped()
                    || ((audioService.isPaused() && !serviceHasSamePlaylists));
                if (autoPlay)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Unlike getPreferences, this fixed-name file is shared across activities, so shuffle and
        // repeat modes are stored globally.
        return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    private void savePlaybackState()
    {
        int topItemIndex;

        if ( layoutManager != null )
        {
            // The first fully visible row is saved, or 0 when none is fully visible (-1); the
            // playback state name and current index are stored only when a playlist exists.
            topItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( topItemIndex == -1 )
                topItemIndex = 0;

            SharedPreferences activityInstance = getPreferences( MODE_PRIVATE );
            if ( activityInstance != null )
            {
                SharedPreferences.Editor editor = activityInstance.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", topItemIndex );
                    if ( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns; without a layout manager nothing is saved.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // The single test for whether playback belongs to this screen: both objects present and
        // the playlists matching.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telMan = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no
        // phone.
        return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction()
    {
        boolean progressAction;
        // With the menu item present the spinner layout replaces its icon now; otherwise the
        // request is remembered for onCreateOptionsMenu.
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );
            progressAction = false;
        }
        else
        {
            progressAction = true;
        }
        startProgressPending = progressAction;
    }

    private void hideRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            // Passing null restores the item's normal icon; clearing the pending flag stops
            // onCreateOptionsMenu from showing the spinner again.
            MenuItemCompat.setActionView( refreshMenuItem, (View) null );
        }
        startProgressPending = false;
    }

    private void syncPlaybackUi()
    {
        // Does nothing unless the service plays this playlist, so another playlist's playback
        // never changes this bar.
        if ((audioService != null) && isPlayingPlaylist())
        {
            boolean playing = audioService.isPlaying();
            if (audioService.hasTrack())
            {
                // The title is refreshed from the service only when no title view is cached, which
                // is the case after playTrack, onStop or a fresh start.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                String time = "0:00";
                if ( currentPosition != -1)
                {
                    time = TimeFormatter.format(currentPosition);
                }
                setTimeText(time);
                // Ticks start only while playing; a paused track keeps its static time.
                if (playing)
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(playing);
        }
    }

    private void savePlaylist()
    {
        // The current playlist is published through setLoadedPlaylist before the SAVE intent, and
        // the intent carries only the file name.
        Intent saveIntent = new Intent("com.syrania.operamusicradio.Radio249852.PlaylistManager.action.SAVE", null, Radio249852.this, Radio249852_PlaylistManager.class);
        saveIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249852_playlist.json");
        Radio249852_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    public void onItemClick(int itemIndex)
    {
        // Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (itemIndex < 0)
        {
            return;
        }
        playTrack(itemIndex);
        analyticsEventName();
        getActivityTitleForAnalytics();
        // Analytics records a play event for this station.
        Analytics.trackEvent("Radio", "Play", "Radio249852");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio249852_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {return getResources().getStringArray(R.array.activity_000_classes);}


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        // Entries appear only for a valid row; each uses the action as the group id and the row
        // index as the item id.
        if ((playlist != null) && playlist.isValidIndex(itemIndex))
        {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MNU_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, matching the check in setRingtoneForItem.
            if (ringtoneAllowed)
            {
                if (hasPhoneService())
                {
                    menu.add(MNU_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed)
            {
                menu.add(MNU_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(MNU_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(MNU_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {return true;}

    @Override
    protected boolean isDetailActivity() {return false;}

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the fixed "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onClick( View view )
    {
        int eventArg;
        Intent startAudioIntent;
        String toastText;

        if ( view != null )
        {
            int resourceId = view.getId();
            if ( resourceId == R.id.play )
            {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or 0 without a playlist, as player type 3.
                if ( audioService != null )
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    startAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    eventArg = playlist != null ? playlist.getCurrentIndex() : 0;
                    startAudioIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", eventArg);
                    startAudioIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                    startService(startAudioIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent( "Radio", "Play", "Radio249852" );
                }
            }
            else if ( resourceId == R.id.pause )
            {
                // Pause and stop ask the service through intents built from its own action names.
                if ( audioService != null )
                {
                    startAudioIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( startAudioIntent );
                }
            }
            else if (resourceId == R.id.stop)
            {
                if (audioService != null)
                {
                    startAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startAudioIntent);
                }
            }
            else if (resourceId == R.id.prev)
            {
                // While the service plays this playlist it moves tracks; otherwise only the local
                // cursor moves and the rows are redrawn, with no playback started.
                if (isPlayingPlaylist())
                {
                    startAudioIntent = new Intent(audioService.getPreviousAction(), null, Radio249852.this, audioService.getClass());
                    startService(startAudioIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        toastText = getString(R.string.error_no_playlist);
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (resourceId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startAudioIntent = new Intent(audioService.getNextAction(), null, Radio249852.this, audioService.getClass());
                    startService(startAudioIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        toastText = getString(R.string.error_no_playlist);
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (resourceId == R.id.indicator_shuffle)
            {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL. Without a playlist the starting mode comes from getPlaylistMode.
                Playlist.ShuffleMode playlistMode = playlist != null ? playlist.shuffleMode : getPlaylistMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    playlistMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(playlistMode, toastText);
                }
                else
                {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(playlistMode, toastText);
                }
            }
            else if (resourceId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode newRepeatMode;
                // Cycle the repeat state: Off -> One -> All -> Off
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Without a playlist the cycle starts from OFF, so the first tap selects
                // ONE_TRACK.
                switch (repeatMode)
                {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(newRepeatMode, toastText);
                        break;

                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(newRepeatMode, toastText);
                        break;

                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(newRepeatMode, toastText);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is reread on every start.
        sourceMode = PodcastPreferences.getPlayerType(this);

        // Binds once per start; BIND_AUTO_CREATE creates the service if needed, and
        // serviceBindRequested prevents a second bind while the first connection is pending.
        if ( !serviceBound && !serviceBindRequested )
        {
            serviceBindRequested = true;

            Intent startAudioIntent = new Intent("com.syrania.operamusicradio.audio.action.START", null, this, AudioService.class);
            startAudioIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
            bindService(startAudioIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts from this process reach
        // them; a null field means not registered, and onStop unregisters and nulls each one.
        // broadcastManager comes from onCreate, which always runs before onStart.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioIntentFilter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
            audioIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if ( setRingtoneReceiver == null )
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction( "com.syrania.operamusicradio.SetRingtoneService.ERROR" );
            setRingtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }


        if ( playlistManagerReceiver == null )
        {
            IntentFilter playlistIntentFilter = new IntentFilter("com.syrania.operamusicradio.Radio249852.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.syrania.operamusicradio.Radio249852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.syrania.operamusicradio.Radio249852.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.syrania.operamusicradio.Radio249852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.syrania.operamusicradio.Radio249852.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        // Syncs immediately in case the service was already bound and no broadcast is due.
        syncPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, since expanding
        // saves by itself.
        if ( playlistExpandable )
        {
            boolean isWorking = Radio249852_PlaylistManager.isSavingOrExpanding( this );
            if ( !isWorking )
                savePlaylist();
        }

        // Cancels with interruption allowed; the task also checks isCancelled between items.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only an established connection; clearing both flags lets the next onStart bind
        // again.
        if ( serviceBound )
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister broadcast receivers.
        if ( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ( setRingtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }


        if ( playlistManagerReceiver != null )
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so later calls look them up again; a null title view also makes
        // syncPlaybackUi refresh the title.
        trackTitleView = null;
        progressBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to the screen the playlist is re-expanded when the manager's status is
        // EXPANDED, or reloaded with a 24-hour age limit when it is SAVED; other statuses leave it
        // as it is.
        if ( playlistExpandable )
        {
            AdManager.refresh();

            PlaylistStatus status = Radio249852_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylistFile( 86400000L );
            }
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
        // Scroll position and playback state are saved on every pause, so refreshPlaylistView can
        // restore the top row later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy()
    {
        // A running info fetch is cancelled before the activity is torn down, and the service
        // reference is dropped with it.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Fills the content ad slot once delayed ad loading is allowed.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from setRingtoneWithPermission; the row is read from pendingItemIndex,
        // stored before the request. An empty grantResults, as from an interrupted request, is
        // treated as a denial, and every result clears both pending values.
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS_RINGTONE:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem( pendingItemIndex, RingtoneManager.TYPE_RINGTONE );
                }
            }
            break;

            case REQUEST_WRITE_SETTINGS_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem( pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
            }
            break;

            case REQUEST_WRITE_SETTINGS_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem( pendingItemIndex, RingtoneManager.TYPE_ALARM );
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is ignored; canWrite is checked directly. When the grant exists and both
        // pending values are set, setRingtoneWithPermission runs again and then checks storage
        // permission.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.radio_list_options_menu, menu );

        // Show the share action.
        if ( shareAvailable == true  )
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed is applied now that the item is found.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( startProgressPending )
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( menuInflater, menu, true );
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean tapHandled;

        Intent shareIntent;
        String toastText;

        int resourceId = item.getItemId();
        // Starts true; branches that should also reach the base class set it false, and the base
        // result then decides.
        tapHandled = true;
        if ( resourceId == R.id.goto_current_track )
        {
            // This item always shows the no_current_track toast, whatever the playback state.
            toastText = getString( R.string.no_current_track );
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
        else if ( resourceId == R.id.refresh )
        {
            // The scroll position is saved first so the re-expanded list can return to it.
            savePlaybackState();
            expandPlaylist();

            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio249852");
            Analytics.logEvent("Radio", "Refresh", null);
        }
        else if (resourceId == R.id.shuffle_mode_on)
        {
            // The shuffle items change the mode silently and still pass the item to the base
            // class.
            Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(playlistMode, null);
            tapHandled = false;
        }
        else if (resourceId == R.id.shuffle_mode_off)
        {
            Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(playlistMode, null);
            tapHandled = false;
        }
        else if (resourceId == R.id.repeat_mode_off)
        {
            // The repeat items act only when a playlist exists; otherwise the base class gets the
            // item.
            if (playlist != null)
            {
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(newRepeatMode, null);
            }
            else
            {
                tapHandled = false;
            }
        }
        else if (resourceId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(newRepeatMode, null);
            }
            else
            {
                tapHandled = false;
            }
        }
        else if (resourceId == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(newRepeatMode, null);
            }
            else
            {
                tapHandled = false;
            }
        }
        else if (resourceId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent startAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startAudioIntent);
            }
        }
        else if (resourceId == R.id.share)
        {
            // Share text comes from the service's now-playing title (skipped when it is the
            // no_track text), plus the uri when the current item is shareable; without a service
            // track it comes from the local current row. For example, title "Aria" with a
            // non-shareable item gives the listening_to string with "Aria".
            String serviceText = "";
            if ((audioService != null) && audioService.hasTrack())
            {
                String trackTitle = audioService.getNowPlayingText();
                if (((trackTitle != null) && (trackTitle.length() > 0))
                    && !trackTitle.equals(getString(R.string.no_track)))
                {
                    serviceText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isShareable())
                {
                    if (serviceText.length() > 0)
                    {
                        serviceText += " ";
                    }
                    serviceText += currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                serviceText = buildTrackLabel(playlist.getCurrentItem());
            }
            String shareText = serviceText;
            // With no text at all, the share names the station from stationNameId.
            if (shareText.length() == 0)
            {
                String impliedSubject = StationNames.getName(this, stationNameId);
                shareText = getString(R.string.listening_to, impliedSubject);
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
        }
        else
        {
            tapHandled = false;
        }
        if ( !tapHandled )
        {
            boolean superHandled = super.onOptionsItemSelected( item );

            if ( superHandled )
                tapHandled = true;
        }
        return tapHandled;
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // The item id is the playlist row, set as the item id in onCreateItemContextMenu; -1 goes
        // to the base class.
        int itemNdx = item.getItemId();
        if ( itemNdx == -1 )
        {
            return super.onContextItemSelected( item );
        }

        AudioItem audioItem;
        Intent intent;

        switch ( item.getGroupId() )
        {
            // Only the item is recorded before the progress dialog is shown; onPrepareDialog for
            // that dialog starts the actual fetch.
            case MNU_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(itemNdx);
                    if (trackItem != null)
                    {
                        boolean isLiveStream = trackItem.type.isLive();
                        pendingTrackItem = trackItem;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
            }
            break;

            // Sound actions first need the write-settings grant (via the system screen), then
            // storage permission inside setRingtoneWithPermission.
            case MNU_RINGTONE:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_WRITE_SETTINGS_RINGTONE, itemNdx);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_RINGTONE, itemNdx);
                    }
                }
            }
            break;

            case MNU_NOTIFICATION_SOUND:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_WRITE_SETTINGS_NOTIFICATION, itemNdx);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_NOTIFICATION, itemNdx);
                    }
                }
            }
            break;

            case MNU_ALARM_SOUND:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_WRITE_SETTINGS_ALARM, itemNdx);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_ALARM, itemNdx);
                    }
                }
            }
            break;

            // Shares a text label for the chosen row; a missing playlist or item shows an error
            // toast and no intent starts.
            case MNU_SHARE:
            {
                if (shareAllowed)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemNdx);
                        if (audioItem != null)
                        {
                            String trackLabel = buildTrackLabel(audioItem);
                            String shareText = trackLabel.length() == 0
                                ? getString(R.string.listening_to, StationNames.getName(this, stationNameId)) : trackLabel;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
            }
            break;

            case MNU_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemNdx);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // different requests never match and overwrite each other.
                        final int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        // The play intent carries the row, player type 3, playlist id, manager
                        // prefix, optional title and a nested PendingIntent that reloads the
                        // playlist file, so the service can play after the download without this
                        // activity.
                        intent = new Intent("com.syrania.operamusicradio.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", itemNdx);
                        intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                        {
                            intent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio249852_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.syrania.operamusicradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio249852_PlaylistManager.createLoadIntent(this, "Radio249852_playlist.json");
                        intent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service downloads directly with the autoplay intent;
                        // otherwise a DOWNLOAD intent carrying the same extras starts the service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio249852");
                    }
                }
            }
            break;

            case MNU_DOWNLOAD:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemNdx);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        // Plain download: same two routes as above, with AUTOPLAY false and no
                        // autoplay intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
            }
            break;

            case MNU_CANCEL_DOWNLOAD:
            {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && (audioCacheService != null))
                {
                    audioItem = playlist.getItem(itemNdx);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            case MNU_PLAY:
            case MNU_PLAY_STATION:
            {
                playTrack(itemNdx);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio249852");
            }
            break;

            // Pause and stop act only when this row is the service's current track in this
            // playlist; other rows are ignored.
            case MNU_PAUSE:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNdx);
                    if (playing)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent startAudioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startAudioIntent);
                    }
                }
            }
            break;

            case MNU_STOP:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNdx);
                    if (playing)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent startAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startAudioIntent);
                    }
                }
            }
            break;

            case MNU_RESET_PROGRESS:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean progressReset = false;
                    // The current playing row has its service playback reset and its cached
                    // progress zeroed; any other row only has its cached progress zeroed. The list
                    // is redrawn when either happened.
                    boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNdx);
                    if (playing)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(itemNdx), 0);
                        }
                        progressReset = true;
                    }
                    else if ( audioCacheService != null )
                    {
                        audioCacheService.setProgress2(playlist.getUri(itemNdx), 0);
                        progressReset = true;
                    }
                    if ( progressReset )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case MNU_DELETE_DOWNLOAD:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemNdx);
                    if (audioItem != null)
                    {
                        // Deletes through the bound service, or through a DELETE intent when none
                        // is bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected( item );
        }
        // Every handled group reports the item as consumed.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int dialogID)
    {
        Dialog dialog = null;
        switch (dialogID)
        {
            case DLG_TRACK_INFO:
            {
                // The track info view is inflated when the dialog is created; OK and cancel both
                // clear showingTrackInfo so a recreated activity does not reopen it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface arg0)
                        {
                            showingTrackInfo = false;
                        }
                    });
                dialog = trackInfoDialogBuilder.create();
            }
            break;

            case DLG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog,
                // so the next showDialog builds it fresh; with no task running the cancel does
                // nothing further.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

            default:
                break;
        }
        // Ids not handled here fall back to the base class.
        if (dialog == null)
        {
            dialog = super.onCreateDialog(dialogID);
        }
        return dialog;
    }

    private String buildTrackLabel(AudioItem audioItem)
    {
        // The label is the title with whichever of album, artist and year are present in
        // parentheses, joined by ", ", then the uri when shareable; without a title only the uri
        // is used. For example title "Tosca", no album, artist "Puccini", year "1900" gives "Tosca
        // (Puccini, 1900)", wrapped in the listening_to string; a null item gives listening_to
        // with "".
        String originalBaseName = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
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
                originalBaseName = title;
                if (audioItem.isShareable())
                {
                    if (originalBaseName.length() > 0)
                    {
                        originalBaseName += " ";
                    }
                    originalBaseName += audioItem.uri;
                }
            }
            else
            {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    originalBaseName = audioItem.uri;
                }
            }
        }
        String formatArg = originalBaseName;
        String labelText = getString(R.string.listening_to, formatArg);
        return labelText;
    }

    @Override
    public void onSaveInstanceState( Bundle state )
    {
        super.onSaveInstanceState(state);
        // These keys are read back in onCreate; the dialog scroll is read live from its view only
        // while it is showing.
        if (pendingTrackItem != null)
        {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // The manager is fetched here because onStart registers receivers with it and onCreate
        // always runs first.
        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Radio249852_activity_title );

        // The control stub is inflated with the radio controls layout; NO_ID keeps the stub's
        // inflated layout from taking a new id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }



        // The list gets a fixed-size RecyclerView with a vertical LinearLayoutManager, which
        // savePlaybackState queries for the top row.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( stationNameId == -1 )
            stationNameId = StationNames.getDefaultId( this );

        // Set when the restored state was showing or fetching track info.
        boolean trackInfoPending;
        if ( savedInstanceState != null )
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                // A pending fetch counts as track info activity just like an open dialog.
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The restored status text is shown at once.
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        if (intent != null)
        {
            // -1 means no row was asked to autoplay.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, expandable tracks are loaded from the saved file, while others
        // are built directly from the four resource arrays and shown.
        if ( !Radio249852_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249852_track_types, R.array.Radio249852_track_files);
            if ( playlistExpandable )
            {
                needRefreshAction = true;

                // The age limit is 24 hours normally and 0 when track info is being restored, so
                // in that case the saved file is loaded with a zero limit.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylistFile(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio249852/radio_playlist_889780_740234_249852";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio249852_track_files, R.array.Radio249852_track_titles, R.array.Radio249852_track_descriptions, R.array.Radio249852_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, the flags are only computed on a fresh start; a restore
            // keeps the saved ones, and an expand in progress brings the spinner back.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio249852_track_types, R.array.Radio249852_track_files);
                needRefreshAction = playlistExpandable;
            }

            if ( Radio249852_PlaylistManager.isExpanding(this) )
                showRefreshAction();
        }


        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdManager.loadContentAd(this, adLayout);

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyToolbarColors to use the theme's text color.
        final int DEFAULT_TOOLBAR_COLOR = -1;
        applyToolbarColors(DEFAULT_TOOLBAR_COLOR);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
    {
        // A toolbar color of -1 leaves the controls background unchanged; the accent color is
        // applied either way.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout radioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (radioControls != null)
            {
                radioControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog)
    {
        super.onPrepareDialog(dialogID, dialog);
        // Each section hides its heading, line and text when its field is null or empty, and shows
        // them with the text otherwise.
        if (dialogID == DLG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty title falls back to the track_has_no_title string.
                    titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll restore is posted so it runs after the dialog lays out,
                            // and only happens when a description is shown.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (dialogID == DLG_GETTING_TRACK_INFO)
        {
            AudioItem pendingItem = pendingTrackItem;
            if (pendingItem != null)
            {
                // A live item whose uri is new gets a StreamInfoTask fetch; a live item whose uri
                // is the last bad one shows the dialog at once with empty stats and no fetch.
                if (pendingItem.type.isLive())
                {
                    if (isNewHtml(pendingItem.uri))
                    {
                        pendingTrackItem = pendingItem;
                        Radio249852Closure15 listener = new Radio249852Closure15(this, pendingItem);
                        StreamInfoTask shoutcastInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    showTrackInfo(pendingItem, ListenerStats.empty());
                    return;
                }
                pendingTrackItem = pendingItem;
                Radio249852Closure16 listener = new Radio249852Closure16(this, pendingItem);
                // Asset items are read through an AssetInfoTask, with the path prefixed by the
                // playlist folder when the folder is non-empty; for example folder "F" and uri
                // "a.mp3" open "F/a.mp3".
                if (pendingItem.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try
                    {
                        String assetPath = pendingItem.uri;
                        String playlistFolder = playlist.folder;
                        if (playlistFolder != null && !"".equals(playlistFolder))
                        {
                            assetPath = playlistFolder + "/" + assetPath;
                        }
                        AssetFileDescriptor afd = getAssets().openFd( assetPath );
                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Radio249852Closure17(this, pendingItem));
                        }
                    }
                    return;
                }
                // Any other item is fetched remotely by a RemoteInfoTask on its uri.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask( listener );
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{pendingItem.uri});
            }
            else
            {
                if (handler != null)
                {
                    // Without a pending item, Radio249852Closure18 is posted and an error event is
                    // logged.
                    handler.post(new Radio249852Closure18(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }
}
