/*
 * Runs the radio screen. It shows a playlist of tracks in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for cached audio, and mirrors the service's state in
 * play/pause buttons, a title line and an elapsed-time label. The playlist is either built
 * directly from resource arrays or, when it is expandable, loaded and expanded by
 * Radio249843_PlaylistManager; the manager is driven by intents and answers with local broadcasts
 * that PlaylistManagerReceiver handles. onStart binds the audio service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so service-driven UI
 * updates arrive only between those two calls. Context-menu actions cover ringtone setting (gated
 * by write-settings and storage permissions), sharing, a track-info dialog and cache downloads; a
 * pending permission request is carried in two fields until its result comes back.
 */
package com.syrania.operamusicradio;

import android.annotation.SuppressLint;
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

public class Radio249843 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
  private static boolean firstRun = true;
  /**
   * Appended by getEventName to the lowercased "Radio", giving "radio_event".
   */
  private static final String EVENT_NAME_SUFFIX = "_event";
  /**
   * Static, so every instance of this screen shares one checker; isParentReachable queries it with
   * the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  private int toolbarColor;
  /**
   * Text and icon tint for the control panel; applyThemeColors replaces it with the swatch text
   * color or the toolbar theme's text color.
   */
  private int toolbarTextColor = 0xdfffffff;
  private int secondaryColor = 0xdfffffff;
  /**
   * As an int, 0xffffffff equals -1, so onCreate replaces it with StationNames.getDefaultId; the
   * resulting value is passed to StationNames.getName to build fallback share text.
   */
  private int accentColor = 0xffffffff;

  /**
   * Ringtone kind (1 ringtone, 2 notification, 3 alarm) waiting on a permission answer, also used
   * as the permission request code; -1 means nothing is pending. It is always set and cleared
   * together with permissionTrackIndex.
   */
  private int permissionRequestCode = -1;
  /**
   * Playlist index of the track that the pending ringtone request applies to; -1 when nothing is
   * pending.
   */
  private int permissionTrackIndex = -1;

  private AudioService audioService;
  /**
   * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack uses it to
   * choose between binding and a direct UI refresh.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is issued so onStart does not bind a second time while the
   * connection is still in flight; onStop clears it together with serviceBound.
   */
  private boolean serviceBinding = false;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  private PlayerType playerType = PlayerType.STREAM;
  private Playlist playlist;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = false;
  private boolean shareMenuVisible = false;
  /**
   * True when the playlist is managed by Radio249843_PlaylistManager (loaded from and saved to the
   * JSON file) rather than built straight from resources; it gates saving in onStop and reloading
   * in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Null whenever the refresh action has been removed from the menu; updateRefreshAction and
   * hideRefreshProgress only touch the action view when it is set.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that refresh progress was requested before the menu item existed, so
   * onCreateOptionsMenu can show the spinner once the item is inflated. It is saved across
   * recreation as "StartProgressWhenActionReady".
   */
  private boolean progressStarted;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
   * playlists.
   */
  private boolean needsRefresh;
  /**
   * Requests playback of track 0 once both the service and the playlist are available;
   * refreshAdapter and the service connection each clear it after acting.
   */
  private boolean autoPlayPending;
  /**
   * Set when a configuration-change instance is retained and cleared again in onPause.
   */
  private boolean configurationChanging;
  /**
   * Last text passed to setTrackTitle, kept even when the view is missing so the title can be
   * restored from the saved state.
   */
  private String statusText;
  /**
   * Current phase of the blink cycle; each tick shows the time label when this is true and then
   * flips it.
   */
  private boolean timeBlinkOn = false;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private View trackInfoView;
  /**
   * True while track-info dialog 2 is meant to be visible; onPrepareDialog fills that dialog only
   * when it is set, and the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  /**
   * Item whose details are being fetched for dialog 3; saved as a Parcelable so a fetch
   * interrupted by recreation can be detected in onCreate.
   */
  AudioItem pendingItem;
  /**
   * Background fetch that feeds the track-info dialog; cancelled when the progress dialog is
   * cancelled or the activity is destroyed.
   */
  TrackInfoTask pendingTask;
  /**
   * Text shown in the track-info dialog, filled by showTrackInfo and saved and restored through
   * the instance-state bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  /**
   * Holds the multi-line listener-statistics text; an empty string hides that section of the
   * dialog.
   */
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the track-info dialog; read from the live view in
   * onSaveInstanceState and re-applied after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Compared against item URIs by isNewBadTrackInfoHtml; being volatile, a write from any thread
   * is visible to later reads.
   */
  volatile String lastBadTrackInfoHtml;
  private AudioCacheService audioCacheService;
  private boolean audioCacheBound;
  private CacheBindingTask trackInfoRequest;
  private CacheSyncTask cacheSyncTask;
  private Toast toast = null;
  /**
   * Created with no Looper argument, so it attaches to the thread that builds the activity and
   * runs posted work on that thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is reset
   * to -1 after the first attempt so it fires at most once.
   */
  private int autoPlayTrack = -1;

  /**
   * Takes the bound AudioService, refreshes the controls and then reconciles playlists. A service
   * with no or an empty playlist receives this screen's list; a service whose playlist matches is
   * adopted so the screen shares its position and state; any other service playlist is left alone.
   * Pending auto-play then runs.
   */
  private ServiceConnection audioServiceConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
          // The service is reached through the binder's serviceRef; the result of get() is
          // null-checked below before it is used.
          audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
          serviceBound = true;

          updateFromService();
          // When the service is paused on this playlist, the elapsed time starts blinking
          // immediately rather than waiting for the next state broadcast.
          if ((audioService != null) && isServicePlayingPlaylist() &&
              (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && (progressBlinker != null)) {
            progressBlinker.start();
          }

          // Reconciliation needs both a local playlist and a live service; without them only the
          // UI refresh above happens.
          if ((playlist == null) || (audioService == null)) {
            return;
          }

          Playlist servicePlaylist = audioService.getPlaylist();

          if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // isShowingAnything returns false, so the service's auto-play is switched off here.
            audioService.setAutoPlay(isShowingAnything());
          } else if (playlist.matches(servicePlaylist)) {
            // Adopting the service's instance means the list shows the same current index and
            // playback state that the service holds.
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(isShowingAnything());
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }

          // An explicit track from the intent takes precedence over the generic auto-play of track
          // 0, and both flags are cleared so playback starts only once.
          if (autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
          } else if (autoPlayPending) {
            playTrack(0);
            autoPlayPending = false;
          }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
          // Only the flag is reset; audioService keeps its last reference until onDestroy clears
          // it.
          serviceBound = false;
        }
      };

  private ServiceConnection audioCacheServiceConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
          // Stores the cache service for the context-menu actions and for the cache sync task.
          Radio249843.this.audioCacheService =
              (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
          audioCacheBound = true;
          // The shared cache file is selected first, and then mergeAndDelete is called with the
          // screen-specific file name.
          audioCacheService.setCurrentCache("audio_cache.dat");
          audioCacheService.mergeAndDelete("Radio249843_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
          audioCacheBound = false;
          // Clearing the request keeps no cache work tied to the lost connection.
          trackInfoRequest = null;
        }
      };

  // Blinks the elapsed time while playback is paused.
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
        timeBlinkOn = !timeBlinkOn;
      }
    }
  });

  /**
   * Polls the service position once a second. It reschedules itself only while the service reports
   * isPlaying, so a pause or stop ends the loop after the next tick.
   */
  private Runnable progressUpdater =
      new Runnable() {
        @Override
        public final void run() {
          if (audioService == null) {

            return;
          }

          // When a seek bar is attached it also moves; the reschedule goes through the seek bar's
          // message queue instead of the time label's.
          if (seekBar != null) {
            int currentPosition = audioService.getPosition();
            // A position of -1 is shown as "0:00" instead of being formatted.
            if (currentPosition != -1) {
              seekBar.setProgress(currentPosition);
              setTimeText(TimeFormatter.format(currentPosition));
            } else {
              seekBar.setProgress(currentPosition);
              setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000);
            }

            return;
          }

          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            setTimeText(TimeFormatter.format(currentPosition));
          } else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      };

  /**
   * Static forwarder so code holding only a Radio249843 reference can open the track-info dialog.
   */
  static void showTrackInfo(Radio249843 radio, AudioItem item, ListenerStats stats) {
    radio.showTrackInfo(item, stats);
  }

  /**
   * Static setter that resets the dialog scroll offset; it returns the value it wrote, 0, so it
   * can be used inside an expression.
   */
  static int resetTrackInfoScroll(Radio249843 radio) {
    radio.trackInfoScrollY = 0;
    return 0;
  }

  /**
   * Static helper that clears pendingItem and returns the new value, null.
   */
  static AudioItem clearPendingItem(Radio249843 radio) {
    radio.pendingItem = null;
    return null;
  }

  /**
   * Static helper that clears pendingTask and returns null.
   */
  static TrackInfoTask clearPendingTask(Radio249843 radio) {
    radio.pendingTask = null;
    return null;
  }

  /**
   * Returns false; the results feed setAutoPlay in the service-connection callback.
   */
  private static boolean isShowingAnything() {
    return false;
  }

  /**
   * Builds share text for an item. A title gets a parenthesized list of album, artist and year,
   * skipping empty parts: title "Aria", album "Tosca", no artist and year "1900" give "Aria
   * (Tosca, 1900)", and year alone gives "Aria (1900)". Shareable items get their URI appended
   * after a space. Without a title the URI alone is used, and the result is wrapped in the
   * listening_to string.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String audioText = "";
    if (audioItem != null) {
      String trackTitle = audioItem.title;
      if ((trackTitle != null) && trackTitle.length() > 0) {
        String trackAlbum = audioItem.album;
        String trackArtist = audioItem.artist;
        String trackYear = audioItem.year;

        boolean includeAlbum = (trackAlbum != null) && trackAlbum.length() > 0;
        boolean includeArtist = (trackArtist != null) && trackArtist.length() > 0;
        boolean includeYear = (trackYear != null) && trackYear.length() > 0;
        boolean includeRadioInfo;
        if (includeAlbum || includeArtist || includeYear) {
          StringBuilder sb;

          String trackInfo = trackTitle + " (";
          if (includeAlbum) {
            trackInfo = trackInfo + trackAlbum;
            if (includeArtist) {
              trackInfo = trackInfo + ", " + trackArtist;
            }

            if (includeYear) {
              sb = new StringBuilder();
              sb.append(trackInfo);
              sb.append(", ");
              sb.append(trackYear);
              trackInfo = sb.toString();
            }
          } else if (includeArtist) {
            trackInfo = trackInfo + trackArtist;
            if (includeYear) {
              sb = new StringBuilder();
              sb.append(trackInfo);
              sb.append(", ");
              sb.append(trackYear);
              trackInfo = sb.toString();
            }
          } else if (includeYear) {
            // The year is the only entry inside the parentheses here, so no separating comma is
            // added.
            sb = new StringBuilder();
            sb.append(trackInfo);
            sb.append(trackYear);
            trackInfo = sb.toString();
          }

          trackTitle = trackInfo + ")";
        }

        // Shareable items carry their link so the recipient can open the stream.
        includeRadioInfo = audioItem.isShareable();
        if (includeRadioInfo) {
          if (trackTitle.length() > 0) {
            trackTitle = trackTitle + " ";
          }

          trackTitle = trackTitle + audioItem.uri;
        }

        audioText = trackTitle;
      } else {
        String trackLink = audioItem.uri;
        boolean addToAudioText = (trackLink != null) && trackLink.length() > 0;
        if (addToAudioText) {
          audioText = audioItem.uri;
        } else {
          audioText = "";
        }
      }
    }

    return getString(R.string.listening_to, audioText);
  }

  /**
   * Remembers the request, then branches on WRITE_EXTERNAL_STORAGE. If granted, it sets the sound
   * at once and clears the pending state. If a rationale is due, it asks first in a confirm
   * dialog. Otherwise it requests the permission directly, with the ringtone kind as the request
   * code, and onRequestPermissionsResult completes the action.
   */
  private void setRingtoneWithPermission(int ringtoneType, int index) {
    permissionRequestCode = ringtoneType;
    permissionTrackIndex = index;

    if (ContextCompat.checkSelfPermission(this,
        "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
      // Maps the internal codes 1, 2 and 3 to RingtoneManager's ringtone, notification and alarm
      // types.
      switch (ringtoneType) {
        case 1:
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        "android.permission.WRITE_EXTERNAL_STORAGE")) {
      showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; any button other
              // than OK drops the pending request.
              switch (which) {
                case -1:
                  // Uses the stored code, which equals ringtoneType here, so the permission
                  // callback can tell which sound to set.
                  ActivityCompat.requestPermissions(Radio249843.this,
                      new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                      permissionRequestCode);
                  break;
                default:
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
                  break;
                case -2:
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              permissionRequestCode = -1;
              permissionTrackIndex = -1;
            }
          });
    } else {
      ActivityCompat.requestPermissions(this, new String[]{
          "android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds as
   * MAX_AGE_MILLISECS; callers pass 86,400,000 (24 hours) or 0. The result arrives as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.syrania.operamusicradio.Radio249843.PlaylistManager.action.LOAD",
        null, this, Radio249843_PlaylistManager.class);
    intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME",
        "Radio249843_playlist.json");
    intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAge);

    startService(intent);
  }

  /**
   * Clears the pending fetch state and then does the dialog work through the handler, so it runs
   * on the handler's thread even when a background fetch calls it. It removes progress dialog 3,
   * fills the track-info fields from the item and the listener statistics, and shows dialog 2.
   */
  private void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          String listenerInfo = "";
          // Statistics are used only when they are non-null and a different object from
          // ListenerStats.empty(); otherwise only the item title and description are shown.
          if ((listenerStats != null) && (listenerStats != ListenerStats.empty())) {
            String newLine = System.getProperty("line.separator");

            if (listenerStats.getSongTitle().length() > 0) {
              // The stream's current song goes below the item title after a blank line, for
              // example "Station" + newline + newline + "Song".
              trackInfoTitle = item.title + newLine + newLine + listenerStats.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            listenerInfo = (listenerStats.online != 0 ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline)) + newLine + getString(
                R.string.metadata_current_listeners, listenerStats.currentListeners,
                listenerStats.uniqueListeners) + newLine
                + getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + newLine
                + getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + newLine
                + getString(R.string.metadata_bitrate, listenerStats.bitrate);
          } else {
            trackInfoTitle = item.title;
          }

          trackInfoShoutcast = listenerInfo;
          // Artist, album and year are blanked so onPrepareDialog hides those rows for these
          // items.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          // The analytics label depends on whether the item URI differs from the last recorded bad
          // value.
          Analytics.logEvent("Radio", "Show Track Info",
              isNewBadTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, which may be a different
   * object, then stores it under "PLAYLIST_MODE" in the player preferences. A null or empty
   * message, as sent from the options menu, shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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

    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      SharedPreferences.Editor preferencesEditor = preferences.edit();
      if (preferencesEditor != null) {
        preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        preferencesEditor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Sets the repeat mode on the service and on the local playlist and stores its name under
   * "REPEAT_MODE"; a toast is shown only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      SharedPreferences.Editor preferencesEditor = preferences.edit();
      if (preferencesEditor != null) {
        preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
        preferencesEditor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * The same listener serves both buttons, so it must tell them apart by the which argument;
   * dismissal goes to cancelListener.
   */
  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, actionListener).setNegativeButton(android.R.string.cancel, actionListener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows pause only when the caller reports playing or preparing and the service holds this
   * playlist; in every other case play is shown. The buttons are looked up once and cached in
   * fields.
   */
  private void updatePlayPauseButtons(boolean preparing) {
    boolean isServicePlayingPlaylist = false;
    if (preparing && isServicePlayingPlaylist()) {
      isServicePlayingPlaylist = true;
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (isServicePlayingPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (isServicePlayingPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True for any non-null value that differs from lastBadTrackInfoHtml; while that field is null,
   * every non-null value counts as new.
   */
  private boolean isNewBadTrackInfoHtml(String html) {
    return (html != null) && !html.equals(lastBadTrackInfoHtml);
  }

  /**
   * Stores the pending request and, after confirmation, opens the system write-settings screen for
   * this package with request code 50; onActivityResult checks the grant and resumes the ringtone
   * flow with the stored values.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int index) {
    permissionRequestCode = ringtoneType;
    permissionTrackIndex = index;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case -1:
                @SuppressLint("InlinedApi") Intent intent =
                    new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                intent.setData(Uri.parse("package:com.syrania.operamusicradio"));
                startActivityForResult(intent, 50);
                break;
              default:
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
                break;
              case -2:
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
          }
        });
  }

  /**
   * Hands fromPlaylist to the service while keeping the service's current track. When the service
   * playlist differs from the local one but matches fromPlaylist, the current index is taken from
   * the service. That index is kept if it points at the service's current item; otherwise the item
   * is looked up in fromPlaylist, first by item and then by URI.
   */
  private void syncServicePlaylist(Playlist fromPlaylist) {
    if ((audioService == null) || (fromPlaylist == null)) {
      return;
    }

    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.prepare();

      if (!servicePlaylist.isEqualTo(playlist)) {
        if (!servicePlaylist.matches(fromPlaylist)) {
          return;
        }

        int trackIndex = servicePlaylist.getCurrentIndex();
        AudioItem serviceItem;
        // An index of -1, or one whose entry is not the item the service is playing, cannot be
        // trusted, so the track is located again in fromPlaylist.
        if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
            audioService.getCurrentItem())) {
          serviceItem = audioService.getCurrentItem();

          if (serviceItem != null) {
            trackIndex = fromPlaylist.indexOf(serviceItem);
            if (trackIndex == -1) {
              trackIndex = fromPlaylist.indexOfUri(serviceItem.uri);
            }
          } else {
            trackIndex = -1;
          }
        }

        // Only a valid index is applied; if the item cannot be found, fromPlaylist keeps its own
        // current index.
        if (fromPlaylist.isValidIndex(trackIndex)) {
          fromPlaylist.setCurrentIndex(trackIndex);
        }
      }

      // Copies the service's playback state so the list rows show the correct play or pause state.
      fromPlaylist.playbackState = audioService.getPlaybackState();
    }

    // Runs even when the service had no playlist, so the service always ends up with fromPlaylist.
    audioService.setPlaylist(fromPlaylist);
    audioService.playerType = 3;
  }

  /**
   * Ignores empty messages and reuses one Toast instance, changing its text for each message.
   */
  private void showToast(String message) {
    if ((message == null) || (message.length() <= 0)) {
      return;
    }

    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * A color of -1 means no color was supplied, so the text color is read from the toolbar theme;
   * if no theme resolves, the previous toolbarTextColor stays. The secondary color is then the
   * theme accent, with the text color as fallback, and the play, pause, stop, title and time views
   * are tinted with the text color.
   */
  private void applyThemeColors(int secondaryColor) {
    if (secondaryColor == -1) {
      int themeName = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeName != 0) {
        secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeName));
        toolbarTextColor = secondaryColor;
      }
    } else {
      toolbarTextColor = secondaryColor;
    }

    this.secondaryColor = toolbarTextColor;
    int themeName = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeName != 0) {
      this.secondaryColor = ThemeUtils.getAccentColor(
          ThemeUtils.getTheme(this, themeName), toolbarTextColor);
    }

    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackView = (TextView) findViewById(R.id.track_title);
    if (trackView != null) {
      trackView.setTextColor(toolbarTextColor);
    }

    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(toolbarTextColor);
    }

    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid and
   * the item is not a live stream, then hands the item, its folder and the RingtoneManager type to
   * SetRingtoneService. Each failed check shows a long toast and stops.
   */
  private void setRingtone(int index, int type) {
    if (!"mounted".equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = null;
    if (playlist != null) {
      if (playlist.isValidIndex(index)) {
        item = playlist.getItem(index);
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    } else {
      if (item.type.isLive()) {
        Toast.makeText(this,
            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
            Toast.LENGTH_LONG).show();
      } else {
        if (!hasPhoneService()) {
          // Only the ringtone type (1) is refused on devices without phone service; notification
          // and alarm sounds still go ahead.
          switch (type) {
            case 1:
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                  .show();
              return;
          }
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM",
            item);
        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER",
            playlist.folder);
        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE",
            type);

        startService(intent);
      }
    }
  }

  /**
   * Looks the label up once and then reuses it; if the layout has no such view the text is
   * dropped.
   */
  private void setTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * Marks the index as current, fetches the item through the list adapter and, when a service
   * exists, gives the service this playlist and sends the play action with the track index.
   * startService keeps playback running independently of the binding. The method returns early
   * when the adapter has no item at that index or no service is held.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = ((PlaylistAdapter) adapter).getItem(index);
    }

    if ((item == null) || (audioService == null)) {
      return;
    }

    audioService.setPlaylist(playlist);
    audioService.playerType = 3;
    audioService.setAutoPlay(false);

    Intent runIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    runIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", index);
    startService(runIntent);

    // Dropping the cached view makes updateFromService, which sets the title only when this is
    // null, refresh the title for the new track.
    trackTitleView = null;

    if (!serviceBound) {
      serviceBinding = true;
      // 1 is Context.BIND_AUTO_CREATE; the connection callback refreshes the UI once the bind
      // completes.
      bindService(runIntent, audioServiceConnection, 1);
    } else {
      updateFromService();
    }
  }

  /**
   * statusText is updated even when the view is missing, so the title can still be saved and
   * restored later.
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

  /**
   * Accepts only the RingtoneManager ringtone, notification and alarm types and throws
   * IllegalArgumentException for any other value.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int typeName;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(typeName);
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + EVENT_NAME_SUFFIX;
  }

  /**
   * Publishes a playlist skeleton (folder, modes, id, but no tracks) to the manager, then sends
   * EXPAND with the resource array ids and SAVE_AFTER_EXPANDING set. The finished list comes back
   * as a PLAYLIST_EXPANDED broadcast, and the refresh spinner is started meanwhile.
   */
  private void loadPlaylistFromResources() {
    Intent expandIntent = new Intent("com.syrania.operamusicradio.Radio249843.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio249843_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.folder = "Radio249843/radio_playlist_889780_740234_249843";
    playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
    playlistExpander.playlistId = getClass().getName();

    Radio249843_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio249843_track_files);
    expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio249843_track_titles);
    expandIntent
        .putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio249843_track_descriptions);
    expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio249843_track_types);
    expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME",
        "Radio249843_playlist.json");

    expandIntent
        .putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
    startService(expandIntent);
    updateRefreshAction();
  }

  /**
   * Creates the adapter on first use, with this activity as both the click and the context-menu
   * listener, and otherwise swaps the playlist into it. It then scrolls to the saved "listIndex".
   * Pending auto-play starts only when the service is stopped, or is paused on a different
   * playlist, so a track already paused in this playlist is not restarted.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {

      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249843));
    } else {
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

    if ((playlist == null) || (audioService == null)) {
      return;
    }

    if (autoPlayTrack >= 0) {
      Playlist servicePlaylist = audioService.getPlaylist();
      boolean playlistsMatch = playlist.matches(servicePlaylist);
      if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
        playTrack(autoPlayTrack);
      }

      // The intent's track is consumed whether or not playback started, so a later refresh does
      // not replay it.
      autoPlayTrack = -1;
    } else if (autoPlayPending) {
      Playlist servicePlaylist = audioService.getPlaylist();
      boolean playlistsMatch = playlist.matches(servicePlaylist);
      if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
        playTrack(0);
      }
    } else {

      return;
    }

    // Reached from both auto-play branches, so either one clears the generic flag.
    autoPlayPending = false;
  }

  /**
   * The preference file name is fixed and not tied to this class, so any code opening the same
   * name shares the stored shuffle and repeat modes.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Saves the first fully visible row, using 0 when none is fully visible (-1), together with the
   * playback state name and the current index, to this activity's private preferences;
   * refreshAdapter reads "listIndex" back.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstDisplayedItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstDisplayedItem == -1) {
        firstDisplayedItem = 0;
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        if (preferencesEditor != null) {
          preferencesEditor.putInt("listIndex", firstDisplayedItem);
          if (playlist != null) {
            preferencesEditor.putString("playerState", playlist.playbackState.name());
            preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          preferencesEditor.commit();
        }
      }
    }
  }

  /**
   * Returns true when a service exists and its playlist matches the local one, whatever its
   * playback state; false without a service or local playlist.
   */
  private boolean isServicePlayingPlaylist() {
    boolean playlistsMatch = false;
    if (audioService == null) {
      return false;
    }

    if (playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      playlistsMatch = playlist.matches(servicePlaylist);
    }

    return playlistsMatch;
  }

  /**
   * Before API 23 no runtime grant exists for system settings, so writing is always allowed there.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
  }

  /**
   * "phone" is the telephony service; PHONE_TYPE_NONE (0) means no phone radio, and a missing
   * manager counts as having one.
   */
  private boolean hasPhoneService() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");

    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * Replaces the refresh action with a progress view when the item exists; otherwise it sets
   * progressStarted so onCreateOptionsMenu applies the spinner later.
   */
  private void updateRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

      progressStarted = false;
    } else {
      progressStarted = true;
    }
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }

    progressStarted = false;
  }

  /**
   * Does nothing unless the service holds this playlist. With a track loaded it sets the title
   * (only when no title view is cached), shows the elapsed time and, while playing, starts the
   * one-second updater; without a track it shows "0:00". Button state follows isPlaying.
   */
  private void updateFromService() {
    if ((audioService == null) || !isServicePlayingPlaylist()) {
      return;
    }

    if (audioService.hasTrack()) {
      if (trackTitleView == null) {
        setTrackTitle(audioService.getNowPlayingText());
      }

      int currentTime = audioService.getPosition();
      String timeText = currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00";

      setTimeText(timeText);

      if (audioService.isPlaying()) {
        if (currentTimeView != null) {
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
    } else {
      setTimeText("0:00");
    }

    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * The playlist object is passed to the manager through its static setter before the SAVE intent,
   * since the intent carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.syrania.operamusicradio.Radio249843.PlaylistManager.action.SAVE",
        null, this, Radio249843_PlaylistManager.class);
    intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME",
        "Radio249843_playlist.json");

    Radio249843_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Negative indexes are ignored; others start playback and record a play event.
   */
  @Override
  public final void onItemClick(int index) {
    if (index < 0) {
      return;
    }

    playTrack(index);

    getEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio249843");
  }

  /**
   * Builds the long-press menu for one row. Each entry uses its group id as the action code (6
   * info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the track index as its item id;
   * onContextItemSelected decodes both.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
    if ((playlist == null) || !playlist.isValidIndex(index)) {

      return;
    }

    AudioItem item = playlist.getItem(index);
    if (item != null) {
      contextMenu.setHeaderTitle(item.title);

      contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
    } else {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneEnabled) {
      // The ringtone entry appears only on devices with phone service.
      if (hasPhoneService()) {
        contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
    }

    if (notificationEnabled) {
      contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmEnabled) {
      contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareEnabled) {
      contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio249843_activity_title);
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
   * Request code 50 is the write-settings screen. Without the grant the pending request is
   * dropped; with it, the stored kind and index continue into the storage-permission step.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (!canWriteSettings()) {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      } else if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
        setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches the control-panel buttons by view id. Play, pause and stop require a live service
   * and are sent as service intents.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int viewId = view.getId();

    if (viewId == R.id.play) {
      if (audioService == null) {
        return;
      }

      audioService.setPlaylist(playlist);
      audioService.playerType = 3;

      // The current index of the playlist is replayed; without a playlist track 0 is requested.
      int currentTrackIndex = -1;
      if (playlist != null) {
        currentTrackIndex = playlist.getCurrentIndex();
      } else {
        currentTrackIndex = 0;
      }

      Intent htcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      htcIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", currentTrackIndex);
      htcIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
      startService(htcIntent);

      getEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio249843");
    } else if (viewId == R.id.pause) {
      if (audioService == null) {
        return;
      }

      Intent otherwiseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
      startService(otherwiseIntent);
    } else if (viewId == R.id.stop) {
      if (audioService == null) {
        return;
      }

      Intent nokiaIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(nokiaIntent);
    } else if (viewId == R.id.prev) {
      Intent sonyIntent;
      // When the service holds this playlist, the service moves to the previous track; otherwise
      // only the local current index moves and the list is redrawn.
      if (isServicePlayingPlaylist()) {
        sonyIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(sonyIntent);
        return;
      }

      if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        return;
      }
    } else if (viewId == R.id.next) {
      Intent samsungIntent;
      // Same split as previous: the service advances its own playlist, or the local index advances
      // as a manual advance.
      if (isServicePlayingPlaylist()) {
        samsungIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(samsungIntent);
        return;
      }

      if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        return;
      }
    } else {
      if (viewId == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE, reading the playlist's mode or the default when
        // there is no playlist.
        if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
        return;
      }

      if (viewId == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when there is no
        // playlist.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

        switch (repeatMode) {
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
  }

  /**
   * Decodes the menu built in onCreateItemContextMenu: the item id is the track index and the
   * group id is the action. An id of -1 goes straight to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int index = menuItem.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(menuItem);
    }

    Intent intent = null;

    switch (menuItem.getGroupId()) {
      case 1:
        if (ringtoneEnabled) {
          // System write-settings permission is requested first; the storage permission is checked
          // afterwards inside setRingtoneWithPermission.
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, index);
          } else {
            requestWriteSettingsPermission(1, index);
          }
          return true;
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, index);
          } else {
            requestWriteSettingsPermission(2, index);
          }
          return true;
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, index);
          } else {
            requestWriteSettingsPermission(3, index);
          }
          return true;
        }
        break;
      case 4:
        if (shareEnabled) {
          if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
              // Uses the item's share text, or the station-name text if it comes back empty, and
              // sends it through a plain-text ACTION_SEND chooser.
              String nowPlayingText = buildNowPlayingText(item);
              if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to,
                    StationNames.getName(this, accentColor));
              }

              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
            } else {
              Toast
                  .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;
      case 6:
        if (playlist != null) {
          AudioItem item = playlist.getItem(index);
          if (item != null) {
            item.type.isLive();
            // The item is only recorded here; onPrepareDialog for dialog 3 starts the actual
            // fetch.
            pendingItem = item;
            showDialog(3);
            return true;
          }
        }
        return true;
      // Downloads a non-live, downloadable track and plays it when done. The play intent, carrying
      // the playlist id, manager prefix, title and a PendingIntent to reload the playlist, is
      // wrapped in a PendingIntent. Distinct IdGenerator request codes keep these PendingIntents
      // from replacing each other.
      case 11:
        if (playlist == null) {
          break;
        }

        AudioItem item = playlist.getItem(index);
        if ((item == null) || !item.isDownloadable() || item.type.isLive()) {
          break;
        }

        PendingIntent pendingService = null;
        int randomCode = IdGenerator.next();
        Playlist sourcePlaylist = this.playlist;
        String title = item.title;
        Intent runIntent = new Intent("com.syrania.operamusicradio.audio.action.PLAY", null, this,
            AudioService.class);
        runIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", index);
        runIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
        if (sourcePlaylist != null) {
          runIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID",
              sourcePlaylist.id);
        }

        runIntent.putExtra(
            "com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX",
            Radio249843_PlaylistManager.getActionPrefix());
        if ((title != null) && !title.isEmpty()) {
          runIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", title);
        }

        Intent loadIntent = Radio249843_PlaylistManager.createLoadIntent(this,
            "Radio249843_playlist.json");

        runIntent.putExtra(
            "com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent
                .getService(this, IdGenerator.next(), loadIntent, 0));
        pendingService = PendingIntent.getService(this, randomCode, runIntent, 0);

        if (pendingService != null) {
          // A bound cache service takes the PendingIntent directly; otherwise a DOWNLOAD intent
          // with AUTOPLAY true carries it to the cache service.
          if (audioCacheService != null) {
            audioCacheService.startDownload(item.uri, false, true, pendingService);
          } else {
            intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);

            intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", item.uri);
            intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
            intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT",
                pendingService);
            startService(intent);
          }
        } else {
          Toast
              .makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
              .show();

          return true;
        }

        getEventName();
        getActivityTitleForAnalytics();

        Analytics.trackEvent("Radio", "Play", "Radio249843");
        return true;
      // Download without playback, through the bound service or a DOWNLOAD intent with AUTOPLAY
      // false.
      case 12:
        if (playlist == null) {
          break;
        }

        AudioItem audioItem = playlist.getItem(index);
        if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLive()) {
          break;
        }

        if (audioCacheService != null) {
          audioCacheService.download(audioItem.uri);
        } else {
          intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);

          intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
          intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
          startService(intent);
        }

        return true;
      case 13:
        // Cancelling a download needs the bound cache service; there is no intent fallback.
        if ((playlist == null) || (audioCacheService == null)) {
          break;
        }

        AudioItem cacheItem = playlist.getItem(index);
        if (cacheItem == null) {
          break;
        }

        audioCacheService.cancelDownload(cacheItem.uri);

        return true;
      case 14:
      case 15:
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();

        Analytics.trackEvent("Radio", "Play", "Radio249843");
        return true;
      // Pauses only when the service holds this playlist and the chosen row is its current track.
      case 16:
        if ((audioService == null) || (playlist == null)) {
          break;
        }

        boolean servicePlayingPlaylist =
            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

        if (servicePlayingPlaylist) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          Intent pauseIntent =
              new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);

          return true;
        }

        break;
      case 17:
        if ((audioService == null) || (playlist == null)) {
          break;
        }

        boolean otherServicePlayingPlaylist =
            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

        if (otherServicePlayingPlaylist) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          Intent stopIntent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);

          return true;
        }

        break;
      // For the current track the service's playback is reset as well; for any track the cached
      // progress for its URI is set to 0 and the list is redrawn.
      case 18:
        if ((audioService == null) || (playlist == null)) {
          break;
        }

        boolean otherPlayingPlaylist =
            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
        if (otherPlayingPlaylist) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          audioService.resetPlayback();

          if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUri(index), 0);
          }
        } else {
          if (audioCacheService == null) {
            break;
          }

          audioCacheService.setProgress2(playlist.getUri(index), 0);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        } else {
          break;
        }

        return true;
      // Deletes the cached file through the bound service or a DELETE intent.
      case 19:
        if (playlist == null) {
          break;
        }

        AudioItem removeItem = playlist.getItem(index);
        if (removeItem == null) {
          break;
        }

        if (audioCacheService != null) {
          audioCacheService.deleteCached(removeItem.uri);
        } else {
          intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);

          intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", removeItem.uri);
          startService(intent);
        }

        return true;
      default:
        return super.onContextItemSelected(menuItem);
    }

    // Cases that break out of the switch still report the item as handled.
    return true;
  }

  /**
   * Inflates the control panel into its stub, wires the buttons and list, restores dialog and
   * title state from the bundle, reads the auto-play track from the launching intent and then
   * chooses the playlist source. Theme colors are applied last.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Becomes true when a track-info fetch was in progress at save time; onCreate then loads the
    // playlist with a max age of 0.
    boolean temp = false;
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio249843_activity_title);
    ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicStub != null) {
      musicStub.setLayoutResource(R.layout.radio_controls);
      musicStub.setInflatedId(View.NO_ID);
      View musicControls = musicStub.inflate();
      if (musicControls == null) {
        musicStub.setVisibility(View.GONE);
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

    // accentColor starts as 0xffffffff, which is -1, so this replacement always runs on creation.
    if (accentColor == -1) {
      accentColor = StationNames.getDefaultId(this);
    }

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        temp = true;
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

      progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;
    // When the manager is not already loading, an expandable playlist is loaded from its file and
    // a fixed one is built from resources at once. While a load is running its broadcast will
    // deliver the list, so only the flags are recomputed, and only on a fresh start.
    if (!Radio249843_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist
          .isExpandable(this, R.array.Radio249843_track_types, R.array.Radio249843_track_files);
      if (playlistExpandable) {
        needsRefresh = true;
        long expirationTime;
        if (!showingTrackInfo && !temp) {
          // 86,400,000 ms is 24 hours.
          expirationTime = 86400000;
        } else {
          expirationTime = 0;
        }

        loadPlaylist(expirationTime);
      } else {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio249843/radio_playlist_889780_740234_249843";
        playlistExpander =
            playlistExpander.withResources(this, R.array.Radio249843_track_files, R.array.Radio249843_track_titles,
                R.array.Radio249843_track_descriptions, R.array.Radio249843_track_types);
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.playlistId = getClass().getName();
        playlist = playlistExpander.build();

        refreshAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        // After recreation these flags come from the bundle instead.
        needsRefresh = playlistExpandable = Playlist
            .isExpandable(this, R.array.Radio249843_track_types, R.array.Radio249843_track_files);
      }

      if (Radio249843_PlaylistManager.isExpanding(this)) {
        updateRefreshAction();
      }
    }

    // Lets the hardware volume keys adjust media volume while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // "window" is the window service; the rotation is recorded when the screen is created.
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 means no swatch color yet, so the toolbar theme supplies the text color.
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 is the track-info view, kept in trackInfoView so onPrepareDialog can fill it; OK and
   * cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
   * stops the fetch and removes the dialog, so the next showDialog(3) builds it anew.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        };
        final AlertDialog.Builder builder =
            new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface arg0) {
                    showingTrackInfo = false;
                  }
                });
        return builder.create();

      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                if (pendingTask != null) {
                  pendingTask.cancel(true);
                  pendingTask = null;
                  pendingItem = null;
                  removeDialog(3);
                }
              }
            });
        return progressDialog;
    }

    return super.onCreateDialog(id);
  }

  /**
   * The share item appears only when shareMenuVisible is set, and the refresh item only when
   * needsRefresh is set; a spinner requested earlier is applied once the refresh item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needsRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStarted) {
        updateRefreshAction();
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

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running info fetch and drops the service reference before the base teardown.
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
   * startStopPlayer marks the item as handled here; items left false, including the shuffle
   * entries after their mode is set, also reach the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean startStopPlayer = false;
    Playlist.ShuffleMode shuffleMode = null;
    Playlist.RepeatMode repeatMode = null;
    switch (menuItem.getItemId()) {
      case R.id.refresh:
        // The scroll position is saved before the playlist is rebuilt so refreshAdapter can return
        // to it.
        savePlaybackState();
        loadPlaylistFromResources();

        getEventName();
        getActivityTitleForAnalytics();

        Analytics.trackEvent("Radio", "Refresh", "Radio249843");
        Analytics.logEvent("Radio", "Refresh", null);
        startStopPlayer = true;
        break;
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        startStopPlayer = false;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        startStopPlayer = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          startStopPlayer = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          startStopPlayer = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          startStopPlayer = true;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        startStopPlayer = true;
        break;
      case R.id.share:
        String nowPlayingText = "";
        String trackLink;
        // The service's now-playing text is preferred unless it is the no_track placeholder, and
        // the current item's URI is appended when the item is shareable; without a service track
        // the text is built from the playlist's current item.
        if ((audioService != null) && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if ((title != null) && (title.length() > 0) &&
              !title.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, title);
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && audioItem.isShareable()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText = nowPlayingText + " ";
            }

            trackLink = audioItem.uri;
            nowPlayingText = nowPlayingText + trackLink;
          }
        } else {
          if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            AudioItem audioItem = playlist.getCurrentItem();
            nowPlayingText = buildNowPlayingText(audioItem);
          }
        }

        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to,
              StationNames.getName(this, accentColor));
        }

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
        startActivity(shareIntent);

        startStopPlayer = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }

        startStopPlayer = true;
        break;
    }

    if (!startStopPlayer) {
      return super.onOptionsItemSelected(menuItem);
    }

    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();

    savePlaybackState();
    configurationChanging = false;
  }

  /**
   * Dialog 2 fills each section (heading, divider line, text) and shows it only when its text is
   * non-empty. Dialog 3 starts a fetch: live items use StreamInfoTask, or go straight to the
   * dialog with empty stats when the URI equals the last bad value; assets use AssetInfoTask;
   * everything else uses RemoteInfoTask.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if ((id == 2) && showingTrackInfo && (trackInfoView != null)) {
      TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (titleView != null) {
        titleView.setText(
            ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle :
                getString(R.string.track_has_no_title));
      }

      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);

      TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistHeadingLine != null) {
          artistHeadingLine.setVisibility(View.VISIBLE);
        }
        if (artistView != null) {
          artistView.setText(trackInfoArtist);
          artistView.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistHeadingLine != null) {
          artistHeadingLine.setVisibility(View.GONE);
        }
        if (artistView != null) {
          artistView.setVisibility(View.GONE);
        }
      }

      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);

      TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
      if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumHeadingLine != null) {
          albumHeadingLine.setVisibility(View.VISIBLE);
        }
        if (albumView != null) {
          albumView.setText(trackInfoAlbum);
          albumView.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumHeadingLine != null) {
          albumHeadingLine.setVisibility(View.GONE);
        }
        if (albumView != null) {
          albumView.setVisibility(View.GONE);
        }
      }

      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);

      TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
      if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearHeadingLine != null) {
          yearHeadingLine.setVisibility(View.VISIBLE);
        }
        if (yearView != null) {
          yearView.setText(trackInfoYear);
          yearView.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearHeadingLine != null) {
          yearHeadingLine.setVisibility(View.GONE);
        }
        if (yearView != null) {
          yearView.setVisibility(View.GONE);
        }
      }

      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);

      TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastHeadingLine != null) {
          shoutcastHeadingLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastView != null) {
          shoutcastView.setText(trackInfoShoutcast);
          shoutcastView.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastHeadingLine != null) {
          shoutcastHeadingLine.setVisibility(View.GONE);
        }
        if (shoutcastView != null) {
          shoutcastView.setVisibility(View.GONE);
        }
      }

      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
      if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionHeadingLine != null) {
          descriptionHeadingLine.setVisibility(View.VISIBLE);
        }
        if (descriptionView != null) {
          descriptionView.setText(trackInfoDescription);
          descriptionView.setVisibility(View.VISIBLE);

          final ScrollView scrollView =
              (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // The scroll is posted so it runs after the restored text has been laid out and the
            // content height is known.
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }

          return;
        }
      } else {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionHeadingLine != null) {
          descriptionHeadingLine.setVisibility(View.GONE);
        }
        if (descriptionView != null) {
          descriptionView.setVisibility(View.GONE);

          return;
        }
      }
    } else if (id == 3) {
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLive()) {
          if (isNewBadTrackInfoHtml(item.uri)) {
            pendingItem = item;
            Radio249843Closure15 streamListener = new Radio249843Closure15(this, item);
            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
            pendingTask = streamTask;
            streamTask.execute(new String[]{item.uri});
            return;
          }

          showTrackInfo(item, ListenerStats.empty());
          return;
        }

        pendingItem = item;
        Radio249843Closure16 infoListener = new Radio249843Closure16(this, item);
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(infoListener);
          pendingTask = assetTask;
          try {
            String uri = item.uri;
            String folder = playlist.folder;
            // Assets are resolved relative to the playlist folder: folder "songs" with URI "a.mp3"
            // opens "songs/a.mp3", and a null or empty folder opens "a.mp3".
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            return;
          } catch (IOException exception) {
            exception.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Radio249843Closure17(this, item));
            }
            return;
          }
        }

        RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
        pendingTask = remoteTask;
        remoteTask.execute(new String[]{item.uri});
        return;
      }

      // Without a pending item nothing can be fetched; a follow-up runnable is posted and the case
      // is logged.
      if (handler != null) {
        handler.post(new Radio249843Closure18(this));
      }
      Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the ringtone kinds used by setRingtoneWithPermission, turned into
   * RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4). A grant result
   * of 0 is PERMISSION_GRANTED; a denial only clears the pending state. The pending state is
   * cleared after every code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    int grantIndex = 0;

    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == 0)) {
          grantIndex = 1;
          setRingtone(permissionTrackIndex, grantIndex);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == 0)) {
          grantIndex = 2;
          setRingtone(permissionTrackIndex, grantIndex);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == 0)) {
          grantIndex = 4;
          setRingtone(permissionTrackIndex, grantIndex);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  /**
   * Only expandable playlists are refreshed: an EXPANDED status re-expands from resources and a
   * SAVED status reloads the file with a 24-hour max age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (!playlistExpandable) {
      return;
    }

    AdManager.refresh();

    PlaylistStatus playlistStatus = Radio249843_PlaylistManager.getStatus(this);
    if (playlistStatus == PlaylistStatus.EXPANDED) {
      loadPlaylistFromResources();
    } else if (playlistStatus == PlaylistStatus.SAVED) {
      loadPlaylist(86400000);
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
    configurationChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the pending fetch item, dialog fields, menu flags and title. The scroll offset is read
   * from the live dialog first, so the restored dialog opens at the same place.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadTrackInfoHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    outState.putBoolean("StartProgressWhenActionReady", progressStarted);
    outState.putBoolean("NeedRefreshAction", needsRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the service with the START action unless a bind is done or underway, then registers
   * receivers for service state, ringtone results and playlist-manager results with
   * LocalBroadcastManager, so only broadcasts sent inside this app arrive. The null checks prevent
   * double registration.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.syrania.operamusicradio.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, 1);
    }

    if (audioServiceReceiver == null) {
      IntentFilter audioServiceFilter =
          new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");

      audioServiceFilter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
      audioServiceFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter =
          new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");

      ringtoneFilter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter playlistManagerFilter = new IntentFilter("com.syrania.operamusicradio.Radio249843.PlaylistManager.broadcast.PLAYLIST_LOADED");

      playlistManagerFilter
          .addAction("com.syrania.operamusicradio.Radio249843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter
          .addAction("com.syrania.operamusicradio.Radio249843.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter
          .addAction("com.syrania.operamusicradio.Radio249843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter
          .addAction("com.syrania.operamusicradio.Radio249843.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
      }
    }

    // Refreshes from a service that is already bound; when a new bind is underway, the connection
    // callback does the refresh instead.
    updateFromService();
  }

  /**
   * Saves the expandable playlist unless a save is already running, cancels cache syncing, unbinds
   * and unregisters everything registered in onStart, and drops cached views so they are looked up
   * again on return.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Radio249843_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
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
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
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
   * A background of -1 means no swatch color, so the panel keeps its color; the text color goes to
   * applyThemeColors, where -1 means read it from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int bgColor, int textColor) {
    if (bgColor != -1) {
      toolbarColor = bgColor;
      LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
      if (controlPanel != null) {
        controlPanel.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {

        return;
      }

      if ("com.syrania.operamusicradio.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies playlist-manager results. Loaded and expanded lists replace the local playlist with
   * repeat OFF and the shuffle mode from getShuffleMode, are synced to the service and shown; a
   * loaded list is also saved again. A failed load falls back to expanding from resources, and an
   * expansion error only hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean syncService = false;
      PlaylistStatus playlistStatus;
      if ("com.syrania.operamusicradio.Radio249843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
          action)) {
        // Computed before the playlist is replaced, so the check compares the service with the
        // previous local list.
        if ((audioService != null) && ((audioService.getPlaylist() == null) ||
            audioService.getPlaylist().matches(playlist))) {
          syncService = true;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio249843_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshAdapter();
          savePlaylist();

          if (syncService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updateFromService();
          if ((audioService != null) && isServicePlayingPlaylist() &&
              (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) &&
              (progressBlinker != null)) {
            progressBlinker.start();
          }
        }

        return;
      }

      if ("com.syrania.operamusicradio.Radio249843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
          action)) {
        loadPlaylistFromResources();
        return;
      }

      if ("com.syrania.operamusicradio.Radio249843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
          action)) {
        if ((audioService != null) && ((audioService.getPlaylist() == null) ||
            audioService.getPlaylist().matches(playlist))) {
          syncService = true;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio249843_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshAdapter();
          if (syncService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshProgress();
        return;
      }

      if ("com.syrania.operamusicradio.Radio249843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
          action)) {
        return;
      }

      if ("com.syrania.operamusicradio.Radio249843.PlaylistManager.broadcast.ERROR".equals(
          action)) {
        String statusName = intent.getStringExtra(
            "com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
        if (statusName == null) {
          return;
        }

        // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
        // constant.
        playlistStatus = PlaylistStatus.valueOf(statusName);

        switch (playlistStatus) {
          case ERROR_SAVING:
          case ERROR_LOADING:
            return;
          case ERROR_EXPANDING:
            hideRefreshProgress();
            return;
          default:
            return;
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
   * Ignores every broadcast unless the service holds this playlist. State changes update the
   * title, buttons, seek bar, time label and blinker and then redraw the list; position,
   * now-playing text and error broadcasts update the time or title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isServicePlayingPlaylist()) {
        return;
      }

      if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
        intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
        // valueOf throws for a missing or unknown state name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);

            if ((progressBlinker != null) && (currentTimeView != null)) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");
            updatePlayPauseButtons(false);

            if ((progressBlinker != null) && (currentTimeView != null)) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            // After a stop the title is blanked, unless it already shows the no_track text.
            if ((statusText != null) &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateFromService();
            updatePlayPauseButtons(true);

            if ((progressBlinker != null) && (currentTimeView != null)) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            // A paused track shows the play button and starts blinking the elapsed time.
            updatePlayPauseButtons(false);
            if (progressBlinker != null) {
              progressBlinker.start();
            }
            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

        return;
      }

      if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }

        return;
      }

      if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no_track string; while the service is stopped and a real title is
        // shown, the title is blanked instead.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
            (statusText != null) &&
            !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }

        setTrackTitle(nowPlayingText);
        return;
      }

      if ("com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      }

      if ("com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
        String errorMessage =
            intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Reconciles the cache service's records for each playlist item with the files on disk and the
   * service's playback, off the main thread, and reports whether anything changed. A marked entry
   * whose file is gone is unmarked. A DOWNLOADED entry becomes marked when its file exists, or
   * NONE when it does not. Queued items start downloading when online.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio249843 radio;

    @Override
    protected final Object doInBackground(Object[] params) {
      if ((radio.playlist == null) || (radio.audioCacheService == null)) {
        if (radio.playlist != null) {
          AudioCacheService localAudioCacheService = radio.audioCacheService;
        }
        return new Boolean(false);
      }

      boolean storageReady = NetworkState.isStorageAvailable();
      boolean wifiConnected = NetworkState.isOnline();
      boolean cacheModified = false;

      // Playback-related states are updated only when a service exists; otherwise only the file
      // checks run.
      if (radio.audioService != null) {
        boolean serviceIsOurs = radio.playlist.matches(radio.audioService.getPlaylist());

        AudioItem currentItem;
        if (serviceIsOurs) {
          currentItem = radio.audioService.getCurrentItem();
        } else {
          // A placeholder item stands in when the service plays another playlist, so isSameAs
          // matches no row.
          currentItem = AudioItem.empty();
        }

        int playlistSize = radio.playlist.size();
        // The loop re-checks cancellation on every item, so onStop's cancel(true) stops it between
        // items.
        for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
          AudioItem item = radio.playlist.getItem(i);
          if (item == null) {

            continue;
          }

          String audioItem = item.uri;
          boolean currentServiceItem = item.isSameAs(currentItem);
          if (radio.audioCacheService.isReady(audioItem)) {
            CacheItem cacheItem = radio.audioCacheService.getCacheItem(audioItem);
            boolean cacheExists;
            if (cacheItem.marked) {
              if ((storageReady) && (radio.audioCacheService != null) &&
                  (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                File cacheFile = new File(radio.audioCacheService.getCachePath(cacheItem.fileName));
                cacheExists = cacheFile.exists();
              } else {
                cacheExists = false;
              }

              if (!cacheExists) {
                radio.audioCacheService.setMarked(audioItem, false);
                cacheModified = true;
              }
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              if ((storageReady) && (radio.audioCacheService != null) &&
                  (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                File cacheFile = new File(radio.audioCacheService.getCachePath(cacheItem.fileName));
                cacheExists = cacheFile.exists();
              } else {
                cacheExists = false;
              }

              if (cacheExists) {
                radio.audioCacheService.setMarked(audioItem, true);
              } else {
                radio.audioCacheService.setStatus(audioItem, CacheItem.CacheState.NONE);
              }

              cacheModified = true;
            }

            CacheItem.CacheState cacheState = cacheItem.state;
            if (wifiConnected && (cacheState == CacheItem.CacheState.QUEUED)) {
              if (item.isDownloadable() && !item.type.isLive()) {
                radio.audioCacheService.download(item.uri);
              }
            } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
              if (!serviceIsOurs || !currentServiceItem) {
                radio.audioCacheService.setStatus(audioItem, CacheItem.CacheState.STOPPED);
                cacheModified = true;
              }
            }
          }

          // The service's current track gets STREAMING or PLAYING while playing, or PAUSED when
          // paused; other states leave its record as it was.
          if (serviceIsOurs && currentServiceItem) {
            if (radio.audioService.isPlaying()) {
              if (radio.audioService.isStreaming()) {
                radio.audioCacheService.setStatus(audioItem, CacheItem.CacheState.STREAMING);
              } else {
                radio.audioCacheService.setStatus(audioItem, CacheItem.CacheState.PLAYING);
              }
              cacheModified = true;
            } else {
              if (radio.audioService.isPaused()) {
                radio.audioCacheService.setStatus(audioItem, CacheItem.CacheState.PAUSED);
                cacheModified = true;
              }
            }
          }
        }
      } else {

        int playlistSize = radio.playlist.size();
        for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
          AudioItem item = radio.playlist.getItem(i);
          if (item == null) {

            continue;
          }

          String audioItem = item.uri;
          if (radio.audioCacheService.isReady(audioItem)) {
            CacheItem cacheItem = radio.audioCacheService.getCacheItem(audioItem);
            boolean cacheExists;
            if (cacheItem.marked) {
              if ((storageReady) && (radio.audioCacheService != null) &&
                  (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                File cacheFile = new File(radio.audioCacheService.getCachePath(cacheItem.fileName));
                cacheExists = cacheFile.exists();
              } else {
                cacheExists = false;
              }

              if (!cacheExists) {
                radio.audioCacheService.setMarked(audioItem, false);
                cacheModified = true;
              }
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              if ((storageReady) && (radio.audioCacheService != null) &&
                  (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                File cacheFile = new File(radio.audioCacheService.getCachePath(cacheItem.fileName));
                cacheExists = cacheFile.exists();
              } else {
                cacheExists = false;
              }

              if (cacheExists) {
                radio.audioCacheService.setMarked(audioItem, true);
              } else {
                radio.audioCacheService.setStatus(audioItem, CacheItem.CacheState.NONE);
              }

              cacheModified = true;
            }
          }
        }
      }

      return new Boolean(cacheModified);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * The list is redrawn only for an uncancelled run that changed some record.
     */
    @Override
    protected final void onPostExecute(Object result) {
      boolean modified = ((Boolean) result).booleanValue();
      if (isCancelled()) {
        return;
      }
      if ((modified) && (radio.recyclerView != null)) {
        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
