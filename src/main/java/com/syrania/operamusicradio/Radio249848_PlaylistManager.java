/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records its progress as a
 * PlaylistStatus in a field and also in private shared preferences, so static helpers such as
 * getStatus can read it without a service instance. The last playlist that was loaded or expanded
 * is held in a static field, and expand and save read it from there. An expand or save therefore
 * only has data after a successful load or a call to setCurrentPlaylist. A cancel intent is
 * handled in onStartCommand on the main thread, which flags the running loader and expander at
 * once instead of waiting in the queue.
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

public class Radio249848_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX
		= "com.syrania.operamusicradio.Radio249848.PlaylistManager.";
	private static final String PREFS_NAME
		= "com.syrania.operamusicradio.Radio249848.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String ACTION_LOAD 
		= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND 
		= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE
		= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL
		= ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED
		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED
		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED
		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR 
		= ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME 
		= "com.syrania.operamusicradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID
		= "com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
		= "com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS
		= "com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS 
		= "com.syrania.operamusicradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID
		= "com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and read or
	 * cancel them while onHandleIntent works on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Mirrored into shared preferences by setStatus; error and not-loaded broadcasts report this
	 * field's name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset here, so every later request on the same
	 * instance is treated as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Assigned in onCreate; every broadcast in this class depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster = null;
	
	/**
	 * Static so it outlives a single service instance; it is also reached through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	public Radio249848_PlaylistManager() {
		super("Radio249848_PlaylistManager");
	}
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, because that check only
	 * applies when maxAgeMillis > 0, so a file of any age loads as FRESH.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(Radio249848_PlaylistManager.ACTION_LOAD, null, 
				context, Radio249848_PlaylistManager.class);
		intent.putExtra(Radio249848_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Radio249848_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null for a stale, missing, unreadable, cancelled or failed load. When the loader
	 * reports cancelled or failed, no status is set here, so the status stays LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			PlaylistStatus newStatus = null;
			try {
				// The time is taken before the load, so time spent reading the file does not add
				// to the computed age.
				final long now = System.currentTimeMillis();
				storage.load(this, fileName);
				if (!storage.isCancelled()
						&& !storage.hasFailed()) {
					final long age = now - storage.timestamp;
					// Example: with a limit of 86400000 and a timestamp 90000000 ms before now,
					// the age is 90000000, which is over the limit, so the result is STALE. A
					// timestamp later than now gives a negative age, which also counts as stale.
					if (maxAgeMillis > 0 
							&& (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					else {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the caller broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
				return playlist;
			}
			catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so other components can query it while the service is not
	 * running. Returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(KEY_STATUS)) {
				final String strStatus = settings.getString(KEY_STATUS, 
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(strStatus);
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty file name ends in ERROR_SAVING and an error broadcast.
	 * Success ends in SAVED and a PLAYLIST_SAVED broadcast that carries the file name.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null 
				|| fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage != null) {
			try {
				storage.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(intent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The extra status name lets receivers tell which step failed. The file name and playlist id
	 * are only added when they are non-null.
	 */
	private void broadcastError(final String fileName, 
			final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING so that a save in progress is not cut short; a
		// pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING
				&& storage != null
				&& (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the file name is checked, so even an empty name
				// passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation takes priority over the result, so a playlist that did load is
					// still reported as CANCELLED_LOADING.
					if (cancelled
							|| (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so receivers that
							// call getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, fileName);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
					}
					else {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING after a failed or cancelled loader.
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(i);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied into a local once, so the rest of the expansion works
				// on one consistent playlist.
				final Playlist tempPlaylist = currentPlaylist;
				if (tempPlaylist != null) {
					final String tempPlaylistId = tempPlaylist.id;
					// Each missing resource id defaults to 0, and all four are passed to
					// getStringArray below.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving requires both the flag and a non-empty name. A null name passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					final Playlist newPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempPlaylist.id);
						newPlaylist = null;
					}
					else if (tempPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The new expander takes its id and name from the source playlist; the
							// folder and the shuffle, repeat and expand modes are copied from it
							// below.
							expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.folder = tempPlaylist.folder;
								currentExpander.shuffleMode = tempPlaylist.shuffleMode;
								currentExpander.repeatMode = tempPlaylist.repeatMode;
								currentExpander.expandMode = tempPlaylist.expandMode;
								newPlaylist = currentExpander.expand(files, 
										titles, 
										descriptions, 
										trackTypes).build();
							}
							else {
								newPlaylist = null;
							}
						}
						else {
							newPlaylist = null;
						}
					}
					else {
						newPlaylist = null;
					}
					// A cancel during expansion wins over a playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempPlaylistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, while the static field and
						// the broadcast use the expanded one.
						AudioService.onPlaylistExpanded(tempPlaylist);
						if (newPlaylist != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before broadcasting, so receivers see the
							// expanded playlist.
							currentPlaylist = newPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, tempPlaylistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a file name nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds at this moment; a null playlist ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
