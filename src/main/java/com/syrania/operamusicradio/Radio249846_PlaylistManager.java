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
 * An {@link IntentService} subclass for handling asynchronous requests to
 * load, expand or save the playlist metadata.
 */
public class Radio249846_PlaylistManager extends IntentService {

	/**
	 * Broadcast Intents sent by the PlaylistManager.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST = "com.syrania.operamusicradio.Radio249846.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.syrania.operamusicradio.Radio249846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = "com.syrania.operamusicradio.Radio249846.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = "com.syrania.operamusicradio.Radio249846.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = "com.syrania.operamusicradio.Radio249846.PlaylistManager.broadcast.ERROR";

	/**
	 * Action Intents to which the PlaylistManager service responds.
	 */
	private static final String LOAD_ACTION = "com.syrania.operamusicradio.Radio249846.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.syrania.operamusicradio.Radio249846.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.syrania.operamusicradio.Radio249846.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.syrania.operamusicradio.Radio249846.PlaylistManager.action.CANCEL";

	/**
	 * Intent parameters.
	 */
	private static final String EXTRA_FILENAME = "com.syrania.operamusicradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.syrania.operamusicradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID  = "com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID";

	/** The name of the shared preferences holding the status. */
	private static final String PREFS_NAME = "com.syrania.operamusicradio.Radio249846.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/** The broadcaster that is used to send local broadcasts. */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/** The Playlist loader. */
	private volatile Playlist.PlaylistLoader loader;

	/** The Playlist expander. */
	private volatile Playlist.PlaylistExpander expander;

	/** The Playlist that is currently loaded. */
	private static Playlist currentPlaylist = null;

	/** Set to {@code true} when the Service is cancelled. */
	private volatile boolean cancelled;

	/** The status of the Playlist loading / expanding / saving process. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * @see IntentService
	 */
	public Radio249846_PlaylistManager() {
		super("Radio249846_PlaylistManager");
	}

	/**
	 * Returns an Intent which can be used to start this object to load the Playlist.
	 * @param context the context that sends the Intent.
	 * @param filename the filename holding the Playlist.
	 * @return the Intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Radio249846_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist. Without this extra,
		// onHandleIntent falls back to 86400000 ms (24 × 60 × 60 × 1000, one day).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(intent);
	}

	/**
	 * Loads the Playlist.
	 * @param filename the filename holding the Playlist.
	 * @param maxAgeMillis max age in millisecs. If zero, no age check will be made.
	 * @return the loaded Playlist or {@code null} if the loading process failed.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the file's age is measured from when the
				// load started.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() == false && loader.hasFailed() == false) {
					// Example: with maxAgeMillis 86400000, a file written 90000000 ms ago is
					// STALE; a timestamp ahead of now gives a negative age, which is also STALE.
					long fileAgeMillis = nowMillis - loader.timestamp;
					if (maxAgeMillis > 0) {
						if (fileAgeMillis < 0 ||
							fileAgeMillis > maxAgeMillis) {
							// the playlist file is too old, or its file date/time is in the future:
							// its status is now "STALE";
							// we return "null" as no Playlist could be loaded.
							setStatus(PlaylistStatus.STALE);
							// No playlist is returned and AudioService is not notified; the caller
							// then broadcasts PLAYLIST_NOT_LOADED carrying the STALE status.
							return(null);
						}
					}
					// This is reached only when the loader was neither cancelled nor failed;
					// otherwise null is returned and the status stays as the caller set it.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// notify the AudioService
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// the playlist file does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(playlist);
	}

	/**
	 * Saves the Playlist.
	 * @param playlist the Playlist to save.
	 * @param filename the filename to which the Playlist should be saved.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty playlist or filename skips the save entirely and ends in ERROR_SAVING
		// below.
		if (playlist != null &&
			filename != null &&
			"".equals(filename) == false) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader lets onDestroy see this one; because the status is SAVING,
			// onDestroy does not mark it cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// broadcast that the Playlist was saved successfully
				Intent intentToBroadcast = new Intent();
				intentToBroadcast.setAction(PLAYLIST_SAVED_BROADCAST);
				intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intentToBroadcast);
				// Returning here keeps a successful save from falling through to the error path.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// show status "error saving playlist"
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status of the Playlist loading / expanding / saving process
	 * and stores the status in a preference.
	 * @param newStatus the new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value at once; the field keeps the same value for broadcasts.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status of the most recent playlist loading / expanding / saving process.
	 * @param context the context (an Activity, Service or Receiver).
	 * @return the latest status, or {@link PlaylistStatus#UNKNOWN} if none could be read.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus latestStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text is not the name of a
				// PlaylistStatus constant.
				latestStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return(latestStatus);
	}

	/**
	 * Returns the prefix of the names used by this class.
	 * @return the prefix.
	 */
	public static String getPrefix() {
		// The action and broadcast names begin with this prefix; the extra keys do not.
		return("com.syrania.operamusicradio.Radio249846.PlaylistManager.");
	}

	/**
	 * Returns the latest version of the Playlist that was loaded.
	 * @return the Playlist or {@code null} if no Playlist has been loaded yet.
	 */
	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	/**
	 * Sets the latest version of the Playlist that was loaded.
	 * @param playlist the Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @param context a Context (Activity, Service or Receiver).
	 * @return {@code true} if the playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context a Context (Activity, Service or Receiver).
	 * @return {@code true} if the playlist is being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// An expansion also counts as loading.
		return(status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context a Context (Activity, Service or Receiver).
	 * @return {@code true} if the playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this instance, so it must exist before any
		// intent is handled.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never cancelled from here, but an expansion always is.
		if (status != PlaylistStatus.SAVING) {
			// don't interrupt a save in progress
			if (loader != null &&
				(loader.isPending() ||
				 loader.isRunning())) {
				// set the state to "cancelled"
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null &&
			(expander.isRunning() ||
			 expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// The status is set before the filename is checked, so isLoading reports true at
				// once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null ||
					"".equals(filename)) {
					// show status "error loading / reading playlist"
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// && binds tighter than ||, so each object is tested for cancellation only when it
				// is non-null. A cancel that arrives during the load takes precedence over its
				// result.
				if (cancelled ||
					loader != null &&
					loader.isCancelled() ||
					expander != null &&
					expander.isCancelled()) {
					// show status "cancelled loading / reading playlist"
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
				// ERROR_LOADING, or LOADING when the loader failed without throwing.
				if (playlist == null) {
					// broadcast that no Playlist could be loaded
					Intent intentToBroadcast = new Intent();
					intentToBroadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
					intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intentToBroadcast);
					return;
				}

				if (playlist != null) {
					// broadcast that the Playlist was loaded successfully
					if (playlist != null) {
						Intent intentToBroadcast = new Intent();
						intentToBroadcast.setAction(PLAYLIST_LOADED_BROADCAST);
						intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only after a successful load.
						currentPlaylist = playlist;
						intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
						intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(intentToBroadcast);
					}
					return;
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// retrieve the latest version of the Playlist;
				// without one there is nothing to expand
		        final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					// show status "error expanding / reading playlist"
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String oldPlaylistId = oldPlaylist.id;

				// get the parameters for expanding the playlist:
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename still reads the save flag; savePlaylist then rejects it and sets
				// ERROR_SAVING.
				if ("".equals(filename) == false) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Playlist newPlaylist = null;

				// the user might have canceled the expanding process already
				if (cancelled) {
					// show status "cancelled expanding / reading playlist"
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					newPlaylist = null;
				} else if (oldPlaylist != null) {
					// get the Resources from which to read the track file names:
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							expander.folder = oldPlaylist.folder;
							expander.shuffleMode = oldPlaylist.shuffleMode;
							expander.repeatMode = oldPlaylist.repeatMode;
							expander.expandMode = oldPlaylist.expandMode;
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// This catches a cancel that arrived while expand was running.
				if (expander != null &&
					expander.isCancelled()) {
					// show status "cancelled expanding / reading playlist"
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}

				if (newPlaylist != null) {
					// expanding the Playlist was successful
					setStatus(PlaylistStatus.EXPANDED);

					// notify the AudioService that its Playlist has been modified
					AudioService.onPlaylistExpanded(oldPlaylist);

					// broadcast that the Playlist was expanded successfully
					if (newPlaylist != null) {
						Intent intentToBroadcast = new Intent();
						intentToBroadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
						intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// AudioService was told about the old playlist above, before this replaces
						// the shared one.
						currentPlaylist = newPlaylist;
						intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(intentToBroadcast);
					}

					// save the Playlist?
					if (saveAfterExpanding) {
						// The expanded broadcast has already gone out, so a failed save only
						// changes the status and sends an error broadcast.
						savePlaylist(newPlaylist, filename);
					}
				} else {
					// show status "error expanding / reading playlist"
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}

				return;
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// The playlist saved is always the shared current one; if none is loaded,
				// savePlaylist sets ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlistToSave, filename);

				return;
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is fully handled in onStartCommand; nothing is left to do on the
				// worker thread.
				return;
			}
		}
	}

	/**
	 * @see IntentService
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach a load
		// or expand already running in onHandleIntent on the worker thread; the flags it sets are
		// volatile for that reason.
		if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
				// the user has cancelled the loading / expanding of the Playlist
		        cancelled = true;
				if (loader != null) {
		        	// mark the loader as cancelled
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
                // The cancel intent is still passed to super below, which queues it;
                // onHandleIntent then ignores it.
                stopSelf();
            }
		}

		return(super.onStartCommand(intent, flags, startId));
	}

	/**
	 * Broadcasts that an error occurred.
	 * @param filename the filename of the playlist
	 * that should have been loaded / expanded (may be {@code null}).
	 * @param playlistId the ID of the playlist that should have been
	 * expanded / saved (may be {@code null}).
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast that an error occurred
		Intent intentToBroadcast = new Intent();
		intentToBroadcast.setAction(ERROR_BROADCAST);
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this, so the broadcast carries the reason for the
		// error.
		intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intentToBroadcast);
	}
}
