/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * records each stage as a PlaylistStatus in SharedPreferences and reports results through
 * LocalBroadcastManager. onStartCommand sees every request first on the calling thread, so a
 * cancel request can flag the active loader or expander before it is queued. onHandleIntent then
 * dispatches by action to loadPlaylist, the expansion block, or savePlaylist. The last loaded or
 * expanded playlist lives in a static field shared with other components through
 * getCurrentPlaylist and setCurrentPlaylist.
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
 * An {@link IntentService} subclass for handling asynchronous 
 * loading, expanding, and saving of playlists.
 */
public class Radio249849_PlaylistManager extends IntentService {

	/**
	 * Request actions choose the branch in onHandleIntent, while the broadcast actions below are
	 * the results receivers register for.
	 */
	private static final String ACTION_LOAD = "com.syrania.operamusicradio.Radio249849.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.syrania.operamusicradio.Radio249849.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.syrania.operamusicradio.Radio249849.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.syrania.operamusicradio.Radio249849.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.syrania.operamusicradio.Radio249849.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.syrania.operamusicradio.Radio249849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.syrania.operamusicradio.Radio249849.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.syrania.operamusicradio.Radio249849.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_IO_ERROR = "com.syrania.operamusicradio.Radio249849.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.syrania.operamusicradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.syrania.operamusicradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Names the preferences file that holds the persisted "STATUS" entry; getPackagePrefix also
	 * builds its prefix from it.
	 */
	private static final String SHARED_PREFS_KEY = "com.syrania.operamusicradio.Radio249849.PlaylistManager";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int; used only as the max-age default
	 * when a load intent lacks that extra.
	 */
	private static final int ONE_DAY_IN_MILLISECONDS = 1000 * 60 * 60 * 24;

	/**
	 * Static, so it outlives the service instance; successful loads and expansions replace it
	 * before they broadcast.
	 */
	static private Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read or change these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel request and never cleared in this class, so later load or expand requests
	 * handled by the same instance also take their cancelled paths.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * Names the worker thread after this service.
	 */
	public Radio249849_PlaylistManager() {
		super("Radio249849_PlaylistManager");
		
	}

	/**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio249849_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, which applies only to a
		// positive limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns null on cancellation, loader failure, staleness or I/O error, and callers tell these
	 * apart only through status. On cancellation or failure status stays as the caller left it.
	 * The loader is stored in the field so a cancel request can reach it during load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before reading, so the time the load itself takes does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return null;
				}
				long pmAgeMilliseconds = now - playlistLoader.timestamp;
				// With a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is
				// stale. A negative age, meaning a timestamp in the future, is treated as stale
				// too.
				if ((maxAgeMilliseconds > 0) && ((pmAgeMilliseconds < 0) || (pmAgeMilliseconds > maxAgeMilliseconds))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				loadedPlaylist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return loadedPlaylist;
	}

    /**
     * Missing key yields UNKNOWN; a stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		prefs = ctx.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
    	if ((prefs != null) && (prefs.contains("STATUS"))) {
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
		return status;
	}

	public static String getPackagePrefix() {
		return SHARED_PREFS_KEY + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. Success broadcasts SAVED with the filename and returns early, so the code after
	 * the try runs only on rejected input or an IOException.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the shared field; while status is SAVING, onDestroy leaves this loader
			// alone, whereas a cancel request still marks it.
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field before persisting so broadcastError, which reads the field, reports this
	 * status. commit() writes synchronously, so a readStatus call made right after sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs;
		prefs = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The status extra is whatever status holds now, so every caller sets the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio249849_PlaylistManager.ACTION_IO_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio249849_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Radio249849_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Radio249849_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they work from any component and reflect the last
	 * recorded stage even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (Radio249849_PlaylistManager.readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast from this service goes through
		// this local manager.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks only a pending or running loader; loadPlaylist checks isCancelled after load
		// returns and gives up.
		if ((status != PlaylistStatus.SAVING)
			&& (playlistLoader != null) 
			&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECONDS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					// If loading the playlist was cancelled, respond here.
					if (cancelled || 
								(playlistLoader != null && playlistLoader.isCancelled())
								|| (playlistExpander != null && playlistExpander.isCancelled())) {
						// Cancellation wins over a successful read: a loaded playlist is not
						// published or stored.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio249849_PlaylistManager.ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// get the new playlist.
							Radio249849_PlaylistManager.currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(Radio249849_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(Radio249849_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Previously loaded playlist was not found or is stale, so broadcast failure.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio249849_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
						// LOADING if the loader failed or was cancelled without an exception.
						broadcastIntent.putExtra(Radio249849_PlaylistManager.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Radio249849_PlaylistManager.EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					} 
				}
            } else if (Radio249849_PlaylistManager.ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the static current playlist; the intent carries only
                // resource ids and save options.
                Playlist playlistToExpand = Radio249849_PlaylistManager.currentPlaylist;
                String playlistToExpandId = null;
                Playlist expandedPlaylist = null;
                int filesId = 0;
                int titlesId = 0;
                int descriptionsId = 0;
                int trackTypesId = 0;
                String filename = null;
                boolean shouldSave = false;
                if (playlistToExpand != null) {
                	playlistToExpandId = playlistToExpand.id;
                    filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename other than "". A null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    shouldSave = (!"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
            	}

                if (playlistToExpand == null) {
                	// There is no current playlist to expand.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                } else {
	                // If loading the playlist was cancelled, respond here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
	                } else if (playlistToExpand != null) {
	                	Resources resources = getResources();
	                	if (resources != null) {
		                	// The expander starts with the source's id and name, and the folder
		                	// and mode fields are copied over before expand runs.
		                	playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
		                	if (playlistExpander != null) {
		    	                // The four resource ids come from the intent and default to 0 when
		    	                // absent.
		    	                String[] files = resources.getStringArray(filesId);
		    					String[] titles = resources.getStringArray(titlesId);
		    					String[] descriptions = resources.getStringArray(descriptionsId);
		    					String[] trackTypes = resources.getStringArray(trackTypesId);
		                		playlistExpander.folder = playlistToExpand.folder;
		                		playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
		                		playlistExpander.repeatMode = playlistToExpand.repeatMode;
		                		playlistExpander.expandMode = playlistToExpand.expandMode;
		        				expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		                	}
	                	}
	                } 
					// If expanding the playlist was cancelled, respond here.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistToExpand);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio249849_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before receivers are
							// told.
							Radio249849_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(Radio249849_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so receivers see EXPANDED before
						// SAVED or an error for the same file.
						if (shouldSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
                }

			} else if (Radio249849_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Saves the static current playlist; savePlaylist sets SAVING again and handles a
				// null playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Radio249849_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Don't do anything at this point. onStartCommand() handles 
				// cancellations.
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the calling thread before the intent is queued, so cancellation takes
			// effect at once instead of waiting behind the request being handled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Asks the service to stop; onDestroy then marks a still-pending or running loader
				// and cancels the expander as well.
				this.stopSelf();
			}
		}
		// Queues every intent, cancel included, for onHandleIntent, where the cancel branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
