/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. The status is kept in a volatile field and
 * also written to private SharedPreferences, so the static query helpers can read it without a
 * service instance. A loaded or expanded playlist goes into a static field that EXPAND and SAVE
 * read, so EXPAND needs an earlier successful LOAD. CANCEL is handled in onStartCommand on the
 * main thread, before the intent is queued, by flagging the loader and expander that the worker is
 * using.
 */
package com.syrania.operamusicradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for playlists in the Radio249825.  It provides
 * functionality for loading, expanding and saving playlists.
 * <p>
 * The class defines these actions:
 * <ul>
 * <li> LOAD
 * <li> EXPAND
 * <li> SAVE
 * <li> CANCEL
 * </ul>
 * <p>
 * It sends these local broadcasts:
 * <ul>
 * <li> PLAYLIST_LOADED
 * <li> PLAYLIST_NOT_LOADED
 * <li> PLAYLIST_EXPANDED
 * <li> PLAYLIST_SAVED
 * <li> ERROR
 * </ul>
 */
public class Radio249825_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX =
		"com.syrania.operamusicradio.Radio249825.PlaylistManager.";

	private static final String EXTRA_PREFIX =
		"com.syrania.operamusicradio.PlaylistManager.extra.";

	/**
	 * Names the preferences file that holds the status under KEY_STATUS, so the status outlives
	 * each service instance.
	 */
	private static final String PREFERENCES_NAME =
		"com.syrania.operamusicradio.Radio249825.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";

	/** Action to load a playlist.  Pass in the file name to read equal to the
	 *  {@link #EXTRA_FILENAME} extra. */
	public static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	/** Action to expand the already loaded playlist. */
	public static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	/** Action to save the already expanded playlist.  Pass in the file name to save equal to the
	 *  {@link #EXTRA_FILENAME} extra. */
	public static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	/** Action to cancel any current load or expansion. */
	public static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

	/** Broadcast action when the playlist is successfully loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/** Broadcast action when the playlist is unable to be loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast action when the playlist is successfully saved. */
	public static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/** Broadcast action when the playlist is successfully expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** Broadcast action when an operation fails or is cancelled. */
	public static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extras read from incoming action intents and written to outgoing broadcasts.
	 */
	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of 0 or less turns off the age check; when the extra is absent, LOAD uses
	 * DEFAULT_MAX_AGE_MILLISECS.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * These four ids must name string-array resources; an absent extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Honoured only together with a non-empty EXTRA_FILENAME.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/** The currently active playlist. Some operations (e.g., expansion) are done to
	 *  this playlist as opposed to being specified using an explicit file name. */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy set these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, it stays true for this instance, so any LOAD or EXPAND still queued reports
	 * cancellation.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio249825_PlaylistManager() {
		super("Radio249825_PlaylistManager");
	}

	/**
	 * A max age of 0 skips the staleness check, so any file that reads without error is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio249825_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns null when the file is missing, stale or unreadable, or when the loader was cancelled
	 * or failed; in the last two cases the status is left as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastLoadTime = loader.timestamp;
					long age = time - lastLoadTime;
					// With maxAge 86,400,000 and a timestamp one hour old, age is 3,600,000 and
					// the playlist is accepted; a negative age (timestamp in the future) counts as
					// STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException, so a missing file gives
				// NOT_FOUND rather than ERROR_LOADING.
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
	 * Returns UNKNOWN if no status has been stored; valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			String statusName = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the playlist that later operations (e.g., expansion and saving) act on.
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename, like an IOException, falls through to
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here skips the shared error path below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so getStatus in another component sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status from the field, so callers must call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status, not the field, so they work while no service instance
	 * exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every action path broadcasts, so this must be set before any intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader busy saving is not marked cancelled, so a save in progress at shutdown is left
		// to run.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename gives ERROR_LOADING without calling loadPlaylist.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, age);

				// Checked after loading, so a cancellation that arrives mid-load discards a
				// playlist that did load; the expander check covers an expander left over from an
				// earlier EXPAND in this instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist changes only when a load succeeds.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why the load failed, for example STALE or
					// NOT_FOUND.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// Snapshot of the static field, used for the whole expansion.
				Playlist oldPlaylist = currentPlaylist;

				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test when the flag is true; savePlaylist
					// then reports ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						playlist = null;
					}
					else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								// getStringArray throws Resources.NotFoundException for an id that
								// is not a string array, including the default 0.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Carry the loaded playlist's properties over to the expanded one
								expander.folder = oldPlaylist.folder;
								expander.shuffleMode = oldPlaylist.shuffleMode;
								expander.repeatMode = oldPlaylist.repeatMode;
								expander.expandMode = oldPlaylist.expandMode;

								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel from onStartCommand or onDestroy during expansion discards the
					// result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the old playlist before the static field is replaced.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save follows the EXPANDED broadcast, so receivers see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED.
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No playlist has been loaded, so the error carries neither a filename nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Whichever playlist was last loaded or expanded.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This should stop load or expansion processing by the service
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy also cancels the loader and the expander.
				stopSelf();
			}
		}
		// Queues every intent, CANCEL included, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
