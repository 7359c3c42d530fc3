/*
 * Background worker that loads a playlist file, builds an expanded playlist from string-array
 * resources, and saves a playlist to a file, handling queued intents one at a time on a worker
 * thread. Results go out as local broadcasts that carry a filename, a playlist id or a status
 * name. The static current playlist links requests: a load or an expand replaces it, and an expand
 * or a save reads it, so those two only have input after something has set it. Every status change
 * is also written to shared preferences, and the static queries read it back from there. A cancel
 * request is acted on in onStartCommand, so it can flag a loader or expander that a running
 * request is still using.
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

public class Radio249847_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX =
		"com.syrania.operamusicradio.Radio249847.PlaylistManager.";

	public static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	
	public static final String ACTION_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME =
		"com.syrania.operamusicradio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
		"com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID =
		"com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
		"com.syrania.operamusicradio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String STATUS_KEY = "STATUS";
	public static final String PLAYLIST_SHARED_PREFS_KEY =
		"com.syrania.operamusicradio.Radio249847.PlaylistManager";
	
	/**
	 * Static, so it outlives each service instance while the process lives and can be read or
	 * replaced from outside through the static accessors.
	 */
	private static Playlist sCurrentPlaylist = null;
	/**
	 * These four are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this class clears this flag, so once a cancel arrives, later loads handled by the
	 * same instance report CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio249847_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		// A max age of 0 turns the staleness check off, because loadPlaylist only applies it when
		// the value is positive.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio249847_PlaylistManager() {
		super("Radio249847_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
	    super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {
		// During a save the loader field holds the saving loader, so it is left alone and the
		// write is not cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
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
		Playlist playlist = null;
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String file = intent.getStringExtra(EXTRA_FILENAME);
			// The 86400000 ms default is one day and applies only when the extra is absent.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			if (file != null && !"".equals(file)) {
				playlist = loadPlaylist(file, maxAgeMillisecs);
				// Cancellation is checked before the result, so a cancelled load reports an error
				// even if a playlist came back.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(file, null);
				} else if (playlist != null) {
					handlePlaylistLoaded(playlist, file);
				} else {
					// The status extra says why nothing loaded, for example STALE or NOT_FOUND, or
					// still LOADING when the loader failed without an exception.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, file);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(file, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist from = sCurrentPlaylist;
			if (from != null) {
				final String playlistId = from.id;
				// A missing extra gives resource id 0, which getStringArray rejects with
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descripResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so the boolean extra alone
				// decides, and savePlaylist then rejects the null name with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(saveFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, from.id);
				} else if (from != null) {
					Resources res = this.getResources();
					if (res != null) {
						// Stored in the field rather than a local so that a cancel or onDestroy
						// can reach it during expand.
						expander = new Playlist.PlaylistExpander(from.id, from.name);
						if (expander != null) {
							final String files[] = res.getStringArray(filesResId);
							final String titles[] = res.getStringArray(titlesResId);
							final String descriptions[] = res.getStringArray(descripResId);
							final String trackTypes[] = res.getStringArray(trackTypesResId);
							// The expanded playlist keeps the source playlist's folder and its
							// shuffle, repeat and expand modes.
							expander.folder = from.folder;
							expander.shuffleMode = from.shuffleMode;
							expander.repeatMode = from.repeatMode;
							expander.expandMode = from.expandMode;
							playlist = expander
									.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// When cancelled before expanding, this still falls through to the error broadcast below
				if (expander != null && expander.isCancelled()) {
					// The id captured before expanding is reported, so receivers can tell which
					// playlist was cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					handlePlaylistExpanded(from, playlist, saveAfterExpanding, saveFilename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String file = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever is current; if nothing is, savePlaylist broadcasts ERROR_SAVING.
			savePlaylist(sCurrentPlaylist, file);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent, where it has no effect.
		return super.onStartCommand(intent, flags, startId);
	}

	private void handlePlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(Radio249847_PlaylistManager.ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast so that receivers calling getCurrentPlaylist see the new
			// playlist.
			sCurrentPlaylist = playlist;
			intent.putExtra(Radio249847_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Radio249847_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void handlePlaylistExpanded(Playlist from, Playlist playlist, 
			boolean saveAfterExpanding, String saveFilename) {
		setStatus(PlaylistStatus.EXPANDED);
		// AudioService is told about the source playlist, not the expanded one.
		AudioService.onPlaylistExpanded(from);
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(Radio249847_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the source as current, so a following save writes the
			// expanded version.
			sCurrentPlaylist = playlist;
			intent.putExtra(Radio249847_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
		if (saveAfterExpanding) {
			savePlaylist(playlist, saveFilename);
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stored in the field so that a cancel can mark it CANCELLED while load is running.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// began.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				// A positive max age rejects files that are too old or dated in the future
				final long age = currentTimeMillis - loader.timestamp;
				// Example: max age 86400000 and a file stamped 25 hours ago gives age 90000000,
				// which is larger, so the status is STALE and null is returned.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService is notified only after a load that passed the age check.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// Each catch sets a status and leaves playlist null, so onHandleIntent broadcasts
				// PLAYLIST_NOT_LOADED with that status.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null filename or an empty filename goes straight to ERROR_SAVING without
	 * touching the loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field together with the SAVING status makes onDestroy skip
			// cancelling this write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				if (false) throw new IOException();
				loader.save(this, filename);
				// Only a successful write broadcasts PLAYLIST_SAVED and returns; an IOException
				// falls through to the error path below.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(Radio249847_PlaylistManager.ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Radio249847_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status extra is whatever the field holds at the time of the call, so callers set the
	 * status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio249847_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Radio249847_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows
	 * it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
			PLAYLIST_SHARED_PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// The enum name is stored and getStatus turns it back with valueOf.
				edit.putString(STATUS_KEY, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Reads the stored value instead of the field, so it works without a service instance and
	 * still returns the last status after the service has stopped.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
	    PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
		    PLAYLIST_SHARED_PREFS_KEY, MODE_PRIVATE);
	    if (prefs != null && prefs.contains(STATUS_KEY)) {
	        final String status = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
	        // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
	        // name.
	        rc = PlaylistStatus.valueOf(status);
	    }
	    return rc;
	}
	
    /**
     * True for LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True for SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True only for EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

	static Playlist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}
	
	/**
	 * Replaces the playlist that later expand and save requests will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		sCurrentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
