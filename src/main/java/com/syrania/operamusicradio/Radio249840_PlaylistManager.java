/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. It
 * reports each outcome as a local broadcast and records its progress as a status in shared
 * preferences. A static playlist links the requests: a load stores it, an expand reads and
 * replaces it, and a save writes it to a file. Cancel requests are handled in onStartCommand on
 * the main thread, which flags the loader or expander in use and stops the service; the worker
 * code checks those flags once each step returns. Static helpers read the saved status, so other
 * components can ask about progress without binding to the service.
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
 * An {@link IntentService} subclass that handles asynchronous loading/saving/expanding of
 * playlists in a background thread. It can respond to these actions:
 *
 * - ACTION_LOAD: a playlist is loaded from a specified file and passed to the AudioService.
 * - ACTION_EXPAND: a playlist that was loaded by ACTION_LOAD is expanded using data from resource arrays.
 * - ACTION_SAVE: a playlist that was loaded by ACTION_LOAD is saved to a specified filename.
 * - ACTION_CANCEL: any loading/saving/expanding currently in progress is cancelled.
 *
 * To help the caller it broadcasts Intents with the actions:
 *
 * - PLAYLIST_LOADED: a playlist was successfully loaded.
 * - PLAYLIST_NOT_LOADED: the playlist was not loaded.
 * - PLAYLIST_EXPANDED: a playlist was successfully expanded.
 * - PLAYLIST_SAVED, indicating that the playlist was successfully saved.
 * - ERROR: indicates that something went wrong or was cancelled, such as a failed load or save,
 * or that an expansion was started when no playlist was loaded.
 */
public class Radio249840_PlaylistManager extends IntentService {
    /**
     * Shared by the action and broadcast names; the extras below use a different prefix, so the
     * two sets of keys cannot be built from each other.
     */
    static final String ACTION_PREFIX = "com.syrania.operamusicradio.Radio249840.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Used both as a request parameter and as an extra on outgoing broadcasts, so receivers can
     * match a result to the file they asked for.
     */
    public static final String EXTRA_FILENAME = "com.syrania.operamusicradio.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * DEFAULT_MAX_AGE_MILLISECS applies.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_PREFIX = "com.syrania.operamusicradio.PlaylistManager.";
    /**
     * Playlist id on loaded, expanded and error broadcasts; EXTRA_STATUS carries a PlaylistStatus
     * name, which readers can turn back into the enum with valueOf.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used when a load intent has no max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; //1 day

    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and
     * onDestroy, on the main thread, read them to cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set to true only in onStartCommand and never reset here, so once a cancel arrives, every
     * later check in this service instance sees it.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the status that setStatus also saves; broadcastError and the not-loaded
     * broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Sets max age to 0, so a load started this way accepts a playlist of any age.
     */
    static Intent createLoadIntent(final Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio249840_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an I/O error, and only
     * sets FRESH and notifies AudioService on success. Example: with a max age of 86,400,000 and a
     * timestamp 25 hours old, age is 90,000,000, which exceeds the limit, so the status becomes
     * STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // The status is not changed here and stays LOADING; onHandleIntent then reports a
                // cancel or a not-loaded result.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    return playlist;
                }
                long age = now - playlistStore.timestamp;
                if (maxAgeMillis > 0L) {
                    // A negative age means the stored timestamp is later than now; it is also
                    // treated as stale.
                    if (age < 0L || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist before onHandleIntent publishes it and
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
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
     * Reads the same preferences file and key that setStatus writes, giving UNKNOWN if nothing was
     * saved yet; valueOf throws IllegalArgumentException if the stored text is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.syrania.operamusicradio.Radio249840.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Radio249840_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio249840_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code replace the shared playlist that later expand and save requests use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Radio249840_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is written through a loader wrapping it, and PLAYLIST_SAVED carries
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves playlistStore alone, so the service
        // stopping does not cancel a write in progress.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader from any earlier load, so a cancel arriving now targets this save.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent avedIntent = new Intent();
                avedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                avedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                avedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(avedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes to storage before returning, so a readStatus call made right afterwards,
     * even from another component, sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.syrania.operamusicradio.Radio249840.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Adds the current status so receivers can tell which step failed or was cancelled; filename
     * and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so every broadcast has a manager
        // to send through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself once its queue is empty, so this also runs after normal
        // completion; only work still pending or running is cancelled, and a save is never
        // interrupted.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * @param intent the intent that specifies the required action, and any parameters needed
     *               by the action. For expand, the main parameters are resIds of string-arrays. For load/save,
     *               a filename is the main parameter.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread, in the order they were started.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Saved before any checks, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel recorded while loading takes precedence: CANCELLED_LOADING is
                    // reported even if loadPlaylist already returned a playlist and notified
                    // AudioService.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Kept in the static field so later expand and save requests, even
                                // in a new service instance, work on this playlist.
                                Radio249840_PlaylistManager.loadedPlaylist = loadedPlaylist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // EXTRA_STATUS tells the caller why: STALE, NOT_FOUND, ERROR_LOADING,
                            // or still LOADING when the loader itself reported failure.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist left by the last successful load or expansion; with none,
                // the request ends with ERROR_EXPANDING and no id.
                Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null) {
                    final String expandPlaylistId = playlistToExpand.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so savePlaylist then rejects it with
                    // ERROR_SAVING after the expanded broadcast.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel received earlier in this service instance skips the expansion
                    // without reading any resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander is made for each request, so a cancel only reaches
                            // the one for the current request.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.name);
                            if (playlistExpander != null) {
                                // The four extras must each name a string-array resource;
                                // getStringArray is called for all of them.
                                String filesArray[] = res.getStringArray(filesResId);
                                String titlesArray[] = res.getStringArray(titlesResId);
                                String descriptionsArray[] = res.getStringArray(descriptionsResId);
                                String trackTypesArray[] = res.getStringArray(trackTypesResId);
                                // Copies the source playlist's folder and modes so the built
                                // playlist keeps its playback settings.
                                playlistExpander.folder = playlistToExpand.folder;
                                playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
                                playlistExpander.repeatMode = playlistToExpand.repeatMode;
                                playlistExpander.expandMode = playlistToExpand.expandMode;
                                expandedPlaylist = playlistExpander.
                                        expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).
                                        build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel during expansion discards the
                    // result and also skips the save.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the static playlist is replaced by the
                        // expanded one.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a later save request writes the
                            // expanded version.
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs on the same thread after the expanded broadcast, so
                        // receivers see PLAYLIST_EXPANDED before the save result.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared playlist to the given filename; if nothing is loaded,
                // savePlaylist reports ERROR_SAVING. Cancel intents still reach the worker thread,
                // but all their work is done in onStartCommand.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel acts on the work
        // in progress at once instead of waiting behind it in the queue.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    // The state is set directly, which the loader's isCancelled check then reports
                    // to the worker thread.
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service; onDestroy then cancels anything else still pending or
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so a playlist loaded by one service instance is still there for requests handled by
     * a later one, and getLoadedPlaylist can read it.
     */
    private static Playlist loadedPlaylist;

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reflects the last saved status, not whether the service is running right now.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // True during a save, or an expansion that may be followed by a save.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
