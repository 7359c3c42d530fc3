/*
 * Runs playlist work in the background as an IntentService: LOAD reads a playlist file and checks
 * its age, EXPAND builds a new playlist from string-array resources using the settings of the
 * stored one, and SAVE writes the stored playlist to a file. The playlist being worked on sits in
 * a static field, so EXPAND and SAVE depend on one stored earlier by LOAD, a previous EXPAND or
 * setLoadedPlaylist. Each action records its status both in a field and in shared preferences,
 * which other components read through readStatus and the is... helpers, and results go out as
 * local broadcasts. CANCEL is caught in onStartCommand on the main thread, where it flags the
 * running loader or expander.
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

public class Radio250266_PlaylistManager extends IntentService {
	
	// Intent actions
	public static String getActionPrefix() {
		return "com.syrania.operamusicradio.Radio250266.PlaylistManager.";
	}
	
	/**
	 * Action strings are built from the shared prefix when the class initialises, and
	 * onHandleIntent dispatches an intent by comparing its action with these.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends without a playlist; EXTRA_STATUS carries the reason, such as STALE or
	 * NOT_FOUND.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// Intent extras
	private static final String EXTRA_FILENAME = "com.syrania.operamusicradio.PlaylistManager.extra.FILENAME";
	/**
	 * Age limit for the loaded file. A value of 0 turns the check off, and an intent without this
	 * extra gets 86,400,000 ms (24 hours) in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	private static final String EXTRA_FILES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.syrania.operamusicradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID"; 
	
	// Shared preferences
	private static final String PREFS_NAME = getActionPrefix()
			.replaceAll(".$", "");
	/**
	 * The status is stored under this key in a preferences file named after the action prefix with
	 * its last character, the trailing dot, removed by replaceAll(".$", "").
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Set in onCreate; every result broadcast goes through it, so the broadcasts stay inside this
	 * app's process.
	 */
	private LocalBroadcastManager broadcastManager;
		
	// Playlist the service is currently working on
	private static Playlist loadedPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;	
	
	/**
	 * Returns UNKNOWN when nothing is stored. setStatus writes name(), so valueOf maps the stored
	 * value back, and a string that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}
	
	/**
	 * loadedPlaylist is static, so it outlives a single service instance for as long as the
	 * process lives; LOAD and a successful EXPAND replace it.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * True if the stored status says the playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio250266_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True if the stored status says the playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio250266_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True if the stored status says the playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio250266_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Creates an intent that loads a playlist file in the background.
	 * 
	 * On success {@link #BROADCAST_PLAYLIST_LOADED} is broadcast; otherwise 
	 * {@link #BROADCAST_PLAYLIST_NOT_LOADED} or {@link #BROADCAST_ERROR}.
	 * The maximum age is set to 0, so the file's age is not checked.
	 * 
	 * @param context Android context
	 * @param filename Full path of the file to be loaded
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,	Radio250266_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(intent);			
	}
		
	/**
	 * Returns the playlist only when the load is successful, not cancelled and fresh enough.
	 * Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING where one of those is
	 * the cause; a cancelled or failed loader leaves the status unchanged here.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist result = null;		

		loader = new Playlist.PlaylistLoader(); 
		
		if (loader != null) {
			PlaylistStatus statusCode;
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the
					// age is over the limit and the file is STALE. A negative age, meaning a
					// timestamp later than now, is also STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);	
					// AudioService is told before onHandleIntent sends the LOADED broadcast.
					AudioService.onPlaylistLoaded(result);
				}
				return result;
			} catch (FileNotFoundException e) {
				statusCode = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				statusCode = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(statusCode);
		}
		
		return result;
	}
	
	public Radio250266_PlaylistManager() {
		super("Radio250266_PlaylistManager");
	}

	/**
	 * Needs a playlist and a non-empty filename. A missing input or an IOException ends in
	 * ERROR_SAVING and an error broadcast that carries the filename. It replaces the loader field,
	 * so a cancel during a save targets this loader.
	 */
	private void savePlaylist(Playlist targetPlaylist, String filename) {
		boolean error = false;
		if (targetPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(targetPlaylist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}	
		} else {
			error = true;
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}	 

	/**
	 * commit() writes synchronously, so readStatus in any component sees the new value as soon as
	 * this returns; the field copy is what broadcastError and onDestroy read.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, newStatus.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS comes from the current status field, so callers must set the status first; a
	 * null filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String targetPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (targetPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, targetPlaylistId);
		}			
		broadcastManager.sendBroadcast(intent); 						
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every result is sent through this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time in arrival order, so an
		// EXPAND or SAVE queued after a LOAD sees the playlist that load stored.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {					
					Playlist targetPlaylist = loadPlaylistFile(filename, maxAgeMillis);
					
					// Checked after loading because a cancel can arrive from onStartCommand at any
					// point during the load; a cancel wins over any result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (targetPlaylist != null) {
						if (targetPlaylist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so a receiver
							// calling getLoadedPlaylist gets the new one.
							loadedPlaylist = targetPlaylist;
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, targetPlaylist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					} else {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}				
			} else if (ACTION_EXPAND.equals(action)) {
				// Without a stored playlist the request ends in ERROR_EXPANDING, and the error
				// broadcast carries neither a filename nor an id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist savedPlaylist = getLoadedPlaylist();				
				if (savedPlaylist != null) {
					String targetPlaylistId = savedPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, whatever the extra says.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Creates a new expanded playlist from resources and uses it to replace the current playlist
					Playlist newPlaylist = null;
					// A cancel received before this point skips building the new playlist, so
					// newPlaylist stays null.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savedPlaylist.id);
					} else {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.name); 
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] names = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander currentExpander = expander;
								// The new playlist keeps the folder and the shuffle, repeat and
								// expand modes of the one it replaces.
								currentExpander.folder = savedPlaylist.folder;
								currentExpander.shuffleMode = savedPlaylist.shuffleMode;
								currentExpander.repeatMode = savedPlaylist.repeatMode;
								currentExpander.expandMode = savedPlaylist.expandMode;
								newPlaylist = currentExpander.expand(files, names, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during expansion is read from the expander itself, which
					// onStartCommand or onDestroy flags.
					if (expander == null || !expander.isCancelled()) {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the playlist that was expanded, before
							// loadedPlaylist is swapped for the new one.
							AudioService.onPlaylistExpanded(savedPlaylist);

							if (newPlaylist != null) {
								Intent bcastIntent = new Intent();
								bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = newPlaylist;
								bcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(bcastIntent);
							}
							
							// Saving happens after the EXPANDED broadcast, so the status then
							// moves on to SAVING and finally to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);			
							broadcastError(null, targetPlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, targetPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as an intent arrives, ahead of the queue, which lets
		// CANCEL reach a load or expand already running in onHandleIntent. Other actions go
		// straight on to the queue.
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
				// stopSelf ends the service, so onDestroy also cancels any pending or running
				// loader or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so the loader is only cancelled here when the
		// status is not SAVING.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}	
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
