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
 * Manages loading and saving of playlist files. It also manages expanding of the current playlist.
 * 
 * Loading, saving and expanding of playlists is done on the worker thread of this service.
 */
public class Radio249843_PlaylistManager extends IntentService {
	/**
	 * URI prefix for an action name in this package.
	 */
	public static String getActionPrefix() {
		return "com.syrania.operamusicradio.Radio249843.PlaylistManager.";
	}
	/**
	 * Prefix for the names of the intent extras.
	 */
	private static final String EXTRA_PREFIX = "com.syrania.operamusicradio.PlaylistManager.extra";
	/**
	 * Intent action to load a playlist. The file name is provided using the {@link #EXTRA_FILENAME} parameter of the intent extras. 
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * Intent extra keyed constant for the file name of a playlist.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	/**
	 * Intent extra keyed constant for maximum age in milliseconds of the playlist file to be accepted. 
	 * If the playlist is older it is considered stale.<br/>
	 * If zero or less, no age limit is imposed and the loaded playlist file is considered always fresh.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	/**
	 * Intent action to cancel the currently running background task.
	 */
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * Intent extra to save the playlist being expanded after expansion is complete. Use {@link #EXTRA_FILENAME} to specify the file name to save to.
	 * If not present the newly expanded playlist is not saved to storage.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	/**
	 * Intent action indicating a playlist file was successfully loaded. The file name is provided using the {@link #EXTRA_FILENAME} parameter.
	 */
	static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Intent action indicating a playlist file was not loaded. The file name is provided using the {@link #EXTRA_FILENAME} parameter.
	 */
	static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Intent action indicating a playlist file has been saved. The file name is provided using the {@link #EXTRA_FILENAME} parameter.
	 */
	static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Intent extra containing the name of the current PlaylistStatus.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	/**
	 * Intent extra key used to specify an ID of a Playlist that was just loaded or that is being operated on.
	 */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	/**
	 * Intent extra keyed with the resource ID of string array of audio files to use in expanding. 
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	/**
	 * Intent extra keyed with the resource ID of string array of titles to correspond to the files.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	/**
	 * Intent extra keyed with the resource ID of string array of descriptions to correspond to the files.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	/**
	 * Intent extra keyed with the resource ID of string array of track types to correspond to the files.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	/**
	 * Intent action to expand the current playlist using the string array resources given by the *_RES_ID extras.
	 * Results are reported in an ACTION_ERROR broadcast or in ACTION_PLAYLIST_EXPANDED.
	 */
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/**
	 * Intent action to save the current playlist to the file given by the {@link #EXTRA_FILENAME} extra.
	 */
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/**
	 * Intent broadcast indicating the current playlist was expanded. The ID of the new playlist is given by the {@link #EXTRA_PLAYLIST_ID} parameter.
	 */
	static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * The Playlist object last successfully loaded from storage or created during expansion.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Used for reading and saving playlist files.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Used for expanding the current playlist.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Is the current operation to be cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Broadcasts status.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Current status, also kept in the shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Creates an intent that loads the given playlist file without an age limit.
	 */
	static Intent createLoadIntent(Context context, String file) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio249843_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Name for this service worker thread.
	 */
	public Radio249843_PlaylistManager() {
		super("Radio249843_PlaylistManager");
	}

	/**
	 * Shared preferences name used for storing the state of the PlaylistManager.
	 */
	private static final String PLAYLIST_PREFERENCES_NAME = getActionPrefix().substring(0, 
			getActionPrefix().length()-1);
	/**
	 * Preference key under which the status is stored.
	 */
	private static final String PLAYLIST_PREFERENCES = "STATUS";
	/**
	 * Called to get the last stored status of the PlaylistManager.
	 * @param contextWrapper Used to obtain the shared preferences where the status is kept.
	 * @return The stored status of the PlaylistManager or UNKNOWN if none is stored. 
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPreferences = contextWrapper.getSharedPreferences(PLAYLIST_PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		if (playlistPreferences!=null && playlistPreferences.contains(PLAYLIST_PREFERENCES))
			status = PlaylistStatus.valueOf(playlistPreferences.getString(PLAYLIST_PREFERENCES, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Sets the current playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @param contextWrapper Used to obtain the shared preferences where the playlist status is kept.
	 * @return True if playlist manager is expanding playlist; False otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
		return expanding;
	}
	/**
	 * @return True if playlist manager is loading or expanding playlist; False otherwise.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		boolean loading = status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
		return loading;
	}
	/**
	 * @return True if playlist manager is saving or expanding playlist; False otherwise.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		boolean saving = status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
		return saving;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader!=null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander!=null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (status!=PlaylistStatus.SAVING
				&& playlistLoader!=null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (playlistExpander!=null && (playlistExpander.isPending() || playlistExpander.isRunning())) 
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			//one day by default
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if(filename==null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			//load it
			Playlist playlist = loadPlaylist(filename, maxAge);
			if (cancelled
					|| (playlistLoader!=null && playlistLoader.isCancelled())
					|| (playlistExpander!=null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			//broadcast whether we got it or not
			if (playlist!=null) { //in the FRESH case
				if (playlist!=null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else { //in the STALE, NOT_FOUND and ERROR cases
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) { //expand currentPlaylist with the string array resources
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist source = currentPlaylist;
			if (source==null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = source.id;
			
			int mediaStoreIdsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist creation = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
			}
			else {
				//make a complete playlist out of the arrays
				Resources resources = getResources();
				if (resources!=null) {
					playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
					if (playlistExpander!=null) {
						String[] files = resources.getStringArray(mediaStoreIdsResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] types = resources.getStringArray(trackTypesResId);
						playlistExpander.folder = source.folder;
						playlistExpander.shuffleMode = source.shuffleMode;
						playlistExpander.repeatMode = source.repeatMode;
						playlistExpander.expandMode = source.expandMode;
						creation = playlistExpander.expand(files, titles, descriptions, types).build();
					}
				}
			}
			if (playlistExpander!=null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			//broadcast the results
			if (creation!=null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(source);
				
				//broadcast the ID of the new one
				if (creation!=null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = creation;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, creation.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				//save it (PLAYLIST_SAVED will be broadcast)
				if (saveAfterExpanding) {
					savePlaylist(creation, filename);
					return;
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist source = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(source, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			//handled in onStartCommand
		}
	}
	
	/**
	 * 
	 * @param filename Name of the playlist file.
	 * @param maxAge If > 0 then a loaded playlist older than this (in milliseconds) is considered stale.
	 * @return Playlist file loaded into a Playlist object, or null if it was not loaded or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader==null)
			return playlist;
		try {
			long now = System.currentTimeMillis();
			playlistLoader.load(Radio249843_PlaylistManager.this, filename);
			if ((playlistLoader.isCancelled() || playlistLoader.hasFailed()))
				return playlist;
			long age = now-playlistLoader.timestamp;
			if (maxAge<=0 || (age>=0 && age<=maxAge)) {
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				//set as current playlist for audio service
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			}
			setStatus(PlaylistStatus.STALE);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader==null)
				return;
			try {
				playlistLoader.save(Radio249843_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				//broadcast saved status
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences playlistPreferences = getSharedPreferences(PLAYLIST_PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		if(playlistPreferences!=null) {
			SharedPreferences.Editor prefsEditor = playlistPreferences.edit();
			if(prefsEditor!=null) {
				prefsEditor.putString(PLAYLIST_PREFERENCES, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Intent action broadcast when an operation fails or is cancelled.
	 */
	public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
}
