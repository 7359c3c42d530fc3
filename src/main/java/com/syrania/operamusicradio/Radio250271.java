/*
 * Runs a radio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * sends play, pause, stop, skip and mode commands to a bound AudioService, while an
 * AudioCacheService, once connected, tracks downloads. onStart binds the audio service and
 * registers three local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so the two methods must stay paired. Loading, expanding and saving the
 * playlist happen in Radio250271_PlaylistManager, whose broadcasts swap in a new playlist and
 * resync it with the service. Playback broadcasts update the title, elapsed time, play/pause
 * buttons and list rows. The context menu starts ringtone, share, download and track-info actions;
 * track info goes through progress dialog 3 and then info dialog 2.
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

public class Radio250271 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener,
        View.OnClickListener {

  private static boolean verbose = true;

  /**
   * Shared by all instances and created once in the static block; isParentReachable asks it about
   * this activity with the "material" key.
   */
  private static AndromoActivity.ParentChecker activityHelper;

  static {
    activityHelper = new AndromoActivity.ParentChecker();
  }

  /**
   * Stays -1 until onCreate fills it from StationNames.getDefaultId; the share fallbacks pass it
   * to StationNames.getName to name the station.
   */
  int accentColor = -1;
  private LocalBroadcastManager broadcastManager;

  /**
   * Holds a sound request while it waits on the settings screen or a permission dialog: the
   * request code (1 ringtone, 2 notification, 3 alarm, the same numbers as the context-menu
   * groups) and the list position. -1 in both means nothing is pending, and every outcome resets
   * both.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionAction = -1;

  /**
   * Gates for the context-menu entries: an entry is added only while its flag is true, and
   * onContextItemSelected checks the flag again before acting.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = false;
  private boolean shareMenuVisible = false;

  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
   * refreshList or onServiceConnected, whichever handles it first, resets it to -1 so the track is
   * started at most once.
   */
  private int autoPlayTrackIndex = -1;

  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private CacheBindingTask pendingTrackInfo;
  private CacheSyncTask syncTask;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  private int toolbarColor;
  private int themeColor = -0x20000001;
  private int toolbarTextColor = -0x20000001;
  /**
   * serviceBinding is set before bindService is called, so onStart does not bind a second time
   * while a connection is pending; serviceBound is set in onServiceConnected. onStop clears both
   * after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheServiceBound;
  /**
   * Flag flipped on every blink tick; it decides whether the next tick shows or hides the
   * elapsed-time label.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  private BlinkTimer blinker;
  private Runnable progressRunnable;
  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast = null;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The screen's own playlist. onServiceConnected can replace it with the service's matching
   * instance, and after that both sides change one shared object.
   */
  private Playlist playlist;
  /**
   * pendingAudioItem and pendingTask describe a track-info lookup in progress. They are cleared
   * when the lookup finishes, is cancelled or the activity is destroyed, and only the item is
   * saved across recreation.
   */
  AudioItem pendingAudioItem;
  TrackInfoTask pendingTask;
  /**
   * When a live item's uri equals this value, onPrepareDialog skips the stream lookup and shows
   * empty stats. It is saved and restored under "LastBad7Html".
   */
  volatile String lastFailedHtml;
  /**
   * Contents of track-info dialog 2, filled by showTrackInfo and kept in the instance state so the
   * dialog can be rebuilt after recreation. Null or empty sections are hidden when the dialog is
   * prepared.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * When true and no auto-play index is set, refreshList and onServiceConnected start track 0.
   * onCreate sets it false.
   */
  private boolean autoRefreshPending;

  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  private String statusText;

  private boolean playlistExpandable;
  /**
   * refreshInProgress records that the refresh spinner should run but the menu item did not exist
   * yet. refreshActionNeeded keeps the refresh item in the menu. Both are saved in the instance
   * state.
   */
  private boolean refreshInProgress;
  private boolean refreshActionNeeded;
  private MenuItem refreshMenuItem;

  /**
   * True while dialog 2 is meant to be visible. It is saved so a recreated activity can reopen the
   * dialog, and it chooses a playlist max age of 0 in onCreate.
   */
  boolean showingTrackInfo;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;

  private View trackInfoView;

  /**
   * Builds both tickers here instead of in onCreate. They reach views only through fields, which
   * stay null until the layout is looked up, and every use of a field checks it or fills it first.
   */
  public Radio250271() {
    super();
    // Toggles the elapsed time label on every tick so that it blinks.
    blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
        if (currentTimeView != null) {
          currentTimeView.setVisibility(blinkVisible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }

    });
    // Copies the service position to the seek bar and the elapsed-time label, then posts itself
    // again one second later only while the service reports playing, so the loop ends on its own
    // after pause or stop. A position of -1 shows "0:00". The seek bar carries the repost when it
    // exists, otherwise the time label does.
    progressRunnable = new Runnable() {
      @Override
      public void run() {
        int position;
        if (audioService != null) {
          if (seekBar != null) {
            position = audioService.getPosition();
            if (position != -1) {
              seekBar.setProgress(position);
              setCurrentTimeText(formatTime(position));
            } else {
              seekBar.setProgress(position);
              setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressRunnable, 1000L);
            }
          } else {
            position = audioService.getPosition();
            if (position != -1) {
              setCurrentTimeText(formatTime(position));
            } else {
              setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
              currentTimeView.postDelayed(progressRunnable, 1000L);
            }
          }
        }
      }

    };
  }

  /**
   * Static entry points that reach this instance's private state with the activity passed in. The
   * three clearers return the value they just stored, 0 or null, so they can be used inside an
   * expression.
   */
  static void showTrackInfo(Radio250271 radio, AudioItem item, ListenerStats stats) {
    radio.showTrackInfo(item, stats);
  }

  static int resetTrackInfoScroll(Radio250271 radio) {
    radio.trackInfoScrollY = 0;
    return 0;
  }

  static AudioItem clearPendingItem(Radio250271 radio) {
    radio.pendingAudioItem = null;
    return null;
  }

  static TrackInfoTask clearPendingTask(Radio250271 radio) {
    radio.pendingTask = null;
    return null;
  }

  /**
   * Stores the pending request first, because the answer comes back in a separate callback. OK
   * (button -1, BUTTON_POSITIVE) opens the system write-settings page for this package with
   * request code 50, and its result arrives in onActivityResult. Cancel, any other button or
   * dismissing the dialog drops the pending request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int position) {
    pendingPermissionRequest = requestCode;
    pendingPermissionAction = position;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case -1:
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.syrania.operamusicradio"));
                startActivityForResult(intent, 50);
                break;
              case -2:
              default:
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            }

          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionAction = -1;
          }

        });
  }

  /**
   * Second step of setting a sound. When external-storage write permission is already granted
   * (check result 0, PERMISSION_GRANTED), it applies the sound at once and clears the pending
   * fields. Otherwise it shows a rationale first if the platform asks for one, or requests the
   * permission directly. The answer comes back in onRequestPermissionsResult under the same
   * request code.
   */
  private void ensureStoragePermissionThenSet(final int requestCode, final int position) {
    pendingPermissionRequest = requestCode;
    pendingPermissionAction = position;
    int permissionCheck = ContextCompat.checkSelfPermission(this,
        "android.permission.WRITE_EXTERNAL_STORAGE");
    if (permissionCheck != 0) {
      boolean shouldRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
          "android.permission.WRITE_EXTERNAL_STORAGE");
      if (shouldRationale) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case -1:
                    // Uses the stored field, not the parameter; both hold the same code unless
                    // another request replaced it while the dialog was open.
                    ActivityCompat.requestPermissions(Radio250271.this, new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                    break;
                  case -2:
                  default:
                    pendingPermissionRequest = -1;
                    pendingPermissionAction = -1;
                }

              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
              }

            });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      }
    } else {
      // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3
      // to TYPE_ALARM. Any other code sets nothing but still clears the pending request.
      switch (requestCode) {
        case 1:
          setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionAction = -1;
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Settings.System.canWrite exists only from API 23. On earlier versions this method reports true
   * without checking anything.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    } else {
      boolean canWrite = true;
      return canWrite;
    }
  }

  /**
   * getPhoneType 0 is PHONE_TYPE_NONE, a device without telephony. A missing TelephonyManager
   * counts as available. The ringtone menu entry and setAsRingtone for type 1 depend on this.
   */
  private boolean isPhoneAvailable() {
    boolean enabled = true;
    TelephonyManager tManager = (TelephonyManager) this.getSystemService("phone");
    if (tManager != null && tManager.getPhoneType() == 0) {
      enabled = false;
    }

    return enabled;
  }

  /**
   * One listener serves both buttons, so each caller switches on which: -1 for positive, -2 for
   * negative. Dismissing the dialog goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Moves the playlist cursor, hands the playlist to the service and sends its play action with
   * the position in TRACK_INDEX. Nothing is sent when the adapter has no item at the position or
   * the service reference is null. The cursor moves even in those cases.
   */
  private void playTrackAt(int position) {
    AudioItem audioItem = null;
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if (adapter != null) {
      audioItem = adapter.getItem(position);
    }

    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        service.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", position);
        startService(service);
        // Dropping the cached label makes updatePlaybackUi look it up again and rewrite it with
        // the service's now-playing text. If the connection is not marked bound, it binds again
        // and onServiceConnected refreshes the UI instead.
        trackTitleView = null;
        if (!serviceBound) {
          serviceBinding = true;
          bindService(service, serviceConnection, 1);
        } else {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * Looks the label up lazily, because the tickers and receivers can run before or after onStop
   * clears the view fields.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }

  }

  /**
   * Shows exactly one of play and pause. Pause is shown only when playing is true and the service
   * holds this screen's playlist, so playback of another playlist leaves the play button visible.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * Compares with Playlist.matches rather than by reference. It is false whenever the service or
   * the playlist is missing, and the receivers, prev/next and button updates all depend on it.
   */
  private boolean isPlayingCurrentPlaylist() {
    if (audioService != null && playlist != null) {
      return playlist.matches(audioService.getPlaylist());
    } else {
      boolean matches = false;
      return matches;
    }
  }

  /**
   * True only when the cache service is connected, the path is non-empty and a file exists at the
   * cache service's path for it. CacheSyncTask uses it to check downloaded entries against the
   * disk.
   */
  private boolean isCachedFileAvailable(String path) {
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getCachePath(path)).exists();
  }

  private static String formatTime(int seconds) {
    return TimeFormatter.format(seconds);
  }

  /**
   * Keeps the text in statusText even when the label cannot be found. The text is saved in the
   * instance state, and the Stopped and now-playing handlers compare it with the no_track string.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }

  }

  /**
   * A textColor of -1 means the color is taken from the toolbar theme attribute; if that attribute
   * is missing, themeColor keeps its previous value. themeColor tints the play, pause and stop
   * icons and colors the title and time labels. toolbarTextColor is derived from the theme's
   * accent color with themeColor passed in.
   */
  private void applyToolbarColors(int textColor) {
    if (textColor == -1) {
      int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (attr != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, attr));
        themeColor = textColor;
      }
    } else {
      themeColor = textColor;
    }

    toolbarTextColor = themeColor;
    int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (attr != 0) {
      int themeId = ThemeUtils.getTheme(this, attr);
      toolbarTextColor = ThemeUtils.getAccentColor(themeId, themeColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }

    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

  }

  /**
   * Reuses one Toast, so a new mode message replaces the old text instead of queuing another
   * toast. Null or empty messages are dropped.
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
   * Names the sound type for error toasts. The RingtoneManager constants are 1, 2 and 4, so 3 and
   * any unknown value reach the IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    String typeName;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case 3:
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
    }

    return typeName;
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the position holds an
   * item, the item is not a live stream and, for ringtones only, that the device has telephony.
   * Each failed check shows its own toast. Otherwise SetRingtoneService receives the item, the
   * playlist folder and the type as extras.
   */
  private void setAsRingtone(final int position, final int type) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }

        if (item != null) {
          Intent intent;
          if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{
                getRingtoneTypeName(type)}), 1).show();
          } else if (!isPhoneAvailable() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.syrania.operamusicradio.SetRingtoneService" +
                ".AUDIO_ITEM", item);
            intent.putExtra("com.syrania.operamusicradio.SetRingtoneService" +
                ".AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.syrania.operamusicradio.SetRingtoneService" +
                ".RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{
          getRingtoneTypeName(type)}), 1).show();
    }

  }

  /**
   * Writes the mode to this screen's playlist and to the service's playlist, which may be the same
   * object after onServiceConnected. It then stores the mode name under "PLAYLIST_MODE" with a
   * synchronous commit and shows the message if one was given.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
    Playlist serviceList = null;
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }

    if (serviceList != null) {
      serviceList.shuffleMode = mode;
    }

    SharedPreferences pref = getPlaybackPrefs();
    if (pref != null) {
      SharedPreferences.Editor ed = pref.edit();
      if (ed != null) {
        ed.putString("PLAYLIST_MODE", mode.name());
        ed.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }

  }

  /**
   * Same pattern as setShuffleMode: the service gets the mode through its setter, the local
   * playlist through its field, and the name is stored under "REPEAT_MODE".
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences pref = getPlaybackPrefs();
    if (pref != null) {
      SharedPreferences.Editor ed = pref.edit();
      if (ed != null) {
        ed.putString("REPEAT_MODE", mode.name());
        ed.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }

  }

  /**
   * True only for a non-null uri that differs from lastFailedHtml. With lastFailedHtml null, any
   * non-null uri counts as new, and a null uri is never new.
   */
  private boolean isNewBadHtml(String uri) {
    if (uri != null) {
      if (!uri.equals(lastFailedHtml)) {
        return true;
      }
    }

    return false;
  }

  // Hands the given playlist to the audio service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service already holds a playlist equal to the current one, no index search is
        // done and only the playback state is copied.
        if (!servicePlaylist.isEqualTo(playlist)) {
          // A service playlist unrelated to the new one is left in place, and nothing is handed
          // over.
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // Keeps the service's own index only when the item there is the service's current item;
          // otherwise it searches the new playlist by item, then by uri. For example, if the
          // service sits at index 4 but plays an item found at 2 in the new playlist, the new
          // cursor moves to 2. A miss gives -1 and leaves the cursor where it was.
          int foundIndex = servicePlaylist.getCurrentIndex();
          if (foundIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(foundIndex),
              audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              foundIndex = newPlaylist.indexOf(audioItem);
              if (foundIndex == -1) {
                foundIndex = newPlaylist.indexOfUri(audioItem.uri);
              }
            } else {
              foundIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(foundIndex)) {
            newPlaylist.setCurrentIndex(foundIndex);
          }
        }
        // Copies the service's playback state so list rows of the new playlist show the same play
        // or pause state.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    boolean pendingTrackInfo = false;
    setToolbarTitle(R.string.Radio250271_activity_title);
    // The controls stub is inflated once. View.NO_ID lets the inflated layout keep its own id, and
    // a null root hides the stub.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View root = stub.inflate();
      if (root == null) {
        stub.setVisibility(View.GONE);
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
    // Only the first onCreate picks a default; the value is not saved, so a recreated activity
    // picks it again.
    if (accentColor == -1) {
      accentColor = StationNames.getDefaultId(this);
    }

    // Restores the track-info dialog data, the pending lookup item and the menu flags. A restored
    // pending item makes the playlist load below use max age 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedHtml = savedInstanceState.getString("LastBad7Html");
      pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingAudioItem != null) {
        pendingTrackInfo = true;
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

      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    if (intent != null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoRefreshPending = false;
    // While the manager is loading or expanding, only the menu state is prepared, and the playlist
    // comes later through PLAYLIST_LOADED or PLAYLIST_EXPANDED. The expandable check runs only on
    // a fresh start, because saved state already carries the flag.
    if (Radio250271_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio250271_track_types, R.array.Radio250271_track_files);
        refreshActionNeeded = playlistExpandable;
      }

      if (Radio250271_PlaylistManager.isExpanding(this)) {
        updateRefreshAnimation();
      }
    } else {
      // A non-expandable playlist is built at once from the track resource arrays and shown. An
      // expandable one is loaded from Radio250271_playlist.json with a max age of 0 ms while track
      // info is involved, and 86400000 ms (one day) otherwise.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio250271_track_types,
          R.array.Radio250271_track_files);
      if (!playlistExpandable) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio250271/radio_playlist_889780_740234_250271";
        expander = expander.withResources(this, R.array.Radio250271_track_files,
            R.array.Radio250271_track_titles, R.array.Radio250271_track_descriptions,
            R.array.Radio250271_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = this.getClass().getName();
        playlist = expander.build();
        refreshList();
      } else {
        refreshActionNeeded = true;
        loadPlaylist(showingTrackInfo || pendingTrackInfo ? 0L : 86400000L);
      }
    }

    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Records the display rotation at creation time.
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyToolbarColors take the text color from the theme until onToolbarSwatchReady
    // supplies a swatch.
    applyToolbarColors(-1);
  }

  @Override
  protected void onStart() {
    super.onStart();
    streamType = PodcastPreferences.getPlayerType(this);
    Intent intent;
    // Binds with the START action and PLAYER_TYPE 3 unless a binding is done or pending. Flag 1 is
    // BIND_AUTO_CREATE, which creates the service if needed.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      intent = new Intent("com.syrania.operamusicradio.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
      bindService(intent, serviceConnection, 1);
    }

    IntentFilter filter;
    // Each receiver is registered only while its field is null, and onStop unregisters it and
    // nulls the field, so every start registers each receiver exactly once.
    if (audioServiceReceiver == null) {
      filter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
      filter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
      filter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
      filter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    IntentFilter filter1;
    if (setRingtoneReceiver == null) {
      filter1 = new IntentFilter(
          "com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
      filter1.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
      filter1.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter1);
      }
    }

    if (playlistManagerReceiver == null) {
      filter1 = new IntentFilter(
          "com.syrania.operamusicradio.Radio250271.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter1.addAction(
          "com.syrania.operamusicradio.Radio250271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter1.addAction(
          "com.syrania.operamusicradio.Radio250271.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter1.addAction(
          "com.syrania.operamusicradio.Radio250271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter1.addAction(
          "com.syrania.operamusicradio.Radio250271.PlaylistManager.broadcast.ERROR");
      filter1.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter1);
      }
    }

    // Refreshes the controls at once when the service was already bound; otherwise
    // onServiceConnected does it.
    updatePlaybackUi();
  }

  /**
   * Does nothing unless the service is connected and plays this playlist. With a track loaded, it
   * writes the title only when trackTitleView is null, writes the elapsed time and restarts the
   * one-second progress loop while playing; without a track it shows "0:00". Play/pause visibility
   * is updated in both cases.
   */
  private void updatePlaybackUi() {
    int position;
    if (audioService != null) {
      if (isPlayingCurrentPlaylist()) {
        if (audioService.hasTrack()) {
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText(formatTime(position));
          } else {
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying() && currentTimeView != null) {
            currentTimeView.postDelayed(progressRunnable, 1000L);
          }
        } else {
          setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }

  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Saves scroll position, player state and current track while the activity is still visible.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * An expandable playlist is brought up to date after a restart: an EXPANDED status expands
   * again, and a SAVED status reloads the file with a one-day max age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio250271_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }

  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. It cancels the
   * cache sync, undoes everything onStart set up and drops cached view references so the next
   * start looks them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Radio250271_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }

    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * Cancels a running track-info lookup before the activity goes away and drops the service
   * reference. Bound state is handled in onStop, not here.
   */
  @Override
  protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }

    pendingAudioItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * The scroll offset of dialog 2 is read and saved only while the dialog is showing. Otherwise
   * the key is absent, and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingAudioItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingAudioItem);
    }

    View view = null;
    outState.putString("LastBad7Html", lastFailedHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    String activityType = "Radio";
    return activityType;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio250271_activity_title);
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * A toolbar color of -1 means no swatch, and the controls keep their background. Colors are
   * still reapplied, and a -1 text swatch makes applyToolbarColors use the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarSwatchColor, int textSwatchColor) {
    if (toolbarSwatchColor != -1) {
      toolbarColor = toolbarSwatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColors(textSwatchColor);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 returns from the write-settings page. If writing is now allowed and a
    // request is pending, the flow continues with the storage check; otherwise the pending request
    // is dropped. Every code still reaches the superclass.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingPermissionAction != -1) {
          ensureStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionAction);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
   * to Radio250271_playlist.json. The expander here carries only folder, modes and id, and
   * setLoadedPlaylist hands it over before startService. The result arrives as PLAYLIST_EXPANDED
   * or ERROR, and the spinner started below stops in PlaylistManagerReceiver.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.syrania.operamusicradio.Radio250271.PlaylistManager.action.EXPAND", null,
        this.getApplicationContext(), Radio250271_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Radio250271/radio_playlist_889780_740234_250271";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.playlistId = this.getClass().getName();
    Radio250271_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra(
        "com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio250271_track_files);
    intent.putExtra(
        "com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio250271_track_titles);
    intent.putExtra(
        "com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio250271_track_descriptions);
    intent.putExtra(
        "com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio250271_track_types);
    intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME",
        "Radio250271_playlist.json");
    intent.putExtra(
        "com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshAnimation();
  }

  /**
   * expandAfter is sent as MAX_AGE_MILLISECS. The manager answers with PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED, and the latter makes the receiver call expandPlaylist.
   */
  private void loadPlaylist(long expandAfter) {
    Intent intent = new Intent(
        "com.syrania.operamusicradio.Radio250271.PlaylistManager.action.LOAD", null,
        this, Radio250271_PlaylistManager.class);
    intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME",
        "Radio250271_playlist.json");
    intent.putExtra(
        "com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", expandAfter);
    startService(intent);
  }

  /**
   * The playlist travels through the manager's static slot, not the intent, so setLoadedPlaylist
   * must run before startService.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.syrania.operamusicradio.Radio250271.PlaylistManager.action.SAVE", null, this,
        Radio250271_PlaylistManager.class);
    intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME",
        "Radio250271_playlist.json");
    Radio250271_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls to
   * the "listIndex" saved by savePlaybackState and handles a pending auto-play once both playlist
   * and service exist.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist,
          R.layout.audio_list_row_radio250271);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int index = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    if (playlist != null && audioService != null) {
      boolean matches;
      boolean startAuto;
      // Auto-play starts only if the service is stopped, or is paused on a different playlist (&&
      // binds tighter than ||). A paused track of this playlist or any playing track is left
      // alone, and the request is cleared either way.
      if (autoPlayTrackIndex >= 0) {
        matches = playlist.matches(audioService.getPlaylist());
        startAuto = audioService.isStopped() || audioService.isPaused() && !matches;
        if (startAuto) {
          playTrackAt(autoPlayTrackIndex);
        }

        autoPlayTrackIndex = -1;
        autoRefreshPending = false;
      } else if (autoRefreshPending) {
        matches = playlist.matches(audioService.getPlaylist());
        startAuto = audioService.isStopped() || audioService.isPaused() && !matches;
        if (startAuto) {
          playTrackAt(0);
        }

        autoRefreshPending = false;
      }
    }

  }

  /**
   * Clears the spinner and the deferred-start flag, so a later onCreateOptionsMenu does not
   * restart it.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }

    refreshInProgress = false;
  }

  /**
   * Starts the spinner on the refresh item if it exists. Otherwise it sets refreshInProgress, and
   * onCreateOptionsMenu starts the spinner once the item is created.
   */
  private void updateRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      refreshInProgress = false;
    } else {
      refreshInProgress = true;
    }

  }

  /**
   * Only codes 1 to 3 belong to the sound flow; a grant (first result 0) applies the stored
   * position with the matching type. Other codes go to the superclass, but every code clears the
   * pending request, including denials and empty result arrays.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean granted = false;
    switch (requestCode) {
      case 1:
        granted = grantResults.length > 0 && grantResults[0] == 0;
        if (granted) {
          setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        granted = grantResults.length > 0 && grantResults[0] == 0;
        if (granted) {
          setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        granted = grantResults.length > 0 && grantResults[0] == 0;
        if (granted) {
          setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingPermissionRequest = -1;
    pendingPermissionAction = -1;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Named preferences file for the shuffle and repeat modes, separate from the getPreferences file
   * that holds the list position and player state.
   */
  private SharedPreferences getPlaybackPrefs() {
    return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getPlaylistMode() {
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
   * Saves the first fully visible row, with -1 (no fully visible row) stored as 0. When a playlist
   * exists, it also saves its playback state name and current index. refreshList reads "listIndex"
   * back.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstIndex == -1) {
        firstIndex = 0;
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstIndex);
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
   * Each action is encoded in a menu item: the group id picks the action (6 track info, 1
   * ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the list position. Invalid
   * positions get no entries, and a null item still gets the sound and share entries under a
   * generic header.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null) {
      boolean valid = playlist.isValidIndex(position);
      if (valid) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isPhoneAvailable()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as a row with no adapter position, are ignored.
    if (position >= 0) {
      playTrackAt(position);
      analyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio250271");
    }

  }

  /**
   * Item id -1 carries no position and goes straight to the superclass. Any other id is a list
   * position, the group id picks the action, and unknown groups also go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    Intent intent = null;
    boolean isHandled = false;
    boolean proceed = true;
    AudioItem item;
    int position = menuItem.getItemId();
    switch (position) {
      case -1:
        isHandled = super.onContextItemSelected(menuItem);
        proceed = false;
    }

    if (proceed) {
      isHandled = true;
      switch (menuItem.getGroupId()) {
        // Each sound type first needs write-settings access and then storage permission; the two
        // helpers chain through onActivityResult and onRequestPermissionsResult.
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermissionThenSet(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermissionThenSet(2, position);
            } else {
              requestWriteSettingsPermission(2, position);
            }
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermissionThenSet(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }
          break;
        // Shares buildTrackText of the item as plain text through ACTION_SEND. A missing item or
        // playlist shows an error toast, and no chooser is started.
        case 4:
          if (shareEnabled) {
            if (playlist != null) {
              item = playlist.getItem(position);
              if (item != null) {
                String trackInfo = buildTrackText(item);
                if (trackInfo.length() == 0) {
                  trackInfo = getString(R.string.listening_to, new Object[]{
                      StationNames.getName(this, accentColor)});
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackInfo);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              this.startActivity(intent);
            }
          }
          break;
        // Download-then-play for downloadable, non-live items. It builds a PLAY intent carrying
        // index, player type, playlist id, manager prefix, title and a PendingIntent that reloads
        // the playlist file, then passes it to the download as the autoplay intent. Each
        // PendingIntent gets a fresh IdGenerator request code, because with flags 0 an equal
        // intent and code would return the existing PendingIntent.
        case 11:
          if (playlist != null) {
            item = playlist.getItem(position);
            if (item != null && item.isDownloadable() && !item.type.isLive()) {
              int id = IdGenerator.next();
              Playlist pl = playlist;
              String title = item.title;
              Intent playIntent = new Intent("com.syrania.operamusicradio.audio.action" +
                  ".PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX",
                  position);
              playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
              if (pl != null) {
                playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID",
                    pl.id);
              }

              playIntent.putExtra(
                  "com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio250271_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", title);
              }

              Intent loadIntent = Radio250271_PlaylistManager.createLoadIntent(this,
                  "Radio250271_playlist.json");
              playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              PendingIntent piPlay = PendingIntent.getService(this, id, playIntent, 0);
              if (piPlay != null) {
                // Calls the cache service directly when connected; otherwise it starts
                // AudioCacheService with a DOWNLOAD intent carrying the same uri and autoplay
                // intent.
                if (audioCacheService != null) {
                  audioCacheService.startDownload(item.uri, false, true, piPlay);
                } else {
                  intent = new Intent(
                      "com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null,
                      this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI",
                      item.uri);
                  intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                  intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT",
                      piPlay);
                  startService(intent);
                }
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio250271");
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                    .show();
              }
            }
          }
          break;
        // Download without autoplay, by the same two routes as group 11.
        case 12:
          if (playlist != null) {
            item = playlist.getItem(position);
            if (item != null && item.isDownloadable() && !item.type.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.download(item.uri);
              } else {
                intent = new Intent(
                    "com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null,
                    this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", item.uri);
                intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case 13:
          if (playlist != null && audioCacheService != null) {
            item = playlist.getItem(position);
            if (item != null) {
              audioCacheService.cancelDownload(item.uri);
            }
          }
          break;
        case 14:
        case 15:
          playTrackAt(position);
          analyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio250271");
          break;
        // Pause and stop act only on the track the service is playing from this playlist; other
        // rows are ignored.
        case 16:
          if (audioService != null && playlist != null && playlist.matches(
              audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        case 17:
          if (audioService != null && playlist != null && playlist.matches(
              audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        // Rewinds a track. For the track the service holds from this playlist, it resets playback
        // and stores progress 0 in the cache; for other tracks only the cached progress is reset,
        // which needs the cache service. The list is redrawn only when something changed.
        case 18:
          if (audioService != null && playlist != null) {
            boolean sameAsCurrent = false;
            boolean changed = false;
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(
                position)) {
              sameAsCurrent = true;
            }

            if (sameAsCurrent) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.resetPlayback();
              if (audioCacheService != null) {
                audioCacheService.setProgress2(playlist.getUri(position), 0);
              }

              changed = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(position), 0);
              changed = true;
            }

            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          if (playlist != null) {
            item = playlist.getItem(position);
            if (item != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCached(item.uri);
              } else {
                intent = new Intent(
                    "com.syrania.operamusicradio.AudioCache.action.DELETE", null,
                    this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", item.uri);
                this.startService(intent);
              }
            }
          }
          break;
        // Stores the item and opens progress dialog 3. Preparing that dialog starts the lookup
        // whose result fills dialog 2.
        case 6:
          if (playlist != null) {
            item = playlist.getItem(position);
            if (item != null) {
              item.type.isLive();
              pendingAudioItem = item;
              this.showDialog(3);
            }
          }
          break;
        default:
          isHandled = super.onContextItemSelected(menuItem);
      }
    }

    return isHandled;
  }

  /**
   * Builds "title (album, artist, year)" from the non-empty parts, appends the uri for shareable
   * items and wraps the result in listening_to. For example, title T, empty album, artist A and
   * year Y give "T (A, Y)". An item without a title falls back to its uri.
   */
  private String buildTrackText(AudioItem item) {
    String result = "";
    if (item != null) {
      String trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String trackAlbum = item.album;
        String trackArtist = item.artist;
        String trackYear = item.year;
        boolean showAlbum = trackAlbum != null && trackAlbum.length() > 0;
        boolean showArtist = trackArtist != null && trackArtist.length() > 0;
        boolean showYear = trackYear != null && trackYear.length() > 0;
        if (showAlbum || showArtist || showYear) {
          trackTitle = trackTitle + " (";
          if (showAlbum) {
            trackTitle = trackTitle + trackAlbum;
            if (showArtist) {
              trackTitle = trackTitle + ", " + trackArtist;
            }

            if (showYear) {
              trackTitle = trackTitle + ", " + trackYear;
            }
          } else if (showArtist) {
            trackTitle = trackTitle + trackArtist;
            if (showYear) {
              trackTitle = trackTitle + ", " + trackYear;
            }
          } else if (showYear) {
            trackTitle = trackTitle + trackYear;
          }

          trackTitle = trackTitle + ")";
        }

        if (item.isShareable()) {
          if (trackTitle.length() > 0) {
            trackTitle = trackTitle + " ";
          }

          trackTitle = trackTitle + item.uri;
        }

        result = trackTitle;
      } else {
        trackTitle = item.uri;
        if (trackTitle != null && trackTitle.length() > 0) {
          result = item.uri;
        }
      }
    }

    // Wrapping happens for every input, including a null item or an empty result.
    result = getString(R.string.listening_to, new Object[]{result});
    return result;
  }

  /**
   * The share item is kept and always shown as an action only while shareMenuVisible is set. The
   * refresh item is kept only when refreshActionNeeded is set, and a deferred spinner is started
   * here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    MenuItem item;
    if (shareMenuVisible) {
      item = menu.findItem(R.id.share);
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

    if (refreshActionNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        updateRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean visible = super.onPrepareOptionsMenu(menu);
    return visible;
  }

  /**
   * Cases that leave isHandled false are passed on to the superclass at the end; the shuffle cases
   * do this after changing the mode.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean isHandled = true;
    switch (menuItem.getItemId()) {
      case R.id.goto_current_track:
        isHandled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      // Prefers the service's now-playing text, unless it is empty or the no_track string, and
      // appends the uri of a shareable current item. Without a service track it uses the
      // playlist's current item, and with nothing at all it names the station.
      case R.id.share: {
        isHandled = true;
        String trackInfo = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(
              this.getString(R.string.no_track))) {
            trackInfo = this.getString(R.string.listening_to, new Object[]{trackTitle});
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isShareable()) {
            if (trackInfo.length() > 0) {
              trackInfo = trackInfo + " ";
            }

            trackInfo = trackInfo + audioItem.uri;
          }
        } else if (playlist != null) {
          int index = playlist.getCurrentIndex();
          if (index != -1) {
            AudioItem audioItem = playlist.getCurrentItem();
            trackInfo = this.buildTrackText(audioItem);
          }
        }

        if (trackInfo.length() == 0) {
          trackInfo = getString(R.string.listening_to, new Object[]{
              StationNames.getName(this, accentColor)});
        }

        Intent sendIntent = new Intent("android.intent.action.SEND");
        sendIntent.setType("text/plain");
        sendIntent.putExtra("android.intent.extra.TEXT", trackInfo);
        startActivity(sendIntent);
      }
      break;
      // Saves the scroll and track state before expanding, because the expanded playlist replaces
      // the adapter contents.
      case R.id.refresh:
        isHandled = true;
        savePlaybackState();
        expandPlaylist();
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Refresh", "Radio250271");
        Analytics.logEvent("Radio", "Refresh", (String) null);
        break;
      case R.id.stop:
        isHandled = true;
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          isHandled = true;
        } else {
          isHandled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          isHandled = true;
        } else {
          isHandled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          isHandled = true;
        } else {
          isHandled = false;
        }
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        isHandled = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        isHandled = false;
        break;
      default:
        isHandled = false;
    }

    if (!isHandled) {
      if (super.onOptionsItemSelected(menuItem)) {
        isHandled = true;
      } else {
        isHandled = false;
      }
    }

    return isHandled;
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands the screen's playlist to the service and starts at the playlist cursor, or at 0
      // without a playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
          startService(intent);
          analyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio250271");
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
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
          String msg = getString(R.string.audio_shuffle_is_on);
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
        } else {
          String msg = getString(R.string.audio_shuffle_is_off);
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each step.
        // With no playlist, the cycle starts from OFF.
        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode) {
          case OFF: {
            String msg = getString(R.string.repeating_current_song);
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
            break;
          }
          case ONE_TRACK: {
            String msg = getString(R.string.repeating_all_songs);
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
            break;
          }
          case ALL_TRACKS: {
            String msg = getString(R.string.repeat_is_off);
            setRepeatMode(Playlist.RepeatMode.OFF, msg);
            break;
          }
          default:
            break;
        }
      }
    }
  }

  /**
   * Runs when the bind from onStart or playTrackAt completes. The service comes from the binder's
   * reference, the UI is refreshed, and the blinker starts if this playlist is paused.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName c, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() ==
          AudioService.PlaybackState.Paused && blinker != null) {
        blinker.start();
      }

      if (playlist != null && audioService != null) {
        Playlist loadedPlaylist = audioService.getPlaylist();
        // A non-empty service playlist that matches the screen's playlist is adopted, so activity,
        // adapter and service share one object. An empty or missing one is replaced by the
        // screen's playlist; a non-matching one is left alone.
        if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
          if (playlist.matches(loadedPlaylist)) {
            playlist = loadedPlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(loadedPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(Radio250271.this.playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // Handles a pending auto-play here as well, since refreshList skips it while the service
        // is not yet connected.
        if (autoPlayTrackIndex >= 0) {
          playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoRefreshPending = false;
        } else if (autoRefreshPending) {
          playTrackAt(0);
          autoRefreshPending = false;
        }

      }
    }

    // Only clears the bound flag; the audioService reference stays until onDestroy.
    @Override
    public final void onServiceDisconnected(ComponentName c) {
      serviceBound = false;
    }

  };
  /**
   * On connection it stores the cache service, selects "audio_cache.dat" as the current cache and
   * calls mergeAndDelete with "Radio250271_cache.dat".
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName c, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      String cacheFileName = "audio_cache.dat";
      audioCacheService.setCurrentCache(cacheFileName);
      audioCacheService.mergeAndDelete("Radio250271_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      pendingTrackInfo = null;
    }

  };

  /**
   * Dialog 2 keeps its content view in trackInfoView, because onPrepareDialog and
   * onSaveInstanceState read views from it. Closing it either way clears showingTrackInfo.
   * Cancelling dialog 3 stops the running lookup and removes the dialog, so the next showDialog(3)
   * builds and prepares it again.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    ProgressDialog pd;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                showingTrackInfo = false;
              }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }

            }).create();
        break;
      case 3:
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingAudioItem = null;
              removeDialog(3);
            }

          }
        });
        dialog = pd;
        break;
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    TextView text = null;
    View heading = null;
    View rule = null;
    super.onPrepareDialog(id, dialog);
    switch (id) {
      // Each optional section (artist, album, year, stats, description) shows its heading, rule
      // and text only when its field is non-empty, and hides all three otherwise. A missing title
      // shows the track_has_no_title string.
      case 2:
        if (showingTrackInfo && trackInfoView != null) {
          text = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (text != null) {
            String trackTitle = trackInfoTitle;
            if (trackTitle == null || trackTitle.length() <= 0) {
              trackTitle = getString(R.string.track_has_no_title);
            }

            text.setText(trackTitle);
          }

          heading = trackInfoView.findViewById(R.id.artist_heading);
          rule = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (rule != null) {
              rule.setVisibility(View.VISIBLE);
            }

            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (rule != null) {
              rule.setVisibility(View.GONE);
            }

            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          rule = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (rule != null) {
              rule.setVisibility(View.VISIBLE);
            }

            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (rule != null) {
              rule.setVisibility(View.GONE);
            }

            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          rule = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (rule != null) {
              rule.setVisibility(View.VISIBLE);
            }

            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (rule != null) {
              rule.setVisibility(View.GONE);
            }

            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          rule = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (rule != null) {
              rule.setVisibility(View.VISIBLE);
            }

            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (rule != null) {
              rule.setVisibility(View.GONE);
            }

            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          rule = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (rule != null) {
              rule.setVisibility(View.VISIBLE);
            }

            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null) {
                // The restore is posted so it runs after the new description text is laid out; an
                // earlier scroll could be limited by the old content height.
                scroll.post(new Runnable() {
                  @Override
                  public void run() {
                    scroll.scrollTo(0, trackInfoScrollY);
                  }

                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (rule != null) {
              rule.setVisibility(View.GONE);
            }

            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }

          }
        }
        break;
      // Starts a lookup for pendingAudioItem each time dialog 3 is prepared. Live streams use
      // StreamInfoTask unless their uri equals lastFailedHtml, in which case dialog 2 opens at
      // once with empty stats. Assets are read by AssetInfoTask, and everything else uses
      // RemoteInfoTask. The running task is kept in pendingTask so cancel and onDestroy can stop
      // it.
      case 3:
        AudioItem pendingItem = pendingAudioItem;
        if (pendingItem != null) {
          if (pendingItem.type.isLive()) {
            if (isNewBadHtml(pendingItem.uri)) {
              pendingAudioItem = pendingItem;
              Radio250271Closure15 listener = new Radio250271Closure15(this, pendingItem);
              StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
              pendingTask = streamInfoTask;
              streamInfoTask.execute(new String[]{pendingItem.uri});
            } else {
              showTrackInfo(pendingItem, ListenerStats.empty());
            }
          } else {
            pendingAudioItem = pendingItem;
            Radio250271Closure16 remoteInfoListener = new Radio250271Closure16(this, pendingItem);
            if (pendingItem.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(remoteInfoListener);
              pendingTask = assetInfoTask;

              try {
                // Asset paths are relative to the playlist folder; for example folder F and uri
                // a.mp3 open F/a.mp3, and a null or empty folder uses the uri alone.
                String path1 = pendingItem.uri;
                String trackFolder = playlist.folder;
                String path2;
                if (trackFolder != null && !"".equals(trackFolder)) {
                  path2 = trackFolder + "/" + path1;
                } else {
                  path2 = path1;
                }

                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path2)});
              } catch (IOException e) {
                e.printStackTrace();
                pendingTask = null;
                pendingAudioItem = null;
                if (handler != null) {
                  handler.post(new Radio250271Closure17(this, pendingItem));
                }
              }
            } else {
              RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteInfoListener);
              pendingTask = remoteInfoTask;
              remoteInfoTask.execute(new String[]{pendingItem.uri});
            }
          }
        } else {
          // With no item to look up, it posts the closure for the activity and logs the error to
          // analytics.
          if (handler != null) {
            handler.post(new Radio250271Closure18(this));
          }

          Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
      default:
        break;
    }

  }

  /**
   * Clears the pending lookup at once, then does the UI work on the handler. There it removes
   * progress dialog 3, fills the dialog fields and opens dialog 2. Artist, album and year are
   * always reset to empty, so only title, stats and description are shown.
   */
  private void showTrackInfo(final AudioItem audioItem, final ListenerStats estats) {
    pendingTask = null;
    pendingAudioItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String statsText = "";
          String text;
          String title;
          // The check is by reference against ListenerStats.empty(), so only that exact object
          // counts as no stats.
          if (estats != null && estats != ListenerStats.empty()) {
            text = System.getProperty("line.separator");
            title = audioItem.title;
            // A non-empty song title is appended after two line separators, so for title T and
            // song S on a "\n" system, trackInfoTitle becomes "T\n\nS".
            if (estats.getSongTitle().length() > 0) {
              title = title + text + text + estats.getSongTitle();
            }

            trackInfoTitle = title;
            // One line per statistic, each ending in the system line separator except the last:
            // online or offline status, current and unique listeners, peak, maximum and bitrate.
            statsText = statsText + getString(
                estats.online != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + text;
            statsText = statsText + getString(R.string.metadata_current_listeners, new Object[]{
                Integer.valueOf(estats.currentListeners), Integer.valueOf(estats.uniqueListeners)})
                + text;
            statsText = statsText + getString(R.string.metadata_peak_listeners, new Object[]{
                Integer.valueOf(estats.peakListeners)}) + text;
            statsText = statsText + getString(R.string.metadata_max_listeners, new Object[]{
                Integer.valueOf(estats.maxListeners)}) + text;
            statsText = statsText + getString(R.string.metadata_bitrate, new Object[]{
                Integer.valueOf(estats.bitrate)});
          } else {
            trackInfoTitle = audioItem.title;
          }

          trackInfoShoutcast = statsText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          Radio250271.this.showDialog(2);
          Analytics.logEvent("Radio", "Show Track Info",
              isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
        }

      });
    }

  }

  private static String analyticsEventName() {
    return "Radio".toLowerCase() + "_event";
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
   * Handles the playlist manager's results. Load and expand replace the screen's playlist and
   * resync it with the service, a missing file triggers an expand, and errors only stop the
   * spinner after a failed expand. PLAYLIST_SAVED needs no action.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Playlist loadedPlaylist;
      Playlist.ShuffleMode shuffleMode;
      String statusName;
      if (("com.syrania.operamusicradio.Radio250271.PlaylistManager.broadcast" +
          ".PLAYLIST_LOADED").equals(action)) {
        // Computed before the playlist is replaced. It is true when the service has no playlist or
        // one matching the old playlist, and then the loaded playlist is pushed to the service
        // even if syncServicePlaylist returned early.
        boolean force = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        shuffleMode = getPlaylistMode();
        loadedPlaylist = Radio250271_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // A loaded or expanded playlist always comes up with repeat OFF and the mode from
          // getPlaylistMode, whatever it held before.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          // Saves right after loading, so the manager's file matches the playlist now in use.
          savePlaylist();
          if (force) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();
          // Restarts the blinking time label when the adopted playlist is paused in the service.
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() ==
              AudioService.PlaybackState.Paused && blinker != null) {
            blinker.start();
          }
        }
      } else if (("com.syrania.operamusicradio.Radio250271.PlaylistManager.broadcast" +
          ".PLAYLIST_NOT_LOADED").equals(action)) {
        expandPlaylist();
      } else if (("com.syrania.operamusicradio.Radio250271.PlaylistManager.broadcast" +
          ".PLAYLIST_EXPANDED").equals(action)) {
        boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        shuffleMode = getPlaylistMode();
        loadedPlaylist = Radio250271_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();
      } else if (!("com.syrania.operamusicradio.Radio250271.PlaylistManager.broadcast" +
          ".PLAYLIST_SAVED").equals(action)) {
        if (("com.syrania.operamusicradio.Radio250271.PlaylistManager.broadcast" +
            ".ERROR").equals(action)) {
          statusName = intent.getStringExtra(
              "com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
          if (statusName != null) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant.
            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
            switch (status) {
              case ERROR_SAVING:
              case ERROR_LOADING:
                break;
              case ERROR_EXPANDING:
                stopRefreshAnimation();
                break;
              default:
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
    }

  }

  /**
   * Ignores every broadcast unless the service plays this screen's playlist, so playback of
   * another playlist never touches these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      RecyclerView.Adapter adapter;
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      String stateName;
      int position1;
      if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
        stateName = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
        intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold a PlaybackState constant name; valueOf throws on a null or
        // unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Preparing shows the service's now-playing text, the pause button and a steady "0:00"
          // with the seek bar at 0.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            // Clears the title after a stop unless it shows the no_track string.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          // Paused shows the play button and starts the blinking label; Playing and Preparing stop
          // the blinking and leave the label visible.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          default:
            break;
        }

        // Every state change redraws all rows, so row indicators follow the service.
        adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
        // SEEK_POSITION defaults to 0 when absent. The seek bar is updated only when already
        // found; the time label always is.
        if (seekBar != null) {
          position1 = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position1);
          setCurrentTimeText(formatTime(position1));
        } else {
          position1 = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
          setCurrentTimeText(formatTime(position1));
        }
      } else if (!"com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // TRACK_CHANGED lands here and changes nothing. ERROR sets the title to its message, but
        // only when the message is present.
        if (!"com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)
            && "com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra(
              "com.syrania.operamusicradio.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      } else {
        String nowPlaying = intent.getStringExtra(
            "com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows the no_track string. A non-empty text is blanked while
        // the service is stopped and the title is not no_track, so a stopped player does not show
        // a stale title.
        if (nowPlaying != null && nowPlaying.length() != 0) {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        } else {
          nowPlaying = getString(R.string.no_track);
        }

        setTrackTitle(nowPlaying);
      }

    }

  }

  /**
   * Brings cache entries of every playlist item in line with the files on disk and with the
   * service's playback, then redraws the list if anything changed. Marked entries whose file is
   * gone are unmarked; DOWNLOADED entries become marked or fall back to NONE. The loop checks
   * isCancelled on each item, and onStop cancels the task.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio250271 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // isWifi gates the file checks, so when it is false every marked or downloaded entry is
        // treated as missing. downloadable gates starting QUEUED downloads.
        boolean isWifi = NetworkState.isStorageAvailable();
        boolean downloadable = NetworkState.isOnline();
        AudioItem currentItem;
        int trackCount;
        int idx;
        AudioItem item;
        String uri;
        boolean current;
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          if (samePlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            // An empty item stands for no current track when the service plays another playlist,
            // so no row is treated as current.
            currentItem = AudioItem.empty();
          }

          trackCount = activity.playlist.size();

          for (idx = 0; idx < trackCount && !isCancelled(); ++idx) {
            item = activity.playlist.getItem(idx);
            if (item != null) {
              uri = item.uri;
              current = item.isSameAs(currentItem);
              if (activity.audioCacheService.isReady(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                boolean fileExists;
                if (cacheItem.marked) {
                  fileExists = isWifi && activity.isCachedFileAvailable(cacheItem.fileName);
                  if (!fileExists) {
                    activity.audioCacheService.setMarked(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  fileExists = isWifi && activity.isCachedFileAvailable(cacheItem.fileName);
                  if (fileExists) {
                    activity.audioCacheService.setMarked(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued items are downloaded only when downloadable, and only if the item allows
                // downloads and is not live. PLAYING or STREAMING entries that are not the
                // service's current track are set to STOPPED.
                if (downloadable && status == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLive()) {
                    activity.audioCacheService.download(item.uri);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (
                    !samePlaylist || !current)) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The service's current track gets STREAMING or PLAYING while playing and PAUSED
              // while paused; a stopped service leaves it as it was.
              if (samePlaylist && current) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }

                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a connected audio service, only the file checks run and playback states are
          // left alone. Every ready entry that reaches the end of the loop body counts as changed.
          trackCount = activity.playlist.size();

          for (idx = 0; idx < trackCount && !isCancelled(); ++idx) {
            item = activity.playlist.getItem(idx);
            if (item != null) {
              uri = item.uri;
              if (activity.audioCacheService.isReady(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.marked) {
                  current = isWifi && activity.isCachedFileAvailable(cacheItem.fileName);
                  if (current) {
                    continue;
                  }
                  activity.audioCacheService.setMarked(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }

                  current = isWifi && activity.isCachedFileAvailable(cacheItem.fileName);
                  if (current) {
                    activity.audioCacheService.setMarked(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }

                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }

      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws rows only for an uncancelled run that reported a change.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!this.isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }

  }
}
