/*
 * Shows a fixed set of radio tracks in a list and plays them through a bound audio service. It
 * offers transport buttons, shuffle and repeat toggles, sharing, per-track info dialogs, cache
 * actions, and setting a track as ringtone, notification or alarm sound. The playlist is either
 * built at once from resource arrays or obtained from a playlist-manager service, whose load,
 * expand and save results return as local broadcasts. Each new playlist is handed to the audio
 * service while the service's current track is kept. Playback state flows back the same way,
 * through local broadcasts that update the buttons, title, time and blink timer. onStart binds the
 * service and registers the receivers; onStop undoes both and saves the playlist, and the scroll
 * position and playback modes persist in shared preferences.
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
 * Acts as the click listener for the transport controls and as the adapter's row-click and
 * context-menu listener. Each context menu entry carries the track index as its item id and the
 * action as its group id, and onContextItemSelected decodes both.
 */
public class Radio249847 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                                 PlaylistAdapter.ItemContextListener {
  private static boolean retainEnabled = true;

  /**
   * One checker shared by every instance of the activity; isParentReachable passes it this
   * activity and the string "material".
   */
  private static ParentChecker parentChecker = new ParentChecker();

  // Fields
  private AudioService audioService;
  /**
   * Null until the cache connection delivers the service. The download, delete and reset-progress
   * actions call it directly when it is set; download and delete otherwise start the cache service
   * with an intent. Cancelling a download does nothing without it.
   */
  private AudioCacheService audioCacheService;
  /**
   * The activity's own playlist. onServiceConnected replaces it with the audio service's instance
   * when the two match, and the playlist-manager handlers replace it with whatever the manager
   * last produced. Most methods treat null as not loaded yet and either do nothing or show
   * error_no_playlist.
   */
  private Playlist playlist;

  /**
   * Set in onCreate and used to register the three receivers in onStart and unregister them in
   * onStop.
   */
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Only the connection callback sets this to true; bindService alone does not. onStop sets it
   * back to false after unbinding.
   */
  private boolean serviceBound = false;
  /**
   * onStart binds only when both this and serviceBound are false. The flag is raised before each
   * bindService, so a second onStart or playTrack before the connection arrives does not bind
   * again. Only onStop clears it.
   */
  private boolean serviceStarting = false;
  private boolean cacheServiceBound;
  private CacheBindingTask cacheListener;

  /**
   * The last text given to setTrackTitle. It is kept even when the title view is missing, so
   * onSaveInstanceState can save it. The Stopped and now-playing handlers compare it with the
   * no_track string.
   */
  private String statusText;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private SeekBar seekBar;
  private MenuItem refreshMenuItem; // the Menu item showing that the playlist is expanding

  // Flags
  private boolean timeBlinkVisible = false;
  private boolean progressWhenReady; // set when refresh menu item isn't ready yet
  private boolean needRefreshAction; // true if action bar menu item is used to indicate state of playlist expansion
  private boolean playlistExpandable; // true if this playlist supports playlist expansion
  private Radio249847.PlaybackSyncTask metadataTask;

  // Colors
  private int toolbarColor; // background color of the music controls
  private int toolbarTextColor = -536870913; // color used with text and buttons in the toolbar
  private int toolbarThemeColor = -536870913;

  // Handler on the main UI thread
  private final Handler handler = new Handler();
  /**
   * Scroll offset of the track info dialog's scroll view. onSaveInstanceState captures it,
   * onPrepareDialog restores it after layout, and showTrackInfo resets it to 0 so new info starts
   * at the top.
   */
  int trackInfoScrollY;
  /**
   * The info task that is currently running, or null. Cancelling the progress dialog and onDestroy
   * both cancel it, and showTrackInfo clears it when results arrive.
   */
  TrackInfoTask trackInfoLoader;
  /**
   * The item whose info is being fetched. It is saved as a parcelable, so after recreation
   * onCreate treats a pending fetch as an open info dialog and reloads the playlist with maximum
   * age 0.
   */
  AudioItem pendingItem;
  /**
   * URI that isNewBadHtml compares against; onSaveInstanceState saves it and onCreate restores it
   * under "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * Dialog content that showTrackInfo fills and onPrepareDialog reads; each string goes into the
   * saved bundle so the dialog can be rebuilt after recreation.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

  /**
   * True from showTrackInfo until the info dialog's OK button or cancel; it decides whether
   * onSaveInstanceState records the scroll offset and whether onPrepareDialog fills the view.
   */
  boolean showingTrackInfo;
  /**
   * Content view of the info dialog, inflated in onCreateDialog and searched by onPrepareDialog
   * and onSaveInstanceState.
   */
  private View trackInfoView;


  /**
   * -1 means not set yet; onCreate fills it from StationNames.getDefaultId, and both share paths
   * pass it to StationNames.getName for the fallback message.
   */
  int accentColor = -1;

  private int rotation = -1; // screen rotation at creation
  private boolean retainingConfig; // false unless onRetainCustomNonConfigurationInstance was called by Android

  private int autoPlayTrack = -1; // after loading playlist, automatically start playing this track
  /**
   * Both autoplay requests are consumed by whichever of onServiceConnected or refreshAdapter first
   * runs with a playlist and a service. An explicit track index wins over the pending flag, which
   * plays track 0.
   */
  private boolean autoPlayPending;

  // Pending permission request and the track it applies to
  private int pendingRequestCode = -1;
  private int pendingRequestTrack = -1;

  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;


  // Toast that indicates a changed playback mode
  private Toast toast = null;

  /**
   * Each of the first four flags gates both its context menu entry in onCreateItemContextMenu and
   * the matching handler in onContextItemSelected; shareMenuVisible gates the share item in the
   * options menu.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = false;
  private boolean shareMenuVisible = false;

  /**
   * Receives the audio service once bindService completes and reconciles the two playlists, so the
   * list and the service work on one instance whenever they hold the same tracks.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder holds a reference to the service; if the reference is empty, audioService stays
      // null and every later step below is skipped by its null checks.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updateNowPlayingUi();
      // A paused service already on this playlist gets the blinking clock at once, since no Paused
      // broadcast arrives for a state that was set before binding.
      if ((audioService != null) && isPlayingCurrentPlaylist()
          && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
        // Blink the time of day while paused
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          // Adopting the service's instance makes its current index and playback state the ones
          // the adapter draws. A service with a different non-empty playlist is left alone.
          if (playlist.matches(servicePlaylist)) {
            // Use the service's instance of this playlist
            playlist = servicePlaylist;
            // Writes the same player type value, 3, that every other call site in this class
            // writes.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // The service has no tracks, so it receives this activity's playlist without playback
          // starting.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // An explicit track from the launching intent is played first and both requests are
        // cleared; the return keeps the pending flag from also playing track 0.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference, so methods that test it
      // for null still call it.
      serviceBound = false;
    }
  };

  /**
   * Receives the cache service. It selects the shared cache file, then calls mergeAndDelete with
   * this activity's own cache file name, in that order.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.setCurrentCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio249847_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheListener = null;
    }
  };

  /**
   * Each tick applies the current timeBlinkVisible and then flips it, so the clock alternates
   * between visible and invisible. The callers that stop the timer set the view visible again, so
   * it never stays hidden.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { // blink clock indicator while paused
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (timeBlinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });

  // Updates the seek bar and time of day once a second while playing
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      // Reschedules itself every 1000 ms only while the service reports playing, so the updates
      // end by themselves after pause or stop. A position of -1 shows "0:00". It posts on the seek
      // bar when that is present and on the clock view otherwise.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Radio249847.this.progressRunnable, 1000L);
          }
          return;
        }

        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          timeCurrentView.postDelayed(Radio249847.this.progressRunnable, 1000L);
        }
      }
    }
  };

  /**
   * @return a human-friendly string that describes an AudioItem
   */
  private String describeItem(AudioItem audioItem) {
    // Stays empty when the item is null or has neither a title nor a URI; the result is always
    // wrapped in the listening_to string.
    String base = "";

    if (audioItem != null) {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;

        // Worked example: title "T", artist "A", no album, year "1900" gives "T (A, 1900)". With
        // only an album "B" the result is "T (B)". With none of the three the title stays bare.
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));

        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }

        // A shareable item also gets its URI after a space, for example "T (A) " followed by the
        // URI.
        if (audioItem.isShareable()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += audioItem.uri;
        }

        base = title;
      } else {
        // Audio item has no title, so use file name or URL, if present
        String uriOrName = audioItem.uri;
        if ((uriOrName != null) && (uriOrName.length() > 0)) {
          base = audioItem.uri;
        }
      }
    }

    return getString(R.string.listening_to, base);
  }

  /**
   * Records the code and track first, because the confirm dialog and onRequestPermissionsResult
   * finish the action later from these fields.
   */
  private void requestStoragePermission(int code, int position) {
    pendingRequestCode = code;
    pendingRequestTrack = position;
    // With storage write permission missing, the platform may ask for a rationale first. The
    // confirm dialog then asks again with pendingRequestCode, and declining or cancelling clears
    // the pending pair.
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted. Request permission (if appropriate)
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Ask the user if they want to allow storage access
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(Radio249847.this,
                                                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  pendingRequestCode
                                                 );
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
          }
        });
      } else {
        // Request permission asynchronously
        ActivityCompat.requestPermissions(this,
                                          new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          code
                                         );
      }
    } else {
      // Permission already granted. Do action immediately
      switch (code) {
        // Permission is already held, so the action runs at once. Code 1 maps to
        // RingtoneManager.TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, and any other
        // code does nothing.
        case 1:
          setMediaAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setMediaAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setMediaAsRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // Clears the pending pair, since nothing is left to resume.
      pendingRequestCode = -1;
      pendingRequestTrack = -1;
    }
  }

  /**
   * Starts the playlist manager with the LOAD action, the playlist file name and the maximum age
   * in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
   * PlaylistManagerReceiver. Callers pass 0 or 86400000, which is 24 hours.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    // Start the Radio249847_PlaylistManager service if it's not already running
    Intent loadIntent = new Intent("com.syrania.operamusicradio.Radio249847.PlaylistManager.action.LOAD",
                                   null,
                                   Radio249847.this,
                                   Radio249847_PlaylistManager.class
                                  );
    loadIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249847_playlist.json");
    loadIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(loadIntent);
  }

  // callback after track info is loaded
  private void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
    // Clears the task and the pending item at once, so the progress dialog's cancel listener and
    // onSaveInstanceState no longer see a fetch in progress.
    trackInfoLoader = null;
    pendingItem = null;

    if (handler != null) {
      // Posting to the handler, which was created with the activity, runs the dialog calls on that
      // thread whoever invokes this method.
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Close the progress dialog
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          // Generate strings for AlertDialog
          String status = "";

          // ListenerStats.empty() is compared by identity. For null or empty stats the title alone
          // is shown and the status section stays empty, so onPrepareDialog hides it.
          if ((stats == null) || (stats == ListenerStats.empty())) {

            trackInfoTitle = audioItem.title;
          } else {

            // The status lines are online or offline, then current and unique listeners, then
            // peak, max and bitrate, joined by the platform line separator. A non-empty song title
            // goes below the item title after a blank line.
            String lineSeparator = System.getProperty("line.separator");

            if (stats.getSongTitle().length() > 0) {
              trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + stats.getSongTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }

            status += getString((stats.online != 0) ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            status += lineSeparator;
            status += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
            status += lineSeparator;
            status += getString(R.string.metadata_peak_listeners, stats.peakListeners);
            status += lineSeparator;
            status += getString(R.string.metadata_max_listeners, stats.maxListeners);
            status += lineSeparator;
            status += getString(R.string.metadata_bitrate, stats.bitrate);
          }

          trackInfoShoutcast = status;

          // Artist, album and year are blanked so onPrepareDialog hides those sections; only
          // title, status and description come from this path.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          // The analytics label depends only on whether the item's URI differs from lastBadHtml.
          String validSource = isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html";
          Analytics.logEvent("Radio", "Show Track Info", validSource);
        }
      });
    }
  }

  /**
   * Package-level static entry points that let other classes in this package reach this activity's
   * private method and fields. Each clearing helper returns the value it stored, 0 or null, so it
   * can sit inside an expression.
   */
  static void showTrackInfo(Radio249847 radio, AudioItem audioItem, ListenerStats stats) {
    radio.showTrackInfo(audioItem, stats);
  }

  static int resetTrackInfoScroll(Radio249847 radio) {
    radio.trackInfoScrollY = 0;
    return 0;
  }

  static AudioItem clearPendingItem(Radio249847 radio) {
    radio.pendingItem = null;
    return null;
  }

  static TrackInfoTask clearPendingTask(Radio249847 radio) {
    radio.trackInfoLoader = null;
    return null;
  }

  /**
   * The activity's playlist and the service's playlist can be distinct instances, so each is set
   * separately before the mode is stored under PLAYLIST_MODE as the enum name.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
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

    // Uses the named preference file returned by getPreferences5, not the per-activity file that
    // holds the list scroll index.
    SharedPreferences prefs = getPreferences5();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    // Display a Toast indicating that shuffle was turned on/off
    if ((toastText != null) && (toastText.length() > 0)) {
      // The options menu passes null, so only the indicator buttons show a toast.
      showToast(toastText);
    }
  }

  /**
   * Sets the mode through the service method first, then on the activity's playlist, and stores it
   * under REPEAT_MODE in the same named preference file.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences prefs = getPreferences5();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    // Display a Toast indicating that repeat was turned on/off
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  /**
   * One listener serves both buttons and switches on the button id; the back key or a touch
   * outside goes to the separate cancel listener.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener
                                ) {
    new AlertDialog.Builder(this).setMessage(message)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .setOnCancelListener(cancelListener)
                                        .create()
                                        .show();
  }

  /**
   * Exactly one of play and pause ends up visible: pause only when playing is true and the service
   * holds this playlist, otherwise play. The views are looked up lazily, and a missing view is
   * skipped.
   */
  private void updatePlayButtons(boolean playing) {
    boolean play = false;
    if (playing && isPlayingCurrentPlaylist()) {
      play = true;
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (play) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (play) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isCachedFile(String url) {
    boolean isCached = false;
    if ((audioCacheService != null) && (url != null) && (url.length() > 0)) {
      // Can only use local copy if it still exists
      String fileName = audioCacheService.getCachePath(url);
      // Only cache service paths are checked for existence; without the service, or with an empty
      // URL, the result is false.
      File file = new File(fileName);
      isCached = file.exists();
    }
    return isCached;
  }

  /**
   * True when the URL is non-null and differs from lastBadHtml; a null URL gives false, and while
   * lastBadHtml is null any non-null URL gives true.
   */
  private boolean isNewBadHtml(String url) {
    return ((url != null) && (!url.equals(lastBadHtml)));
  }

  // Display a short Toast with the given text, reusing the same Toast
  private void showToast(String text) {
    // Reusing one Toast makes a quick series of mode changes replace the shown text instead of
    // queueing several toasts.
    if ((text != null) && (text.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void setMediaAsRingtone(int position, int ringtoneType) {
    // Check if external storage is writable
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      // The checks run in order: external storage mounted, playlist present, valid index, item not
      // live, and a cellular phone when the type is ringtone. Each failure shows a long toast
      // instead of starting the service.
      if (playlist != null) {
        final AudioItem audioItem = (playlist.isValidIndex(position)) ? (playlist.getItem(position)) : (null);

        if (audioItem != null) {
          // The cellular check in the next branch applies only to TYPE_RINGTONE, so notification
          // and alarm sounds can still be set without a phone.
          if (audioItem.type.isLive()) {
            // Unable to download and set live streams as ringtone
            Toast.makeText(Radio249847.this, getString(R.string.unable_to_set_live_stream,
                                                       getRingtoneTypeName(ringtoneType)
                                                                                        ),
                           Toast.LENGTH_LONG
                          )
                 .show();
          } else if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            // There's no cellular phone, so don't allow setting of ringtone
            Toast.makeText(Radio249847.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                 .show();
          } else {
            // Start the service that sets the item as ringtone
            Intent setRingtoneIntent = new Intent(Radio249847.this, SetRingtoneService.class);
            // The ringtone service receives the item, the playlist's folder and the ringtone type;
            // its result broadcasts go to SetRingtoneReceiver.
            setRingtoneIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
            setRingtoneIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER",
                                       playlist.folder);
            setRingtoneIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE",
                                       ringtoneType);
            startService(setRingtoneIntent);
          }
        } else {
          Toast.makeText(Radio249847.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
               .show();
        }
      } else {
        Toast.makeText(Radio249847.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // Unable to set ringtone because external storage is not mounted
      Toast.makeText(Radio249847.this,
                     getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                     Toast.LENGTH_LONG
                    )
           .show();
    }
  }

  /**
   * Saves everything onCreate needs to rebuild the info dialog, the fetch in progress, the refresh
   * indicator and the title.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Only a fetch in progress is saved; onCreate treats a restored item as an open dialog.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while the dialog is showing and its view exists;
    // otherwise the key is absent and onCreate falls back to 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // These three flags let onCreate and onCreateOptionsMenu restore the refresh indicator without
    // asking the playlist manager again.
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    // Save any status text
    outState.putString("StatusText", statusText);
  }

  // Start playing the specified track
  private void playTrack(int position) {

    // Set current track in playlist
    if (playlist != null) {
      // Moves the activity's cursor even when nothing is played afterwards.
      playlist.setCurrentIndex(position);
    }

    // Get the clicked AudioItem from the adapter
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item comes from the adapter, not the playlist; without an adapter, or with a null item,
    // nothing is started.
    AudioItem audioItem = (adapter != null) ? (adapter.getItem(position)) : (null);

    if (audioItem != null) {
      // Start playing the current item in the playlist
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        // The play intent carries the track index, so the service starts that track.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", position);
        startService(intent);

        trackTitleView = null; // needed in updateNowPlayingUi when updating track title text view

        // When not bound, the intent is also used to bind, and onServiceConnected then refreshes
        // the UI; when bound, the UI is refreshed here.
        if (!serviceBound) {
          // The service is starting so it should pick up the new playlist
          serviceStarting = true;
          bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
          // The service is already running, so set the now playing text view and time of day
          updateNowPlayingUi();
        }
      }
    }
  }

  // Set the time of day text view
  private void setTimeText(String text) {
    // Looks the view up lazily, and a missing view is skipped.
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  // Set the track title text view and save the string
  private void setTrackTitle(String title) {
    // Stored before the view lookup, so the text is saved even when the controls are absent.
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  // Return a user friendly name for the indicated ringtone type from strings.xml
  private String getRingtoneTypeName(int type) {
    // Maps the three RingtoneManager types to string resources; the callers in this class pass
    // only those three.
    int id;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      default:
        // Any other type stops the caller with IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(id);
  }

  /**
   * Returns "radio_event".
   */
  private static String getEventName() {
    String eventName = "Radio".toLowerCase() + "_event";
    return eventName;
  }

  // Start PlaylistManager service to expand the playlist's tracks
  private void expandPlaylist() {
    // Create expand intent
    Intent intent = new Intent("com.syrania.operamusicradio.Radio249847.PlaylistManager.action.EXPAND",
                               null,
                               getApplicationContext(),
                               Radio249847_PlaylistManager.class
                              );

    // The expander is the template the manager expands. It takes the asset folder, automatic
    // expansion, the shuffle mode from getPlaylistMode, repeat off, and the class name as playlist
    // id.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Radio249847/radio_playlist_889780_740234_249847";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.playlistId = getClass().getName();
    // The template is published through the manager's static field before startService, so the
    // service finds it when the EXPAND intent arrives.
    Radio249847_PlaylistManager.setCurrentPlaylist(expander.build());
    // The intent carries resource ids rather than data; the manager reads the files, titles,
    // descriptions and types arrays itself.
    intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio249847_track_files);
    intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio249847_track_titles);
    intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio249847_track_descriptions);
    intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio249847_track_types);
    intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249847_playlist.json");
    // Asks the manager to write the result to the playlist file, so later LOAD calls can reuse it.
    intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    // Start service to expand playlist
    startService(intent);

    // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives in
    // PlaylistManagerReceiver.
    showRefreshItem();
  }

  /**
   * Returns early before onCreate has found the list view.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      // Not ready yet
      return;
    }

    // The first call creates the adapter with this activity as click and context listener; later
    // calls only swap the playlist into the existing adapter.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_radio249847
      ));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restore the scroll position
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    // Scrolls to the index savePlaybackState stored, or to 0 when none was saved.
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    // Autoplay happens here only when the service is stopped, or paused on another playlist. For
    // example, a service that is playing, or paused on this playlist, is left alone. The requests
    // are cleared either way.
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        // Start playing the specified track
        boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        // Start playing if we're not already playing this playlist
        boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  // Return a SharedPreferences instance for this class
  private SharedPreferences getPreferences5() {
    // A named file shared by every activity that uses this name, unlike getPreferences, which is
    // per-activity.
    return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Every call returns SEQUENTIAL, because the local is set to it before the null check; the
   * expansion and playlist-manager code apply this result to each new playlist.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    // Playlists of this activity are played sequentially
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    if (shuffleMode == null) {
      if (playlist != null) {
        // Get playlist mode from within
        return playlist.shuffleMode;
      } else if (audioService != null) {
        // Get the playlist mode from the audio service
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  /**
   * Runs only when the layout manager exists, and commits synchronously; onPause and the refresh
   * menu action call it.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, such as in an empty list, and is stored as 0.
      int first = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (first == -1) {
        first = 0;
      }

      // Store the index of the first visible item in the SharedPreferences
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", first);

          // The playback state enum name and the current index are saved only when a playlist
          // exists; the scroll index is saved in any case.
          if (playlist != null) {
            // Save the playback state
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
   * True when the service holds this activity's playlist, whatever its play state; the broadcast
   * receiver, the prev and next buttons and the button updates rely on this.
   */
  private boolean isPlayingCurrentPlaylist() {
    if (audioService != null) {
      if ((playlist != null) && playlist.matches(audioService.getPlaylist())) {
        // The active playlist matches the audio service's playlist
        return true;
      }
    }

    return false;
  }

  private boolean canWriteSettings() {
    // From API level 23 writing system settings needs a grant by the user; earlier levels report
    // true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasCellularPhone() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing telephony service counts as having a phone, so only a confirmed PHONE_TYPE_NONE
    // blocks setting a ringtone.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  // Display the refresh menu item as an indicator that the playlist is expanding
  private void showRefreshItem() {
    // Before the options menu exists, the request is remembered in progressWhenReady, and
    // onCreateOptionsMenu replays it.
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  /**
   * Clears the flag even without a menu item, so a menu created later does not show a stale
   * spinner.
   */
  private void hideRefreshItem() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    progressWhenReady = false;
  }

  // Set the now playing text and time of day to reflect the current state of the playlist
  private void updateNowPlayingUi() {
    // Does nothing unless the service holds this playlist.
    if ((audioService != null) && isPlayingCurrentPlaylist()) {
      // The title is refreshed only while trackTitleView is null, as after playTrack or onStop.
      // setTrackTitle then caches the view, so later calls keep the broadcast-driven title.
      if (audioService.hasTrack()) {
        // Update track title
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        // Update time of day
        int position = audioService.getPosition();
        String text;
        // A position of -1 shows "0:00"; while playing, progressRunnable continues the updates
        // once a second.
        if (position != -1) {
          text = TimeFormatter.format(position);
        } else {
          text = "0:00";
        }
        setTimeText(text);
        if (audioService.isPlaying()) {
          if (timeCurrentView != null) {
            timeCurrentView.postDelayed(progressRunnable, 1000);
          }
        }
      } else {
        setTimeText("0:00");
      }

      boolean running = audioService.isPlaying();
      updatePlayButtons(running);
    }
  }

  // Writes the current playlist to a file
  private void savePlaylist() {
    // Create save intent
    Intent intent = new Intent("com.syrania.operamusicradio.Radio249847.PlaylistManager.action.SAVE",
                               null,
                               this,
                               Radio249847_PlaylistManager.class
    );

    // The SAVE intent carries only the file name; the playlist itself travels through the
    // manager's static field, which is set just before the start.
    intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249847_playlist.json");
    Radio249847_PlaylistManager.setCurrentPlaylist(playlist);

    // Start service to save playlist
    startService(intent);
  }

  // Hand the new playlist to the audio service, keeping the service's current track
  private void syncWithService(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();

      // Without a service playlist, the new one is simply handed over below.
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service still holds the old playlist instance, index carrying is skipped and
        // only the state is copied.
        if (!servicePlaylist.isEqualTo(playlist)) {
          // A service playing an unrelated playlist is left untouched, and the new playlist is not
          // handed over.
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }

          // Set the new track on the service so it won't start on the old one
          int currentTrack = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if it still points at the service's current item.
          // Otherwise the item is searched in the new playlist, first as an item and then by URI.
          // For example, a stale index of 4 whose item now sits at 6 becomes 6.
          if ((currentTrack == -1) ||
              !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              currentTrack = newPlaylist.indexOf(serviceItem);

              if (currentTrack == -1) {
                // Try to find by filename
                currentTrack = newPlaylist.indexOfUri(serviceItem.uri);
              }
            } else {
              currentTrack = -1;
            }
          }

          // An index of -1, or one past the new list's end, leaves the new playlist's own current
          // index.
          if (newPlaylist.isValidIndex(currentTrack)) {
            newPlaylist.setCurrentIndex(currentTrack);
          }
        }

        // Take over the service's player state
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      // Set the new playlist on the service and continue playing the current track there
      audioService.setPlaylist(newPlaylist);
      // Writes the same player type value, 3, as the other call sites.
      audioService.playerType = 3;
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int i) {
    // Builds nothing for an invalid index, so no menu entries are added.
    if ((playlist != null) && playlist.isValidIndex(i)) {
      // Create a context menu for the indicated track
      AudioItem audioItem = playlist.getItem(i);

      // Group 6, track info, is offered only when the item exists; otherwise a generic header is
      // used.
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, i, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires a cellular phone, matching the check in
      // setMediaAsRingtone.
      if (ringtoneAllowed) {
        if (hasCellularPhone()) {
          menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationAllowed) {
        menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, i, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions are ignored; any other row starts playback and records a play event.
    if (position < 0) {
      // Ignore (user has not selected a valid item yet)
    } else {
      // Start playing the selected row
      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio249847");
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio249847_activity_title);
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
   * Request code 50 is the write-settings screen opened by requestWriteSettings; returning from it
   * resumes or drops the pending ringtone action.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        // The grant is checked again instead of trusting resultCode, so the user's choice on the
        // screen decides.
        if (canWriteSettings()) {
          // User granted permission to write settings, so continue the pending operation, if there is one.
          if ((pendingRequestCode != -1) && (pendingRequestTrack != -1)) {
            // Continues into the storage-permission step with the saved code and track.
            requestStoragePermission(pendingRequestCode, pendingRequestTrack);
          }
        } else {
          // User didn't grant permission, so cancel the pending operation.
          pendingRequestCode = -1;
          pendingRequestTrack = -1;
        }
        break;
      default:
        break;
    }

    // The base class sees every result, including code 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();

      // Hands the playlist to the service and plays its current index, or track 0 without a
      // playlist; it does nothing until the service is connected.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX",
                          (playlist != null) ? (playlist.getCurrentIndex()) : (0));
          intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio249847");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When the service holds this playlist, it changes the track. Otherwise only the
        // activity's cursor moves and the list redraws, with no playback.
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Radio249847.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                 .show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Radio249847.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                 .show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE; without a playlist, the current mode comes from
        // getPlaylistMode.
        if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist counts as OFF, so
        // a press sends ONE_TRACK to the service only.
        switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
          default: {
            break;
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The index of the item within the list of tracks is contained in the menu item's itemId field
    int i = item.getItemId();

    // The item id is the track index set by onCreateItemContextMenu; an id of -1 goes straight to
    // the base class.
    if (i != -1) {
      int groupId = item.getGroupId();

      switch (groupId) {
        // Groups 1 to 3 share one flow: with write-settings access the storage step runs at once;
        // otherwise the write-settings request comes first and onActivityResult resumes it.
        case 1: {
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(1, i);
            } else {
              requestWriteSettings(1, i);
            }
          }
          // The selection is consumed even when the flag blocks it, so the base class never sees
          // these groups.
          return true;
        }
        case 2: {
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(2, i);
            } else {
              requestWriteSettings(2, i);
            }
          }
          return true;
        }
        case 3: {
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(3, i);
            } else {
              requestWriteSettings(3, i);
            }
          }
          return true;
        }
        case 4: {
          if (shareAllowed) {
            // Share information about an audio item
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(i);
              if (audioItem != null) {
                // Uses describeItem; an empty result is replaced by a listening_to message with
                // the station name.
                String message = describeItem(audioItem);
                if (message.length() == 0) {
                  message = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                     .show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                   .show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          return true;
        }
        case 6: {
          // Show the progress dialog, which starts getting the track info
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              audioItem.type.isLive();
              pendingItem = audioItem;
              // pendingItem must be set before showDialog, because onPrepareDialog reads it to
              // start the fetch.
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          return true;
        }
        case 11: {
          // Download a local copy of this item and play it afterwards
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              // Only downloadable, non-live items can be cached; other selections are consumed
              // with no effect.
              if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                // Get a reasonably unique request code
                int requestCode = IdGenerator.next();

                Playlist currentPlaylist = playlist;
                String title = audioItem.title;

                // Create play intent
                Intent playIntent = new Intent("com.syrania.operamusicradio.audio.action.PLAY",
                                               null,
                                               Radio249847.this,
                                               AudioService.class
                );
                // When the download finishes, the play intent tells the service which track,
                // player type and playlist id to use.
                playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", i);
                playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);

                if (currentPlaylist != null) {
                  playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", currentPlaylist.id);
                }

                // Set the playlist manager info so the service can load a new instance
                playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio249847_PlaylistManager.getActionPrefix());
                if ((title != null) && !title.isEmpty()) {
                  playIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", title);
                }

                // Create an intent to load the updated playlist
                Intent loadIntent = Radio249847_PlaylistManager.createLoadIntent(this, "Radio249847_playlist.json");
                // Each PendingIntent gets its own request code from IdGenerator.next(). The
                // platform matches PendingIntents by request code and intent, ignoring extras, so
                // distinct codes keep one track's extras from replacing another's.
                PendingIntent loadActivityIntent = PendingIntent.getService(this,
                                                                            IdGenerator.next(),
                                                                            loadIntent,
                                                                            0
                                                                           );
                // The load PendingIntent lets the service reload the saved playlist file itself.
                playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT", loadActivityIntent);

                // Pending intent that starts playback when the download is done
                PendingIntent activityIntent = PendingIntent.getService(this,
                                                                        requestCode,
                                                                        playIntent,
                                                                        0
                                                                       );

                if (activityIntent != null) {
                  // A bound cache service starts the download directly; otherwise the cache
                  // service is started with the URI, the autoplay flag and the play PendingIntent.
                  if (audioCacheService != null) {
                    audioCacheService.startDownload(audioItem.uri, false, true, activityIntent);
                  } else {
                    Intent downloadIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class
                    );
                    downloadIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", activityIntent);

                    startService(downloadIntent);
                  }

                  getEventName();
                  getActivityTitleForAnalytics();
                  Analytics.trackEvent("Radio", "Play", "Radio249847");
                } else {
                  // Error (PendingIntent.getService returned null)
                  Toast.makeText(this,
                                 R.string.error_unable_to_start_audio_service,
                                 Toast.LENGTH_LONG
                                )
                       .show();
                }
              }
            }
          }
          return true;
        }
        case 12: {
          // Download a local copy of this item without playing it
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                // Same direct-or-intent choice as the download-and-play case, but with autoplay
                // false and no play intent.
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri);
                } else {
                  Intent intent = new Intent(
                          "com.syrania.operamusicradio.AudioCache.action.DOWNLOAD",
                          null,
                          getApplicationContext(),
                          AudioCacheService.class
                  );
                  intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);

                  startService(intent);
                }
                return true;
              }
            }
          }
          return true;
        }
        case 13: {
          // Cancel the download of this item
          if (playlist != null) {
            // Cancelling works only through a bound cache service.
            if (audioCacheService != null) {
              AudioItem audioItem = playlist.getItem(i);
              if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.uri);
                return true;
              }
            }
          }
          return true;
        }
        // Both groups play the item through playTrack, exactly like a row click.
        case 14:
        case 15: {
          // Start playing this item
          playTrack(i);

          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio249847");
          return true;
        }
        case 16: {
          // Pause this item
          if (audioService != null) {
            if (playlist != null) {
              boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
              // Pause and stop act only when the service holds this playlist and the selected row
              // is its current index; any other row is consumed with no effect.
              boolean playingThisItem = playingThisPlaylist && playlist.isCurrentIndex(i);

              if (playingThisItem) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
              }
            }
          }
          return true;
        }
        case 17: {
          // Stop playing this item
          if (audioService != null) {
            if (playlist != null) {
              boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
              boolean playingThisItem = playingThisPlaylist && playlist.isCurrentIndex(i);

              if (playingThisItem) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
              }
            }
          }
          return true;
        }
        case 18: {
          // Reset this item
          if (audioService != null) {
            if (playlist != null) {
              boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
              boolean playingThisItem = playingThisPlaylist && playlist.isCurrentIndex(i);
              // Records whether anything changed, so the list redraws only when needed.
              boolean processedItem = false;

              // For the current item, service playback is reset and its cache progress is set to 0
              // when the cache service is bound. For any other row only the progress is reset,
              // which needs the cache service.
              if (playingThisItem) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.resetPlayback();
                processedItem = true;

                if (audioCacheService != null) {
                  audioCacheService.setProgress2(playlist.getUri(i), 0);
                }
              } else {
                if (audioCacheService != null) {
                  audioCacheService.setProgress2(playlist.getUri(i), 0);
                  processedItem = true;
                }
              }

              if (processedItem) {
                // Notify the adapter that its data set has changed and that it should refresh its views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
          }
          return true;
        }
        case 19: {
          // Let the user delete this locally cached item
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              // If the AudioCacheService is running, then use it to delete the item
              if (audioCacheService != null) {
                // A bound cache service deletes the item directly; otherwise the DELETE intent
                // carries the URI to a newly started service.
                audioCacheService.deleteCached(audioItem.uri);
                return true;
              }

              // Otherwise start service to delete the item
              Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE",
                                         null,
                                         getApplicationContext(),
                                         AudioCacheService.class
              );
              intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
              startService(intent);
              return true;
            }
          }
          return true;
        }
        // Unknown groups go to the base class.
        default:
          return super.onContextItemSelected(item);
      }
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Stores the pending pair before the dialog, so onActivityResult knows what to resume after the
   * settings screen.
   */
  private void requestWriteSettings(final int code, final int position) {
    pendingRequestCode = code;
    pendingRequestTrack = position;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            // Opens the system write-settings screen for this package; the result returns to
            // onActivityResult with code 50.
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.syrania.operamusicradio"));
            startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default: {
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
      }
    });
  }

  /**
   * Ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog: 2 is the info
   * dialog and 3 the progress dialog that starts the fetch.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);

    // Needed before onStart registers the receivers.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio249847_activity_title);

    // Initialize the audio controls
    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.radio_controls);
      // NO_ID leaves the inflated root with the id from its own layout instead of overriding it.
      musicControlsStub.setInflatedId(View.NO_ID);
      View audioView = musicControlsStub.inflate();
      // If inflation yields nothing, the stub is hidden, and the lazy lookups of buttons and text
      // views then find nothing and skip their work.
      if (audioView == null) {
        // The controls could not be inflated, so hide them
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    // Set listener for play control
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    // Set listener for pause control
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    // Set listener for stop control
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // Initialize the playlist's contents
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Tells the list that its own size does not depend on the adapter's content.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean savedTrackInfoShowing = false;

    if (accentColor == -1) {
      accentColor = StationNames.getDefaultId(this);
    }

    // Restores the fields onSaveInstanceState wrote; keys that were not written fall back to null,
    // false or 0.
    if (savedState != null) {
      savedTrackInfoShowing = savedState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = savedTrackInfoShowing;
      lastBadHtml = savedState.getString("LastBad7Html");
      pendingItem = savedState.getParcelable("GettingTrackInfo");
      // A fetch in progress counts as an open dialog, so the playlist below is reloaded with
      // maximum age 0.
      if (pendingItem != null) {
        savedTrackInfoShowing = true;
      }

      trackInfoTitle = savedState.getString("TrackInfoTitle");
      trackInfoAlbum = savedState.getString("TrackInfoAlbum");
      trackInfoArtist = savedState.getString("TrackInfoArtist");
      trackInfoYear = savedState.getString("TrackInfoYear");
      trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedState.getString("TrackInfoDescription");
      trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

      // Set the track title text and save it
      statusText = savedState.getString("StatusText");
      // Puts the saved title back into the view and into statusText.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
    }

    // AutoPlayTrack holds the index to play once the playlist and service are ready, or -1 for
    // none.
    Intent intent = getIntent();
    if (intent != null) {
      // Save auto play track number, if any
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // When the manager is idle, the playlist is either loaded from its file or built directly.
    // When it is busy, its broadcast delivers the result.
    if (!Radio249847_PlaylistManager.isLoadingOrExpanding(this)) {
      // Only expandable playlists go through the manager and get the refresh menu item.
      playlistExpandable = Playlist.isExpandable(this,
                                                 R.array.Radio249847_track_types,
                                                 R.array.Radio249847_track_files
                                                );
      if (playlistExpandable) {
        needRefreshAction = true;

        // Maximum age 0 is used when the info dialog was showing, otherwise 86400000 ms, which is
        // 24 hours.
        long maxAge = (savedTrackInfoShowing || showingTrackInfo) ? 0L : 86400000L;
        loadPlaylist(maxAge);
      } else {
        // Playlist is unchanging

        // Create base playlist that is used to make the current playlist
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio249847/radio_playlist_889780_740234_249847";
        // withResources returns a new expander, so the following fields are set on that one.
        Playlist.PlaylistExpander expander2 = expander.withResources(this,
                                                                 R.array.Radio249847_track_files,
                                                                 R.array.Radio249847_track_titles,
                                                                 R.array.Radio249847_track_descriptions,
                                                                 R.array.Radio249847_track_types
                                                                );
        expander2.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander2.shuffleMode = getPlaylistMode();
        expander2.repeatMode = Playlist.RepeatMode.OFF;
        expander2.playlistId = getClass().getName();
        playlist = expander2.build();

        // A directly built playlist can fill the list at once.
        refreshAdapter();
      }
    } else {
      // The flags are recomputed only on a fresh start; after recreation they were restored from
      // the bundle.
      if (savedState == null) {
        // Set expandable flag based on whether there are any URLs
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio249847_track_types,
                                                   R.array.Radio249847_track_files);
        needRefreshAction = playlistExpandable;
      }

      // While the manager is still expanding, the spinner is shown, or queued until the menu
      // exists.
      if (Radio249847_PlaylistManager.isExpanding(this)) {
        // Playlist is currently expanding
        showRefreshItem();
      }
    }

    // Route volume buttons' up/down events to control the stream output level
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Loads the content ad into the layout's ad container; onDelayedAdLoad repeats this.
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Get the current display's rotation
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // Apply the theme's toolbar colors to the controls
    applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      // An indeterminate progress dialog; onPrepareDialog, not this method, starts the fetch.
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling stops the running task and removes the dialog, so the next showDialog
            // builds a fresh one; without a task the cancel only dismisses it.
            if (trackInfoLoader != null) {
              trackInfoLoader.cancel(true);
              trackInfoLoader = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return progressDialog;
      }
      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(Radio249847.this);
        // The view is kept in a field, because onPrepareDialog fills it and onSaveInstanceState
        // reads its scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(Radio249847.this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
      }
    }

    // Other ids go to the base class.
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Don't show the share menu item unless it's allowed
    if (shareMenuVisible) {
      // The share item stays only when shareMenuVisible is true and is then pinned to the toolbar
      // with its icon; otherwise it is removed.
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Show the refresh menu item unless no refresh is needed
    if (needRefreshAction) {
      // The refresh item is kept only for expandable playlists. A spinner requested before the
      // menu existed is shown now.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefreshItem();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Hands the inflater and menu to the base class's three-argument variant.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    if (trackInfoLoader != null) {
      trackInfoLoader.cancel(true);
      trackInfoLoader = null;
    }
    pendingItem = null;

    // The reference is dropped here; the service itself was already unbound in onStop.
    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // False lets the base class handle the item too; the shuffle items always pass through, and
    // the repeat items pass through when there is no playlist.
    boolean handled = true;
    switch (item.getItemId()) {
      // This item only shows the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(Radio249847.this, R.string.no_current_track,
                       Toast.LENGTH_LONG
                      )
             .show();
        break;
      // Saves the scroll index and state first, so refreshAdapter can restore them when the
      // expanded playlist arrives.
      case R.id.refresh:
        // Save the listIndex and playerState
        savePlaybackState();

        // Refresh the list of tracks
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Refresh", "Radio249847");
        Analytics.logEvent("Radio", "Refresh", null);
        break;
      case R.id.share: {
        String message = "";
        // With a service track, the message is its now-playing text, unless that text is empty or
        // equals no_track, followed by the URI for a shareable item. Without one, the playlist's
        // current item is described instead.
        if ((audioService != null) && audioService.hasTrack()) {
          String status = audioService.getNowPlayingText();
          if ((status != null) && (status.length() > 0) && !status.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, status);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && audioItem.isShareable()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += audioItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          message = describeItem(playlist.getCurrentItem());
        }

        // If there was no description, then simply invite the user to share their listening status
        if (message.length() == 0) {
          // Falls back to a listening_to message with the station name, so the share intent never
          // carries empty text.
          message = getString(R.string.listening_to, StationNames.getName(this, accentColor));
        }

        // Share information about the current audio item
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      default:
        handled = false;
        break;
    }

    // Returns true for handled items and otherwise the base class result.
    return handled ? handled : super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    // Saves the scroll position and playback state on every pause.
    super.onPause();

    // Save current scroll position
    savePlaybackState();

    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO: {
        // Only fills the view while showingTrackInfo is set and the view exists.
        if (showingTrackInfo && (trackInfoView != null)) {
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            // An empty or missing title falls back to track_has_no_title.
            textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                             (trackInfoTitle) :
                             (getString(R.string.track_has_no_title))
                            );
          }

          // Artist
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Each section's heading, divider and text are shown together when its string is
          // non-empty, and hidden together otherwise, so no empty heading remains.
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // Album
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // Year
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // Shoutcast metadata
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // Description
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              // Restore the scroll position
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posting delays the scroll until after the dialog's layout pass, when the content
                // height is known. The offset is restored only when a description is shown.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      // Runs each time the progress dialog is prepared. The fetch chosen from the pending item
      // ends in showTrackInfo or in one of the posted closures.
      case DIALOG_GETTING_TRACK_INFO: {
        final AudioItem audioItem = pendingItem;
        if (audioItem != null) {
          // Live streams are queried with StreamInfoTask, unless the URI equals lastBadHtml; in
          // that case empty stats are shown at once and no request is sent.
          if (audioItem.type.isLive()) {
            // This is a remote stream
            if (isNewBadHtml(audioItem.uri)) {
              pendingItem = audioItem;
              // The closure gets the activity and item, and the task takes it as its callback; the
              // task is stored so it can be cancelled.
              Radio249847Closure15 streamInfoCallback = new Radio249847Closure15(this, audioItem);
              StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
              trackInfoLoader = streamInfoTask;
              streamInfoTask.execute(new String[]{audioItem.uri});
            } else {
              // Don't try to fetch the page, it's been marked bad
              showTrackInfo(audioItem, ListenerStats.empty());
            }
          } else {
            // Not a live stream
            pendingItem = audioItem;
            Radio249847Closure16 assetInfoCallback = new Radio249847Closure16(this, audioItem);
            // Assets are opened from the APK, other items are read from their URI, and both use
            // the same closure type.
            if (audioItem.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(assetInfoCallback);
              trackInfoLoader = assetInfoTask;
              try {
                String assetName = audioItem.uri;
                String folder = playlist.folder;
                // A non-empty folder is prefixed, for example folder "F" and URI "a.mp3" give the
                // asset "F/a.mp3".
                if ((folder != null) && (!"".equals(folder))) {
                  assetName = folder + "/" + assetName;
                }
                AssetFileDescriptor afd = getAssets().openFd(assetName);
                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                e.printStackTrace();
                // On an IOException the fetch state is cleared and a Radio249847Closure17 is
                // posted with the item.
                trackInfoLoader = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Radio249847Closure17(this, audioItem));
                }
              }
            } else {
              // Not an asset, so read the track info from its URI
              RemoteInfoTask remoteInfoTask = new RemoteInfoTask(assetInfoCallback);
              trackInfoLoader = remoteInfoTask;
              remoteInfoTask.execute(new String[]{audioItem.uri});
            }
          }
        } else {
          // Without a pending item a Radio249847Closure18 is posted and the error is logged.
          if (handler != null) {
            handler.post(new Radio249847Closure18(this));
          }
          Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // Codes 1 to 3 finish with the track stored in pendingRequestTrack. An empty result array,
        // or a refusal, leaves nothing done.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setMediaAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setMediaAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setMediaAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Clears the pending pair for every code, granted or not.
    pendingRequestCode = -1;
    pendingRequestTrack = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are rechecked. EXPANDED starts a new expansion, SAVED reloads the
    // file with a 24-hour maximum age, and any other status changes nothing.
    if (playlistExpandable) {
      AdManager.refresh();

      // Get PlaylistManager service's status
      PlaylistStatus status = Radio249847_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        // Expand the list of tracks in the playlist
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = 86400000L;
        loadPlaylist(maxAge);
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
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Read on every start, so a preference changed elsewhere applies on return.
    streamType = PodcastPreferences.getPlayerType(this);

    // Start audio service and bind to it
    if (!serviceBound && !serviceStarting) {
      // The START intent both names the service and carries player type 3; BIND_AUTO_CREATE
      // creates the service if needed.
      serviceStarting = true;
      Intent intent = new Intent("com.syrania.operamusicradio.audio.action.START", null, this,
                                 AudioService.class);
      intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }

    // Register to receive broadcasts from the service
    if (audioServiceReceiver == null) {
      // Each receiver is created and registered only while its field is null; onStop unregisters
      // and nulls each one, so registrations stay balanced.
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

    // Ask for SetRingtoneService broadcasts
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    // Ask for PlaylistManager broadcasts
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
              "com.syrania.operamusicradio.Radio249847.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.syrania.operamusicradio.Radio249847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.syrania.operamusicradio.Radio249847.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.syrania.operamusicradio.Radio249847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.syrania.operamusicradio.Radio249847.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Update the now playing text, seek bar, and playback buttons
    updateNowPlayingUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saves only expandable playlists, and skips the save while the manager is already saving or
    // expanding.
    if (playlistExpandable && !Radio249847_PlaylistManager.isSavingOrExpanding(this)) {
      // Save any unsaved changes to the playlist
      savePlaylist();
    }

    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    // Unbind from the audio service and stop listening for broadcasts
    if (serviceBound) {
      // Both flags are reset, so the next onStart binds again.
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // SetRingtoneService
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    // PlaylistManager service
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The cached views are dropped, so they are looked up again. The next updateNowPlayingUi also
    // rewrites the title from the service.
    trackTitleView = null;
    seekBar = null;

    // A spinner left running is cleared; if expansion is still running, onCreate or the manager
    // broadcasts decide what shows next.
    hideRefreshItem();
  }

  @Override
  protected void onToolbarSwatchReady(int palette, int defaultColor) {
    // A palette of -1 keeps the control strip's background; any other value is stored and painted
    // on it.
    if (palette != -1) {
      // Record the color so it can be prepared later if necessary
      toolbarColor = palette;

      LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlsLayout != null) {
        musicControlsLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColor(defaultColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * -1 means derive the color from the toolbar theme attribute. A theme id of 0 means the
   * attribute did not resolve, and toolbarThemeColor keeps its value.
   */
  private void applyToolbarColor(int defaultColor) {
    if (defaultColor == -1) {
      // Use theme's toolbar color to set the text/icon color
      int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (theme != 0) {
        int primaryColor = ThemeUtils.getTheme(this, theme);
        defaultColor = ThemeUtils.getTextColor(primaryColor);
        toolbarThemeColor = defaultColor;
      }
    } else {
      // Set the default color of the theme's toolbar icons and text
      toolbarThemeColor = defaultColor;
    }

    // toolbarTextColor starts as the theme color and becomes the accent color derived from the
    // theme when the attribute resolves.
    toolbarTextColor = toolbarThemeColor;
    int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (theme != 0) {
      int controlsColor = ThemeUtils.getTheme(this, theme);
      toolbarTextColor = ThemeUtils.getAccentColor(controlsColor, toolbarThemeColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      // SRC_IN keeps each icon's shape and replaces its pixels with toolbarThemeColor; the same
      // color is used for the title and clock text.
      imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(toolbarThemeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(toolbarThemeColor);
    }
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Gives the base class the audio_main layout.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Reconciles each item's cache entry with the files on disk and the service's play state off the
   * main thread, and returns whether anything changed. activity must be set before execute,
   * because doInBackground reads its fields without a null check.
   */
  final class PlaybackSyncTask extends AsyncTask {
    Radio249847 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;

      // Runs only with both a playlist and a cache service; otherwise it returns false.
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        // Visit each item in the playlist and make sure that its cache state is correct
        boolean connectedToWifi = NetworkState.isStorageAvailable();
        boolean connectedToNetwork = NetworkState.isOnline();

        if (activity.audioService != null) {
          boolean usingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service holds another playlist, AudioItem.empty() is the comparison item for
          // isCurrent.
          AudioItem currentItem = (usingPlaylist) ? (activity.audioService.getCurrentItem()) : (AudioItem.empty());
          int items = activity.playlist.size();
          for (int itemNumber = 0; itemNumber < items; itemNumber++) {
            // Checked before every item, so cancelling stops the loop between items.
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = activity.playlist.getItem(itemNumber);
            if (audioItem != null) {
              // If the audioCacheService is available, then make sure that this item is in the correct state
              String filename = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);

              // Only entries the cache service reports as ready are checked; the current-item
              // update below runs for every item.
              if (activity.audioCacheService.isReady(filename)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                // A marked entry is unmarked when the first flag is false or its file is missing.
                // A DOWNLOADED entry becomes marked when its file exists, or falls back to NONE.
                if (cacheItem.marked) {
                  // The cached copy must still exist
                  if (!connectedToWifi || !activity.isCachedFile(cacheItem.fileName)) {
                    activity.audioCacheService.setMarked(filename, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // This file has been downloaded. Make sure it still exists.
                  if (connectedToWifi && activity.isCachedFile(cacheItem.fileName)) {
                    activity.audioCacheService.setMarked(filename, true);
                  } else {
                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // A queued, downloadable, non-live item starts downloading once the device is
                // online.
                if (connectedToNetwork && (cacheState == CacheItem.CacheState.QUEUED)) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    // Start downloading the queued file
                    activity.audioCacheService.download(audioItem.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                           (cacheState == CacheItem.CacheState.STREAMING)) {
                  // This file is marked as playing, but it's no longer current
                  if (!usingPlaylist || !isCurrent) {
                    // An entry left in PLAYING or STREAMING that is no longer current is set to
                    // STOPPED.
                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The current item's entry follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused, and unchanged when stopped.
              if (usingPlaylist && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the marked and downloaded checks run.
          int items = activity.playlist.size();
          for (int itemNumber = 0; itemNumber < items; itemNumber++) {
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = activity.playlist.getItem(itemNumber);
            if (audioItem != null) {
              // If the audioCacheService is available, then make sure that this item is in the correct state
              String filename = audioItem.uri;
              if (activity.audioCacheService.isReady(filename)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                if (cacheItem.marked) {
                  // The cached copy must still exist
                  if (!connectedToWifi || !activity.isCachedFile(cacheItem.fileName)) {
                    activity.audioCacheService.setMarked(filename, false);
                  } else {
                    // Skips marking changed when a marked entry still has its file, and the next
                    // continue does the same for entries that need no change.
                    continue;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // This file has been downloaded. Make sure it still exists.
                  if (connectedToWifi && activity.isCachedFile(cacheItem.fileName)) {
                    activity.audioCacheService.setMarked(filename, true);
                  } else {
                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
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
        AudioCacheService service = activity.audioCacheService;
      }

      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object changed) {
      // Notify the adapter that its data set has changed and that it should refresh its views
      if (!isCancelled() && ((Boolean) changed).booleanValue()) {
        // Redraws the list only when not cancelled and something changed.
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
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

  // Handles PlaylistManager service broadcasts
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Loaded and expanded playlists follow the same steps: record whether the service used the
      // old playlist, adopt the manager's playlist, reset repeat to OFF and apply getPlaylistMode,
      // sync with the service, then refresh the list.
      if ("com.syrania.operamusicradio.Radio249847.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Loaded the saved playlist
        boolean usingPlaylist = ((audioService != null) &&
                                 ((audioService.getPlaylist() == null) ||
                                  audioService.getPlaylist().matches(playlist))
                                );
        // usingPlaylist is computed above, before playlist is replaced. It is true when the
        // service has no playlist or its playlist matches the old one.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Radio249847_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // syncWithService carries the service's current track over before the list is redrawn.
          syncWithService(playlist);

          refreshAdapter();
          // Writes the loaded playlist back through the manager.
          savePlaylist();

          // When the service used the old playlist, or had none, it receives the new one, even if
          // syncWithService skipped the handover.
          if (usingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          // Update the now playing text, seek bar, and playback buttons/item states
          updateNowPlayingUi();
          // Restarts the blinking clock for a paused service, since no Paused broadcast follows
          // the reload.
          if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              // Animate the time of day
              if (Radio249847.this.blinkTimer != null) {
                Radio249847.this.blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.syrania.operamusicradio.Radio249847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
        // Expand the playlist for the first time
        expandPlaylist();
      } else if ("com.syrania.operamusicradio.Radio249847.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
        // Replace the old playlist with the new one
        boolean usingPlaylist = ((audioService != null) &&
                                 ((audioService.getPlaylist() == null) ||
                                  audioService.getPlaylist().matches(playlist))
                                );
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        // Same steps as a load, without saving or a UI update; the spinner is hidden afterwards,
        // whether or not a playlist was delivered.
        Playlist newPlaylist = Radio249847_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithService(playlist);

          // Restore the scroll position and playback state
          refreshAdapter();

          if (usingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The refresh task is done
        hideRefreshItem();
      } else if ("com.syrania.operamusicradio.Radio249847.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)) {
        // Nothing to do
      } else if ("com.syrania.operamusicradio.Radio249847.PlaylistManager.broadcast.ERROR".equals(action)) {
        // There was an error
        String statusText = intent.getStringExtra(
                "com.syrania.operamusicradio.PlaylistManager.extra.STATUS"
        );
        if (statusText != null) {
          // The status string is converted with PlaylistStatus.valueOf, so it must name a
          // constant; only ERROR_EXPANDING changes anything, by hiding the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_SAVING: {
              break;
            }
            case ERROR_LOADING: {
              break;
            }
            case ERROR_EXPANDING: {
              hideRefreshItem();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }

  // Handles AudioCacheService broadcasts
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // Handles AudioService broadcasts
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Ignore broadcasts from the audio service that are for other playlists
      if (!isPlayingCurrentPlaylist()) {
        // Every broadcast is dropped unless the service holds this playlist, which also drops them
        // while audioService is null.
        return;
      }

      if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
        // Handle state change
        String stateText = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
        intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);

        // The state extra names an AudioService.PlaybackState constant. Each case sets the buttons
        // and blink timer, and the list is redrawn after any state.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
        switch (state) {
          // Preparing shows the service's now-playing text and the pause button, and resets the
          // seek bar and the clock to "0:00".
          case Preparing: {
            // Update the track title to show that we're working to prepare the item
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            // Display the pause button
            updatePlayButtons(true);

            // Stop the blink animation
            if (blinkTimer != null) {
              if (timeCurrentView != null) {
                // The blink is stopped only when the clock view exists, and the clock is then made
                // visible, so it never stays hidden mid-blink.
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }

            // Reset the seek bar and the time of day
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }
          case Stopped: {
            // The seek bar is looked up lazily here; onStop clears it.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");

            // Display the play button
            updatePlayButtons(false);

            // Stop the blink animation
            if (blinkTimer != null) {
              if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }

            // Clear the track title unless it says "No track"
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              // After stopping, the title is blanked unless it already reads no_track.
              setTrackTitle("");
            }

            break;
          }
          // Paused shows the play button and starts the blinking clock; position updates stop with
          // progressRunnable.
          case Paused: {
            updatePlayButtons(false);

            // Blink the time of day
            if (blinkTimer != null) {
              blinkTimer.start();
            }

            break;
          }
          // Playing refreshes the UI, which also restarts progressRunnable, then shows the pause
          // button and steady clock.
          case Playing: {
            // Refresh the track, time of day, and playback buttons
            updateNowPlayingUi();

            // Display the pause button
            updatePlayButtons(true);

            // Stop the blink animation
            if (blinkTimer != null) {
              if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }

            break;
          }
          default: {
            break;
          }
        }

        // Notify the adapter that its data set has changed and that it should refresh its views
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The redraw lets each row reflect the new state.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
        // Handle position change
        if (seekBar != null) {
          // A missing position extra counts as 0; without a seek bar only the clock changes.
          int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Handle now playing text change
        String nowPlayingText = intent.getStringExtra(
                "com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT"
        );

        // Empty text becomes no_track. For example, while stopped with a title of no_track, a new
        // text replaces it.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          // While stopped, a non-empty text is blanked if the title already shows something other
          // than no_track.
          if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
            // If there is a current status text that isn't "No track", then ignore it
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }

        setTrackTitle(nowPlayingText);
      } else if ("com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)) {
        // Track changed so nothing need be done
      } else if ("com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
        // Handle error
        String errorText = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
        // A non-null error message replaces the title; a missing one changes nothing.
        if (errorText != null) {
          setTrackTitle(errorText);
        }
      }
    }
  }
}
