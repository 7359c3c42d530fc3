/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each outcome
 * through local broadcasts. Each step also stores a status name in private shared preferences, so
 * other components can poll progress through readStatus and its helpers. onHandleIntent picks the
 * work by action. Load reads a file through a PlaylistLoader and accepts it only within a maximum
 * age. Expand builds a new playlist from the static current playlist plus four string-array
 * resources through a PlaylistExpander, and may save it afterwards. Save writes the current
 * playlist. Cancel intents are acted on in onStartCommand on the main thread, which flags the
 * volatile loader and expander that the worker checks after each step.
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

public class Radio249863_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX =
	    "com.syrania.operamusicradio.Radio249863.PlaylistManager.";

	private static final String EXTRA_PREFIX =
	    "com.syrania.operamusicradio.PlaylistManager.extra.";

	private static final String BROADCAST_PREFIX =
	    "com.syrania.operamusicradio.Radio249863.PlaylistManager.broadcast.";

	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * This concatenates to the same string as EXTRA_PREFIX + "FILENAME".
	 */
	static final String EXTRA_FILE_SOURCE = "com.syrania.operamusicradio." + "PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * When this extra is absent, onHandleIntent uses 86400000 ms (24 hours); a value of 0 or less
	 * turns the age check off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String PREFS_NAME = "com.syrania.operamusicradio.Radio249863.PlaylistManager";
	private static final String PREFS_KEY_PLAYLIST_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance. Expand and save read it, and a successful load
	 * or expand replaces it before broadcasting.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides touch these objects.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the last status written. broadcastError and the not-loaded broadcast send
	 * its name, so writeStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Only a cancel intent sets this, and nothing here clears it. Once it is true, later load or
	 * expand intents on this instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
    public Radio249863_PlaylistManager()
	{
		super("Radio249863_PlaylistManager");
	}

	/**
	 * Lets other components build or match action strings without seeing the private constants.
	 */
	public static String actionPrefix()
	{
		return ACTION_PREFIX;
	}

    static Intent createLoadIntent(Context context, String fileSource)
    {
        // A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio249863_PlaylistManager.class); // NB no default data source
        i.putExtra(EXTRA_FILE_SOURCE, fileSource);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * The playlist is wrapped in a new loader that also replaces the loader field. A null
     * playlist, or a null or empty source, skips the write and ends in ERROR_SAVING with an error
     * broadcast carrying the source. An IOException leaves success false and takes the same path.
     */
    private void savePlaylist(Playlist playlist, String fileSource)
    {
		boolean success = false;

		if ((playlist != null) && (fileSource != null) && (!"".equals(fileSource)))
		{
			writeStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, fileSource);
				success = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (success)
		{
			writeStatus(PlaylistStatus.SAVED);

			// broadcast the saved file to receivers via LocalBroadcastManager

            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILE_SOURCE, fileSource);

			broadcaster.sendBroadcast(broadcast);
		}
		else
		{
			writeStatus(PlaylistStatus.ERROR_SAVING);

			// broadcast the file attempted and status ERROR_SAVING to receivers via LocalBroadcastManager

			broadcastError(fileSource, null);
		}
    }

    /**
     * Returns null on cancellation, loader failure, staleness, a missing file or an IOException.
     * Only some of these write a status here; after cancellation or failure without an exception,
     * the status stays LOADING from the caller. Example: maxAge 86400000 with a timestamp 2 hours
     * old gives age 7200000, which is accepted as FRESH.
     */
    private Playlist loadPlaylist(String fileSource, long maxAge)
    {
		loader = new Playlist.PlaylistLoader();

		long now = 0;
		long loadedAt = 0;
		long age = 0;

		Playlist playlist = null;

		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				now = System.currentTimeMillis();
				loader.load(this, fileSource);

				if ((!loader.isCancelled()) && !loader.hasFailed())
				{
					loadedAt = loader.timestamp;
					age = now - loadedAt;

					// A negative age (a timestamp after now) counts as STALE whenever maxAge is
					// positive.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						playlist = loader.getPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the caller sends its
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						writeStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
    }

    /**
     * Sends the current status field, so each caller writes the failure status first. Null
     * arguments are simply left out of the intent.
     */
    private void broadcastError(String fileSource, String playlistId)
    {
		// broadcast failure and status to receivers via LocalBroadcastManager

        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

		if (fileSource != null)
		{
			broadcast.putExtra(EXTRA_FILE_SOURCE, fileSource);
		}

		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

    static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

    private void writeStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = (settings != null) ? settings.edit() : null;
		if (editor != null)
		{
			editor.putString(PREFS_KEY_PLAYLIST_STATUS, status.name());
			// commit() writes synchronously, so a readStatus call made right after this returns
			// already sees the new value.
			editor.commit();
		}
    }

	/**
	 * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
	 * for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus fileStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (preferences != null)
		{
			if (preferences.contains(PREFS_KEY_PLAYLIST_STATUS))
			{
				String statusValue = preferences.getString(PREFS_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
				fileStatus = PlaylistStatus.valueOf(statusValue);
			}
		}

		return fileStatus;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
        PlaylistStatus inputStatus = readStatus(wrapper);

        return ((inputStatus == PlaylistStatus.LOADING) || (inputStatus == PlaylistStatus.EXPANDING));
    }

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
        PlaylistStatus inputStatus = readStatus(wrapper);

        return ((inputStatus == PlaylistStatus.SAVING) || (inputStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone so the write can finish. A pending or running load
		// is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
            if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				// ***** LOAD PLAYLIST *****

            	writeStatus(PlaylistStatus.LOADING);

                final String fileSource = intent.getStringExtra(EXTRA_FILE_SOURCE);
				// createLoadIntent always sets this extra to 0, so the one-day default applies
				// only to intents built elsewhere.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((fileSource != null) && (!"".equals(fileSource)))
				{
					Playlist playlist = loadPlaylist(fileSource, maxAge);

					// Cancellation is checked before the result, so a playlist that finished
					// loading is still discarded if a cancel arrived meanwhile.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileSource, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// broadcast the loaded file and playlist id to receivers via LocalBroadcastManager

								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so a receiver that calls getCurrentPlaylist
								// sees the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILE_SOURCE, fileSource);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcaster.sendBroadcast(broadcast);
							}
						}
						else
						{
							// broadcast the file attempted and the current status to receivers via LocalBroadcastManager

							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, for example STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING after a loader failure without
							// an exception.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILE_SOURCE, fileSource);

							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
				else
				{
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileSource, null);
				}

				return;
            }
            
            if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				// ***** EXPAND PLAYLIST *****

				writeStatus(PlaylistStatus.EXPANDING);

				// Taken as a local snapshot so that replacing currentPlaylist later in this branch
				// does not change the base being expanded.
				Playlist base = currentPlaylist;

				if (base != null)
				{
					String playlistId = base.id;

					Playlist playlist = null;
					// Each of the four resource ids defaults to 0 when its extra is absent.
					int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILE_SOURCE);
					// An empty filename disables saving. A null filename passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
												  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
					}
					else
					{
						if (base != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								expander = new Playlist.PlaylistExpander(base.id, base.name);
								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResource);
									String[] titles = resources.getStringArray(titlesResource);
									String[] descriptions = resources.getStringArray(descriptionsResource);
									String[] trackTypes = resources.getStringArray(trackTypesResource);

									// These copies give the expanded playlist the same folder and
									// modes as its base.
									expander.folder = base.folder;
									expander.shuffleMode = base.shuffleMode;
									expander.repeatMode = base.repeatMode;
									expander.expandMode = base.expandMode;

									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// The expander's own flag covers a cancel that arrived while expand was
					// running.
					if ((expander != null) && expander.isCancelled())
					{
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist != null)
						{
							writeStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(base);

							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcaster.sendBroadcast(broadcast);
							}

	                        // Saving runs after the expanded broadcast, so the stored status moves
	                        // on from EXPANDED to SAVED or ERROR_SAVING.
	                        if (saveAfterExpanding)
	                        {
	                            savePlaylist(playlist, filename);
	                        }
						}
						else
						{
							writeStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

				return;
            }
            
            if (ACTION_SAVE_PLAYLIST.equals(action))
            {
            	// ***** SAVE PLAYLIST *****

				writeStatus(PlaylistStatus.SAVING);

				// If no playlist has been loaded or expanded yet, this is null and savePlaylist
				// reports ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;

				String fileSource = intent.getStringExtra(EXTRA_FILE_SOURCE);
				savePlaylist(playlistToSave, fileSource);

				return;
            }

            // The real work for a cancel happens in onStartCommand; by the time the intent reaches
            // this queue there is nothing left to do.
            if (ACTION_CANCEL.equals(action))
            {
            	// ***** CANCEL ***** (handled in onStartCommand)
            	return;
            }
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy instead of waiting behind the current job. stopSelf() without a start id
	 * stops the service even if intents are still queued, so those requests are dropped.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The superclass queues every intent, including a cancel, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
