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

public class Radio250271_PlaylistManager extends IntentService {
	/**
	 * Current status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Playlist file loader/saver.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	/**
	 * Playlist builder.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;

	/**
	 * Set once a cancel request has been received.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Local broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Most recently loaded playlist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Action intent prefix.
	 */
	private static final String ACTION_PREFIX = "com.syrania.operamusicradio.Radio250271.PlaylistManager.";

	/**
	 * Shared preferences name for the stored status.
	 */
	private static final String PREFS_NAME = "com.syrania.operamusicradio.Radio250271.PlaylistManager";

	/**
	 * Intent extra prefix.
	 */
	private static final String EXTRA_PREFIX = "com.syrania.operamusicradio.PlaylistManager.";

	/**
	 * Action intent to load a playlist file.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action intent to expand a loaded playlist.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Action intent to save a loaded/expanded playlist.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Action intent to cancel current operation.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Local broadcast intent for playlist save completed.
	 */
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Local broadcast intent for playlist load completed.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Local broadcast intent for playlist expand completed.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Local broadcast intent for cancelled/error in load/expand/save.
	 */
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Local broadcast intent for playlist could not be loaded.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Playlist ID.
	 */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Status.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Filename.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * Maximum age.
	 */
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Files string array resource Id.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	/**
	 * Titles string array resource Id.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	/**
	 * Descriptions string array resource Id.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Track types string array resource Id.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Save flag.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Names the worker thread of this IntentService.
	 */
	public Radio250271_PlaylistManager() {
		super("Radio250271_PlaylistManager");
	}
	
	/**
	 * Creates an intent to load a playlist file.
	 * @param context Context.
	 * @param filename Playlist filename. 
	 * @return Intent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent luIntent = new Intent(ACTION_LOAD, null, context, Radio250271_PlaylistManager.class);
		
		luIntent.putExtra(EXTRA_FILENAME, filename);
		luIntent.putExtra(EXTRA_MAX_AGE, 0L);
		
		return luIntent;
	}
	
	/**
	 * Loads a playlist from a single file.
	 * Returns null if a positive max age is given and the file is older than it.
	 * @param filename Playlist filename.
	 * @param maxAgeMillis Maximum age.
	 * @return Playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null) {
			try {
				final long now = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					return playlist;
				}
				
				final long playlistAge = now - playlistFile.timestamp;

				if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Sets shared playlist status.
	 * Used for maintaining state when the service is not running.
	 * @param status Status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences sharedPreferences = getSharedPreferences(Radio250271_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			final SharedPreferences.Editor sharedEditor = sharedPreferences.edit();

			if (sharedEditor != null) {
				sharedEditor.putString("STATUS", status.name());
				sharedEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error for load, expand, save operations as a local broadcast.
	 * In response, BROADCAST_ERROR is broadcast.
	 * @param filename Filename.
	 * @param playlistId Playlist ID.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Returns the most recently loaded playlist, or null.
	 * @return Playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Saves a playlist to a file.
	 * In response, BROADCAST_PLAYLIST_SAVED is broadcast.
	 * @param playlist Playlist.
	 * @param filename Filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		playlistFile = new Playlist.PlaylistLoader(playlist);
		
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				final Intent errorIntent = new Intent();
				errorIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				errorIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(errorIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Returns the action intent prefix.
	 * @return Intent prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns true if the last playlist status code is EXPANDING.
	 * @param service Service Context.
	 * @return true if EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper service) {
		return (Radio250271_PlaylistManager.readStatus(service) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the last playlist status code is LOADING or EXPANDING.
	 * @param service Service Context.
	 * @return true if LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper service) {
		final PlaylistStatus status = Radio250271_PlaylistManager.readStatus(service);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the last playlist status code is SAVING or EXPANDING.
	 * @param service Service Context.
	 * @return true if SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper service) {
		final PlaylistStatus status = Radio250271_PlaylistManager.readStatus(service);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the last playlist status code, or PlaylistStatus.UNKNOWN if none.
	 * @param service Service Context.
	 * @return PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper service) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPreferences = service.getSharedPreferences(Radio250271_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;
	}

	/**
	 * Sets the current loaded playlist. 
	 * Always set when the playlist is loaded or expanded.
	 * @param playlist Playlist.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist; 
	}
	
    /**
     * Lifecycle method.
     */
	@Override
    public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    /**
     * Lifecycle method.
     */
	@Override
    public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles load, expand and save requests on the worker thread.
	 */
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAge);

			if (cancelled || 
				(playlistFile != null && playlistFile.isCancelled()) || 
				(playlistBuilder != null && playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					loadedPlaylist = playlist;
					
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(loadedIntent);
				}
				
				return;
			}

			final Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedIntent.putExtra(EXTRA_STATUS, status.name());
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(loadedIntent);
		} 

		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			final Playlist currentPlaylist = loadedPlaylist;
			
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = currentPlaylist.id;
			
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); 
			
			Playlist playlist = null;
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, currentPlaylist.id);
			}
			else {
				if (currentPlaylist != null) {
					final Resources resources = getResources();
					
					if (resources != null) {
		    			playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
		    			
		    			if (playlistBuilder != null) {
		    				final String[] files = resources.getStringArray(filesResId);
		    				final String[] titles = resources.getStringArray(titlesResId);
		    				final String[] descriptions = resources.getStringArray(descriptionsResId);
		    				final String[] trackTypes = resources.getStringArray(trackTypesResId);
		    				
		    				playlistBuilder.folder = currentPlaylist.folder;
		    				playlistBuilder.shuffleMode = currentPlaylist.shuffleMode;
		    				playlistBuilder.repeatMode = currentPlaylist.repeatMode;
		    				playlistBuilder.expandMode = currentPlaylist.expandMode;
		    				
		    				playlist = 
		    					playlistBuilder.
		    					expand(files, titles, descriptions, trackTypes).
		    					build();
		    			}
					}
				}
			}

			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
	    		// Cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, playlistId);
			}
			else if (playlist != null) {
		    	setStatus(PlaylistStatus.EXPANDED);
		    	
		    	AudioService.onPlaylistExpanded(currentPlaylist);
	    		
	    		if (playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					loadedPlaylist = playlist;
					
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(loadedIntent);
	    		}
		    	
	    		if (saveAfterExpanding) {
	    			savePlaylist(playlist, filename);
	    		}
			}
			else {
	    		// Error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, playlistId);
			}
		} 
    	
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} 

		else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
