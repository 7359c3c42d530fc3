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
import com.syrania.operamusicradio.CacheItem.CacheState;
import com.syrania.operamusicradio.Playlist.AdvanceReason;
import com.syrania.operamusicradio.Playlist.ExpandMode;
import com.syrania.operamusicradio.Playlist.PlaylistExpander;
import com.syrania.operamusicradio.Playlist.RepeatMode;
import com.syrania.operamusicradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the playlist adapter's click and context-menu listener:
 * refreshPlaylistAdapter passes this instance in as the adapter's listener arguments, so row taps
 * land in onItemClick and row menus in onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio249836 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
  /**
   * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
   * DIALOG_PROGRESS starts the info fetch, and DIALOG_TRACK_INFO shows its result.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume a
   * pending ringtone request.
   */
  private static final int ACTIVITY_REQUEST_CODE_WRITE_SETTINGS = 50;

  private boolean alarmAllowed = false;
  protected LinearLayoutManager layoutManager;
  /**
   * True when the playlist comes from resource arrays that the playlist manager expands; it
   * decides whether onCreate loads through the manager, onRestart reloads or re-expands, and
   * onStop saves. It survives recreation through the instance state.
   */
  private boolean playlistExpandable;
  String trackInfoYear;
  /**
   * Kind of sound being set (1 ringtone, 2 notification, 3 alarm) carried across permission
   * dialogs and the settings screen; -1 means no request is pending.
   */
  private int pendingRequestCode = -1;
  /**
   * Despite its name this holds the playlist row index whose track should become the sound; -1
   * means none is pending. It is reset together with pendingRequestCode.
   */
  private int pendingRingtoneType = -1;
  /**
   * Scroll offset of the track info dialog's ScrollView; saved in onSaveInstanceState and applied
   * in onPrepareDialog after the layout pass.
   */
  int trackInfoScrollY;
  String trackInfoShoutcast;

  /**
   * Syncs the cache state of the playlist items with the audio cache service.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Activity whose playlist and services the task reads and updates; it must be assigned before
     * execute, because doInBackground dereferences it with no null check.
     */
    Radio249836 owner;

    /**
     * Runs on the UI thread after the background pass; the adapter is redrawn only when the pass
     * reported a change and the task was not cancelled, so quiet passes cause no rebinding.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed.booleanValue() && owner.recyclerView != null) {
        RecyclerView.Adapter listAdapter = owner.recyclerView.getAdapter();
        if (listAdapter != null) {
          listAdapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Walks the playlist row by row, matching each item's cache record against the files on disk
     * and, when the audio service is bound, against what the service is playing. Returns
     * Boolean.TRUE when any cache record was changed, which onPostExecute uses to decide on a
     * redraw.
     */
    @Override
    protected final Object doInBackground(Object[] oArray) {
      boolean changesMade = false;

      if (owner.playlist != null && owner.audioCacheService != null) {
        // Both flags are read once per pass, so every row in the loop is judged against the same
        // values.
        boolean networkAvail = NetworkState.isStorageAvailable();
        boolean wifiOnly = NetworkState.isOnline();

        // Without a bound audio service only the marked and downloaded flags are reconciled; no
        // playing, streaming or queued states are touched.
        if (owner.audioService == null) {
          int count = owner.playlist.size();
          for (int i = 0; i < count; ++i) {
            // Cancellation is checked once per row, so onStop's cancel(true) stops the loop
            // between items rather than finishing the whole list.
            if (isCancelled()) {
              break;
            }
            AudioItem item = owner.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            if (owner.audioCacheService.isReady(uri)) {
              CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
              // A marked item whose file is gone, or any marked item while networkAvail is false,
              // loses its mark.
              if (cacheItem.marked) {
                boolean shouldBeCached = networkAvail && owner.cachedFileExists(cacheItem.fileName);
                if (!shouldBeCached) {
                  owner.audioCacheService.setMarked(uri, false);
                  changesMade = true;
                }
              } else if (cacheItem.state == CacheState.DOWNLOADED) {
                boolean shouldBeCached = networkAvail && owner.cachedFileExists(cacheItem.fileName);
                if (shouldBeCached) {
                  owner.audioCacheService.setMarked(uri, true);
                } else {
                  owner.audioCacheService.setStatus(uri, CacheState.NONE);
                }
                changesMade = true;
              }
            }
          }
        } else {
          // currentPlaylist is true only when the service is on this very playlist; otherwise
          // playingItem is the empty item, and the currentPlaylist guards below keep any row from
          // being treated as the playing one.
          boolean currentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
          AudioItem playingItem = (currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
          boolean isCurrentTrack;
          int count = owner.playlist.size();
          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = owner.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            isCurrentTrack = item.isSameAs(playingItem);
            if (owner.audioCacheService.isReady(uri)) {
              CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
              if (cacheItem.marked) {
                boolean shouldBeCached = networkAvail && owner.cachedFileExists(cacheItem.fileName);
                if (!shouldBeCached) {
                  owner.audioCacheService.setMarked(uri, false);
                  changesMade = true;
                }
              } else if (cacheItem.state == CacheState.DOWNLOADED) {
                boolean shouldBeCached = networkAvail && owner.cachedFileExists(cacheItem.fileName);
                if (shouldBeCached) {
                  owner.audioCacheService.setMarked(uri, true);
                } else {
                  owner.audioCacheService.setStatus(uri, CacheState.NONE);
                }
                changesMade = true;
              }
              CacheState cacheState = cacheItem.state;
              // Queued rows start downloading when the isOnline flag is set, but only for
              // downloadable items that are not live streams.
              if (wifiOnly && cacheState == CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLive()) {
                  owner.audioCacheService.download(item.uri);
                }
              } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                  && (!currentPlaylist || !isCurrentTrack)) {
                owner.audioCacheService.setStatus(uri, CacheState.STOPPED);
                changesMade = true;
              }
            }
            // The current track's cache state is copied from the service: STREAMING or PLAYING
            // while playing, PAUSED while paused; a stopped service leaves it as it is. This runs
            // even when the row's cache record is not ready, and it overrides any status set above
            // for the same uri in this pass.
            if (currentPlaylist && isCurrentTrack) {
              if (owner.audioService.isPlaying()) {
                if (owner.audioService.isStreaming()) {
                  owner.audioCacheService.setStatus(uri, CacheState.STREAMING);
                } else {
                  owner.audioCacheService.setStatus(uri, CacheState.PLAYING);
                }
                changesMade = true;
              } else if (owner.audioService.isPaused()) {
                owner.audioCacheService.setStatus(uri, CacheState.PAUSED);
                changesMade = true;
              }
            }
          }
        }
      }

      return Boolean.valueOf(changesMade);
    }
  }

  /**
   * Receiver for the local broadcasts sent by the audio cache service. Nothing is done with them.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receiver for the local broadcasts sent by the SetRingtoneService.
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
   * Receiver for the local broadcasts sent by the playlist manager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // The PLAYLIST_LOADED and PLAYLIST_EXPANDED branches work the same way: take the manager's
      // current playlist, apply the repeat and shuffle modes, sync it with the service, rebind the
      // adapter, and re-point the service when it was playing the previous list.
      boolean currentPlaylist = false;

      String action = intent.getAction();
      if ("com.syrania.operamusicradio.Radio249836.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, because matches compares against the old
        // list; a service with no playlist yet also counts as current.
        if (audioService != null && (audioService.getPlaylist() == null || audioService
            .getPlaylist().matches(playlist))) {
          currentPlaylist = true;
        }
        // The repeat and shuffle modes come from this activity's defaults and replace whatever the
        // loaded playlist carried.
        RepeatMode repeatMode = getDefaultRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist newList = Radio249836_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Order matters: syncing first lets the new list take over the service's current index
          // and playback state before the adapter shows it and savePlaylist writes it back through
          // the manager.
          syncPlaylistWithService(playlist);
          refreshPlaylistAdapter();
          savePlaylist();
          if (currentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateFromService();

          // A playlist reloaded while playback is paused starts the blinking time text again.
          if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.syrania.operamusicradio.Radio249836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // When no saved copy could be loaded, the playlist is rebuilt from resources; that request
        // reports back as PLAYLIST_EXPANDED or ERROR.
        expandPlaylist();
      } else if ("com.syrania.operamusicradio.Radio249836.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        if (audioService != null && (audioService.getPlaylist() == null || audioService
            .getPlaylist().matches(playlist))) {
          currentPlaylist = true;
        }
        RepeatMode repeatMode = getDefaultRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist newList = Radio249836_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          // Unlike the loaded branch there is no savePlaylist here, because expandPlaylist already
          // asked the manager to save after expanding.
          refreshPlaylistAdapter();

          if (currentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The refresh spinner stops even when the manager returned no playlist.
        hideRefreshProgress();
      } else if ("com.syrania.operamusicradio.Radio249836.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // nothing to do once the playlist is saved
      } else if ("com.syrania.operamusicradio.Radio249836.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // The extra must hold a PlaylistStatus constant name; valueOf throws
          // IllegalArgumentException for any other text. Only ERROR_EXPANDING changes the UI, by
          // stopping the refresh spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            hideRefreshProgress();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Receiver for the local broadcasts sent by the audio service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service's playlist matches this screen's, so playback
      // started from another playlist does not move these controls.
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
        intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
        // PlaybackState.valueOf throws a NullPointerException if the STATE extra is missing and
        // IllegalArgumentException for an unknown name.
        switch (PlaybackState.valueOf(stateString)) {
        // Preparing shows the pause button, stops blinking and rewinds the seek bar and time text
        // to zero while the title takes the service's now-playing text.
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
        // On stop the title is cleared unless it already reads the no_track string, so that
        // message is kept.
        case Stopped:
          resetSeekBar();
          updatePlayPauseButtons(false);
          stopBlinking();
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;
        case Playing:
          updateFromService();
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
        // Rows are redrawn after each state change, so the playing or paused mark follows the
        // service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // The position extra is formatted with TimeFormatter for the time text; the seek bar is
      // moved only when it has been looked up (resetSeekBar does that).
      if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormatter.format(position));
        return;
      }
      if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
        // Empty now-playing text becomes the no_track string; non-empty text is replaced by an
        // empty title while the service is stopped, unless the title currently reads no_track.
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      // Because of the negated first test this branch runs only for ERROR broadcasts, which put
      // the error message in the title; TRACK_CHANGED passes through without effect.
      if (!"com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)
          && "com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  private static boolean enabled = true;

  /**
   * Shared by all instances; isParentReachable asks it whether the "material" parent can be
   * reached.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  private AudioService audioService;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * True between onServiceConnected and onStop's unbind; playTrack checks it to avoid binding a
   * second time.
   */
  private boolean serviceBound = false;

  /**
   * Set when bindService is requested so onStart does not issue another bind while one is
   * outstanding; onStop clears it along with serviceBound.
   */
  private boolean serviceBinding = false;

  /**
   * These flags gate both the context menu entries in onCreateItemContextMenu and their handlers
   * in onContextItemSelected; a handler does nothing when its flag is false.
   */
  private boolean ringtoneAllowed = false;

  private boolean notificationAllowed = false;
  private boolean shareAllowed = false;
  private boolean shareMenuVisible = false;
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it, such as the track
   * info display, run on the UI thread.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is used once,
   * when the service connects or the adapter is refreshed, and then reset to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Last text passed to setTrackTitle; it is kept in the instance state and compared with the
   * no_track string when deciding whether to clear the title.
   */
  private String statusText;

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the service; the later null checks allow get() to return
      // null, in which case nothing below is synced.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updateFromService();

      if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist newList = audioService.getPlaylist();
        // A service with no or an empty playlist gets this screen's list without autoplay; a
        // service already holding a matching list keeps its own instance, which the activity and
        // adapter then adopt, so index and state are shared.
        if (newList == null || newList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(newList)) {
          playlist = newList;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          RecyclerView view = recyclerView;
          PlaylistAdapter adapter = (PlaylistAdapter) view.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(newList);
          }
        }

        // Pending autoplay is used once the service is bound: an explicit track index wins over
        // the pending first-track flag, and both are then cleared.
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
    public final void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is dropped; the audioService reference stays until onDestroy clears
      // it.
      serviceBound = false;
    }
  };

  private AudioCacheService audioCacheService;

  private boolean cacheBound;

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      // The cache service is pointed at "audio_cache.dat", then mergeAndDelete is called with the
      // older per-screen file name.
      audioCacheService.setCurrentCache("audio_cache.dat");
      String legacyFileName = "Radio249836_cache.dat";
      audioCacheService.mergeAndDelete(legacyFileName);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      infoDialog = null;
    }
  };

  private ImageButton playButton;

  private ImageButton pauseButton;

  private ImageButton stopButton;

  private TextView titleView;

  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Blinks the elapsed-time text while paused: each tick shows or hides it and flips blinkVisible,
   * which starts false, so the first tick hides the text and the next shows it.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private SetRingtoneReceiver setRingtoneReceiver;

  protected RecyclerView recyclerView;

  private TextView timeCurrentView;

  private Playlist playlist;

  private PlaylistManagerReceiver playlistManagerReceiver;

  private CacheSyncTask syncTask;

  private boolean refreshSpinning;

  String trackInfoArtist;

  String trackInfoAlbum;

  /**
   * Reads the service position and shows it; a position of -1 shows "0:00". It posts itself again
   * 1000 ms later only while the service is playing, so the updates stop by themselves after a
   * pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            String timeString = TimeFormatter.format(currentPosition);
            setTimeText(timeString);
          } else {
            seekBar.setProgress(currentPosition);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            String timeString = TimeFormatter.format(currentPosition);
            setTimeText(timeString);
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  private SeekBar seekBar;

  String trackInfoDescription;

  private MenuItem refreshMenuItem;

  /**
   * Item whose track info is being fetched; it is parcelled into the instance state so that after
   * recreation onPrepareDialog can restart the fetch and onCreate loads the playlist with a max
   * age of 0 instead of one day.
   */
  AudioItem pendingTrackItem;

  /**
   * Whether the options menu keeps the refresh item; true for expandable playlists and kept in the
   * instance state.
   */
  private boolean needRefreshAction;

  /**
   * True while the track info dialog is up; cleared by its OK and cancel handlers and kept in the
   * instance state so the dialog fields and scroll are restored.
   */
  boolean showingTrackInfo;

  String trackInfoTitle;

  private CacheBindingTask infoDialog;

  private int toolbarSwatchColor;
  /**
   * Used as the id passed to StationNames.getName for fallback share text; -1 means unset, and
   * onCreate replaces it with StationNames.getDefaultId.
   */
  int accentColor = -1;
  private int toolbarColor = 0xDFFFFFFF;
  private int glassColor = 0xDFFFFFFF;

  TrackInfoTask trackInfoTask;

  /**
   * When an item's uri equals this value, isNewTrackInfoHtml is false and live items skip the
   * stream fetch. It is volatile so a value stored from another thread is seen by the UI thread.
   */
  volatile String lastBadTrackInfoHtml;
  private boolean autoPlayPending;
  private boolean retainingInstance;
  private PlayerType playerMode = PlayerType.STREAM;

  private Toast toast = null;

  private View trackInfoView;

  /**
   * Static helpers for the track info callback classes; each resets one field of the given
   * activity and returns the value it stored.
   */
  static void showTrackInfo(Radio249836 radio, AudioItem item, ListenerStats stats) {
    radio.showTrackInfo(item, stats);
  }

  static int resetTrackInfoScroll(Radio249836 radio) {
    radio.trackInfoScrollY = 0;
    return 0;
  }

  static AudioItem clearPendingItem(Radio249836 radio) {
    radio.pendingTrackItem = null;
    return null;
  }

  static TrackInfoTask clearPendingTask(Radio249836 radio) {
    radio.trackInfoTask = null;
    return null;
  }

  /**
   * One Toast is reused, so a rapid run of mode messages replaces the text on screen instead of
   * queueing separate toasts; null or empty messages are ignored.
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
   * Build a string describing the item being listened to: title, album, artist and year, plus the URL for items
   * whose URL should be shared.
   *
   * @param item
   *          the AudioItem representing the listening item
   * @return the formatted "listening to" text
   */
  private String buildListeningText(AudioItem item) {
    String formatted = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null && album.length() > 0 ? true : false);
        boolean hasArtist = (artist != null && artist.length() > 0 ? true : false);
        boolean hasYear = (year != null && year.length() > 0 ? true : false);

        // Example: title "Aida", album "Live", no artist, year "1998" gives "Aida (Live, 1998)";
        // with only an artist it becomes "Aida (Artist)". Items without album, artist or year keep
        // the bare title.
        if (hasAlbum || hasArtist || hasYear) {
          String details = title + " (";
          if (hasAlbum) {
            details += album;
            if (hasArtist) {
              details += ", " + artist;
            }
            if (hasYear) {
              details += ", " + year;
            }
          } else if (hasArtist) {
            details += artist;
            if (hasYear) {
              details += ", " + year;
            }
          } else if (hasYear) {
            details += year;
          }
          title = details + ")";
        }
        // Shareable items get a space and their uri appended after the title; an item with no
        // title falls back to its uri alone, and a null item yields an empty string before
        // formatting.
        formatted = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          formatted = item.uri;
        }
      }
    }

    final int format_string = R.string.listening_to;
    // Whatever was built, including an empty string, is wrapped in the listening_to format string.
    formatted = getString(format_string, formatted);
    return formatted;
  }

  /**
   * Continues a ringtone request once write settings are allowed: with storage permission already
   * granted it sets the sound at once; otherwise it shows a rationale dialog or asks directly, and
   * the answer arrives in onRequestPermissionsResult under the same request code 1, 2 or 3.
   */
  private void requestRingtonePermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = trackIndex;

    boolean granted = true;

    int permissionCheck = ContextCompat
        .checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      granted = false;
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          "android.permission.WRITE_EXTERNAL_STORAGE")) {
        String dialogMessage = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // showConfirmDialog attaches this listener to both buttons, so which tells OK, which
            // requests the permission, apart from cancel, which drops the pending request.
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Radio249836.this,
                  new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                  pendingRequestCode);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
              break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        };
        showConfirmDialog(dialogMessage, positiveListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }

    // The pending fields are cleared only on this path; on the asking path they survive until
    // onRequestPermissionsResult or a dialog cancel resets them.
    if (granted) {
      switch (requestCode) {
      case 1:
        setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        break;
      }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist, passing the age limit as
   * MAX_AGE_MILLISECS; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long ageMilliseconds) {
    Intent serviceIntent = new Intent("com.syrania.operamusicradio.Radio249836.PlaylistManager.action.LOAD", null,
        this, Radio249836_PlaylistManager.class);
    String fileName = "Radio249836_playlist.json";
    serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", fileName);
    serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
    startService(serviceIntent);
  }

  /**
   * Show the track info dialog for the given item.
   *
   * @param item
   *          The item associated with the track info
   * @param stats
   *          The stream statistics, or the empty statistics if there are none
   */
  private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
    // Clearing the pending item and task first means onSaveInstanceState no longer records a fetch
    // in progress.
    trackInfoTask = null;
    pendingTrackItem = null;

    Handler handler0 = handler;
    // Posting to the handler keeps the dialog switch on the UI thread even when this is called
    // from a fetch callback; the progress dialog is removed before the info dialog is filled and
    // shown.
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        removeDialog(DIALOG_PROGRESS);
        fillTrackInfo(item, stats);
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);

        // The analytics label records whether the item's uri differs from lastBadTrackInfoHtml.
        boolean valid7 = isNewTrackInfoHtml(item.uri);
        String label = (valid7 ? "Valid 7.html" : "Invalid 7.html");
        Analytics.logEvent("Radio", "Show Track Info", label);
      }
    };

    if (handler0 != null) {
      handler0.post(runnable);
    }
  }

  private void fillTrackInfo(AudioItem item, ListenerStats stats) {
    String shoutcast;
    // Compared by reference with the empty statistics object; with real statistics the title gains
    // the song title and the listener figures fill the statistics section.
    if (stats != null && stats != ListenerStats.empty()) {
      String sep = System.getProperty("line.separator");

      // Example: item title "Station X" and song title "Tune" give "Station X", a blank line, then
      // "Tune"; an empty song title leaves just "Station X".
      trackInfoTitle = stats.getSongTitle().length() > 0
          ? item.title + sep + sep + stats.getSongTitle() : item.title;

      shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online
          : R.string.metadata_status_offline)
          + sep
          + getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners),
              Integer.valueOf(stats.uniqueListeners))
          + sep
          + getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))
          + sep
          + getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))
          + sep
          + getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Artist, album and year are emptied so onPrepareDialog hides those sections; only title,
    // statistics and description can show.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Change the playlist shuffle mode.
   */
  private void setPlaylistMode(final ShuffleMode mode, final String message) {
    // The mode is applied to both the activity's and the service's playlist objects, which may
    // differ, then stored under PLAYLIST_MODE; commit writes synchronously.
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    Playlist p = (audioService != null ? audioService.getPlaylist() : null);
    if (p != null) {
      p.shuffleMode = mode;
    }

    SharedPreferences prefs = getPreferences3();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", mode.name());
        edit.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Set the playlist repeat mode.
   */
  private void setRepeatMode(final RepeatMode mode,
      final String message) {
    // The service receives the mode through setRepeatMode rather than a field write, then the
    // activity's playlist and the REPEAT_MODE preference are updated.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getPreferences3();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", mode.name());
        edit.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void showConfirmDialog(String dialogMessage,
      DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
    // The same click listener serves OK and cancel, so callers switch on the button id; dismissing
    // without a button goes to cancelListener.
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage(dialogMessage).setPositiveButton(android.R.string.ok, positiveListener)
        .setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener)
        .create();
    dialog.show();
  }

  private void updatePlayPauseButtons(boolean playing) {

    // Pause shows and play hides only when playing is requested and the service is on this
    // playlist; buttons are looked up lazily because onCreate may not have found them.
    boolean playingPlaylist = (playing && isPlayingPlaylist());

    if (playButton == null) {
      playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playingPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playingPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean cachedFileExists(String fileName) {
    // False when the cache service is unbound or the name is null or empty; otherwise it checks
    // that the service's path for the name exists on disk.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCachePath(fileName)).exists();
  }

  private boolean isNewTrackInfoHtml(String uriString) {
    // False for a null uri; true when the uri differs from the last one recorded as bad.
    boolean result = (uriString != null && !uriString.equals(lastBadTrackInfoHtml));
    return result;
  }

  /**
   * Saves the kind and row, asks the user, then opens the system write-settings screen for this
   * package; the result comes back in onActivityResult under ACTIVITY_REQUEST_CODE_WRITE_SETTINGS.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = trackIndex;

    String dialogMessage = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.syrania.operamusicradio"));
          startActivityForResult(intent, ACTIVITY_REQUEST_CODE_WRITE_SETTINGS);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
          break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    };
    showConfirmDialog(dialogMessage, positiveListener, cancelListener);
  }

  /**
   * Hands a newly loaded or expanded list to the service while keeping its place. If the service
   * still holds the activity's current playlist, the index carry-over is skipped; if it holds an
   * unrelated list, the method returns without replacing it.
   */
  private void syncPlaylistWithService(Playlist newList) {
    if (audioService != null && newList != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.matches(newList)) {
            return;
          }
          // The service's index is trusted only when it still points at the item being played;
          // otherwise the item is searched in the new list, first by item and then by uri.
          // Example: the service is at index 4, but the playing track is at index 2 of the new
          // list, so 2 becomes the current index.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newList.indexOf(currentItem);
              if (index == -1) {
                index = newList.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or one outside the new list leaves the new list's own current index
          // unchanged.
          if (newList.isValidIndex(index)) {
            newList.setCurrentIndex(index);
          }
        }
        newList.playbackState = audioService.getPlaybackState();
      }
      // A service with no playlist at all also receives the new list here.
      audioService.setPlaylist(newList);
      audioService.playerType = 3;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the settings screen with write access granted resumes the saved request at
    // the storage-permission step; without access the pending request is dropped.
    if (requestCode == ACTIVITY_REQUEST_CODE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
          requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
        }
      } else {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A tabIndicatorColor of -1 means take the text color of the toolbar theme, if one resolves;
   * glassColor becomes the theme's accent color, falling back to toolbarColor. The play, pause and
   * stop icons and the title and time texts are tinted with toolbarColor.
   */
  private void applyToolbarColors(int tabIndicatorColor) {
    if (tabIndicatorColor == -1) {
      int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        tabIndicatorColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeId));
        toolbarColor = tabIndicatorColor;
      }
    } else {
      toolbarColor = tabIndicatorColor;
    }
    glassColor = toolbarColor;
    int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      glassColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, themeId), toolbarColor);
    }
    int tintColor = toolbarColor;

    ImageView playImage = (ImageView) this.findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    playImage = (ImageView) this.findViewById(R.id.pause);
    if (playImage != null) {
      playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) this.findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
    textView = (TextView) this.findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
    playImage = (ImageView) this.findViewById(R.id.stop);
    if (playImage != null) {
      playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Validates before handing off to SetRingtoneService: external storage must be mounted, the row
   * must exist, the item must not be a live stream, and a phone ringtone needs a phone-capable
   * device. Each failure shows a long toast naming the sound kind or the error.
   */
  private void setRingtoneForItem(int index, int ringtoneType) {
    String externalStorageState = Environment.getExternalStorageState();
    if (!"mounted".equals(externalStorageState)) {
      String ringtoneName = getRingtoneTypeName(ringtoneType);
      String message = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
      Toast.makeText(Radio249836.this, message, Toast.LENGTH_LONG).show();
    } else {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (item.type.isLive()) {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(Radio249836.this, message, Toast.LENGTH_LONG).show();
          } else {
            // Notification and alarm sounds pass on any device; only TYPE_RINGTONE needs
            // telephony.
            if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              Intent serviceIntent;

              serviceIntent = new Intent(this, SetRingtoneService.class);
              serviceIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", item);
              serviceIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
              serviceIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE",
                  ringtoneType);
              startService(serviceIntent);
            } else {
              String message = getString(R.string.unable_to_set_ringtone_on_wifi);
              Toast.makeText(Radio249836.this, message, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          String message = getString(R.string.error_could_not_get_selected_item);
          Toast.makeText(Radio249836.this, message, Toast.LENGTH_LONG).show();
        }
      } else {
        String message = getString(R.string.error_no_playlist);
        Toast.makeText(Radio249836.this, message, Toast.LENGTH_LONG).show();
      }
    }
  }

  private void setTimeText(String timeString) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeString);
    }
  }

  /**
   * Moves the playlist cursor, hands the playlist to the service and sends its play action with
   * TRACK_INDEX. Nothing is sent when the adapter has no item at that index or the service is not
   * yet bound.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (listAdapter != null ? listAdapter.getItem(index)
        : null);
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent svcIntent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        svcIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", index);

        startService(svcIntent);
        // Dropping the cached title view makes the next updateFromService set the title again,
        // since it only does so when titleView is null.
        titleView = null;
        // Binds with the same intent when not bound; onServiceConnected then runs
        // updateFromService, and otherwise it is called right away.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(svcIntent, audioServiceConnection,
              Context.BIND_AUTO_CREATE);
        } else {
          updateFromService();
        }
      }
    }
  }

  private void setTrackTitle(String title) {
    // The text is kept in statusText even when the view is missing, so the instance state still
    // restores it.
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private String getRingtoneTypeName(int type) {
    int nameId;
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      nameId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      nameId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      nameId = R.string.alarm_sound;
      break;
    default:
      // Any value other than the three RingtoneManager types throws; the callers in this class
      // pass only those three.
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    String name = getString(nameId);
    return name;
  }

  private static String getEventName() {
    String eventName = "Radio".toLowerCase();
    eventName = eventName + "_event";
    return eventName;
  }

  private static RepeatMode getDefaultRepeatMode() {
    return RepeatMode.OFF;
  }

  /**
   * Seeds the manager with an empty playlist carrying this screen's folder, modes and id, then
   * asks it to expand from the track resource arrays and save to the JSON file afterwards. The
   * spinner starts, and the outcome arrives as PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    Intent serviceIntent = new Intent("com.syrania.operamusicradio.Radio249836.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio249836_PlaylistManager.class);

    PlaylistExpander expander = new PlaylistExpander(this);
    expander.folder = "Radio249836/radio_playlist_889780_740234_249836";
    expander.expandMode = ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    RepeatMode repeatMode = RepeatMode.OFF;
    expander.repeatMode = repeatMode;
    Class<?> callerClass = getClass();
    String callerId = callerClass.getName();
    // The activity class name becomes the playlist id, linking playlists built here to this
    // screen.
    expander.playlistId = callerId;
    Radio249836_PlaylistManager.setCurrentPlaylist(expander.build());

    serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio249836_track_files);
    serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio249836_track_titles);
    serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio249836_track_descriptions);
    serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio249836_track_types);

    String fileName = "Radio249836_playlist.json";
    serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", fileName);

    serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(serviceIntent);

    updateRefreshMenuItem();
  }

  /**
   * Refresh the UI for the adapter after attaching/detaching the playlist.
   */
  private void refreshPlaylistAdapter() {

    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio249836));
    } else {
      PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (listAdapter != null) {
        listAdapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int positionToOpen = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(positionToOpen);
      }
    }

    if (playlist == null || audioService == null) {
      return;
    }
    // Pending autoplay starts only when the service is stopped, or paused on another playlist, so
    // the current playback of this list is not interrupted; the pending values are cleared either
    // way.
    if (autoPlayTrack >= 0) {
      boolean currentPlaylist =
          playlist
              .matches(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
      autoPlayPending = false;
    } else if (autoPlayPending) {
      boolean currentPlaylist =
          playlist
              .matches(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
        playTrack(0);
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences getPreferences3() {
    return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
  }

  private ShuffleMode getShuffleMode() {
    ShuffleMode mode = ShuffleMode.SEQUENTIAL;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Records the first fully visible row (0 when none is, such as an empty list), the playlist's
   * playback state name and its current index in the activity's private preferences.
   */
  private void savePlaybackState() {
    if (layoutManager == null) {
      return;
    }

    int positionToOpen = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (positionToOpen == -1) {
      positionToOpen = 0;
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putInt("listIndex", positionToOpen);
        if (playlist != null) {
          String state = playlist.playbackState.name();
          edit.putString("playerState", state);
          int track = playlist.getCurrentIndex();
          edit.putInt("currentTrack", track);
        }
        edit.commit();
      }
    }
  }

  /**
   * The UI follows the service only while this returns true; false when either side is missing or
   * their playlists do not match.
   */
  private boolean isPlayingPlaylist() {
    boolean playingPlaylist = false;
    if (audioService != null && playlist != null) {
      playingPlaylist = playlist.matches(audioService.getPlaylist());
    }
    return playingPlaylist;
  }

  private void stopBlinking() {
    // Restores the time text after stopping, so a stop during the hidden blink phase does not
    // leave it invisible.
    if (blinker != null && timeCurrentView != null) {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * Check whether the app may write system settings, which is needed before changing the ringtone.
   *
   * @return true if we can write settings
   */
  private boolean canWriteSettings() {
    boolean result = true;
    // Below API 23 write-settings access is granted with the manifest permission, so the check is
    // only made on newer systems.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  private boolean isPhoneCapable() {
    TelephonyManager telephonyManager = (TelephonyManager) this
        .getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules a device out.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void updateRefreshMenuItem() {
    // If the menu item does not exist yet, refreshSpinning stays true and onCreateOptionsMenu
    // starts the spinner later; once the spinner view is set the flag is cleared.
    refreshSpinning = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      refreshSpinning = false;
    }
  }

  /**
   * Removes the spinner action view and clears the pending flag, so a later menu rebuild does not
   * restart it.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    refreshSpinning = false;
  }

  /**
   * Does nothing unless the service is bound and on this playlist. With a track loaded it sets the
   * title (only when titleView was reset), shows the position and, while playing, schedules
   * progressUpdater; without a track it shows "0:00".
   */
  private void updateFromService() {
    if (audioService == null || !isPlayingPlaylist()) {
      return;
    }

    if (audioService.hasTrack()) {
      if (titleView == null) {
        setTrackTitle(audioService.getNowPlayingText());
      }

      int currentPosition = audioService.getPosition();
      String timeString = (currentPosition == -1 ? "0:00" :
          TimeFormatter.format(currentPosition));
      setTimeText(timeString);

      boolean playing = audioService.isPlaying();
      if (playing && timeCurrentView != null) {
        timeCurrentView.postDelayed(progressUpdater, 1000L);
      }
    } else {
      setTimeText("0:00");
    }

    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Publishes the playlist to the manager's shared slot before starting the SAVE request for the
   * JSON file; the resulting PLAYLIST_SAVED broadcast needs no handling.
   */
  private void savePlaylist() {
    Intent serviceIntent = new Intent("com.syrania.operamusicradio.Radio249836.PlaylistManager.action.SAVE",
        null, this, Radio249836_PlaylistManager.class);
    String fileName = "Radio249836_playlist.json";
    serviceIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", fileName);

    Radio249836_PlaylistManager.setCurrentPlaylist(playlist);
    startService(serviceIntent);
  }

  @Override
  public final void onItemClick(final int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio249836");
  }

  /**
   * Each menu item's id is the row index and its group id picks the action: 6 track info, 1
   * ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry also needs a phone-capable
   * device.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int i) {
    if (playlist == null || !playlist.isValidIndex(i)) {
      return;
    }

    AudioItem trackItem = playlist.getItem(i);
    if (trackItem != null) {
      menu.setHeaderTitle(trackItem.title);
      int groupId = 6;
      int itemOrder = 0;
      int stringId = R.string.audio_context_menu_track_info;
      menu.add(groupId, i, itemOrder, stringId);
    } else {
      int stringId = R.string.audio_context_menu_title;
      menu.setHeaderTitle(stringId);
    }

    if (ringtoneAllowed && isPhoneCapable()) {
      int stringId = R.string.audio_context_menu_ringtone;
      menu.add(1, i, 0, stringId);
    }

    if (notificationAllowed) {
      int stringId = R.string.audio_context_menu_notification_sound;
      menu.add(2, i, 0, stringId);
    }

    if (alarmAllowed) {
      int stringId = R.string.audio_context_menu_alarm_sound;
      menu.add(3, i, 0, stringId);
    }

    if (shareAllowed) {
      int stringId = R.string.audio_context_menu_share;
      menu.add(4, i, 0, stringId);
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    String result = getString(R.string.Radio249836_activity_title);
    return result;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Play sends the service the playlist's current index (0 without a playlist). Previous and next
   * go through the service while it plays this list; otherwise they only move the local cursor and
   * redraw, or show an error when there is no playlist.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();

      switch (viewId) {
      case R.id.play: {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          int currentTrack = (playlist != null ? playlist.getCurrentIndex() : 0);
          serviceIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX",
              currentTrack);
          serviceIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
          startService(serviceIntent);

          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio249836");
        }
      }
        break;

      case R.id.pause: {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(serviceIntent);
        }
      }
        break;

      case R.id.stop: {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
        break;

      case R.id.prev: {
        if (isPlayingPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getPreviousAction(),
              null, this, audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          int toastLength = Toast.LENGTH_LONG;
          int toastResId = R.string.error_no_playlist;
          Toast.makeText(this, toastResId, toastLength).show();
        }
      }
        break;

      case R.id.next: {
        if (isPlayingPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          AdvanceReason advanceReason = AdvanceReason.MANUAL;
          playlist.advance(advanceReason);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          int toastLength = Toast.LENGTH_LONG;
          int toastResId = R.string.error_no_playlist;
          Toast.makeText(this, toastResId, toastLength).show();
        }
      }
        break;

      case R.id.indicator_shuffle: {
        ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getShuffleMode();
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE, reading the playlist's mode
        // or the default when there is none.
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
          String shuffle = getString(R.string.audio_shuffle_is_on);
          setPlaylistMode(ShuffleMode.SHUFFLE, shuffle);
        } else {
          String alt = getString(R.string.audio_shuffle_is_off);
          setPlaylistMode(ShuffleMode.SEQUENTIAL, alt);
        }
      }
        break;

      case R.id.indicator_repeat: {
        RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
        // each step.
        switch (repeatMode) {
        case OFF: {
          String repeatingSong = getString(R.string.repeating_current_song);
          setRepeatMode(RepeatMode.ONE_TRACK, repeatingSong);
        }
          break;

        case ONE_TRACK: {
          String repeatingAll = getString(R.string.repeating_all_songs);
          setRepeatMode(RepeatMode.ALL_TRACKS, repeatingAll);
        }
          break;

        case ALL_TRACKS: {
          String repeatOff = getString(R.string.repeat_is_off);
          setRepeatMode(RepeatMode.OFF, repeatOff);
        }
          break;

        default:
          break;
        }
      }
        break;

      default:
        break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id holds the row index set when the menu was built; -1 means the item is not a row
    // entry and goes to the superclass.
    int i = item.getItemId();
    if (i == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();

    switch (groupId) {
    case 6:
      // Track Info
      if (playlist != null) {
        AudioItem selectedItem = playlist.getItem(i);
        if (selectedItem != null) {
          selectedItem.type.isLive();
          // Opening the progress dialog triggers onPrepareDialog, which starts the fetch for this
          // pending item.
          pendingTrackItem = selectedItem;
          showDialog(DIALOG_PROGRESS);
        }
      }
      return true;

    case 4:
      // Share
      if (shareAllowed) {
        Intent shareIntent = null;
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(i);
          if (selectedItem != null) {
            String text0 = buildListeningText(selectedItem);
            // Without usable track text the share falls back to the station name from
            // StationNames.
            if (text0.length() == 0) {
              String stationName = StationNames.getName(this, accentColor);
              int format_string = R.string.listening_to;
              text0 = getString(format_string, stationName);
            }

            shareIntent = new Intent(Intent.ACTION_SEND);
            String type = "text/plain";
            shareIntent.setType(type);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text0);
          } else {
            int toastLength = Toast.LENGTH_LONG;
            int toastResId = R.string.error_could_not_get_selected_item;
            Toast.makeText(this, toastResId, toastLength).show();
          }
        } else {
          int toastLength = Toast.LENGTH_LONG;
          int toastResId = R.string.error_no_playlist;
          Toast.makeText(this, toastResId, toastLength).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      return true;

    case 1:
      // Ringtone
      if (ringtoneAllowed) {
        // With write-settings access the flow goes straight to the storage permission step;
        // otherwise the user is sent to the settings screen first and onActivityResult resumes the
        // request.
        if (canWriteSettings()) {
          requestRingtonePermission(1, i);
        } else {
          requestWriteSettingsPermission(1, i);
        }
      }
      return true;

    case 2:
      // Notification
      if (notificationAllowed) {
        if (canWriteSettings()) {
          requestRingtonePermission(2, i);
        } else {
          requestWriteSettingsPermission(2, i);
        }
      }
      return true;

    case 3:
      // Alarm
      if (alarmAllowed) {
        if (canWriteSettings()) {
          requestRingtonePermission(3, i);
        } else {
          requestWriteSettingsPermission(3, i);
        }
      }
      return true;

    // Download-then-play: a play intent for row i, carrying the playlist id, manager prefix, title
    // and a PendingIntent that reloads the playlist file, is wrapped in a PendingIntent and handed
    // to the cache service's download so playback can start when the file arrives. Each
    // PendingIntent gets its own IdGenerator request code so the two stay distinct.
    case 11:
      // Download, then play automatically
      if (playlist != null) {
        AudioItem selectedItem = playlist.getItem(i);
        // Missing, non-downloadable and live items are skipped, and the menu event still counts as
        // handled.
        if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLive()) {
          return true;
        }

        int requestCode = IdGenerator.next();
        Playlist p = playlist;
        String trackTitle = selectedItem.title;

        Intent playIntent =
          new Intent("com.syrania.operamusicradio.audio.action.PLAY", null,
              this, AudioService.class);
        playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", i);
        playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);

        if (p != null) {
          playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID",
              p.id);
        }
        playIntent.putExtra(
            "com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX",
            Radio249836_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
          playIntent.putExtra(
              "com.syrania.operamusicradio.extra.TITLE", trackTitle);
        }

        String filename = "Radio249836_playlist.json";
        Intent loadIntent = Radio249836_PlaylistManager.createLoadIntent(this,
            filename);
        PendingIntent playlistLoadIntent = PendingIntent.getService(
            this, IdGenerator.next(), loadIntent, 0);
        playIntent.putExtra(
            "com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT",
            playlistLoadIntent);
        PendingIntent playPendingIntent = PendingIntent.getService(
            this, requestCode, playIntent, 0);
        if (playPendingIntent != null) {
          if (audioCacheService != null) {
            audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
          } else {
            Intent downloadIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);

            downloadIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", selectedItem.uri);
            downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);

            downloadIntent.putExtra(
                "com.syrania.operamusicradio.extra.AUTOPLAY_INTENT",
                playPendingIntent);
            startService(downloadIntent);
          }
        } else {
          int toastLength = Toast.LENGTH_LONG;
          int toastResId = R.string.error_unable_to_start_audio_service;
          Toast.makeText(this, toastResId, toastLength).show();
          return true;
        }

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio249836");
      }
      return true;

    case 12:
      // Download
      if (playlist != null) {
        AudioItem selectedItem = playlist.getItem(i);
        if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLive()) {
          return true;
        }

        if (audioCacheService != null) {
          audioCacheService.download(selectedItem.uri);
        } else {
          // With no bound cache service the download is requested by intent instead, with AUTOPLAY
          // false.
          Intent downloadIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);

          downloadIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", selectedItem.uri);
          downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
      }
      return true;

    case 13:
      // Cancel Download
      if (playlist != null && audioCacheService != null) {
        AudioItem selectedItem = playlist.getItem(i);
        if (selectedItem != null) {
          audioCacheService.cancelDownload(selectedItem.uri);
        }
      }
      return true;

    case 14:
    case 15:
      // Play
      playTrack(i);

      getEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio249836");
      return true;

    case 16:
      // Pause
      if (audioService != null && playlist != null) {
        // Pause and stop act only when the row is the current track of the list the service is
        // playing; other rows are ignored.
        boolean currentPlaylistPauseOK =
            playlist
                .matches(audioService.getPlaylist())
                && playlist.isCurrentIndex(i);
        if (currentPlaylistPauseOK) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent serviceIntent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      return true;

    case 17:
      // Stop
      if (audioService != null && playlist != null) {
        boolean currentPlaylistStopOK =
            playlist
                .matches(audioService.getPlaylist())
                && playlist.isCurrentIndex(i);
        if (currentPlaylistStopOK) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent serviceIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      return true;

    case 18:
      // Reset the track and its cached progress
      if (audioService != null && playlist != null) {
        // Resetting sets the row's saved cache progress to 0; for the row being played the
        // service's playback is also reset. The rows are redrawn only when something changed.
        boolean updateList = false;
        boolean currentPlaylistTrack =
            playlist
                .matches(audioService.getPlaylist())
                && playlist.isCurrentIndex(i);
        if (currentPlaylistTrack) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          audioService.resetPlayback();

          if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUri(i), 0);
          }
          updateList = true;
        } else if (audioCacheService != null) {
          audioCacheService.setProgress2(playlist.getUri(i), 0);
          updateList = true;
        }
        if (updateList) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      return true;

    case 19:
      // Delete
      if (playlist != null) {
        AudioItem selectedItem = playlist.getItem(i);
        if (selectedItem != null) {
          if (audioCacheService != null) {
            audioCacheService.deleteCached(selectedItem.uri);
          } else {
            Intent deleteIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", selectedItem.uri);
            startService(deleteIntent);
          }
        }
      }
      return true;

    default:
      return super.onContextItemSelected(item);
    }
  }

  /**
   * Inflates the controls, wires the buttons, restores saved dialog and title state, then picks
   * the playlist source: a saved copy through the manager for expandable playlists, or a list
   * built directly from resources otherwise. When the manager is already busy, only the flags and
   * the spinner are restored.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio249836_activity_title);

    ViewStub composeStub = (ViewStub) findViewById(R.id.music_controls);
    if (composeStub != null) {
      composeStub.setLayoutResource(R.layout.radio_controls);
      composeStub.setInflatedId(View.NO_ID);
      // If the stub inflates to nothing it is hidden so it takes no space.
      View inflated = composeStub.inflate();
      if (inflated == null) {
        composeStub.setVisibility(View.GONE);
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

    // The layout must contain R.id.recycler; it is used here with no null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = StationNames.getDefaultId(this);
    }

    boolean showingReadingStats = false;
    if (savedInstanceState != null) {
      Bundle state = savedInstanceState;
      showingTrackInfo = state.getBoolean("ShowingTrackInfo");
      lastBadTrackInfoHtml = state.getString("LastBad7Html");
      pendingTrackItem = state.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        showingReadingStats = true;
      }
      trackInfoTitle = state.getString("TrackInfoTitle");
      trackInfoAlbum = state.getString("TrackInfoAlbum");
      trackInfoArtist = state.getString("TrackInfoArtist");
      trackInfoYear = state.getString("TrackInfoYear");
      trackInfoShoutcast = state.getString("TrackInfoShoutcast");
      trackInfoDescription = state.getString("TrackInfoDescription");
      trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
      statusText = state.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshSpinning = state.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = state.getBoolean("NeedRefreshAction");
      playlistExpandable = state.getBoolean("PlaylistIsExpandable");
    }

    Intent kickOffIntent = getIntent();
    if (kickOffIntent != null) {
      autoPlayTrack = kickOffIntent.getIntExtra("AutoPlayTrack", -1);
      kickOffIntent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    if (!Radio249836_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio249836_track_types,
          R.array.Radio249836_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        // A saved copy up to one day old (86400000 ms) is accepted normally; when a track info
        // dialog or fetch is being restored the age passed is 0 instead.
        long maxAge = 0;
        if (!showingTrackInfo) {
          if (!showingReadingStats) {
            maxAge = 86400000L;
          }
        }
        loadPlaylist(maxAge);
      } else {
        // Playlists that need no expansion are built synchronously from the four resource arrays
        // and shown right away, without any manager broadcast.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.folder = "Radio249836/radio_playlist_889780_740234_249836";

        expander = expander.withResources(this,
            R.array.Radio249836_track_files,
            R.array.Radio249836_track_titles,
            R.array.Radio249836_track_descriptions,
            R.array.Radio249836_track_types);
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;

        String callerName = getClass().getName();
        expander.playlistId = callerName;
        playlist = expander.build();

        refreshPlaylistAdapter();
      }
    } else {
      // While the manager is busy the flags are recomputed only on a fresh start; on recreation
      // the saved values are kept, and the spinner resumes if an expansion is under way.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable =
            Playlist.isExpandable(this,
                R.array.Radio249836_track_types, R.array.Radio249836_track_files);
      }

      if (Radio249836_PlaylistManager.isExpanding(this)) {
        updateRefreshMenuItem();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentLayout =
        (LinearLayout) this.findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentLayout);

    WindowManager windowManager =
        (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    applyToolbarColors(-1);
  }

  /**
   * The progress dialog's cancel stops the running info task and forgets the pending item; the
   * track info dialog is an inflated view, and its OK and cancel both clear showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result = null;
    if (id == DIALOG_PROGRESS) {
      ProgressDialog progress = new ProgressDialog(this);
      String message = getString(R.string.getting_track_info);
      progress.setMessage(message);
      progress.setIndeterminate(true);
      DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          // With no task running, cancelling only dismisses the dialog; the pending item is left
          // as it is.
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(DIALOG_PROGRESS);
          }
        }
      };

      progress.setOnCancelListener(onCancelListener);
      result = progress;
    } else if (id == DIALOG_TRACK_INFO) {
      LayoutInflater inflater = LayoutInflater.from(this);
      int resource = R.layout.audio_track_info;
      trackInfoView = inflater.inflate(resource, null);

      int title = R.string.track_info_dialog_title;
      result = new AlertDialog.Builder(this).setTitle(title).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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
    } else {
      result = super.onCreateDialog(id);
    }
    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    int musicActivityMenu = R.menu.radio_list_options_menu;
    inflater.inflate(musicActivityMenu, menu);

    // The share item is pinned to the action bar only when shareMenuVisible is set, and removed
    // otherwise.
    if (shareMenuVisible) {
      final int action = MenuItem.SHOW_AS_ACTION_ALWAYS;
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(action);
        if (item != null) {
          item.setShowAsAction(action);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists; a spinner requested before the menu
    // existed is started now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        updateRefreshMenuItem();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout contentLayout =
        (LinearLayout) this.findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentLayout);
  }

  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * Handled items set result to true; items left false, including the two shuffle entries, are
   * also passed to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
    // The go-to-current-track item only shows a no_current_track toast.
    case R.id.goto_current_track:
      int toastLength = Toast.LENGTH_LONG;
      int toastResId = R.string.no_current_track;
      Toast.makeText(this, toastResId, toastLength).show();
      result = true;
      break;

    case R.id.shuffle_mode_on:
      ShuffleMode onMode = ShuffleMode.SHUFFLE;
      String onMessage = null;
      setPlaylistMode(onMode, onMessage);
      break;

    case R.id.shuffle_mode_off:
      ShuffleMode offMode = ShuffleMode.SEQUENTIAL;
      String offMessage = null;
      setPlaylistMode(offMode, offMessage);
      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
        result = true;
        break;
      }
      result = false;
      break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        RepeatMode repeatMode = RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
        result = true;
        break;
      }
      result = false;
      break;

    case R.id.repeat_mode_off:
      if (playlist != null) {
        RepeatMode repeatMode = RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
        result = true;
        break;
      }
      result = false;
      break;

    case R.id.share:
      String textToShare = "";
      // With a loaded track the text is the now-playing text in the listening_to format, skipped
      // when it equals no_track, followed by the uri of a shareable item. Without one it is built
      // from the playlist's current item, and with nothing at all from the station name.
      if (audioService != null && audioService.hasTrack()) {
        String s = audioService.getNowPlayingText();
        if (s != null) {
          if (s.length() > 0) {
            String noTrackString = getString(R.string.no_track);
            if (!s.equals(noTrackString)) {
              int format_string = R.string.listening_to;
              textToShare = getString(format_string, s);
            }
          }
        }

        AudioItem item0 = audioService.getCurrentItem();
        if (item0 != null) {
          if (item0.isShareable()) {
            if (textToShare.length() > 0) {
              textToShare += " ";
            }
            textToShare += item0.uri;
          }
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        AudioItem item0 = playlist.getCurrentItem();
        textToShare = buildListeningText(item0);
      }

      String text0 = textToShare;
      if (text0.length() == 0) {
        String stationName = StationNames.getName(this, accentColor);
        int format_string = R.string.listening_to;
        text0 = getString(format_string, stationName);
      }

      Intent itemShare = new Intent(Intent.ACTION_SEND);
      String type = "text/plain";
      itemShare.setType(type);
      itemShare.putExtra(Intent.EXTRA_TEXT, text0);
      startActivity(itemShare);
      result = true;
      break;

    case R.id.stop:
      if (audioService != null) {
        Intent serviceIntent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
        startService(serviceIntent);
      }
      result = true;
      break;

    case R.id.refresh:
      // The visible row and state are saved before re-expanding, so the rebuilt list scrolls back
      // to the same place.
      savePlaybackState();
      expandPlaylist();

      getEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Refresh", "Radio249836");
      Analytics.logEvent("Radio", "Refresh", null);
      result = true;
      break;

    default:
      break;
    }

    if (!result) {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saving here keeps "listIndex" and the current track up to date whenever the screen leaves
    // the foreground.
    savePlaybackState();

    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Fills the track info view from the trackInfo fields; each optional section's heading, line
    // and text are hidden when its value is empty. The saved scroll offset is applied in a posted
    // runnable, after the view has laid out.
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText =
            (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          String title =
              (trackInfoTitle == null ||
                  trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title)
                  : trackInfoTitle);
          titleText.setText(title);
        }

        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        TextView labelText =
            (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (labelText != null) {
            labelText.setVisibility(View.GONE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (labelText != null) {
            labelText.setText(trackInfoArtist);
            labelText.setVisibility(View.VISIBLE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        labelText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (labelText != null) {
            labelText.setVisibility(View.GONE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (labelText != null) {
            labelText.setText(trackInfoAlbum);
            labelText.setVisibility(View.VISIBLE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        labelText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() == 0) {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (labelText != null) {
            labelText.setVisibility(View.GONE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (labelText != null) {
            labelText.setText(trackInfoYear);
            labelText.setVisibility(View.VISIBLE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        labelText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (labelText != null) {
            labelText.setVisibility(View.GONE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (labelText != null) {
            labelText.setText(trackInfoShoutcast);
            labelText.setVisibility(View.VISIBLE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        labelText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (labelText != null) {
            labelText.setVisibility(View.GONE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (labelText != null) {
            labelText.setText(trackInfoDescription);
            labelText.setVisibility(View.VISIBLE);

            final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    } else if (id == DIALOG_PROGRESS) {
      // Starts the info fetch for the pending item and stores the task so cancel and onDestroy can
      // stop it. Live items use StreamInfoTask unless their uri was recorded as bad, in which case
      // the info is shown with empty statistics.
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        if (item.type.isLive()) {
          String uriString = item.uri;
          if (isNewTrackInfoHtml(uriString)) {
            pendingTrackItem = item;
            StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoDownloadCallback(this, item));
            trackInfoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ListenerStats.empty());
          return;
        }

        pendingTrackItem = item;
        TrackInfoLoadedCallback trackInfoCallback = new TrackInfoLoadedCallback(this, item);

        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
          trackInfoTask = assetTask;
          try {
            String path = item.uri;
            String trackFolder = playlist.folder;
            // The asset path is the playlist folder plus the uri when the folder is set: folder
            // "music" and uri "a.mp3" give "music/a.mp3".
            String assetPath = trackFolder != null && !"".equals(trackFolder) ? trackFolder + "/" + path : path;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          } catch (IOException e) {
            e.printStackTrace();

            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
              handler.post(new ShowTrackInfoFallbackTask(this, item));
            }
            return;
          }
        }

        // Items that are neither live nor assets are fetched with RemoteInfoTask using their uri.
        RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoCallback);
        trackInfoTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }

      // With no pending item, ShowTrackInfoErrorTask is posted and the error is logged to
      // analytics.
      if (handler != null) {
        handler.post(new ShowTrackInfoErrorTask(this));
      }
      Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Codes 1 to 3 map to ringtone, notification and alarm; an empty grantResults array, as from
    // an interrupted request, sets nothing. The pending fields are cleared for any code.
    switch (requestCode) {
    case 1:
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
      }
      break;

    case 2:
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;

    case 3:
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are refreshed on return: re-expanded if the manager's last result
    // was EXPANDED, reloaded with a one-day age limit if it was SAVED.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio249836_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long ageMilliseconds = 86400000L;
        loadPlaylist(ageMilliseconds);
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
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending item is written only when a fetch is in progress; onCreate uses its presence to
    // restore the fetch.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadTrackInfoHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is showing; otherwise no
    // offset is written and onCreate restores 0.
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

    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The player type preference is read on every start.
    playerMode = PodcastPreferences.getPlayerType(this);

    // Binds with the START action unless a bind is already done or outstanding; connecting then
    // syncs playlists and handles autoplay.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      Intent audioIntent = new Intent("com.syrania.operamusicradio.audio.action.START", null,
          this, AudioService.class);
      audioIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);

      bindService(audioIntent, audioServiceConnection,
          Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when null, and onStop unregisters and nulls it,
    // so a start-stop cycle registers each one exactly once.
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
          "com.syrania.operamusicradio.Radio249836.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.syrania.operamusicradio.Radio249836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.syrania.operamusicradio.Radio249836.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.syrania.operamusicradio.Radio249836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.syrania.operamusicradio.Radio249836.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Before the service connects this returns at once; onServiceConnected repeats the update.
    updateFromService();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Expandable playlists are saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable && !Radio249836_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // The sync task is cancelled with interruption, so a running background pass stops between
    // rows.
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }

    if (serviceBound) {
      unbindService(audioServiceConnection);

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

    // Cached views are dropped so the next lookup finds the current ones; timeCurrentView is kept.
    titleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int tabIndicatorColor) {
    // A swatch of -1 leaves the controls' background as it is; the text and icon colors are
    // updated either way.
    if (swatchColor != -1) {
      toolbarSwatchColor = swatchColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyToolbarColors(tabIndicatorColor);
  }

  /**
   * Intentionally does nothing, so playback is not affected when the user leaves the activity.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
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
    boolean result = false;
    return result;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
}
