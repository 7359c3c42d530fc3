/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a field
 * and in shared preferences, so other components can poll it through the static readStatus
 * helpers. A loaded or expanded playlist is kept in a static field, and later expand and save
 * requests read it from there, so one of those requests finds nothing until a load or
 * setLastPlaylist has filled it. Cancel requests are handled in onStartCommand on the main thread,
 * which flags the running loader or expander so that onHandleIntent drops its result.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 *
 */
public class Radio249835_PlaylistManager extends IntentService {

    public Radio249835_PlaylistManager() {
        super("Radio249835_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old its timestamp is; without this
     * extra, onHandleIntent would fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio249835_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when the preferences are unavailable or no status has ever been written.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = cw.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(statusPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Static, so the playlist outlives this service instance and is visible to the expand and save
     * requests that a later instance handles.
     */
    static void setLastPlaylist(Playlist lastPlaylist) {
        Radio249835_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts for both this check and isLoadingOrExpanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every request path ends in a broadcast, so the manager has to be in place before the
        // first onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loaders and expanders.
        if (status != PlaylistStatus.SAVING) {
            // Skipped while saving, because playlistLoader then holds the save in progress, and
            // marking it cancelled would affect the save rather than a load.
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is delivered, so a cancel can reach a load
        // or expand that the worker is still running; the intent is still passed to super and
        // later reaches onHandleIntent, which ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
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
                // The one-day default applies only when the caller left this extra out.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING; it
                    // returns non-null only in the FRESH case.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Drop the result if loading or expanding was cancelled in the meantime.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent notifyIntent = new Intent();
                            notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            notifyIntent.putExtra(EXTRA_FILENAME, filename);
                            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }
                    } else {
                        final Intent notifyIntent = new Intent();
                        notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING if the loader failed without throwing.
                        notifyIntent.putExtra(EXTRA_STATUS, status.name());
                        notifyIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notifyIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist, so it needs an earlier successful load.
                Playlist existing = getLastPlaylist();
                if (existing != null) {
                    String playlistId = existing.id;
                    // All four array resource ids must be supplied; each defaults to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, for example filename null with the
                    // flag true gives true, and then savePlaylist rejects the null name and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Resources r;
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existing.id);
                    } else if (existing != null && (r = getResources()) != null) {
                        // Expand the stored Playlist...
                        playlistExpander = new Playlist.PlaylistExpander(existing.id, existing.name);
                        if (playlistExpander != null) {
                            String[] filenames = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descs = r.getStringArray(descsResId);
                            String[] types = r.getStringArray(trackTypesResId);
                            // Copies folder and the three modes so that the expanded playlist
                            // keeps the original's settings.
                            playlistExpander.folder = existing.folder;
                            playlistExpander.shuffleMode = existing.shuffleMode;
                            playlistExpander.repeatMode = existing.repeatMode;
                            playlistExpander.expandMode = existing.expandMode;
                            expanded = playlistExpander.expand(filenames, titles, descs, types).build();
                        }
                    }

                    // Drop the result if expanding was cancelled in the meantime.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(existing);

                        if (expanded != null) {
                            final Intent notifyIntent = new Intent();
                            notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Later expand and save requests now act on the expanded playlist.
                            lastPlaylist = expanded;
                            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }

                        // Optionally save the expanded Playlist.
                        if (saveAfterExpanding) {
                            // savePlaylist overwrites EXPANDED with SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the last load or expand left; if that is null, savePlaylist
                // reports ERROR_SAVING.
                Playlist lastPlaylist = getLastPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Stores a new loader in the field so that onStartCommand and onDestroy can cancel it. The age
     * is measured from the time before loading started: with maxAgeMillis 86,400,000 and a
     * timestamp two hours old, diff is 7,200,000 and the result is FRESH; a timestamp later than
     * now gives a negative diff and STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Returns null here without changing the status, so it stays LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return null;
                } else {
                    long diff = now - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0L || (diff >= 0L && diff <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Only a successful save returns early; null or empty input and IOException all fall through
     * to ERROR_SAVING and an error broadcast. The loader is kept in playlistLoader, which is why
     * onDestroy checks for SAVING before cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent notifyIntent = new Intent();
                    notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notifyIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, unlike apply, so readStatus sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusPrefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusEditor = statusPrefs.edit();
            if (statusEditor != null) {
                statusEditor.putString(PREF_STATUS, status.name());
                statusEditor.commit();
            }
        }
    }

    /**
     * Includes the current status so receivers can tell which step failed; filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    private static Playlist lastPlaylist;

    public static final String ACTION_PREFIX = "com.syrania.operamusicradio.Radio249835.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL= ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_PREFIX = "com.syrania.operamusicradio.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast action names extend ACTION_PREFIX, and they go out only through
     * LocalBroadcastManager, so only receivers in the same process get them.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String PREFS_FILENAME = "com.syrania.operamusicradio.Radio249835.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int before it is widened to long.
     */
    private static final long DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;
}
