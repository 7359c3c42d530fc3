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
 * A service based on IntentService that loads, expands and saves Playlists on a background thread. 
 * 
 * <p>It accepts Intents with actions for all supported operations, extracts parameters, 
 * runs the requested operation (after performing any required internal state change) on a 
 * background worker thread, and reports the result with local broadcasts. 
 */
public class Radio249841_PlaylistManager extends IntentService {

	//=============================================================================================
    //Constants
    //=============================================================================================

	/** Prefix of the actions handled and broadcast by this service */
	private static final String PLAYLIST_MANAGER_INTENT_PREFIX = "com.syrania.operamusicradio.Radio249841.PlaylistManager.";

	/** Prefix of the extras */
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.syrania.operamusicradio.PlaylistManager.";

	/** Name of the preferences file that keeps the status */
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.syrania.operamusicradio.Radio249841.PlaylistManager";

	/** Preferences key of the status */
	private static final String STATUS_KEY = "STATUS";

	public static String getActionPrefix() { return PLAYLIST_MANAGER_INTENT_PREFIX; }
	
	/** Intent actions */
	
	/** 
	 * An action specifying loading a Playlist by name. The filename should be given as extra data.
	 */
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_INTENT_PREFIX + "action.LOAD";
	
	/** An action that tells the worker to cancel loading or expanding the Playlist it is working on. */
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_INTENT_PREFIX + "action.CANCEL";

	/**
	 * An action that tells the worker to expand the current Playlist, using the string-array resources given as extras. 
	 * The current Playlist should be loaded first.
	 *
	 * <p>If a filename is given and SAVE_AFTER_EXPANDING is set, the expanded Playlist will be saved with that name.
	 */
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_INTENT_PREFIX + "action.EXPAND";

	/** 
	 * An action specifying saving the current Playlist under a given name. The filename should be given as extra data. 
	 */
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_INTENT_PREFIX + "action.SAVE";
	
	/** Extra information passed as part of an Intent */
	
	/** Extra data used by EXPAND. A resource id of a <code>string-array</code> resource with the files. */
	private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	/** Extra data used by EXPAND. A resource id of a <code>string-array</code> resource with the titles. */
	private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	/** The filename used by ACTION_LOAD, ACTION_SAVE and ACTION_EXPAND */
	private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME";

	/** Extra data optionally used by ACTION_EXPAND. Whether the expanded Playlist should be saved under the given filename. Optional. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/** Do not load the playlist if the copy already stored locally is older than this extra, value is in milliseconds; ignored unless positive  */
	private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/** Extra data used by EXPAND. A resource id of a <code>string-array</code> resource with the descriptions. */
	private static final String	EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	/** Extra data used by EXPAND. A resource id of a <code>string-array</code> resource with the track types. */
	private static final String	EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/** An optional extra data item identifying a playlist */
	private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/** The status of the PlaylistManager, sent with errors */
	private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS";

	//intent actions broadcast to report the results of what the worker thread just did
	
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String	ACTION_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String	ACTION_BROADCAST_ERROR = PLAYLIST_MANAGER_INTENT_PREFIX + "broadcast.ERROR";
	
	//===============================================================================================
	//Static (class) members
	//===============================================================================================

	/** A static reference to the current playlist, shared between the activity and the service. */ 
	private static Playlist currentPlaylist = null;


	//===============================================================================================
	//Instance members
	//===============================================================================================

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	//===============================================================================================
	//Constructors
	//===============================================================================================
	
	public Radio249841_PlaylistManager() {
		super("Radio249841_PlaylistManager");
	}

	//===============================================================================================
	//Static helpers
	//===============================================================================================

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio249841_PlaylistManager.currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio249841_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				retVal = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retVal;
	}

	//===============================================================================================
	//Instance methods
	//===============================================================================================

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

		
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist retVal = null;
		long milliseconds = 0;
		playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader) {
			try {
				milliseconds = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					milliseconds = milliseconds - playlistLoader.timestamp;
					if (//the playlist is not fresh only if max age is positive and age is over max age
							(maxAgeMillis > 0) 
								&& (
									//a negative age counts as stale too
									milliseconds < 0 
									|| milliseconds > maxAgeMillis)
								) {
						setStatus(PlaylistStatus.STALE);
					} 
					else {
						retVal = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(retVal);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retVal;
	}
	
	
	
	private void savePlaylist(Playlist playlist, String targetFilename) {
		if ((null == playlist) || (null == targetFilename) || ("".equals(targetFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(targetFilename, null);
		} 
		else {
		
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null != playlistLoader) {
				try {
					playlistLoader.save(this, targetFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, targetFilename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(targetFilename, null);
				}
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	//===============================================================================================
	//Overrides
	//===============================================================================================

	@Override
	public void onCreate() {
	    super.onCreate();
	    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
 	}
	
	/**
	 * Do all necessary cleanup when the service is destroyed
	 */
	@Override
	public void onDestroy() {
		
		//cancel any in-progress work; a running save is left alone
		if ((this.status != PlaylistStatus.SAVING) && (null != playlistLoader) 
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	
	/**
	 * Runs on a background worker thread in the IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				//default: 1 day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				if ((null != filename) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null != playlist) {
						if (null != playlist) {
							//let the UI know that the playlist has been loaded
							Intent resultIntent = new Intent();
							resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; 
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
					else {
						Intent resultIntent = new Intent();
						resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
				} 
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				Playlist current = getCurrentPlaylist();
				if (null == current) {
					//can't do anything
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				} 
				else {
					//get the id of the original loaded playlist
					String originalPlaylistId = current.id;
					//get all the parameters of the operation from the extras
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String targetFileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean isSaving = (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && (!"".equals(targetFileName)));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, current.id);
						expandedPlaylist = null;
					} 
					else if ((current != null) 
							&& ((playlist = current) != null)) {
						Resources resources = getResources();
						if (null != resources) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (null != playlistExpander) {
								String[] fileCode = resources.getStringArray(filesResId);
								String[] nameFragments = resources.getStringArray(namesResId);
								String[] descriptionFragments = resources.getStringArray(descriptionsResId);
								String[] trackTypeFragments = resources.getStringArray(trackTypesResId);
								playlistExpander.folder = playlist.folder;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.repeatMode = playlist.repeatMode;
								playlistExpander.expandMode = playlist.expandMode;
								expandedPlaylist = playlistExpander.expand(fileCode, nameFragments, descriptionFragments, trackTypeFragments).build();
							}
						}
					} 
					

					if ((null != playlistExpander) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, originalPlaylistId);
					}
					else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (null != expandedPlaylist) {
							//notify the UI that the new playlist is ready
							Intent resultIntent = new Intent();
							resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(resultIntent);
						}
						if (isSaving) {
							savePlaylist(expandedPlaylist, targetFileName);
						}
					} 
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, originalPlaylistId);
					}
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), targetFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//handled only in onStartCommand
			}
		}
	}
	
	//======================================================================================
	//Overrides
	//======================================================================================
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((null != intent) && (ACTION_CANCEL.equals(intent.getAction()))) {
			//set the flag checked by the worker thread
			cancelled = true;
			if (null != playlistLoader) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (null != playlistExpander) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
 }
