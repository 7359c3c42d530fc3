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
 * An {@link IntentService} subclass for managing playlists.
 */
public class Radio250268_PlaylistManager extends IntentService {

	protected static final String PREFS_NAME = "com.syrania.operamusicradio.Radio250268.PlaylistManager";
	protected static final String PREFS_KEY_STATUS = "STATUS";

	private static final String ACTION_EXPAND = "com.syrania.operamusicradio.Radio250268.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.syrania.operamusicradio.Radio250268.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.syrania.operamusicradio.Radio250268.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.syrania.operamusicradio.Radio250268.PlaylistManager.action.CANCEL";

	protected static final String ACTION_PLAYLIST_NOT_LOADED = "com.syrania.operamusicradio.Radio250268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String ACTION_ERROR = "com.syrania.operamusicradio.Radio250268.PlaylistManager.broadcast.ERROR";
	protected static final String ACTION_PLAYLIST_LOADED = "com.syrania.operamusicradio.Radio250268.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String ACTION_PLAYLIST_EXPANDED = "com.syrania.operamusicradio.Radio250268.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String ACTION_PLAYLIST_SAVED = "com.syrania.operamusicradio.Radio250268.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = "com.syrania.operamusicradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	protected static final String EXTRA_STATUS = "com.syrania.operamusicradio.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = "com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID";

	private static Playlist sharedPlaylist;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates a playlist manager service
	 */
	public Radio250268_PlaylistManager() {
		super("Radio250268_PlaylistManager");
	}

	/**
	 * Gets an intent to start this service with load playlist action.
	 * 
	 * @param context
	 *            the context
	 * @param fileName
	 *            the name of the file that the playlist will be loaded from
	 * @return an intent which must be passed to android.content.Context.startService(Intent)
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = null;
		intent = new Intent(ACTION_LOAD, null, context, Radio250268_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads a playlist
	 * 
	 * @param fileName
	 *            the name of the file that the playlist will be loaded from
	 * @param maxAgeMillisecs
	 *            the maximum age (in milliseconds) of a cached playlist saved on the device, 0 or less for any age
	 * @return the loaded playlist, or null if it could not be loaded or is too old
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long date = System.currentTimeMillis();

				playlistLoader.load(this, fileName);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long cacheAge = date - playlistLoader.timestamp;

					if (maxAgeMillisecs <= 0 || (cacheAge >= 0 && cacheAge <= maxAgeMillisecs)) {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Gets the playlist manager status.
	 * 
	 * @param contextWrapper
	 *            the context wrapper whose preferences hold the status
	 * @return status the singleton playlist manager status
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFS_KEY_STATUS)) {
				result = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	public static String getActionPrefix() {
		return "com.syrania.operamusicradio.Radio250268.PlaylistManager.";
	}

	/**
	 * Determines whether or not the playlist manager is currently expanding a playlist
	 * 
	 * @param contextWrapper
	 *            the context wrapper whose preferences hold the status
	 * @return true if the playlist manager is currently expanding a playlist; false otherwise
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether or not the playlist manager is currently loading or expanding a playlist
	 * 
	 * @param contextWrapper
	 *            the context wrapper whose preferences hold the status
	 * @return true if the playlist manager is currently loading or expanding a playlist; false otherwise
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether or not the playlist manager is currently saving or expanding a playlist
	 * 
	 * @param contextWrapper
	 *            the context wrapper whose preferences hold the status
	 * @return true if the playlist manager is currently saving or expanding a playlist; false otherwise
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the shared playlist
	 * 
	 * @param playlist
	 *            the shared playlist
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Gets the shared playlist
	 * 
	 * @return the shared playlist
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Saves a playlist
	 * 
	 * @param playlist
	 *            the playlist to save
	 * @param fileName
	 *            the name of the file that the playlist will be saved to
	 */
	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		if (playlist == null || fileName == null ||  "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();

					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);

					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Broadcasts an error (intent with ACTION_ERROR) with the current status code.
	 * 
	 * @param fileName the file name, if available
	 * @param playlistId the playlist ID, if available
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		final Intent intent = new Intent();

		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sets the playlist manager status
	 * 
	 * @param status
	 *            the playlist manager status
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()	{
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))	{
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))	{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles all playlist action requests (e.g. load, expand, etc.)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent intent2 = new Intent();

								intent2.setAction(ACTION_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								sharedPlaylist = playlist;
								intent2.putExtra(EXTRA_FILENAME, fileName);
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(intent2);
							}
						}
						else {
							final Intent intent2 = new Intent();

							intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							intent2.putExtra(EXTRA_STATUS, status.name());
							intent2.putExtra(EXTRA_FILENAME, fileName);

							broadcastManager.sendBroadcast(intent2);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist inputPlaylist = sharedPlaylist;
				if (inputPlaylist != null)
				{
					final String playlistId = inputPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding = !"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist resultPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
					}
					else if (inputPlaylist != null)	{
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
								playlistExpander.folder = inputPlaylist.folder;
								playlistExpander.shuffleMode = inputPlaylist.shuffleMode;
								playlistExpander.repeatMode = inputPlaylist.repeatMode;
								playlistExpander.expandMode = inputPlaylist.expandMode;

								resultPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypeStrings).build();
							}
						}

					}

					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (resultPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(inputPlaylist);

						if (resultPlaylist != null)
						{
							Intent intent2 = new Intent();
							intent2.setAction(ACTION_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = resultPlaylist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);

							broadcastManager.sendBroadcast(intent2);
						}

						if (saveAfterExpanding)
						{
							savePlaylist(resultPlaylist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sharedPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Handle cancel command.
	 *
	 * @param intent the intent for the request to start the service
	 * @param flags additional data about this start request
	 * @param startId a unique integer representing this specific request to start
	 * @return the result of the superclass implementation
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// Mark cancel requested
				cancelled = true;

				if (playlistLoader != null)	{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stop the service
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
