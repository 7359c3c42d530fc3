/*
 * Loads, expands and saves one playlist on the IntentService worker thread, reporting each outcome
 * as a local broadcast. Every step writes its PlaylistStatus to SharedPreferences, so the static
 * helpers can read progress from other components without a service instance. The current playlist
 * lives in a static field: a load or setLoadedPlaylist fills it, an expand reads it and replaces
 * it, and a save writes it out, so a load must come first. A cancel request arrives through
 * onStartCommand on the main thread and reaches the running job only through the volatile fields.
 */
package com.syrania.operamusicradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio249844_PlaylistManager extends IntentService {
    private static final String ACTION_BASE = "com.syrania.operamusicradio.Radio249844.PlaylistManager.";
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    /**
     * Strips the trailing dot from ACTION_BASE, so the preferences file is named
     * "com.syrania.operamusicradio.Radio249844.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_BASE.substring(0, (ACTION_BASE.length() - 1));
    private static final String PREFS_KEY_STATUS = "STATUS";
    private static final String EXTRA_BASE = "com.syrania.operamusicradio.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    /**
     * The value stored under this key is read as milliseconds when loading.
     */
    private static final String EXTRA_MAX_AGE_SECONDS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile;
     * nothing here resets it, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value persisted by setStatus and is the status sent in broadcast extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader or expander currently in use, replaced by each load, save or expand, so that
     * onStartCommand and onDestroy can cancel the job in flight from another thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty;
     * other components reach it through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Radio249844_PlaylistManager() {
        super("Radio249844_PlaylistManager");    // required by the super
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use for a save is left alone so the write is not interrupted; any other
        // pending or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isRunning() || storage.isPending()) {
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename;
                long maxAgeMillisecs;
                Playlist playlist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 86400000 ms, one day; newLoadIntent passes 0, which
                // turns the age check off.
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_SECONDS, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING and no loader is
                // created.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loading and takes precedence, so even a playlist
                // that did load is discarded.
                if (cancelled || (storage != null && storage.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null result leaves status as NOT_FOUND, STALE or ERROR_LOADING, or still
                    // LOADING if the loader reported failure or cancellation without an exception;
                    // the status extra lets receivers tell these apart.
                    if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is updated before the broadcast so a receiver
                            // calling getLoadedPlaylist sees the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once so a concurrent setLoadedPlaylist cannot swap the
                // playlist partway through expansion.
                Playlist loadedPlaylistCopy = loadedPlaylist;
                if (loadedPlaylistCopy == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                String loadedPlaylistCopyId = loadedPlaylistCopy.id;
                Resources resources;
                // All four resource ids must be supplied; the default 0 is not a valid id and
                // makes getStringArray throw Resources.NotFoundException.
                int expFilesResId = intent.getIntExtra(EXTRA_FILES_ID, 0);
                int expTitlesResId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
                int expDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
                int expTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING
                // and an error broadcast.
                boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistCopy.id);
                } else if (loadedPlaylistCopy != null) {
                    resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(loadedPlaylistCopy.id,
                                        loadedPlaylistCopy.name);
                        if (expander != null) {
                            String[] expandedFileUris =
                                resources.getStringArray(expFilesResId);
                            String[] expandedTitles = resources.getStringArray(expTitlesResId);
                            String[] expandedDescriptions =
                                resources.getStringArray(expDescriptionsResId);
                            String[] expandedTrackTypes =
                                resources.getStringArray(expTrackTypesResId);
                            // Copies folder and modes so the expanded playlist keeps the
                            // original's settings.
                            expander.folder = loadedPlaylistCopy.folder;
                            expander.shuffleMode = loadedPlaylistCopy.shuffleMode;
                            expander.repeatMode = loadedPlaylistCopy.repeatMode;
                            expander.expandMode = loadedPlaylistCopy.expandMode;
                            newPlaylist = expander
                                .expand(expandedFileUris,
                                    expandedTitles,
                                    expandedDescriptions,
                                    expandedTrackTypes)
                                .build();
                        }
                    }
                }
                // Checked before the result because a cancel can arrive while expand is running,
                // and a cancelled expansion must not replace the loaded playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistCopyId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(loadedPlaylistCopy);

                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting, as in the load path, so receivers read the
                        // expanded playlist.
                        loadedPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs in the same worker call, moving status from EXPANDED to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistCopyId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; if nothing was loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns the prefix including its trailing dot.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Reads the persisted status, so it works whether or not a service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string that names no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * commit writes synchronously, so the new status is readable through loadStatus before any
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_KEY_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Always carries the current status; filename and playlist id are added only when non-null.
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
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The reference time is taken before load, and age is that time minus the file's timestamp.
     * Example: limit 86400000 and a timestamp two hours earlier gives age 7200000, within limit,
     * so FRESH; a timestamp in the future gives a negative age and STALE unless the limit is 0 or
     * less, which accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                final long timeNow = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long ageMillisecs = timeNow - storage.timestamp;
                    // A stale or rejected file returns null with the playlist left unread.
                    if ((maxAgeMillisecs <= 0)
                            || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
                        loadedPlaylist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Sets SAVING itself, since the expand path calls it without passing through the SAVE action.
     */
    private void savePlaylist(Playlist p, String filename) {
        if ((p == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Held in storage while saving; onDestroy skips cancelling it because status is SAVING.
        storage = new Playlist.PlaylistLoader(p);
        if (storage != null) {
            try {
                storage.save(this, filename);
                // The success broadcast carries only the filename, not a status or playlist id.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Lets another component install a playlist without a load, so an expand or save can follow
     * directly.
     */
    static void setLoadedPlaylist(Playlist value) {
        loadedPlaylist = value;
    }

    /**
     * Builds an explicit LOAD intent for this service; a max age of 0 disables the freshness
     * check, so any saved file is accepted.
     */
    static Intent newLoadIntent(Context applicationContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, applicationContext,
            Radio249844_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_SECONDS, (long) 0);
        return intent;
    }
}
