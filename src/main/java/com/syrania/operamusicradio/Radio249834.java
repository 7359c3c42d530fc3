/*
 * Drives a radio playlist screen: it shows the station list in a RecyclerView, binds to
 * AudioService for playback and AudioCacheService for downloads, and turns button, row and
 * context-menu actions into service intents or direct service calls. The playlist either comes
 * from Radio249834_PlaylistManager, which loads, expands and saves it in a background service and
 * reports back through local broadcasts handled by PlaylistManagerReceiver, or is built in place
 * from resource arrays. The playlist, audioService and the pending-permission and
 * pending-track-info fields are shared state that callbacks, dialogs and receivers read and reset.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and unregisters
 * them, so broadcasts reach this screen only between those two calls.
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
 * Activity that is its own click listener for the transport buttons and also the row click and row
 * context-menu listener for PlaylistAdapter; refreshPlaylistView passes this for all three roles
 * when it creates the adapter.
 */
@SuppressWarnings("deprecation")
public class Radio249834 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ItemContextListener {
  private static boolean enabled = true;
  /**
   * Station id used for the fallback share text; -1 until onCreate replaces it with
   * StationNames.getDefaultId.
   */
  int themeId = -1;
  /**
   * Static, so one checker serves every instance; isParentReachable asks it about the "material"
   * parent.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Obtained in onCreate; onStart registers the three receivers on it and onStop removes them, so
   * the two must stay paired.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Ringtone kind waiting on a permission (1 ringtone, 2 notification, 3 alarm); -1 means nothing
   * is pending. It doubles as the permission request code, so onRequestPermissionsResult can map
   * the answer back to a kind.
   */
  private int pendingPermissionType = -1;
  /**
   * Playlist index of the track waiting on that permission; reset to -1 together with the type on
   * every success, refusal or cancel.
   */
  private int pendingPermissionArg = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created once by showToast and then reused, so a new message replaces the text of the visible
   * toast rather than queuing another one.
   */
  private Toast toast = null;
  /**
   * Set when the instance is about to be retained for recreation and cleared again by the next
   * onPause.
   */
  private boolean retainingConfig;
  /**
   * ARGB white at alpha 0xDF, about 87% opacity; kept until applyToolbarTheme derives a color from
   * the theme or the image swatch.
   */
  private int toolbarTextColor = 0xdfffffff;
  private int toolbarAccentColor = 0xdfffffff;
  private int swatchColor;
  /**
   * True from onServiceConnected until onStop unbinds or the service disconnects.
   */
  private boolean serviceBound = false;
  /**
   * Set before bindService is called so onStart does not bind a second time while the first
   * connection is still pending.
   */
  private boolean serviceBinding = false;
  private boolean cacheBound;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = false;
  private boolean showShareAction = false;
  /**
   * Taken from the binder in onServiceConnected; null before that and after onDestroy, so every
   * use is guarded.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private boolean blinkingVisible = false;
  /**
   * Created with the no-argument constructor on the thread that builds the activity, so runnables
   * posted to it run on the UI thread's looper.
   */
  private final Handler handler = new Handler();
  /**
   * Asks for track 0 to play once the service and playlist are ready; cleared as soon as a play is
   * attempted.
   */
  private boolean autoPlayFirst;
  /**
   * Track index from the launching intent's AutoPlayTrack extra; it takes precedence over
   * autoPlayFirst and is reset to -1 after one use.
   */
  private int autoPlayFirstIndex = -1;
  private int rotation = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * When true the playlist goes through Radio249834_PlaylistManager (load, expand, save); when
   * false onCreate builds it directly from resource arrays.
   */
  private boolean playlistExpandable;
  /**
   * True while the track info dialog is up; saved across recreation so onCreate can force an
   * immediate playlist load.
   */
  boolean showingTrackInfo;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is absent so
   * onSaveInstanceState can restore it.
   */
  private String statusText;
  private MenuItem refreshMenuItem;
  /**
   * Remembers that a refresh spinner was requested before the options menu existed, so
   * onCreateOptionsMenu can show it later.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes the item
   * when false.
   */
  private boolean needRefreshAction;
  private View trackInfoView;
  /**
   * The trackInfo fields are the content of dialog 2: showTrackInfo writes them, onCreate restores
   * them, and onPrepareDialog reads them.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info dialog 3 is currently fetching; saved as a parcelable so a recreated activity
   * can retry the fetch.
   */
  AudioItem pendingItem;
  /**
   * Fetch task started in onPrepareDialog; cancelled by the progress dialog's cancel and by
   * onDestroy, and cleared by showTrackInfo.
   */
  TrackInfoTask pendingTask;
  /**
   * Uri whose info page was recorded as unusable; isNewTrackInfoHtml compares against it. Declared
   * volatile so a value written on another thread is seen on the UI thread.
   */
  volatile String lastBadTrackInfoHtml;
  /**
   * Cache reconciliation task; onStop cancels it, and the task checks for cancellation before each
   * playlist item.
   */
  private Radio249834.PlaylistCacheTask cacheSyncTask;
  private Playlist playlist;
  /**
   * Vertical scroll offset of the track info text, captured on save and applied after the dialog
   * lays out.
   */
  int trackInfoScrollY;
  private CacheBindingTask interstitialAd;
  // widgets
  private SeekBar seekBar;
  /**
   * Widget references are looked up lazily; onStop and playTrack null some of them so the next use
   * finds the current view again.
   */
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

    /**
     * Builds the share sentence for a track: the title with any of album, artist and year in
     * parentheses, separated by commas, then the uri when the item is shareable. Example: title
     * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)", which is then
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
      String text = "";
      if (item != null) {
        String title = item.title;
        if (title != null && title.length() > 0) {
          String album = item.album;
          String artist = item.artist;
          String year = item.year;

          // Null and empty strings count the same, so a blank field never produces an empty slot
          // between commas.
          boolean hasAlbum = (album != null && album.length() > 0);
          boolean hasArtist = (artist != null && artist.length() > 0);
          boolean hasYear = (year != null && year.length() > 0);

          // The branches below put a comma only between parts that are present; when all three are
          // absent the bare title is used and no parentheses appear.
          if (hasAlbum || hasArtist || hasYear) {
            text = title + " (";
            if (hasAlbum) {
              text += album;
              if (hasArtist) {
                text += ", " + artist;
              }
              if (hasYear) {
                text += ", " + year;
              }
            }
            else if (hasArtist) {
              text += artist;
              if (hasYear) {
                text += ", " + year;
              }
            }
            else if (hasYear) {
              text += year;
            }
            text += ")";
          }
          else {
            text = title;
          }

          // A shareable item's uri is appended after a space, so recipients get a link along with
          // the title.
          if (item.isShareable()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += item.uri;
          }
        }
        else {
          // Without a title the uri alone is used, whether or not the item is shareable; when
          // there is neither, the text stays empty.
          String url = item.uri;
          if (url != null && url.length() > 0) {
            text = item.uri;
          }
        }
      }

      // The text is formatted into listening_to even when it is empty, so in that case the result
      // is just the resource's surrounding words.
      return getString(R.string.listening_to, new Object[] { text });
    }

    /**
     * Second stage of the ringtone flow: records the request, then either asks for external
     * storage write access or, if it is already granted, applies the ringtone at once. Request
     * codes 1, 2 and 3 map to RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM,
     * here and in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int trackId) {
      // Stored before any dialog appears because the dialog and permission callbacks run later and
      // read these fields, not the arguments.
      pendingPermissionType = requestCode;
      pendingPermissionArg = trackId;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {
        // When the platform says a rationale should be shown, the system request is made only
        // after the user confirms the explanatory dialog.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                      // Reads the field rather than the argument; it still holds the request code
                      // unless a cancel path has reset it.
                      ActivityCompat.requestPermissions(Radio249834.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                      break;
                    }
                    // Cancel and any other button drop the pending request, so a later grant
                    // cannot apply a stale track.
                    case Dialog.BUTTON_NEGATIVE: {
                      pendingPermissionType = -1;
                      pendingPermissionArg = -1;
                      break;
                    }
                    default: {
                      pendingPermissionType = -1;
                      pendingPermissionArg = -1;
                      break;
                    }
                  }
                }
              }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                  pendingPermissionType = -1;
                  pendingPermissionArg = -1;
                }
              });
        }
        else {
          // The answer arrives in onRequestPermissionsResult under this same code.
          ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
      }
      else {
        // Permission is already held: apply immediately, then clear the pending state here since
        // no callback will.
        switch (requestCode) {
          case 1: {
            setRingtone(trackId, RingtoneManager.TYPE_RINGTONE);
            break;
          }
          case 2: {
            setRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);
            break;
          }
          case 3: {
            setRingtone(trackId, RingtoneManager.TYPE_ALARM);
            break;
          }
        }

        pendingPermissionType = -1;
        pendingPermissionArg = -1;
      }
    }

    /**
     * Asks the playlist manager service to load the saved Radio249834_playlist.json; the outcome
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     * The argument is sent as the MAX_AGE_MILLISECS extra; callers pass 0 or 86400000 (24 hours).
     */
    private void loadPlaylist(long minAgeToLoadInMilliseconds) {
      Intent intent = new Intent("com.syrania.operamusicradio.Radio249834.PlaylistManager.action.LOAD", null, this, Radio249834_PlaylistManager.class);
      intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249834_playlist.json");
      intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", minAgeToLoadInMilliseconds);
      startService(intent);
    }

    /**
     * Final step of the info fetch: fills the trackInfo fields from the item and optional listener
     * stats and shows dialog 2. The work is posted to handler so it runs on the UI thread whatever
     * thread the caller is on.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
      // Cleared first so the progress dialog's cancel handler and onSaveInstanceState no longer
      // see a fetch in flight.
      pendingTask = null;
      pendingItem = null;
      if (handler != null) {
        handler.post(new Runnable() {
                @Override
                public final void run() {
                  // Drops the progress dialog entirely so a later request builds it afresh.
                  removeDialog(3);
                  // Compared by reference with the value ListenerStats.empty() returns; any other
                  // instance takes the stats branch.
                  if (stats != null && stats != ListenerStats.empty()) {
                    String nl = System.getProperty("line.separator");
                    // Example: item title "Station" and stream song "Tune" give "Station", a blank
                    // line, then "Tune"; an empty song title leaves just the item title.
                    trackInfoTitle = (stats.getSongTitle().length() > 0 ? item.title + nl + nl + stats.getSongTitle() : item.title);
                    // Five lines: online or offline, current and unique listeners, peak, maximum,
                    // and bitrate, joined by the platform line separator.
                    trackInfoShoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                            + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl
                            + getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl
                            + getString(R.string.metadata_max_listeners, stats.maxListeners) + nl
                            + getString(R.string.metadata_bitrate, stats.bitrate);
                  }
                  else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                  }

                  // Artist, album and year are always blanked on this path, so onPrepareDialog
                  // hides those sections for anything shown through it.
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                  // The analytics label depends on whether the item's uri has been recorded as
                  // unusable.
                  Analytics.logEvent("Radio", "Show Track Info", (isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
                }
              });
      }
    }

  /**
   * Static forwarder that lets code holding a Radio249834 reference reach the private
   * showTrackInfo.
   */
  static void showTrackInfo(Radio249834 radio, AudioItem item, ListenerStats stats) {
    radio.showTrackInfo(item, stats);
  }

  /**
   * Resets the saved scroll offset and returns the assigned value, 0, like an assignment
   * expression.
   */
  static int resetTrackInfoScroll(Radio249834 radio) {
    radio.trackInfoScrollY = 0;
    return 0;
  }

  /**
   * Clears the field and returns the assigned value, null; clearPendingTask below follows the same
   * pattern.
   */
  static AudioItem clearPendingItem(Radio249834 radio) {
    radio.pendingItem = null;
    return null;
  }

  static TrackInfoTask clearPendingTask(Radio249834 radio) {
    radio.pendingTask = null;
    return null;
  }

  /**
   * Applies the shuffle mode to both the activity's playlist and the service's playlist, since
   * they can be separate objects, then persists it under PLAYLIST_MODE. A null or empty message
   * suppresses the toast, which is how the options menu sets the mode silently.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    Playlist p = null;
    if (audioService != null) {
      p = audioService.getPlaylist();
    }

    if (p != null) {
      p.shuffleMode = mode;
    }

    SharedPreferences prefs = getPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the choice is on disk before the method returns.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Like setShuffleMode, but the service side goes through audioService.setRepeatMode and the
   * value is persisted under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The same click listener serves OK and Cancel and tells them apart by the button constant; back
   * or an outside touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogInterfaceOnClickListener, DialogInterface.OnCancelListener dialogInterfaceOnCancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message)
      .setPositiveButton(android.R.string.ok, dialogInterfaceOnClickListener)
      .setNegativeButton(android.R.string.cancel, dialogInterfaceOnClickListener)
      .setOnCancelListener(dialogInterfaceOnCancelListener)
      .create()
      .show();
  }

  /**
   * Shows exactly one of play and pause: pause only when the service is playing and its playlist
   * matches this screen's. Playing some other playlist therefore still shows play.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean playing = (isPlaying && isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private static boolean isSeekable() {
    return false;
  }

  /**
   * True only when the cache service is bound, the name is non-empty and the file the service maps
   * it to exists on disk.
   */
  private boolean isCachedFileValid(String path) {
    return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getCachePath(path)).exists();
  }

  /**
   * True for any non-null uri other than the one recorded in lastBadTrackInfoHtml; a null uri is
   * never new. Example: with "b" recorded, "a" gives true and "b" gives false.
   */
  private boolean isNewTrackInfoHtml(String html) {
    if (html != null && !html.equals(lastBadTrackInfoHtml)) {
      return true;
    }

    return false;
  }

  /**
   * First stage of the ringtone flow when system settings cannot be written: records the request
   * and, on OK, opens the manage-write-settings screen for this package with request code 50.
   * onActivityResult then resumes with requestStoragePermission if access was granted.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int trackId) {
    pendingPermissionType = ringtoneType;
    pendingPermissionArg = trackId;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.syrania.operamusicradio"));
                startActivityForResult(intent, 50);
                break;
              }
              case Dialog.BUTTON_NEGATIVE: {
                pendingPermissionType = -1;
                pendingPermissionArg = -1;
                break;
              }
              default: {
                pendingPermissionType = -1;
                pendingPermissionArg = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionArg = -1;
          }
        });
  }

  // Aligns the audio service with a freshly loaded playlist, keeping the current track if it is the same list.
  private void syncServicePlaylist(Playlist loaded) {
    if (audioService != null && loaded != null) {
      Playlist current = audioService.getPlaylist();
      // With no playlist in the service, the index and state copying is skipped and the loaded
      // list is simply installed below.
      if (current != null) {
        Playlist.prepare();
        // Callers assign playlist to the loaded list before calling, so this compares the
        // service's list with the loaded one; when they are equal only the playback state is
        // copied.
        if (!current.isEqualTo(playlist)) {
          // A different, non-matching list in the service is left alone: the method returns
          // without touching the service.
          if (!current.matches(loaded)) {
            return;
          }

          int index = current.getCurrentIndex();
          // The stored index is trusted only when it points at the item the service is actually
          // playing; otherwise that item is looked up in the loaded list by identity and then by
          // uri, giving -1 when absent.
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = loaded.indexOf(currentItem);
              if (index == -1) {
                index = loaded.indexOfUri(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }

          // An invalid index such as -1 leaves the loaded list's own current index unchanged.
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }

        // Copied so the new list reports the same playing, paused or stopped state as the one it
        // replaces.
        loaded.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(loaded);
      audioService.playerType = 3;
    }
  }

  /**
   * Shows the message on the single shared toast; null or empty messages are ignored.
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

  private static boolean showsElapsedTime() {
    return true;
  }

  /**
   * Picks the control colors. A textColor of -1, which is also the int value of opaque white
   * 0xFFFFFFFF, means look up the toolbar_theme attribute; if that lookup fails the previous color
   * is kept. The accent starts as the text color and is replaced by the theme's accent when the
   * theme resolves.
   */
  private void applyToolbarTheme(int textColor) {
    if (textColor == -1) {
      int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeResId));
      }
    }
    else {
      toolbarTextColor = textColor;
    }

    toolbarAccentColor = toolbarTextColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, toolbarTheme), toolbarTextColor);
    }

    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
      // SRC_IN keeps the icon's shape and alpha but replaces its color with the text color.
      play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(toolbarTextColor);
    }

    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(toolbarTextColor);
    }

    ImageView stop = (ImageView)findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Receives the bound AudioService and reconciles it with this screen: refreshes the controls,
   * restarts blinking if paused on this list, then shares or adopts the playlist and runs any
   * pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Cast through the app's ServiceBinder type, so the bind intent must target a service that
      // returns that binder.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      showsElapsedTime();
      updatePlaybackUi();
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist p = audioService.getPlaylist();
        // An empty service takes this screen's playlist.
        if (p == null || p.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(isCachingEnabled());
        }
        else if (playlist.matches(p)) {
          playlist = p;
          audioService.playerType = 3;
          audioService.setAutoPlay(isCachingEnabled());
          isCachingEnabled();
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(p);
          }
        }

        isCachingEnabled();
        // A specific index from the launching intent wins over autoPlayFirst; both are consumed
        // here so the play happens once.
        if (autoPlayFirstIndex >= 0) {
          playTrack(autoPlayFirstIndex);
          autoPlayFirstIndex = -1;
          autoPlayFirst = false;
        }
        else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Receives the bound cache service, selects audio_cache.dat as its current cache and passes this
   * screen's own cache file name to mergeAndDelete.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;

      audioCacheService.setCurrentCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio249834_cache.dat");
      isCachingEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      interstitialAd = null;
      isCachingEnabled();
    }
  };

  /**
   * Blinks the elapsed-time label while paused: each tick applies the current flag and then flips
   * it, so successive ticks alternate visible and invisible. Code that stops the timer also forces
   * the label visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        if (blinkingVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        }
        else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }

        blinkingVisible = !blinkingVisible;
      }
    }
  });

    @Override
    protected String getActivityTypeForAnalytics() {
      return "Radio";
    }

  /**
   * Refreshes the elapsed time once a second while the service is playing: it reposts itself after
   * 1000 ms only if isPlaying is still true, so the loop ends on pause or stop and
   * updatePlaybackUi starts it again. A position of -1 is shown as 0:00.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        int position;
        if (seekBar != null) {
          position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            // Posted on the seek bar when there is one, otherwise on the time label, so the next
            // run happens on the UI thread.
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else {
          showsElapsedTime();
          position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

    @Override
    protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio249834_activity_title);
    }

  private static boolean showsNowPlayingText() {
    return true;
  }

  private static boolean isCachingEnabled() {
    return false;
  }

  private static Playlist.RepeatMode getRepeatModeOff() {
    return Playlist.RepeatMode.OFF;
  }

    @Override
    protected boolean getHandleCustomWindowColor() {
      return false;
    }

  /**
   * Maps a RingtoneManager type to its display name for setRingtone's error messages; any other
   * value throws IllegalArgumentException.
   */
  private String ringtoneTypeName(int ringtoneType) {
    int nameResId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        nameResId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        nameResId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        nameResId = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }

    return getString(nameResId);
  }

  /**
   * Yields "radio_event" from the lower-cased activity name.
   */
  private static String analyticsEventName() {
    String activityName = "Radio";
    return activityName.toLowerCase() + "_event";
  }

    @Override
    public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
      return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
      return true;
    }

    @Override
    protected void setContentView() {
      setContentView(R.layout.audio_main);
    }

    /**
     * After the base class's delayed load, fills the content ad slot as well.
     */
    @Override
    public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

  /**
   * Handles the return from the manage-write-settings screen (request code 50). If writing is now
   * allowed and both pending values are set, the flow continues to the storage permission step
   * with the same ringtone kind and track; otherwise the pending request is dropped. Every result
   * is still passed to the base class.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionArg != -1) {
          requestStoragePermission(pendingPermissionType, pendingPermissionArg);
        }
      }
      else {
        pendingPermissionType = -1;
        pendingPermissionArg = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes the control bar's buttons. Play, pause and stop go to the service as intents; previous
   * and next step the service when it is playing this list and otherwise only move the local
   * selection; the indicator buttons toggle shuffle and cycle repeat.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // The service is handed this screen's playlist first, so play always starts this list at
          // its current index, or at 0 when there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
          intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
          startService(intent);
          analyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio249834");
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // When the service is on another list or idle, only the highlighted row changes and
        // nothing starts playing.
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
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
      }
      else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE; with no playlist the current mode comes from
        // getShuffleMode.
        if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
        // Without a playlist the cycle starts from OFF.
        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode) {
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

    /**
     * Dispatches row context-menu choices: the item id carries the playlist position and the group
     * id the action. onCreateItemContextMenu adds groups 6 (info), 1 to 3 (ringtone kinds) and 4
     * (share); the remaining groups handle playback, progress and cache actions for a position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      // -1 is not a row position, so the item belongs to the base class.
      if (itemId == -1) {
        return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      Intent intent = null;
      switch (groupId) {
        // Stores the row as pendingItem and opens dialog 3, whose onPrepareDialog starts the
        // fetch.
        case 6: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              audioItem.type.isLive();
              pendingItem = audioItem;
              showDialog(3);
            }
          }

          return true;
        }
        // If system settings are already writable the flow goes straight to storage permission;
        // otherwise the write-settings screen comes first. The group id doubles as the request
        // code, 1 to 3.
        case 1: {
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(1, itemId);
            }
            else {
              requestWriteSettingsPermission(1, itemId);
            }
          }

          return true;
        }
        case 2: {
          if (notificationSoundEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(2, itemId);
            }
            else {
              requestWriteSettingsPermission(2, itemId);
            }
          }

          return true;
        }
        case 3: {
          if (alarmSoundEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(3, itemId);
            }
            else {
              requestWriteSettingsPermission(3, itemId);
            }
          }

          return true;
        }
        // Shares a description of the row through ACTION_SEND as plain text; a missing playlist or
        // item shows an error toast instead.
        case 4: {
          if (shareEnabled) {
            int messageResId = 0;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null) {
                String text = describeTrack(audioItem);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, new Object[] { StationNames.getName(this, themeId) });
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              }
              else {
                messageResId = R.string.error_could_not_get_selected_item;
              }
            }
            else {
              messageResId = R.string.error_no_playlist;
            }

            if (messageResId != 0) {
              Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }

          return true;
        }
        // Resets stored progress for the row. If it is the service's current track, playback is
        // reset as well; otherwise only the cache service's stored progress is set to 0, which
        // needs the cache service bound. Rows are redrawn only when something was reset.
        case 18: {
          if (audioService != null && playlist != null) {
            boolean reset = false;
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.resetPlayback();
              if (audioCacheService != null) {
                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
              }

              reset = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(itemId), 0);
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
        }
        // Downloads the row and plays it afterwards: a PLAY intent for the track, playlist id and
        // manager prefix, plus a nested PendingIntent that reloads the playlist, is wrapped in a
        // PendingIntent handed to the cache download. Live and non-downloadable items are ignored.
        case 11: {
          if (playlist != null) {
            Intent intentToStartWithAutoPlay;
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
              // Each PendingIntent gets its own request code from IdGenerator because
              // PendingIntents whose intents differ only in extras are matched by request code;
              // sharing one would reuse the earlier extras.
              int intentRequestCode = IdGenerator.next();
              Playlist p = playlist;
              String trackTitle = audioItem.title;

              intentToStartWithAutoPlay = new Intent("com.syrania.operamusicradio.audio.action.PLAY", null, this, AudioService.class);
              intentToStartWithAutoPlay.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", itemId);
              intentToStartWithAutoPlay.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
              if (p != null) {
                intentToStartWithAutoPlay.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", p.id);
              }

              intentToStartWithAutoPlay.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio249834_PlaylistManager.getPrefix());
              if (trackTitle != null && !trackTitle.isEmpty()) {
                intentToStartWithAutoPlay.putExtra("com.syrania.operamusicradio.extra.TITLE", trackTitle);
              }

              Intent playlistIntent = Radio249834_PlaylistManager.createLoadIntent(this, "Radio249834_playlist.json");
              intentToStartWithAutoPlay.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
              PendingIntent resultPendingIntent = PendingIntent.getService(this, intentRequestCode, intentToStartWithAutoPlay, 0);
              if (resultPendingIntent != null) {
                // With the cache service bound the download starts by direct call; otherwise an
                // intent carries the uri and the autoplay PendingIntent to the service.
                if (audioCacheService != null) {
                  audioCacheService.startDownload(audioItem.uri, false, true, resultPendingIntent);
                }
                else {
                  intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                  intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", resultPendingIntent);
                  startService(intent);
                }

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio249834");
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }

          return true;
        }
        // Download only, with AUTOPLAY false; again limited to downloadable, non-live items.
        case 12: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri);
              }
              else {
                intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }

          return true;
        }
        // Cancelling needs the bound cache service; when it is unbound nothing happens.
        case 13: {
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }

          return true;
        }
        // Pause here, and stop in the next group, act only when the row is the service's current
        // track in a matching playlist.
        case 16: {
          if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }

          return true;
        }
        case 17: {
          if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }

          return true;
        }
        // Deletes the cached copy, by direct call when bound or by a DELETE intent otherwise.
        case 19: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCached(audioItem.uri);
              }
              else {
                intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }

          return true;
        }
        case 14:
        case 15: {
          playTrack(itemId);
          analyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio249834");
          return true;
        }
        default: {
          return super.onContextItemSelected(item);
        }
      }
    }

    /**
     * Builds the screen: inflates the radio controls into the stub, wires the buttons and list,
     * restores saved state, reads the auto-play extra, and chooses where the playlist comes from.
     * Service-dependent setup waits for onStart and onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio249834_activity_title);
      ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
      if (viewStub != null) {
        viewStub.setLayoutResource(R.layout.radio_controls);
        // NO_ID lets the inflated root keep the id declared in the radio_controls layout instead
        // of taking a replacement id.
        viewStub.setInflatedId(View.NO_ID);
        View inflatedView = viewStub.inflate();
        if (inflatedView == null) {
          viewStub.setVisibility(View.GONE);
        }
      }

      if (playButton == null) {
        playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
        playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
        pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
        pauseButton.setOnClickListener(this);
      }

      if (stopButton == null) {
        stopButton = (ImageButton)findViewById(R.id.stop);
      }
      if (stopButton != null) {
        stopButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Adapter changes do not resize the list view itself, so RecyclerView can skip relayout of
      // its own bounds on updates.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (themeId == -1) {
        themeId = StationNames.getDefaultId(this);
      }
      boolean refreshTrackInfo = false;
      // Keys read here must match those written by onSaveInstanceState.
      if (savedInstanceState != null) {
        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
        pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        // A fetch was in progress when state was saved; this forces an immediate playlist reload
        // below.
        if (pendingItem != null) {
          refreshTrackInfo = true;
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

      Intent intent = getIntent();
      if (intent != null) {
        // Reads AutoPlayTrack, -1 when absent; the value is consumed by onServiceConnected or
        // refreshPlaylistView.
        autoPlayFirstIndex = intent.getIntExtra("AutoPlayTrack", -1);
        intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayFirst = false;

      // If the manager is already loading or expanding, no new request is made and the running
      // one's broadcast supplies the playlist.
      if (!Radio249834_PlaylistManager.isLoadingOrExpanding(this)) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio249834_track_types, R.array.Radio249834_track_files);
        if (playlistExpandable) {
          needRefreshAction = true;
          // Max age is 0 when the track info dialog was up or a fetch was pending, otherwise
          // 86400000 ms, that is 24 x 60 x 60 x 1000, one day.
          loadPlaylist((showingTrackInfo || refreshTrackInfo ? 0L : 86400000L));
        }
        else {
          // Non-expandable lists are built at once from the track resource arrays under the asset
          // folder, with repeat off and the current shuffle mode.
          Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
          expander.folder = "Radio249834/radio_playlist_889780_740234_249834";
          Playlist.PlaylistExpander tracksExpander = expander
            .withResources(this,
                        R.array.Radio249834_track_files, R.array.Radio249834_track_titles, R.array.Radio249834_track_descriptions, R.array.Radio249834_track_types);
          tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
          tracksExpander.shuffleMode = getShuffleMode();
          tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
          tracksExpander.playlistId = getClass().getName();

          playlist = tracksExpander.build();
          refreshPlaylistView();
        }
      }
      else {
        if (savedInstanceState == null) {
          // On a fresh start both flags are recomputed from the resources; after recreation the
          // restored values are kept.
          needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio249834_track_types, R.array.Radio249834_track_files);
        }

        // Shows the spinner now, or defers it until the menu exists.
        if (Radio249834_PlaylistManager.isExpanding(this)) {
          updateRefreshMenuItem();
        }
      }

      // Hardware volume keys then adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
        rotation = display.getRotation();
      }

      applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 the fetch progress; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
        case 2: {
          // Kept in trackInfoView because onPrepareDialog fills it and onSaveInstanceState reads
          // its scroll offset.
          trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          dialog = builder.setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                          // Both closing paths clear showingTrackInfo so the dialog is not
                          // reopened after recreation.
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
          ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                  // Cancelling with a running task cancels it, clears the pending fields and
                  // removes the dialog so the next request rebuilds it; without a task the dialog
                  // just closes.
                  if (pendingTask != null) {
                    pendingTask.cancel(true);
                    pendingTask = null;
                    pendingItem = null;
                    removeDialog(3);
                  }
                }
              });
          dialog = progressDialog;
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
     * Share is either promoted to an always-visible action with an icon or removed. The refresh
     * item is kept only when needRefreshAction is set, and a spinner requested earlier is applied
     * now through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      if (showShareAction) {
        MenuItem share = menu.findItem(R.id.share);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setIcon(R.drawable.ic_share_black_24dp);
          }
        }
      }
      else {
        menu.removeItem(R.id.share);
      }

      if (needRefreshAction) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (startProgressWhenReady) {
          updateRefreshMenuItem();
        }
      }
      else {
        // Null so updateRefreshMenuItem and hideRefreshAction leave the removed item alone.
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any info fetch and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
      if (pendingTask != null) {
        pendingTask.cancel(true);
        pendingTask = null;
      }

      pendingItem = null;
      audioService = null;

      super.onDestroy();
    }

    /**
     * Handles options: share, refresh, stop, and the shuffle and repeat choices. Items this method
     * does not claim fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      boolean didSomething = false;
      switch (item.getItemId()) {
        case R.id.goto_current_track: {
          didSomething = true;
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          break;
        }
        case R.id.share: {
          String text = "";
          // Share text preference: the service's now-playing text unless it is the no_track
          // placeholder, plus the uri for a shareable item; otherwise the local current track's
          // description; otherwise the station name.
          if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
              text = getString(R.string.listening_to, title);
            }

            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isShareable()) {
              if (text.length() > 0) {
                text += " ";
              }

              text += audioItem.uri;
            }
          }
          else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeTrack(playlist.getCurrentItem());
          }

          if (text.length() == 0) {
            text = getString(R.string.listening_to, new Object[] { StationNames.getName(this, themeId) });
          }

          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, text);

          startActivity(intent);

          didSomething = true;
          break;
        }
        case R.id.refresh: {
          // Scroll and track state are saved first so they outlive the playlist being replaced by
          // the expansion result.
          savePlaybackState();
          expandPlaylist();
          analyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Refresh", "Radio249834");
          Analytics.logEvent("Radio", "Refresh", null);
          didSomething = true;
          break;
        }
        case R.id.stop: {
          didSomething = true;
          if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }

          break;
        }
        case R.id.shuffle_mode_on: {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
          break;
        }
        case R.id.shuffle_mode_off: {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
          break;
        }
        // Repeat choices apply only when a playlist exists.
        case R.id.repeat_mode_off: {
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            didSomething = true;
          }

          break;
        }
        case R.id.repeat_mode_all: {
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            didSomething = true;
          }

          break;
        }
        case R.id.repeat_mode_single: {
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            didSomething = true;
          }

          break;
        }
      }

      if (didSomething) {
        return true;
      }

      if (super.onOptionsItemSelected(item)) {
        return true;
      }

      return false;
    }

    /**
     * Persists list position and playback state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
      super.onPause();
      savePlaybackState();
      retainingConfig = false;
    }

    @Override
    public void onItemClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if (position < 0) {
        return;
      }

      playTrack(position);
      analyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio249834");
    }

    /**
     * Builds a row's context menu: the row position is each entry's id and the group id names the
     * action for onContextItemSelected. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          menu.setHeaderTitle(audioItem.title);
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices that report telephony.
        if (ringtoneEnabled && hasPhoneService()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
          menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
      }
    }

    /**
     * Returning to a stopped screen with an expandable list: EXPANDED status triggers a new
     * expansion, SAVED triggers a load with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
        AdManager.refresh();
        PlaylistStatus result = Radio249834_PlaylistManager.getStatus(this);
        if (result == PlaylistStatus.EXPANDED) {
          expandPlaylist();
        }
        else if (result == PlaylistStatus.SAVED) {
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
   * Marks that the instance is being retained for recreation.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the restorable state read back by onCreate. The scroll offset is captured only while
   * the info dialog is showing; otherwise it is not written and onCreate defaults it to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadTrackInfoHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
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
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Reads the player type preference, binds AudioService once, registers the three local receivers
   * once each, and refreshes the controls. The receivers are removed in onStop, so broadcasts sent
   * while stopped are not seen.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Both flags are checked so an in-flight bind is not repeated.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.syrania.operamusicradio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
      // BIND_AUTO_CREATE creates the service if needed; audioConnection fills audioService later,
      // so updatePlaybackUi below may find nothing to update on a first start.
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter receiverFilter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
      receiverFilter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      receiverFilter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
      receiverFilter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
      receiverFilter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter receiverFilter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
      receiverFilter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter receiverFilter = new IntentFilter("com.syrania.operamusicradio.Radio249834.PlaylistManager.broadcast.PLAYLIST_LOADED");
      receiverFilter.addAction("com.syrania.operamusicradio.Radio249834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      receiverFilter.addAction("com.syrania.operamusicradio.Radio249834.PlaylistManager.broadcast.PLAYLIST_SAVED");
      receiverFilter.addAction("com.syrania.operamusicradio.Radio249834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      receiverFilter.addAction("com.syrania.operamusicradio.Radio249834.PlaylistManager.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
      }
    }

    updatePlaybackUi();
  }

    /**
     * Updates the title, elapsed time and play/pause buttons, but only while the service plays
     * this screen's list. The title is pushed only when the title view reference has been cleared
     * by onStop or playTrack, and the progress loop starts if playing.
     */
    private void updatePlaybackUi() {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        if (audioService.hasTrack()) {
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying() && timeCurrentView != null) {
            timeCurrentView.postDelayed(progressRunnable, 1000);
          }
        }
        else {
          setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters the receivers and drops view references so the next start
     * looks them up again.
     */
    @Override
    protected void onStop() {
      super.onStop();

      if (playlistExpandable && !Radio249834_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }

      if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
      }

      if (serviceBound) {
        unbindService(audioConnection);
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

      trackTitleView = null;
      seekBar = null;

      hideRefreshAction();
    }

    /**
     * Result of the storage permission request. Codes 1 to 3 apply the matching ringtone kind to
     * the pending track when the first result is a grant; any other code goes to the base class.
     * The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
      switch (requestCode) {
        case 1: {
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
          }

          break;
        }
        case 2: {
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
          }

          break;
        }
        case 3: {
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
          }

          break;
        }
        default: {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          break;
        }
      }

      pendingPermissionType = -1;
      pendingPermissionArg = -1;
    }

    /**
     * Last step of the ringtone flow: checks that external storage is mounted, that the index is a
     * valid non-live track, and that a phone exists when a ringtone is wanted, then sends the
     * item, the playlist's folder and the type to SetRingtoneService. Each failed check shows a
     * toast instead.
     */
    private void setRingtone(int index, int ringtoneType) {
      String state = Environment.getExternalStorageState();
      // "mounted" is the value of Environment.MEDIA_MOUNTED.
      if ("mounted".equals(state)) {
        if (playlist != null) {
          AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
          if (audioItem != null) {
            if (audioItem.type.isLive()) {
              Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
              return;
            }

            if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
              return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch behind dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
        // Each section (artist, album, year, listener stats, description) shows its heading,
        // divider and text only when its field is non-empty, and hides all three otherwise.
        if (showingTrackInfo && trackInfoView != null) {
          TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (text != null) {
            text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          text = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
          text = (TextView)trackInfoView.findViewById(R.id.album_text);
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
          text = (TextView)trackInfoView.findViewById(R.id.year_text);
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
          text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
          text = (TextView)trackInfoView.findViewById(R.id.description_text);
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

              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after the dialog lays out the new text; scrolling
                // earlier would be clamped to the old content height.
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
      else if (id == 3) {
        // Chooses the fetch by kind: live streams use StreamInfoTask unless their uri is recorded
        // as unusable, assets use AssetInfoTask on an opened file descriptor, and everything else
        // uses RemoteInfoTask. Results go to the closure listeners.
        AudioItem audioItem = pendingItem;
        if (audioItem != null) {
          if (audioItem.type.isLive()) {
            if (isNewTrackInfoHtml(audioItem.uri)) {
              pendingItem = audioItem;
              Radio249834Closure15 listener = new Radio249834Closure15(this, audioItem);
              StreamInfoTask task = new StreamInfoTask(listener);
              pendingTask = task;
              task.execute(new String[] { audioItem.uri });
              return;
            }

            // this station's 7.html is already known to be unusable, so show the track without listener stats
            showTrackInfo(audioItem, ListenerStats.empty());
            return;
          }

          pendingItem = audioItem;
          Radio249834Closure16 listener = new Radio249834Closure16(this, audioItem);
          if (audioItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            pendingTask = task;
            try {
              String uri = audioItem.uri;
              String assetFolder = playlist.folder;
              // Assets live under the playlist's folder: folder "music" and uri "a.mp3" open
              // "music/a.mp3"; an empty folder leaves the uri alone.
              if (assetFolder != null && !"".equals(assetFolder)) {
                uri = assetFolder + "/" + uri;
              }

              task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
              return;
            }
            catch (IOException e) {
              // If the asset cannot be opened the pending state is cleared and a closure is posted
              // to the UI thread in place of the task's result.
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Radio249834Closure17(this, audioItem));
              }

              return;
            }
          }

          RemoteInfoTask task = new RemoteInfoTask(listener);
          pendingTask = task;
          task.execute(new String[] { audioItem.uri });
          return;
        }

        // No pending item, as after a recreation that saved none: a closure is posted and the case
        // is logged.
        if (handler != null) {
          handler.post(new Radio249834Closure18(this));
        }

        Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
      }
    }

    /**
     * -1 means no swatch was found, so the controls keep their background; the text color is
     * applied either way, with -1 meaning take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int lightVibrantSwatch, int dominantSwatchTextColor) {
      if (lightVibrantSwatch != -1) {
        swatchColor = lightVibrantSwatch;
        LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
        if (controls != null) {
          controls.setBackgroundColor(swatchColor);
        }
      }

      applyToolbarTheme(dominantSwatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * From API 23 writing system settings needs a grant checked at run time; earlier versions have
     * no such check, so true.
     */
    private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= 23) {
        return Settings.System.canWrite(this);
      }

      return true;
    }

    /**
     * True when the device reports any phone type, and also when no telephony manager is
     * available; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneService() {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
        return true;
      }
      else {
        return false;
      }
    }

    /**
     * Shows a progress spinner in place of the refresh icon; before the menu item exists it sets
     * startProgressWhenReady so onCreateOptionsMenu applies it.
     */
    private void updateRefreshMenuItem() {
      if (refreshMenuItem != null) {
        MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        startProgressWhenReady = false;
      }
      else {
        startProgressWhenReady = true;
      }
    }

    /**
     * Restores the refresh icon and cancels any deferred spinner.
     */
    private void hideRefreshAction() {
      if (refreshMenuItem != null) {
        MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }

      startProgressWhenReady = false;
    }

    /**
     * Starts a full playlist expansion: builds a default playlist, stores it in the manager's
     * static slot, then sends EXPAND with the resource array ids and SAVE_AFTER_EXPANDING. The
     * result arrives as PLAYLIST_EXPANDED, which hides the spinner started here.
     */
    private void expandPlaylist() {
      Intent intent = new Intent("com.syrania.operamusicradio.Radio249834.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249834_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = "Radio249834/radio_playlist_889780_740234_249834";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.playlistId = getClass().getName();
      // Set before startService so the seed playlist is in place before the manager handles the
      // intent.
      Radio249834_PlaylistManager.setLoadedPlaylist(expander.build());

      intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249834_track_files);
      intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249834_track_titles);
      intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249834_track_descriptions);
      intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249834_track_types);

      intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249834_playlist.json");
      intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      updateRefreshMenuItem();
    }

    /**
     * The intent carries only the file name, so the playlist is placed in the manager's static
     * slot before the SAVE intent is sent.
     */
    private void savePlaylist() {
      Intent intent = new Intent("com.syrania.operamusicradio.Radio249834.PlaylistManager.action.SAVE", null, this, Radio249834_PlaylistManager.class);
      intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249834_playlist.json");
      Radio249834_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
    }

    /**
     * Yields SEQUENTIAL, because the local is non-null when tested. expandPlaylist, onCreate,
     * onClick and PlaylistManagerReceiver use this value.
     */
    private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
      if (mode == null) {
        if (playlist != null) {
          return playlist.shuffleMode;
        }

        if (audioService != null) {
          return audioService.getShuffleMode();
        }

        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
    }

    /**
     * Looks up the label on first use and ignores the call when the layout has none.
     */
    private void setCurrentTimeText(String textValue) {
      if (timeCurrentView == null) {
        timeCurrentView = (TextView)findViewById(R.id.time_current);
      }

      if (timeCurrentView != null) {
        timeCurrentView.setText(textValue);
      }
    }

    /**
     * Binds the playlist to the list: creates the adapter on the first call, otherwise swaps its
     * playlist, then scrolls to the saved listIndex. If an auto-play is pending and the service is
     * bound, it plays only when the service is stopped, or paused on a different list, so it never
     * interrupts the same list.
     */
    private void refreshPlaylistView() {
      if (recyclerView == null) {
        return;
      }

      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249834));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // This is Activity.getPreferences(int), a file private to this activity, not the shared file
      // returned by the no-argument getPreferences.
      SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
        int savedListIndex = sharedPreferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(savedListIndex);
        }
      }

      if (playlist != null && this.audioService != null) {
        if (autoPlayFirstIndex >= 0) {
          boolean sameList = playlist.matches(this.audioService.getPlaylist());
          if (this.audioService.isStopped() || ((this.audioService.isPaused()) && !sameList)) {
            playTrack(autoPlayFirstIndex);
          }

          // The index request is consumed even when playback was not started.
          autoPlayFirstIndex = -1;
        }
        else if (autoPlayFirst) {
          boolean sameList = playlist.matches(this.audioService.getPlaylist());
          if (this.audioService.isStopped() || ((this.audioService.isPaused()) && !sameList)) {
            playTrack(0);
          }
        }
        else {
          // Nothing pending, so autoPlayFirst is left as it is.
          return;
        }

        autoPlayFirst = false;
      }
    }

    /**
     * Selects the track, hands this screen's playlist to the service and sends PLAY with the
     * index. If the service is not bound yet, the same intent is used to bind and the controls
     * refresh on connection; otherwise they refresh now.
     */
    private void playTrack(int index) {
      if (playlist != null) {
        playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      // The item comes from the adapter; without an adapter or service the selection changes but
      // nothing plays.
      AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);
      if (audioItem != null && audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", index);
        startService(intent);

        // Cleared so updatePlaybackUi pushes the new now-playing title.
        trackTitleView = null;

        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
          return;
        }

        updatePlaybackUi();
      }
    }

    /**
     * Gets our SharedPreferences.
     *
     * @return the SharedPreferences.
     */
    private SharedPreferences getPreferences() {
      // Any code in the app that asks for this name gets the same file, separate from the
      // per-activity file that holds listIndex.
      return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, and with a playlist also
     * its playback state name and current index; commit writes synchronously.
     */
    private void savePlaybackState() {
      if (layoutManager != null) {
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
          firstVisiblePosition = 0;
        }

        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
          SharedPreferences.Editor editor = sharedPreferences.edit();
          if (editor != null) {
            editor.putInt("listIndex", firstVisiblePosition);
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
     * True only when both exist and the service's playlist matches this screen's;
     * updatePlaybackUi, the play/pause buttons and the service receiver depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
      return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Applies AudioService broadcasts to the controls, ignoring every one while the service is on
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!isPlayingCurrentPlaylist()) {
          return;
        }
        if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
          intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
          // valueOf needs an exact PlaybackState name; a missing or unknown STATE extra throws.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          switch (state) {
            // Playing: refresh controls and restart the progress loop through updatePlaybackUi,
            // and stop blinking.
            case Playing: {
              isSeekable();
              showsElapsedTime();
              updatePlaybackUi();
              updatePlayPauseButtons(true);
              if (blinkTimer != null && timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }

              break;
            }
            // Paused: show play and blink the elapsed time.
            case Paused: {
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }

              break;
            }
            // Preparing: show the new title, show pause at once, stop blinking and zero the time.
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
            // Stopped: zero the seek bar and time, show play, stop blinking, and blank a real
            // title while leaving the no_track text alone.
            case Stopped: {
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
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
            default: {
              break;
            }
          }

          // Rows redraw after any state change so the playing row's indicator follows the service.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }

          return;
        }
        else if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            showsElapsedTime();
            int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
            setCurrentTimeText(TimeFormatter.format(position));
          }

          return;
        }
        else if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          showsNowPlayingText();
          String nowPlayingText = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
          // Empty text becomes no_track; real text arriving while stopped is blanked unless the
          // title already shows no_track.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          }
          else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                   && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }

          setTrackTitle(nowPlayingText);
          return;
        }
        else if ("com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)) {
          // nothing to update
        }
        else if ("com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
          // The error message replaces the title; a missing message leaves the title alone.
          String nowPlayingText = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
          if (nowPlayingText != null) {
            setTrackTitle(nowPlayingText);
          }
        }
      }
    }

    /**
     * Records the text even when there is no title view, so it can still be saved and restored.
     */
    private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null) {
        trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
        trackTitleView.setText(title);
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

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the current one and is
     * synced to the service, and a failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean autoPlayLoadedList = false;
        if ("com.syrania.operamusicradio.Radio249834.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
          // Decided before the playlist field is replaced, so it tests the service against the
          // previous list: a service with no list, or with one matching the old list, takes the
          // new one.
          if (audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
            autoPlayLoadedList = true;
          }

          // Repeat is reset to OFF and shuffle to getShuffleMode on every loaded list.
          Playlist.RepeatMode savedRepeatMode = getRepeatModeOff();
          Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
          Playlist loadedPlaylist = Radio249834_PlaylistManager.getLoadedPlaylist();

          if (loadedPlaylist != null) {
            playlist = loadedPlaylist;
            playlist.repeatMode = savedRepeatMode;
            playlist.shuffleMode = savedShuffleMode;
            syncServicePlaylist(playlist);

            refreshPlaylistView();
            // Only the loaded branch saves here; expandPlaylist already asks the manager to save
            // after expanding.
            savePlaylist();

            if (autoPlayLoadedList) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
            }

            isSeekable();
            showsElapsedTime();
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }

            isCachingEnabled();
          }
        }
        else if ("com.syrania.operamusicradio.Radio249834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
          // No usable saved list, so the list is built from scratch.
          expandPlaylist();
        }
        else if ("com.syrania.operamusicradio.Radio249834.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
          if (audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
            autoPlayLoadedList = true;
          }

          Playlist.RepeatMode savedRepeatMode = getRepeatModeOff();
          Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
          Playlist loadedPlaylist = Radio249834_PlaylistManager.getLoadedPlaylist();

          if (loadedPlaylist != null) {
            playlist = loadedPlaylist;
            playlist.repeatMode = savedRepeatMode;
            playlist.shuffleMode = savedShuffleMode;
            syncServicePlaylist(playlist);

            refreshPlaylistView();
            if (autoPlayLoadedList) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
            }

            isCachingEnabled();
          }

          // Hides the spinner even when the manager returned no playlist.
          hideRefreshAction();
        }
        else if ("com.syrania.operamusicradio.Radio249834.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
          // nothing to update
        }
        else if ("com.syrania.operamusicradio.Radio249834.PlaylistManager.broadcast.ERROR".equals(action)) {
          String status = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
          if (status != null) {
            // Only an expansion error hides the spinner; load and save errors change nothing on
            // screen. The STATUS extra must be an exact PlaylistStatus name.
            switch (PlaylistStatus.valueOf(status)) {
              case ERROR_EXPANDING: {
                hideRefreshAction();
                break;
              }
              case ERROR_SAVING:
              case ERROR_LOADING: {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        isCachingEnabled();
      }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with what the service
     * is playing, off the UI thread, and redraws rows afterwards if anything changed. The activity
     * field has no constructor to set it and must be assigned before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {
      Radio249834 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        if (activity.playlist != null && activity.audioCacheService != null) {
          // wifiConnected gates whether a cached file counts as valid; downloadAllowed gates
          // starting queued downloads.
          boolean wifiConnected = NetworkState.isStorageAvailable();
          boolean downloadAllowed = NetworkState.isOnline();
          if (activity.audioService != null) {
            boolean isSameAsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
            // With a different list in the service, AudioItem.empty() is used as the current item
            // so no row counts as the playing track.
            AudioItem currentItem = (isSameAsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
            int count = activity.playlist.size();
            for (int i = 0; i < count; i++) {
              if (isCancelled()) {
                break;
              }
              AudioItem audioItem = activity.playlist.getItem(i);
              if (audioItem != null) {
                String url = audioItem.uri;
                boolean isSameTrack = audioItem.isSameAs(currentItem);
                if (activity.audioCacheService.isReady(url)) {
                  CacheItem item = activity.audioCacheService.getCacheItem(url);
                  // Marked entries lose the mark when the file is missing or wifiConnected is
                  // false. Unmarked DOWNLOADED entries are marked if the file is valid, else reset
                  // to NONE. Example: DOWNLOADED, file present, flag true gives a marked entry and
                  // changed set.
                  if (item.marked) {
                    boolean valid = (wifiConnected && activity.isCachedFileValid(item.fileName));
                    if (!valid) {
                      activity.audioCacheService.setMarked(url, false);
                      changed = true;
                    }
                  }
                  else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean valid = (wifiConnected && activity.isCachedFileValid(item.fileName));
                    if (valid) {
                      activity.audioCacheService.setMarked(url, true);
                    }
                    else {
                      activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                    }

                    changed = true;
                  }

                  CacheItem.CacheState state = item.state;
                  // Uses the state read before the updates above; QUEUED items start downloading
                  // only when downloadAllowed is set and the item is downloadable and not live.
                  if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                      activity.audioCacheService.download(audioItem.uri);
                    }
                  }
                  else if (state == CacheItem.CacheState.PLAYING
                          || state == CacheItem.CacheState.STREAMING) {
                    // A PLAYING or STREAMING entry that is not the service's current track is set
                    // to STOPPED.
                    if (!isSameAsPlaying || !isSameTrack) {
                      activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                      changed = true;
                    }
                  }
                }

                // The current track's entry mirrors the service: STREAMING or PLAYING while
                // playing, PAUSED while paused; any other service state leaves it untouched.
                if (isSameAsPlaying && isSameTrack) {
                  CacheItem.CacheState state;
                  if (activity.audioService.isPlaying()) {
                    state = (activity.audioService.isStreaming()
                            ? CacheItem.CacheState.STREAMING
                            : CacheItem.CacheState.PLAYING);
                  }
                  else if (activity.audioService.isPaused()) {
                    state = CacheItem.CacheState.PAUSED;
                  }
                  else {
                    continue;
                  }

                  activity.audioCacheService.setStatus(url, state);
                  changed = true;
                }
              }
            }
          }
          else {
            // Without the audio service only the file checks run: a valid marked entry and any
            // entry not DOWNLOADED are skipped without counting as a change.
            int count = activity.playlist.size();
            for (int i = 0; i < count; i++) {
              if (isCancelled()) {
                break;
              }
              AudioItem audioItem = activity.playlist.getItem(i);
              if (audioItem != null) {
                String url = audioItem.uri;
                if (activity.audioCacheService.isReady(url)) {
                  CacheItem item = activity.audioCacheService.getCacheItem(url);
                  if (item.marked) {
                    boolean valid = (wifiConnected && activity.isCachedFileValid(item.fileName));
                    if (!valid) {
                      activity.audioCacheService.setMarked(url, false);
                    }
                    else {
                      continue;
                    }
                  }
                  else if (item.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  else {
                    boolean valid = (wifiConnected && activity.isCachedFileValid(item.fileName));
                    if (valid) {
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
        }
        else if (activity.playlist != null) {
          AudioCacheService service = activity.audioCacheService;
        }

        // Boxed for the raw AsyncTask's Object result and unboxed in onPostExecute.
        return new Boolean(changed);
      }

      @Override
      protected final void onPostExecute(Object result) {
        // Rows redraw only when something changed and the task was not cancelled.
        boolean changed = ((Boolean)result);
        if (!isCancelled() && changed) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }

      @Override
      protected final void onCancelled() {
      }
    }
}
