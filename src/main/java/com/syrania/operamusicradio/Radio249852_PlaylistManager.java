/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file, EXPAND builds
 * a new playlist from the loaded one plus string-array resources, and SAVE writes the loaded
 * playlist to a file. Each step records its PlaylistStatus in a volatile field and in
 * SharedPreferences, so the static helpers can read it from any component. Results go out as local
 * broadcasts and, after a load or expand, also to AudioService. The static loadedPlaylist carries
 * a playlist from a LOAD to later EXPAND and SAVE intents, while CANCEL is handled on the main
 * thread by flagging the loader and expander the worker is using.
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

public class Radio249852_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last status set; broadcasts read this field, while other components read the
	 * copy stored in SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives a single service instance; set after a successful load or expand and
	 * read by EXPAND and SAVE, which fail while it is still null.
	 */
	private static Playlist loadedPlaylist = null;
	private LocalBroadcastManager broadcastManager = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, cancel the loader or
	 * expander that onHandleIntent is using on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * Set only by a CANCEL intent and not cleared in this class, so once set, every later LOAD or
	 * EXPAND handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled = false;

	public Radio249852_PlaylistManager() {
		super("Radio249852_PlaylistManager");
	}

	//* Build an intent that loads a playlist
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent("com.syrania.operamusicradio.Radio249852.PlaylistManager.action.LOAD", null, context,
				Radio249852_PlaylistManager.class);
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
		// age is accepted.
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist, or null after setting a status that says why; a cancelled or failed
	 * loader returns null without changing the status. The loader is kept in the field so a CANCEL
	 * can mark it while load runs.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			long loadMillisecs = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				// Stop if cancelled or failed
				return null;
			}
			// Example: a load at 10,000 with a file timestamp of 4,000 gives an age of 6,000,
			// which is stale under a 5,000 limit; a timestamp of 12,000 gives -2,000, which is
			// also stale.
			long playlistAgeInMilliseconds = loadMillisecs - loader.timestamp;
			// A negative age or one above the limit makes the playlist stale
			if (maxAgeMilliseconds > 0 && (playlistAgeInMilliseconds < 0 || playlistAgeInMilliseconds > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// Send playlist details to AudioService
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get its own NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		return playlist;
	}

    /**
     * Writes the playlist and announces PLAYLIST_SAVED with the target filename; a null playlist,
     * a null or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast
     * instead.
     */
    private void savePlaylist(Playlist playlist, String targetFilename) {
        if (playlist != null && targetFilename != null && ! "".equals(targetFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, targetFilename);
				setStatus(PlaylistStatus.SAVED);

				// Send broadcast that playlist has been saved
				Intent intent = new Intent();
				intent.setAction("com.syrania.operamusicradio.Radio249852.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", targetFilename);
				broadcastManager.sendBroadcast(intent);

				// Returning here skips the error path below, which every other way out of the if
				// block reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(targetFilename, null);
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened; filename and
	 * playlist id are added only when not null, so receivers must allow for their absence.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.syrania.operamusicradio.Radio249852.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.syrania.operamusicradio.Radio249852.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
                edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/** Is the status EXPANDING? */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/** Is the status LOADING or EXPANDING? */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/** Is the status SAVING or EXPANDING? */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN while nothing is stored; the stored name is parsed with valueOf, which
	 * throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.syrania.operamusicradio.Radio249852.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
            if(prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left unflagged, so only a load in progress is marked
		// cancelled here; a running or pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.syrania.operamusicradio.Radio249852.PlaylistManager.action.LOAD".equals(action)) {
			// Status becomes LOADING before the filename is checked, so a rejected intent still
			// moves through LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
			// Without this extra the age limit is 86,400,000 ms, which is 24 hours.
			final long maxAge = intent.getLongExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
			        86400000L);
			if (filename != null && ! "".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Exit if cancelled
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Cancellation is checked after loading and wins over the result, so a
					// playlist that did load is neither stored nor broadcast.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					// Report that the playlist could not be loaded
					Intent loadIntent = new Intent();
					loadIntent.setAction("com.syrania.operamusicradio.Radio249852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status sent is whatever loadPlaylist set, such as STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING after a loader failure.
					loadIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS", status.name());
					loadIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(loadIntent);
				} else {
					if (playlist != null) {
						// Send load playlist broadcast to the owner
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.syrania.operamusicradio.Radio249852.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast so a receiver calling
                        // getLoadedPlaylist gets this playlist.
                        setLoadedPlaylist(playlist);
						loadedIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
		} else if ("com.syrania.operamusicradio.Radio249852.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getLoadedPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept because the error broadcasts below report the id of the playlist being
			// expanded.
			String originalPlaylistId = playlist.id;

			// Get parameters
			Playlist expandedPlaylist = null;
			// All four array resources must be supplied; a missing extra yields id 0, which
			// Resources.getStringArray cannot resolve and answers with
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String expandedPlaylistFilename = intent
					.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
			// Example: a null filename makes "".equals false, so saving follows the
			// SAVE_AFTER_EXPANDING flag alone and savePlaylist then reports ERROR_SAVING; an empty
			// filename never saves.
			boolean doSaveExpandedPlaylist = !"".equals(expandedPlaylistFilename)
					&& intent.getBooleanExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			} else {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res
								.getStringArray(descriptionResId);
						String[] trackTypes = res
								.getStringArray(trackTypesResId);

						// The built playlist keeps the source playlist's folder and its shuffle,
						// repeat and expand modes.
						expander.folder = playlist.folder;
						expander.shuffleMode = playlist.shuffleMode;
						expander.repeatMode = playlist.repeatMode;
						expander.expandMode = playlist.expandMode;

						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Only an expander that reports cancellation reaches CANCELLED_EXPANDING below;
			// otherwise a built playlist means success and a null one means ERROR_EXPANDING.
			if (expander == null || !expander.isCancelled()) {
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Send expanded playlist details to AudioService
					AudioService.onPlaylistExpanded(playlist);

					// Send expanded playlist broadcast to the owner
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.syrania.operamusicradio.Radio249852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(expandedPlaylist);
						expandedIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving runs after the expanded playlist becomes the loaded one, so the
					// stored status ends as SAVED or ERROR_SAVING without undoing the expansion.
					if (doSaveExpandedPlaylist) {
						savePlaylist(expandedPlaylist, expandedPlaylistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				return;
			}
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, originalPlaylistId);
			return;
		} else if ("com.syrania.operamusicradio.Radio249852.PlaylistManager.action.SAVE".equals(action)) {
			// Handle save action
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the static field holds; if nothing was loaded, savePlaylist gets null
			// and reports ERROR_SAVING.
			Playlist playlist = getLoadedPlaylist();
			final String filename = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ("com.syrania.operamusicradio.Radio249852.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL can
			// reach a load or expand still running on the worker thread; the intent is still
			// passed to super and queued.
			if ("com.syrania.operamusicradio.Radio249852.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels a loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Prefix shared by this service's action and broadcast strings; the extra keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
        return "com.syrania.operamusicradio.Radio249852.PlaylistManager.";
	}
}
