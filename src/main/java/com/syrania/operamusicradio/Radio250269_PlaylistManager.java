/*
 * Loads, expands and saves playlists on an IntentService worker thread, reporting each outcome
 * through local broadcasts and recording progress as a status name in private shared preferences.
 * onHandleIntent dispatches by action: LOAD reads a file through a PlaylistLoader and rejects it
 * when too old, EXPAND rebuilds the currently loaded playlist from four resource string arrays
 * with a PlaylistExpander and may then save it, and SAVE writes the loaded playlist to a file. The
 * current playlist lives in a static field that callers read and set directly. A CANCEL intent is
 * acted on in onStartCommand, which runs on the main thread, so the cancel flag, loader and
 * expander are volatile and are checked after the long steps.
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

public class Radio250269_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.syrania.operamusicradio.Radio250269.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.syrania.operamusicradio.Radio250269.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.syrania.operamusicradio.Radio250269.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.syrania.operamusicradio.Radio250269.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_ERROR = "com.syrania.operamusicradio.Radio250269.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.syrania.operamusicradio.Radio250269.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.syrania.operamusicradio.Radio250269.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.syrania.operamusicradio.Radio250269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.syrania.operamusicradio.Radio250269.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries a PlaylistStatus constant name, taken from the status field at the moment the
     * broadcast is built.
     */
    public static final String EXTRA_STATUS = "com.syrania.operamusicradio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.syrania.operamusicradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Shared preferences file where setStatus stores the latest status under the key "STATUS", so
     * readStatus can report progress to other components without holding this service.
     */
    private static final String PREFS_NAME = "com.syrania.operamusicradio.Radio250269.PlaylistManager";

    /**
     * Static, so it survives this service instance being destroyed once its queue drains; replaced
     * by successful load and expand broadcasts or setLoadedPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * In-memory copy of the last value passed to setStatus; volatile because onDestroy reads it on
     * the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only in onStartCommand for a CANCEL intent and never reset in this class, so it stays
     * true for the rest of this instance's work.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by every load and every save, so it always refers to the most recent one, which is
     * what onStartCommand and onDestroy cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    public Radio250269_PlaylistManager() {
        super("Radio250269_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.syrania.operamusicradio.Radio250269.PlaylistManager.";
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, whose test requires a
     * positive limit; an intent without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio250269_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * any component even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is only marked cancelled when no save is under way, so a save that is writing
        // when the service is destroyed is left to finish; the expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, handling queued intents one at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when the extra is
                // absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is tested after loading returns and takes precedence over any
                    // result, including a playlist that did load.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // A null result leaves the reason in status: NOT_FOUND, STALE,
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        if (playlist == null) {
                            // Playlist was not loaded, so broadcast a message saying so.
                            Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            bcast.putExtra(EXTRA_STATUS, status.name());
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(bcast);
                        }
                        else {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                    }
                }
                else {
                    // Reached for a missing or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, because broadcastPlaylistExpanded replaces it
                // before the old id is needed again.
                Playlist oldPlaylist = loadedPlaylist;
                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // False when the extra is absent; a null filename passes the empty-string
                    // test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else {
                        playlist = expandPlaylist(oldPlaylist, filesResId, titlesResId, descriptionsResId,
                                trackTypesResId);
                    }
                    // A null expander means expansion never started, for example after an early
                    // cancel, and is treated as not cancelled.
                    if ((expander == null) || (!expander.isCancelled())) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the old playlist before the broadcast replaces
                            // loadedPlaylist, and saving happens only after receivers have been
                            // told.
                            AudioService.onPlaylistExpanded(oldPlaylist);
                            broadcastPlaylistExpanded(oldPlaylist, playlist);
                            if (saveAfterExpanding) {
                                // Save the newly expanded playlist.
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current in the static field; a null playlist or
                // filename ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread before the intent is queued, so a load or expansion
            // already running on the worker thread is stopped now instead of after it finishes;
            // super still queues the CANCEL intent, which onHandleIntent then ignores.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the built playlist only when the file was read, was not cancelled or failed, and is
     * fresh enough; every other outcome returns null with status set to the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the request started
                // rather than from when reading ended.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                long loaded = loader.timestamp;

                long age = now - loaded;
                // Example: with a limit of 86,400,000 ms and a file timestamp 90,000,000 ms before
                // now, age exceeds the limit and the result is STALE; a timestamp later than now
                // gives a negative age and is also stale.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    // File was loaded too long ago.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before loadedPlaylist changes, which only happens later in
                // broadcastPlaylistLoaded.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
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
     * Builds a new playlist from four resource string arrays, keeping the old playlist's id and
     * name; returns null only when there is no old playlist or no resources.
     */
    private Playlist expandPlaylist(
            Playlist oldPlaylist,
            final int filesResId,
            final int titlesResId,
            final int descriptionsResId,
            final int trackTypesResId) {
        Playlist expandedPlaylist = null;
        if (oldPlaylist == null) {
            return expandedPlaylist;
        }

        final Resources res = getResources();
        if (res == null) {
            return expandedPlaylist;
        }

        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
        if (expander != null) {
            // An absent resource-id extra arrives as 0, which getStringArray rejects with
            // Resources.NotFoundException, not caught here.
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] desc = res.getStringArray(descriptionsResId);
            final String[] trackTypes = res.getStringArray(trackTypesResId);

            // Copies the old playlist's folder and playback modes so the expanded playlist keeps
            // the same settings.
            expander.folder = oldPlaylist.folder;
            expander.shuffleMode = oldPlaylist.shuffleMode;
            expander.repeatMode = oldPlaylist.repeatMode;
            expander.expandMode = oldPlaylist.expandMode;

            expandedPlaylist = expander.expand(files, titles, desc, trackTypes).build();
        }
        return expandedPlaylist;
    }

    /**
     * Every path ends in exactly one broadcast: PLAYLIST_SAVED with the filename on success, or an
     * error broadcast with status ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean saved = false;
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets a CANCEL arriving during the write reach this loader
            // through onStartCommand.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }
            }
        }

        if (saved) {
            setStatus(PlaylistStatus.SAVED);

            Intent bcast = new Intent();
            bcast.setAction(BROADCAST_PLAYLIST_SAVED);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            bcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(bcast);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns a readStatus call from another component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell a cancellation from a failure; filename and playlist id
        // are added only when known.
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bcast);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            // Playlist was loaded, so broadcast a message saying so.
            Intent bcast = new Intent();
            bcast.setAction(BROADCAST_PLAYLIST_LOADED);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers calling getLoadedPlaylist see the new playlist.
            loadedPlaylist = playlist;
            bcast.putExtra(EXTRA_FILENAME, filename);
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(bcast);
        }
    }

    private void broadcastPlaylistExpanded(Playlist oldPlaylist, Playlist playlist) {
        if (playlist != null) {
            // Playlist was expanded, so broadcast a message saying so.
            Intent bcast = new Intent();
            bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Only the new playlist's id is sent; as with loading, the static field is updated
            // before receivers run.
            loadedPlaylist = playlist;
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(bcast);
        }
    }
}
