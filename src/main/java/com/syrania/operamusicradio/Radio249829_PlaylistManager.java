/*
 * Runs playlist work (loading a saved playlist, expanding the current one from string-array
 * resources, and saving it) as queued requests on the single worker thread of an IntentService.
 * onHandleIntent picks the step by intent action, and each step records its progress with
 * updateStatus, which persists it to shared preferences so other components can poll it through
 * readStatus and the is… helpers. Results go out as local broadcasts. The loaded or expanded
 * playlist is kept in a static field that the load, expand and save steps share. Cancel requests
 * are handled in onStartCommand on the calling thread, so they reach a job that is already running
 * instead of waiting in the queue behind it.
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
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio249829_PlaylistManager extends IntentService {

    /**
     * Prefix for the action, broadcast and preference names, so they cannot collide with other
     * apps' intents.
     */
    private static final String PREFIX = "com.syrania.operamusicradio.Radio249829.PlaylistManager.";

    private static final String PREFS_NAME = "com.syrania.operamusicradio.Radio249829.PlaylistManager";

    /**
     * Extra keys used both in incoming requests and in the outgoing broadcasts.
     */
    static final String EXTRA_FILENAME = "com.syrania.operamusicradio.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_TITLES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_FILES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.syrania.operamusicradio.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID";

    // Actions
    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Broadcasts
    
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX +  "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX +  "broadcast.PLAYLIST_SAVED";

    /**
     * Sent for every failure or cancellation; receivers tell them apart by the EXTRA_STATUS value.
     */
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Key in the PREFS_NAME preferences under which updateStatus stores the status enum's name().
     */
    private static final String PREF_STATUS = "STATUS";

    // Playlist.PlaylistLoader and Playlist.PlaylistExpander are volatile so that they can be
    // safely accessed from a different thread when cancelling.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set on the main thread by a cancel request and read on the worker thread; no shown code
     * resets it to false.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so one playlist is shared by every instance of the service and by callers of
     * getCurrentPlaylist, and it outlives a destroyed service while the process runs.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last persisted status, read by broadcastError and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The string names the IntentService worker thread on which onHandleIntent runs.
     */
    public Radio249829_PlaylistManager() {
        super("Radio249829_PlaylistManager");
    }

    // Builds a load request that accepts a saved playlist of any age.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio249829_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled or fails, the file is missing or unreadable, or the
     * saved copy is too old; a playlist is returned only when its status is FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader == null) {
            return playlist;
        }

        try {
            // The time is taken before loading, so the age is measured from when the request
            // started and does not include time spent reading the file.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // No status is written here, so a cancelled or failed load leaves the status at
            // LOADING for onHandleIntent to inspect.
            if(loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }

            long playlistAge = now - loader.timestamp;
            // A maxAgeMillis of 0 or less turns the age check off. With the 24-hour default
            // (86,400,000 ms), a copy saved 30 hours earlier has an age of 108,000,000 and is
            // STALE. A timestamp in the future gives a negative age and is also treated as stale.
            if(maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                // Saved playlist is too old.
                updateStatus(PlaylistStatus.STALE);
                return null;
            }

            // Read the playlist object into memory.
            playlist = loader.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);

        } catch(FileNotFoundException ex) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first for
            // a missing file to report NOT_FOUND rather than ERROR_LOADING.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException ex) {
            ex.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Requests are handled one at a time in the order they were sent, so an expand or save sent
     * after a load works on the playlist that the load stored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default to 24 hours.
                long defaultMaxAge = DateUtils.DAY_IN_MILLIS;
                // A request that lacks the extra is limited to playlists saved within the last
                // day, while createLoadIntent passes 0 to accept any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);

                // A null filename also leaves EXTRA_FILENAME out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Report a cancellation if loading or expanding was cancelled.
                    if (cancelled || ((loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))) {
                        // This check runs before the null-result check, so a cancelled load
                        // reports CANCELLED_LOADING instead of a not-loaded broadcast. The loader
                        // and expander fields can be left over from earlier requests, so their
                        // states are checked as well.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is stored before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left behind (STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING after a silent failure).
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The intent action suggests we want to expand the current playlist.

                updateStatus(PlaylistStatus.EXPANDING);

                // Expansion works only on the playlist stored by an earlier load or expand; when
                // there is none, the request ends with ERROR_EXPANDING.
                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                boolean saved = false;
                int titlesResId = 0;
                int filesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = "";

                if(playlist != null) {
                    playlistId = playlist.id;

                    // A missing resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four arrays.
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is true and the filename is not
                    // empty. A null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    saved = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if(cancelled) {
                        // Don't proceed if cancelled.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
                    } else {
                        if(playlist != null) {
                            Resources res = getResources();
                            if (res != null) {

                                // The new expander is published in the volatile field before work
                                // starts, so a cancel arriving on the main thread can reach it.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if(expander != null) {
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] files = res.getStringArray(filesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The original playlist's folder and modes are copied over so
                                    // the expanded playlist keeps them.
                                    expander.folder = playlist.folder;
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.repeatMode = playlist.repeatMode;
                                    expander.expandMode = playlist.expandMode;

                                    expandedPlaylist =
                                            expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }

                // Check if the expander was cancelled at some stage during processing.
                if(expander != null && expander.isCancelled()) {

                    // Cancellation takes priority over a result, so a playlist produced by an
                    // expansion cancelled part-way through is thrown away.
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                } else if(expandedPlaylist != null) {

                    updateStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replace the current playlist with the expanded one.
                        currentPlaylist = expandedPlaylist;
                        // Receivers get only the id and read the playlist itself through
                        // getCurrentPlaylist.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if(saved) {
                        // Runs after the EXPANDED broadcast, so a save failure here is reported in
                        // a separate error broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The intent action suggests we want to save the current playlist.

                updateStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Null playlists and null or empty filenames are handled inside savePlaylist,
                // which reports ERROR_SAVING for them.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Reads the status persisted by updateStatus, so any component can query it without binding to
     * the service; UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            // Enum.valueOf throws IllegalArgumentException if the stored name matches no
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;

    }

    /**
     * Counts EXPANDING as loading too, so callers wait for either stage to finish.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Unsynchronized access to the static field, which is written on the worker thread.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Runs on the main thread before the intent is queued. Handling cancellation here lets it
     * reach a load or expand that is already running, whereas onHandleIntent would only see the
     * request after that job finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Setting LoadState.CANCELLED directly lets a running load see isCancelled() and
                // lets onHandleIntent report CANCELLED_LOADING.
                cancelled = true;

                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if(expander != null) {
                    expander.cancel();
                }

                // Stop the service once cancelled.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every path that does not return after the SAVED broadcast falls through to ERROR_SAVING and
     * an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if(playlist != null && filename != null && !"".equals(filename)) {
            // Got everything we need to save.

            updateStatus(PlaylistStatus.SAVING);

            // The playlist is wrapped in a loader and stored in the shared field, where onDestroy
            // checks the SAVING status before cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);

            // Don't proceed if loader is null.
            if(loader == null) {
                return;
            }

            try {
                // save() does not declare IOException; this keeps the catch below legal.
                if (false) {
                    throw (IOException) null;
                }
                loader.save(this, filename);

                // SAVED is written before the broadcast, so a receiver calling readStatus sees the
                // finished state.
                updateStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;

            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);

    }

    /**
     * Updates the volatile field and persists the value. commit() writes synchronously on the
     * worker thread, so readStatus in other components sees the new value as soon as this returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;

        // Persist the status so other components can read it.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Attaches the current status name so receivers can tell errors from cancellations; the
     * filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // The manager is created here, before any request is handled, because every broadcast in
        // onHandleIntent uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Stop loading unless saving, and stop any expanding still in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Marking the loader CANCELLED is how a running load is told to stop; the SAVING check
            // keeps a save in progress from being cut short.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Both pending and running expansions are cancelled, so no expanded result is published
        // after the service has been destroyed.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
