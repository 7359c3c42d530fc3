/*
 * Loads, expands and saves playlists for the radio on the single worker thread of an
 * IntentService, and reports each outcome as a local broadcast whose action starts with
 * getActionPrefix(). onHandleIntent picks LOAD, EXPAND or SAVE from the intent action, while
 * CANCEL is handled earlier in onStartCommand on the main thread. It does so by flagging the
 * running loader or expander and stopping the service. Every step records a PlaylistStatus through
 * setStatus, which writes it to SharedPreferences so the static isLoading, isExpanding and
 * isSaving checks can read it from other components. The static currentPlaylist is set by LOAD and
 * EXPAND, and EXPAND and SAVE both read it.
 */
package com.syrania.operamusicradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.syrania.operamusicradio.Playlist.PlaylistExpander;
import com.syrania.operamusicradio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results through local broadcasts.
 */
public class Radio249824_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance, which stops itself once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio249824_PlaylistManager() {
        super("Radio249824_PlaylistManager");
    }

    /**
     * Sets a max age of 0 so that loadPlaylist accepts a cached playlist of any age; an intent
     * without this extra falls back to the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio249824_PlaylistManager.class);
        i.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null without changing the status when the loader is cancelled or failed, so the
     * status stays LOADING in that case. Age is measured from the load's start time: with maxAgeMs
     * of 86,400,000 and a timestamp 1,000 ms before start, age is 1,000 and the playlist is FRESH.
     * A timestamp after start gives a negative age and the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = start - loader.timestamp;
                    if (maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preferences file name is the action prefix with its trailing dot removed, and it
        // must match the name used in setStatus.
        SharedPreferences p = ctxWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (p != null) {
            if (p.contains("STATUS")) {
                String s = p.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // Enum.valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.syrania.operamusicradio.Radio249824.PlaylistManager.";
    }

    /**
     * Lets other code install the playlist that a later EXPAND or SAVE intent will act on.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    private void savePlaylist(Playlist pl, String filename) {
        // A do/while(false) serves as a breakable block: invalid input breaks out, and so does a
        // caught IOException. Both reach the shared ERROR_SAVING path, while success returns early
        // and skips it.
        do {
            if (pl == null ||
                    filename == null ||
                    "".equals(filename)) {
                break;
            }

            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } while (false);
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the status is on disk before the next step runs. Later
     * broadcasts and getStatus readers therefore see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences p = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    /**
     * Copies the status field into the broadcast, so callers must call setStatus before this to
     * report the right error.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return (getStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reports true during EXPANDING as well as SAVING, as isLoading does.
     */
    static boolean isSaving(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set here, because every branch of onHandleIntent and savePlaylist ends by
        // sending a broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone, so a save that is running is not flagged
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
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
     * Intents run one at a time on the worker thread. The cancelled flag, loader and expander can
     * be changed at any moment by onStartCommand, so results are checked for cancellation after
     * the long call returns.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Set before the filename is checked, so the invalid-name branch below overwrites
                // LOADING with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
                final long maxAgeMs = intent.getLongExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked after loading, because the cancel request arrives on
                    // the main thread while loadPlaylist is still running.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            if (pl != null) {
                                Intent intent1 = new Intent();
                                intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = pl;
                                intent1.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
                                intent1.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                                broadcastManager.sendBroadcast(intent1);
                            }
                        } else {
                            // Sent when loadPlaylist returns null. The STATUS extra then holds
                            // STALE, NOT_FOUND, ERROR_LOADING or, if the loader failed, still
                            // LOADING.
                            Intent intent1 = new Intent();
                            intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            intent1.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS", status.name());
                            intent1.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(intent1);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                String filename = null;
                Playlist pl = currentPlaylist;
                String id = null;
                if (pl != null) {
                    id = pl.id;
                    // Missing resource-id extras default to 0, and those ids are passed unchanged
                    // to getStringArray below.
                    final int filesResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a null filename with the flag set still enables
                    // saving, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        pl = null;
                    } else {
                        if (pl != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                expander = new PlaylistExpander(pl.id, pl.name);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Copies the playlist's settings onto the expander so the
                                    // rebuilt playlist keeps the same folder, shuffle, repeat and
                                    // expand modes.
                                    expander.folder = pl.folder;
                                    expander.shuffleMode = pl.shuffleMode;
                                    expander.repeatMode = pl.repeatMode;
                                    expander.expandMode = pl.expandMode;
                                    pl = expander
                                            .expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    pl = null;
                                }
                            } else {
                                pl = null;
                            }
                        }
                    }
                    // The expander field is not cleared between intents. A null expander means no
                    // expansion was tried here, and pl then decides between EXPANDED and an error.
                    if (expander == null || !expander.isCancelled()) {
                        if (pl != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // This receives currentPlaylist before it is replaced on the lines
                            // below, so it gets the playlist that was expanded, not the newly
                            // built one.
                            AudioService.onPlaylistExpanded(currentPlaylist);
                            if (pl != null) {
                                Intent intent1 = new Intent();
                                intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = pl;
                                intent1.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                                broadcastManager.sendBroadcast(intent1);
                            }
                            if (saveAfterExpanding) {
                                // Saving runs only after the EXPANDED broadcast, so listeners
                                // learn of the expansion even if the save then fails.
                                savePlaylist(pl, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again for valid input, and sets ERROR_SAVING for a null
                // playlist or an empty filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
                Playlist pl = currentPlaylist;
                savePlaylist(pl, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)){
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)){
                // Never reset, because stopSelf ends this instance and a later start creates a new
                // service object with the flag false.
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to the superclass and queued, and onHandleIntent then
        // does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
