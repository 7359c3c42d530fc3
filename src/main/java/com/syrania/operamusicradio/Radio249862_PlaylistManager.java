/*
 * A background IntentService that loads, expands and saves playlists one request at a time on its
 * worker thread, reporting each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and, on success, stores it in the static
 * currentPlaylist; expand and save both work on that field, so a successful load or
 * setCurrentPlaylist must come first. Each status change is written to shared preferences by
 * setStatus, so other components can poll progress through readStatus and the is… helpers. A
 * cancel request is caught in onStartCommand on the main thread, flags the running loader or
 * expander, and stops the service.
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

public class Radio249862_PlaylistManager extends IntentService {
	/**
	 * The preferences file name also serves as the prefix for every action and broadcast name
	 * below, so they share one namespace.
	 */
	private static final String SHARED_PREFERENCES_FILENAME_ID = "com.syrania.operamusicradio.Radio249862.PlaylistManager";
	private static final String ACTION_PREFIX = SHARED_PREFERENCES_FILENAME_ID + ".";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Extra keys use a different prefix than actions and broadcasts, so senders and receivers must
	 * use these exact strings.
	 */
	private static final String EXTRA_STATUS = "com.syrania.operamusicradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.syrania.operamusicradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), used only when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MS = 86400000L;
	/**
	 * Zero turns off the staleness check in loadPlaylist, which requires maxAgeMillis > 0.
	 */
	private static final long NO_MAX_AGE = 0L;
	/**
	 * Static so the playlist outlives each service instance; an IntentService stops once its queue
	 * empties, and later EXPAND or SAVE intents read this field.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in the class clears this flag, so once set it holds for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio249862_PlaylistManager() {
		super("Radio249862_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets NO_MAX_AGE, so loads started with this intent never come back STALE; the one-day
	 * default applies only when the extra is absent.
	 */
	static Intent buildLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Radio249862_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE);
		return intent;
	}

	/**
	 * Returns the playlist only when the load finished without failing or being cancelled and is
	 * not stale; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still
	 * LOADING after a cancelled or failed load.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the time spent reading the file does not count toward
				// the playlist's age.
				long loadTimeMillis = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if (!(loader.isCancelled() || loader.hasFailed())) { // playlist has successfully loaded
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, age
					// exceeds the limit and the playlist is stale; a negative age, meaning a
					// timestamp in the future, is also treated as stale.
					long ageMillis = loadTimeMillis - loader.timestamp;
					boolean loadedPlaylistIsStale = maxAgeMillis > 0
							&& (ageMillis < 0 || ageMillis > maxAgeMillis);
					if (loadedPlaylistIsStale) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it in
						// currentPlaylist and sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException ignored) { // no playlist file yet
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status last persisted by setStatus, so it works without the service running; with
	 * nothing stored it returns UNKNOWN, and Enum.valueOf throws if the stored name matches no
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_FILENAME_ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			String statusName = PlaylistStatus.UNKNOWN.name();
			if (prefs.contains("STATUS")) {
				statusName = prefs.getString("STATUS", statusName);
			}
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here so every broadcast sent from onHandleIntent has a manager to go through.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel an in-progress load unless saving, and any in-progress expansion
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to the one-day limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MS);
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
					// Combines the instance flag with loader and expander state; an expander still
					// cancelled from an earlier request in this instance also makes this load
					// count as cancelled.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) { // nothing was cancelled
						// A null result covers stale, not found, error and failed loads; the
						// NOT_LOADED broadcast carries the status name so receivers can tell them
						// apart.
						if (playlist != null) {
							if (playlist != null) {
								// broadcast successful load
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so a receiver calling getCurrentPlaylist
								// sees the new playlist.
								currentPlaylist = playlist; // kept for expanding and saving
								broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// broadcast failed load
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				Playlist newPlaylist = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// The intent must supply all four array ids, since no other fallback than 0 is
					// applied here.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a file name other than empty; a null name
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled) {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// A fresh expander takes the folder and the shuffle, repeat and
								// expand modes from the current playlist, so the expanded playlist
								// keeps them.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.folder = currentPlaylist.folder;
									expander.shuffleMode = currentPlaylist.shuffleMode;
									expander.repeatMode = currentPlaylist.repeatMode;
									expander.expandMode = currentPlaylist.expandMode;
									newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
									playlist = newPlaylist;
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, currentPlaylist.id);
					}
					// If the expander was cancelled during expansion, the built playlist is
					// discarded and CANCELLED_EXPANDING is reported.
					if (expander == null || !expander.isCancelled()) { // expansion not cancelled
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist from before expansion, because
							// currentPlaylist is replaced with the new one only afterwards.
							AudioService.onPlaylistExpanded(currentPlaylist);
							if (playlist != null) {
								// broadcast successful expansion
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced so that a later SAVE writes the expanded playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding) {
								// Runs on the same worker thread, so the SAVED broadcast always
								// follows the EXPANDED one.
								savePlaylist(newPlaylist, playlistFileName);
							}
						} else {
							// expansion failed.
							// broadcast failure
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String)null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					}
				} else {
					// Reached when nothing has been loaded or set, so there is no playlist id to
					// report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist, as when nothing has been loaded in this process, ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Wraps the playlist in a new loader that replaces the loader field, so a later cancel or
	 * onDestroy acts on this saver rather than on an earlier load.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		} else {
			// Set again because the save-after-expand path arrives here with status EXPANDED;
			// SAVING tells onDestroy to leave the loader alone.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFileName, null);
				}
			}
		}
	}

	/**
	 * The in-memory field serves onDestroy and broadcasts; commit() writes synchronously, so the
	 * stored value is updated before the next step runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILENAME_ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Takes the status extra from the status field, so callers call setStatus first; a null file
	 * name or id is left out of the broadcast.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which also cancels a pending or running expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components supply the playlist that EXPAND and SAVE work on without loading a
	 * file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status rather than the in-memory field, so they can be
	 * called from any ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
}
