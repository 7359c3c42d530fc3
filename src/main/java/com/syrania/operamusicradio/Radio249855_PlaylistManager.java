/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a playlist
 * from a file, expanding the current playlist with tracks from string-array resources, and saving
 * a playlist to a file. Each job records its progress in the status field and in private
 * SharedPreferences through setStatus, so the static query methods can read it without a service
 * instance. Results go out as local broadcasts that carry the filename, playlist id or status
 * name. The static currentPlaylist is shared by every job: LOAD and EXPAND replace it on success,
 * and EXPAND and SAVE read it. CANCEL is caught in onStartCommand so it takes effect while another
 * job is still running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio249855_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name so receivers can tell the outcomes apart.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; getCurrentPlaylist and setCurrentPlaylist
     * give other classes the same reference.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader for both loading and saving, because savePlaylist replaces it; onDestroy
     * checks status so that a save in progress is not cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread; this class never
     * clears it, so it also affects later intents handled by the same instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an intent that loads the specified playlist file without a maximum age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio249855_PlaylistManager.ACTION_LOAD, null, context, Radio249855_PlaylistManager.class);
        intent.putExtra(Radio249855_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, which compares ages
        // only when the limit is above 0.
        intent.putExtra(Radio249855_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Used by the ACTION_ constants only; the EXTRA_ keys use a shorter prefix without
     * Radio249855.
     */
    private static final String PREFIX = "com.syrania.operamusicradio.Radio249855.";

    private static final String ACTION_LOAD = PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "PlaylistManager.action.CANCEL";

    // Parameters for load operation.
    private static final String EXTRA_FILENAME = "com.syrania.operamusicradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Parameters for save/expand operation.
    private static final String EXTRA_FILES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Parameter for save/expand operation.
    private static final String EXTRA_PLAYLIST_ID = "com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID";

    // Parameters for error status and broadcast.
    private static final String EXTRA_STATUS = "com.syrania.operamusicradio.PlaylistManager.extra.STATUS";

    private static final String ACTION_PLAYLIST_LOADED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_ERROR = PREFIX + "PlaylistManager.broadcast.ERROR";

    /**
     * Gives the common start of every action and broadcast name defined here, so a caller can
     * match them by prefix.
     */
    public static String getActionPrefix() {
        return PREFIX + "PlaylistManager.";
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the value that setStatus persisted and returns UNKNOWN when nothing was stored;
     * valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.syrania.operamusicradio.Radio249855.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, because every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader is the save loader, so it is left running; a load that is
        // pending or running is marked CANCELLED instead.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    public Radio249855_PlaylistManager() {
        super("Radio249855_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent would see it only after the current job ends; the intent is still
            // queued by super, and onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 86,400,000 ms, which is 24 hours;
                // createLoadIntent always passes 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename ends the job with ERROR_LOADING before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // The cancel checks come after loadPlaylist returns, so a cancel that arrives
                // during loading is reported as CANCELLED_LOADING even if a playlist was returned.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                } else if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so that receivers calling getCurrentPlaylist get
                    // the new playlist.
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever a previous load, expansion or setCurrentPlaylist
                // left here.
                Playlist compressedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String compressedPlaylistId = null;
                if (compressedPlaylist != null) {
                    compressedPlaylistId = compressedPlaylist.id;

                    // All four resource ids default to 0, and getStringArray is called with each
                    // one, so callers must supply valid ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressedPlaylist.id);
                    } else if (compressedPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field before expanding so that onStartCommand and
                            // onDestroy can cancel it from another thread.
                            playlistExpander = new Playlist.PlaylistExpander(compressedPlaylist.id, compressedPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies folder and the shuffle, repeat and expand modes so that
                                // the expanded playlist keeps the settings of the compressed one.
                                playlistExpander.folder = compressedPlaylist.folder;
                                playlistExpander.shuffleMode = compressedPlaylist.shuffleMode;
                                playlistExpander.repeatMode = compressedPlaylist.repeatMode;
                                playlistExpander.expandMode = compressedPlaylist.expandMode;
                                expandedPlaylist = playlistExpander.expand(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel made through playlistExpander.cancel() while expand was
                    // running, and discards whatever it produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressedPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the compressed playlist before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(compressedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedPlaylistLoadedIntent = new Intent();
                            expandedPlaylistLoadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedPlaylistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedPlaylistLoadedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast; on success savePlaylist moves the
                            // status from EXPANDED to SAVING and then SAVED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, compressedPlaylistId);
                    }
                } else {    // compressedPlaylist == null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves currentPlaylist; if it or the filename is null or empty, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled by onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * fresh; otherwise it returns null and leaves the reason in status. Example: started at 10,000
     * with a file timestamp of 4,000, the age is 6,000, so a limit of 5,000 gives STALE and null.
     * A negative age, from a timestamp after the start time, is also stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading so that a cancel from the main thread can mark it
        // CANCELLED.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled or failed load returns null without changing status, which stays
                // LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlistAge = startTime - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist); // playlist loaded from a file
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every null or empty input and every IOException falls through to ERROR_SAVING and an error
     * broadcast; only a successful save returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null) {
                if (!"".equals(filename)) {
                    setStatus(PlaylistStatus.SAVING);
                    // Replaces the field, so from here on a cancel or onDestroy reaches the save
                    // loader and not an earlier load.
                    playlistLoader = new Playlist.PlaylistLoader(playlist);
                    if (playlistLoader == null) {
                        return;
                    }
                    try {
                        playlistLoader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);

                        Intent playlistSavedIntent = new Intent();
                        playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
                        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistSavedIntent);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field first, then persists the name with commit, which writes
     * synchronously, so getStatus sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.syrania.operamusicradio.Radio249855.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Used for cancellations as well as errors; receivers use the status extra to tell them apart,
     * and the filename and playlist id extras are added only when not null.
     */
    private void broadcastError(String filename, final String playlistId) {
        Intent loadingCancelledIntent = new Intent();
        loadingCancelledIntent.setAction(ACTION_ERROR);
        loadingCancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadingCancelledIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            loadingCancelledIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            loadingCancelledIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(loadingCancelledIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
