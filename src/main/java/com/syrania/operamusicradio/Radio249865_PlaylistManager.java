/*
 * Runs playlist requests one at a time on the IntentService worker thread and reports each outcome
 * as a local broadcast. LOAD reads a named playlist file, rejects it when older than a maximum
 * age, and stores it in the static current playlist. EXPAND builds a new playlist from four
 * string-array resources plus the current playlist's settings, replaces the current playlist with
 * it, and may save it. SAVE writes the current playlist to a file. CANCEL is acted on in
 * onStartCommand, which flags cancellation and cancels the active loader or expander. Progress is
 * kept in a status field that is mirrored into shared preferences, so the static helpers can query
 * it from other components.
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

/*
    Background service that loads, expands and saves playlists.

    Requests are sent as intents whose actions are built from
    getActionPrefix() + "action.<NAME>" (LOAD, EXPAND, SAVE, CANCEL).
    Results are reported as local broadcasts with the category
    Intent.CATEGORY_DEFAULT (see PlaylistBroadcastIntents below).
*/

public class Radio249865_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share this prefix, but the extra keys use a different literal
     * prefix, so the two families of strings never collide.
     */
    public static String getActionPrefix() {
	return "com.syrania.operamusicradio.Radio249865.PlaylistManager.";
    }

    // Broadcast Intents
    public static final class PlaylistBroadcastIntents {
        /**
         * Sent by broadcastError with the status name, and with the filename and playlist id when
         * they are known.
         */
        public static final String ERROR =
		    Radio249865_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
        /**
         * Carries the filename and the id of the loaded playlist.
         */
        public static final String PLAYLIST_LOADED =
            Radio249865_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        /**
         * Carries the status name (for example STALE or NOT_FOUND) so receivers can tell why
         * nothing was loaded.
         */
        public static final String PLAYLIST_NOT_LOADED =
            Radio249865_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        /**
         * Carries only the id of the expanded playlist.
         */
        public static final String PLAYLIST_EXPANDED =
            Radio249865_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        /**
         * Carries the filename the playlist was written to.
         */
        public static final String PLAYLIST_SAVED =
            Radio249865_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    }

    // Intent Action
    public static final class PlaylistIntentActions {
        /**
         * Reads EXTRA_FILENAME and, optionally, EXTRA_MAX_AGE_MILLISECS.
         */
        public static final String LOAD =
            Radio249865_PlaylistManager.getActionPrefix() + "action.LOAD";
        /**
         * Reads the four resource-id extras, plus an optional filename and save flag.
         */
        public static final String EXPAND =
            Radio249865_PlaylistManager.getActionPrefix() + "action.EXPAND";
        public static final String SAVE =
            Radio249865_PlaylistManager.getActionPrefix() + "action.SAVE";
        /**
         * Acted on in onStartCommand, so it takes effect before any queued request finishes.
         */
        public static final String CANCEL =
             Radio249865_PlaylistManager.getActionPrefix() + "action.CANCEL";
    }

    // Extras
    public static final String EXTRA_FILES_RES_ID =
            "com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
             "com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME =
             "com.syrania.operamusicradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
            "com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_STATUS =
            "com.syrania.operamusicradio.PlaylistManager.extra.STATUS";
    /**
     * A value of zero or less turns off the staleness check; when the extra is absent, LOAD uses
     * one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Prefs
    private static final String PREFS_NAME =
        "com.syrania.operamusicradio.Radio249865.PlaylistManager";

    /**
     * Holds the name() of the current PlaylistStatus, which getStatus turns back into the enum
     * with valueOf.
     */
    private static final String STATUS_PREF_KEY = "STATUS";


    /**
     * Static, so it outlives each service instance and is shared by LOAD, EXPAND, SAVE and the
     * static accessors.
     */
    private static Playlist currentPlaylist;


    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on every load and every save; the main thread may cancel it from onStartCommand or
     * onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it affects every later LOAD
     * and EXPAND handled by the same instance.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 disables the staleness check, so a saved file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(PlaylistIntentActions.LOAD,
                                         null, // No data for load action
				                         context, Radio249865_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No max age
	    return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preferences are unavailable or no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            status =
                PlaylistStatus.valueOf
                    (prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading and as saving, because an expand can end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio249865_PlaylistManager() {
        super("Radio249865_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is running, the loader field holds the saver, so it is left alone here and the
     * save is not cut short.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null &&
            (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called on the worker thread; other intents queue behind it until it returns.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (PlaylistIntentActions.LOAD.equals(action)) {
                // The status is set first, so every failure path below overwrites it with a more
                // specific value.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day.
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        1000 * 60 * 60 * 24L); // Default: refresh daily

                // A missing or empty filename fails at once; broadcastError leaves out the
                // filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // This check separates a cancelled load from a failed one, so receivers get
                // CANCELLED_LOADING through ERROR instead of PLAYLIST_NOT_LOADED.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // loadPlaylist has already set the reason (STALE, NOT_FOUND or ERROR_LOADING), or
                // left LOADING in place when the loader failed without an exception.
                if (loadedPlaylist == null) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(PlaylistBroadcastIntents.PLAYLIST_NOT_LOADED);
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                    sendIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(sendIntent);

		            return;
                }

                // Broadcast completion
                if (loadedPlaylist != null) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(PlaylistBroadcastIntents.PLAYLIST_LOADED);
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced only on success, so a failed load keeps the
                    // previous one.
                    currentPlaylist = loadedPlaylist;
                    sendIntent.putExtra(EXTRA_FILENAME, filename);
                    sendIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(sendIntent);
                }
            }
            else if(PlaylistIntentActions.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever an earlier LOAD or setCurrentPlaylist stored.
                final Playlist loadedPlaylist = currentPlaylist;

                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);

                    return;
                }

                final String playlistId = loadedPlaylist.id;
                boolean saveAfterExpanding = false;

                Playlist expandedPlaylist = null;
                // Each extra defaults to 0, so callers must supply all four ids for getStringArray
                // to resolve them.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test; if the save flag is set, savePlaylist then
                // reports ERROR_SAVING.
                if (! "".equals(filename)) {
                    saveAfterExpanding =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, loadedPlaylist.id);
                }
                else {
		            final Resources res = getResources();

                    if (res != null) {
			            expander =
			            new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

			            if (expander != null) {
			                final String[] tracks =
			                    res.getStringArray(filesResId);
			                final String[] titles =
			                    res.getStringArray(titlesResId);
			                final String[] descriptions =
			                    res.getStringArray(descriptionsResId);
			                final String[] trackTypes =
			                    res.getStringArray(trackTypesResId);

			                // The settings are copied from the source playlist so the expanded
			                // playlist keeps its folder, shuffle, repeat and expand modes.
			                expander.folder = loadedPlaylist.folder;
                            expander.shuffleMode = loadedPlaylist.shuffleMode;
                            expander.repeatMode = loadedPlaylist.repeatMode;
                            expander.expandMode = loadedPlaylist.expandMode;

			                expandedPlaylist =
                                expander
                                    .expand(tracks,
                                           titles,
                                           descriptions,
                                           trackTypes)
				                    .build();
			            } else {
				            expandedPlaylist = null;
			            }
                    } else {
			            expandedPlaylist = null;
		            }
                }

                // A cancel arriving from the main thread during expand takes priority, even if
                // build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);

                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told about the playlist as it was before expansion, and
                    // before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(loadedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(PlaylistBroadcastIntents.PLAYLIST_EXPANDED);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on, a plain SAVE request writes the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        sendIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                      expandedPlaylist.id);
                        broadcastManager.sendBroadcast(sendIntent);
		            }

		            // The save runs after the broadcast, so status moves on from EXPANDED to
		            // SAVING and then to SAVED or ERROR_SAVING.
		            if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
		        else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                }
            }
            else if(PlaylistIntentActions.SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or an empty filename ends in ERROR_SAVING plus an ERROR
                // broadcast.
                savePlaylist(currentPlaylist,
			                 intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(PlaylistIntentActions.CANCEL.equals(action)) {
		        // No-op: cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
     * busy with earlier work, so cancellation has to happen here to reach it; the CANCEL intent is
     * still passed to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
            PlaylistIntentActions.CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field so that onStartCommand and onDestroy can cancel it from the main
        // thread.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return null;
        }

        Playlist playlist = null;

        try {
            // The time is taken before loading, so the time spent loading does not count toward
            // the playlist's age.
            final long currentUnixTime = System.currentTimeMillis();

            loader.load(this, filename);

            // Returns null and leaves status at LOADING, which onHandleIntent may then change to
            // CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {

                return playlist;
            }

            // For example, a file saved one hour earlier gives 3,600,000 ms, within the 86,400,000
            // default, so it is accepted; a timestamp in the future gives a negative age and
            // counts as stale.
            final long ageMillisecs = currentUnixTime - loader.timestamp;

            if (maxAgeMillisecs > 0 &&
		        (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
		        setStatus(PlaylistStatus.STALE);

                // onHandleIntent turns this null into a PLAYLIST_NOT_LOADED broadcast whose status
                // extra is STALE.
                return null; // No playlist
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // This catch must stay before the IOException one because FileNotFoundException is a
            // subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reuses the loader field as the saver; every failure, whether bad arguments or an
     * IOException, falls through to the ERROR_SAVING step at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Create saver
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Notify clients that we've saved the playlist
                Intent sendIntent = new Intent();
                sendIntent.setAction(PlaylistBroadcastIntents.PLAYLIST_SAVED);
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(sendIntent);

                // Returning here skips the shared error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on a null playlist, on a null or empty filename, or after a caught IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so getStatus called from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs =
            this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast reports the current status field, so setStatus must be called before this
     * method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(PlaylistBroadcastIntents.ERROR);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());

        if (filename != null) {
            sendIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(sendIntent);
    }

}
