/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time on
 * the IntentService worker thread, and reports each outcome through local broadcasts. A load reads
 * a stored playlist and keeps it only if it is fresh enough. An expand rebuilds the current
 * playlist from four string-array resources and may then save it, and a save writes the current
 * playlist to a file. The static currentPlaylist is the hand-off between these steps, so expand
 * and save act on whatever the last successful load or expand, or setCurrentPlaylist, left there.
 * Each status change is also persisted to shared preferences so the static status queries can
 * answer without a service instance.
 */
package com.syrania.operamusicradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio249861_PlaylistManager extends IntentService {
    /**
     * Preferences file in which setStatus writes the status name under STATUS_KEY and readStatus
     * reads it back.
     */
    private static final String PLAYLISTMANAGER_PREFS = "com.syrania.operamusicradio.Radio249861.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Action strings share the getPrefix() namespace; getPrefix is static, so it can be called
     * while these static finals are initialised.
     */
    private static final String ACTION_LOAD = getPrefix()+
    "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
     * this process get them; each carries CATEGORY_DEFAULT.
     */
    public final static String PLAYLIST_LOADED =
        getPrefix() + "broadcast.PLAYLIST_LOADED";
    public final static String PLAYLIST_NOT_LOADED =
        getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String PLAYLIST_SAVED =
        getPrefix() + "broadcast.PLAYLIST_SAVED";
    public final static String PLAYLIST_EXPANDED =
        getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public final static String ERROR =
        getPrefix() + "broadcast.ERROR";
    /**
     * Extras naming string-array resources for ACTION_EXPAND; all four must be supplied, because a
     * missing one reads as 0 and getStringArray is then asked for resource id 0.
     */
    public static final String FILES_RES_ID_EXTRA = "com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA =
        "com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA =
        "com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String FILENAME_EXTRA = "com.syrania.operamusicradio.PlaylistManager.extra.FILENAME";
    public static final String STATUS_EXTRA = "com.syrania.operamusicradio.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID_EXTRA = "com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA =
        "com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum playlist age for ACTION_LOAD; 0 or less disables the age check, and an absent extra
     * falls back to one day.
     */
    public static final String MAX_AGE_MILLISECS_EXTRA =
            "com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Shared across instances and threads: replaced by successful loads and expands and by
     * setCurrentPlaylist, read by expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel the running job.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status, kept in step with the persisted value by setStatus and
     * reported by error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent; the load branch checks it after loading and the expand branch before
     * expanding.
     */
    private volatile boolean cancelled;

    public Radio249861_PlaylistManager() {
        super("Radio249861_PlaylistManager");
    }

    public static String getPrefix() {
        return "com.syrania.operamusicradio.Radio249861.PlaylistManager.";
    }


    /**
     * Sets maximum age 0, so the loaded playlist is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Radio249861_PlaylistManager.class);
        result.putExtra(FILENAME_EXTRA, filename);
        result.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return result;
    }

    /**
     * Returns the playlist only when loading succeeded and passed the age check, otherwise null
     * with the reason left in status. Example: with maxAgeMillis one day and a timestamp one hour
     * before now, ageMillis is 3,600,000 and the result is FRESH; with a timestamp ahead of now,
     * ageMillis is negative and the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // now is taken before load, so time spent loading does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                playlistStore.load(Radio249861_PlaylistManager.this, filename);
                // This path returns null without calling setStatus, so status stays at the LOADING
                // that onHandleIntent set.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    return result;
                }
                final long ageMillis = now - playlistStore.timestamp;
                if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    result = playlistStore.getPlaylist(Radio249861_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Defaults to UNKNOWN when nothing was stored; a stored string must be a PlaylistStatus
     * constant name, as valueOf rejects any other.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPrefs =
        context.getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            if (playlistManagerPrefs.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(playlistManagerPrefs.
                    getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name
                        ()));
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails with ERROR_SAVING and an error broadcast
     * before any store is created; success broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A loader wrapping the playlist does the writing, and storing it in playlistStore makes
        // it the store that onStartCommand and onDestroy see.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // broadcast the saved playlist filename
                Intent newPlaylistIntent = new Intent();
                newPlaylistIntent.setAction(PLAYLIST_SAVED);
                newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newPlaylistIntent.putExtra(FILENAME_EXTRA, filename);
                broadcaster.sendBroadcast(newPlaylistIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Persists with commit, which writes synchronously, so a readStatus call made right afterwards
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences playlistManagerPrefs =
        getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor editor = playlistManagerPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name, so each caller sets the failure status
     * first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These queries use the persisted status rather than the field, so callers need only a
     * context, not the service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any onHandleIntent call, since every branch sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the store is left alone, so a save is not marked cancelled on
        // destroy; otherwise a pending or running store is.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
            (playlistStore.isPending() || playlistStore.isRunning())) {
            // mark the running load or save as cancelled
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The one-day default applies only to intents without the extra; createLoadIntent
                // always sets 0.
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading, so even a successful load is
                    // discarded and reported as CANCELLED_LOADING once a cancel has arrived.
                    if (cancelled || playlistStore != null && playlistStore.isCancelled() ||
                        playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // broadcast the loaded playlist
                        if (playlist != null) {
                            final Intent newPlaylistIntent = new Intent();
                            newPlaylistIntent.setAction(PLAYLIST_LOADED);
                            newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful load, so a later
                            // expand or save works on this playlist.
                            currentPlaylist = playlist;
                            newPlaylistIntent.putExtra(FILENAME_EXTRA, filename);
                            newPlaylistIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcaster.sendBroadcast(newPlaylistIntent);
                        }
                    } else {
                        // broadcast that no playlist was loaded
                        final Intent intentSync = new Intent();
                        intentSync.setAction(PLAYLIST_NOT_LOADED);
                        intentSync.addCategory(Intent.CATEGORY_DEFAULT);
                        intentSync.putExtra(STATUS_EXTRA, status.name());
                        intentSync.putExtra(FILENAME_EXTRA, filename);
                        broadcaster.sendBroadcast(intentSync);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand works on the shared current playlist; with none set it fails with
                // ERROR_EXPANDING and an error broadcast without an id.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    // Kept for the error broadcasts below, which have no expanded playlist to take
                    // an id from.
                    final String oldPlaylistId = playlistToExpand.id;
                    final int filesId = intent.getIntExtra(FILES_RES_ID_EXTRA,0);
                    final int titlesId = intent.getIntExtra(TITLES_RES_ID_EXTRA,0);
                    final int descsId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA,0);
                    final int typesId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA,0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this check, so with the flag set savePlaylist still
                    // runs and reports ERROR_SAVING; an empty filename skips saving.
                    final boolean saveAfterExpand = !"".equals(filename) &&
                    intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander =
                            new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (playlistExpander != null) {
                                final String[] filesArray = res.getStringArray(filesId);
                                final String[] titlesArray = res.getStringArray(titlesId);
                                final String[] descsArray = res.getStringArray(descsId);
                                final String[] typesArray = res.getStringArray(typesId);
                                // The expander inherits the folder and the shuffle, repeat and
                                // expand modes of the source playlist before expand and build
                                // produce the new one.
                                playlistExpander.folder = playlistToExpand.folder;
                                playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
                                playlistExpander.repeatMode = playlistToExpand.repeatMode;
                                playlistExpander.expandMode = playlistToExpand.expandMode;
                                playlist = playlistExpander.expand(filesArray, titlesArray, descsArray,
                                                                          typesArray).build();
                            }
                        }
                    }
                    // Cancellation of the expander takes priority over any built result; otherwise
                    // a non-null playlist means success.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Check if the playlist expander is cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        // playlist != null indicates success
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        // broadcast the expanded playlist
                        if (playlist != null) {
                            final Intent newPlaylistIntent = new Intent();
                            newPlaylistIntent.setAction(PLAYLIST_EXPANDED);
                            newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, so receivers that call getCurrentPlaylist
                            // on this broadcast see the expanded playlist.
                            currentPlaylist = playlist;
                            newPlaylistIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcaster.sendBroadcast(newPlaylistIntent);
                        }
                        // Saving follows the EXPANDED broadcast and moves status on to SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist itself rejects a null
                // playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, including a cancel, is passed on to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
