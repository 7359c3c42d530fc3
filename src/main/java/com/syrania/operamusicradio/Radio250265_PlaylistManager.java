/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued request at a
 * time, and reports each outcome through local broadcasts whose action and extra keys are built
 * from two prefixes. A cancel request is handled early in onStartCommand on the main thread, so it
 * can stop a load or expansion that is already running. Status is kept in a volatile field and
 * also committed to private SharedPreferences, which lets the static getStatus helpers read it
 * from any component. The loaded or expanded playlist lives in a static field, so an expand or
 * save request works on whatever a prior load or setCurrentPlaylist left there.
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

public class Radio250265_PlaylistManager extends IntentService {

	/**
	 * Held in a field so that onStartCommand and onDestroy, which run on the main thread, can
	 * cancel an expansion running on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request; it is checked after a load returns and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The same value is committed to SharedPreferences by setStatus; broadcastError and the
	 * not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status	= PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so that it outlives any one service instance and can be read through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	// Class methods
	static Intent 			createLoadIntent(Context context, String filename) { Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Radio250265_PlaylistManager.class); intent.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename); intent.putExtra(getExtraPrefix() + EXTRA_MAX_AGE_MILLISECS, 0L); return intent; }
	/**
	 * Returns UNKNOWN when the preferences are missing or no status has been stored yet.
	 */
	static PlaylistStatus	getStatus(ContextWrapper context) { PlaylistStatus result = PlaylistStatus.UNKNOWN; SharedPreferences prefs = context.getSharedPreferences("com.syrania.operamusicradio.Radio250265.PlaylistManager", MODE_PRIVATE); if(prefs != null && prefs.contains("STATUS")) result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); return result; }
	static Playlist			getCurrentPlaylist()						{ return currentPlaylist; }
	static boolean			isExpanding(ContextWrapper context) { return (getStatus(context) == PlaylistStatus.EXPANDING)								; } 
	static boolean			isLoadingOrExpanding(ContextWrapper context){ PlaylistStatus st = getStatus(context); return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING)	; } 
	static boolean			isSavingOrExpanding(ContextWrapper context) { PlaylistStatus st = getStatus(context); return (st == PlaylistStatus.SAVING  || st == PlaylistStatus.EXPANDING)	; } 
	/**
	 * Prepended to every ACTION_* and BROADCAST_* constant, so a load request's action is this
	 * prefix followed by "action.LOAD".
	 */
	public static String 	getActionPrefix()							{ return "com.syrania.operamusicradio.Radio250265.PlaylistManager."				; }
	/**
	 * Extra keys use their own prefix, separate from the action prefix, so receivers must also
	 * build keys as this prefix plus an EXTRA_* name.
	 */
	private static String	getExtraPrefix()							{ return "com.syrania.operamusicradio.PlaylistManager.extra."						; }
	static void 			setCurrentPlaylist(Playlist playlist)		{ Radio250265_PlaylistManager.currentPlaylist = playlist																; }
	
	// Constants
	static final String	ACTION_LOAD		= "action.LOAD"		;
	static final String	ACTION_EXPAND	= "action.EXPAND"	;
	static final String	ACTION_SAVE		= "action.SAVE"		;
	static final String	ACTION_CANCEL	= "action.CANCEL"	;
	
	static final String	EXTRA_PLAYLIST_ID			= "PLAYLIST_ID"				;
	static final String	EXTRA_FILENAME				= "FILENAME"				;
	static final String	EXTRA_MAX_AGE_MILLISECS		= "MAX_AGE_MILLISECS"		; // maximum age in milliseconds of a stored playlist file; an older file is reported as stale and not loaded. Zero or less disables the age check.
	/**
	 * The four resource ids name string arrays that are read together and passed to the expander
	 * as names, titles, descriptions and track types.
	 */
	static final String	EXTRA_FILES_RES_ID			= "FILES_RES_ID"			;
	static final String	EXTRA_TITLES_RES_ID			= "TITLES_RES_ID"			;
	static final String	EXTRA_DESCRIPTIONS_RES_ID	= "DESCRIPTIONS_RES_ID"		;
	static final String	EXTRA_TRACK_TYPES_RES_ID	= "TRACK_TYPES_RES_ID"		;
	/**
	 * Honored only when the request's filename is not the empty string.
	 */
	static final String	EXTRA_SAVE_AFTER_EXPANDING	= "SAVE_AFTER_EXPANDING"	;
	static final String	EXTRA_STATUS				= "STATUS"					;

	/**
	 * 24 × 60 × 60 × 1000 ms; this is the age limit a load uses when its intent carries no max-age
	 * extra.
	 */
	static final long	MILLISECS_1DAY	= 86400000;

	static final String	BROADCAST_NOT_LOADED				= "broadcast.PLAYLIST_NOT_LOADED"	;
	static final String	BROADCAST_LOADED					= "broadcast.PLAYLIST_LOADED"		;
	static final String	BROADCAST_EXPANDED					= "broadcast.PLAYLIST_EXPANDED"		;
	static final String	BROADCAST_SAVED						= "broadcast.PLAYLIST_SAVED"		;
	static final String	BROADCAST_ERROR						= "broadcast.ERROR"					;

	/**
	 * The string passed to super names the worker thread.
	 */
	public Radio250265_PlaylistManager() {
		super("Radio250265_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the load finished, was not cancelled and passed the age
	 * check. Otherwise it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or
	 * left as LOADING when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The clock is read before loading, so the time spent loading does not add to the
				// file's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a one-day limit, a file stamped 25 hours ago gives 90,000,000
					// > 86,400,000 and is STALE. A timestamp in the future gives a negative age
					// and is treated as stale too.
					long baseTimeMillis = currentTimeMillis - loader.timestamp;
					if (maxAgeMillis > 0 && (baseTimeMillis < 0 || baseTimeMillis > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The current playlist is not set here; onHandleIntent sets it only after
						// its cancellation check.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. On success it
	 * sends BROADCAST_SAVED carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load-time loader; onDestroy leaves this one running while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + BROADCAST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
		} else
			error = true;
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * Receivers tell which step failed from the status name; the filename and playlist id are
	 * added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getExtraPrefix() + EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(getExtraPrefix() + EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.syrania.operamusicradio.Radio250265.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path relies on this being set, so onCreate must run before any intent is
		// handled.
		broadcastManager	= LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is handled here, before the intent is queued, so it takes effect while earlier
		// work is still running. The intent is still passed to super, and its later run through
		// onHandleIntent does nothing.
		if(intent != null) {
			String action = intent.getAction();
			if((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				cancelled = true;
				// Sets the loader's state directly rather than going through a method call.
				if(loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if(expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can deliver a null intent; it is ignored.
		if (intent == null) return;
		final String 	action = intent.getAction();
		if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
			Playlist playlist = null;
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(getExtraPrefix() + EXTRA_FILENAME);
			// A missing extra means a one-day limit. createLoadIntent passes 0, which turns the
			// age check off.
			long maxAgeMillis = intent.getLongExtra(getExtraPrefix() + EXTRA_MAX_AGE_MILLISECS, MILLISECS_1DAY);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);
			// A cancel that arrives during the load wins even if a playlist came back: an error is
			// broadcast and the current playlist stays unchanged.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if(playlist != null) {
				if(playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + BROADCAST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before sending, so a receiver that calls getCurrentPlaylist sees
					// the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
					broadcast.putExtra(getExtraPrefix() + EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// Covers stale, missing, unreadable, failed and cancelled-by-loader loads; the
				// status extra tells them apart.
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + BROADCAST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(getExtraPrefix() + EXTRA_STATUS, status.name());
				broadcast.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else
			if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The local shadows the static field and holds the playlist as it was when
				// expansion started.
				Playlist currentPlaylist = Radio250265_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String originalPlaylistId = currentPlaylist.id;
					Playlist result = null;
					// Each id defaults to 0 when absent. Resources.getStringArray throws for an id
					// that does not exist, so all four extras must be supplied.
					int filesResId = intent.getIntExtra(getExtraPrefix() + EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(getExtraPrefix() + EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(getExtraPrefix() + EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(getExtraPrefix() + EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(getExtraPrefix() + EXTRA_FILENAME);
					// A null filename still passes this test, since "" does not equal null.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(getExtraPrefix() + EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The new expander keeps the current playlist's id and name, and
								// the next lines copy its folder and modes.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (expander != null) {
									String[] names = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] tracktypes = resources.getStringArray(trackTypesResId);
									expander.folder = currentPlaylist.folder;
									expander.shuffleMode = currentPlaylist.shuffleMode;
									expander.repeatMode = currentPlaylist.repeatMode;
									expander.expandMode = currentPlaylist.expandMode;
									result = expander.expand(names, titles, descriptions, tracktypes).build();
								}
							}
						}
					// A cancel during expansion discards any result and reports
					// CANCELLED_EXPANDING with the id from before expansion.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}

					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion; the
						// static field takes the expanded result just below.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + BROADCAST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio250265_PlaylistManager.currentPlaylist = result;
							broadcast.putExtra(getExtraPrefix() + EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// savePlaylist sets its own statuses, so the final status becomes
							// SAVED or ERROR_SAVING instead of EXPANDED.
							savePlaylist(result, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}

					return;
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
		// The load branch falls through to this check, but a load action never matches it.
		if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; a null one ends in ERROR_SAVING.
			savePlaylist(Radio250265_PlaylistManager.currentPlaylist, intent.getStringExtra(getExtraPrefix() + EXTRA_FILENAME));
			return;
		}
		if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {	}
		return;
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the file write is not cut short. A running or
		// pending load or expansion is cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isRunning() || loader.isPending())	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isRunning() || expander.isPending())	expander.cancel();
		}
		super.onDestroy();
	}
}
