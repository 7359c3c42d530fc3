/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. LOAD reads a file through
 * Playlist.PlaylistLoader and, if it is recent enough, publishes it in the static sharedPlaylist.
 * EXPAND builds a fuller playlist from that shared one plus four string-array resources and may
 * then save it, and SAVE writes the shared playlist to a file. Each step records its
 * PlaylistStatus both in a field and in private SharedPreferences, so static helpers can query
 * progress from other components.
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

public class Radio249842_PlaylistManager extends IntentService {

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
     * loader, expander and status are shared between the two threads the same way.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    /**
     * Hand-off between actions: LOAD and EXPAND store their result here, and EXPAND and SAVE take
     * their input from here rather than from intent extras, so one of them, or setSharedPlaylist,
     * must have run first.
     */
    private static Playlist sharedPlaylist;

    /**
     * Common start of every action and broadcast name this class matches or sends; the extra keys
     * use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.syrania.operamusicradio.Radio249842.PlaylistManager.";
    }

    public Radio249842_PlaylistManager() {
        super("Radio249842_PlaylistManager");
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist aPlaylist) {
        sharedPlaylist = aPlaylist;
    }

    /**
     * Puts a maximum age of 0, which loadPlaylist treats as no age limit, so the 86400000 ms
     * default in onHandleIntent does not apply to intents built here.
     */
    static Intent createLoadIntent(Context args, String filename) {
        Intent intent = new Intent("com.syrania.operamusicradio.Radio249842.PlaylistManager.action.LOAD", null, args,
                Radio249842_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * recent enough; otherwise it returns null and leaves the reason in status as STALE, NOT_FOUND
     * or ERROR_LOADING, or keeps LOADING after a failed or cancelled load.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A limit of 0 or less accepts any timestamp; otherwise the age must lie
                    // between 0 and the limit, e.g. limit 60000 with a timestamp 90000 ms before
                    // now gives STALE, and a timestamp in the future is rejected as well.
                    if (maxPlaylistAge <= 0 || (age >= 0 && age <= maxPlaylistAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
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
     * Reports SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an ERROR broadcast; a
     * null playlist or a null or empty filename fails at once without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing loader makes a later CANCEL act on this save, while onDestroy leaves it alone
        // as long as status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                if (false) {
                    throw new IOException();
                }
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.syrania.operamusicradio.Radio249842.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Reads the status last committed by setStatus from any context, giving UNKNOWN when none is
     * stored; setStatus writes name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences("com.syrania.operamusicradio.Radio249842.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each of these helpers re-reads the preferences on every call rather than using the instance
     * field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Commits synchronously, so a readStatus after this returns sees the new value; broadcastError
     * and the NOT_LOADED broadcast carry status, so setStatus must come before them.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        SharedPreferences prefs = getSharedPreferences("com.syrania.operamusicradio.Radio249842.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers of ERROR must allow
     * either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.syrania.operamusicradio.Radio249842.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this instance, and onHandleIntent only runs
        // after onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt a save in progress.
        if (status != PlaylistStatus.SAVING) {
            // Writing the state field directly marks a pending or running load as cancelled.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled even while a save is in progress.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // An empty or missing filename ends as ERROR_LOADING; otherwise exactly one of ERROR
            // with CANCELLED_LOADING, PLAYLIST_LOADED with the playlist id, or PLAYLIST_NOT_LOADED
            // with the status loadPlaylist left is sent.
            if ("com.syrania.operamusicradio.Radio249842.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
                // The default is used only when the extra is absent; createLoadIntent always puts
                // 0.
                final long maxPlaylistAge = intent.getLongExtra(
                        "com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxPlaylistAge);
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Playlist loadedPlaylist = playlist;
                        if (playlist != null) {
                            Intent intentFLoaded = new Intent();
                            intentFLoaded.setAction("com.syrania.operamusicradio.Radio249842.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intentFLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, so receivers calling
                            // getSharedPlaylist see the new playlist.
                            sharedPlaylist = loadedPlaylist;
                            intentFLoaded.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
                            intentFLoaded.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(intentFLoaded);
                        }
                    } else {
                        Intent intentFNotLoaded = new Intent();
                        intentFNotLoaded.setAction("com.syrania.operamusicradio.Radio249842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentFNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentFNotLoaded.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS", status.name());
                        intentFNotLoaded.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(intentFNotLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.syrania.operamusicradio.Radio249842.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Resources resources = null;
                final Playlist inputPlaylist = sharedPlaylist;
                String playlistId = inputPlaylist != null ? inputPlaylist.id : null;
                if (inputPlaylist != null) {
                    // Each of the four ids is passed straight to getStringArray, so callers must
                    // supply ids of real string-array resources.
                    final int filesResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
                    // A missing filename passes this check, since only the empty string is
                    // excluded; savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            "com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                    } else if (inputPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist inherits the folder and the shuffle,
                                // repeat and expand modes of the input.
                                expander.folder = inputPlaylist.folder;
                                expander.shuffleMode = inputPlaylist.shuffleMode;
                                expander.repeatMode = inputPlaylist.repeatMode;
                                expander.expandMode = inputPlaylist.expandMode;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a CANCEL arriving during expansion gives
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(inputPlaylist);
                        final Playlist expandedPlaylist = playlist;
                        if (playlist != null) {
                            Intent intentFExpanded = new Intent();
                            intentFExpanded.setAction("com.syrania.operamusicradio.Radio249842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentFExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the input as the shared one, so a
                            // later SAVE writes the expanded version.
                            sharedPlaylist = expandedPlaylist;
                            intentFExpanded.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(intentFExpanded);
                        }
                        // Saving runs in the same worker pass, after the EXPANDED broadcast has
                        // gone out.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.syrania.operamusicradio.Radio249842.PlaylistManager.action.SAVE".equals(action)) {
                // Writes whatever sharedPlaylist holds when this intent is reached in the queue.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = sharedPlaylist;
                final String filename = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.syrania.operamusicradio.Radio249842.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * CANCEL is caught here on the main thread because onHandleIntent handles intents one by one
     * and would see it only after the current job ends; the flags set here are read by the running
     * job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.syrania.operamusicradio.Radio249842.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels whatever loader or
                // expander is still pending or running.
                stopSelf();
            }
        }
        // The intent, CANCEL included, is still handed to super and queued, where onHandleIntent
        // matches CANCEL with an empty branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
