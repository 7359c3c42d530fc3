/*
 * Runs playlist loading, expanding and saving as queued requests on one background worker, and
 * reports each outcome through local broadcasts named from ACTION_PREFIX. onHandleIntent
 * dispatches on the request's action to loadPlaylist, the inline expand step or savePlaylist. Each
 * stage records its PlaylistStatus through setStatus, which also writes it to shared preferences,
 * so the static isLoading, isExpanding and isSavingOrExpanding helpers can read progress from
 * another component. A loaded or expanded playlist is kept in the static loadedPlaylist, which a
 * later EXPAND or SAVE request reads. A CANCEL request is handled in onStartCommand, ahead of the
 * queue, by flagging the running loader and expander.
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
 * An IntentService for loading and saving playlists.
 */
public class Radio249838_PlaylistManager extends IntentService {
    /**
     * Request actions, broadcast actions and the shared-preferences name all start with this
     * prefix, so listeners can match them by prefix.
     */
    private static final String ACTION_PREFIX =
        "com.syrania.operamusicradio.Radio249838.PlaylistManager.";

    /**
     * Request actions, sent with startService and handled one at a time by onHandleIntent.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Local broadcast actions, each sent with CATEGORY_DEFAULT and carrying the extras set where
     * it is built.
     */
    static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, so senders must use these constants
     * rather than build keys from ACTION_PREFIX.
     */
    static final String EXTRA_FILENAME =
        "com.syrania.operamusicradio.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
        "com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS =
        "com.syrania.operamusicradio.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
        "com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID";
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

    /**
     * Creates an Intent to load the playlist.
     * @param context the context
     * @param filename the filename to load
     * @return the Intent to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio249838_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age loads; a
        // LOAD intent without this extra gets a one-day limit in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // reads and writes the playlist file
    private volatile Playlist.PlaylistLoader fileLoader;

    /**
     * Set only while expanding; onStartCommand and onDestroy cancel it, and onHandleIntent checks
     * its cancelled state after the expansion.
     */
    private volatile Playlist.PlaylistExpander expander;

    // whether this service was cancelled
    private volatile boolean cancelled;

    // loaded playlist field
    private static Playlist loadedPlaylist;

    // status
    private volatile PlaylistStatus status;
    {
        // Starts as UNKNOWN in memory, but the persisted value is only written by the first
        // setStatus call, so getStatus may still return a status left from an earlier run.
        status = PlaylistStatus.UNKNOWN;
    }

    // for sending local broadcasts
    private LocalBroadcastManager broadcaster;

    /**
     * Creates the service and names its worker thread.
     */
    public Radio249838_PlaylistManager() {
        super("Radio249838_PlaylistManager");
    }

    /**
     * Loads the playlist synchronously.
     * @param filename the filename to load
     * @param maxAgeMilliSecs the maximum age of the file, or 0 for any age
     * @return a Playlist object
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist newPlaylist = null;

        // A new loader is created for each load, replacing any earlier one, so a cancel reaches
        // only the current request.
        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null) {
            try {
                // The time is taken before loading, so slow file reading does not add to the
                // computed age.
                long timeNow = System.currentTimeMillis();
                fileLoader.load(this, filename);

                // A cancelled or failed load leaves newPlaylist null and the status as the caller
                // set it; onHandleIntent then tells cancellation apart by querying the loader.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // reject a playlist file older than the allowed age
                    long age = timeNow - fileLoader.timestamp;
                    // With a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms ago
                    // gives age 90,000,000, which exceeds the limit and yields STALE; a timestamp
                    // in the future gives a negative age and is also rejected.
                    if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    newPlaylist = fileLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the new playlist before onHandleIntent stores it in
                    // loadedPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Gets the current status of the playlist manager.
     * @param context the context
     * @return the playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the status persisted by setStatus, so it works from any context without a running
        // service; with no stored value it returns UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs =
            context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(
                    sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private static final String SHARED_PREFERENCES_NAME =
        "com.syrania.operamusicradio.Radio249838.PlaylistManager";

    private static final String STATUS = "STATUS";

    /**
     * Sets the loaded playlist.
     * @param playlist the playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Static and shared by every instance, so the playlist survives the service stopping while
        // the process lives.
        loadedPlaylist = playlist;
    }

    /**
     * Saves the playlist synchronously.
     * @param playlist the playlist to save
     * @param filename the filename to use
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename all fall through to the
        // ERROR_SAVING broadcast at the end.
        if (playlist != null) {
            if (filename != null) {
                if (!"".equals(filename)) {
                    setStatus(PlaylistStatus.SAVING);

                    // The loader built around the playlist is kept in fileLoader, and onDestroy
                    // checks SAVING first so a save in progress is not cancelled.
                    fileLoader = new Playlist.PlaylistLoader(playlist);

                    if (fileLoader != null) {
                        try {
                            fileLoader.save(this, filename);
                            setStatus(PlaylistStatus.SAVED);
                            Intent intent = new Intent();
                            intent.setAction(ACTION_PLAYLIST_SAVED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra(EXTRA_FILENAME, filename);
                            // Returning here skips the error broadcast; an IOException instead
                            // falls out of the try and reaches it.
                            broadcaster.sendBroadcast(intent);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        return;
                    }
                }
            }
        }
        // fire intent to indicate that the playlist wasn't saved
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast carries the filename when there is one and no playlist id.
        broadcastError(filename, null);
    }

    /**
     * Sets the status
     * @param status the status
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory copy feeds broadcast extras; the preference copy serves the static status
        // queries.
        this.status = status;
        SharedPreferences sharedPrefs =
            getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // updated before any broadcast that follows.
                editor.commit();
            }
        }
    }
    /**
     * Sends ACTION_ERROR with the current status name, so receivers learn which stage failed or
     * was cancelled from EXTRA_STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * True only while the persisted status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Counts EXPANDING as loading, so this and isSavingOrExpanding both return true while a
     * playlist is expanded.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the broadcaster needs the service context, which exists only once
        // onCreate runs.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // Leaves the loader running during a save so the write can finish; in any other state a
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                if (fileLoader.isPending() || fileLoader.isRunning()) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always sets 0.
                final long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000l);

                // check for a filename
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The cancelled flag is only ever set to true, so once a cancel arrives, every
                    // later load handled by this instance reports CANCELLED_LOADING.
                    if (cancelled ||
                            ((fileLoader != null) && fileLoader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    else {
                         // A null result covers STALE, NOT_FOUND, ERROR_LOADING and a failed load;
                         // EXTRA_STATUS tells receivers which one happened.
                         if (loadedPlaylist == null) {
                            // fire intent to indicate that the playlist isn't loaded
                            Intent newIntent = new Intent();
                            newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra(EXTRA_STATUS, status.name());
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(newIntent);
                            return;
                        }
                        else {
                            if (loadedPlaylist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction(ACTION_PLAYLIST_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast is sent, so a
                                // receiver can read it at once through getLoadedPlaylist.
                                setLoadedPlaylist(loadedPlaylist);
                                newIntent.putExtra(EXTRA_FILENAME, filename);
                                newIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(newIntent);
                            }
                            return;
                        }
                    }
                }
                else {
                    // fire intent to indicate that the playlist isn't loaded
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last LOAD or EXPAND stored; without one
                // it ends with ERROR_EXPANDING.
                final Playlist playlistToExpand = loadedPlaylist;
                String expandedPlaylistId = null;
                
                // extract the information to expand the loaded playlist
                int expandedTracksFileId = -1;
                int expandedTitlesFileId = -1;
                int expandedDescriptionsFileId = -1;
                int expandedTrackTypesFileId = -1;
                String expandedPlaylistFilename = "";
                boolean savePlaylist = false;
                boolean expandSucceeded = false;

                if (playlistToExpand != null) {
                    expandedPlaylistId = playlistToExpand.id;

                    // Each resource id defaults to 0 when its extra is missing.
                    expandedTracksFileId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    expandedTitlesFileId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    expandedDescriptionsFileId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    expandedTrackTypesFileId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, which is not equal to "", so saving can still
                    // be requested; savePlaylist then reports ERROR_SAVING.
                    savePlaylist = !"".equals(expandedPlaylistFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                else {
                    // nothing loaded to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // Checked before building the expander, so a cancel that arrived earlier skips the
                // whole expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                else {
                        if (playlistToExpand != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander starts from the source playlist's id and name, and
                                // the settings copied below carry its folder and modes over to the
                                // result.
                                expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id,
                                    playlistToExpand.name);

                                if (expander != null) {
                                    // The four arrays are passed to expand together; each is read
                                    // from the id its extra supplied.
                                    String[] expandedFiles = res.getStringArray(expandedTracksFileId);
                                    String[] expandedTitles = res.getStringArray(expandedTitlesFileId);
                                    String[] expandedDescriptions = res.getStringArray(expandedDescriptionsFileId);
                                    String[] expandedTrackTypes = res.getStringArray(expandedTrackTypesFileId);
                                    expander.folder = playlistToExpand.folder;
                                    expander.shuffleMode = playlistToExpand.shuffleMode;
                                    expander.repeatMode = playlistToExpand.repeatMode;
									expander.expandMode = playlistToExpand.expandMode;
                                    expandedPlaylist =
                                        expander.expand(
                                            expandedFiles,
                                            expandedTitles,
                                            expandedDescriptions,
                                            expandedTrackTypes)
                                                .build();

                                }
                            }
                        }
                    // A cancel that arrives during expansion wins even if a playlist was produced,
                    // and the result is then dropped.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;                        
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion, while
                            // loadedPlaylist and the broadcast get the expanded one.
                            AudioService.onPlaylistExpanded(playlistToExpand);
                            if (expandedPlaylist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the stored playlist, so a later SAVE or EXPAND works on
                                // the expanded result.
                                setLoadedPlaylist(expandedPlaylist);
                                newIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                                broadcaster.sendBroadcast(newIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so receivers get both
                            // EXPANDED and then SAVED or ERROR.
                            if (savePlaylist) {
                                savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, expandedPlaylistId);
                            return;
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // The status is set to SAVING before savePlaylist checks its arguments, so a
                // missing playlist or filename moves it straight on to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // caught the cancel action in onStartCommand
                return;
             }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs on the main thread as the request arrives, before it is queued, so it can reach
            // a load or expansion that the worker is still running.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf lets onDestroy run its own cancellation once the worker finishes the
                // current request.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
