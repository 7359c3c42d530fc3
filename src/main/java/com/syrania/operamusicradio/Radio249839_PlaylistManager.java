/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast. Each step records a status through setStatus in shared
 * preferences, so other components can query it through the static readStatus helpers. The loaded
 * or expanded playlist is kept in a static field that expand and save requests read. Cancel
 * requests skip the queue in onStartCommand and flag the running loader or expander, which the
 * worker checks once its step returns.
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

public class Radio249839_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read from the main thread in onStartCommand and onDestroy,
     * hence volatile; replaced on each load and save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and never cleared for this service instance, so later LOAD and
     * EXPAND intents handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Radio249839_PlaylistManager() {
        super("Radio249839_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a maximum age of zero, which turns off the staleness check in
     * loadPlaylist; a LOAD intent without that extra gets the default of 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context,
                                   String fileName) {
        Intent intent = new Intent(
                "com.syrania.operamusicradio.Radio249839.PlaylistManager.action.LOAD",
                null, context, Radio249839_PlaylistManager.class);

        intent.putExtra(
                "com.syrania.operamusicradio.PlaylistManager.extra.FILENAME",
                fileName);

        intent.putExtra(
                "com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);

        return intent;
    }

    /**
     * Returns the loaded playlist, or null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING; a cancelled or failed loader returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age counts from the start of the request.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if ((loader.isCancelled()) || (loader.hasFailed()))
                    return null;

                // A maximum age of zero or less disables the staleness check.
                long age = now - loader.timestamp;
                // Example: now 10000, loader timestamp 4000, age 6000; with maxAge 5000 the
                // playlist is STALE. A timestamp later than now gives a negative age, which is
                // also STALE.
                if ((maxAgeMillis > 0L) &&
                        ((age < 0L) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                Playlist playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
            // Reached only after an IOException other than FileNotFoundException.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the value setStatus stored under the STATUS key, returning UNKNOWN when nothing was
     * stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        // The preferences file is named after the prefix without its trailing dot.
        SharedPreferences preferences = wrapper.getSharedPreferences(
                getPackagePrefix().substring(0,
                        getPackagePrefix().length() - 1), 0);

        if ((preferences != null) &&
                (preferences.contains("STATUS"))) {
            return PlaylistStatus.valueOf(preferences.getString("STATUS",
                    ret.name()));
        }
        return ret;
    }

    public static String getPackagePrefix() {
        return "com.syrania.operamusicradio.Radio249839.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only with a playlist and a non-empty name; otherwise, or on IOException, the status
     * becomes ERROR_SAVING and an ERROR broadcast carries the name, which may be null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader now wraps the playlist being saved, and onDestroy leaves it unflagged
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so a readStatus call right after sees the new value; the field
     * and the stored value are always updated together.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(getPackagePrefix().substring(0,
                getPackagePrefix().length() - 1), 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the failure status first; a
     * null name or id is left out of the extras.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus currentStatus = readStatus(wrapper);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus currentStatus = readStatus(wrapper);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is flagged cancelled unless a save is in progress; a pending
        // or running expander is cancelled in the same way.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                ((loader.isPending()) || (loader.isRunning())))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive one at a time on the IntentService worker thread, so a LOAD, EXPAND or
        // SAVE runs to its end before the next starts; a CANCEL that gets here matches no branch
        // and does nothing.
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.syrania.operamusicradio.Radio249839.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((fileName != null) && (!"".equals(fileName))) {
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation is checked first, so it overrides whatever status loadPlaylist set.
                if ((cancelled) || ((loader != null) && (loader.isCancelled())) ||
                        ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // The STATUS extra tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or
                    // still LOADING when the loader reported failure.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        } else if ("com.syrania.operamusicradio.Radio249839.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // Resource ids come from the intent, defaulting to 0 when an extra is absent.
                int filesResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
                // Only an empty name is excluded here; a null name with the flag set reaches
                // savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {
                    Resources resources = getResources();
                    if ((playlist != null) && (resources != null)) {
                        // The expander copies the current playlist's id, name, folder and modes,
                        // then builds a new playlist from the four string arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.folder = playlist.folder;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.expandMode = playlist.expandMode;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrived during expansion returns before any EXPANDED status or
                // broadcast.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Order: EXPANDED status, AudioService notice, PLAYLIST_EXPANDED broadcast with
                // the new playlist stored as current, then the optional save, which moves the
                // status on to SAVING and then SAVED or ERROR_SAVING.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.syrania.operamusicradio.Radio249839.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // The current playlist may be null, in which case savePlaylist reports ERROR_SAVING.
            Playlist playlistToSave = currentPlaylist;
            String fileName = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
            savePlaylist(playlistToSave, fileName);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent would only see it after
        // the running request finished; the flags set here are what the worker checks.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.syrania.operamusicradio.Radio249839.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        // The intent, CANCEL included, is still passed on, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
