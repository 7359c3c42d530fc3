/*
 * Loads, expands and saves a shared current playlist in the background, handling one intent at a
 * time on the IntentService worker thread and reporting each outcome through local broadcasts.
 * Each step records a PlaylistStatus both in the volatile field and under the "STATUS" key in
 * private shared preferences, so the static query methods can read progress from any context. LOAD
 * reads a file through a Playlist.PlaylistLoader and stores the result in the static
 * currentPlaylist. EXPAND builds a new playlist from four string-array resources with a
 * Playlist.PlaylistExpander, replaces currentPlaylist and can then save it, while SAVE writes
 * currentPlaylist to a file. CANCEL is acted on in onStartCommand on the main thread, which flags
 * the running loader or expander.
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

public class Radio249850_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives this service instance; it is set by LOAD, EXPAND and
     * setCurrentPlaylist, and is read by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read these fields.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a CANCEL intent, so it stays true for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio249850_PlaylistManager() {
        super("Radio249850_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
     * would get the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context paramContext, String paramString) {
        Intent localIntent = new Intent("com.syrania.operamusicradio.Radio249850.PlaylistManager.action.LOAD", null, paramContext, Radio249850_PlaylistManager.class);
        localIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", paramString);
        localIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }

    /**
     * Returns null on cancel, loader failure, stale data, a missing file or an IO error, setting
     * STALE, NOT_FOUND or ERROR_LOADING for the last three. Cancel and loader failure leave the
     * status as the caller set it.
     */
    private Playlist loadPlaylist(String paramString, long paramLong) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null)
            return null;
        Playlist localPlaylist1 = null;
        try {
            long l1 = System.currentTimeMillis();
            this.loader.load(this, paramString);
            if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
                return null;
            // The age check fails when the saved timestamp lies in the future or is older than the
            // limit; for example, with a limit of 86400000 and an age of 90000000 ms, the result
            // is STALE.
            long l2 = l1 - this.loader.timestamp;
            if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            localPlaylist1 = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the caller stores currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(localPlaylist1);
            return localPlaylist1;
        } catch (FileNotFoundException localFileNotFoundException) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return localPlaylist1;
        } catch (IOException localIOException) {
            localIOException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist1;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. valueOf relies on the stored string
     * being an enum name, which setStatus guarantees by writing name().
     */
    static PlaylistStatus getStatus(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus1 = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.syrania.operamusicradio.Radio249850.PlaylistManager", Context.MODE_PRIVATE);
        if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
            String statusName = localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            localPlaylistStatus1 = PlaylistStatus.valueOf(statusName);
        }
        return localPlaylistStatus1;
    }

    /**
     * Matches the start of the action and broadcast names used here, but not the extra keys, which
     * use a shorter prefix without "Radio249850".
     */
    public static String getPrefix() {
        return "com.syrania.operamusicradio.Radio249850.PlaylistManager.";
    }

    /**
     * Callers can set the playlist that a later EXPAND or SAVE intent will act on.
     */
    static void setCurrentPlaylist(Playlist paramPlaylist) {
        currentPlaylist = paramPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. When either is missing, or when the
     * loader throws an IOException, the code ends at ERROR_SAVING with an error broadcast. On
     * success the status is SAVED and PLAYLIST_SAVED is sent with the filename.
     */
    private void savePlaylist(Playlist paramPlaylist, String paramString) {
        if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString))) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(paramPlaylist);
            if (this.loader == null)
                return;
            try {
                this.loader.save(this, paramString);
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction("com.syrania.operamusicradio.Radio249850.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                localIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", paramString);
                this.broadcastManager.sendBroadcast(localIntent);
                // Returning here skips the error reporting below.
                return;
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(paramString, null);
    }

    /**
     * The field is updated first, then the status is written with the synchronous commit(), so a
     * query made from another thread just after this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus) {
        this.status = paramPlaylistStatus;
        SharedPreferences localSharedPreferences = getSharedPreferences("com.syrania.operamusicradio.Radio249850.PlaylistManager", Context.MODE_PRIVATE);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("STATUS", paramPlaylistStatus.name());
                localEditor.commit();
            }
        }
    }

    /**
     * Callers set the failing status just before this, so the STATUS extra tells receivers which
     * step failed. The filename and id extras are added only when they are non-null.
     */
    private void sendError(String paramString1, String paramString2) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.syrania.operamusicradio.Radio249850.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS", this.status.name());
        if (paramString1 != null)
            localIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", paramString1);
        if (paramString2 != null)
            localIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", paramString2);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three checks read the persisted status rather than the field, so they work without a
     * running service instance.
     */
    static boolean isExpanding(ContextWrapper paramContextWrapper) {
        return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent is handled, so every broadcast below has
        // a manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while saving, because savePlaylist reuses the same
        // loader field for writing.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent paramIntent) {
        if (paramIntent == null)
            return;
        Object localObject1 = paramIntent.getAction();
        Object localObject2;
        if ("com.syrania.operamusicradio.Radio249850.PlaylistManager.action.LOAD".equals(localObject1)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename = paramIntent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
            // Defaults to one day (86400000 ms) when the extra is absent. createLoadIntent sends 0
            // instead, which disables the limit.
            long l1 = paramIntent.getLongExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
                return;
            }
            Playlist localPlaylist3 = loadPlaylist(filename, l1);
            // Checks the cancel flag, the loader, and any expander left over from an earlier
            // EXPAND on this instance.
            if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(filename, null);
                return;
            }
            if (localPlaylist3 != null) {
                if (localPlaylist3 != null) {
                    localObject2 = new Intent();
                    ((Intent) localObject2).setAction("com.syrania.operamusicradio.Radio249850.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    ((Intent) localObject2).addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is replaced only after the cancel check passes, and before
                    // the broadcast, so receivers calling getCurrentPlaylist see the new playlist.
                    currentPlaylist = localPlaylist3;
                    ((Intent) localObject2).putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
                    ((Intent) localObject2).putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
                    this.broadcastManager.sendBroadcast((Intent) localObject2);
                }
            } else {
                // The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or still
                // LOADING when the loader reported failure.
                localObject2 = new Intent();
                ((Intent) localObject2).setAction("com.syrania.operamusicradio.Radio249850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                ((Intent) localObject2).addCategory("android.intent.category.DEFAULT");
                ((Intent) localObject2).putExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS", this.status.name());
                ((Intent) localObject2).putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast((Intent) localObject2);
            }
            return;
        }
        if ("com.syrania.operamusicradio.Radio249850.PlaylistManager.action.EXPAND".equals(localObject1)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist localPlaylist1 = currentPlaylist;
            if (localPlaylist1 == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }
            Playlist localPlaylist2 = null;
            String playlistId = localPlaylist1.id;
            // Each id must name a string-array resource; the extras default to 0 when absent.
            int n1 = paramIntent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", 0);
            int n2 = paramIntent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", 0);
            int n3 = paramIntent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int n4 = paramIntent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveFilename = paramIntent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
            // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(saveFilename)) && (paramIntent.getBooleanExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            if (this.cancelled) {
                // reports the cancellation here and still falls through to the result checks below
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, localPlaylist1.id);
            } else {
                Resources localResources = getResources();
                if (localResources != null) {
                    // Each EXPAND creates a new expander carrying the source playlist's id and
                    // name, and its folder and modes are copied below.
                    this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
                    if (this.expander != null) {
                        String[] arrayOfString1 = localResources.getStringArray(n1);
                        String[] arrayOfString2 = localResources.getStringArray(n2);
                        String[] arrayOfString3 = localResources.getStringArray(n3);
                        String[] arrayOfString4 = localResources.getStringArray(n4);
                        Playlist.PlaylistExpander localExpander = this.expander;
                        localExpander.folder = localPlaylist1.folder;
                        localExpander.shuffleMode = localPlaylist1.shuffleMode;
                        localExpander.repeatMode = localPlaylist1.repeatMode;
                        localExpander.expandMode = localPlaylist1.expandMode;
                        localPlaylist2 = localExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
                    }
                }
            }
            // Catches a CANCEL that arrived from the main thread while expand was running.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistId);
                return;
            }
            if (localPlaylist2 != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expansion; currentPlaylist
                // switches to the expanded one just below.
                AudioService.onPlaylistExpanded(localPlaylist1);
                if (localPlaylist2 != null) {
                    localObject2 = new Intent();
                    ((Intent) localObject2).setAction("com.syrania.operamusicradio.Radio249850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    ((Intent) localObject2).addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = localPlaylist2;
                    ((Intent) localObject2).putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
                    this.broadcastManager.sendBroadcast((Intent) localObject2);
                }
                // Saving runs after the EXPANDED broadcast, so the stored status moves on to
                // SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(localPlaylist2, saveFilename);
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendError(null, playlistId);
            return;
        }
        if ("com.syrania.operamusicradio.Radio249850.PlaylistManager.action.SAVE".equals(localObject1)) {
            // SAVING is stored even if savePlaylist then rejects the arguments and sets
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            localObject2 = paramIntent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, (String) localObject2);
            return;
        }
        if ("com.syrania.operamusicradio.Radio249850.PlaylistManager.action.CANCEL".equals(localObject1));
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        // Runs on the main thread before the intent is queued, so the flags set here reach a
        // loader or expander that is busy on the worker thread. The CANCEL intent is still passed
        // to super after stopSelf.
        if (paramIntent != null) {
            String action = paramIntent.getAction();
            if ("com.syrania.operamusicradio.Radio249850.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}
