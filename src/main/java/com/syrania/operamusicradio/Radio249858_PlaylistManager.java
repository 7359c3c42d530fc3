/*
 * Runs playlist load, expand, save and cancel requests on the service's worker thread and reports
 * each outcome as a local broadcast. A load reads a named file through a PlaylistLoader, rejects
 * it when it is older than a maximum age, and stores the result as the static current playlist. An
 * expand turns that current playlist, treated as a stub, into a full playlist from four
 * string-array resources and can save it afterwards; a save writes the current playlist to a file.
 * Status changes go to both a volatile field and shared preferences, so the static helpers can
 * report progress without a service instance.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio249858_PlaylistManager extends IntentService
{
    // -------------------------------------------------------------------------

    private static final String ACTION_LOAD =
        "com.syrania.operamusicradio.Radio249858.PlaylistManager.action.LOAD";
    /**
     * Only ACTION_LOAD has a factory method in this class; ACTION_EXPAND, ACTION_SAVE and
     * ACTION_CANCEL are matched by action string in onHandleIntent and onStartCommand.
     */
    private static final String ACTION_EXPAND =
            "com.syrania.operamusicradio.Radio249858.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.syrania.operamusicradio.Radio249858.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.syrania.operamusicradio.Radio249858.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
        "com.syrania.operamusicradio.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string; a missing (null) filename still passes
     * that test, and savePlaylist then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries a PlaylistStatus name in error and not-loaded broadcasts, so one error action can
     * report failures and cancellations alike.
     */
    private static final String EXTRA_STATUS =
        "com.syrania.operamusicradio.PlaylistManager.extra.STATUS";

    /**
     * Sent by broadcastError for every failure and cancellation; receivers tell them apart by the
     * EXTRA_STATUS value.
     */
    private static final String BROADCAST_ERROR =
        "com.syrania.operamusicradio.Radio249858.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_LOADED =
        "com.syrania.operamusicradio.Radio249858.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED =
        "com.syrania.operamusicradio.Radio249858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED =
        "com.syrania.operamusicradio.Radio249858.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED =
            "com.syrania.operamusicradio.Radio249858.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Private preferences file that holds only the last status under PREF_STATUS, which lets
     * getStatus answer from any component.
     */
    private static final String PREFS =
        "com.syrania.operamusicradio.Radio249858.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // -------------------------------------------------------------------------

    private static Playlist currentPlaylist;

    // -------------------------------------------------------------------------

    private volatile boolean cancelled;
    /**
     * Assigned on the worker thread but read and cancelled from the main thread in onStartCommand
     * and onDestroy, hence volatile; savePlaylist reuses this field for saves.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the value last written to preferences by setStatus; broadcastError and the
     * not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    // -------------------------------------------------------------------------

    /**
     * Creates an intent that starts this service to load an existing playlist.
     *
     * @see IntentService
     */
    static Intent createLoadIntent
    (
        Context context,
        String filename
    )
    {
        // An explicit intent naming this class, so the request reaches this service's queue.
        Intent intent = new Intent
        (
            ACTION_LOAD,
            null,
            context,
            Radio249858_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check, so a load started through this intent accepts a file of any
        // age instead of the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * The broadcast actions start with this prefix followed by "broadcast.", for example
     * BROADCAST_LOADED is the prefix plus "broadcast.PLAYLIST_LOADED"; the extra keys do not start
     * with it.
     */
    public static String getPrefix()
    {
        return "com.syrania.operamusicradio.Radio249858.PlaylistManager.";
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            String name = prefs.getString
            (
                PREF_STATUS,
                PlaylistStatus.UNKNOWN.name()
            );
            // valueOf throws IllegalArgumentException for a name that is not a constant; setStatus
            // only stores constant names.
            result = PlaylistStatus.valueOf(name);
        }

        return result;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving, so an expand reports as
        // both.
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * ACTION_EXPAND expands whatever playlist was last stored here, whether by a load, an expand
     * or a direct call to setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // -------------------------------------------------------------------------

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    // -------------------------------------------------------------------------
    // Constructors:
    // -------------------------------------------------------------------------

    public Radio249858_PlaylistManager()
    {
        // Names the worker thread on which onHandleIntent runs.
        super("Radio249858_PlaylistManager");
    }

    // -------------------------------------------------------------------------
    // Public Methods:
    // -------------------------------------------------------------------------

    @Override
    public void onCreate()
    {
        // Every broadcast in this class goes through localBroadcastManager, so it must be set here
        // before any request is handled.
        super.onCreate();

        // Acquire references to local services:
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs once the queue is empty or after stopSelf from a cancel; the loader is left alone while
     * SAVING because the same field holds the saver.
     */
    @Override
    public void onDestroy()
    {
        // Cancel any work that is still in progress (a save is left to
        // finish):
        if
        (
            status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isPending() || loader.isRunning())
        )
        {
            // Marks the loader cancelled by setting its state directly; the load path checks
            // isCancelled afterwards.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if
        (
            expander != null
            && (expander.isPending() || expander.isRunning())
        )
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this callback from the request queue in the
     * service's handler thread. The intent parameter is the request that is
     * being processed. The IntentService calls stopSelf() after responding to
     * the last request in the queue, so you cannot shut down the service with
     * this callback, and your implementation should process the queue of
     * requests as quickly as possible.
     *
     * @param intent The value passed to {@link
     * android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0, so the one-day default applies only to
                // intents built without that extra.
                long maxAgeMillisecs = intent.getLongExtra
                (
                    EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS
                );

                // A null or empty filename ends the request with ERROR_LOADING and no load
                // attempt.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Returns null on any failure and leaves the reason in status.
                Playlist playlist =
                    loadPlaylist(filename, maxAgeMillisecs);

                // Broadcast.
                if
                (
                    cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())
                )
                {
                    // Cancellation wins even when a playlist came back, so it is not stored as
                    // current, although loadPlaylist has already passed it to
                    // AudioService.onPlaylistLoaded.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    // Create an intent for the notification:
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_LOADED);
                    broadcastIntent.addCategory
                    (
                        Intent.CATEGORY_DEFAULT
                    );
                    // Stored before broadcasting so receivers that call getCurrentPlaylist see the
                    // new playlist.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra
                    (
                        EXTRA_FILENAME,
                        filename
                    );
                    broadcastIntent.putExtra
                    (
                        EXTRA_PLAYLIST_ID,
                        playlist.id
                    );

                    // Broadcast the intent:
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                {
                    // Create an intent for the notification:
                    Intent broadcastIntent = new Intent();
                    // Covers STALE, NOT_FOUND and ERROR_LOADING, and a loader that reported
                    // failure, in which case the status sent is still LOADING.
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory
                    (
                        Intent.CATEGORY_DEFAULT
                    );
                    broadcastIntent.putExtra
                    (
                        EXTRA_STATUS,
                        status.name()
                    );
                    broadcastIntent.putExtra
                    (
                        EXTRA_FILENAME,
                        filename
                    );

                    // Broadcast the intent:
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Get the stub to expand:
                Playlist stub = getCurrentPlaylist();
                // Without a current playlist there is nothing to expand, so the error carries
                // neither filename nor playlist id.
                if (stub == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept for the error broadcasts further down.
                String playlistId = stub.id;

                // Get the parameters for expanding the stub:
                int filesResId = intent.getIntExtra
                (
                    EXTRA_FILES_RES_ID,
                    0
                );
                int titlesResId = intent.getIntExtra
                (
                    EXTRA_TITLES_RES_ID,
                    0
                );
                int descriptionsResId = intent.getIntExtra
                (
                    EXTRA_DESCRIPTIONS_RES_ID,
                    0
                );
                int trackTypesResId = intent.getIntExtra
                (
                    EXTRA_TRACK_TYPES_RES_ID,
                    0
                );
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the extra is true and the filename is not the empty
                // string.
                boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra
                    (
                        EXTRA_SAVE_AFTER_EXPANDING,
                        false
                    );

                // Expand the stub:
                if (cancelled)
                {
                    // A cancel that arrived before expanding started skips the work entirely.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, stub.id);
                }
                else if (stub != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Replacing the field lets onStartCommand and onDestroy cancel this
                        // expander while it runs.
                        expander = new Playlist.PlaylistExpander
                        (
                            stub.id,
                            stub.name
                        );
                        if (expander != null)
                        {
                            // All four resource IDs must be supplied: getStringArray throws
                            // Resources.NotFoundException for an ID that does not exist, such as
                            // the default 0.
                            String[] files =
                                resources.getStringArray(filesResId);
                            String[] titles =
                                resources.getStringArray(titlesResId);
                            String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                resources.getStringArray(trackTypesResId);

                            Playlist.PlaylistExpander stubExpander = expander;
                            // Copies folder, shuffle, repeat and expand modes from the stub so the
                            // built playlist keeps them.
                            stubExpander.folder =
                                stub.folder;
                            stubExpander.shuffleMode = stub.shuffleMode;
                            stubExpander.repeatMode = stub.repeatMode;
                            stubExpander.expandMode = stub.expandMode;
                            // expand fills the expander from the four arrays and build returns the
                            // finished playlist.
                            playlist = stubExpander
                                .expand
                                (
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes
                                )
                                .build();
                        }
                    }
                }
                
                // Handle cancellation that occurred while expanding the stub:
                if (expander != null && expander.isCancelled())
                {
                    // A cancel during expansion discards the result even if a playlist was built.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is handed the stub, not the expanded playlist.
                    AudioService.onPlaylistExpanded(stub);

                    // Broadcast:
                    if (playlist != null)
                    {
                        // Create an intent for the notification:
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction
                        (
                            BROADCAST_EXPANDED
                        );
                        broadcastIntent.addCategory
                        (
                            Intent.CATEGORY_DEFAULT
                        );
                        // Becomes current before broadcasting, so receivers and a following save
                        // see the expanded playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra
                        (
                            EXTRA_PLAYLIST_ID,
                            playlist.id
                        );

                        // Broadcast the intent:
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Save the new playlist:
                    if (saveAfterExpanding)
                    {
                        // Runs after the PLAYLIST_EXPANDED broadcast, moving the status through
                        // SAVING to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    // Reached when no playlist was built, for example when getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves the current playlist; savePlaylist reports ERROR_SAVING if it is null or
                // the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
     * work already running on the worker thread.
     */
    @Override
    public int onStartCommand
    (
        Intent intent,
        int flags,
        int startId
    )
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Never cleared in this class, so the instance rejects every later load and expand
                // until it is destroyed and recreated.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }

                // Stops the service, which leads to onDestroy cancelling again.
                stopSelf();
            }
        }

        // The cancel intent is still queued here; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist
    (
        Playlist playlist,
        String filename
    )
    {
        if
        (
            playlist == null
            || filename == null
            || "".equals(filename)
        )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Save the playlist:
        setStatus(PlaylistStatus.SAVING);
        // Kept in the loader field so cancels can reach it, though onDestroy leaves it alone while
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        try
        {
            if (loader != null)
            {
                // Throws IOException on failure; the status is set to SAVED and the broadcast sent
                // only after it returns.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Create an intent for the notification:
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_SAVED);
                broadcastIntent.addCategory
                (
                    Intent.CATEGORY_DEFAULT
                );
                broadcastIntent.putExtra
                (
                    EXTRA_FILENAME,
                    filename
                );

                // Broadcast the intent:
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        catch (IOException exception)
        {
            // Any IOException from saving ends in ERROR_SAVING and an error broadcast with the
            // filename.
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // -------------------------------------------------------------------------
    // Private Methods:
    // -------------------------------------------------------------------------

    private Playlist loadPlaylist
    (
        String filename,
        long maxAgeMillisecs
    )
    {
        Playlist result = null;

        // A new loader for each load, so cancel flags from an earlier save or load do not carry
        // over.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Load the playlist:
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // Returns null with the status still LOADING, which the caller reports as not
                    // loaded.
                    return result;
                }
                // Age is the time taken just before the load, minus the loader's timestamp; with
                // maxAge 86,400,000 ms (one day) and a file saved two days earlier, age is
                // 172,800,000 and the playlist is STALE.
                long ageMillisecs = timestamp - loader.timestamp;

                // Reject if stale:
                if
                (
                    maxAgeMillisecs > 0
                    && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)
                )
                {
                    // A negative age, meaning a timestamp later than now, is also treated as
                    // stale.
                    setStatus(PlaylistStatus.STALE);
                    result = null;
                }
                else
                {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent checks for
                    // cancellation or broadcasts.
                    AudioService.onPlaylistLoaded(result);
                }
            }
            catch (FileNotFoundException exception)
            {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Updates the field first, then persists the name so getStatus in other components sees it.
     */
    private void setStatus(PlaylistStatus theStatus)
    {
        status = theStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor =
            prefs != null ? prefs.edit() : null;
        if (editor != null)
        {
            editor.putString
            (
                PREF_STATUS,
                theStatus.name()
            );

            // commit writes synchronously, so the stored status is up to date by the time the next
            // step broadcasts.
            editor.commit();
        }
    }

    /**
     * The status name is always included; filename and playlist id only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Create an intent for the notification:
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast the intent:
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    // -------------------------------------------------------------------------

}
