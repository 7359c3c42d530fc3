/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Progress is kept in the volatile status field
 * and also as a STATUS string in private shared preferences, which the static query methods read
 * so other components can check progress without a service instance. The static currentPlaylist
 * passes data between steps: a successful load sets it, expand builds a new playlist from it plus
 * four string-array resources, and save writes it to a file. A CANCEL intent is handled in
 * onStartCommand on the main thread, so it can flag the running loader or expander while the
 * worker is busy.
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

public class Radio249859_PlaylistManager
        extends IntentService
{
    /**
     * Set in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives any one service instance and is shared with callers of the static
     * getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * Error broadcasts read this field, so their STATUS extra names the state that led to the
     * error; volatile because onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Held in fields so CANCEL and onDestroy can reach work in progress; savePlaylist also
     * replaces this with a loader wrapping the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    // Handles messages from another thread. All requests are queued and executed one-at-a-time, in order.

    public Radio249859_PlaylistManager()
    {
        super("Radio249859_PlaylistManager");
    }


    // Static method to create a load request

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.syrania.operamusicradio.Radio249859.PlaylistManager.action.LOAD", null, context, Radio249859_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
        // Zero turns off the age check in loadPlaylist, which applies only when maxAgeMillis is
        // above zero; a LOAD intent without this extra gets one day (86400000 ms) instead.
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // No maximum age
        return intent;
    }


    /**
     * Callers append "action.LOAD" or "broadcast.ERROR" and so on to this prefix to get the full
     * action strings used below.
     */
    public static String getActionPrefix()
    {
        return "com.syrania.operamusicradio.Radio249859.PlaylistManager.";
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Handled on arrival rather than in onHandleIntent because queued intents wait behind
            // the running one; flagging here lets work already in progress see the cancellation.
            if ("com.syrania.operamusicradio.Radio249859.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                // Stopping the service leads to onDestroy, which also cancels a running loader
                // unless a save is in progress.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, but onHandleIntent matches none of
        // its actions and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.syrania.operamusicradio.Radio249859.PlaylistManager.action.LOAD".equals(action))
            {
                onActionLoad(intent);
            }
            else if ("com.syrania.operamusicradio.Radio249859.PlaylistManager.action.EXPAND".equals(action))
            {
                onActionExpand(intent);
            }
            else if ("com.syrania.operamusicradio.Radio249859.PlaylistManager.action.SAVE".equals(action))
            {
                onActionSave(intent);
            }
        }
    }


    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * Reads the persisted value rather than a live field, so it works from any context in the app
     * process.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.syrania.operamusicradio.Radio249859.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            // The stored string must be a PlaylistStatus constant name, since valueOf throws for
            // any other value.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Lets other code install a playlist that a later EXPAND or SAVE request will use without
     * loading one first.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * Loads a playlist
     * @param intent	the intent that spawned the request to load a playlist
     **/
    private void onActionLoad(Intent intent)
    {
        // Written first so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        // A null or empty name gives ERROR_LOADING; with null the error broadcast carries no
        // FILENAME extra.
        if (filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Checked after loadPlaylist returns because a cancel may arrive while it runs; any of the
        // three flags counts.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
        {
            // Cancelled
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        }
        // loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING here, or left LOADING
        // when the loader reported failure without throwing; the broadcast carries that status.
        if (playlist == null)
        {
            // Error loading playlist
            Intent newIntent = new Intent();
            newIntent.setAction("com.syrania.operamusicradio.Radio249859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS", status.name());
            newIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(newIntent);
            return;
        }

        // Broadcast that the playlist has been successfully loaded
        if (playlist != null)
        {
            Intent newIntent = new Intent();
            newIntent.setAction("com.syrania.operamusicradio.Radio249859.PlaylistManager.broadcast.PLAYLIST_LOADED");
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before sending so receivers can call getCurrentPlaylist when they get the
            // broadcast.
            currentPlaylist = playlist;
            newIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
            newIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(newIntent);
        }
    }


    private void onActionExpand(Intent intent)
    {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist basePlaylist = Radio249859_PlaylistManager.currentPlaylist;
        if (basePlaylist == null)
        {
            // Nothing to expand
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        // Kept for the error broadcasts sent after expansion.
        String playlistId = basePlaylist.id;

        // All four resource ids must be supplied: the default 0 names no resource, and
        // getStringArray throws for it.
        int filesResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        String filename = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
        // An empty filename turns off the save; a null one passes this check, and savePlaylist
        // then rejects it with ERROR_SAVING.
        boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        Playlist newPlaylist = null;

        if (cancelled)
        {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
        }
        else
        {
            if (basePlaylist != null)
            {
                Resources resources = this.getResources();
                if (resources != null)
                {
                    expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                    if (expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Copies the base playlist's folder and modes so the expanded playlist
                        // plays the same way.
                        expander.folder = basePlaylist.folder;
                        expander.shuffleMode = basePlaylist.shuffleMode;
                        expander.repeatMode = basePlaylist.repeatMode;
                        expander.expandMode = basePlaylist.expandMode;
                        // The four arrays are passed to the expander together, and build produces
                        // the new playlist.
                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
        }
        // Catches a cancel sent by CANCEL or onDestroy during expand.
        if (expander != null && expander.isCancelled())
        {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }
        if (newPlaylist != null)
        {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the base playlist before currentPlaylist is replaced below.
            AudioService.onPlaylistExpanded(basePlaylist);
            if (newPlaylist != null)
            {
                Intent newIntent = new Intent();
                newIntent.setAction("com.syrania.operamusicradio.Radio249859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = newPlaylist;
                newIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                broadcaster.sendBroadcast(newIntent);
            }
            if (saveAfterExpanding)
            {
                // savePlaylist moves the status from EXPANDED to SAVING, then to SAVED or
                // ERROR_SAVING.
                savePlaylist(newPlaylist, filename);
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }


    private void onActionSave(Intent intent)
    {
        setStatus(PlaylistStatus.SAVING);
        // A missing or empty filename, or no current playlist, ends in ERROR_SAVING.
        savePlaylist(Radio249859_PlaylistManager.currentPlaylist, intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME"));
    }


    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before loading, so the age is measured from when the load began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                {
                    playlist = null;
                }
                else
                {
                    long age = now - loader.timestamp;
                    // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
                    // 90000000 exceeds the limit, so the status is STALE and null is returned; a
                    // timestamp in the future gives a negative age and is stale too.
                    if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called before onActionLoad checks for cancellation, so AudioService can
                        // see a playlist whose load is then reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before IOException, which it extends; a missing file is
                // reported as NOT_FOUND rather than a general error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return playlist;
    }


    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The SAVING status set just above keeps onDestroy from cancelling this loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast that the playlist has been successfully saved
            Intent newIntent = new Intent();
            newIntent.setAction("com.syrania.operamusicradio.Radio249859.PlaylistManager.broadcast.PLAYLIST_SAVED");
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(newIntent);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Just fall through to error broadcast
        }
        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * commit writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.syrania.operamusicradio.Radio249859.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    /**
     * Shared by every failure path; FILENAME and PLAYLIST_ID are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent newIntent = new Intent();
        newIntent.setAction("com.syrania.operamusicradio.Radio249859.PlaylistManager.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            newIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            newIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(newIntent);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must run before any request is handled, since every result is broadcast through this.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            // A running or pending expansion is cancelled, and onActionExpand reports it as
            // CANCELLED_EXPANDING.
            expander.cancel();
        }

        super.onDestroy();
    }
}
