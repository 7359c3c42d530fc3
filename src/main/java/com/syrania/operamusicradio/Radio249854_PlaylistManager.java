/*
 * Runs playlist work on the single worker thread of an IntentService, one queued intent at a time:
 * LOAD reads a file into the shared static current playlist, EXPAND rebuilds that playlist from
 * four string-array resources, and SAVE writes it back to a file. Every step records a
 * PlaylistStatus both in the instance field and in private SharedPreferences, so other components
 * can poll it through readStatus without binding to the service. CANCEL is caught in
 * onStartCommand on the main thread before it is queued, and it flags the running loader or
 * expander through the volatile fields. Results go out as local broadcasts carrying the filename,
 * playlist id or status name.
 */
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

/*
Loads, expands and saves playlists in the background and reports
the outcome through local broadcasts.
 */

public class Radio249854_PlaylistManager extends IntentService {

  /**
   * Last status set by setStatus; broadcastError and the not-loaded broadcast send its name, so it
   * must be set before they are called.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcaster;

  /**
   * Set on the main thread by CANCEL and read by the worker thread, hence volatile; it stays true
   * for the rest of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Static so the playlist outlives this service instance and is shared with the static accessors;
   * EXPAND and SAVE both work on whatever LOAD or EXPAND last stored here.
   */
  private static Playlist currentPlaylist;
  /**
   * Kept in fields rather than locals so that onStartCommand and onDestroy, running on the main
   * thread, can cancel work in progress on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  private static final String PREFERENCES =
    "com.syrania.operamusicradio.Radio249854.PlaylistManager";

  private static final String ACTION =
    "com.syrania.operamusicradio.Radio249854.PlaylistManager.action.";

  private static final String BROADCAST =
    "com.syrania.operamusicradio.Radio249854.PlaylistManager.broadcast.";

  public static final String LOAD = ACTION + "LOAD";

  public static final String PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
  public static final String PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";

  public static final String EXPAND = ACTION + "EXPAND";

  public static final String PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";

  public static final String SAVE = ACTION + "SAVE";
  public static final String CANCEL = ACTION + "CANCEL";
  public static final String ERROR = BROADCAST + "ERROR";
  public static final String PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";

  static final String EXTRA_FILENAME =
    "com.syrania.operamusicradio.PlaylistManager.extra.FILENAME";

  static final String EXTRA_MAX_AGE_MILLISECS =
    "com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

  static final String EXTRA_FILES_RES_ID =
    "com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID";

  static final String EXTRA_TITLES_RES_ID =
    "com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID";

  static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  static final String EXTRA_STATUS =
    "com.syrania.operamusicradio.PlaylistManager.extra.STATUS";

  static final String EXTRA_PLAYLIST_ID =
    "com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID";

  public Radio249854_PlaylistManager() {
    super("Radio249854_PlaylistManager");
  }

  public static String getPrefsName() {
    return PREFERENCES + ".";
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist audioPlaylist) {
    currentPlaylist = audioPlaylist;
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
   * accepted; omitting the extra would instead apply the one-day default.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent(LOAD, null, context, Radio249854_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Falls back to UNKNOWN when nothing has been stored yet; a stored value must be an exact
   * PlaylistStatus name, or valueOf throws IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = contextWrapper.getSharedPreferences(
      PREFERENCES, Context.MODE_PRIVATE
    );
    if (settings != null && settings.contains("STATUS"))
      status = PlaylistStatus.valueOf(
        settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())
      );
    return status;
  }

  @Override public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Leaves the loader alone while saving, because savePlaylist reuses the loader field for the
   * write; an expander is always cancelled if it is still pending or running.
   */
  @Override public void onDestroy() {

    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning()))
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();

    super.onDestroy();
  }

  @Override protected void onHandleIntent(Intent intent) {

    if (intent != null) {

      final String action = intent.getAction();

      if (LOAD.equals(action)) {

        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(
          EXTRA_FILENAME
        );
        // defaults to one day
        long maxAgeMillisecs = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS,
          86400000L
        );
        // A missing or empty filename fails at once with ERROR_LOADING, before any loader is
        // created.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist =
          loadPlaylist(filename, maxAgeMillisecs);

        // Cancellation is checked only after the load returns, so a CANCEL during loading still
        // lets the read finish, but its result is dropped and CANCELLED_LOADING is reported.
        if (cancelled ||
          (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled())
        ) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Here status was set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING), or it is still
        // LOADING when the loader failed or was cancelled without throwing.
        if (playlist == null) {
          final Intent localIntent = new Intent();
          localIntent.setAction(PLAYLIST_NOT_LOADED);
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra(EXTRA_STATUS, status.name());
          localIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(localIntent);
        }
        else {
          final Intent localIntent = new Intent();
          localIntent.setAction(PLAYLIST_LOADED);
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          localIntent.putExtra(EXTRA_FILENAME, filename);
          localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcaster.sendBroadcast(localIntent);
        }
        return;
      }
      if (EXPAND.equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);

        Playlist current = currentPlaylist;
        if (current == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        Playlist expanded = null;

        String originalPlaylistId = current.id;
        // All four resource ids must be supplied; the default of 0 is not a valid resource id, and
        // getStringArray throws for it.
        int filesResId =
          intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId =
          intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId =
          intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId =
          intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        boolean saveAfterExpanding = false;

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename also passes this test, so the flag is still read; savePlaylist then
        // reports ERROR_SAVING for the missing name.
        if (!"".equals(filename))
          saveAfterExpanding =
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, current.id);
        }
        else {
          Resources resources = getResources();
          if (resources != null) {
            // Assigned to the field before the arrays are read, so a CANCEL that arrives during
            // expansion can reach it.
            expander = new Playlist.PlaylistExpander(current.id, current.name);
            if (expander != null) {
              String[] files =
                resources.getStringArray(filesResId);
              String[] titles =
                resources.getStringArray(titlesResId);
              String[] descriptions =
                resources.getStringArray(descriptionsResId);
              String[] trackTypes =
                resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander playlistExpander = expander;
              // The expanded playlist inherits folder, shuffle, repeat and expand modes from the
              // playlist it replaces.
              playlistExpander.folder = current.folder;
              playlistExpander.shuffleMode = current.shuffleMode;
              playlistExpander.repeatMode = current.repeatMode;
              playlistExpander.expandMode = current.expandMode;
              expanded =
                playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel during expand() wins over any result it produced, and the original id is
        // reported because the expanded playlist is discarded.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylistId);
          return;
        }

        if (expanded == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, originalPlaylistId);
        }
        else {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told about the playlist from before expansion, before currentPlaylist
          // is replaced by the expanded one.
          AudioService.onPlaylistExpanded(current);
          final Intent localIntent = new Intent();
          localIntent.setAction(PLAYLIST_EXPANDED);
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expanded;
          localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
          broadcaster.sendBroadcast(localIntent);
          // The save runs on the same worker thread after PLAYLIST_EXPANDED has been sent, so
          // listeners hear about the expansion before the file is written.
          if (saveAfterExpanding)
            savePlaylist(expanded, filename);
        }
        return;
      }
      if (SAVE.equals(action)) {

        setStatus(PlaylistStatus.SAVING);

        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        return;
      }
      if (CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which waits
   * behind the queue; this lets CANCEL interrupt the intent being handled.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      final String action = intent.getAction();
      if (CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when it is
    // reached.
    return super.onStartCommand(intent, flags, startId);
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // The same preferences file that readStatus reads; commit writes synchronously, so the new
    // status is on disk before the next step runs.
    SharedPreferences settings = getSharedPreferences(
      Radio249854_PlaylistManager.PREFERENCES,
      Context.MODE_PRIVATE
    );
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns null whenever no usable playlist results, with status recording why; the caller tells
   * these cases apart only through status.
   */
  private Playlist loadPlaylist( final String filename, final long maxAgeMillisecs) {

    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is captured before load so that a slow read does not count toward the file's
        // age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed())
          return playlist;
        // Example: with the one-day default of 86400000 ms and a file stamped 90000000 ms before
        // now, age exceeds the limit and the result is STALE; a timestamp in the future gives a
        // negative age and is also STALE.
        long age = now - loader.timestamp;
        if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
          setStatus(PlaylistStatus.STALE);
          playlist = null;
        }
        else {
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (FileNotFoundException e) {
        playlist = null;
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        playlist = null;
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Both failure paths end in an ERROR broadcast carrying ERROR_SAVING, and success ends in
   * PLAYLIST_SAVED; either way the status is set before broadcasting.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {

    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so a later CANCEL or onDestroy acts on this save loader rather
      // than the one used for loading.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          final Intent localIntent = new Intent();
          localIntent.setAction(PLAYLIST_SAVED);
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(localIntent);
        }
        catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * The status name is always attached; filename and playlist id are added only when given, so
   * receivers must treat both as optional.
   */
  private void broadcastError(String filename, String playlistId) {

    final Intent localIntent = new Intent();
    localIntent.setAction(ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      localIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(localIntent);
  }
}
