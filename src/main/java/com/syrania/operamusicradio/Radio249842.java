/*
 * Runs a screen that lists audio tracks, plays them through a bound AudioService and keeps the
 * list, the play/pause/stop buttons, the track title and the elapsed time in step with that
 * service. onStart binds the service and registers local-broadcast receivers for playback events,
 * ringtone results and playlist-manager results, and onStop undoes this, so most callbacks check
 * audioService for null first. The playlist comes from one of two sources: onCreate builds it
 * straight from resource arrays, or Radio249842_PlaylistManager loads or expands it and reports
 * back by broadcast. Whichever of the playlist and the service connection arrives second hands the
 * playlist to the service and runs any pending auto-play. Context-menu items send a track to
 * ringtone, notification or alarm setting behind a two-step permission flow, or to sharing, cache
 * downloads or a track-info dialog that a background task fills in.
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

public class Radio249842 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
  private static boolean enabled = true;
  /**
   * One instance shared by every instance of this activity; isParentReachable asks it whether the
   * parent screen can be reached under the "material" key.
   */
  private static AndromoActivity.ParentChecker sharedFallbackCallbacks = new AndromoActivity.ParentChecker();
  /**
   * Last usable swatch colour from onToolbarSwatchReady; it becomes the background of the
   * music-controls bar.
   */
  private int toolbarSwatchColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing. It is saved under
   * "StatusText", and the Stopped handling compares it with R.string.no_track to decide whether to
   * blank the title.
   */
  private String statusText;
  /**
   * Filled in when serviceConnection connects and cleared in onDestroy. Until then every playback
   * action in this class is skipped or falls back to local playlist changes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private Radio249842.TrackCacheSyncTask refreshTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it,
   * onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for new content.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo* strings are written by setTrackInfo and read by onPrepareDialog for dialog 2.
   * They go into the saved Bundle, so a recreated activity can show the same content again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched while progress dialog 3 is up. It is saved as
   * "GettingTrackInfo", and onCreate treats a restored value as an open track-info request.
   */
  AudioItem pendingItem;
  /**
   * Background lookup started by onPrepareDialog for dialog 3; it is cancelled when that progress
   * dialog is cancelled or the activity is destroyed.
   */
  TrackInfoTask pendingTask;
  /**
   * A stream uri that isNewTrackInfoHtml rejects, so a live item with this uri skips the network
   * lookup and shows empty listener stats. It is volatile so a write on one thread is seen on the
   * others, and it survives recreation as "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a playlist that the playlist manager must expand. It
   * decides whether onRestart reloads and whether onStop saves the playlist to JSON.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both the playlist and the service are available; it is consumed
   * by onServiceConnected or updatePlaylistAdapter.
   */
  private boolean autoPlayPending;
  /**
   * Set while the activity hands back a non-configuration instance, and cleared again in onPause.
   */
  private boolean configurationRetained;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The options-menu refresh item, or null before the menu exists or when the menu dropped it;
   * showRefreshAction swaps its view for a spinner.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
   * replay it; it survives recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be on screen. Its OK button and its cancel both clear it, and
   * onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects and by access$1300.
   */
  private CacheBindingTask pendingLoader;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means no station chosen yet; onCreate replaces it with the default from StationNames, and
   * the share fallbacks use the station name.
   */
  int stationId = -1;
  /**
   * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingPermissionAction (the
   * playlist index from the context-menu item id) carry a sound request through the permission
   * dialogs. Both fields are -1 when nothing is pending and are reset together after each outcome.
   */
  private int pendingRequestCode = -1;
  private int pendingPermissionAction = -1;
  /**
   * Refreshed from PodcastPreferences at each onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a new status message replaces the text of the one on screen
   * instead of stacking another toast.
   */
  private Toast statusToast = null;
  private int toolbarColor = -536870913;
  private int themedColor = -536870913;
  /**
   * serviceBound is set only once the connection is live. serviceBinding is set before
   * bindService, so onStart does not bind a second time while a bind is still in flight.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags gate both the matching context-menu entry in onCreateItemContextMenu and its
   * handler in onContextItemSelected.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotificationSound = false;
  private boolean canSetAlarmSound = false;
  private boolean canShare = false;
  private boolean showShareAction = false;
  /**
   * Blink phase: whether the next blink tick shows the elapsed-time view or hides it.
   */
  private boolean timeBlinkVisible = false;
  /**
   * Created during construction, so it posts to the thread that built the activity; dialog changes
   * go through it.
   */
  private final Handler handler = new Handler();
  /**
   * Screen rotation read once in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index taken from the "AutoPlayTrack" launch extra, with -1 meaning none. It is played at
   * most once, then reset by whichever of onServiceConnected or updatePlaylistAdapter finds both
   * the playlist and the service ready.
   */
  private int autoPlayTrack = -1;
  /**
   * Connects the activity to the playback service; a connection can finish before or after the
   * playlist has been built or loaded.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramBinder) {
      // The binder carries a reference to the service object, so the activity can call it directly
      // instead of only sending intents.
      audioService = (AudioService)((ServiceBinder)paramBinder).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      // A paused session of this same playlist is shown by blinking the elapsed time, as the
      // Paused broadcast does.
      if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
        startBlinking();
      // If the service already holds a non-empty playlist that matches ours, the activity adopts
      // the service's instance so the index and state agree, and the adapter is pointed at it. If
      // the service holds a non-matching non-empty playlist, it is left alone.
      if ((playlist != null) && (audioService != null))
      {
        Playlist localPlaylist1 = audioService.getPlaylist();
        if ((localPlaylist1 != null) && (localPlaylist1.size() != 0))
        {
          if (playlist.matches(localPlaylist1))
          {
            playlist = localPlaylist1;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter localPlaylistAdapter1 = (PlaylistAdapter)recyclerView.getAdapter();
            if (localPlaylistAdapter1 != null)
              localPlaylistAdapter1.setPlaylist(localPlaylist1);
          }
        }
        else
        {
          // The service has no playlist or an empty one, so the activity's playlist is handed over
          // without starting playback.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // An explicit track index wins over the generic auto-play request. Both are cleared, so
        // reconnecting after onStop does not start playback a second time.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      serviceBound = false;
    }
  };
  /**
   * Connection to the cache service: on connect it selects "audio_cache.dat" as the current cache
   * and hands the activity-specific "Radio249842_cache.dat" to mergeAndDelete.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramBinder) {
      audioCacheService = (AudioCacheService)((ServiceBinder)paramBinder).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.setCurrentCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio249842_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      cacheServiceBound = false;
      // A loader tied to the cache service is forgotten once that service goes away.
      pendingLoader = null;
    }
  };
  /**
   * Each blink tick applies the current phase to the elapsed-time view and then flips the phase,
   * so visible and invisible alternate. When the view is not found yet, the phase does not change.
   */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null)
      {
        if (timeBlinkVisible)
          timeCurrentView.setVisibility(View.VISIBLE);
        else
          timeCurrentView.setVisibility(View.INVISIBLE);
        timeBlinkVisible = (!timeBlinkVisible);
      }
    }
  });
  /**
   * Progress loop: it reads the service position, shows it, and posts itself again 1000 ms later
   * while the service is playing. Once playback stops the loop ends, so updatePlaybackUi has to
   * post it again when playback resumes.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int j = audioService.getPosition();
          // A position of -1 means the service has none to report, so the time reads "0:00".
          if (j != -1) {
            seekBar.setProgress(j);
            setTimeText(TimeFormatter.format(j));
          } else {
            seekBar.setProgress(j);
            setTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000L);
          return;
        }
        // No seek bar is inflated, so only the time text is updated and the loop is posted on the
        // time view instead.
        int i = audioService.getPosition();
        if (i != -1)
          setTimeText(TimeFormatter.format(i));
        else
          setTimeText("0:00");
        if (audioService.isPlaying())
          timeCurrentView.postDelayed(progressRunnable, 1000L);
      }
    }
  };

  // Accessors for other classes in this package.
  static CacheBindingTask access$1300(Radio249842 radio)
  {
    // Clears pendingLoader and returns the value just stored (null), so a caller can reset and
    // read it in one expression.
    radio.pendingLoader = null;
    return null;
  }

  static void access$2500(Radio249842 radio, AudioItem item, ListenerStats stats)
  {
    radio.setTrackInfo(item, stats);
  }

  static boolean access$2600()
  {
    return false;
  }

  /**
   * Lets package classes run the file-existence check that needs the bound cache service.
   */
  static boolean access$2700(Radio249842 radio, String path)
  {
    return radio.isCachedFileAvailable(path);
  }

  static String access$3000(int i)
  {
    return TimeFormatter.format(i);
  }

  /**
   * Static entry point for package classes; it forwards to the private showTrackInfo below, which
   * posts the dialog change through handler.
   */
  static void showTrackInfo(Radio249842 radio, AudioItem item, ListenerStats stats)
  {
    radio.showTrackInfo(item, stats);
  }

  static void access$3200(Radio249842 radio, Playlist playlist)
  {
    radio.syncServicePlaylist(playlist);
  }

  static boolean access$3400()
  {
    return true;
  }

  static boolean access$3800()
  {
    return true;
  }

  static boolean access$4200()
  {
    return false;
  }

  static int access$4400(Radio249842 radio)
  {
    // Cancels the pending request code and returns the new value -1.
    radio.pendingRequestCode = -1;
    return -1;
  }

  static Playlist.RepeatMode access$4500()
  {
    return Playlist.RepeatMode.OFF;
  }

  static int access$4800(Radio249842 radio)
  {
    radio.pendingPermissionAction = -1;
    return -1;
  }

  /**
   * Returns the value just stored, as the other field-reset accessors in this group do.
   */
  static int resetTrackInfoScroll(Radio249842 radio)
  {
    radio.trackInfoScrollY = 0;
    return 0;
  }

  static AudioItem clearPendingItem(Radio249842 radio)
  {
    radio.pendingItem = null;
    return null;
  }

  static TrackInfoTask clearPendingTask(Radio249842 radio)
  {
    radio.pendingTask = null;
    return null;
  }

  static void access$6100(Radio249842 radio)
  {
    radio.stopBlinking();
  }

  static void access$6300(Radio249842 radio)
  {
    radio.resetProgress();
  }

  static void access$6600(Radio249842 radio)
  {
    radio.startBlinking();
  }

  /**
   * Drops the pending explicit auto-play index; autoPlayPending is cleared separately by
   * clearAutoPlayPending.
   */
  static int access$7300(Radio249842 radio)
  {
    radio.autoPlayTrack = -1;
    return -1;
  }

  static boolean clearAutoPlayPending(Radio249842 radio)
  {
    radio.autoPlayPending = false;
    return false;
  }

  /**
   * Builds the "listening to" text. A non-empty title gets its non-empty artist, album and year in
   * brackets, joined by ", ". With title "Song", artist "Band", no album and year "1999" the
   * result is "Song (Band, 1999)"; with only a year it is "Song (1999)". Shareable items get the
   * uri appended after a space. An item without a title falls back to its bare uri, and a null
   * item yields the listening_to string with an empty argument.
   */
  private String getTrackDescription(AudioItem paramAudioItem)
  {
    String description = "";
    if (paramAudioItem != null)
    {
      String strTitle = paramAudioItem.title;
      if ((strTitle != null) && (strTitle.length() > 0))
      {
        String strArtist = paramAudioItem.artist;
        String strAlbum = paramAudioItem.album;
        String strYear = paramAudioItem.year;
        boolean hasArtist = (strArtist != null) && (strArtist.length() > 0);
        boolean hasAlbum = (strAlbum != null) && (strAlbum.length() > 0);
        boolean hasYear = (strYear != null) && (strYear.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          // The bracket is opened only when at least one detail exists, so a bare title never gets
          // an empty "()".
          String details = strTitle + " (";
          if (hasArtist)
          {
            details = details + strArtist;
            if (hasAlbum)
              details = details + ", " + strAlbum;
            if (hasYear)
              details = details + ", " + strYear;
          }
          else if (!hasAlbum)
          {
            if (hasYear)
              details = details + strYear;
          }
          else
          {
            details = details + strAlbum;
            if (hasYear)
              details = details + ", " + strYear;
          }
          strTitle = details + ")";
        }
        if (paramAudioItem.isShareable())
          description = (strTitle.length() > 0 ? strTitle + " " : strTitle) + paramAudioItem.uri;
        else
          description = strTitle;
      }
      else if ((paramAudioItem.uri != null) && (paramAudioItem.uri.length() > 0))
      {
        description = paramAudioItem.uri;
      }
    }
    return getString(R.string.listening_to, description);
  }

  /**
   * Last step before a sound is set: it needs WRITE_EXTERNAL_STORAGE. When already granted, it
   * dispatches at once, with request code 1/2/3 mapped to ringtone/notification/alarm, and clears
   * the pending pair. Otherwise it asks the system, and the answer arrives in
   * onRequestPermissionsResult under the same code, which does the same mapping.
   */
  private void requestRingtonePermission(int paramInt1, int paramInt2)
  {
    pendingRequestCode = paramInt1;
    pendingPermissionAction = paramInt2;
    // A return value other than 0 (PERMISSION_GRANTED) means the permission is missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // When the user has declined before, an explanation dialog goes first. Only its positive
      // button (-1) goes on to the system request; the negative button or a cancel drops the
      // pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramDialogInterface, int paramInt)
          {
            switch (paramInt)
            {
            case -1:
              ActivityCompat.requestPermissions(Radio249842.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              return;
            default:
              pendingRequestCode = -1;
              pendingPermissionAction = -1;
              return;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            pendingRequestCode = -1;
            pendingPermissionAction = -1;
          }
        });
        return;
      }
      // No explanation is needed, so the system prompt is shown directly with the code that
      // onRequestPermissionsResult switches on.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      return;
    }
    switch (paramInt1)
    {
    case 1:
      setRingtoneAction(paramInt2, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setRingtoneAction(paramInt2, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setRingtoneAction(paramInt2, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    // Reached only when the permission was already held, after the action ran.
    pendingRequestCode = -1;
    pendingPermissionAction = -1;
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist, giving a maximum age in
   * milliseconds. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
   * the latter makes PlaylistManagerReceiver expand the playlist from resources instead.
   */
  private void loadPlaylist(long paramLong)
  {
    Intent localIntent = new Intent("com.syrania.operamusicradio.Radio249842.PlaylistManager.action.LOAD", null, this, Radio249842_PlaylistManager.class);
    localIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249842_playlist.json");
    localIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  /**
   * Finishes a track-info lookup. The pending fields are cleared first, so a later save does not
   * reopen the progress dialog. The dialog swap is then posted through handler: progress dialog 3
   * is removed and dialog 2 is shown with fresh content, scrolled to the top.
   */
  private void showTrackInfo(final AudioItem paramAudioItem, final ListenerStats paramListenerStats)
  {
    pendingTask = null;
    pendingItem = null;
    if (handler != null)
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          setTrackInfo(paramAudioItem, paramListenerStats);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          // The analytics label records whether the item's uri counted as new for
          // isNewTrackInfoHtml.
          Analytics.logEvent("Radio", "Show Track Info", isNewTrackInfoHtml(paramAudioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
  }

  /**
   * Fills the fields dialog 2 displays. With real listener stats (anything other than the shared
   * empty instance, compared by identity), the title gains the stream's song title after a blank
   * line, and the stream section lists online status, current/unique, peak and maximum listeners
   * and bitrate, one per line.
   */
  private void setTrackInfo(AudioItem paramAudioItem, ListenerStats paramListenerStats)
  {
    String strHeader;
    // Identity comparison: only the very object returned by ListenerStats.empty() counts as no
    // stats.
    if ((paramListenerStats != null) && (paramListenerStats != ListenerStats.empty()))
    {
      String strCrLf = System.getProperty("line.separator");
      if (paramListenerStats.getSongTitle().length() > 0)
        trackInfoTitle = paramAudioItem.title + strCrLf + strCrLf + paramListenerStats.getSongTitle();
      else
        trackInfoTitle = paramAudioItem.title;
      strHeader = getString(paramListenerStats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + strCrLf
          + getString(R.string.metadata_current_listeners, Integer.valueOf(paramListenerStats.currentListeners), Integer.valueOf(paramListenerStats.uniqueListeners)) + strCrLf
          + getString(R.string.metadata_peak_listeners, Integer.valueOf(paramListenerStats.peakListeners)) + strCrLf
          + getString(R.string.metadata_max_listeners, Integer.valueOf(paramListenerStats.maxListeners)) + strCrLf
          + getString(R.string.metadata_bitrate, Integer.valueOf(paramListenerStats.bitrate));
    }
    else
    {
      trackInfoTitle = paramAudioItem.title;
      strHeader = "";
    }
    trackInfoShoutcast = strHeader;
    // Artist, album and year are blanked on this path, so onPrepareDialog hides those three
    // sections.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = paramAudioItem.description;
  }

  /**
   * Applies the mode to the activity's playlist and to the service's playlist, which can be
   * separate objects. It stores the mode's enum name under PLAYLIST_MODE and shows the message
   * only when it is non-empty; the options menu passes null for a silent change.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (playlist != null)
      playlist.shuffleMode = paramShuffleMode;
    Playlist localPlaylist;
    if (audioService != null)
      localPlaylist = audioService.getPlaylist();
    else
      localPlaylist = null;
    if (localPlaylist != null)
      localPlaylist.shuffleMode = paramShuffleMode;
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        // commit() writes synchronously, so the stored mode is on disk before the method returns.
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * Like setShuffleMode, but the service is updated through setRepeatMode rather than its playlist
   * field, and the name is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (audioService != null)
      audioService.setRepeatMode(paramRepeatMode);
    if (playlist != null)
      playlist.repeatMode = paramRepeatMode;
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * The same click listener serves both buttons, so listeners switch on which: -1 for the positive
   * button and -2 for the negative. Back or an outside touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    // The pause button shows only while playing a playlist that matches this activity's; in every
    // other case the play button shows.
    boolean showPause = paramBoolean && isPlayingCurrentPlaylist();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True only with a bound cache service, a non-empty name, and a file present at the path the
   * cache service maps that name to.
   */
  private boolean isCachedFileAvailable(String paramString)
  {
    return (audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(audioCacheService.getCachePath(paramString)).exists());
  }

  private boolean isNewTrackInfoHtml(String paramString)
  {
    // A null uri is never new; when lastBadHtml is null, any non-null uri counts as new.
    return (paramString != null) && (!paramString.equals(lastBadHtml));
  }

  /**
   * First step on API 23 and above, when the app cannot yet write system settings. After a
   * confirmation, it opens the system write-settings screen for this package with request code 50.
   * onActivityResult then checks again and goes on to the storage-permission step with the stored
   * code and index.
   */
  private void requestWriteSettingsPermission(int paramInt1, int paramInt2)
  {
    pendingRequestCode = paramInt1;
    pendingPermissionAction = paramInt2;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        switch (paramInt)
        {
        case -1:
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // Scoping the settings screen to this package lands the user on the app's own toggle.
          localIntent.setData(Uri.parse("package:com.syrania.operamusicradio"));
          startActivityForResult(localIntent, 50);
          return;
        default:
          pendingRequestCode = -1;
          pendingPermissionAction = -1;
          return;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramAnonymousDialogInterface)
      {
        pendingRequestCode = -1;
        pendingPermissionAction = -1;
      }
    });
  }

  // Hands the new playlist to the service, keeping the current track position where possible.
  private void syncServicePlaylist(Playlist localPlaylist1)
  {
    // Does nothing without a service or a new playlist. If the service has no playlist yet, the
    // new one is handed over as it is.
    if ((audioService != null) && (localPlaylist1 != null))
    {
      Playlist localPlaylist2 = audioService.getPlaylist();
      if (localPlaylist2 != null)
      {
        Playlist.prepare();
        // When the service still holds something equal to the activity's previous playlist, the
        // index search is skipped and only the playback state is copied.
        if (!localPlaylist2.isEqualTo((Object)playlist))
        {
          // The service is playing some other playlist, so it keeps that one and the new list is
          // not handed over.
          if (!localPlaylist2.matches(localPlaylist1))
            return;
          int newIndex = localPlaylist2.getCurrentIndex();
          // The service's own index is kept while its item is still the service's current item.
          // Otherwise the current item is searched for in the new list, first as an item and then
          // by uri. For example, index -1 and a current item found at position 2 of the new list
          // gives index 2.
          if ((newIndex == -1) || (!AudioItem.areSame(localPlaylist2.getItem(newIndex), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              newIndex = localPlaylist1.indexOf(currentItem);
              if (newIndex == -1)
                newIndex = localPlaylist1.indexOfUri(currentItem.uri);
            }
            else
            {
              newIndex = -1;
            }
          }
          // The index is applied only when it falls inside the new list, so -1 or a stale index
          // leaves the list's own index unchanged.
          if (localPlaylist1.isValidIndex(newIndex))
            localPlaylist1.setCurrentIndex(newIndex);
        }
        // Copies the service's playing/paused/stopped state so the new list's rows render like the
        // live session.
        localPlaylist1.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(localPlaylist1);
      audioService.playerType = 3;
    }
  }

  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      // Created lazily with empty text; the real message is set just before show.
      if (statusToast == null)
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (statusToast != null)
      {
        statusToast.setText(paramString);
        statusToast.show();
      }
    }
  }

  private void applyToolbarColors(int paramInt)
  {
    // -1 means no colour was supplied, so the text colour of the toolbar_theme attribute is used.
    // If that attribute is missing, toolbarColor keeps its previous value.
    if (paramInt == -1)
    {
      int i = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (i != 0)
      {
        paramInt = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, i));
        this.toolbarColor = paramInt;
      }
    }
    else
    {
      this.toolbarColor = paramInt;
    }
    // themedColor falls back to the plain toolbar colour and becomes the theme's accent colour
    // only when toolbar_theme resolves.
    this.themedColor = this.toolbarColor;
    int j = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (j != 0)
      this.themedColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, j), this.toolbarColor);
    // SRC_IN tints the whole button icon with the colour, whatever colour the icon had.
    ImageView localImageView1 = (ImageView)findViewById(R.id.play);
    if (localImageView1 != null)
      localImageView1.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView2 = (ImageView)findViewById(R.id.pause);
    if (localImageView2 != null)
      localImageView2.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    TextView localTextView1 = (TextView)findViewById(R.id.track_title);
    if (localTextView1 != null)
      localTextView1.setTextColor(this.toolbarColor);
    TextView localTextView2 = (TextView)findViewById(R.id.time_current);
    if (localTextView2 != null)
      localTextView2.setTextColor(this.toolbarColor);
    ImageView localImageView3 = (ImageView)findViewById(R.id.stop);
    if (localImageView3 != null)
      localImageView3.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Sets the track at index paramInt1 as the sound of type paramInt2 by starting
   * SetRingtoneService. It needs mounted external storage, a playlist, a valid non-live item and,
   * for type 1 (RingtoneManager.TYPE_RINGTONE), a phone radio. Each failed check shows a long
   * toast naming the reason.
   */
  private void setRingtoneAction(int paramInt1, int paramInt2)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem localAudioItem;
        if (playlist.isValidIndex(paramInt1))
          localAudioItem = playlist.getItem(paramInt1);
        else
          localAudioItem = null;
        if (localAudioItem != null)
        {
          // A live stream has no fixed file to install as a sound.
          if (localAudioItem.type.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(paramInt2)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!isPhoneCapable()) && (paramInt2 == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The service receives the item, the asset folder needed to locate it, and the
          // RingtoneManager type.
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", localAudioItem);
          localIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          localIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", paramInt2);
          startService(localIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(paramInt2)), Toast.LENGTH_LONG).show();
  }

  private void setTimeText(String paramString)
  {
    if (timeCurrentView == null)
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    if (timeCurrentView != null)
      timeCurrentView.setText(paramString);
  }

  /**
   * Makes paramInt current and starts it. The item comes from the adapter, so recyclerView must
   * already exist. Without an item or a service, only the playlist index moves.
   */
  private void playTrack(int paramInt)
  {
    if (playlist != null)
      playlist.setCurrentIndex(paramInt);
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem localAudioItem = localPlaylistAdapter != null ? localPlaylistAdapter.getItem(paramInt) : null;
    if ((localAudioItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      // The track index rides on the service's play action, so the service starts that index
      // rather than whatever was current.
      Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      localIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // Clearing the cached view makes the next updatePlaybackUi look the title view up again and
      // write the new now-playing text, because that method sets the title only when this cache is
      // null.
      trackTitleView = null;
      if (!serviceBound)
      {
        serviceBinding = true;
        // Flag 1 is Context.BIND_AUTO_CREATE. Binding with the same intent also connects the UI
        // when playback starts before onStart's bind has finished.
        bindService(localIntent, serviceConnection, 1);
        return;
      }
      updatePlaybackUi();
    }
  }

  private void setTrackTitle(String paramString)
  {
    // The text is kept even when no view exists yet, so it is still saved and compared later.
    statusText = paramString;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(paramString);
  }

  /**
   * Maps a RingtoneManager type to its display name, used in toast messages; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int paramInt)
  {
    int i;
    switch (paramInt)
    {
    case RingtoneManager.TYPE_ALARM:
      i = R.string.alarm_sound;
      break;
    case RingtoneManager.TYPE_RINGTONE:
      i = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      i = R.string.notification_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + paramInt);
    }
    return getString(i);
  }

  private static String getEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Rebuilds the playlist from the four resource arrays. A configured expander is published
   * through the manager's shared slot before the EXPAND request starts, and the manager saves the
   * result to JSON afterwards. The outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and
   * both hide the spinner shown here.
   */
  private void refreshPlaylist()
  {
    Intent intent = new Intent("com.syrania.operamusicradio.Radio249842.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249842_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.folder = "Radio249842/radio_playlist_889780_740234_249842";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.playlistId = getClass().getName();
    // Publishing must come before startService, since the manager reads this shared playlist when
    // the request arrives.
    Radio249842_PlaylistManager.setSharedPlaylist(builder.build());
    intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249842_track_files);
    intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249842_track_titles);
    intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249842_track_descriptions);
    intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249842_track_types);
    intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249842_playlist.json");
    intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Creates the list adapter on the first call and otherwise points the existing adapter at the
   * current playlist. It then restores the scroll position saved under "listIndex" and settles any
   * pending auto-play.
   */
  private void updatePlaylistAdapter()
  {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249842));
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (localPlaylistAdapter != null)
        localPlaylistAdapter.setPlaylist(playlist);
    }
    SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(i);
    }
    // Auto-play starts only when the service is stopped, or paused on a different playlist, so it
    // never interrupts active playback or a paused session of this list. Either way the request is
    // used up.
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else
      {
        // Nothing was requested, so the pending flag is left as it is.
        if (!autoPlayPending)
          return;
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
          playTrack(0);
      }
      autoPlayPending = false;
    }
  }

  /**
   * A named preferences file, separate from the per-activity file that getPreferences returns; the
   * shuffle and repeat modes are stored here.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getPlaylistOrder()
  {
    Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
    if (order == null)
    {
      if (playlist != null)
        return playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      order = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return order;
  }

  /**
   * Stores the first fully visible row (0 when none is, since the call returns -1), plus the
   * playlist's playback state name and current index, in the per-activity preferences.
   * updatePlaylistAdapter reads "listIndex" back.
   */
  private void savePlaylistState()
  {
    if (layoutManager != null)
    {
      int i = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1)
        i = 0;
      SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (playlist != null)
          {
            localEditor.putString("playerState", playlist.playbackState.name());
            localEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  /**
   * Only compares playlists: a stopped or paused service whose playlist matches still counts.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
  }

  private void stopBlinking()
  {
    if ((blinkController != null) && (timeCurrentView != null))
    {
      blinkController.stop();
      // Forces the time view visible, so stopping in the middle of a blink never leaves it hidden.
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private boolean canWriteSettings()
  {
    // From API 23, writing system settings needs the user's explicit grant; on earlier releases it
    // is granted at install.
    if (Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    return true;
  }

  private boolean isPhoneCapable()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE counts as having no
    // phone.
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Replaces the refresh item with a progress view. If the menu does not exist yet, the request is
   * remembered and onCreateOptionsMenu shows the spinner.
   */
  private void showRefreshAction()
  {
    boolean startWhenReady;
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startWhenReady = false;
    }
    else
    {
      startWhenReady = true;
    }
    startProgressWhenReady = startWhenReady;
  }

  private void resetProgress()
  {
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setTimeText("0:00");
  }

  private void hideRefreshAction()
  {
    // A null action view puts the plain refresh icon back.
    if (refreshMenuItem != null)
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    startProgressWhenReady = false;
  }

  /**
   * Refreshes title, time and buttons only when the service's playlist is ours. The title is
   * written only when the title view is not cached yet, and the progress loop is restarted while
   * playing.
   */
  private void updatePlaybackUi()
  {
    if ((audioService != null) && (isPlayingCurrentPlaylist()))
    {
      if (audioService.hasTrack())
      {
        if (trackTitleView == null)
          setTrackTitle(audioService.getNowPlayingText());
        int i = audioService.getPosition();
        setTimeText(i != -1 ? TimeFormatter.format(i) : "0:00");
        if ((audioService.isPlaying()) && (timeCurrentView != null))
          timeCurrentView.postDelayed(progressRunnable, 1000L);
      }
      else
      {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Publishes the activity's playlist through the manager's shared slot before the SAVE request,
   * so the manager writes this exact list to the JSON file.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.syrania.operamusicradio.Radio249842.PlaylistManager.action.SAVE", null, this, Radio249842_PlaylistManager.class);
    localIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249842_playlist.json");
    Radio249842_PlaylistManager.setSharedPlaylist(playlist);
    startService(localIntent);
  }

  private void startBlinking()
  {
    if (blinkController != null)
      blinkController.start();
  }

  /**
   * Negative positions, such as a row with no adapter position, are ignored.
   */
  @Override
  public final void onItemClick(int paramInt)
  {
    if (paramInt < 0)
      return;
    playTrack(paramInt);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio249842");
  }

  /**
   * Each menu group id encodes the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
   * share. The item id carries the playlist index, which onContextItemSelected reads back.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((playlist != null) && (playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // A ringtone needs a phone, so this entry is also hidden on devices without telephony.
      if ((canSetRingtone) && (isPhoneCapable()))
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      if (canSetNotificationSound)
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      if (canSetAlarmSound)
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      if (canShare)
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio249842_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Decided by the shared checker using the "material" key.
   */
  @Override
  protected boolean isParentReachable()
  {
    return sharedFallbackCallbacks.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 comes from requestWriteSettingsPermission. If settings can now be written and
   * a request is still pending, the flow goes on to the storage-permission step; otherwise the
   * pending pair is dropped. Every result still reaches super.
   */
  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    if (paramInt1 == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingPermissionAction != -1))
          requestRingtonePermission(pendingRequestCode, pendingPermissionAction);
      }
      else
      {
        pendingRequestCode = -1;
        pendingPermissionAction = -1;
      }
    }
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the player bar. Play restarts the playlist's current index, or 0 with no playlist.
   * Pause and stop forward to the service. Prev/next let the service move when it plays our list,
   * and otherwise only move the local index and redraw rows. The shuffle and repeat indicators
   * toggle and cycle modes.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView == null)
      return;
    int id = paramView.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        i.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", trackIndex);
        i.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
        startService(i);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio249842");
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.prev)
    {
      // When the service is not on this list, previous only changes the highlighted row and does
      // not start playback.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // With no playlist, the fallback order decides which way the toggle goes.
      if ((playlist != null ? playlist.shuffleMode : getPlaylistOrder()) == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting from OFF
      // when there is no playlist.
      Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode)
      {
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

  /**
   * Routes context-menu picks by group. The item id is the playlist index, and -1 goes to super.
   * Group 6 opens the track-info progress dialog; groups 1 to 4 start the sound-permission flow or
   * sharing; groups 11 to 19 handle cache downloads, playback and deletion. Every path that does
   * not reach super returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    if (i != -1)
    {
      int groupId = paramMenuItem.getGroupId();
      // Group 6 is the track-info entry and is handled in the else branch below.
      if (groupId != 6)
      {
        Intent localIntent2 = null;
        menuGroups:
        switch (groupId)
        {
        case 1:
          // Each sound type needs write-settings access before the storage-permission step, so the
          // order of the two requests is fixed.
          if (canSetRingtone)
          {
            if (canWriteSettings())
            {
              requestRingtonePermission(1, i);
              return true;
            }
            requestWriteSettingsPermission(1, i);
            return true;
          }
          break;
        case 2:
          if (canSetNotificationSound)
          {
            if (canWriteSettings())
            {
              requestRingtonePermission(2, i);
              return true;
            }
            requestWriteSettingsPermission(2, i);
            return true;
          }
          break;
        case 3:
          if (canSetAlarmSound)
          {
            if (canWriteSettings())
            {
              requestRingtonePermission(3, i);
              return true;
            }
            requestWriteSettingsPermission(3, i);
            return true;
          }
          break;
        case 4:
          if (canShare)
          {
            if (playlist != null)
            {
              AudioItem shareItem = playlist.getItem(i);
              if (shareItem != null)
              {
                // The share text falls back to the station name only when the description comes
                // back empty.
                String status = getTrackDescription(shareItem);
                if (status.length() == 0)
                  status = getString(R.string.listening_to, StationNames.getName(this, stationId));
                localIntent2 = new Intent("android.intent.action.SEND");
                localIntent2.setType("text/plain");
                localIntent2.putExtra("android.intent.extra.TEXT", status);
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
            if (localIntent2 != null)
            {
              startActivity(localIntent2);
              return true;
            }
          }
          break;
        default:
          // Groups 11 to 19 share this inner switch. A labelled break jumps straight to the final
          // return; a plain break falls to the analytics lines and then returns.
          switch (groupId)
          {
          // Group 11 downloads the track and then plays it: the play intent for this index is
          // wrapped in a PendingIntent for the cache service to fire when the download finishes.
          case 11:
            if (playlist != null)
            {
              AudioItem trackInfoItem = playlist.getItem(i);
              if ((trackInfoItem != null) && (trackInfoItem.isDownloadable()) && (!trackInfoItem.type.isLive()))
              {
                // Each PendingIntent gets its own IdGenerator request code, because PendingIntents
                // differing only in extras would otherwise be matched and reused.
                int requestCode = IdGenerator.next();
                Playlist localPlaylist = playlist;
                String title = trackInfoItem.title;
                Intent localIntent3 = new Intent("com.syrania.operamusicradio.audio.action.PLAY", null, this, AudioService.class);
                localIntent3.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", i);
                localIntent3.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                if (localPlaylist != null)
                  localIntent3.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", localPlaylist.id);
                localIntent3.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio249842_PlaylistManager.getActionPrefix());
                if ((title != null) && (!title.isEmpty()))
                  localIntent3.putExtra("com.syrania.operamusicradio.extra.TITLE", title);
                Intent loadIntent = Radio249842_PlaylistManager.createLoadIntent(this, "Radio249842_playlist.json");
                // Also carries a PendingIntent that reloads the saved JSON playlist.
                localIntent3.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent playAfterDownload = PendingIntent.getService(this, requestCode, localIntent3, 0);
                if (playAfterDownload != null)
                {
                  // With the cache service bound, the download is started by a direct call;
                  // otherwise it is started by a DOWNLOAD intent carrying the same autoplay
                  // PendingIntent.
                  if (audioCacheService != null)
                  {
                    audioCacheService.startDownload(trackInfoItem.uri, false, true, playAfterDownload);
                    break;
                  }
                  Intent downloadIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", trackInfoItem.uri);
                  downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", playAfterDownload);
                  startService(downloadIntent);
                  break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            break menuGroups;
          case 12:
            if (playlist != null)
            {
              AudioItem downloadItem = playlist.getItem(i);
              // Group 12 downloads without playing; live streams and items that cannot be
              // downloaded are skipped.
              if ((downloadItem != null) && (downloadItem.isDownloadable()) && (!downloadItem.type.isLive()))
              {
                if (audioCacheService != null)
                {
                  audioCacheService.download(downloadItem.uri);
                  return true;
                }
                Intent localIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                localIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", downloadItem.uri);
                localIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                startService(localIntent);
                return true;
              }
            }
            break menuGroups;
          case 13:
            // Cancelling needs the bound cache service; there is no intent fallback.
            if ((playlist != null) && (audioCacheService != null))
            {
              AudioItem cancelItem = playlist.getItem(i);
              if (cancelItem != null)
              {
                audioCacheService.cancelDownload(cancelItem.uri);
                return true;
              }
            }
            break menuGroups;
          // Groups 14 and 15 both play the chosen index and count as a Play event.
          case 14:
          case 15:
            playTrack(i);
            break;
          case 16:
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing.
            if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
            {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(pauseIntent);
              return true;
            }
            break menuGroups;
          case 17:
            if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
            {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
              return true;
            }
            break menuGroups;
          // Group 18 resets the track's stored position to 0. For the live current track the
          // service's playback is also reset, and the list redraws only when something changed.
          case 18:
            if ((audioService != null) && (playlist != null))
            {
              boolean changed = false;
              if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
              {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.resetPlayback();
                if (audioCacheService != null)
                  audioCacheService.setProgress2(playlist.getUri(i), 0);
                changed = true;
              }
              else if (audioCacheService != null)
              {
                audioCacheService.setProgress2(playlist.getUri(i), 0);
                changed = true;
              }
              if (changed)
              {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break menuGroups;
          // Group 19 deletes the cached copy, directly or through a DELETE intent.
          case 19:
            if (playlist != null)
            {
              AudioItem removeItem = playlist.getItem(i);
              if (removeItem != null)
              {
                if (audioCacheService != null)
                {
                  audioCacheService.deleteCached(removeItem.uri);
                  return true;
                }
                Intent deleteIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", removeItem.uri);
                startService(deleteIntent);
                return true;
              }
            }
            break menuGroups;
          default:
            return super.onContextItemSelected(paramMenuItem);
          }
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio249842");
          return true;
        }
      }
      else if (playlist != null)
      {
        AudioItem trackInfoItem = playlist.getItem(i);
        if (trackInfoItem != null)
        {
          trackInfoItem.type.isLive();
          // pendingItem must be set before showDialog, because onPrepareDialog for dialog 3 reads
          // it to start the lookup.
          pendingItem = trackInfoItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(paramMenuItem);
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio249842_activity_title);
    // The player controls live in a stub that is filled with radio_controls; if inflation yields
    // nothing, the stub is hidden.
    ViewStub vsPlayerControls = (ViewStub)findViewById(R.id.music_controls);
    if (vsPlayerControls != null)
    {
      vsPlayerControls.setLayoutResource(R.layout.radio_controls);
      // NO_ID lets the inflated root keep the id from its own layout instead of taking one from
      // the stub.
      vsPlayerControls.setInflatedId(View.NO_ID);
      if (vsPlayerControls.inflate() == null)
        vsPlayerControls.setVisibility(View.GONE);
    }
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    if (stopButton == null)
      stopButton = (ImageButton)findViewById(R.id.stop);
    if (stopButton != null)
      stopButton.setOnClickListener(this);
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (stationId == -1)
      stationId = StationNames.getDefaultId(this);
    boolean trackInfoOpen;
    // On recreation, the track-info state, status text and refresh-spinner flags come back from
    // the keys written in onSaveInstanceState.
    if (paramBundle != null)
    {
      trackInfoOpen = paramBundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoOpen;
      lastBadHtml = paramBundle.getString("LastBad7Html");
      // A restored in-flight lookup counts as an open track-info request, so the playlist load
      // below uses max age 0.
      pendingItem = (AudioItem)paramBundle.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        trackInfoOpen = true;
      trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      trackInfoYear = paramBundle.getString("TrackInfoYear");
      trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      statusText = paramBundle.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoOpen = false;
    }
    Intent startIntent = getIntent();
    if (startIntent != null)
    {
      autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // When the manager is idle, the playlist is either loaded from JSON (expandable) or built
    // synchronously from the resource arrays. When the manager is busy, its result is left to
    // arrive by broadcast once onStart has registered the receiver.
    if (!Radio249842_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio249842_track_types, R.array.Radio249842_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // 86400000 ms is one day; while track info is showing or being restored, 0 is passed
        // instead.
        loadPlaylist((!showingTrackInfo) && (!trackInfoOpen) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio249842/radio_playlist_889780_740234_249842";
        Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Radio249842_track_files, R.array.Radio249842_track_titles, R.array.Radio249842_track_descriptions, R.array.Radio249842_track_types);
        tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracksBuilder.shuffleMode = getPlaylistOrder();
        tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
        tracksBuilder.playlistId = getClass().getName();
        playlist = tracksBuilder.build();
        updatePlaylistAdapter();
      }
    }
    else
    {
      // A fresh start during a manager operation still needs to know whether the playlist is
      // expandable, to decide whether to offer refresh.
      if (paramBundle == null)
        needRefreshAction = (playlistExpandable = Playlist.isExpandable(this, R.array.Radio249842_track_types, R.array.Radio249842_track_files));
      if (Radio249842_PlaylistManager.isExpanding(this))
        showRefreshAction();
    }
    // Hardware volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();
    // Starts with the theme colours; onToolbarSwatchReady recolours the controls later.
    applyToolbarColors(-1);
  }

  /**
   * Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog. The activity
   * creates each once and keeps it until removeDialog, while onPrepareDialog runs before every
   * showing. The inflated view of dialog 2 is kept in trackInfoView for filling and scroll saving.
   */
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    switch (paramInt)
    {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          // Cancelling the progress dialog cancels the lookup. removeDialog discards the dialog,
          // so the next request creates a fresh one.
          if (pendingTask != null)
          {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    default:
      return super.onCreateDialog(paramInt);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, paramMenu);
    // The share item is pinned to the toolbar with an icon only when showShareAction is set;
    // otherwise it is removed.
    if (showShareAction)
    {
      MenuItem shareItem = paramMenu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // Keeps the refresh item only for expandable playlists, and replays a spinner requested before
    // the menu existed.
    if (needRefreshAction)
    {
      refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        showRefreshAction();
    }
    else
    {
      refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, paramMenu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // Cancels a running lookup with interruption allowed and drops the references to the item and
    // the service.
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean handled;
    switch (paramMenuItem.getItemId())
    {
    // This screen always reports that there is no current track to jump to.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // The list position is saved before expanding, so the rebuilt adapter can scroll back to it.
      savePlaylistState();
      refreshPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Refresh", "Radio249842");
      Analytics.logEvent("Radio", "Refresh", null);
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      String shareText = "";
      // Prefers the service's now-playing text, unless it is the placeholder no_track string, and
      // appends the uri of a shareable current item. Without a service track it uses the
      // playlist's current item, and with nothing at all it falls back to the station name.
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String title = audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
          shareText = getString(R.string.listening_to, title);
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isShareable()))
        {
          if (shareText.length() > 0)
            shareText = shareText + " ";
          shareText = shareText + currentItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        shareText = getTrackDescription(playlist.getCurrentItem());
      }
      String text = shareText.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : shareText;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", text);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled)
      return super.onOptionsItemSelected(paramMenuItem);
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The scroll position and playback state are saved every time the screen leaves the
    // foreground.
    savePlaylistState();
    configurationRetained = false;
  }

  /**
   * For dialog 2, each section's heading, divider and text show only when its value is non-empty.
   * For dialog 3, a lookup task is started for pendingItem on every showing.
   */
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView localTextView1 = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (localTextView1 != null)
          localTextView1.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        View viewArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View viewArtistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView textViewArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (viewArtistHeading != null)
            viewArtistHeading.setVisibility(View.VISIBLE);
          if (viewArtistLine != null)
            viewArtistLine.setVisibility(View.VISIBLE);
          if (textViewArtist != null)
          {
            textViewArtist.setText(trackInfoArtist);
            textViewArtist.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (viewArtistHeading != null)
            viewArtistHeading.setVisibility(View.GONE);
          if (viewArtistLine != null)
            viewArtistLine.setVisibility(View.GONE);
          if (textViewArtist != null)
            textViewArtist.setVisibility(View.GONE);
        }
        View viewAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
        View viewAlbumLine = trackInfoView.findViewById(R.id.album_line);
        TextView textViewAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (viewAlbumHeading != null)
            viewAlbumHeading.setVisibility(View.VISIBLE);
          if (viewAlbumLine != null)
            viewAlbumLine.setVisibility(View.VISIBLE);
          if (textViewAlbum != null)
          {
            textViewAlbum.setText(trackInfoAlbum);
            textViewAlbum.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (viewAlbumHeading != null)
            viewAlbumHeading.setVisibility(View.GONE);
          if (viewAlbumLine != null)
            viewAlbumLine.setVisibility(View.GONE);
          if (textViewAlbum != null)
            textViewAlbum.setVisibility(View.GONE);
        }
        View viewYearHeading = trackInfoView.findViewById(R.id.year_heading);
        View viewYearLine = trackInfoView.findViewById(R.id.year_line);
        TextView textViewYear = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (viewYearHeading != null)
            viewYearHeading.setVisibility(View.VISIBLE);
          if (viewYearLine != null)
            viewYearLine.setVisibility(View.VISIBLE);
          if (textViewYear != null)
          {
            textViewYear.setText(trackInfoYear);
            textViewYear.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (viewYearHeading != null)
            viewYearHeading.setVisibility(View.GONE);
          if (viewYearLine != null)
            viewYearLine.setVisibility(View.GONE);
          if (textViewYear != null)
            textViewYear.setVisibility(View.GONE);
        }
        View viewShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View viewShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView textViewShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (viewShoutcastHeading != null)
            viewShoutcastHeading.setVisibility(View.VISIBLE);
          if (viewShoutcastLine != null)
            viewShoutcastLine.setVisibility(View.VISIBLE);
          if (textViewShoutcast != null)
          {
            textViewShoutcast.setText(trackInfoShoutcast);
            textViewShoutcast.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (viewShoutcastHeading != null)
            viewShoutcastHeading.setVisibility(View.GONE);
          if (viewShoutcastLine != null)
            viewShoutcastLine.setVisibility(View.GONE);
          if (textViewShoutcast != null)
            textViewShoutcast.setVisibility(View.GONE);
        }
        View viewDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View viewDescriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView textViewDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (viewDescriptionHeading != null)
            viewDescriptionHeading.setVisibility(View.VISIBLE);
          if (viewDescriptionLine != null)
            viewDescriptionLine.setVisibility(View.VISIBLE);
          if (textViewDescription != null)
          {
            textViewDescription.setText(trackInfoDescription);
            textViewDescription.setVisibility(View.VISIBLE);
            // The scroll is posted so it applies after the description text has been laid out;
            // done at once, the content height would not be known yet.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (viewDescriptionHeading != null)
            viewDescriptionHeading.setVisibility(View.GONE);
          if (viewDescriptionLine != null)
            viewDescriptionLine.setVisibility(View.GONE);
          if (textViewDescription != null)
            textViewDescription.setVisibility(View.GONE);
        }
      }
    }
    else if (paramInt == 3)
    {
      AudioItem trackInfoItem = pendingItem;
      if (trackInfoItem != null)
      {
        // A live item whose uri counts as new gets a stream lookup. A live item with a rejected
        // uri shows the dialog at once with empty listener stats.
        if (trackInfoItem.type.isLive())
        {
          if (isNewTrackInfoHtml(trackInfoItem.uri))
          {
            pendingItem = trackInfoItem;
            Radio249842Closure15 fetchStream = new Radio249842Closure15(this, trackInfoItem);
            StreamInfoTask streamInfoTask = new StreamInfoTask(fetchStream);
            pendingTask = streamInfoTask;
            streamInfoTask.execute(new String[] { trackInfoItem.uri });
            return;
          }
          showTrackInfo(trackInfoItem, ListenerStats.empty());
          return;
        }
        pendingItem = trackInfoItem;
        Radio249842Closure16 fetchRemote = new Radio249842Closure16(this, trackInfoItem);
        // Bundled assets are read through a file descriptor from the APK; any other item is looked
        // up by its uri.
        if (trackInfoItem.isAsset())
        {
          AssetInfoTask assetInfoTask = new AssetInfoTask(fetchRemote);
          pendingTask = assetInfoTask;
          try
          {
            String fileName = trackInfoItem.uri;
            String audioFolder = playlist.folder;
            // The asset path joins the playlist folder and the item uri. Folder "tracks" and uri
            // "song.mp3" give "tracks/song.mp3"; a null or empty folder leaves just "song.mp3".
            String path = (audioFolder != null) && (!"".equals(audioFolder)) ? audioFolder + "/" + fileName : fileName;
            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException localIOException)
          {
            // If the asset cannot be opened, the pending state is cleared and a posted closure
            // takes over for the failed item.
            localIOException.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (handler != null)
              handler.post(new Radio249842Closure17(this, trackInfoItem));
            return;
          }
        }
        RemoteInfoTask internetInfoTask = new RemoteInfoTask(fetchRemote);
        pendingTask = internetInfoTask;
        internetInfoTask.execute(new String[] { trackInfoItem.uri });
        return;
      }
      // There is no item to look up, so a closure is posted to deal with the dialog and the error
      // is logged.
      if (handler != null)
        handler.post(new Radio249842Closure18(this));
      Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    return super.onPrepareOptionsMenu(paramMenu);
  }

  /**
   * Codes 1, 2 and 3 match those passed to requestPermissions. A first result of 0
   * (PERMISSION_GRANTED) runs the pending action for the stored index; an empty result array does
   * nothing. The pending pair is cleared for every code, including ones passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    case 1:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setRingtoneAction(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setRingtoneAction(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setRingtoneAction(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    pendingRequestCode = -1;
    pendingPermissionAction = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists reload on return. Status EXPANDED re-runs the expansion and SAVED
    // reloads JSON up to a day old; other statuses change nothing.
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Radio249842_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        refreshPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that a configuration change is retaining state; onPause resets the mark.
    configurationRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (pendingItem != null)
      paramBundle.putParcelable("GettingTrackInfo", pendingItem);
    paramBundle.putString("LastBad7Html", lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog scroll offset is captured only while dialog 2 is showing, because otherwise
    // trackInfoView may be stale.
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", trackInfoArtist);
    paramBundle.putString("TrackInfoYear", trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    paramBundle.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Re-read at each start, so a preference changed elsewhere applies when the user comes back.
    streamType = PodcastPreferences.getPlayerType(this);
    // Binding is asynchronous, so updatePlaybackUi at the end usually finds no service yet, and
    // onServiceConnected refreshes the UI again. Flag 1 is BIND_AUTO_CREATE.
    if ((!serviceBound) && (!serviceBinding))
    {
      serviceBinding = true;
      Intent localIntent = new Intent("com.syrania.operamusicradio.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
      bindService(localIntent, serviceConnection, 1);
    }
    // Receivers go through LocalBroadcastManager, so they get broadcasts only from inside this
    // app's process. The null checks prevent registering twice.
    if (audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
      localIntentFilter1.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter1.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
      localIntentFilter1.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
      localIntentFilter1.addAction("com.syrania.operamusicradio.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, localIntentFilter1);
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
      localIntentFilter1.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, localIntentFilter1);
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.syrania.operamusicradio.Radio249842.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter1.addAction("com.syrania.operamusicradio.Radio249842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter1.addAction("com.syrania.operamusicradio.Radio249842.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter1.addAction("com.syrania.operamusicradio.Radio249842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter1.addAction("com.syrania.operamusicradio.Radio249842.PlaylistManager.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, localIntentFilter1);
    }
    updatePlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is written back to JSON unless the manager is already saving or
    // expanding it.
    if ((playlistExpandable) && (!Radio249842_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (refreshTask != null)
    {
      refreshTask.cancel(true);
      refreshTask = null;
    }
    // Unbinds only a live connection; the receivers are unregistered to pair with onStart.
    if (serviceBound)
    {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Dropping the cached views makes the next updatePlaybackUi look them up again and rewrite the
    // title.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // -1 in the first argument means there is no swatch, so the bar keeps its background. The
    // second argument goes to applyToolbarColors, where -1 means use the theme colour.
    if (paramInt1 != -1)
    {
      toolbarSwatchColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(toolbarSwatchColor);
    }
    applyToolbarColors(paramInt2);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!"com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.syrania.operamusicradio.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Reacts to playlist-manager results. Loaded or expanded lists replace the activity's playlist
   * with repeat OFF and the default order, and are synced to the service. A failed load falls back
   * to expansion, and an expansion error hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      boolean serviceHasSamePlaylist = false;
      if ("com.syrania.operamusicradio.Radio249842.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before the playlist is replaced: true when the service has no playlist or one
        // matching the old list. Only then is the new list forced onto the service.
        if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))))
          serviceHasSamePlaylist = true;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
        Playlist loadedPlaylist = Radio249842_PlaylistManager.getSharedPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Sync runs first so the new list inherits the service's index and state before the
          // adapter shows it.
          syncServicePlaylist(playlist);
          updatePlaylistAdapter();
          savePlaylist();
          if (serviceHasSamePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            startBlinking();
        }
        return;
      }
      // No usable saved playlist exists, so the list is rebuilt from the resource arrays.
      if ("com.syrania.operamusicradio.Radio249842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        refreshPlaylist();
        return;
      }
      if ("com.syrania.operamusicradio.Radio249842.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))))
          serviceHasSamePlaylist = true;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
        Playlist loadedPlaylist = Radio249842_PlaylistManager.getSharedPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updatePlaylistAdapter();
          if (serviceHasSamePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner is hidden even when the manager published no playlist.
        hideRefreshAction();
        return;
      }
      if ((!"com.syrania.operamusicradio.Radio249842.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.syrania.operamusicradio.Radio249842.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = paramIntent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // The STATUS extra must name a PlaylistStatus constant, or valueOf throws
          // IllegalArgumentException; only ERROR_EXPANDING changes the UI.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            hideRefreshAction();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
    }
  }

  /**
   * Turns service broadcasts into UI updates, but only while the service is playing a playlist
   * that matches this activity's; every broadcast is ignored otherwise.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!isPlayingCurrentPlaylist())
        return;
      if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = paramIntent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
        paramIntent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant. Preparing and Playing show the pause
        // button and stop blinking, Stopped resets progress and title, and Paused starts the
        // blink.
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null)
            seekBar.setProgress(0);
          setTimeText("0:00");
          break;
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlinking();
          // The title is blanked on stop unless it already shows the no_track placeholder.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            setTrackTitle("");
          break;
        case Playing:
          updatePlaybackUi();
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
        // Rows are redrawn after each state change so the playing and paused markers follow the
        // service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      // Moves the seek bar when one exists and always updates the time text; the position defaults
      // to 0.
      if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int seekTo = paramIntent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekTo);
          setTimeText(TimeFormatter.format(seekTo));
          return;
        }
        int seekTo = paramIntent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormatter.format(seekTo));
        return;
      }
      if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = paramIntent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
        if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
        {
          // Text arriving while the service is stopped blanks the title, unless the title already
          // shows the placeholder; empty or missing text becomes the no_track placeholder.
          if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            nowPlayingText = "";
        }
        else
        {
          nowPlayingText = getString(R.string.no_track);
        }
        setTrackTitle(nowPlayingText);
        return;
      }
      // Service errors replace the title with the error message.
      if ((!"com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action))
          && ("com.syrania.operamusicradio.broadcast.ERROR".equals(action)))
      {
        String errorMessage = paramIntent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  /**
   * Reconciles cache entries with files on storage and with the service's current track, off the
   * main thread. It returns whether anything changed, and onPostExecute then redraws the list.
   */
  final class TrackCacheSyncTask extends AsyncTask
  {
    Radio249842 owner;

    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist localPlaylist = owner.playlist;
      boolean changed = false;
      // Nothing is checked without both a playlist and the cache service, and the result stays
      // false.
      if ((localPlaylist != null) && (owner.audioCacheService != null))
      {
        boolean storageAvailable = NetworkState.isStorageAvailable();
        boolean online = NetworkState.isOnline();
        // With a service, entries are also matched against the live track; without one, only the
        // cached files are checked.
        if (owner.audioService != null)
        {
          boolean playingThisPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
          // When the service is on another playlist, a placeholder item stands in for the current
          // one.
          AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int j = owner.playlist.size();
          changed = false;
          // The loop checks for cancellation on each item, so a cancelled sync stops at the next
          // item.
          for (int k = 0; (k < j) && (!isCancelled()); k++)
          {
            AudioItem localAudioItem = owner.playlist.getItem(k);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.uri;
              boolean isCurrent = localAudioItem.isSameAs(currentItem);
              if (owner.audioCacheService.isReady(uri))
              {
                CacheItem localCacheItem1 = owner.audioCacheService.getCacheItem(uri);
                // A marked entry whose file is gone, or whose storage is unavailable, loses its
                // mark.
                if (localCacheItem1.marked)
                {
                  if (!(storageAvailable && owner.isCachedFileAvailable(localCacheItem1.fileName)))
                  {
                    owner.audioCacheService.setMarked(uri, false);
                    changed = true;
                  }
                }
                else if (localCacheItem1.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // An unmarked DOWNLOADED entry is marked when its file exists; otherwise it
                  // falls back to NONE.
                  if (storageAvailable && owner.isCachedFileAvailable(localCacheItem1.fileName))
                    owner.audioCacheService.setMarked(uri, true);
                  else
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState localCacheState = localCacheItem1.state;
                // Queued entries start downloading once online. An entry still shown as PLAYING or
                // STREAMING that is no longer the live track becomes STOPPED.
                if ((online) && (localCacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem.isDownloadable()) && (!localAudioItem.type.isLive()))
                    owner.audioCacheService.download(localAudioItem.uri);
                }
                else if (((localCacheState == CacheItem.CacheState.PLAYING) || (localCacheState == CacheItem.CacheState.STREAMING)) && ((!playingThisPlaylist) || (!isCurrent)))
                {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The live track's entry mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED while paused. In any other state the item is skipped.
              if ((playingThisPlaylist) && (isCurrent))
              {
                AudioCacheService audioCacheService1;
                CacheItem.CacheState localCacheState2;
                if (owner.audioService.isPlaying())
                {
                  audioCacheService1 = owner.audioCacheService;
                  if (owner.audioService.isStreaming())
                    localCacheState2 = CacheItem.CacheState.STREAMING;
                  else
                    localCacheState2 = CacheItem.CacheState.PLAYING;
                }
                else
                {
                  if (!owner.audioService.isPaused())
                    continue;
                  audioCacheService1 = owner.audioCacheService;
                  localCacheState2 = CacheItem.CacheState.PAUSED;
                }
                audioCacheService1.setStatus(uri, localCacheState2);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service, only the file checks run, and an unchanged marked entry skips ahead
          // without setting changed.
          int i = owner.playlist.size();
          changed = false;
          for (int m = 0; (m < i) && (!isCancelled()); m++)
          {
            AudioItem localAudioItem = owner.playlist.getItem(m);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.uri;
              if (owner.audioCacheService.isReady(uri))
              {
                CacheItem localCacheItem2 = owner.audioCacheService.getCacheItem(uri);
                if (localCacheItem2.marked)
                {
                  if (storageAvailable && owner.isCachedFileAvailable(localCacheItem2.fileName))
                    continue;
                  owner.audioCacheService.setMarked(uri, false);
                }
                else
                {
                  if (localCacheItem2.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (storageAvailable && owner.isCachedFileAvailable(localCacheItem2.fileName))
                    owner.audioCacheService.setMarked(uri, true);
                  else
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (owner.playlist != null)
      {
        AudioCacheService localAudioCacheService = owner.audioCacheService;
      }
      // The result is boxed, because this raw AsyncTask returns Object.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      // A cancelled task or an unchanged cache leaves the list as it is.
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (owner.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = owner.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }
}
