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

/**
 * An {@link IntentService} that loads, expands and saves the radio playlist.
 * <p>
 * Helper methods are provided for creating intents that cause the playlist manager to load
 * radio playlists and for reading the status of the playlist manager.
 * <p>
 * Results and errors are reported to the UI through a local broadcast manager, and the current
 * status is stored in the shared preferences.
 */
public class Radio249845_PlaylistManager extends IntentService {

    /**
     * Prefix of the actions and broadcasts of the playlist manager.
     */
    private static final String PREFIX = "com.syrania.operamusicradio.Radio249845.PlaylistManager.";

    /**
     * Prefix of the extras of the playlist manager.
     */
    private static final String EXTRA_PREFIX = "com.syrania.operamusicradio.PlaylistManager.";

    /**
     * Name of the shared preferences that hold the status.
     */
    private static final String PREFERENCES_NAME = "com.syrania.operamusicradio.Radio249845.PlaylistManager";

    /**
     * Action for creating an intent that loads a radio playlist.
     */
    private static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";

    /**
     * Action for creating an intent that expands a radio playlist.
     */
    private static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";

    /**
     * Action for creating an intent that saves the expanded radio playlist.
     */
    private static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";

    /**
     * Action for stopping the playlist manager.
     */
    private static final String ACTION_CANCEL_PLAYLIST_LOAD = PREFIX + "action.CANCEL";

    /**
     * An extra for passing a filename.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * An extra for passing the string array resource id that contains the file paths.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * An extra for passing the string array resource id that contains the titles
     * corresponding to each file.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * An extra for passing the string array resource id that contains the descriptions
     * corresponding to each file.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * An extra for passing the string array resource id that contains the track types
     * corresponding to each file.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * An extra for passing a boolean flag which indicates that the playlist should be saved
     * after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * An extra which passes the max age of a playlist file -- files older than
     * this age are reported as stale.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Success or error broadcast extra.  The status is broadcast.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Success or error broadcast extra.  The playlist id is broadcast.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * The current radio playlist, loaded or expanded.
     */
    private static Playlist thePlaylist;

    /**
     * The playlist being loaded or saved.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * The playlist being expanded.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set when a cancel request has been received.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate(), so it is ready before any intent is handled. Broadcasts reach only
     * receivers in this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * This is volatile because onDestroy() reads it on the main thread while onHandleIntent()
     * writes it on the worker thread. broadcastError() sends this value, so set the status before
     * reporting an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor that gives the playlist manager a name.
     */
    public Radio249845_PlaylistManager() {
        // The name given here is used for the worker thread that runs onHandleIntent() one intent
        // at a time.
        super("Radio249845_PlaylistManager");
    }

    /**
     * Creates an Intent that loads a playlist file regardless of its age.
     *
     * @param context the context that starts the playlist manager.
     * @param file    the file with the playlist.
     * @return the new Intent that loads a playlist file
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Radio249845_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        // Zero turns off the age check in loadPlaylist(). An intent without this extra gets the
        // one-day default from onHandleIntent().
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename        the filename to load the playlist from.
     * @param maxAgeMillisecs loads the playlist if the file is not older than this many milliseconds;
     *                        zero or less accepts any age.
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so the time spent loading does not count
                // toward the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load returns null without setting a status, so the status
                // stays as the caller left it (LOADING).
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return playlist;
                }
                long ageMillis = currentTimeMillis - playlistFile.timestamp;
                // An age of zero or less on the limit accepts any file. Otherwise the age must
                // fall in 0..maxAgeMillisecs. With the one-day limit of 86,400,000 ms, a file
                // written 2 hours ago (7,200,000 ms) is FRESH. A timestamp later than the clock
                // gives a negative age, which is STALE.
                if (maxAgeMillisecs <= 0L || ((ageMillis >= 0L) && (ageMillis <= maxAgeMillisecs))) {
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * This reads the persisted status, so other components can query it whether or not the service
     * is running. With no stored key the result is UNKNOWN. The stored value is always written
     * from status.name(), so valueOf() matches as long as the enum constants keep their names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * The playlist is static, so it is shared by every service instance and outlives onDestroy()
     * while the process lives.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        thePlaylist = playlist;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Saves a playlist.
     *
     * @param playlist the expanded playlist to save
     * @param filename the filename to save the playlist under
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and is reported as
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field is reassigned so that onDestroy() sees the save. onDestroy() leaves the
            // loader alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
                // Success returns here. An IOException falls through to the error report below.
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // An expand request counts as loading as well.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too, since an expand request can end in savePlaylist().
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void setStatus(PlaylistStatus status) {
        // The in-memory copy is set first for broadcastError(). commit() writes synchronously, so
        // readStatus() in other components sees the new value once this returns.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error together with the current status.
     *
     * @param filename   the file concerned, or null
     * @param playlistId the playlist concerned, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the playlist
     *
     * @return the playlist
     */
    static Playlist getCurrentPlaylist() {
        return thePlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we are not saving then cancel the current read or write operation if we can.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // If we are cancellable, stop expanding the playlist.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // A load playlist request
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, files older than one day are STALE. createLoadIntent()
                // always passes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The load counts as cancelled if the service, the loader or the expander was cancelled.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only after a load that succeeded
                            // and was not cancelled.
                            thePlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(playlistIntent);
                        }
                    }
                    else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING
                        // if the loader failed.
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                }
                else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // A playlist expand request
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the current playlist. With none loaded, the request ends in
                // ERROR_EXPANDING with no playlist id.
                Playlist collapsedPlaylist = thePlaylist;
                String collapsedPlaylistId = null;
                if (collapsedPlaylist != null) {
                    collapsedPlaylistId = collapsedPlaylist.id;
                    Resources resources = getResources();
                    // The expander can be interrupted by cancelling or destroying the service.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }
                    // A cancel that arrived before expansion started is reported without building
                    // an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null,
                                collapsedPlaylist.id);
                    }
                    else if (collapsedPlaylist != null && resources != null) {
                        expander = new Playlist.PlaylistExpander(
                                collapsedPlaylist.id, collapsedPlaylist.name);
                        if (expander != null) {
                            // The arrays are passed in this order: files, titles, descriptions,
                            // track types.
                            String[] filePaths = resources.getStringArray(filesResId);
                            String[] filePrefixes = resources.getStringArray(titlesResId);
                            String[] fileSuffixes = resources.getStringArray(descriptionsResId);
                            String[] fileExtensions = resources.getStringArray(trackTypesResId);
                            // The expanded playlist inherits the folder and modes of the collapsed
                            // one.
                            expander.folder = collapsedPlaylist.folder;
                            expander.shuffleMode = collapsedPlaylist.shuffleMode;
                            expander.repeatMode = collapsedPlaylist.repeatMode;
                            expander.expandMode = collapsedPlaylist.expandMode;
                            playlist = expander.expand(filePaths, filePrefixes, fileSuffixes,
                                    fileExtensions).build();
                        }
                    }
                    // Report the result of the expansion.

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null,
                                collapsedPlaylistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the collapsed playlist, before the current
                            // playlist is replaced below.
                            AudioService.onPlaylistExpanded(collapsedPlaylist);
                            if (playlist != null) {
                                Intent playlistIntent = new Intent();
                                playlistIntent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                thePlaylist = playlist;
                                playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(playlistIntent);
                            }

                            // Saving happens after the EXPANDED broadcast. savePlaylist() then
                            // moves the status to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else { // Playlist expanding failed
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String) null,
                                    collapsedPlaylist.id);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null,
                            (String) null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // A save playlist request
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is current, collapsed or expanded. If there is
                // none, the result is ERROR_SAVING.
                Playlist playlist = thePlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL_PLAYLIST_LOAD.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand() runs on the main thread, so a cancel takes effect at once. It is not
        // queued behind the intent the worker thread is handling. stopSelf() leads to onDestroy(),
        // which cancels any remaining work.
        if (intent != null && ACTION_CANCEL_PLAYLIST_LOAD.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by IntentService, and onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
