/*
 * Runs playlist work on a single background worker thread: loading a playlist from a file,
 * expanding the loaded playlist from four string-array resources, and saving it back to a file.
 * Each outcome is reported by a local broadcast, and each stage is written as a status name to
 * SharedPreferences so other components can query progress through the static helpers. The current
 * playlist lives in a static field: a successful load or expand replaces it, and expand and save
 * read it, so expand and save need an earlier load or a call to setLoadedPlaylist. Cancel intents
 * are handled in onStartCommand before queuing, and they set flags that the worker checks after a
 * load or an expand.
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

public class Radio249834_PlaylistManager
extends IntentService {

    /**
     * These actions are dispatched in onHandleIntent, except ACTION_CANCEL, which is acted on in
     * onStartCommand and reaches the worker only as a no-op.
     */
    protected static final String ACTION_LOAD_PLAYLIST = "com.syrania.operamusicradio.Radio249834.PlaylistManager.action.LOAD";
    protected static final String ACTION_EXPAND_PLAYLIST = "com.syrania.operamusicradio.Radio249834.PlaylistManager.action.EXPAND";
    protected static final String ACTION_SAVE_PLAYLIST = "com.syrania.operamusicradio.Radio249834.PlaylistManager.action.SAVE";
    protected static final String ACTION_CANCEL = "com.syrania.operamusicradio.Radio249834.PlaylistManager.action.CANCEL";

    /**
     * Resource-id extras are read with a default of 0, so callers of the expand action must supply
     * all four array ids.
     */
    private static final String EXTRA_FILES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.syrania.operamusicradio.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_PLAYLIST_ID = "com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_STATUS = "com.syrania.operamusicradio.PlaylistManager.extra.STATUS";

    /**
     * These are sent through LocalBroadcastManager, so only receivers in this app process get
     * them, and each one carries CATEGORY_DEFAULT.
     */
    protected static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.syrania.operamusicradio.Radio249834.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.syrania.operamusicradio.Radio249834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.syrania.operamusicradio.Radio249834.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.syrania.operamusicradio.Radio249834.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ACTION_ERROR = "com.syrania.operamusicradio.Radio249834.PlaylistManager.broadcast.ERROR";

    /**
     * Names the preferences file that holds the STATUS key, and is also the base of getPrefix.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.syrania.operamusicradio.Radio249834.PlaylistManager";
    private static final String STATUS = "STATUS";

    // One day
    private static final long DEFAULT_MAX_PLAYLIST_AGE = 86400000L;

    /**
     * Static so the playlist outlives this service instance, which the IntentService stops once
     * its queue is empty; later instances and the static accessors see the same value.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * Set only in onStartCommand and never reset, so once it is set, any later load or expand
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled = false;

    /**
     * Mirrors the last persisted status; broadcastError and the not-loaded broadcast copy its name
     * into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    public Radio249834_PlaylistManager() {
        super("Radio249834_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which disables the staleness check in loadPlaylist, whereas a load
     * intent without this extra gets the one-day default.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio249834_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the playlist, or null when the loader is cancelled or fails (status stays LOADING),
     * when the data is stale, when the file is missing, or when reading it fails, with a matching
     * status set in the last three cases.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // The clock is read before the load, so the age is measured from the start of the
            // request rather than after the file read.
            long currentMilliSecs = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }
            long ageMilliSecs = currentMilliSecs - loader.timestamp;
            // A max age of 0 or less skips this check. Example: with max 86400000 and a timestamp
            // two days old, the age is 172800000, which is greater than the max, so the result is
            // STALE; a timestamp in the future gives a negative age and is also STALE.
            if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is notified here, before onHandleIntent stores the playlist in the
            // static field and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (final FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Any component with a context can call this. It returns UNKNOWN when no status has been
     * stored yet, and valueOf throws IllegalArgumentException if the stored string is not an enum
     * constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(
                        STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        return PLAYLIST_MANAGER_PREFS + ".";
    }

    /**
     * Seeds the playlist that the expand and save actions work on.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        Radio249834_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is wrapped in a loader and written; that loader is stored in the
     * field, but onDestroy leaves it running while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        Intent broadcastIntent;
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            try {
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastIntent = new Intent();
                broadcastIntent.setAction(Radio249834_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so the new status is on disk before any broadcast that
     * follows it, and receivers calling getStatus see it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The intent carries the current status name, so callers set the status first, as each call
     * site here does.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio249834_PlaylistManager.BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These three read the persisted status rather than a field, so they work from any component
     * even when no service instance is running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never interrupted. A pending or running load is cancelled by
        // writing its state directly, and a pending or running expansion is cancelled through its
        // cancel method.
        if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // The status is persisted before the filename is validated, so queries see LOADING
                // even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent
                        .getStringExtra(Radio249834_PlaylistManager.EXTRA_FILENAME);
                // When the extra is absent, the one-day default applies; createLoadIntent passes 0
                // instead.
                final long maxAgeMilliSecs = intent
                        .getLongExtra(Radio249834_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_PLAYLIST_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any of three signals counts as cancellation: the service flag, the load
                    // being cancelled, or a cancelled expander left over from an earlier expand in
                    // this instance.
                    if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Radio249834_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast is sent, so
                                // receivers that call getLoadedPlaylist get the new playlist.
                                Radio249834_PlaylistManager.loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio249834_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why loading failed: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader failed.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // On cancellation, whatever loadPlaylist returned is discarded and the
                        // static playlist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a snapshot of the static playlist; if it is null, the action ends with
                // ERROR_EXPANDING.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final Playlist expandedPlaylist;
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding;
                    // An empty filename turns saving off even when the flag is set. A null
                    // filename keeps the flag as given, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.name);
                            if (expander != null) {
                                final String[] urlArray = resources
                                        .getStringArray(filesResId);
                                final String[] titleArray = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptionArray = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypeArray = resources
                                        .getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                // The source playlist's folder and its shuffle, repeat and expand
                                // modes are copied so the expanded playlist keeps these settings.
                                playlistExpander.folder = playlist.folder;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlistExpander.expandMode = playlist.expandMode;
                                // The expansion runs synchronously on the worker thread, and an
                                // ACTION_CANCEL handled in onStartCommand can cancel it partway
                                // through, which is checked below.
                                expandedPlaylist = playlistExpander.expand(urlArray, titleArray,
                                        descriptionArray, trackTypeArray).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // Cancellation is checked before the null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING even when it produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio249834_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one before the broadcast,
                            // so receivers and a later save both see it.
                            Radio249834_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
                // missing.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String filename = intent
                        .getStringExtra(Radio249834_PlaylistManager.EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Tell the service to stop.
                stopSelf();
            }
        }

        // The cancel intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
