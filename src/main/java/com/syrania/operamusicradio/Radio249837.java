/*
 * Drives a radio screen: a RecyclerView lists the tracks of a Playlist, a bound AudioService plays
 * them, and the control buttons and the per-track context menu send action intents to that
 * service. Radio249837_PlaylistManager loads or expands the list and answers with local
 * broadcasts. Each result replaces the shared playlist field, refreshes the adapter and is handed
 * to the service. AudioServiceReceiver mirrors state, position and now-playing text into the
 * controls, but only while the service plays the list shown here. onStart binds the service and
 * registers the receivers, and onStop unbinds and unregisters them.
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
import android.os.Parcelable;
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
import com.syrania.operamusicradio.CacheItem.CacheState;
import com.syrania.operamusicradio.Playlist.AdvanceReason;
import com.syrania.operamusicradio.Playlist.ExpandMode;
import com.syrania.operamusicradio.Playlist.PlaylistExpander;
import com.syrania.operamusicradio.Playlist.RepeatMode;
import com.syrania.operamusicradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio249837
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ItemContextListener {
    /**
     * Name of the shared preferences file that setRepeatMode and setPlaylistMode write their
     * default modes to. Per-activity state such as the list scroll position goes to getPreferences
     * instead, so the two sets of keys live in different files.
     */
    private static final String PREFS_NAME = "com.syrania.operamusicradio.AudioActivity";

    /**
     * Category and name passed to each Analytics.trackEvent call for play and refresh actions; the
     * category is also the activity type reported for analytics and the base of
     * getAnalyticsEventName.
     */
    private static final String ANALYTICS_CATEGORY = "Radio";
    private static final String ANALYTICS_NAME = "Radio249837";

    /**
     * File the playlist manager loads from and saves to. It is passed as the FILENAME extra by
     * startPlaylistLoad, savePlaylist and expandPlaylist, and to createLoadIntent for the
     * download-and-play pending load intent, so all of them refer to the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Radio249837_playlist.json";
    /**
     * Folder given to every PlaylistExpander built here; asset tracks shown in the info dialog are
     * opened relative to the playlist's folder.
     */
    private static final String PLAYLIST_FOLDER = "Radio249837/radio_playlist_889780_740234_249837";
    /**
     * When the cache connection comes up, the cache service is switched to AUDIO_CACHE_FILE and
     * then the entries of SERVICE_CACHE_FILE are merged in, in that order.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    private static final String SERVICE_CACHE_FILE = "Radio249837_cache.dat";

    /**
     * Keys under getPreferences written by savePlaybackState; of these only LIST_INDEX_KEY is read
     * back, by refreshPlaylistAdapter to restore the scroll position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Keys in the PREFS_NAME file holding the enum names saved by setPlaylistMode and
     * setRepeatMode.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Bundle keys for the track info dialog. onSaveInstanceState writes them and onCreate reads
     * them back, so the dialog's text, its scroll offset and any pending fetch survive recreation
     * of the activity.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String PENDING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Intent extra naming a track index to play once the service connects or the list is ready;
     * getIntExtra yields -1 when it is absent, which means no request.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Bundle keys for the refresh menu: whether a spinner request is waiting for the menu, whether
     * the refresh item is kept, and whether the track list is expandable.
     */
    private static final String PROGRESS_ACTIVE = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Managed dialog ids: TRACK_INFO shows gathered metadata, GET_TRACK_INFO is the indeterminate
     * progress dialog shown while an info task runs. onPrepareDialog starts the fetch when the
     * second one is shown.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Bundle key for lastBadHtml, the stream URI that isNewTrackHtml treats as not new.
     */
    private static final String LAST_BAD_7HTML_KEY = "LastBad7Html";

    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Player type written to the service and to play intents each time this activity hands over
     * its playlist.
     */
    private static final int PLAYER_TYPE = 3;

    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry with the track index as item
     * id, and onContextItemSelected dispatches on the group while reading the index back from the
     * item id.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int STREAM_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESET_GROUP = 18;
    private static final int REMOVE_DOWNLOAD_GROUP = 19;

    /**
     * Request codes for setting a sound. requestStorageThenSetSound also passes them to
     * requestPermissions, so RINGTONE_SET_REQUEST 1 comes back to onRequestPermissionsResult as
     * RINGTONE_PERMISSIONS_REQUEST 1, and likewise for 2 and 3.
     */
    private static final int RINGTONE_SET_REQUEST = 1;
    private static final int NOTIFICATION_SET_REQUEST = 2;
    private static final int ALARM_SET_REQUEST = 3;

    /**
     * Matched in onRequestPermissionsResult; their values equal the SET request codes above, which
     * is what links a permission answer to the sound type.
     */
    private static final int RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSIONS_REQUEST = 2;
    private static final int ALARM_PERMIISSIONS_REQUEST = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request when it returns with the grant.
     */
    private static final int MODIFY_SYSTEM_SETTINGS_REQUEST = 50;

    /**
     * Receives the playback service's local broadcasts and updates the controls and list rows. It
     * is registered in onStart and unregistered in onStop, so it only acts while the activity is
     * started.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( !isPlayingCurrentPlaylist() ) {
                /* Only tracks of the playlist shown here are of interest. */
                return;
            }

            if( "com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action) ) {
                String stateName = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
                intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to hold an exact PlaybackState constant name; a
                // missing or unknown name throws out of onReceive.
                switch( PlaybackState.valueOf(stateName) ) {
                    // Preparing: the new track's title is shown, pause is offered, and the time
                    // text is made steady and reset to 0:00 because the previous position no
                    // longer applies.
                    case Preparing:
                        if( audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // Stopping the blink timer can leave the text hidden mid-blink, so
                        // visibility is forced back on; the same pair of steps follows in Stopped
                        // and Playing.
                        if( blinkTimer != null && timeCurrentView != null ) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        /* Old position is irrelevant. */
                        if( progressBar != null ) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    // Stopped: the bar and time return to 0:00 and play is offered. The bar is
                    // looked up again because onStop drops the reference.
                    case Stopped:
                        /* Make sure we have the progress bar. */
                        if( progressBar == null ) {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        /* Reset the progress bar and time text view. */
                        if( progressBar != null ) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if( blinkTimer != null && timeCurrentView != null ) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clears the title after a stop, but leaves the no-track message in place
                        // if that is what statusText currently holds.
                        if( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }

                        break;

                    // Playing: refreshPlaybackUi shows the current position and posts the progress
                    // updater, which keeps reposting itself once a second while the service plays.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if( blinkTimer != null && timeCurrentView != null ) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused: the blink timer starts toggling the time text, which Preparing,
                    // Stopped and Playing stop again.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if( blinkTimer != null ) {
                            blinkTimer.start();
                        }

                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so each row's state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if( "com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action) ) {
                // Both branches show the SEEK_POSITION extra, 0 when absent, formatted by
                // TimeFormatter; the seek bar is moved too when it exists.
                if( progressBar != null ) {
                    int oldPosition = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(oldPosition);
                    setTimeText(TimeFormatter.format(oldPosition));
                }
                else {
                    int oldPosition = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(oldPosition));
                }
            }
            else if( "com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String nowPlayingText =
                    intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Non-empty text is blanked
                // while the service is stopped, unless the no-track message is already displayed.
                if( nowPlayingText == null || nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if( audioService != null &&
                         audioService.getPlaybackState() == PlaybackState.Stopped &&
                         statusText != null && !statusText.equals(getString(R.string.no_track)) ) {

                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if( !"com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)
                     && "com.syrania.operamusicradio.broadcast.ERROR".equals(action) ) {
                // TRACK_CHANGED is received but handled nowhere here; an ERROR broadcast replaces
                // the title with its message when one is supplied.
                String error = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
                if( error != null ) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the shown one,
     * PLAYLIST_NOT_LOADED triggers an expansion from resources, and an expansion error stops the
     * refresh spinner. Registered between onStart and onStop.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( "com.syrania.operamusicradio.Radio249837.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action) ) {
                /* Is audio service playing the list we are viewing? */
                boolean samePlaylistPlaying =
                    audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // The match above is taken before playlist is replaced, so it compares the
                // service's list with the list shown until now; a service with no list counts as a
                // match. Loaded lists get repeat OFF and the resolvePlaylistMode shuffle mode,
                // overriding what was stored with them.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = resolvePlaylistMode();

                /* Set the loaded playlist. */
                Playlist loadedPlaylist = Radio249837_PlaylistManager.getCurrentPlaylist();
                // When the manager has no current playlist, the shown list, the adapter and the
                // service stay as they were.
                if( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist carries the service's current index and playback state
                    // across to the new instance before handing it to the service.
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // Writes the list back through the manager so the stored file carries the
                    // modes just applied.
                    savePlaylist();

                    // If the service was playing the previously shown list, it receives the new
                    // one here even when updateServicePlaylist returned without handing it over
                    // because the new list did not match.
                    if( samePlaylistPlaying ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    refreshPlaybackUi();

                    /* Displaying correct pause state requires an updated playlist. */
                    if( audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getPlaybackState() == PlaybackState.Paused ) {
                        if( blinkTimer != null ) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if( "com.syrania.operamusicradio.Radio249837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action) ) {
                // Nothing usable was loaded, so the track list is rebuilt from resources and
                // expanded; the answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if( "com.syrania.operamusicradio.Radio249837.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action) ) {
                /* Is audio service playing the list we are viewing? */
                boolean samePlaylistPlaying =
                    audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = resolvePlaylistMode();

                /* Replace the playlist with the expanded one. */
                Playlist expandedPlaylist = Radio249837_PlaylistManager.getCurrentPlaylist();
                if( expandedPlaylist != null ) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if( samePlaylistPlaying ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }

                // Runs whether or not an expanded list came back, so the spinner started by
                // expandPlaylist ends with the expansion.
                stopRefreshAnimation();
            }
            else if( !"com.syrania.operamusicradio.Radio249837.PlaylistManager.broadcast.PLAYLIST_SAVED"
                         .equals(action)
                     && "com.syrania.operamusicradio.Radio249837.PlaylistManager.broadcast.ERROR"
                         .equals(action) ) {
                // PLAYLIST_SAVED needs no action. For ERROR, only ERROR_EXPANDING changes
                // anything, because it ends an expansion that started the spinner; load and save
                // errors are ignored.
                String statusName =
                    intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
                if( statusName != null ) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch( status ) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            /* Expanding has ended. */
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; neither one changes any
     * state of the activity.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( !"com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.syrania.operamusicradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with files on disk and
     * with the playback service, returning whether any record changed so onPostExecute can redraw
     * the list. It reads the activity's fields from the worker thread.
     */
    final class CacheSyncTask
        extends AsyncTask<Object, Object, Object> {

        /**
         * Activity whose playlist and services are read; it must be assigned before execute, since
         * doInBackground dereferences it without a check.
         */
        Radio249837 activity;

        @Override
        protected Object doInBackground(Object... args) {
            boolean dirty = false;

            // Without a playlist or a cache service nothing is checked and the result is false.
            if( activity.playlist != null && activity.audioCacheService != null ) {
                // The first flag decides whether cached files may count as present when marking;
                // the second decides whether queued downloads may start.
                boolean hasWifi = NetworkState.isStorageAvailable();
                boolean hasData = NetworkState.isOnline();

                if( activity.audioService != null ) {
                    // When the service plays another list, currentItem is the empty item, so no
                    // row of this list counts as current.
                    boolean samePlaylistPlaying =
                        activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylistPlaying ?
                                            activity.audioService.getCurrentItem() :
                                            AudioItem.empty();

                    int pathCount = activity.playlist.size();
                    // Stops early once the task is cancelled, as onStop does; null items are
                    // skipped.
                    for( int i = 0; i < pathCount && !isCancelled(); ++i ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if( item == null ) {
                            continue;
                        }

                        String source = item.uri;
                        boolean trackIsCurrent = item.isSameAs(currentItem);

                        if( activity.audioCacheService.isReady(source) ) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
                            // A marked entry is unmarked once the storage flag is off or its file
                            // is gone. An unmarked DOWNLOADED entry is marked if its file exists,
                            // otherwise reset to NONE. Example: a DOWNLOADED entry whose file was
                            // deleted becomes NONE and sets dirty.
                            if( cacheItem.marked ) {
                                if( !(hasWifi && activity.cacheFileExists(cacheItem.fileName)) ) {
                                    activity.audioCacheService.setMarked(source, false);
                                    dirty = true;
                                }
                            }
                            else if( cacheItem.state == CacheState.DOWNLOADED ) {
                                if( hasWifi && activity.cacheFileExists(cacheItem.fileName) ) {
                                    activity.audioCacheService.setMarked(source, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(source, CacheState.NONE);
                                }

                                dirty = true;
                            }

                            // QUEUED entries start downloading when data is available and the item
                            // is downloadable and not live. PLAYING or STREAMING entries are set
                            // to STOPPED unless they are the service's current track in this list.
                            CacheState state = cacheItem.state;
                            if( hasData && state == CacheState.QUEUED ) {
                                if( item.isDownloadable() && !item.type.isLive() ) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if( (state == CacheState.PLAYING
                                      || state == CacheState.STREAMING)
                                     && !(samePlaylistPlaying && trackIsCurrent) ) {

                                activity.audioCacheService.setStatus(source, CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        /* The current track shows the playback state of the service. */
                        if( samePlaylistPlaying && trackIsCurrent ) {
                            // Streaming versus local playback picks the row state for the current
                            // track; when the service is neither playing nor paused, the entry
                            // keeps what the steps above gave it.
                            if( activity.audioService.isPlaying() ) {
                                if( activity.audioService.isStreaming() ) {
                                    activity.audioCacheService.setStatus(source, CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(source, CacheState.PLAYING);
                                }

                                dirty = true;
                            }
                            else if( activity.audioService.isPaused() ) {
                                activity.audioCacheService.setStatus(source, CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the file reconciliation runs; queued
                    // downloads and play states are left alone.
                    int pathCount = activity.playlist.size();
                    for( int i = 0; i < pathCount && !isCancelled(); ++i ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if( item == null ) {
                            continue;
                        }

                        String source = item.uri;

                        if( activity.audioCacheService.isReady(source) ) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
                            if( cacheItem.marked ) {
                                if( !(hasWifi && activity.cacheFileExists(cacheItem.fileName)) ) {
                                    activity.audioCacheService.setMarked(source, false);
                                    dirty = true;
                                }
                            }
                            else if( cacheItem.state == CacheState.DOWNLOADED ) {
                                if( hasWifi && activity.cacheFileExists(cacheItem.fileName) ) {
                                    activity.audioCacheService.setMarked(source, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(source, CacheState.NONE);
                                }

                                dirty = true;
                            }
                        }
                    }
                }
            }
            else if( activity.playlist != null ) {

            }

            // Boxed because the task's result type is Object; onPostExecute unboxes it.
            return new Boolean(dirty);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws only when a record changed and the task was not cancelled, since onStop may
            // already have torn the screen down.
            boolean dirty = ((Boolean)result).booleanValue();

            if( !isCancelled() && dirty ) {
                if( activity.recyclerView != null ) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Stores the bound AudioService, restores the controls, aligns the playlists on both sides and
     * then runs any pending auto-play request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceRef; audioService can end up null, which
            // each following step checks.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            /* Start the blink timer for a paused track. */
            if( audioService != null && isPlayingCurrentPlaylist() ) {
                if( audioService.getPlaybackState() == PlaybackState.Paused ) {
                    if( blinkTimer != null ) {
                        blinkTimer.start();
                    }
                }
            }

            /* Make sure audio service is using the correct playlist. */
            if( playlist != null && audioService != null ) {
                Playlist playerPlaylist = audioService.getPlaylist();

                // A missing or empty service list is replaced by the shown list with auto-play
                // off. A matching list that is a different instance is adopted instead, so the
                // activity, the adapter and the service share one Playlist object.
                if( playerPlaylist == null || playerPlaylist.size() == 0 ) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }
                /* Is it the same playlist but new instance? */
                else if( playlist.matches(playerPlaylist) ) {
                    /* Use the service's instance. */
                    playlist = playerPlaylist;
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);

                    /* And the adapter to be refreshed. */
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }

                /* Hand over any pending play request. */
                if( autoPlayTrackIndex >= 0 ) {
                    // An explicit index from the AUTO_PLAY_TRACK extra takes priority over
                    // autoPlayPending, which plays track 0; both are cleared so the request runs
                    // only once.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if( autoPlayPending ) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is switched to AUDIO_CACHE_FILE and SERVICE_CACHE_FILE is
     * merged into it; on disconnect the flag and the binding task are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentCache(AUDIO_CACHE_FILE);
            audioCacheService.mergeAndDelete(SERVICE_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceBinding = null;
        }
    };

    private static boolean firstLaunch = true;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private CacheBindingTask serviceBinding;
    private CacheSyncTask syncTask;
    /**
     * Playlist shown in the list. Manager broadcasts replace it, and the service connection swaps
     * it for the service's instance when both match, so changes to shuffle or repeat reach both
     * sides.
     */
    private Playlist playlist;

    /**
     * Values shown by the track info dialog; showTrackInfo fills them and the saved-state bundle
     * keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. A restored non-null value makes onCreate request the
     * playlist with a zero max age.
     */
    AudioItem pendingTrack;
    /**
     * Running info task; cancelled when its progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URI compared by isNewTrackHtml; saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Pending auto-play: autoPlayTrackIndex at 0 or above names a track, autoPlayPending asks for
     * track 0. The service connection or refreshPlaylistAdapter consumes them, whichever runs with
     * both a list and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    /**
     * True when the resource track list needs expansion; then the list comes from the playlist
     * manager, onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Last text given to setTrackTitle; saved so onCreate can show it again and compared against
     * the no-track string by the receivers.
     */
    private String statusText;
    private boolean retainingInstance;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * needRefreshAction decides whether the refresh item stays in the options menu. progressActive
     * records a spinner request made before the menu existed, which onCreateOptionsMenu replays.
     */
    private boolean needRefreshAction;
    private boolean progressActive;
    private MenuItem refreshMenuItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar progressBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    private int toolbarColor;
    /**
     * Colours for the control texts and icons; setToolbarColor overwrites both from the theme or
     * from the palette callback.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarTint = -536870913;

    /**
     * Starts at -1 and is set in onCreate from StationNames.getDefaultId; passed to
     * StationNames.getName for the share fallback text.
     */
    int defaultAccentColor = -1;

    /**
     * Sound request waiting on a permission: the SET request code and the track index, both -1
     * when none. Denial, cancel and completion each reset them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Gate the matching context menu entries and their handlers; shareMenuVisible decides whether
     * the share item stays in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;

    /**
     * bindRequested stops onStart from binding again while a bind is pending; serviceBound is set
     * by the connection callback and cleared in onStop.
     */
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioService audioService;
    private boolean serviceBound = false;

    /* Toggles the time text between visible and invisible while paused. */
    private boolean timeTextVisible = false;
    /**
     * Each tick applies timeTextVisible and then flips it, so the time text blinks while paused.
     * The receivers stop the timer and force the text visible when playback prepares, plays or
     * stops.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if( timeCurrentView != null ) {
                if( timeTextVisible ) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeTextVisible = !timeTextVisible;
            }
        }
    });
    /**
     * Created on the thread constructing the activity, the main thread, so posted runnables can
     * touch views and dialogs; info task callbacks use it to get back onto that thread.
     */
    private final Handler handler = new Handler();

    private PlayerType playbackSource = PlayerType.STREAM;

    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private Toast toast = null;

    private int displayRotation = -1;

    /**
     * Shows the service position and reposts itself after 1000 ms only while the service plays, so
     * a pause or stop ends the loop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if( audioService == null ) {
                return;
            }

            if( progressBar != null ) {
                int currentPosition = audioService.getPosition();
                if( currentPosition != -1 ) {
                    progressBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    progressBar.setProgress(currentPosition);
                    setTimeText("0:00");
                }

                if( audioService.isPlaying() ) {
                    /* Once a second should be frequent enough. */
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                int currentPosition = audioService.getPosition();
                if( currentPosition != -1 ) {
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    setTimeText("0:00");
                }

                if( audioService.isPlaying() ) {
                    /* Once a second should be frequent enough. */
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Static entry points for helper classes outside the activity, letting them show track info or
     * clear the pending fetch state; the clear methods return the value just stored.
     */
    static void showTrackInfo(Radio249837 radio, AudioItem item, ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }

    static int resetTrackInfoScroll(Radio249837 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio249837 radio) {
        radio.pendingTrack = null;
        return null;
    }

    static TrackInfoTask clearPendingTask(Radio249837 radio) {
        radio.infoTask = null;
        return null;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the cache
     * service resolves for it exists on disk.
     */
    private boolean cacheFileExists(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
               && new File(audioCacheService.getCachePath(filePath)).exists();
    }

    /**
     * Hands a replacement playlist to the service while keeping its position. If the service list
     * is neither equal to the shown list nor a match for the new one, nothing is handed over.
     * Otherwise the new list may take the service's current index and always takes its playback
     * state.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null ) {
                Playlist.prepare();

                // When the service already holds the shown list, the index transfer is skipped and
                // only the state is copied.
                if( !servicePlaylist.isEqualTo((Object)playlist) ) {
                    if( !servicePlaylist.matches(newPlaylist) ) {
                        return;
                    }

                    // The service list's index is trusted only while it still points at the
                    // service's current item; otherwise the item is searched in the new list,
                    // first as an item, then by URI. Example: index 4 points at another track, the
                    // current item sits at 7 in the new list, so 7 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if( index == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(index),
                                                  audioService.getCurrentItem()) ) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if( currentItem != null ) {
                            /* Get the index in the replacement playlist. */
                            index = newPlaylist.indexOf(currentItem);
                            if( index == -1 ) {
                                /* Try with the path. */
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // Only a valid index is applied; otherwise the new list keeps its own current
                    // index.
                    if( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Finds the view lazily, so it works before the controls are cached; does nothing if the
     * layout lacks it.
     */
    private void setTimeText(String text) {
        if( timeCurrentView == null ) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if( timeCurrentView != null ) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Stores the text in statusText even when no view exists, so it can be saved in the bundle and
     * compared by the receivers.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if( trackTitleView != null ) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Pause is offered only while playing and while the service plays this list; otherwise play is
     * shown. The two buttons are set to opposite visibility.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaying = isPlaying && isPlayingCurrentPlaylist();

        if( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if( playButton != null ) {
            if( isCurrentPlaying ) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            if( isCurrentPlaying ) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Syncs title, time and buttons from the service, but only when it plays this list; otherwise
     * the controls keep their current state.
     */
    private void refreshPlaybackUi() {
        if( audioService != null && isPlayingCurrentPlaylist() ) {
            /* Have we played a track yet? */
            if( audioService.hasTrack() ) {
                // The title is re-read only when the view reference was dropped, as playTrack and
                // onStop do; setTrackTitle then looks the view up again.
                if( trackTitleView == null ) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                setTimeText(
                    currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

                /* Start refreshing the progress if it's playing. */
                if( audioService.isPlaying() && timeCurrentView != null ) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            /* The playlist that we're viewing is playing. */
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Selects the index in the shown list, hands the list to the service and sends the service's
     * play action with that index. If the service is not bound yet, it also binds with the same
     * intent, and the connection callback refreshes the controls.
     */
    private void playTrack(int index) {
        if( playlist != null ) {
            playlist.setCurrentIndex(index);
        }

        // The adapter lookup only checks that the row exists: a missing item or an unbound service
        // ends here after the index has already been set on the list.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if( item == null ) {
            return;
        }

        if( audioService == null ) {
            return;
        }

        /* The service may have switched to another playlist, so hand over this one. */
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE;
        audioService.setAutoPlay(false);

        // startService delivers the play request whether or not the activity stays bound;
        // TRACK_INDEX tells the service which item to start.
        Intent intent = new Intent(audioService.getPlayAction(), null,
                                   this, audioService.getClass());
        intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", index);
        startService(intent);

        // Dropping the reference makes refreshPlaybackUi read the new now-playing title.
        trackTitleView = null;

        if( !serviceBound ) {
            bindRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshPlaybackUi();
        }
    }

    /**
     * Returns the shuffle mode applied to loaded, expanded and resource-built playlists and to the
     * shuffle toggle's fallback; as written it returns SEQUENTIAL.
     */
    private ShuffleMode resolvePlaylistMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        if( shuffleMode == null ) {
            if( playlist != null ) {
                return playlist.shuffleMode;
            }
            if( audioService != null ) {
                return audioService.getShuffleMode();
            }
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Uses matches rather than identity, so a reloaded instance of the same list still counts as
     * the one being played.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
               playlist.matches(audioService.getPlaylist());
    }

    /**
     * Writes the first fully visible row, 0 when none is, plus the playlist's state and index to
     * the activity's private preferences. commit writes synchronously; it runs from onPause and
     * before a refresh.
     */
    private void savePlaybackState() {
        if( layoutManager != null ) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( listIndex == -1 ) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null ) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    if( playlist != null ) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes a fresh resource-based playlist as the manager's current one, then asks the
     * manager to expand it from the four track resource arrays and save the result. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR, and either one stops the spinner started at the end.
     */
    private void expandPlaylist() {
        Intent playlistIntent =
            new Intent("com.syrania.operamusicradio.Radio249837.PlaylistManager.action.EXPAND",
                       null, getApplicationContext(), Radio249837_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.folder = PLAYLIST_FOLDER;
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = resolvePlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.playlistId = getClass().getName();

        Radio249837_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID",
                                R.array.Radio249837_track_files);
        playlistIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID",
                                R.array.Radio249837_track_titles);
        playlistIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                R.array.Radio249837_track_descriptions);
        playlistIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                R.array.Radio249837_track_types);

        playlistIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME",
                                PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                true);

        startService(playlistIntent);

        startRefreshAnimation();
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        /* Check if we have permission to write system settings. */
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Reports no telephony only when the manager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as telephony.
     */
    private boolean hasTelephony() {
        /* Do we have telephony? */
        boolean hasTelephony = true;
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if( tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * If the menu is not built yet, the request is kept in progressActive and onCreateOptionsMenu
     * starts the spinner later.
     */
    private void startRefreshAnimation() {
        if( refreshMenuItem != null ) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressActive = false;
        }
        else {
            progressActive = true;
        }
    }

    private void stopRefreshAnimation() {
        if( refreshMenuItem != null ) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    /**
     * Publishes the shown list as the manager's current playlist, then starts the manager's save
     * action for PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent playlistIntent =
            new Intent("com.syrania.operamusicradio.Radio249837.PlaylistManager.action.SAVE",
                       null, this, Radio249837_PlaylistManager.class);

        playlistIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME",
                                PLAYLIST_FILENAME);

        Radio249837_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    /**
     * Applies a text colour to the control icons and texts: -1 takes the toolbar theme's text
     * colour, any other value is used directly. toolbarTint starts as that colour and is replaced
     * by ThemeUtils.getAccentColor when the theme attribute resolves.
     */
    private void setToolbarColor(int color) {
        /* -1 means the color comes from the toolbar theme. */
        if( color == -1 ) {
            int themeAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // If the theme attribute does not resolve, toolbarTextColor keeps its previous value
            // and that value is applied.
            if( themeAttrId != 0 ) {
                color = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeAttrId));
                toolbarTextColor = color;
            }
        }
        else {
            toolbarTextColor = color;
        }

        toolbarTint = toolbarTextColor;
        int themeAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if( themeAttrId != 0 ) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, themeAttrId), toolbarTextColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if( imageView != null ) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if( imageView != null ) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if( textView != null ) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if( textView != null ) {
            textView.setTextColor(toolbarTextColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if( imageView != null ) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returning from the write-settings screen: with the grant, the saved request goes on to the
     * storage permission check; without it the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch( requestCode ) {
            case MODIFY_SYSTEM_SETTINGS_REQUEST:
                if( canWriteSettings() ) {
                    if( pendingRequestCode != -1 && pendingRequestArg != -1 ) {
                        requestStorageThenSetSound(pendingRequestCode, pendingRequestArg);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the track index set in onCreateItemContextMenu and the group id selects the
     * action; an id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if( index == -1 ) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch( groupId ) {
            // Stores the track and shows the progress dialog; onPrepareDialog starts the info task
            // for pendingTrack.
            case TRACK_INFO_GROUP:
                if( playlist != null ) {
                    AudioItem item = playlist.getItem(index);
                    if( item != null ) {
                        item.type.isLive();

                        pendingTrack = item;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }

                return true;

            case RINGTONE_MENU_GROUP:
                // Sound entries act only when allowed. With the write-settings grant they go
                // straight to the storage check; otherwise the user is first asked to grant it in
                // system settings, and onActivityResult continues.
                if( !ringtoneAllowed ) {
                    break;
                }

                if( canWriteSettings() ) {
                    requestStorageThenSetSound(RINGTONE_SET_REQUEST, index);
                    return true;
                }
                requestWriteSettingsPermission(RINGTONE_SET_REQUEST, index);
                return true;

            case NOTIFICATION_MENU_GROUP:
                if( !notificationAllowed ) {
                    break;
                }

                if( canWriteSettings() ) {
                    requestStorageThenSetSound(NOTIFICATION_SET_REQUEST, index);
                    return true;
                }
                requestWriteSettingsPermission(NOTIFICATION_SET_REQUEST, index);
                return true;

            case ALARM_MENU_GROUP:
                if( !alarmAllowed ) {
                    break;
                }

                if( canWriteSettings() ) {
                    requestStorageThenSetSound(ALARM_SET_REQUEST, index);
                    return true;
                }
                requestWriteSettingsPermission(ALARM_SET_REQUEST, index);
                return true;

            // Shares the formatted title for the row, falling back to the station name; a missing
            // item or playlist shows a toast and nothing is sent.
            case SHARE_MENU_GROUP:
                if( !shareAllowed ) {
                    break;
                }

                Intent intent = null;
                if( playlist != null ) {
                    AudioItem item = playlist.getItem(index);
                    if( item != null ) {
                        String text = formatTrackTitle(item);
                        if( text.length() == 0 ) {
                            text = getString(R.string.listening_to,
                                             StationNames.getName(this, defaultAccentColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }

                if( intent != null ) {
                    startActivity(intent);
                    return true;
                }

                break;

            // Builds a pending play intent carrying index, player type, playlist id, manager
            // prefix, title and a pending load intent, and hands it to the download: directly to a
            // bound cache service, or through a DOWNLOAD intent with AUTOPLAY set. Each
            // PendingIntent gets a new IdGenerator request code so they stay distinct.
            case DOWNLOAD_AND_PLAY_GROUP:
                if( playlist != null ) {
                    AudioItem item = playlist.getItem(index);
                    if( item != null && item.isDownloadable() && !item.type.isLive() ) {
                        int intentId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        Intent playIntent =
                            new Intent("com.syrania.operamusicradio.audio.action.PLAY",
                                       null, this, AudioService.class);
                        playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", PLAYER_TYPE);
                        if( currentPlaylist != null ) {
                            playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio249837_PlaylistManager.getIntentPrefix());
                        if( title != null && !title.isEmpty() ) {
                            playIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", title);
                        }

                        Intent loadIntent =
                            Radio249837_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(),
                                                                     loadIntent, 0));
                        PendingIntent playbackIntent =
                            PendingIntent.getService(this, intentId, playIntent, 0);

                        if( playbackIntent == null ) {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if( audioCacheService != null ) {
                            audioCacheService.startDownload(item.uri, false, true, playbackIntent);
                        }
                        else {
                            Intent downloadIntent =
                                new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD",
                                           null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI",
                                                    item.uri);
                            downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT",
                                                    playbackIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", ANALYTICS_NAME);
                    }
                }

                return true;

            // Queues a download without auto-play; live or non-downloadable items are ignored.
            case DOWNLOAD_GROUP:
                if( playlist != null ) {
                    AudioItem item = playlist.getItem(index);
                    if( item != null && item.isDownloadable() && !item.type.isLive() ) {
                        if( audioCacheService != null ) {
                            audioCacheService.download(item.uri);
                        }
                        else {
                            Intent downloadIntent =
                                new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD",
                                           null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI",
                                                    item.uri);
                            downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                return true;

            // Cancelling needs the bound cache service; without it nothing happens.
            case CANCEL_DOWNLOAD_GROUP:
                if( playlist != null && audioCacheService != null ) {
                    AudioItem item = playlist.getItem(index);
                    if( item != null ) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }

                return true;

            // Play and stream entries both go through playTrack with the row index.
            case PLAY_GROUP:
            case STREAM_GROUP:
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", ANALYTICS_NAME);

                return true;

            // Pause and stop act only when the service plays this list and the chosen row is its
            // current track; otherwise the request is consumed silently.
            case PAUSE_GROUP:
                if( audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index) ) {

                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                                    this, audioService.getClass());
                    startService(pauseIntent);
                }

                return true;

            case STOP_GROUP:
                if( audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index) ) {

                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                                   this, audioService.getClass());
                    startService(stopIntent);
                }

                return true;

            // Resets the row's saved progress to 0; if the row is the service's current track,
            // playback is reset first. The list redraws only when something was reset.
            case RESET_GROUP:
                boolean resetList = false;
                if( audioService != null && playlist != null ) {
                    if( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();

                        if( audioCacheService != null ) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }

                        resetList = true;
                    }
                    else if( audioCacheService != null ) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        resetList = true;
                    }

                    if( resetList ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            case REMOVE_DOWNLOAD_GROUP:
                if( playlist != null ) {
                    AudioItem item = playlist.getItem(index);
                    if( item != null ) {
                        if( audioCacheService != null ) {
                            audioCacheService.deleteCached(item.uri);
                        }
                        else {
                            Intent deleteIntent =
                                new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE",
                                           null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI",
                                                  item.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Reached by the sound and share cases that break out, such as when their flag is off or
        // no share intent was built.
        return true;
    }

    /**
     * Sets up the controls and the list, restores dialog and menu state, then either asks the
     * manager to load the expandable playlist or builds a fixed one from resources. If the manager
     * is already loading or expanding, only the menu state is restored and its result is awaited.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249837_activity_title);

        // Inflates the radio controls into the stub; NO_ID keeps the inflated layout's own id,
        // which later lookups of the controls rely on.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if( viewStub != null ) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if( inflatedView == null ) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        if( stopButton == null ) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if( stopButton != null ) {
            stopButton.setOnClickListener(this);
        }

        // The list view must exist in the layout, since recyclerView is used without null checks
        // elsewhere.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if( defaultAccentColor == -1 ) {
            defaultAccentColor = StationNames.getDefaultId(this);
        }

        boolean infoIsVisible = false;
        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML_KEY);

            // A restored pending track means an info fetch was interrupted, which makes the load
            // below use a zero max age.
            Parcelable parcel = savedInstanceState.getParcelable(PENDING_TRACK_INFO_KEY);
            pendingTrack = (AudioItem)parcel;
            if( pendingTrack != null ) {
                infoIsVisible = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if( statusText != null ) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean(PROGRESS_ACTIVE);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if( intent != null ) {
            // -1 when no auto-play track was requested.
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // New manager work starts only when none is running, so recreating the activity during a
        // load does not start a second one.
        if( !Radio249837_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Radio249837_track_types,
                                                       R.array.Radio249837_track_files);
            if( playlistExpandable ) {
                needRefreshAction = true;
                // Passed as MAX_AGE_MILLISECS: 0 when track info was pending or shown, otherwise
                // 86400000 ms, one day.
                startPlaylistLoad(infoIsVisible || showingTrackInfo ? 0L : 86400000L);
            }
            else {
                // Non-expandable lists are built directly from the four resource arrays without a
                // round trip to the manager.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.folder = PLAYLIST_FOLDER;
                PlaylistExpander resourceExpander =
                    expander.withResources(this,
                                           R.array.Radio249837_track_files,
                                           R.array.Radio249837_track_titles,
                                           R.array.Radio249837_track_descriptions,
                                           R.array.Radio249837_track_types);
                resourceExpander.expandMode = ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = resolvePlaylistMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.playlistId = getClass().getName();

                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here; after recreation it comes
            // from the bundle.
            if( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Radio249837_track_types,
                                                           R.array.Radio249837_track_files);
                needRefreshAction = playlistExpandable;
            }

            /* Restore manager status. */
            if( Radio249837_PlaylistManager.isExpanding(this) ) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearLayout);

        WindowManager windowManager =
            (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if( display != null ) {
            displayRotation = display.getRotation();
        }

        /* Now, set the toolbar color. */
        setToolbarColor(-1);
    }

    /**
     * Palette callback: a mutedColor of -1 keeps the controls background; the text colour is
     * applied either way, with -1 meaning the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int textColor) {
        if( mutedColor != -1 ) {
            toolbarColor = mutedColor;

            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if( linearLayout != null ) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        /* Update the tool bar text and buttons. */
        setToolbarColor(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearLayout);
    }

    /**
     * Managed dialogs are created once per id and reused; per-show content is filled in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch( id ) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                           .setTitle(R.string.track_info_dialog_title)
                           .setView(trackInfoView)
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   // OK and cancel both clear showingTrackInfo, so the saved state
                                   // no longer records the dialog as open.
                                   showingTrackInfo = false;
                               }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }).create();
           case GET_TRACK_INFO_DIALOG_ID:
               ProgressDialog infoDialog = new ProgressDialog(this);
               infoDialog.setMessage(getString(R.string.getting_track_info));
               infoDialog.setIndeterminate(true);
               infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                   @Override
                   public void onCancel(DialogInterface dialog) {
                       // Cancelling the progress dialog cancels the fetch, drops the pending track
                       // and removes the dialog so the next request creates a fresh one.
                       if( infoTask != null ) {
                           infoTask.cancel(true);
                           infoTask = null;
                           pendingTrack = null;
                           Radio249837.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);
                       }
                   }
               });

               return infoDialog;

           default:
               return super.onCreateDialog(id);
       }
    }

    /**
     * Removes the share and refresh items when they do not apply. refreshMenuItem is kept only
     * while refresh stays, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if( shareMenuVisible ) {
            MenuItem item = menu.findItem(R.id.share);
            if( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( item != null ) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if( progressActive ) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels a running info fetch and drops the references to the pending track and to the
     * service.
     */
    @Override
    protected void onDestroy() {
        if( infoTask != null ) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Unhandled ids, including the shuffle items, go to the superclass and its false is returned;
     * everything else yields true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean menuHandled = false;
        int id = menuItem.getItemId();
        switch( id ) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                menuHandled = true;
                break;

            // menuHandled stays false for both shuffle items, so the superclass also receives them
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if( playlist != null ) {
                    setRepeatMode(RepeatMode.OFF, null);
                    menuHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if( playlist != null ) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    menuHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if( playlist != null ) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    menuHandled = true;
                }
                break;

            case R.id.stop:
                if( audioService != null ) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                   null, this, audioService.getClass());
                    startService(stopIntent);
                }
                menuHandled = true;
                break;

            // Share text is the service's now-playing title plus a shareable URI, or the formatted
            // title of the list's selected track, falling back to the station name when both are
            // empty.
            case R.id.share:
                String message = "";
                if( audioService != null && audioService.hasTrack() ) {
                    String trackTitle = audioService.getNowPlayingText();
                    if( trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track)) ) {

                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if( currentItem != null && currentItem.isShareable() ) {
                        if( message.length() > 0 ) {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                }
                else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    /* Get currently selected track. */
                    message = formatTrackTitle(playlist.getCurrentItem());
                }

                if( message.length() == 0 ) {
                    message =
                        getString(R.string.listening_to,
                                  StationNames.getName(this, defaultAccentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                menuHandled = true;
                break;

            // Saving first lets refreshPlaylistAdapter scroll back to the same row once the
            // expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_CATEGORY, "Refresh", ANALYTICS_NAME);
                Analytics.logEvent(ANALYTICS_CATEGORY, "Refresh", null);

                menuHandled = true;
                break;

            default:
                break;
        }

        if( !menuHandled ) {
            if( !super.onOptionsItemSelected(menuItem) ) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves scroll and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields and hides sections whose
     * value is empty. For the progress dialog, starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch( id ) {
            case TRACK_INFO_DIALOG_ID:
                if( !showingTrackInfo || trackInfoView == null ) {
                    break;
                }

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if( titleText != null ) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                      ? trackInfoTitle
                                      : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text are hidden or shown together, so no empty label
                // appears; the same pattern repeats for album, year, stream status and
                // description.
                if( trackInfoArtist == null || trackInfoArtist.length() == 0 ) {
                    if( headingView != null ) {
                        headingView.setVisibility(View.GONE);
                    }
                    if( lineView != null ) {
                        lineView.setVisibility(View.GONE);
                    }
                    if( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if( headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if( lineView != null ) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if( textView != null ) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if( trackInfoAlbum == null || trackInfoAlbum.length() == 0 ) {
                    if( headingView != null ) {
                        headingView.setVisibility(View.GONE);
                    }
                    if( lineView != null ) {
                        lineView.setVisibility(View.GONE);
                    }
                    if( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if( headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if( lineView != null ) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if( textView != null ) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if( trackInfoYear == null || trackInfoYear.length() == 0 ) {
                    if( headingView != null ) {
                        headingView.setVisibility(View.GONE);
                    }
                    if( lineView != null ) {
                        lineView.setVisibility(View.GONE);
                    }
                    if( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if( headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if( lineView != null ) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if( textView != null ) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if( trackInfoShoutcast == null || trackInfoShoutcast.length() == 0 ) {
                    if( headingView != null ) {
                        headingView.setVisibility(View.GONE);
                    }
                    if( lineView != null ) {
                        lineView.setVisibility(View.GONE);
                    }
                    if( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if( headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if( lineView != null ) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if( textView != null ) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if( trackInfoDescription == null || trackInfoDescription.length() == 0 ) {
                    if( headingView != null ) {
                        headingView.setVisibility(View.GONE);
                    }
                    if( lineView != null ) {
                        lineView.setVisibility(View.GONE);
                    }
                    if( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if( headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if( lineView != null ) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if( textView != null ) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if( scrollView != null ) {
                            // Posted so the scroll runs after layout has measured the new text,
                            // restoring the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                break;

            case GET_TRACK_INFO_DIALOG_ID:
                final AudioItem item = pendingTrack;
                if( item != null ) {
                    /* This is a media stream. */
                    if( item.type.isLive() ) {
                        // A stream whose URI equals lastBadHtml skips the fetch and shows the
                        // dialog with empty stats at once.
                        if( isNewTrackHtml(item.uri) ) {
                            pendingTrack = item;

                            Radio249837Closure15 listener = new Radio249837Closure15(this, item);
                            StreamInfoTask shoutcastTask = new StreamInfoTask(listener);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{ item.uri });
                        }
                        else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    }
                    else {
                        pendingTrack = item;

                        Radio249837Closure16 listener = new Radio249837Closure16(this, item);
                        // Asset items are read through a file descriptor from the app's assets;
                        // other non-live items are fetched by URI.
                        if( item.isAsset() ) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;

                            try {
                                String uri = item.uri;
                                /* Asset paths are relative to the playlist folder. */
                                String playlistFolder = playlist.folder;
                                // Example: a folder f and a uri x.mp3 give f/x.mp3; an empty or
                                // null folder leaves the uri as it is.
                                if( playlistFolder != null && !"".equals(playlistFolder) ) {
                                    uri = playlistFolder + "/" + uri;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(uri) });
                            }
                            catch( IOException e ) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and a closure for the item is posted instead of running a task.
                                e.printStackTrace();

                                infoTask = null;
                                pendingTrack = null;
                                if( handler != null ) {
                                    handler.post(new Radio249837Closure17(this, item));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{ item.uri });
                        }
                    }
                }
                else {
                    // No pending track: a closure is posted and the error is logged to analytics.
                    if( handler != null ) {
                        handler.post(new Radio249837Closure18(this));
                    }

                    Analytics.logEvent(ANALYTICS_CATEGORY, "Show Track Info", "Error (AudioItem null)");
                }

                break;
        }
    }

    /**
     * Null never counts as new; while lastBadHtml is null, any non-null URI counts as new.
     */
    private boolean isNewTrackHtml(String urlString) {
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int nameId;
        if( type != RingtoneManager.TYPE_ALARM ) {
            switch( type ) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else {
            nameId = R.string.alarm_sound;
        }

        return getString(nameId);
    }

    /**
     * Checks that storage is mounted, the index is valid, the item is not live and, for ringtones,
     * that the device has telephony, then passes the item, playlist folder and type to
     * SetRingtoneService. Each failed check shows a toast instead.
     */
    private void setItemAsSound(int recyclerViewIndex, int ringTone) {
        String sdcard = Environment.getExternalStorageState();
        if( Environment.MEDIA_MOUNTED.equals(sdcard) ) {
            if( playlist != null ) {
                AudioItem item = null;
                if( playlist.isValidIndex(recyclerViewIndex) ) {
                    item = playlist.getItem(recyclerViewIndex);
                }

                if( item != null ) {
                    if( item.type.isLive() ) {
                        String typeString = soundTypeName(ringTone);
                        String message =
                            getString(R.string.unable_to_set_live_stream, typeString);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        return;
                    }

                    if( !hasTelephony() && ringTone == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent soundIntent = new Intent(this, SetRingtoneService.class);
                    soundIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM",
                                         item);
                    soundIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER",
                                         playlist.folder);
                    soundIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE",
                                         ringTone);
                    startService(soundIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeString = soundTypeName(ringTone);
            String message = getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remembers the request so a permission answer can resume it. With storage granted it runs at
     * once and clears the pending request; otherwise it asks using the SET request code, first
     * through a rationale dialog when the platform suggests one.
     */
    private void requestStorageThenSetSound(int requestCode, int recyclerViewIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = recyclerViewIndex;

        /* Check if we have permission to write external storage. */
        int permission = ContextCompat.checkSelfPermission(this,
                                                               Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if( permission != PackageManager.PERMISSION_GRANTED ) {
            /* Is it worth explaining why we need this permission? */
            if( ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch( which ) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // pendingRequestCode holds the requestCode stored
                                                  // above, so the answer reaches
                                                  // onRequestPermissionsResult with the matching
                                                  // value.
                                                  ActivityCompat.requestPermissions(Radio249837.this,
                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          pendingRequestCode);

                                                  break;

                                              default:
                                                  pendingRequestCode = -1;
                                                  pendingRequestArg = -1;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingRequestCode = -1;
                                          pendingRequestArg = -1;
                                      }
                                  });
            }
            else {
                /* No explanation needed. We can request the permission. */
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch( requestCode ) {
                case RINGTONE_SET_REQUEST:
                    setItemAsSound(recyclerViewIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SET_REQUEST:
                    setItemAsSound(recyclerViewIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SET_REQUEST:
                    setItemAsSound(recyclerViewIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Stores the pending request and, if the user agrees, opens the system page where this package
     * can be allowed to write settings; onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int recyclerViewIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = recyclerViewIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch( which ) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          /* Ask for permission to modify system settings. */
                                          Intent settingsIntent =
                                               new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          settingsIntent.setData(
                                              Uri.parse("package:com.syrania.operamusicradio"));
                                          startActivityForResult(settingsIntent,
                                                                 MODIFY_SYSTEM_SETTINGS_REQUEST);

                                          break;

                                      default:
                                          pendingRequestCode = -1;
                                          pendingRequestArg = -1;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingRequestCode = -1;
                                  pendingRequestArg = -1;
                              }
                          });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; a cancel goes
     * to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Lower-cased category plus "_event", for example radio_event.
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_CATEGORY.toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME with the given maximum age in milliseconds; the
     * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent playlistIntent =
            new Intent("com.syrania.operamusicradio.Radio249837.PlaylistManager.action.LOAD",
                       null, this, Radio249837_PlaylistManager.class);
        playlistIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME",
                                PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                maxAge);
        startService(playlistIntent);
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, scrolls to the saved row,
     * then consumes a pending auto-play request if the service is there.
     */
    private void refreshPlaylistAdapter() {
        if( recyclerView == null ) {
            return;
        }

        if( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_radio249837));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if( prefs != null ) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if( playlist != null && audioService != null ) {
            // A named track plays only if the service is stopped, or paused on another list; the
            // request is cleared either way, so an active session on this list is not interrupted.
            if( autoPlayTrackIndex >= 0 ) {
                boolean servicePlaylistIsSame = playlist.matches(audioService.getPlaylist());
                if( audioService.isStopped() ||
                    audioService.isPaused() && !servicePlaylistIsSame ) {

                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else {
                // Without a pending request it returns before the final reset of autoPlayPending.
                if( !autoPlayPending ) {
                    return;
                }

                boolean servicePlaylistIsSame = playlist.matches(audioService.getPlaylist());
                if( audioService.isStopped() ||
                    audioService.isPaused() && !servicePlaylistIsSame ) {

                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Applies the mode to the service and to the shown list, stores it as the default in the
     * PREFS_NAME file and shows the optional toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }

        if( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        /* We also save this as the default state. */
        SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if( toastMessage != null && toastMessage.length() > 0 ) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the shuffle mode to the shown list and to the service's list, stores it as the
     * default and shows the optional toast.
     */
    private void setPlaylistMode(ShuffleMode mode, String toastMessage) {
        if( playlist != null ) {
            playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = null;
        if( audioService != null ) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if( audioServicePlaylist != null ) {
            audioServicePlaylist.shuffleMode = mode;
        }

        /* We also save this as the default state. */
        SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if( toastMessage != null && toastMessage.length() > 0 ) {
            showToast(toastMessage);
        }
    }

    /**
     * Builds "title (artist, album, year)" with empty parts left out, appends the URI for
     * shareable items, uses the URI alone when the title is empty, and wraps the result in the
     * listening_to string. Example: title T, no artist, album B, year Y gives T (B, Y).
     */
    private String formatTrackTitle(AudioItem item) {
        String title = "";

        if( item != null ) {
            String itemTitle = item.title;
            if( itemTitle != null && itemTitle.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if( hasArtist || hasAlbum || hasYear ) {
                    itemTitle += " (";
                    if( hasArtist ) {
                        itemTitle += artist;
                        if( hasAlbum ) {
                            itemTitle += ", " + album;
                        }
                        if( hasYear ) {
                            itemTitle += ", " + year;
                        }
                    }
                    else if( hasAlbum ) {
                        itemTitle += album;
                        if( hasYear ) {
                            itemTitle += ", " + year;
                        }
                    }
                    else if( hasYear ) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }

                title = itemTitle;
                if( item.isShareable() ) {
                    if( title.length() > 0 ) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else {
                String path = item.uri;
                if( path != null && path.length() > 0 ) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Clears the pending fetch and, on the main thread through the handler, replaces the progress
     * dialog with the info dialog. Stats, when present, add the song title and a status block;
     * artist, album and year are blanked and the scroll resets to the top.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        infoTask = null;
        pendingTrack = null;

        if( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio249837.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    String status = "";

                    // Compared with ListenerStats.empty() by reference; the empty result leaves
                    // the status section blank and shows the item title alone.
                    if( stats == null || stats == ListenerStats.empty() ) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        String newline = System.getProperty("line.separator");

                        if( stats.getSongTitle().length() > 0 ) {
                            trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero online value shows the online text; the listener counts and
                        // bitrate follow on separate lines.
                        status = stats.online != 0 ?
                                 getString(R.string.metadata_status_online) :
                                 getString(R.string.metadata_status_offline);
                        status += newline;
                        status += getString(R.string.metadata_current_listeners,
                                            Integer.valueOf(stats.currentListeners),
                                            Integer.valueOf(stats.uniqueListeners));
                        status += newline;
                        status += getString(R.string.metadata_peak_listeners,
                                            Integer.valueOf(stats.peakListeners));
                        status += newline;
                        status += getString(R.string.metadata_max_listeners,
                                            Integer.valueOf(stats.maxListeners));
                        status += newline;
                        status += getString(R.string.metadata_bitrate,
                                            Integer.valueOf(stats.bitrate));
                    }

                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Radio249837.this.showDialog(TRACK_INFO_DIALOG_ID);

                    Analytics.logEvent(ANALYTICS_CATEGORY, "Show Track Info",
                        isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Negative indexes are ignored; any other row starts playing through playTrack.
     */
    @Override
    public void onItemClick(int index) {
        if( index < 0 ) {
            return;
        }

        playTrack(index);

        /* Send analytics information about playing a track. */
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", ANALYTICS_NAME);
    }

    /**
     * Each entry carries the row index as its item id. The header uses the item's title, or a
     * generic title when the item is missing, and the ringtone entry also requires telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if( playlist == null || !playlist.isValidIndex(index) ) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if( item != null ) {
            contextMenu.setHeaderTitle(item.title);

            contextMenu.add(TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if( ringtoneAllowed && hasTelephony() ) {
            contextMenu.add(RINGTONE_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
        }
        if( notificationAllowed ) {
            contextMenu.add(NOTIFICATION_MENU_GROUP, index, 0,
                            R.string.audio_context_menu_notification_sound);
        }
        if( alarmAllowed ) {
            contextMenu.add(ALARM_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if( shareAllowed ) {
            contextMenu.add(SHARE_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249837_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_CATEGORY;
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
     * task, unbinds, unregisters the receivers, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if( playlistExpandable && !Radio249837_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        if( syncTask != null ) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if( serviceBound ) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if( audioReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if( playlistReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next use looks them up again; refreshPlaybackUi re-reads the title when
        // trackTitleView is null.
        trackTitleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    /**
     * Binds the service unless it is bound or a bind is pending, registers each receiver once,
     * then refreshes the controls in case the service is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        if( !serviceBound && !bindRequested ) {
            bindRequested = true;

            Intent intent = new Intent("com.syrania.operamusicradio.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent; onStop nulls them, so each start registers a
        // fresh set.
        if( audioReceiver == null ) {
            IntentFilter filter =
                new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if( audioReceiver != null ) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if( ringtoneReceiver == null ) {
            IntentFilter filter =
                new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter(
                "com.syrania.operamusicradio.Radio249837.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.syrania.operamusicradio.Radio249837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.syrania.operamusicradio.Radio249837.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.syrania.operamusicradio.Radio249837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.syrania.operamusicradio.Radio249837.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null ) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Handles the control buttons: play, pause and stop go to the service, previous and next go to
     * the service or move the shown list's selection, and the two indicators cycle shuffle and
     * repeat modes.
     */
    @Override
    public void onClick(View view) {
        if( view == null ) {
            return;
        }

        switch( view.getId() ) {
            case R.id.play:
                if( audioService == null ) {
                    return;
                }

                /* The service may have switched to another playlist, so hand over this one. */
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;

                Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Resumes from the list's current index, or 0 without a list.
                playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", PLAYER_TYPE);
                startService(playIntent);

                /* Send analytics information about playing a track. */
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", ANALYTICS_NAME);
                break;

            case R.id.pause:
                if( audioService == null ) {
                    return;
                }

                Intent pauseIntent =
                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                break;

            case R.id.prev:
                // When the service plays this list, it changes track; otherwise only the shown
                // list's selection moves and the rows redraw.
                if( isPlayingCurrentPlaylist() ) {
                    Intent prevIntent =
                        new Intent(audioService.getPreviousAction(), null,
                                   this, audioService.getClass());
                    startService(prevIntent);
                }
                else if( playlist != null ) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.stop:
                if( audioService == null ) {
                    return;
                }

                Intent stopIntent =
                    new Intent(audioService.getStopAction(), null,
                               this, audioService.getClass());
                startService(stopIntent);
                break;

            case R.id.next:
                if( isPlayingCurrentPlaylist() ) {
                    Intent nextIntent =
                        new Intent(audioService.getNextAction(), null,
                                   this, audioService.getClass());
                    startService(nextIntent);
                }
                else if( playlist != null ) {
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.indicator_shuffle:
                // Toggles between sequential and shuffle, reading the shown list's mode or the
                // default when there is no list.
                if( (playlist != null ? playlist.shuffleMode : resolvePlaylistMode()) == ShuffleMode.SEQUENTIAL ) {
                    String enabledString = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(ShuffleMode.SHUFFLE, enabledString);
                }
                else {
                    String disabledString = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, disabledString);
                }

                break;

            case R.id.indicator_repeat:
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch( repeatMode ) {
                    case OFF:
                        String repeatString = getString(R.string.repeating_current_song);
                        setRepeatMode(RepeatMode.ONE_TRACK, repeatString);
                        break;

                    case ONE_TRACK:
                        String repeatAllString = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS, repeatAllString);
                        break;

                    case ALL_TRACKS:
                        String repeatOffString = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF, repeatOffString);
                        break;

                    default:
                        break;
                }

                break;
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
     * Saves the info dialog's content, the pending track, the refresh menu state and the title;
     * the scroll offset is read from the dialog only while it shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if( pendingTrack != null ) {
            outState.putParcelable(PENDING_TRACK_INFO_KEY, pendingTrack);
        }
        outState.putString(LAST_BAD_7HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if( showingTrackInfo && trackInfoView != null ) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if( view != null ) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(PROGRESS_ACTIVE, progressActive);
        outState.putBoolean(NEED_REFRESH, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Permission answers arrive with the SET request codes, matched here by equal values; on a
     * grant the stored index is used. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch( requestCode ) {
            case RINGTONE_PERMISSIONS_REQUEST:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case NOTIFICATION_PERMISSIONS_REQUEST:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case ALARM_PERMIISSIONS_REQUEST:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * For expandable lists, an EXPANDED status restarts expansion and a SAVED status reloads the
     * file with the one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if( playlistExpandable ) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio249837_PlaylistManager.readStatus(this);
            if( playlistStatus == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if( playlistStatus == PlaylistStatus.SAVED ) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Reuses a single Toast, so a new message replaces the one on screen; null or empty messages
     * show nothing.
     */
    private void showToast(String message) {
        if( message == null || message.length() <= 0 ) {
            return;
        }

        if( toast == null ) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if( toast != null ) {
            toast.setText(message);
            toast.show();
        }
    }
}
