/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts that carry a status, filename and
 * playlist id. A loaded or expanded playlist becomes the static current playlist, and later expand
 * and save requests work from it, so a load is normally needed before them. Each status change is
 * also written to private shared preferences, so other components can poll it through the static
 * read methods without binding to the service. Cancel requests skip the queue: onStartCommand
 * flags them on the calling thread and cancels whatever loader or expander is in progress.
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

public class Radio250270_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; savePlaylist also stores its saving loader here, so this field does not only
     * hold loading loaders.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives the service instance, which an IntentService stops once its queue is
     * empty; other classes reach it through the getter and setter below.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true in this class, so once a cancel arrives it stays set for every later
     * request handled by this same service instance.
     */
    private volatile boolean cancelled;

    private static final String ACTION_PREFIX =
            "com.syrania.operamusicradio.Radio250270.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, without the Radio250270
     * segment.
     */
    static final String EXTRA_PREFIX = "com.syrania.operamusicradio.PlaylistManager.extra.";
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    // substring to eliminate final period

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String STATUS_NAME = "STATUS";

    private static final long MILLISECS_PER_DAY = 24L * 60L * 60L * 1000L;

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; an intent without
     * this extra would get one day (86,400,000 ms) instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio250270_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN until setStatus has written a value; setStatus stores the constant's name,
     * which valueOf turns back into the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_NAME)) {
            String statusName = prefs.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name());
            s = PlaylistStatus.valueOf(statusName);
        }
        return s;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    static void setCurrentPlaylist(Playlist currentPlaylist) {Radio250270_PlaylistManager.currentPlaylist = currentPlaylist;}

    public static String getActionPrefix() {return ACTION_PREFIX;}

    public Radio250270_PlaylistManager() {
        super(Radio250270_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every outcome path, including
        // broadcastError, sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field may hold the loader that savePlaylist created, so it is left alone
        // while SAVING so that the save can finish; otherwise any pending or running load is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; /* cancels load */
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel(); /* cancels expansion */
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent; createLoadIntent
                // always sets 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MILLISECS_PER_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns. A cancel from onStartCommand during the
                    // load, or a cancelled loader or expander, turns any result into
                    // CANCELLED_LOADING, and the playlist is dropped rather than made current.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) { // loaded OK
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else { // couldn't load it
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING, or for whatever status
                        // loadPlaylist left unchanged; the status name lets receivers tell a stale
                        // file from a missing one.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A snapshot of the shared static, so that the whole expansion and its error
                // broadcasts use one playlist even if setCurrentPlaylist runs in the meantime.
                Playlist currentPlaylistLastExpansion = currentPlaylist;
                if (currentPlaylistLastExpansion == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept so that the cancel and error broadcasts can name the playlist that was
                    // being expanded.
                    String prevExpandedPlaylistId = currentPlaylistLastExpansion.id;
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty filename and the flag; a null filename passes
                    // this test and is then rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistLastExpansion.id);
                    } else if (currentPlaylistLastExpansion != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander takes the source playlist's id, name, folder and modes,
                            // then expands the four parallel resource arrays into a new playlist.
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylistLastExpansion.id,
                                    currentPlaylistLastExpansion.name);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResourceId);
                                String[] titles = r.getStringArray(titlesResourceId);
                                String[] descriptions = r.getStringArray(descriptionsResourceId);
                                String[] trackTypes = r.getStringArray(trackTypesResourceId);
                                expander.folder = currentPlaylistLastExpansion.folder;
                                expander.shuffleMode = currentPlaylistLastExpansion.shuffleMode;
                                expander.repeatMode = currentPlaylistLastExpansion.repeatMode;
                                expander.expandMode = currentPlaylistLastExpansion.expandMode;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while expand() runs is detected here through the
                    // expander, since the cancelled check above ran before the expansion began.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prevExpandedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // currentPlaylist is replaced by the expanded one only afterwards.
                        AudioService.onPlaylistExpanded(currentPlaylistLastExpansion);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers learn of the
                        // expansion before any SAVED or ERROR broadcast from the save.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, prevExpandedPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, or the filename is null or
                // empty, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; /* cancels load */
                }
                if (expander != null) {
                    expander.cancel(); /* cancels expansion */
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startid);
    }

    private void setStatus(PlaylistStatus status) {
        // Updates the in-memory status used by broadcasts and onDestroy, then persists its name
        // with commit, which writes synchronously, so readStatus in other components sees the
        // value once this method returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_NAME, status.name());
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String theUrl, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before loading, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, theUrl);
                // If the loader was cancelled or failed without throwing, no status is set here
                // and null is returned, so the caller's LOADING status stays in place.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a max age of one day (86,400,000 ms) and a timestamp two hours
                    // old, the age is 7,200,000 ms and the playlist is FRESH; a three-day-old
                    // file, or a timestamp later than now, gives STALE and a null result.
                    boolean load = maxAgeMillisecs <= 0L;
                    if (!load) {
                        long ageMillisecs = now - loader.timestamp;
                        load = ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs;
                    }
                    if (load) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field with a loader that wraps the playlist to save;
            // onDestroy checks for SAVING so that it does not cancel this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every error broadcast carries the current status name; filename and playlist id are added
     * only when non-null, so receivers should treat a missing extra as unknown.
     */
    private void broadcastError(String filename, String prevExpandedPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (prevExpandedPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, prevExpandedPlaylistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
