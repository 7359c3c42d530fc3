/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each step as a
 * status kept in private SharedPreferences and as local broadcasts. onHandleIntent picks a branch
 * by action: LOAD goes through loadPlaylist, EXPAND builds a new playlist from string-array
 * resources with a PlaylistExpander seeded from the in-memory current playlist, and SAVE writes
 * the current playlist through savePlaylist. The current playlist lives in a static field that a
 * successful load or expand replaces. CANCEL is acted on in onStartCommand on the main thread, so
 * it can mark the loader and expander while onHandleIntent is still busy, and the LOAD and EXPAND
 * branches check those marks once their work returns.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio249851_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save, so onStartCommand and onDestroy can only reach the most
     * recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent on the main thread and read by the LOAD and EXPAND branches after
     * their work.
     */
    private volatile boolean cancelled;

    /**
     * The filename extra names the file that loadPlaylist reads.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
	final Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, ctx,
						Radio249851_PlaylistManager.class);
	loadIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
	// A max age of 0 always loads.
	loadIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	return loadIntent;
    }

    /**
     * Returns a playlist only when the load completed and the file is fresh enough, otherwise
     * null. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING; a loader that is cancelled or
     * fails without throwing leaves the status as the caller set it. The loader is stored in the
     * field first so a CANCEL arriving during load can mark it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
	Playlist playlist = null;

	loader = new Playlist.PlaylistLoader();

	if (loader != null) {
	    try {
		// Taken before the load, so age is measured from when loading began.
		final long now = System.currentTimeMillis();
		loader.load(this, filename);
		if (!loader.isCancelled() && !loader.hasFailed()) {
		    // the file is loadable
		    final long age = now - loader.timestamp;
		    // With maxAge 86400000 and a timestamp three hours old, age is 10800000 and the
		    // playlist is accepted. A future timestamp gives a negative age and counts as stale,
		    // and a maxAge of zero or less accepts any age.
		    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears about the playlist before onHandleIntent broadcasts
			// PLAYLIST_LOADED.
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
     * Reads the value persisted by setStatus, so callers need no service instance; with nothing
     * stored it returns UNKNOWN. Enum.valueOf throws IllegalArgumentException for a stored name
     * that matches no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	final SharedPreferences prefs = ctx.getSharedPreferences(
			getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
	if (prefs != null && prefs.contains("STATUS")) {
	    status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}
	return status;
    }

    /**
     * Every action and broadcast name in this class is this prefix plus a suffix.
     */
    public static String getActionPrefix() {
    	return "com.syrania.operamusicradio.Radio249851.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
	Radio249851_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast
     * without writing. Otherwise the status moves from SAVING to SAVED, followed by a
     * PLAYLIST_SAVED broadcast, or to ERROR_SAVING when the write throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
	Intent replyIntent;

	if (playlist == null || filename == null || "".equals(filename)) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	} else {
	    setStatus(PlaylistStatus.SAVING);
	    loader = new Playlist.PlaylistLoader(playlist);
	    if (loader != null) {
		try {
		    loader.save(this, filename);
		    setStatus(PlaylistStatus.SAVED);
		    // Broadcast that the playlist has been saved.
		    replyIntent = new Intent();
		    replyIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		    replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    replyIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
		    localBroadcastManager.sendBroadcast(replyIntent);
		} catch (IOException e) {
		    e.printStackTrace();
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		}
	    }
	}
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value once this
     * returns; the blocking write happens on the worker thread, not the main thread.
     */
    private void setStatus(final PlaylistStatus status) {
	SharedPreferences prefs;
	SharedPreferences.Editor edit;

	this.status = status;
	prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
								Context.MODE_PRIVATE);
	if (prefs != null) {
	    edit = prefs.edit();
	    if (edit != null) {
		edit.putString("STATUS", status.name());
		edit.commit();
	    }
	}
    }

    private void broadcastError(final String filename, final String playlistId) {
	final Intent broadcast = new Intent();
	broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	// The status is read at send time, which is why every caller runs setStatus before
	// broadcastError.
	broadcast.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS", status.name());
	if (filename != null) {
	    broadcast.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
	}
	if (playlistId != null) {
	    broadcast.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	}
	localBroadcastManager.sendBroadcast(broadcast);
    }

    // The current playlist is kept in memory.
    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
	final PlaylistStatus status = readStatus(ctx);
	if (status == PlaylistStatus.EXPANDING) {
	    return true;
	}
	return false;
    }

    /**
     * Like the other two helpers, this reads the persisted status rather than the field, so it
     * works from any ContextWrapper.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
	final PlaylistStatus status = readStatus(ctx);
	if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
	    return true;
	}
	return false;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
	final PlaylistStatus status = readStatus(ctx);
	if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
	    return true;
	}
	return false;
    }

    public Radio249851_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Radio249851_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so the broadcast manager exists
        // before any reply is sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any load still in progress unless a save is running.
        if (status != PlaylistStatus.SAVING && loader != null
        		&& (loader.isPending() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if ((getActionPrefix() + "action.LOAD").equals(action)) {
    			Playlist playlist = null;
    			Intent replyIntent;
    			// Set before the filename is checked, so readers see LOADING for the whole branch.
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
    			// Without the extra the limit is one day; createLoadIntent passes zero, which
    			// accepts any age.
    			final long maxAge = intent.getLongExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    			if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			} else {
    				playlist = loadPlaylist(filename, maxAge);
    				// Check with the loader and the expander that cancel was
    				// not called.
    				if (cancelled || loader != null && loader.isCancelled()
    						|| (expander != null && expander.isCancelled())) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				} else if (playlist == null) {
    					// Broadcast that the playlist has not been loaded.
    					replyIntent = new Intent();
    					replyIntent.setAction(getActionPrefix()
    							+ "broadcast.PLAYLIST_NOT_LOADED");
    					replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					replyIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS", status.name());
    					replyIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
    					localBroadcastManager.sendBroadcast(replyIntent);
    				} else if (playlist != null) {
    					// Broadcast that the playlist has been loaded.
    					replyIntent = new Intent();
    					replyIntent.setAction(getActionPrefix()
    							+ "broadcast.PLAYLIST_LOADED");
    					replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The static field is replaced before the broadcast, so receivers that
    					// call getCurrentPlaylist get the new playlist.
    					currentPlaylist = playlist;
    					replyIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME",
    							filename);
    					replyIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID",
    							playlist.id);
    					localBroadcastManager.sendBroadcast(replyIntent);
    				}
    			}
    		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
    			// This local currentPlaylist shadows the static field and keeps the playlist as it
    			// was before expansion.
    			Playlist playlist = null, currentPlaylist = getCurrentPlaylist();
    			String playlistId;

    			setStatus(PlaylistStatus.EXPANDING);
    			if (currentPlaylist != null) {
    				playlistId = currentPlaylist.id;
    				final int filesResId = intent.getIntExtra(
    						"com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", 0);
    				final int titlesResId = intent.getIntExtra(
    						"com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", 0);
    				final int descriptionsResId = intent.getIntExtra(
    						"com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    				final int trackTypesResId = intent.getIntExtra(
    						"com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    				final String filename = intent.getStringExtra(
    						"com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
    				// A null filename passes this test, because "".equals(null) is false;
    				// savePlaylist then rejects it with ERROR_SAVING.
    				final boolean saveAfterExpanding = (!"".equals(filename) &&
    						intent.getBooleanExtra(
    						"com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

    				// A cancel seen here skips building altogether.
    				if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, currentPlaylist.id);
    				} else if (currentPlaylist != null) {
    					final Resources resources = getResources();
    					if (resources != null) {
    						expander = new Playlist.PlaylistExpander(currentPlaylist.id,
    								currentPlaylist.name);
    						if (expander != null) {
    							final String[] files = resources
        								.getStringArray(filesResId);
    							final String[] titles = resources
        								.getStringArray(titlesResId);
    							final String[] descriptions = resources
        								.getStringArray(descriptionsResId);
    							final String[] trackTypes = resources
        								.getStringArray(trackTypesResId);
    							// Copy metadata from the current playlist.
    							expander.folder = currentPlaylist.folder;
    							expander.shuffleMode = currentPlaylist.shuffleMode;
    							expander.repeatMode = currentPlaylist.repeatMode;
    							expander.expandMode = currentPlaylist.expandMode;
    							// The expander was given the current id and name, and expand fills
    							// it from the four arrays before build creates the new playlist.
    							playlist = expander.expand(files, titles,
    									descriptions, trackTypes)
    									.build();
    						}
    					}
    				}
    				// Check with the expander that cancel was not called (which
    				// would stop the expander).
    				if (expander != null && expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
    				} else if (playlist != null) {
    					setStatus(PlaylistStatus.EXPANDED);
    					// AudioService is handed the pre-expansion playlist, and the static field
    					// is then replaced by the expanded one.
    					AudioService.onPlaylistExpanded(currentPlaylist);
    					if (playlist != null) {
    						// Broadcast that the playlist has been expanded.
    						Intent replyIntent = new Intent();
    						replyIntent.setAction(getActionPrefix()
    								+ "broadcast.PLAYLIST_EXPANDED");
    						replyIntent.addCategory(Intent.CATEGORY_DEFAULT);

    						Radio249851_PlaylistManager.currentPlaylist = playlist;
    						replyIntent.putExtra(
    								"com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    						localBroadcastManager.sendBroadcast(replyIntent);
    					}
    					if (saveAfterExpanding) {
    						// Saving sets its own SAVED or ERROR_SAVING status, overwriting
    						// EXPANDED.
    						savePlaylist(playlist, filename);
    					}
    				} else {
    					// Reached when Resources was unavailable or no playlist was built.
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, playlistId);
    				}
    			} else {
    				// With no current playlist there is nothing to expand, so the error carries
    				// neither filename nor id.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
    			// SAVE writes whatever playlist is current at this moment, which may be null and
    			// then fails in savePlaylist.
    			setStatus(PlaylistStatus.SAVING);

    			final Playlist currentPlaylist = getCurrentPlaylist();
    			final String filename = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
    			savePlaylist(currentPlaylist, filename);
    		}
    		// CANCEL is handled in onStartCommand.
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	int s;
    	if (intent != null) {
    	    final String action = intent.getAction();
    	    if ((getActionPrefix() + "action.CANCEL").equals(action)) {
    	    	cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			} 
    			if (expander != null) {
    				expander.cancel();
    			}
    			// Asks the service to stop; onDestroy then cancels any loader or expander still
    			// pending or running, except a loader during SAVING.
    			stopSelf();
    			s = super.onStartCommand(intent, flags, startId);
    	    } else {
    	    	s = super.onStartCommand(intent, flags, startId);
    	    }
    	} else {
    	    	s = super.onStartCommand(intent, flags, startId);
    	}
    	return s;
    }
}
