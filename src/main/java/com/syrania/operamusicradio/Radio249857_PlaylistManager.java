package com.syrania.operamusicradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving a playlist in a background thread.
 */

public class Radio249857_PlaylistManager extends IntentService {

  public static String getActionPrefix() {
    return "com.syrania.operamusicradio.Radio249857.PlaylistManager.";
  }
  private static final String PREFS_NAME = "com.syrania.operamusicradio.Radio249857.PlaylistManager";
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  private static final String EXTRA_FILENAME = "com.syrania.operamusicradio.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.syrania.operamusicradio.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID";
  public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
  /**
   * Build the intent used to start the playlist loading service.
   * Used by calling components to launch this service.
   * @param context Context for the service intent creation.
   * @param filename Filename of the playlist to load.
   * @return Returns the Intent object needed to start the service.
   */
  static Intent createLoadIntent(
      Context context, String filename) {
    Intent i = new Intent(ACTION_LOAD, null, context, Radio249857_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }

 
  // The local broadcast manager
  private LocalBroadcastManager broadcaster;
  // Local copy of the PlaylistLoader
  private volatile Playlist.PlaylistLoader loader;
  // Local copy of the PlaylistExpander
  private volatile Playlist.PlaylistExpander expander;
  // Current playlist object
  private static Playlist currentPlaylist;
  // Were we told to clean up?
  private volatile boolean cancelled;
  // Overall status for the manager
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio249857_PlaylistManager() {
    super("Radio249857_PlaylistManager");
  }
  @Override
  public void onCreate() {
    super.onCreate();
    // Initialize local broadcaster
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  @Override
  public void onDestroy() {
    // Shutdown
    if (
        // A loader is not cancelled while saving.
        (status != PlaylistStatus.SAVING)
        &&
        (loader != null)
        &&
        // Only cancel if the loader is involved in some activity.
        (
          loader.isPending() ||
              loader.isRunning())
        ) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander!=null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  /**
   * Static method to check if the playlist manager is loading a playlist.
   * Used by calling components to see if the loader is busy.
   * @param context Context for checking shared preferences.
   * @return Returns true if the playlist manager is loading or expanding a playlist.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = Radio249857_PlaylistManager.readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  /**
   * Static method to check if the playlist manager is expanding a playlist.
   * Used by calling components to see if the expander is busy.
   * @param context Context for checking shared preferences.
   * @return Returns true if the playlist manager is expanding a playlist.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = Radio249857_PlaylistManager.readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }
  /**
   * Static method to check if the playlist manager is saving a playlist.
   * Used by calling components to see if the loader is busy.
   * @param context Context for checking shared preferences.
   * @return Returns true if the playlist manager is saving or expanding a playlist.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = Radio249857_PlaylistManager.readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  /**
   * Static method to retrieve the current status of the playlist manager.
   * Used by calling components to see manager status.
   * @param context Context for checking shared preferences.
   * @return Returns the status of the playlist manager as stored in the shared preferences.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings =
        context.getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
    if (settings != null && settings.contains("STATUS")) {
      status = PlaylistStatus.valueOf(
          settings.getString("STATUS",
              PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  /**
   * Getter for the current playlist.
   * Used by calling components to access the current playlist.
   * @return Returns the currently loaded Playlist object.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  /**
   * Setter for the current playlist.
   * Used by calling components to force a particular playlist as the current one.
   * @param value Playlist object to set as the current one.
   */
  static void setCurrentPlaylist(Playlist value) {
    currentPlaylist = value;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) { // Just double checking..
      final String action = intent.getAction();
      // ACTION_LOAD
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                86400000L); // one day
        if (filename != null && !"".equals(filename)) {
          // maxAgeMillisecs can be a value greater than zero, or
          // zero or less to always load.
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          if (cancelled || (loader != null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              // Success
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
              }
            } else {
              // Playlist was not loaded
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        // ACTION_EXPAND
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        String playlistId = null;
        Playlist acopy = null;
        // Get current playlist
        Playlist current = currentPlaylist;
        if (current != null) {
          playlistId = current.id;
          int filesResId = 0;
          int titlesResId = 0;
          int descriptionsResId = 0;
          int typesResId = 0;
          filesResId =
              intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId =
              intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId =
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          typesResId =
              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename =
              intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfter = false;
          if (!"".equals(filename)) {
            saveAfter =
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          // If we got cancelled...
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
          } else if (current != null) {
            Resources res = getResources();
            if (res != null) {
              // Our playlist object and resources are not null so load the expander
              expander = new Playlist.PlaylistExpander(current.id, current.name);
              // Expand the playlist
              if (expander != null) {
                // Get arrays from resources
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] types = res.getStringArray(typesResId);
                // Copy fields from the current playlist
                Playlist.PlaylistExpander currentExpander = expander;
                currentExpander
                    .folder = current.folder;
                currentExpander
                    .shuffleMode = current.shuffleMode;
                currentExpander
                    .repeatMode = current.repeatMode;
                currentExpander
                    .expandMode = current.expandMode;
                acopy = currentExpander
                    .expand(files, titles, descriptions, types)
                    .build();
              }
            }
          }
          // If we got cancelled...
          if (expander!=null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (acopy != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(current);
            if (acopy != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = acopy;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, acopy.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            // Save ?
            if (saveAfter) {
              savePlaylist(acopy, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        // ACTION_SAVE
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist p = currentPlaylist;
        final String filenameToSaveTo =
            intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(p, filenameToSaveTo);
        // ACTION_CANCEL
      } else if (ACTION_CANCEL.equals(action)) {
        // Do nothing
      }
    }
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (intent != null && ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander!=null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  /**
   * Loads a playlist from file into memory.
   * Run by the onHandleIntent method to load a given playlist.
   * @param fileName Filename of the playlist to load.
   * @param maxAgeMillisecs Maximum age in milliseconds of the playlist; zero or less ignores the age.
   * @return Returns the Playlist object created.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if (loader.isCancelled() ||
            loader.hasFailed()) {
          // Don't do anything
        } else {
          // Get the age of the playlist in milliseconds based on when it was saved
          long age = now - loader.timestamp;
          // Check if the playlist is younger than the max age
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // Convert the loaded data to a Playlist object.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  /**
   * Save a playlist to file.
   * Based on a received intent, this does the actual saving work.
   * @param playlist Playlist object to save.
   * @param fileName Filename of the file to create.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      // Create loader object
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
          broadcaster.sendBroadcast(broadcastIntent);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // All other possibilities result in an error status
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  /**
   * Simple setter for our PlaylistStatus object.
   * Also stores the playlist manager status in the shared preferences.
   * @param status PlaylistStatus value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences settings =
        getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  /**
   * Sends an error broadcast.
   * Built and sent out if an error happens when performing the playlist related task.
   * @param filename Filename of the playlist file.
   * @param playlistId Playlist ID, if applicable.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }
}
