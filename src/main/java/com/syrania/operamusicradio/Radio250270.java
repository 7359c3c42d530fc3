/*
 * Shows a radio playlist defined by string-array resources, lets the user play, pause, stop and
 * skip tracks through a bound AudioService, and offers per-track actions such as track info,
 * sharing, ringtone setting and cache downloads. The playlist is either built in place from
 * resources or requested from Radio250270_PlaylistManager, which hands results back through its
 * static setCurrentPlaylist/getCurrentPlaylist slot and a local broadcast; PlaylistManagerReceiver
 * then installs the list, reconciles it with the service's playlist and redraws the rows. Playback
 * changes flow back the same way: AudioServiceReceiver turns service broadcasts into button,
 * title, seek bar and time-text updates, but only while isPlayingCurrent says the service holds
 * this screen's playlist. onStart binds the service and registers three receivers, and onStop
 * saves, unbinds and unregisters them, so the two must stay balanced.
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

/**
 * Activity for one radio screen; it is the click listener for the player buttons and the row and
 * row-menu listener for PlaylistAdapter, which reports a row index to onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio250270 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
   private static boolean firstRun = true;
   /**
    * Static, so every instance shares one checker; isParentReachable asks it whether the parent
    * screen can be reached.
    */
   private static AndromoActivity.ParentChecker sharedBuilder = new AndromoActivity.ParentChecker();
   /**
    * Swatch colour received in onToolbarSwatchReady and painted behind the music controls.
    */
   private int toolbarColor;
   /**
    * -1 means not chosen yet; onCreate fills it from StationNames.getDefaultId, and share text
    * falls back to StationNames.getName for this value when no track text is available.
    */
   int accentColor = -1;
   /**
    * Ringtone kind parked during a permission flow: 1 ringtone, 2 notification sound, 3 alarm
    * sound, matching the row-menu group ids and the permission request codes; -1 means nothing
    * pending.
    */
   private int pendingRequestA = -1;

   /**
    * Playlist index parked together with pendingRequestA; onRequestPermissionsResult and
    * onActivityResult read it after the system prompt or settings screen returns, and every path
    * that ends the flow resets both to -1.
    */
   private int pendingRequestB = -1;
   /**
    * Refreshed from PodcastPreferences in each onStart.
    */
   private PlayerType playerMode = PlayerType.STREAM;
   /**
    * Last text given to setTrackTitle, kept even when the title view is missing; saved as
    * "StatusText" so the title survives recreation, and compared with the no_track string to
    * decide whether a stop should blank the title.
    */
   private String statusText;
   /**
    * Set by playerConnection and dropped in onDestroy; every caller null-checks it because clicks
    * and broadcasts can arrive before binding completes.
    */
   private AudioService audioService;
   /**
    * Set by cacheConnection; while it is null, the cache actions in onContextItemSelected send
    * AudioCacheService intents instead of calling the service directly.
    */
   private AudioCacheService audioCacheService;
   /**
    * This screen's playlist; onServiceConnected may swap it for the service's own instance when
    * they match, so both then share one current index and playback state.
    */
   private Playlist playlist;
   /**
    * Created on first use and reused by showToast, so successive messages go through a single
    * Toast.
    */
   private Toast toast = null;
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   /**
    * Tint for the control icons and texts; the initial value holds only until applyToolbarTheme
    * sets it.
    */
   private int toolbarTint = -536870913;
   /**
    * Accent taken from the toolbar theme with toolbarTint as fallback; recomputed on each
    * applyToolbarTheme call.
    */
   private int toolbarAccent = -536870913;
   private boolean serviceBound = false;
   private boolean cacheServiceBound = false;
   /**
    * Set as soon as bindService is called so onStart and playTrack do not bind twice while a bind
    * is pending; onStop clears it together with serviceBound.
    */
   private boolean bindRequested = false;
   /**
    * This and the next three flags gate the ringtone, notification, alarm and share entries, both
    * when the row menu is built and when a choice is handled.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = false;
   /**
    * Decides in onCreateOptionsMenu whether the share action is shown or removed.
    */
   private boolean shareVisible = false;
   private LocalBroadcastManager broadcastManager;
   /**
    * Blink phase for progressTicker: when true the next tick shows the time text, when false it
    * hides it.
    */
   private boolean trackTitleBlink = false;
   /**
    * The no-argument Handler binds to the looper of the thread that creates the activity, so
    * posted dialog work runs there even when a task callback posts it.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation read once in onCreate.
    */
   private int displayRotation = -1;
   /**
    * Connection for AudioService; the binder is cast to ServiceBinder and the service is read from
    * its serviceRef.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      // Runs each time the bind completes. It stores the service, redraws the controls and resumes
      // the pause blink if the service is paused on this playlist, then reconciles playlists, and
      // finally carries out any deferred autoplay request once.
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder binder) {
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         serviceBound = true;
         refreshPlayerUi();
         if(audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            pauseTimeBlink();
         }

         if(playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A missing or empty service playlist counts as nothing to keep, so this screen's list
            // is installed; a non-empty one that matches replaces ours and the adapter's, and one
            // that does not match is left alone because the service is busy with another list.
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(playlist.matches(servicePlaylist)) {
                  playlist = servicePlaylist;
                  // Player type 3 is the same value this screen sends as PLAYER_TYPE in its start
                  // and play intents.
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }

            // A track index from the launching intent takes priority over autoPlayPending; both
            // are cleared after use so later reconnects do not start playback again.
            if(Radio250270.this.autoPlayTrack >= 0) {
               playTrack(Radio250270.this.autoPlayTrack);
               Radio250270.this.autoPlayTrack = -1;
               autoPlayPending = false;
            } else if(autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }

         }
      }

      // Only the flag is cleared; audioService keeps its last reference until onDestroy drops it.
      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         serviceBound = false;
      }
   };
   /**
    * Connection for AudioCacheService; it stores the service and configures its cache files as
    * soon as the bind completes.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder binder) {
         Radio250270.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         Radio250270.this.cacheServiceBound = true;
         // The current cache file is named first and only then is this screen's own cache file
         // handed to mergeAndDelete.
         Radio250270.this.audioCacheService.setCurrentCache("audio_cache.dat");
         Radio250270.this.audioCacheService.mergeAndDelete("Radio250270_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         Radio250270.this.cacheServiceBound = false;
         // Clearing cacheTask lets a new one be created after the next bind.
         Radio250270.this.cacheTask = null;
      }
   };
   /**
    * Request to play the first track once both a playlist and the service exist; onCreate sets it
    * false, and refreshList or onServiceConnected consume it.
    */
   private boolean autoPlayPending;
   /**
    * Cancelled and dropped in onStop so the background cache pass does not keep running after the
    * screen is hidden.
    */
   private Radio250270.CacheSyncTask cacheSyncTask;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean retainingInstance;
   protected LinearLayoutManager layoutManager;
   protected RecyclerView trackList;
   private CacheBindingTask cacheTask;
   /**
    * Held only while the refresh action is in the menu; updateRefreshMenu and hideRefreshProgress
    * switch its action view between a spinner and nothing.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers that a spinner was wanted before the menu existed; onCreateOptionsMenu replays it,
    * and the value survives recreation through instance state.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the refresh action stays in the menu; onCreate sets it only for playlists that must
    * be expanded.
    */
   private boolean needRefreshAction;
   /**
    * True when the resources describe a playlist that Radio250270_PlaylistManager must expand
    * instead of one built directly; onRestart and onStop act on the manager only when it is set.
    */
   private boolean playlistExpandable;

   /**
    * Builds share text for one item as the title followed by the present parts of artist, album
    * and year in parentheses, then the URI when the item is shareable, all wrapped in the
    * listening_to string. Example: title "Aria", empty artist, album "Live", year "1990" gives
    * "Aria (Live, 1990)"; with only a title it is just "Aria". Without a title the URI alone is
    * used, and a null item formats an empty text.
    */
   private String describeItem(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist;
            if(artist != null && artist.length() > 0) {
               hasArtist = true;
            } else {
               hasArtist = false;
            }

            boolean hasAlbum;
            if(album != null && album.length() > 0) {
               hasAlbum = true;
            } else {
               hasAlbum = false;
            }

            boolean hasYear;
            if(year != null && year.length() > 0) {
               hasYear = true;
            } else {
               hasYear = false;
            }

            String described = title;
            // Parentheses are added only when at least one detail exists, and the first present
            // detail takes no leading comma, so artist-less items start directly with the album or
            // year.
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasAlbum) {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasYear) {
                  details = details + year;
               }

               described = details + ")";
            }

            text = described;
            // Shareable items get a space and their URI appended, e.g. "Aria (Live, 1990)"
            // followed by the link.
            if(item.isShareable()) {
               String prefix = described;
               if(described.length() > 0) {
                  prefix = described + " ";
               }

               text = prefix + item.uri;
            }
         } else {
            // No title: fall back to the URI alone, or leave the text empty when the URI is
            // missing as well.
            String url = item.uri;
            if(url != null && url.length() > 0) {
               text = item.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, text);
   }

   /**
    * Storage-permission step for a ringtone action. The kind (what: 1, 2 or 3) and the playlist
    * index are parked first because a grant arrives later in onRequestPermissionsResult. Without
    * the permission it either explains first through a confirmation dialog or asks directly with
    * what as the request code; with it, setRingtone runs at once with the matching RingtoneManager
    * type and the parked values are cleared. A what outside 1 to 3 only clears them.
    */
   private void requestFilePermission(int what, int arg1) {
      this.pendingRequestA = what;
      this.pendingRequestB = arg1;
      // A result of 0 is PackageManager.PERMISSION_GRANTED, so any other value means the
      // permission is not yet held.
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         // True when the user has refused before, so a rationale dialog comes before the system
         // prompt.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialogInterface, int which) {
                  // -2 is the negative (cancel) button and -1 the positive (OK) button; only OK
                  // keeps the parked values for the system prompt.
                  switch(which) {
                  case -2:
                     Radio250270.this.pendingRequestA = -1;
                     Radio250270.this.pendingRequestB = -1;
                     return;
                  case -1:
                     // The parked kind becomes the request code, which onRequestPermissionsResult
                     // maps back to a ringtone type.
                     ActivityCompat.requestPermissions(Radio250270.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestA);
                     return;
                  default:
                     Radio250270.this.pendingRequestA = -1;
                     Radio250270.this.pendingRequestB = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  Radio250270.this.pendingRequestA = -1;
                  Radio250270.this.pendingRequestB = -1;
               }
            });
            return;
         }

         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, what);
      } else {
         // Permission already held: act at once and end the flow.
         int ringtoneType;
         switch(what) {
         case 1:
            ringtoneType = RingtoneManager.TYPE_RINGTONE;
            this.setRingtone(arg1, ringtoneType);
            break;
         case 2:
            ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
            this.setRingtone(arg1, ringtoneType);
            break;
         case 3:
            ringtoneType = RingtoneManager.TYPE_ALARM;
            this.setRingtone(arg1, ringtoneType);
         }

         this.pendingRequestA = -1;
         this.pendingRequestB = -1;
      }

   }

   /**
    * Asks the user to allow writing system settings, which the ringtone actions check before going
    * further. OK opens the system manage-write-settings screen for this package with request code
    * 50; onActivityResult then calls canWriteSettings again and, if allowed, continues with
    * requestFilePermission using the parked kind and index. Cancel, back-press or any other button
    * clears the parked values.
    */
   private void requestWriteSettingsPermission(int what, int arg1) {
      this.pendingRequestA = what;
      this.pendingRequestB = arg1;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialogInterface, int which) {
            switch(which) {
            case -2:
               Radio250270.this.pendingRequestA = -1;
               Radio250270.this.pendingRequestB = -1;
               return;
            // The positive branch leaves the parked values set because onActivityResult still
            // needs them.
            case -1:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.syrania.operamusicradio"));
               Radio250270.this.startActivityForResult(intent, 50);
               return;
            default:
               Radio250270.this.pendingRequestA = -1;
               Radio250270.this.pendingRequestB = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialogInterface) {
            Radio250270.this.pendingRequestA = -1;
            Radio250270.this.pendingRequestB = -1;
         }
      });
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument; the cancel
    * listener covers back-press and outside touches, so every way of closing the dialog reaches
    * one of the two.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Sends the manager's LOAD action for the JSON playlist file with menuAge as the
    * MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
    * broadcast to PlaylistManagerReceiver, and the latter falls back to refreshPlaylist.
    */
   private void loadPlaylist(long menuAge) {
      Intent loadIntent = new Intent("com.syrania.operamusicradio.Radio250270.PlaylistManager.action.LOAD", null, this, Radio250270_PlaylistManager.class);
      loadIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio250270_playlist.json");
      loadIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", menuAge);
      this.startService(loadIntent);
   }

   /**
    * Ends a track-info request and shows the result. The pending task and item are cleared first
    * so a later cancel of the progress dialog finds nothing to cancel. The dialog work is posted
    * to handler: it removes progress dialog 3, fills the fields, resets the saved scroll, marks
    * the info dialog as showing and shows dialog 2. The logged label depends on whether the item's
    * URI differs from lastBadHtml.
    */
   private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
      this.pendingTask = null;
      this.pendingItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Radio250270.this.removeDialog(3);
               Radio250270.this.fillTrackInfo(item, stats);
               Radio250270.this.trackInfoScrollY = 0;
               Radio250270.this.showingTrackInfo = true;
               Radio250270.this.showDialog(2);
               String result;
               if(Radio250270.this.isNewBadHtml(item.uri)) {
                  result = "Valid 7.html";
               } else {
                  result = "Invalid 7.html";
               }

               Analytics.logEvent("Radio", "Show Track Info", result);
            }
         });
      }

   }

   /**
    * Static entry points that act on a given instance, so code outside this class can reach the
    * private showTrackInfo and the track-info fields.
    */
   static void showTrackInfo(Radio250270 radio, AudioItem item, ListenerStats stats) {
      radio.showTrackInfo(item, stats);
   }

   /**
    * Returns 0, the value it has just stored.
    */
   static int resetTrackInfoScroll(Radio250270 radio) {
      radio.trackInfoScrollY = 0;
      return 0;
   }

   /**
    * Returns null, the value it has just stored.
    */
   static AudioItem clearPendingItem(Radio250270 radio) {
      radio.pendingItem = null;
      return null;
   }

   /**
    * Returns null after dropping the reference; the task itself is not cancelled here.
    */
   static TrackInfoTask clearPendingTask(Radio250270 radio) {
      radio.pendingTask = null;
      return null;
   }

   /**
    * Fills the fields that onPrepareDialog shows in dialog 2. With stream statistics present, the
    * title becomes the item title, a blank line and the stream's song title when one is reported,
    * and a five-line status text lists online state, current and unique listeners, peak, maximum
    * and bitrate. Otherwise only the item title is set and the status text is empty. Artist, album
    * and year are cleared on both paths, so those sections are hidden.
    */
   private void fillTrackInfo(AudioItem item, ListenerStats stats) {
      String shoutcastText;
      // Reference comparison against ListenerStats.empty(), the object passed when no statistics
      // were fetched.
      if(stats != null && stats != ListenerStats.empty()) {
         String separator = System.getProperty("line.separator");
         // Two separators leave an empty line between the item title and the song title; an empty
         // song title keeps the item title alone.
         this.trackTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title;
         shoutcastText = new StringBuilder()
               .append(this.getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
               .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(separator)
               .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(separator)
               .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(separator)
               .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
      } else {
         this.trackTitle = item.title;
         shoutcastText = "";
      }

      this.trackShoutcast = shoutcastText;
      this.trackArtist = "";
      this.trackAlbum = "";
      this.trackYear = "";
      this.trackDescription = item.description;
   }

   /**
    * Applies a shuffle mode to this screen's playlist and to the service's playlist, which may be
    * a different object, stores it under "PLAYLIST_MODE" in getPrefs, and shows toastText only
    * when it is non-empty; the options-menu path passes null to stay silent.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
      }

      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so the choice is on disk before the method returns.
            editor.commit();
         }
      }

      if(toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }

   }

   /**
    * Same pattern for the repeat mode: the service is updated through its setRepeatMode, this
    * screen's playlist gets the field, and the value is stored under "REPEAT_MODE".
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }

   }

   /**
    * Hands a freshly loaded or expanded playlist to the service without losing its place. Callers
    * assign the playlist field first, so the isEqualTo test compares the service's list with the
    * incoming one. When they differ, the incoming list is used only if it matches the service's,
    * and its current index is carried over: the service's index while it still points at the
    * playing item, otherwise the playing item's position in the incoming list by indexOf and then
    * by URI. Example: the service plays index 4, the refreshed list holds that URI at 2, so the
    * incoming index becomes 2.
    */
   private void applyLoadedPlaylist(Playlist incoming) {
      if(this.audioService != null && incoming != null) {
         Playlist current = this.audioService.getPlaylist();
         if(current != null) {
            Playlist.prepare();
            if(!current.isEqualTo((Object)this.playlist)) {
               if(!current.matches(incoming)) {
                  return;
               }

               int newIndex = current.getCurrentIndex();
               // -1 means the service list has no current index; a mismatch means its index no
               // longer names the item actually playing.
               if(newIndex == -1 || !AudioItem.areSame(current.getItem(newIndex), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     newIndex = incoming.indexOf(currentItem);
                     if(newIndex == -1) {
                        newIndex = incoming.indexOfUri(currentItem.uri);
                     }
                  } else {
                     newIndex = -1;
                  }
               }

               // An index of -1, or one outside the incoming list, leaves its current index as it
               // was.
               if(incoming.isValidIndex(newIndex)) {
                  incoming.setCurrentIndex(newIndex);
               }
            }

            incoming.playbackState = this.audioService.getPlaybackState();
         }

         // Also reached when the service has no playlist at all, so a bound service always
         // receives the incoming list.
         this.audioService.setPlaylist(incoming);
         this.audioService.playerType = 3;
      }

   }

   /**
    * Null or empty messages are ignored; otherwise one Toast is created lazily and reused, with
    * its text replaced on each call.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * Sets the tint for the player icons and texts. -1 means no colour was supplied: the tint is
    * then taken from the toolbar theme's text colour, and keeps its previous value when the theme
    * attribute is missing. The accent comes from the same theme with the tint as fallback. Icons
    * are tinted with SRC_IN, which recolours them while keeping their alpha, and the title and
    * time texts get the same colour.
    */
   private void applyToolbarTheme(int swatchColor) {
      if(swatchColor == -1) {
         int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if(themeResId != 0) {
            swatchColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeResId));
            this.toolbarTint = swatchColor;
         }
      } else {
         this.toolbarTint = swatchColor;
      }

      this.toolbarAccent = this.toolbarTint;
      int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if(themeResId != 0) {
         this.toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, themeResId), this.toolbarTint);
      }

      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView)this.findViewById(R.id.track_title);
      if(titleView != null) {
         titleView.setTextColor(this.toolbarTint);
      }

      TextView timeView = (TextView)this.findViewById(R.id.time_current);
      if(timeView != null) {
         timeView.setTextColor(this.toolbarTint);
      }

      ImageView stopView = (ImageView)this.findViewById(R.id.stop);
      if(stopView != null) {
         stopView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Settings.System.canWrite exists only from API 23; on older versions the check is skipped and
    * the result is true.
    */
   private boolean canWriteSettings() {
      boolean result = true;
      if(Build.VERSION.SDK_INT >= 23) {
         result = Settings.System.canWrite(this);
      }

      return result;
   }

   /**
    * Yields "radio_event".
    */
   private static String getEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Private preferences file shared by name that holds the shuffle and repeat choices; the list
    * position and playback state go through getPreferences instead, which is a separate
    * per-activity file.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
   }

   private Playlist.ShuffleMode getPlaylistShuffleMode() {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      if(shuffleMode == null) {
         if(this.playlist != null) {
            return this.playlist.shuffleMode;
         }
         if(this.audioService != null) {
            return this.audioService.getShuffleMode();
         }
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   /**
    * Fixed at OFF; both playlist receivers apply it to every newly installed playlist.
    */
   private static Playlist.RepeatMode getRepeatMode() {
      return Playlist.RepeatMode.OFF;
   }

   /**
    * Removes the spinner and clears the pending flag so onCreateOptionsMenu does not restart it.
    */
   private void hideRefreshProgress() {
      if(this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * True only when the service is bound and holds a playlist that matches this screen's.
    * Broadcast handling, control refreshes and the prev/next routing all depend on it, so updates
    * about other playback leave this screen alone.
    */
   private boolean isPlayingCurrent() {
      return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
   }

   /**
    * Stops blinking and forces the time visible, because the ticker may stop during an invisible
    * phase; nothing happens unless both ticker and view exist.
    */
   private void resetTimeBlink() {
      if(this.progressTicker != null && this.timeCurrentView != null) {
         this.progressTicker.stop();
         this.timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Starts the blink used while paused; resetTimeBlink undoes it.
    */
   private void pauseTimeBlink() {
      if(this.progressTicker != null) {
         this.progressTicker.start();
      }
   }

   /**
    * Finds the seek bar lazily because onStop drops the reference, then puts the bar and the time
    * text back to zero.
    */
   private void resetSeekBar() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setTimeText("0:00");
   }

   /**
    * True only when the cache service is bound, the value is non-empty and the path returned by
    * getCachePath exists on disk.
    */
   private boolean fileExists(String url) {
      return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getCachePath(url)).exists();
   }

   /**
    * True when the string is non-null and differs from lastBadHtml; onPrepareDialog fetches
    * live-stream info only then, and showTrackInfo picks its logged label the same way.
    */
   private boolean isNewBadHtml(String html) {
      return html != null && !html.equals(this.lastBadHtml);
   }

   /**
    * After the base class's delayed ad handling, loads the content ad into the contentAdLayout
    * container again.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Redraws the controls from the service, only while it plays this screen's playlist. The title
    * is fetched only when the title view is not cached, which is why playTrack clears it. A
    * position of -1 shows 0:00. While playing, progressUpdater is posted one second later and then
    * reschedules itself. Play and pause buttons follow the service's playing state.
    */
   private void refreshPlayerUi() {
      if(this.audioService != null && this.isPlayingCurrent()) {
         if(this.audioService.hasTrack()) {
            if(this.trackTitleView == null) {
               this.setTrackTitle(this.audioService.getNowPlayingText());
            }

            int position = this.audioService.getPosition();
            if(position != -1) {
               this.setTimeText(TimeFormatter.format(position));
            } else {
               this.setTimeText("0:00");
            }

            if(this.audioService.isPlaying() && this.timeCurrentView != null) {
               this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
            }
         } else {
            this.setTimeText("0:00");
         }

         this.updatePlayPauseButtons(this.audioService.isPlaying());
      }

   }

   /**
    * Requests a full expand. A PlaylistExpander seeds the manager's current playlist with the
    * folder, the modes and this class name as id; the EXPAND intent then carries the resource
    * array ids for files, titles, descriptions and types, the JSON file name and a request to save
    * afterwards. PLAYLIST_EXPANDED ends the spinner started here, as does an ERROR broadcast with
    * status ERROR_EXPANDING.
    */
   private void refreshPlaylist() {
      Intent expandIntent = new Intent("com.syrania.operamusicradio.Radio250270.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio250270_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.folder = "Radio250270/radio_playlist_889780_740234_250270";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = this.getPlaylistShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.playlistId = this.getClass().getName();
      Radio250270_PlaylistManager.setCurrentPlaylist(builder.build());
      expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250270_track_files);
      expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250270_track_titles);
      expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250270_track_descriptions);
      expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250270_track_types);
      expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio250270_playlist.json");
      expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(expandIntent);
      this.updateRefreshMenu();
   }

   /**
    * Shows the playlist, creating the adapter the first time and swapping its playlist afterwards,
    * then scrolls to the saved "listIndex" (0 if none). With a service and a playlist it performs
    * one pending autoplay: the intent's track index if set, else track 0 when autoPlayPending.
    * Playback starts only if the service is stopped, or paused on another playlist, so a running
    * track is never interrupted.
    */
   private void refreshList() {
      if(this.trackList == null) {
         return;
      }

      if(this.trackList.getAdapter() == null) {
         this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio250270));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if(preferences != null) {
         int listIndex = preferences.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

      if(this.playlist != null && this.audioService != null) {
         if(this.autoPlayTrack >= 0) {
            boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist());
            // Evaluated as isStopped() || (isPaused() && !isCurrent), since && binds tighter than
            // ||.
            if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
               this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
         } else {
            // Nothing pending: leave autoPlayPending untouched and stop here.
            if(!this.autoPlayPending) {
               return;
            }
            boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
               this.playTrack(0);
            }
         }
         this.autoPlayPending = false;
      }
   }

   /**
    * Stores the first fully visible row (0 when the layout reports -1 for none), plus the playback
    * state name and current index, in this activity's own preferences; refreshList reads
    * "listIndex" back. Nothing is written before the layout manager exists.
    */
   private void savePlaylistState() {
      if(this.layoutManager != null) {
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisible == -1) {
            firstVisible = 0;
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisible);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * The playlist travels through the manager's static current-playlist slot, so it must be set
    * before the SAVE intent goes out; the intent itself carries only the file name.
    */
   private void savePlaylist() {
      Intent saveIntent = new Intent("com.syrania.operamusicradio.Radio250270.PlaylistManager.action.SAVE", (Uri)null, this, Radio250270_PlaylistManager.class);
      saveIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio250270_playlist.json");
      Radio250270_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(saveIntent);
   }

   /**
    * Starts SetRingtoneService for one playlist item after a chain of checks, each failing with
    * its own long toast: external storage must be mounted, a playlist must exist, the index must
    * be valid, live streams are refused, and the phone ringtone is refused on devices without
    * telephony. The service gets the item, the playlist folder and the RingtoneManager type;
    * SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
    */
   private void setRingtone(int playlistIndex, int ringtoneType) {
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem selected;
            if(this.playlist.isValidIndex(playlistIndex)) {
               selected = this.playlist.getItem(playlistIndex);
            } else {
               selected = null;
            }

            if(selected != null) {
               if(selected.type.isLive()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               } else if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", selected);
                  intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Finds the time view on first use; when the layout has none the call does nothing.
    */
   private void setTimeText(String time) {
      if(this.timeCurrentView == null) {
         this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.timeCurrentView != null) {
         this.timeCurrentView.setText(time);
      }

   }

   /**
    * Plays a row chosen on this screen. The index is set on this playlist first; then, only if the
    * adapter has an item there and the service is known, the playlist is pushed to the service and
    * a PLAY intent with TRACK_INDEX is sent through startService. Clearing trackTitleView makes
    * the next refreshPlayerUi fetch the now-playing text. When not bound it binds and
    * onServiceConnected refreshes; otherwise it refreshes now. trackList must already exist.
    */
   private void playTrack(int newIndex) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(newIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
      if((adapter != null ? adapter.getItem(newIndex) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 3;
         this.audioService.setAutoPlay(false);
         Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
         playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", newIndex);
         this.startService(playIntent);
         this.trackTitleView = null;
         if(!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
         } else {
            this.refreshPlayerUi();
         }
      }

   }

   /**
    * Records the text in statusText even when the view is missing, so it can be saved and shown
    * later.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }

   }

   /**
    * Shows pause and hides play only when the service is playing this screen's playlist, and the
    * reverse otherwise, so exactly one of the two is visible whenever both views exist.
    */
   private void updatePlayPauseButtons(boolean foreground) {
      boolean showPause = false;
      if(foreground && this.isPlayingCurrent()) {
         showPause = true;
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * With the refresh item present the spinner shows at once; otherwise startProgressWhenReady
    * remembers the request for onCreateOptionsMenu.
    */
   private void updateRefreshMenu() {
      boolean pending = true;
      if(this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
         pending = false;
      }

      this.startProgressWhenReady = pending;
   }

   /**
    * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
    * manager also counts as telephony.
    */
   private boolean hasTelephony() {
      boolean result = true;
      TelephonyManager manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
      if(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
         result = false;
      }

      return result;
   }

   /**
    * Maps a RingtoneManager type to its display name; any other value throws
    * IllegalArgumentException, and each caller here passes one of the three supported types.
    */
   private String ringtoneTypeName(int ringtoneType) {
      int nameResId = 0;
      switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
         nameResId = R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         nameResId = R.string.notification_sound;
         break;
      case RingtoneManager.TYPE_ALARM:
         nameResId = R.string.alarm_sound;
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return this.getString(nameResId);
   }

   /**
    * Item whose track info is being fetched; saved as "GettingTrackInfo" so a recreated activity
    * knows a request was open.
    */
   AudioItem pendingItem;
   /**
    * Running info task; cancelled when the progress dialog is cancelled or the activity is
    * destroyed.
    */
   TrackInfoTask pendingTask;
   /**
    * True while dialog 2 is on screen; OK and cancel clear it, and onPrepareDialog fills the
    * dialog only while it is set.
    */
   boolean showingTrackInfo;
   /**
    * These six strings are the dialog-2 content, written by fillTrackInfo, read by onPrepareDialog
    * and carried through instance state.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * Root view of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
    * children.
    */
   View trackInfoView;
   /**
    * Scroll offset of the dialog's scroll view, read in onSaveInstanceState and restored by a post
    * in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * URI that isNewBadHtml compares against; volatile so a write made on another thread is seen by
    * the UI thread, and restored from "LastBad7Html".
    */
   volatile String lastBadHtml;
   private TextView timeCurrentView;
   private SeekBar seekBar;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * Each tick flips the time text between visible and invisible, producing the blink while
    * paused; pauseTimeBlink starts it and resetTimeBlink stops it.
    */
   private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if(Radio250270.this.timeCurrentView != null) {
            TextView timeView;
            if(Radio250270.this.trackTitleBlink) {
               timeView = Radio250270.this.timeCurrentView;
               timeView.setVisibility(View.VISIBLE);
            } else {
               timeView = Radio250270.this.timeCurrentView;
               timeView.setVisibility(View.INVISIBLE);
            }
            trackTitleBlink = !trackTitleBlink;
         }

      }
   });
   /**
    * Runs once a second while the service plays: updates the seek bar and time text from
    * getPosition, with -1 shown as 0:00, and reposts itself on the seek bar or, without one, on
    * the time view. It stops reposting once the service is no longer playing, so pausing ends the
    * loop.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         int position;
         if(audioService != null) {
            if(seekBar != null) {
               position = audioService.getPosition();
               if(position != -1) {
                  seekBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setTimeText("0:00");
               }

               if(audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }

            } else {
               position = audioService.getPosition();
               if(position != -1) {
                  setTimeText(TimeFormatter.format(position));
               } else {
                  setTimeText("0:00");
               }

               if(audioService.isPlaying()) {
                  timeCurrentView.postDelayed(progressUpdater, 1000L);
               }

            }
         }
      }
   };
   /**
    * Track to play on arrival, from the launching intent's "AutoPlayTrack" extra; -1 means none,
    * and it is reset once used.
    */
   private int autoPlayTrack = -1;


   /**
    * Negative positions are ignored; otherwise the row plays and a Play event is logged.
    */
   @Override
   public final void onItemClick(int which) {
      if(which < 0) {
         return;
      }
      this.playTrack(which);
      getEventName();
      this.getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio250270");
   }

   /**
    * Builds the row menu. The group id names the action (6 info, 1 ringtone, 2 notification sound,
    * 3 alarm sound, 4 share) and the item id carries the row index, which is how
    * onContextItemSelected gets both back. Nothing is added for an invalid index, and the ringtone
    * entry also needs telephony.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu contextMenu, int which) {
      if(this.playlist != null && this.playlist.isValidIndex(which)) {
         AudioItem selected = this.playlist.getItem(which);
         if(selected != null) {
            contextMenu.setHeaderTitle(selected.title);
            contextMenu.add(6, which, 0, R.string.audio_context_menu_track_info);
         } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneAllowed && this.hasTelephony()) {
            contextMenu.add(1, which, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationAllowed) {
            contextMenu.add(2, which, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmAllowed) {
            contextMenu.add(3, which, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareAllowed) {
            contextMenu.add(4, which, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Radio250270_activity_title);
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
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Delegates to the shared static checker with the "material" argument.
    */
   @Override
   protected boolean isParentReachable() {
      return sharedBuilder.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. The outcome
    * is decided by calling canWriteSettings again rather than by resultCode; when allowed and both
    * parked values are set, the storage-permission step follows, and when refused the parked
    * values are cleared.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestA != -1 && this.pendingRequestB != -1) {
               this.requestFilePermission(this.pendingRequestA, this.pendingRequestB);
            }
         } else {
            this.pendingRequestA = -1;
            this.pendingRequestB = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles the control bar. Play pushes this playlist to the service and plays its current
    * index, or 0 without a playlist; pause and stop only send intents. Previous and next go to the
    * service when it plays this playlist; otherwise they only move this playlist's cursor and
    * redraw the list, without playing. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat
    * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int viewId = view.getId();
         if(viewId == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerType = 3;
               Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
               int trackIndex;
               if(this.playlist != null) {
                  trackIndex = this.playlist.getCurrentIndex();
               } else {
                  trackIndex = 0;
               }

               playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", trackIndex);
               playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
               this.startService(playIntent);
               getEventName();
               this.getActivityTitleForAnalytics();
               Analytics.trackEvent("Radio", "Play", "Radio250270");
            }

            return;
         }

         if(viewId == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
            }

            return;
         }

         if(viewId == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }

            return;
         }

         if(viewId == R.id.prev) {
            if(this.isPlayingCurrent()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
         }

         if(viewId == R.id.next) {
            if(this.isPlayingCurrent()) {
               this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(viewId == R.id.indicator_shuffle) {
            if((playlist != null ? playlist.shuffleMode : this.getPlaylistShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(viewId == R.id.indicator_repeat) {
            // Without a playlist the cycle starts from getRepeatMode, which is OFF, so the first
            // tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
            switch(repeatMode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            }
         }
      }

   }

   /**
    * Dispatches a row-menu choice by group id, with the item id as the row index; -1 means the
    * item did not come from a row menu and goes to the base class. Info shows progress dialog 3,
    * whose onPrepareDialog starts the fetch. Ringtone kinds pass the write-settings step when
    * needed, then the storage permission, then setRingtone. The other groups share, download,
    * cancel, play, pause, stop, reset progress or delete a cached copy.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int index = item.getItemId();
      if(index == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      AudioItem selected;
      Intent intent;
      // pendingItem must be set before showDialog(3), because onPrepareDialog reads it to choose
      // which fetch to start.
      if(groupId == 6) {
         if(this.playlist != null) {
            selected = this.playlist.getItem(index);
            if(selected != null) {
               selected.type.isLive();
               this.pendingItem = selected;
               this.showDialog(3);
            }
         }
         return true;
      }

      switch(groupId) {
      case 1:
         if(this.ringtoneAllowed) {
            // Without the settings grant the flow starts at the settings screen and resumes
            // through onActivityResult.
            if(this.canWriteSettings()) {
               this.requestFilePermission(1, index);
            } else {
               this.requestWriteSettingsPermission(1, index);
            }
         }

         return true;
      case 2:
         if(this.notificationAllowed) {
            if(this.canWriteSettings()) {
               this.requestFilePermission(2, index);
            } else {
               this.requestWriteSettingsPermission(2, index);
            }
         }

         return true;
      case 3:
         if(this.alarmAllowed) {
            if(this.canWriteSettings()) {
               this.requestFilePermission(3, index);
            } else {
               this.requestWriteSettingsPermission(3, index);
            }
         }

         return true;
      case 4:
         if(this.shareAllowed) {
            intent = null;
            if(this.playlist != null) {
               selected = this.playlist.getItem(index);
               if(selected != null) {
                  String listenToText = this.describeItem(selected);
                  // Falls back to the station name when the description comes out empty.
                  if(listenToText.length() == 0) {
                     listenToText = this.getString(R.string.listening_to, StationNames.getName(this, this.accentColor));
                  }
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", listenToText);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if(intent != null) {
               this.startActivity(intent);
            }
         }
         return true;
      // Download, then play. The play intent is wrapped in a PendingIntent for the cache service
      // to fire later; each PendingIntent gets a fresh IdGenerator request code, because
      // PendingIntents with equal intents and the same request code resolve to one object that
      // keeps its first extras. A second PendingIntent wrapping the manager's LOAD intent is
      // attached as PLAYLIST_LOAD_INTENT. Missing, non-downloadable and live items are skipped.
      case 11:
         if(this.playlist == null) {
            return true;
         }

         selected = this.playlist.getItem(index);
         if(selected == null || !selected.isDownloadable() || selected.type.isLive()) {
            return true;
         }

         int requestCode = IdGenerator.next();
         String title = selected.title;
         Intent playIntent = new Intent("com.syrania.operamusicradio.audio.action.PLAY", (Uri)null, this, AudioService.class);
         playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", index);
         playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
         if(this.playlist != null) {
            playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", this.playlist.id);
         }

         playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio250270_PlaylistManager.getActionPrefix());
         if(title != null && !title.isEmpty()) {
            playIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", title);
         }

         Intent loadIntent = Radio250270_PlaylistManager.createLoadIntent(this, "Radio250270_playlist.json");
         playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
         PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
         if(pendingIntent == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
         }

         // A bound cache service is called directly; otherwise a DOWNLOAD intent with AUTOPLAY
         // true carries the same PendingIntent.
         if(this.audioCacheService != null) {
            this.audioCacheService.startDownload(selected.uri, false, true, pendingIntent);
         } else {
            Intent audioCacheServiceIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
            audioCacheServiceIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", selected.uri);
            audioCacheServiceIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
            audioCacheServiceIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", pendingIntent);
            this.startService(audioCacheServiceIntent);
         }

         getEventName();
         this.getActivityTitleForAnalytics();
         Analytics.trackEvent("Radio", "Play", "Radio250270");
         return true;
      // Download only: the same item checks as above, with AUTOPLAY false on the intent path.
      case 12:
         if(this.playlist == null) {
            return true;
         }

         selected = this.playlist.getItem(index);
         if(selected == null || !selected.isDownloadable() || selected.type.isLive()) {
            return true;
         }

         if(this.audioCacheService != null) {
            this.audioCacheService.download(selected.uri);
         } else {
            intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", selected.uri);
            intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
            this.startService(intent);
         }

         return true;
      // Cancelling needs the bound cache service; without it the choice is ignored.
      case 13:
         if(this.playlist != null && this.audioCacheService != null) {
            selected = this.playlist.getItem(index);
            if(selected != null) {
               this.audioCacheService.cancelDownload(selected.uri);
            }
         }

         return true;
      case 14:
      case 15:
         this.playTrack(index);
         getEventName();
         this.getActivityTitleForAnalytics();
         Analytics.trackEvent("Radio", "Play", "Radio250270");
         return true;
      // Pause and stop act only on the row the service is currently playing from this playlist;
      // other rows are ignored.
      case 16:
         if(this.audioService != null && this.playlist != null
               && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
            this.startService(intent);
         }

         return true;
      case 17:
         if(this.audioService != null && this.playlist != null
               && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
            this.startService(intent);
         }

         return true;
      // Resets saved progress. For the service's current row it resets playback and zeroes the
      // stored progress; for any other row only the cache progress is zeroed, which needs the
      // cache service. The list is redrawn only when something changed.
      case 18:
         if(this.audioService != null && this.playlist != null) {
            boolean changed = false;
            if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
               this.audioService.playerType = 3;
               this.audioService.setAutoPlay(false);
               this.audioService.resetPlayback();
               if(this.audioCacheService != null) {
                  this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
               }
               changed = true;
            } else if(this.audioCacheService != null) {
               this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
               changed = true;
            }

            if(changed) {
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }

         return true;
      // Deletes the cached copy, directly when the cache service is bound, otherwise through a
      // DELETE intent.
      case 19:
         if(this.playlist != null) {
            selected = this.playlist.getItem(index);
            if(selected != null) {
               if(this.audioCacheService != null) {
                  this.audioCacheService.deleteCached(selected.uri);
               } else {
                  Intent audioDeleteCacheService = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                  audioDeleteCacheService.putExtra("com.syrania.operamusicradio.extra.FROM_URI", selected.uri);
                  this.startService(audioDeleteCacheService);
               }
            }
         }

         return true;
      default:
         return super.onContextItemSelected(item);
      }
   }

   /**
    * Sets up the screen: inflates the controls into the music_controls stub, wires play, pause and
    * stop, creates the list, restores saved state, reads the autoplay extra and then obtains a
    * playlist. If the manager is already loading or expanding, no new request is made and the
    * spinner is shown for an expand. Otherwise an expandable playlist is loaded from its saved
    * file, while a plain one is built from resources and shown at once. Volume keys are tied to
    * the music stream and the tint is taken from the theme.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      boolean gettingTrackInfo = false;

      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Radio250270_activity_title);
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         // NO_ID lets the inflated layout keep its own root id instead of taking one from the
         // stub.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if(inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      if(this.stopButton == null) {
         this.stopButton = (ImageButton)this.findViewById(R.id.stop);
      }

      if(this.stopButton != null) {
         this.stopButton.setOnClickListener(this);
      }

      this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
      this.trackList.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.trackList.setLayoutManager(this.layoutManager);
      if(this.accentColor == -1) {
         this.accentColor = StationNames.getDefaultId(this);
      }

      // Restores the track-info content and request, status text and menu flags written by
      // onSaveInstanceState, so a recreated screen shows the same state.
      if(savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingItem != null) {
            gettingTrackInfo = true;
         }

         this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackYear = savedInstanceState.getString("TrackInfoYear");
         this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = this.getIntent();
      if(intent != null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      // Cleared on every create; autoplay on arrival comes only from the AutoPlayTrack extra.
      this.autoPlayPending = false;
      if(Radio250270_PlaylistManager.isLoadingOrExpanding(this)) {
         // Recomputed only on a fresh start; after recreation the restored values stand.
         if(savedInstanceState == null) {
            this.needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio250270_track_types, R.array.Radio250270_track_files);
         }

         if(Radio250270_PlaylistManager.isExpanding(this)) {
            this.updateRefreshMenu();
         }
      } else {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio250270_track_types, R.array.Radio250270_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            long numMillisecs;
            // One day (86400000 ms) is passed as the max age normally, and 0 while track info is
            // showing or being fetched.
            if(!this.showingTrackInfo && !gettingTrackInfo) {
               numMillisecs = 86400000L;
            } else {
               numMillisecs = 0L;
            }

            this.loadPlaylist(numMillisecs);
         } else {
            // A non-expandable playlist needs no manager round trip: the builder reads the four
            // resource arrays and the list is filled immediately.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.folder = "Radio250270/radio_playlist_889780_740234_250270";
            builder = builder.withResources(this, R.array.Radio250270_track_files, R.array.Radio250270_track_titles, R.array.Radio250270_track_descriptions, R.array.Radio250270_track_types);
            builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            builder.shuffleMode = this.getPlaylistShuffleMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.playlistId = this.getClass().getName();
            this.playlist = builder.build();
            this.refreshList();
         }
      }

      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
      Display display = manager.getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

      // -1 makes applyToolbarTheme take the tint from the toolbar theme; onToolbarSwatchReady may
      // replace it later.
      this.applyToolbarTheme(-1);
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Receives AudioService broadcasts and ignores every one unless the service is playing this
    * screen's playlist. State changes drive the buttons, blink, seek bar and title, then redraw
    * the list so rows show the new state; position changes update the seek bar and time;
    * now-playing text and errors replace the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Radio250270.this.isPlayingCurrent()) {
            if("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
               intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
               // The STATE extra must be a PlaybackState name; valueOf throws for null or unknown
               // text.
               switch(AudioService.PlaybackState.valueOf(state)) {
               case Preparing:
                  if(Radio250270.this.audioService != null) {
                     Radio250270.this.setTrackTitle(Radio250270.this.audioService.getNowPlayingText());
                  }

                  Radio250270.this.updatePlayPauseButtons(true);
                  Radio250270.this.resetTimeBlink();
                  if(Radio250270.this.seekBar != null) {
                     Radio250270.this.seekBar.setProgress(0);
                  }

                  Radio250270.this.setTimeText("0:00");
                  break;
               case Stopped:
                  Radio250270.this.resetSeekBar();
                  Radio250270.this.updatePlayPauseButtons(false);
                  Radio250270.this.resetTimeBlink();
                  // A stop blanks the title unless it already shows the no_track text.
                  if(Radio250270.this.statusText != null && !Radio250270.this.statusText.equals(Radio250270.this.getString(R.string.no_track))) {
                     Radio250270.this.setTrackTitle("");
                  }
                  break;
               case Playing:
                  Radio250270.this.refreshPlayerUi();
                  Radio250270.this.updatePlayPauseButtons(true);
                  Radio250270.this.resetTimeBlink();
                  break;
               case Paused:
                  Radio250270.this.updatePlayPauseButtons(false);
                  Radio250270.this.pauseTimeBlink();
                  break;
               default:
                  break;
               }

               RecyclerView.Adapter adapter = Radio250270.this.trackList.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }

            } else if("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
               if(Radio250270.this.seekBar != null) {
                  int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                  Radio250270.this.seekBar.setProgress(position);
                  Radio250270.this.setTimeText(TimeFormatter.format(position));
               } else {
                  int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                  Radio250270.this.setTimeText(TimeFormatter.format(position));
               }

            } else if("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlaying = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
               // Empty text shows no_track; non-empty text arriving while the service is stopped
               // blanks the title unless no_track is already shown.
               if(nowPlaying != null && nowPlaying.length() != 0) {
                  if(Radio250270.this.audioService != null && Radio250270.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio250270.this.statusText != null && !Radio250270.this.statusText.equals(Radio250270.this.getString(R.string.no_track))) {
                     nowPlaying = "";
                  }
               } else {
                  nowPlaying = Radio250270.this.getString(R.string.no_track);
               }

               Radio250270.this.setTrackTitle(nowPlaying);
            } else if(!"com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)
                  && "com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
               // TRACK_CHANGED is received but changes nothing; only ERROR replaces the title, and
               // only with a non-null message.
               String errorMessage = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
               if(errorMessage != null) {
                  Radio250270.this.setTrackTitle(errorMessage);
               }
            }

         }
      }
   }

   /**
    * Creates the managed dialogs: 2 is the track-info dialog inflated from audio_track_info, with
    * its root kept in trackInfoView for onPrepareDialog; 3 is an indeterminate progress dialog
    * shown while info is fetched. Managed dialogs are created once per id and reused until
    * removeDialog, while onPrepareDialog runs on every show. Other ids go to the base class.
    */
   @Override
   protected Dialog onCreateDialog(int dialogType) {
      Dialog dialog = null;
      switch(dialogType) {
      case 2:
         LayoutInflater inflater = LayoutInflater.from(this);
         this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
         AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView);
         DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            // OK and cancel both clear showingTrackInfo so onSaveInstanceState no longer records
            // the dialog as open.
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               Radio250270.this.showingTrackInfo = false;
            }
         };
         DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               Radio250270.this.showingTrackInfo = false;
            }
         };
         dialog = builder.setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               // Cancelling stops the fetch and removes the dialog only when a task is running;
               // removing it makes the next show build a fresh dialog.
               if(Radio250270.this.pendingTask != null) {
                  Radio250270.this.pendingTask.cancel(true);
                  Radio250270.this.pendingTask = null;
                  Radio250270.this.pendingItem = null;
                  Radio250270.this.removeDialog(3);
               }

            }
         });
         dialog = progressDialog;
         break;
      }

      if(dialog == null) {
         dialog = super.onCreateDialog(dialogType);
      }

      return dialog;
   }

   /**
    * The share action shows as an always-visible icon only when shareVisible and is removed
    * otherwise. The refresh item is kept and remembered only when needRefreshAction, and a spinner
    * requested before the menu existed is started now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.radio_list_options_menu, menu);
      MenuItem shareItem;
      if(this.shareVisible) {
         shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.updateRefreshMenu();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, true);
   }

   /**
    * Cancels any info fetch and drops the service reference; unbinding is handled in onStop.
    */
   @Override
   protected void onDestroy() {
      if(this.pendingTask != null) {
         this.pendingTask.cancel(true);
         this.pendingTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Share builds "listening to" text from the service's now-playing text, skipping the no_track
    * string, plus the current item's URI when it is shareable; without a track it describes this
    * playlist's current item, and an empty result falls back to the station name. Refresh saves
    * the list position before asking the manager to expand again. Repeat entries need a playlist,
    * and unhandled items go to the base class.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean result;
      Intent shareIntent;
      boolean handled;
      switch(menuItem.getItemId()) {
      case R.id.share:
         String shareText = "";
         String listenToText;
         // A track with no usable text and no shareable URI leaves the text empty, so the
         // station-name fallback below applies.
         if(this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               shareText = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.isShareable()) {
               if(shareText.length() > 0) {
                  shareText = shareText + " ";
               }

               shareText = shareText + currentItem.uri;
            }
            listenToText = shareText;
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            listenToText = this.describeItem(this.playlist.getCurrentItem());
         } else {
            listenToText = "";
         }

         if(listenToText.length() == 0) {
            listenToText = this.getString(R.string.listening_to, StationNames.getName(this, this.accentColor));
         }

         shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", listenToText);
         this.startActivity(shareIntent);
         handled = true;
         break;
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.refresh:
         this.savePlaylistState();
         this.refreshPlaylist();
         getEventName();
         this.getActivityTitleForAnalytics();
         Analytics.trackEvent("Radio", "Refresh", "Radio250270");
         Analytics.logEvent("Radio", "Refresh", (String)null);
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.shuffle_mode_off:
         this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
         handled = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
         }

         handled = true;
         break;
      default:
         handled = false;
      }

      if(!handled) {
         result = super.onOptionsItemSelected(menuItem);
      } else {
         result = true;
      }

      return result;
   }

   /**
    * Saves list position, playback state and current index each time the screen leaves the
    * foreground, and clears retainingInstance.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaylistState();

      this.retainingInstance = false;
   }

   /**
    * Fills the managed dialogs on every show. For 2 it sets the title, with a fallback string, and
    * shows each section only when its text is non-empty; the description section also restores the
    * saved scroll offset. For 3 it starts the fetch that fits pendingItem, and with no item it
    * posts Radio250270Closure18 and logs an error event.
    */
   @Override
   protected void onPrepareDialog(int dialogType, Dialog dialog) {
      super.onPrepareDialog(dialogType, dialog);
      if(dialogType == 2) {
         if(!this.showingTrackInfo || this.trackInfoView == null) {
            return;
         }

         TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
         if(titleView != null) {
            titleView.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : this.getString(R.string.track_has_no_title));
         }

         View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
         View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
         TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
         if(this.trackArtist != null && this.trackArtist.length() > 0) {
            if(artistHeading != null) {
               artistHeading.setVisibility(View.VISIBLE);
            }

            if(artistLine != null) {
               artistLine.setVisibility(View.VISIBLE);
            }

            if(artistText != null) {
               artistText.setText(this.trackArtist);
               artistText.setVisibility(View.VISIBLE);
            }
         } else {
            if(artistHeading != null) {
               artistHeading.setVisibility(View.GONE);
            }

            if(artistLine != null) {
               artistLine.setVisibility(View.GONE);
            }

            if(artistText != null) {
               artistText.setVisibility(View.GONE);
            }
         }

         View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
         View albumLine = this.trackInfoView.findViewById(R.id.album_line);
         TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
         if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
            if(albumHeading != null) {
               albumHeading.setVisibility(View.VISIBLE);
            }

            if(albumLine != null) {
               albumLine.setVisibility(View.VISIBLE);
            }

            if(albumText != null) {
               albumText.setText(this.trackAlbum);
               albumText.setVisibility(View.VISIBLE);
            }
         } else {
            if(albumHeading != null) {
               albumHeading.setVisibility(View.GONE);
            }

            if(albumLine != null) {
               albumLine.setVisibility(View.GONE);
            }

            if(albumText != null) {
               albumText.setVisibility(View.GONE);
            }
         }

         View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
         View yearLine = this.trackInfoView.findViewById(R.id.year_line);
         TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
         if(this.trackYear != null && this.trackYear.length() > 0) {
            if(yearHeading != null) {
               yearHeading.setVisibility(View.VISIBLE);
            }

            if(yearLine != null) {
               yearLine.setVisibility(View.VISIBLE);
            }

            if(yearText != null) {
               yearText.setText(this.trackYear);
               yearText.setVisibility(View.VISIBLE);
            }
         } else {
            if(yearHeading != null) {
               yearHeading.setVisibility(View.GONE);
            }

            if(yearLine != null) {
               yearLine.setVisibility(View.GONE);
            }

            if(yearText != null) {
               yearText.setVisibility(View.GONE);
            }
         }

         View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
         if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
            if(shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.VISIBLE);
            }

            if(shoutcastLine != null) {
               shoutcastLine.setVisibility(View.VISIBLE);
            }

            if(shoutcastText != null) {
               shoutcastText.setText(this.trackShoutcast);
               shoutcastText.setVisibility(View.VISIBLE);
            }
         } else {
            if(shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.GONE);
            }

            if(shoutcastLine != null) {
               shoutcastLine.setVisibility(View.GONE);
            }

            if(shoutcastText != null) {
               shoutcastText.setVisibility(View.GONE);
            }
         }

         View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
         View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
         TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
         if(this.trackDescription != null && this.trackDescription.length() > 0) {
            if(descriptionHeading != null) {
               descriptionHeading.setVisibility(View.VISIBLE);
            }

            if(descriptionLine != null) {
               descriptionLine.setVisibility(View.VISIBLE);
            }

            if(descriptionText != null) {
               descriptionText.setText(this.trackDescription);
               descriptionText.setVisibility(View.VISIBLE);
               // scrollTo is posted so it runs after the dialog has laid out its text; earlier
               // there would be nothing to scroll.
               final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
               if(scrollView != null) {
                  scrollView.post(new Runnable() {
                     @Override
                     public final void run() {
                        scrollView.scrollTo(0, Radio250270.this.trackInfoScrollY);
                     }
                  });
               }
            }
         } else {
            if(descriptionHeading != null) {
               descriptionHeading.setVisibility(View.GONE);
            }

            if(descriptionLine != null) {
               descriptionLine.setVisibility(View.GONE);
            }

            if(descriptionText != null) {
               descriptionText.setVisibility(View.GONE);
            }
         }
      } else if(dialogType == 3) {
         AudioItem requested = this.pendingItem;
         if(requested != null) {
            // Live streams use StreamInfoTask unless the URI equals lastBadHtml; then the dialog
            // opens straight away with ListenerStats.empty(), so only the title and description
            // appear.
            if(requested.type.isLive()) {
               if(this.isNewBadHtml(requested.uri)) {
                  this.pendingItem = requested;
                  Radio250270Closure15 streamListener = new Radio250270Closure15(this, requested);
                  StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                  this.pendingTask = streamTask;
                  streamTask.execute(new String[]{requested.uri});
                  return;
               }

               this.showTrackInfo(requested, ListenerStats.empty());
               return;
            }

            this.pendingItem = requested;
            Radio250270Closure16 infoListener = new Radio250270Closure16(this, requested);
            // Assets are opened as an AssetFileDescriptor from the playlist folder joined with the
            // URI, e.g. folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty folder
            // uses the URI alone.
            if(requested.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(infoListener);
               this.pendingTask = assetTask;

               try {
                  String url = requested.uri;
                  String folder = this.playlist.folder;
                  String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                  assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(assetPath)});
                  return;
               } catch (IOException e) {
                  // When the asset cannot be opened, the request is cleared and
                  // Radio250270Closure17 is posted with the item.
                  e.printStackTrace();
                  this.pendingTask = null;
                  this.pendingItem = null;
                  if(this.handler != null) {
                     this.handler.post(new Radio250270Closure17(this, requested));
                  }
                  return;
               }
            }

            // Any other item is fetched by URI with RemoteInfoTask.
            RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
            this.pendingTask = remoteTask;
            remoteTask.execute(new String[]{requested.uri});
            return;
         }

         if(this.handler != null) {
            this.handler.post(new Radio250270Closure18(this));
         }

         Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 are the ringtone kinds used by requestFilePermission. On a grant, a
    * first result of 0, setRingtone runs for the parked index; a denial does nothing. The parked
    * values are cleared afterwards in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtone(pendingRequestB, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtone(pendingRequestB, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtone(pendingRequestB, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      pendingRequestA = -1;
      pendingRequestB = -1;
   }

   /**
    * Acts only for expandable playlists: refreshes ads and reads the manager's last status;
    * EXPANDED triggers a new expand and SAVED a load with a one-day max age, while any other
    * status does nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Radio250270_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.refreshPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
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
    * Marks that the instance is being retained across a configuration change; onPause resets the
    * flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes what onCreate reads back. The dialog's scroll offset is read from the live view only
    * while dialog 2 is showing; otherwise no offset is written and onCreate restores 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackTitle);
      outState.putString("TrackInfoAlbum", this.trackAlbum);
      outState.putString("TrackInfoArtist", this.trackArtist);
      outState.putString("TrackInfoYear", this.trackYear);
      outState.putString("TrackInfoShoutcast", this.trackShoutcast);
      outState.putString("TrackInfoDescription", this.trackDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Rebinds AudioService with a START intent when neither bound nor binding, and registers the
    * three local receivers, each only while its field is null. onStop unregisters them and nulls
    * the fields, so the next onStart registers fresh ones. It ends by redrawing the controls from
    * whatever the service reports.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerMode = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent startIntent = new Intent("com.syrania.operamusicradio.audio.action.START", (Uri)null, this, AudioService.class);
         startIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
         // BIND_AUTO_CREATE creates the service if needed for this binding.
         this.bindService(startIntent, this.playerConnection, BIND_AUTO_CREATE);
      }

      if(this.audioServiceReceiver == null) {
         IntentFilter audioFilter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
         audioFilter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.syrania.operamusicradio.Radio250270.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.syrania.operamusicradio.Radio250270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.syrania.operamusicradio.Radio250270.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.syrania.operamusicradio.Radio250270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.syrania.operamusicradio.Radio250270.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
         }
      }

      this.refreshPlayerUi();
   }

   /**
    * Mirrors onStart. An expandable playlist is saved unless the manager is already saving or
    * expanding. The cache pass is cancelled, the service unbound with both bind flags reset so
    * onStart binds again, the receivers unregistered, the cached title and seek bar views dropped
    * and the spinner hidden.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Radio250270_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if(this.serviceBound) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if(this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshProgress();
   }

   /**
    * A swatch of -1 leaves the controls' background as it is. The text colour goes to
    * applyToolbarTheme either way, where -1 again means taking it from the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor) {
      if(swatchColor != -1) {
         this.toolbarColor = swatchColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarTheme(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Uses audio_main as the screen layout.
    */
   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Background pass that reconciles each playlist item's cache entry with the files on disk and
    * with what the service is playing. owner must be assigned before execute, since nothing else
    * sets it. doInBackground returns whether any entry changed, and onPostExecute redraws the list
    * only then and only if the task was not cancelled. Cancellation is checked before each item,
    * so a cancel from onStop ends the loop early.
    */
   final class CacheSyncTask extends AsyncTask {
      Radio250270 owner;

      @Override
      protected final Object doInBackground(Object ... params) {
         boolean changed = false;
         if(this.owner.playlist != null && this.owner.audioCacheService != null) {
            // wifi is read from NetworkState.isStorageAvailable and metered from
            // NetworkState.isOnline; they gate marking and queued downloads below.
            boolean wifi = NetworkState.isStorageAvailable();
            boolean metered = NetworkState.isOnline();
            if(this.owner.audioService != null) {
               boolean isCurrentPlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
               // Off this playlist, every item is compared with AudioItem.empty() instead of the
               // service's current item.
               AudioItem currentItem = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.owner.playlist.size();
               changed = false;
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem track = this.owner.playlist.getItem(index);
                  if(track != null) {
                     String url = track.uri;
                     boolean isCurrentTrack = track.isSameAs(currentItem);
                     if(this.owner.audioCacheService.isReady(url)) {
                        CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(url);
                        // A marked entry loses its mark unless wifi holds and its file exists; an
                        // unmarked DOWNLOADED entry gains a mark when both hold and otherwise
                        // falls back to NONE.
                        if(cacheItem.marked) {
                           if(!(wifi && this.owner.fileExists(cacheItem.fileName))) {
                              this.owner.audioCacheService.setMarked(url, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(wifi && this.owner.fileExists(cacheItem.fileName)) {
                              this.owner.audioCacheService.setMarked(url, true);
                           } else {
                              this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // A QUEUED entry starts downloading when metered is set and the item is
                        // downloadable and not live; a PLAYING or STREAMING entry that is not the
                        // service's current item is set to STOPPED.
                        if(metered && state == CacheItem.CacheState.QUEUED) {
                           if(track.isDownloadable() && !track.type.isLive()) {
                              this.owner.audioCacheService.download(track.uri);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                           this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current item mirrors the service: STREAMING or PLAYING while playing,
                     // PAUSED while paused, and left as it is in any other state.
                     if(isCurrentPlaylist && isCurrentTrack) {
                        CacheItem.CacheState newState;
                        if(this.owner.audioService.isPlaying()) {
                           if(this.owner.audioService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if(!this.owner.audioService.isPaused()) {
                              continue;
                           }
                           newState = CacheItem.CacheState.PAUSED;
                        }
                        this.owner.audioCacheService.setStatus(url, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without the service only the mark and DOWNLOADED checks run, and changed is set
               // whenever an entry is updated.
               int count = this.owner.playlist.size();
               changed = false;
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem track = this.owner.playlist.getItem(index);
                  if(track != null) {
                     String url = track.uri;
                     if(this.owner.audioCacheService.isReady(url)) {
                        CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(url);
                        if(cacheItem.marked) {
                           if(wifi && this.owner.fileExists(cacheItem.fileName)) {
                              continue;
                           }
                           this.owner.audioCacheService.setMarked(url, false);
                        } else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if(wifi && this.owner.fileExists(cacheItem.fileName)) {
                              this.owner.audioCacheService.setMarked(url, true);
                           } else {
                              this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         } else if(this.owner.playlist != null) {
            AudioCacheService service = this.owner.audioCacheService;
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         // The result is unboxed here on the UI thread, after the background work has finished.
         if(!this.isCancelled() && changed && this.owner.trackList != null) {
            RecyclerView.Adapter adapter = this.owner.trackList.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   /**
    * Installs playlists delivered by Radio250270_PlaylistManager. For LOADED and EXPANDED the
    * loaded list takes the repeat and shuffle modes, is reconciled through applyLoadedPlaylist and
    * shown; LOADED also saves it back and refreshes the controls, while EXPANDED ends the refresh
    * spinner. NOT_LOADED falls back to expanding from resources, and an ERROR with status
    * ERROR_EXPANDING ends the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean syncService = false;
         Playlist.RepeatMode repeatMode;
         Playlist.ShuffleMode shuffleMode;
         Playlist loaded;
         if("com.syrania.operamusicradio.Radio250270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Checked against the old playlist before the field is replaced below; the service
            // syncs when it has no playlist or its playlist matched the one being replaced.
            if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
               syncService = true;
            }

            repeatMode = getRepeatMode();
            shuffleMode = getPlaylistShuffleMode();
            loaded = Radio250270_PlaylistManager.getCurrentPlaylist();
            if(loaded != null) {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               applyLoadedPlaylist(playlist);
               refreshList();
               // Writes the installed list, with its modes applied, back through the manager's
               // SAVE action.
               savePlaylist();
               if(syncService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               refreshPlayerUi();
               // Restarts the blink when the service is paused on this list, as onServiceConnected
               // does.
               if(audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  pauseTimeBlink();
               }
            }
            return;
         }

         if("com.syrania.operamusicradio.Radio250270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            refreshPlaylist();
            return;
         }

         if("com.syrania.operamusicradio.Radio250270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
               syncService = true;
            }

            repeatMode = getRepeatMode();
            shuffleMode = getPlaylistShuffleMode();
            loaded = Radio250270_PlaylistManager.getCurrentPlaylist();
            if(loaded != null) {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               applyLoadedPlaylist(playlist);
               refreshList();
               if(syncService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            hideRefreshProgress();
            return;
         }

         if(!"com.syrania.operamusicradio.Radio250270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.syrania.operamusicradio.Radio250270.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The STATUS extra must name a PlaylistStatus; valueOf throws for unknown text.
            String statusName = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
            if(statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  hideRefreshProgress();
                  return;
               default:
                  return;
               }
            }
         }

      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.syrania.operamusicradio.SetRingtoneService.ERROR".equals(action);
         }
      }
   }
}
