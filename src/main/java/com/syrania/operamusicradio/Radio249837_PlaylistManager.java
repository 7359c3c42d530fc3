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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio249837_PlaylistManager extends IntentService {
	private static final String INTENT_PREFIX = "com.syrania.operamusicradio.Radio249837.PlaylistManager.";

	private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.syrania.operamusicradio.PlaylistManager.extra.";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String BC_INTENT_PREFIX = INTENT_PREFIX + "broadcast.";
	private static final String BC_ACTION_ERROR = BC_INTENT_PREFIX + "ERROR";
	private static final String BC_ACTION_PLAYLIST_EXPANDED = BC_INTENT_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BC_ACTION_PLAYLIST_LOADED = BC_INTENT_PREFIX + "PLAYLIST_LOADED";
	private static final String BC_ACTION_PLAYLIST_NOT_LOADED = BC_INTENT_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BC_ACTION_PLAYLIST_SAVED = BC_INTENT_PREFIX + "PLAYLIST_SAVED";
	private static final String PREFS_NAME = "com.syrania.operamusicradio.Radio249837.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	private static Playlist currentPlaylist;

	/**
	 * A PlaylistLoader object that this service uses to load and save playlist files.
	 * A reference to this is kept here so that it can be cancelled when the service stops.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * A PlaylistExpander object that this service uses to expand the current playlist
	 * from the string array resources named in the Intent that activates this service.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * The status of this service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Indicates whether or not the current operation has been cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * BroadcastManager used to broadcast the results of this service's operations.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;


	public Radio249837_PlaylistManager() {
		super("Radio249837_PlaylistManager");
	}

	/**
	 * Creates an Intent to instruct this service to load the specified playlist
	 * file from internal storage.
	 *
	 * @param context  The current context.
	 * @param filename The fully-qualified path to the playlist file to be loaded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio249837_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist stored in the specified file. Returns null if the playlist is older
	 * than the given maximum age, could not be loaded, or loading was interrupted.
	 */
	private Playlist loadPlaylist(String filename, long purgeTimeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long currentTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Only a loader that was neither cancelled nor paused has a playlist to hand over
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long playlistAgeMillisecs = currentTimeMillisecs - playlistLoader.timestamp;
					if (purgeTimeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > purgeTimeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException playlistNotFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException errorLoading) {
				errorLoading.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper con) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = con.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getIntentPrefix() {
		return INTENT_PREFIX;
	}

	/**
	 * Makes the specified playList available to other classes in this package.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the specified file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BC_ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException errorSaving) {
				errorSaving.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status of this service
	 *
	 * @param status The status of this service
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts a #BC_ACTION_ERROR intent which includes the status of this service
	 *
	 * @param filename   The filename that was attempted to be loaded or saved
	 * @param playlistId The id of the playlist concerned
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BC_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper con) {
		return readStatus(con) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper con) {
		PlaylistStatus status = readStatus(con);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper con) {
		PlaylistStatus status = readStatus(con);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Loads, expands and/or saves a playlist.
	 *
	 * @param intent Expected extras:<br/>
	 *               ACTION_LOAD:<br/>
	 *               EXTRA_FILENAME: The fully-qualified filename to be loaded.<br/>
	 *               EXTRA_MAX_AGE_MILLISECS: If the file is older than this, playlist won't be loaded.<br/>
	 *               <p/>
	 *               ACTION_EXPAND:<br/>
	 *               EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and<br/>
	 *               EXTRA_TRACK_TYPES_RES_ID: the string array resources the current playlist is expanded from.<br/>
	 *               EXTRA_SAVE_AFTER_EXPANDING: If true, the expanded playlist is saved to EXTRA_FILENAME.<br/>
	 *               </p>
	 *               <p/>
	 *               ACTION_SAVE:<br/>
	 *               EXTRA_FILENAME: The fully-qualified filename to save the current playlist to.<br/>
	 *               </p>
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							Intent result = new Intent();
							result.setAction(BC_ACTION_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							result.putExtra(EXTRA_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(result);
						} else {
							if (playlist != null) {
								Intent result = new Intent();
								result.setAction(BC_ACTION_PLAYLIST_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								result.putExtra(EXTRA_FILENAME, filename);
								result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(result);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding =
							!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander =
									new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (playlistExpander != null) {
								String[] audioFilenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.folder =
										sourcePlaylist.folder;
								playlistExpander.shuffleMode =
										sourcePlaylist.shuffleMode;
								playlistExpander.repeatMode =
										sourcePlaylist.repeatMode;
								playlistExpander.expandMode =
										sourcePlaylist.expandMode;
								playlist =
										playlistExpander.expand(
												audioFilenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction(BC_ACTION_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(result);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else { // error expanding
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
