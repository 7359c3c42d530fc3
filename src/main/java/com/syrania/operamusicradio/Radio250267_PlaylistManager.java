/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Each phase is recorded twice: in the volatile status field, which
 * error broadcasts copy, and in private shared preferences, which the static
 * isLoading/isSaving/isExpanding helpers read from any context. The last loaded or expanded
 * playlist is kept in a static field, which EXPAND uses as its base and SAVE writes out. CANCEL is
 * handled in onStartCommand on the main thread, so it can flag the running loader or expander
 * while the worker thread is still busy.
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

public class Radio250267_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives the service instance, which is destroyed after its intents are
	 * handled; EXPAND and SAVE fail or report errors while it is null.
	 */
	private static Playlist currentPlaylist;
	
	public Radio250267_PlaylistManager() {
		super("Radio250267_PlaylistManager");
	}

	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never cleared once set, so any later LOAD or EXPAND handled by this same instance takes its
	 * cancelled path.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
	 * when the max age is above zero.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.syrania.operamusicradio.Radio250267.PlaylistManager.action.LOAD", null, context, Radio250267_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
	}

	/**
	 * Returns null on stale, cancelled, failed or missing input. The cancelled and failed cases
	 * set no status, so status keeps LOADING from onHandleIntent.
	 */
	private Playlist loadPlaylist(final String filename, final long max_age_msecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long timestamp_now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with max age 86400000 and a file stamped 90000000 ms ago, the age
					// exceeds the limit and the result is STALE.
					final long age_msecs = timestamp_now - loader.timestamp;
					// Stale when older than the allowed age or timestamped in the future
					if (max_age_msecs > 0L && (age_msecs < 0L || age_msecs > max_age_msecs)) {
						saveStatus(PlaylistStatus.STALE);
						return null;
					}
	
					playlist = loader.getPlaylist(this);
					saveStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller swaps currentPlaylist or sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when no status has been saved yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences("com.syrania.operamusicradio.Radio250267.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.syrania.operamusicradio.Radio250267.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Both error states are stored before broadcasting, because broadcastError copies the
		// status field into the intent.
		if (playlist == null || filename == null || "".equals(filename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		saveStatus(PlaylistStatus.SAVING);
		// A loader built around the playlist is stored in the shared field, so onDestroy sees it;
		// onDestroy leaves it alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				saveStatus(PlaylistStatus.SAVED);

				final Intent intent = new Intent();
				intent.setAction("com.syrania.operamusicradio.Radio250267.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void saveStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("com.syrania.operamusicradio.Radio250267.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers must call saveStatus first, since the STATUS extra comes from the status field
	 * rather than a parameter.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.syrania.operamusicradio.Radio250267.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as loading as well as plain LOADING.
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled here, so a file being written on destroy is left to
		// finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.syrania.operamusicradio.Radio250267.PlaylistManager.action.LOAD".equals(action)) {
				saveStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the default of 86400000 ms (one day) applies; intents
				// from createLoadIntent carry 0, which turns the check off.
				final long max_age_msecs = intent.getLongExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, max_age_msecs);
					// Cancellation can come from the flag, the loader or the expander, any of
					// which onStartCommand may set while loading runs.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
	
						if (playlist != null) {
							if (playlist != null) {
								final Intent successIntent = new Intent();
								successIntent.setAction("com.syrania.operamusicradio.Radio250267.PlaylistManager.broadcast.PLAYLIST_LOADED");
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								successIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
								successIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(successIntent);
							}
							return;
						} else {
							final Intent notIntent = new Intent();
							notIntent.setAction("com.syrania.operamusicradio.Radio250267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells receivers why nothing was loaded: NOT_FOUND, STALE,
							// ERROR_LOADING, or LOADING when the loader failed or was cancelled.
							notIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS", status.name());
							notIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(notIntent);
							return;
						}
					}

					saveStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Reached only when the filename is null or empty.
				saveStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else if ("com.syrania.operamusicradio.Radio250267.PlaylistManager.action.EXPAND".equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);

				final Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist == null) {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured up front so the cancelled and error broadcasts below can name
				// the base playlist.
				final String basePlaylistId = basePlaylist.id;
				Playlist playlist = null;
				final int files_res_id = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titles_res_id = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptions_res_id = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int track_types_res_id = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test, so with the flag set savePlaylist
				// is still called and then records ERROR_SAVING.
				final boolean save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (cancelled) {
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
				} else if (basePlaylist != null) {
	            	final Resources app_resources = getResources();
	            	if (app_resources != null) {
	            		expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
	            		if (expander != null) {
	            			final String[] files = app_resources.getStringArray(files_res_id);
	            			final String[] titles = app_resources.getStringArray(titles_res_id);
	            			final String[] descriptions = app_resources.getStringArray(descriptions_res_id);
	            			final String[] track_types = app_resources.getStringArray(track_types_res_id);

		                    // The volatile field is read once, so every setting and the expand
		                    // call go to one expander instance.
		                    final Playlist.PlaylistExpander currentExpander = expander;
		                    // The expanded playlist takes folder, shuffle, repeat and expand modes
		                    // from the base playlist.
		                    currentExpander.folder = basePlaylist.folder;
		                    currentExpander.shuffleMode = basePlaylist.shuffleMode;
		                    currentExpander.repeatMode = basePlaylist.repeatMode;
		                    currentExpander.expandMode = basePlaylist.expandMode;
		                    playlist = currentExpander.expand(files, titles, descriptions, track_types).build();
	               		}
	               	}
	            }

				// An expander cancelled from onStartCommand during expand() is reported as
				// cancelled, even if a playlist was built.
				if (expander != null && expander.isCancelled()) {
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
	            } else if (playlist != null) {
					saveStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the base playlist, before currentPlaylist is switched
					// to the expanded one.
					AudioService.onPlaylistExpanded(basePlaylist);

					if (playlist != null) {
						final Intent successIntent = new Intent();
						successIntent.setAction("com.syrania.operamusicradio.Radio250267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						successIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						successIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(successIntent);
					}

	                if (save_after_expanding) {
	                	// Saving runs after the EXPANDED broadcast on the same worker thread, so
	                	// receivers see EXPANDED and then SAVED or ERROR.
	                	savePlaylist(playlist, filename);
	                }
	            } else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
	            }
				return;

			} else if ("com.syrania.operamusicradio.Radio250267.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again on valid input; on a null playlist or filename it
				// overwrites this with ERROR_SAVING.
				saveStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME"));
			} else if ("com.syrania.operamusicradio.Radio250267.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// an earlier intent is still being handled.
		if (intent != null && "com.syrania.operamusicradio.Radio250267.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The CANCEL intent is still passed on to super, which queues it; onHandleIntent then
			// does nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
