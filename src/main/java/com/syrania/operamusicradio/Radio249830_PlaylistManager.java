/*
 * Runs playlist work on a background worker thread: loading a playlist file, saving the current
 * playlist, and expanding it from string-array resources. Each step writes a PlaylistStatus both
 * to a field and to private preferences, so activities can poll getStatus and also receive local
 * broadcasts with the outcome. The loaded or expanded playlist is kept in a static field that
 * other classes read and replace through the static accessors. Cancel requests arrive on the main
 * thread and mark the shared loader and expander as cancelled while the worker is still running.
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
*
*/
public class Radio249830_PlaylistManager extends IntentService {

// -- [Fields] --

	// Broadcasts help pass information from PlaylistManager to relevant Activities
	// First check the status via:
	// Radio249830_PlaylistManager.getStatus(this);
	private static final String ACTION_PREFIX = "com.syrania.operamusicradio.Radio249830.PlaylistManager.";
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.syrania.operamusicradio.PlaylistManager.extra.";
	/**
	 * Preferences file where setStatus persists the status and getStatus reads it, so callers can
	 * check state without the service instance.
	 */
	private static final String PREFS_NAME = "com.syrania.operamusicradio.Radio249830.PlaylistManager";
	/**
	 * Set in onCreate; every result and error broadcast goes through it, so only receivers
	 * registered with LocalBroadcastManager in this app see them.
	 */
	private LocalBroadcastManager broadcaster;

	// Service Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Handled in onStartCommand on the main thread rather than waiting its turn in the worker
	 * queue.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// Broadcast Actions
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Service Action Extras
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Zero (as createLoadIntent sets) skips the staleness check in loadPlaylist; a missing extra
	 * falls back to one day in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * These four IDs must each name a string-array resource; they give the files, titles,
	 * descriptions and track types fed to the expander.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename is an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Broadcast Extras
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Only EXPANDED, error and LOADED broadcasts carry this extra, and only when an ID is known.
	 */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// Preferences
	static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it and the main thread reads it in onDestroy;
	 * broadcasts report this field, not the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand and read by the worker; only true is ever written here, so it stays
	 * set for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on every load or save, so cancelling affects only the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives the service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist; // Currently loaded playlist

// -- [end Fields] --

// -- [Constructor] --

	public Radio249830_PlaylistManager() {
		// Names the worker thread that onHandleIntent runs on.
		super("Radio249830_PlaylistManager");
	}

// -- [end Constructor] --

// -- [Utilities] --

	static PlaylistStatus getStatus(ContextWrapper yourAppContext) {
		// Returned when no status has been stored yet.
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		String statusString = statusValue.name();
		SharedPreferences preferences = yourAppContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				statusString = preferences.getString(PREF_STATUS, statusValue.name());
				// The stored name must match a PlaylistStatus constant, since valueOf throws
				// IllegalArgumentException otherwise.
				statusValue = PlaylistStatus.valueOf(statusString);
			}
		}

		return statusValue;
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	static boolean isExpanding(ContextWrapper yourAppContext) {
		return getStatus(yourAppContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper yourAppContext) {
		PlaylistStatus statusValue = getStatus(yourAppContext);

		return (
			statusValue == PlaylistStatus.LOADING
			|| statusValue == PlaylistStatus.EXPANDING
		);
	}

	static boolean isSavingOrExpanding(ContextWrapper yourAppContext) {
		PlaylistStatus statusValue = getStatus(yourAppContext);

		return (
			statusValue == PlaylistStatus.SAVING
			|| statusValue == PlaylistStatus.EXPANDING
		);
	}

// -- [end Utilities] --

// -- [Initialization] --

// Utility methods for other classes used to create task intents for
// Radio249830_PlaylistManager IntentService

	static Intent createLoadIntent(Context context, String filename) {
		Intent ret = new Intent(ACTION_LOAD, null, context, Radio249830_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		// With zero, loadPlaylist never marks the file STALE, whatever its age.
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return ret;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so a partly written file is not abandoned by
		// destroying the service.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					// The loader is cancelled by setting its state directly.
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

// -- [end Initialization] --

// -- [Status] --

	private void setStatus(PlaylistStatus statusValue) {
		// The field is updated before the preference, so broadcasts sent next report the new value
		// even if storing fails.
		status = statusValue;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(PREF_STATUS, statusValue.name());
				// commit writes synchronously on the worker thread, so a getStatus call after a
				// broadcast arrives sees this value.
				editor.commit();
			}
		}
	}

// -- [end Status] --

// -- [Broadcasts] --

	// Broadcast intents to notify activities
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers learn the kind of failure, for example NOT_FOUND or CANCELLED_LOADING, from
		// this status name.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

// -- [end Broadcasts] --

// -- [Load/Save Playlist] --

	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist ret = null;
		// Kept in the field, not a local, so onStartCommand and onDestroy can cancel it mid-load.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			long now = 0, age = 0;
			try {
				// Load if playlist file found and not cancelled
				// Throws IOException
				now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// The current time is taken before loading, so load time is not counted in the
					// age.
					age = now - playlistStore.timestamp;
					// Example: with a one-day limit of 86400000 and a file saved 25 hours ago, age
					// is 90000000, so the status is STALE and null is returned; a future timestamp
					// gives a negative age and is also STALE.
					if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only this branch returns a playlist; cancelled, failed, stale or missing
						// files all return null.
						ret = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Tell AudioService about the loaded playlist
						AudioService.onPlaylistLoaded(ret);
					}
				}
			} catch (FileNotFoundException ex) {
				// A missing file is a distinct status, so callers can tell it apart from a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no current playlist, fails at once without touching the
		// file system.
		if (
		  playlist == null
			|| filename == null || "".equals(filename)
		) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced, so a later cancel targets this saving loader, while onDestroy
			// leaves it alone during SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					// Throws IOException
					playlistStore.save(this, filename);
					// SAVED is set before the broadcast, so receivers that call getStatus see it.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

// -- [end Load/Save Playlist] --

// -- [Handle Intents] --

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Intents are delivered here on the main thread before being queued, so cancellation can
		// reach a load or expansion the worker is still running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Handle cancel request immediately
			cancelled = true;

			// Cancel loading and expanding of any playlist being
			// loaded or expanded.
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// The cancel intent is still handed to super below, and onHandleIntent ignores it.
			stopSelf();
		}

		// The superclass queues the intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day, used only when the extra is absent.
				long maxAgeMillisec =
				  intent.getLongExtra(
				    EXTRA_MAX_AGE_MILLISECS,
				    86400000L
				  );
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load playlist from file
					Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
					// Cancellation is checked after loading returns, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (
					  cancelled
					  ||
					  (playlistStore != null && playlistStore.isCancelled())
					  ||
					  (playlistExpander != null && playlistExpander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The NOT_LOADED broadcast carries the status set by loadPlaylist, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						if (playlist == null) {
							Intent broadcastFailLoadIntent = new Intent();
							broadcastFailLoadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastFailLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastFailLoadIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastFailLoadIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastFailLoadIntent);
						} else {
							// The shared playlist is replaced before the LOADED broadcast, so
							// receivers can fetch it straight away.
							setCurrentPlaylist(playlist);
							if (playlist != null) {
								Intent broadcastLoadIntent = new Intent();
								broadcastLoadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastLoadIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastLoadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastLoadIntent);
							}
						}
					}
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
				  Radio249830_PlaylistManager.getCurrentPlaylist(),
				  intent.getStringExtra(EXTRA_FILENAME)
				);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Radio249830_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					// The ID is kept apart because playlist may be set to null below and is still
					// needed for error broadcasts.
					String playlistId = playlist.id;
					// The playlist as it was before expanding
					Playlist sourcePlaylist = playlist;
					int filesResId
					  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId
					  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId
					  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId
					  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not empty, so shouldSavePlaylist is true and
					// savePlaylist then reports ERROR_SAVING.
					boolean shouldSavePlaylist
					  = !"".equals(filename)
					    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel received before this point stops the expansion before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							this.playlistExpander
							  = new Playlist.PlaylistExpander(
							  		playlist.id,
							  		playlist.name
							  	);

							// Expand
							if (this.playlistExpander != null) {
								String[] mediaFiles
								  = resources.getStringArray(filesResId);
								String[] mediaTitles
								  = resources.getStringArray(titlesResId);
								String[] mediaDescriptions
								  = resources.getStringArray(descriptionsResId);
								String[] mediaTypes
								  = resources.getStringArray(trackTypesResId);

								Playlist.PlaylistExpander expander = this.playlistExpander;
								// The source playlist's folder and its shuffle, repeat and expand
								// modes are copied so the built playlist keeps them.
								expander.folder = playlist.folder;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.expandMode = playlist.expandMode;

								// The expanded playlist is a new object; the current playlist
								// changes only after the cancellation check below.
								playlist
								  = expander
								      .expand(
								        mediaFiles,
								        mediaTitles,
								        mediaDescriptions,
								        mediaTypes
								      )
								      .build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// A cancel during expand takes precedence over its result, so the expanded
					// playlist is dropped.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expansion.
							AudioService.onPlaylistExpanded(sourcePlaylist);

							if (playlist != null) {
								Intent broadcastExpandIntent = new Intent();
								broadcastExpandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastExpandIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist becomes current before the broadcast, so
								// receivers reading it get the new one.
								setCurrentPlaylist(playlist);
								broadcastExpandIntent.putExtra(
								  EXTRA_PLAYLIST_ID,
								  playlist.id
								);
								broadcaster.sendBroadcast(broadcastExpandIntent);
							}

							// Saving happens after the EXPANDED broadcast, so the status moves on
							// to SAVED or ERROR_SAVING.
							if (shouldSavePlaylist) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Without a current playlist nothing can be expanded, and the error carries
					// neither a filename nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
		}
	}

// -- [end Handle Intents] --
}
