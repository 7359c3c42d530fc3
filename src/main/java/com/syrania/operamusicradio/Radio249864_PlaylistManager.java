/*
 * Runs playlist work off the main thread as an IntentService: load, expand and save requests
 * arrive as intents, are handled one at a time in onHandleIntent, and report their outcome through
 * local broadcasts. Each step records a PlaylistStatus both in a volatile field and in a private
 * SharedPreferences file, so the static query methods can tell other components what is in
 * progress without a service instance. The last loaded or expanded playlist is kept in a static
 * field that the expand and save actions read, so a load or setCurrentPlaylist must come first.
 * Cancel requests are intercepted in onStartCommand on the main thread and flag the worker's
 * loader and expander.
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

public class Radio249864_PlaylistManager extends IntentService
{
    // Our broadcast manager to send broadcast messages locally within our app instead of globally
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by loadPlaylist and savePlaylist on the worker thread and read or cancelled from
     * onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel intent in onStartCommand; onHandleIntent checks it after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;

    /**
     * Static so it is shared with getCurrentPlaylist and setCurrentPlaylist; ACTION_EXPAND and
     * ACTION_SAVE work on whatever it holds, and a successful load or expansion replaces it.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value last written to preferences by setStatus; broadcastError and the
     * not-loaded broadcast read it, and onDestroy uses it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio249864_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio249864_PlaylistManager");
    }

    /**
     * Builds an ACTION_LOAD intent for this service; callers still pass it to startService
     * themselves.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Radio249864_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 disables the check for a stale cached playlist
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return serviceIntent;
    }

    /**
     * Reads the named file through a new PlaylistLoader and returns the playlist, or null when the
     * loader was cancelled or failed, the file is missing, reading throws, or the copy is too old.
     * Age is the time captured just before the load minus the loader's timestamp: with a max age
     * of 86400000 and a timestamp 10 hours old, 36000000 is within range and the playlist comes
     * back FRESH; a timestamp in the future gives a negative age and counts as STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long currentTimestamp = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = currentTimestamp - loader.timestamp;
                    if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Now load the playlist into the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than as a load error, so
                // receivers of the not-loaded broadcast can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Static callers have no service instance, so the status is read back from the preferences
     * file written by setStatus; with no stored entry the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusString;

        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREFS_STATUS)) {
                statusString = sharedPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    /**
     * Every action and broadcast name starts with this prefix; extras use EXTRAS_BASE instead.
     */
    public static String getActionPrefix() {
        return ACTIONS_BASE;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapping it, then sets SAVED and broadcasts the
     * file name. A null playlist, a null or empty file name, or an IOException all end in
     * ERROR_SAVING and an error broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean success = false;

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent);

                    success = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns readStatus in another component sees the
     * new value; the field is updated first for this instance's own broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the kind of failure through the current status field, so callers set the status
     * before calling this. Either id may be null and is then left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Send broadcast within our app using local broadcast manager
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last step any run of the service
     * recorded.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        if (readStatus(context) == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this service goes through this manager, which needs a Context and so
        // is obtained here.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load that is still pending or running is marked CANCELLED and an active expansion is
     * cancelled; the status check leaves a save in progress alone.
     */
    @Override
    public void onDestroy() {
        // If the loader is loading or paused then cancel the load
        if (status != PlaylistStatus.SAVING && loader != null
            && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so loads, expansions and
     * saves never overlap; ACTION_CANCEL reaches here only after onStartCommand has already acted
     * on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
                    // Any cancel flag wins over the result: a playlist that finished loading is
                    // dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent messageIntent = new Intent();
                                messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see the new one.
                                currentPlaylist = loadedPlaylist;
                                messageIntent.putExtra(EXTRA_FILENAME, fileName);
                                messageIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(messageIntent);
                            }
                        } else {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, tells receivers why no playlist came back.
                            messageIntent.putExtra(EXTRA_STATUS, status.name());
                            messageIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                    }
                } else {
                    // A null or empty file name is treated as a load error without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String fileName = null;
                boolean saveAfterExpanding = false;

                String oldPlaylistId = null;
                // Expansion works on the static current playlist; the intent carries no playlist,
                // only resource IDs for four string arrays plus the optional save settings.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    oldPlaylistId = originalPlaylist.id;

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a file name that is not empty.
                    saveAfterExpanding = !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, /* defaultValue */ false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else {
                        if (originalPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                                if (expander != null) {
                                    // The four arrays are read from resources and passed to expand
                                    // in the same order: files, titles, descriptions and track
                                    // types.
                                    String[] expandedFiles = res.getStringArray(filesResId);
                                    String[] expandedTitles = res.getStringArray(titlesResId);
                                    String[] expandedDescriptions = res.getStringArray(descriptionsResId);
                                    String[] expandedTrackTypes = res.getStringArray(trackTypesResId);

                                    // Copying these settings keeps the expanded playlist's folder
                                    // and its shuffle, repeat and expand modes the same as the
                                    // original's.
                                    expander.folder = originalPlaylist.folder;
                                    expander.shuffleMode = originalPlaylist.shuffleMode;
                                    expander.repeatMode = originalPlaylist.repeatMode;
                                    expander.expandMode = originalPlaylist.expandMode;

                                    expandedPlaylist = expander
                                        .expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes)
                                        .build();
                                }
                            }
                        }
                    }
                }

                // The outcome is decided after the work: no playlist, a cancelled expander or a
                // null result each set an error status and broadcast, and only a built playlist
                // reaches EXPANDED.
                if (originalPlaylist == null) {
                    // There is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else if (expander != null && expander.isCancelled()) {
                    // Send a broadcast if the expansion was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        if (expandedPlaylist != null) {
                            // Broadcast a message to notify that the playlist has been expanded
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }

                        // Saving runs after the expanded broadcast and stores the new current
                        // playlist under the intent's file name.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // The static field is copied into a local so the save works on one playlist even
                // if another thread replaces it meanwhile.
                final Playlist currentPlaylist = Radio249864_PlaylistManager.currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // This action is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a load
     * or expansion is still running instead of waiting behind it. The cancel intent is still
     * passed on and later ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also leads to onDestroy, which repeats the cancellation
                // checks for anything still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Actions and broadcast names share this prefix, while extras use the shorter EXTRAS_BASE;
     * receivers must match the full strings built here.
     */
    public static final String ACTIONS_BASE =
        "com.syrania.operamusicradio.Radio249864.PlaylistManager.";

    public static final String EXTRAS_BASE =
        "com.syrania.operamusicradio.PlaylistManager.";

    public static final String ACTION_LOAD = ACTIONS_BASE + "action.LOAD";
    public static final String ACTION_SAVE = ACTIONS_BASE + "action.SAVE";
    public static final String ACTION_EXPAND = ACTIONS_BASE + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTIONS_BASE + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTIONS_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONS_BASE + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTIONS_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTIONS_BASE + "broadcast.ERROR";

    public static final String EXTRA_STATUS = EXTRAS_BASE + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRAS_BASE + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRAS_BASE + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRAS_BASE + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_BASE + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_BASE + "extra.TRACK_TYPES_RES_ID";

    /**
     * Read as a long; zero or a negative value turns off the age check in loadPlaylist, and when
     * the extra is absent onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_BASE + "extra.MAX_AGE_MILLISECS";

    /**
     * Name of the private preferences file shared by setStatus and readStatus; PREFS_STATUS is the
     * key that holds the enum name.
     */
    public static final String PREFS_PLAYLIST_MANAGER = "com.syrania.operamusicradio.Radio249864.PlaylistManager";
    public static final String PREFS_STATUS = "STATUS";

    public static final String EXTRA_PLAYLIST_ID = EXTRAS_BASE + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_BASE + "extra.SAVE_AFTER_EXPANDING";
}
