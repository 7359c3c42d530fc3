/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each result through local broadcasts. Progress is kept as a
 * PlaylistStatus, both in a field and in SharedPreferences, so the static query helpers can read
 * it from any context even when no service instance exists. The loaded or expanded playlist is
 * published in a static field, and EXPAND reads that field as its source, so a LOAD must succeed
 * before an EXPAND or SAVE has anything to work on. CANCEL is handled in onStartCommand on the
 * main thread, so it can flag and stop tasks while another intent is still being handled.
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

public class Radio249856_PlaylistManager extends IntentService {
	/**
	 * Holds the task for the current load or save; volatile because onStartCommand and onDestroy
	 * read it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Mirrors the value last persisted by setStatus; broadcastError and the not-loaded broadcast
	 * send its name to receivers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives each stopped service instance; EXPAND builds from it and
	 * SAVE writes it out.
	 */
	private static Playlist currentPlaylist; 
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * A max age of 0 turns off the staleness check, whereas a LOAD intent without this extra falls
	 * back to 86400000 ms, which is 24 hours.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,  
				context, Radio249856_PlaylistManager.class);
		final String extraPrefix = "com.syrania.operamusicradio.PlaylistManager.extra";
		intent.putExtra(extraPrefix + ".FILENAME", filename);
		intent.putExtra(extraPrefix + ".MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
	 * or fails; in those last two cases no status is set here, so it stays at whatever the caller
	 * set.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		loadTask = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loadTask != null) {
			try	{
				long startTimeMillis = System.currentTimeMillis();
				loadTask.load(this, playlistFilename);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					// Example: a start time of 10,000 and a timestamp of 4,000 give an age of
					// 6,000, which is stale for a max age of 5,000; a negative age, from a
					// timestamp later than the start, also counts as stale.
					long ageMillis = startTimeMillis - loadTask.timestamp;
					// A max age of 0 or less disables the staleness check
					if (maxAgeMillis > 0) {
						if (ageMillis < 0 || ageMillis > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					playlist = loadTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before the PLAYLIST_LOADED broadcast goes
					// out in onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads only the persisted value, so it reflects the last setStatus from any service instance,
	 * and returns UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Dropping the trailing dot from the prefix gives the preferences file name, which has to
		// match the one setStatus writes to.
		SharedPreferences prefs = cw.getSharedPreferences(getActionPrefix().substring(0,  getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",  PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.syrania.operamusicradio.Radio249856.PlaylistManager.";
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null filename or an empty filename, as well as an IOException, all end in
	 * ERROR_SAVING with an error broadcast; only a successful save returns early with
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	    	loadTask = new Playlist.PlaylistLoader(playlist);
	    	if (loadTask == null) {
	    		return;
	    	}
	    	try {
	    		loadTask.save(this,  filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		Intent broadcastIntent = new Intent();
	    		broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		broadcastIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
	    	    localBroadcastManager.sendBroadcast(broadcastIntent);
	        	return;
			} catch (IOException e) {
	    		e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * commit writes synchronously, so getStatus calls from other components see the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
			    editor.putString("STATUS",  newStatus.name());
			    editor.commit();
			}
		}
	}
	
	
    public Radio249856_PlaylistManager() {
        super("Radio249856_PlaylistManager");
    }
    
    /**
     * Sends the current status name along with the error, so callers must call setStatus before
     * this to tell receivers which stage failed.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix()+"broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null)
				broadcastIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
	    if (playlistId != null)
			broadcastIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
    	
    }
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The broadcast manager is only set here, so every broadcast depends on onCreate having run
	 * first.
	 */
	@Override
    public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress is left to finish, while a pending or running load or expansion is
	 * cancelled.
	 */
	@Override 
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isPending() || loadTask.isRunning()))
				loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
			expandTask.cancel();
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
    			final String extraPrefix = "com.syrania.operamusicradio.PlaylistManager.extra";
            	String playlistFilename = intent.getStringExtra(extraPrefix  + ".FILENAME");
            	long maxAgeMillis = intent.getLongExtra(extraPrefix  + ".MAX_AGE_MILLISECS", 86400000L);
            	// An empty filename is rejected before any loader is created, with the filename
            	// echoed in the error broadcast.
            	if (playlistFilename == null || "".equals(playlistFilename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(playlistFilename, null);
            		return;
            	}
        		Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
        		// A cancellation seen after loading overrides any status loadPlaylist set, even if
        		// a playlist was returned.
        		if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(playlistFilename, null);
               		return;
        		}
        		if (playlist != null) {
        			if (playlist != null) {
		    			Intent broadcastIntent = new Intent();
		    			broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
		    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// The static playlist is replaced before the broadcast, so receivers that
	        			// call getCurrentPlaylist get the new one.
	        			currentPlaylist = playlist;
		    			broadcastIntent.putExtra(extraPrefix + ".FILENAME", playlistFilename);
		    			broadcastIntent.putExtra(extraPrefix + ".PLAYLIST_ID", playlist.id);
		    		    localBroadcastManager.sendBroadcast(broadcastIntent);
        			}
            		return;
        		}
    		    // The status extra lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and an
    		    // unchanged LOADING apart.
    		    Intent broadcastIntent = new Intent();
    		    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		    broadcastIntent.putExtra(extraPrefix + ".STATUS", status.name());
				broadcastIntent.putExtra(extraPrefix + ".FILENAME", playlistFilename);
    		    localBroadcastManager.sendBroadcast(broadcastIntent);
    			return;
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
            	final Playlist srcPlaylist = currentPlaylist;
            	if (srcPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError((String) null, (String) null);
            		return;
            	}
	    		// Saved up front so the cancel and error broadcasts below can name the source
	    		// playlist.
	    		final String src_playlist_id = srcPlaylist.id;
        		final String extraPrefix = "com.syrania.operamusicradio.PlaylistManager.extra";
    			final int filesResId = intent.getIntExtra(extraPrefix  + ".FILES_RES_ID", 0);
    			final int titlesResId = intent.getIntExtra(extraPrefix  + ".TITLES_RES_ID", 0);
    			final int descriptionsResId = intent.getIntExtra(extraPrefix  + ".DESCRIPTIONS_RES_ID", 0);
    			final int trackTypesResId = intent.getIntExtra(extraPrefix  + ".TRACK_TYPES_RES_ID", 0);
    			final String filename = intent.getStringExtra(extraPrefix + ".FILENAME");
    			// An empty filename turns off saving; a null filename does not, and in that case
    			// savePlaylist reports ERROR_SAVING.
    			final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(extraPrefix  + ".SAVE_AFTER_EXPANDING", false));
    			Playlist playlist = null;
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, srcPlaylist.id);
            	} else if (srcPlaylist != null) {
                	final Resources resources = getResources();
                	if (resources != null) {
                		// The expander starts from the source id and name and takes its folder,
                		// shuffle, repeat and expand modes from the source playlist.
                		expandTask = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                		if (expandTask != null) {
	    		            final String[] files = resources.getStringArray(filesResId);
	    		            final String[] titles = resources.getStringArray(titlesResId);
	    		            final String[] descriptions = resources.getStringArray(descriptionsResId);
	    		            final String[] trackTypes = resources.getStringArray(trackTypesResId);
	    		            expandTask.folder = srcPlaylist.folder;
	    			        expandTask.shuffleMode = srcPlaylist.shuffleMode;
	    			        expandTask.repeatMode = srcPlaylist.repeatMode;
	    		            expandTask.expandMode = srcPlaylist.expandMode;
	    			        playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                		}
	                }
            	}
	            	   
            	// Cancellation during expansion takes priority over any playlist that was built.
            	if (expandTask != null && expandTask.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, src_playlist_id);
            		return;
            	} else if (playlist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		// AudioService gets the source playlist, and only after that does the expanded
            		// one replace it as the current playlist.
            		AudioService.onPlaylistExpanded(srcPlaylist);
            		if (playlist != null) {
    	    		    Intent broadcastIntent = new Intent();
    	    		    broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
    	    		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    		    currentPlaylist = playlist;
    	    		    broadcastIntent.putExtra(extraPrefix + ".PLAYLIST_ID", playlist.id);
    	    		    localBroadcastManager.sendBroadcast(broadcastIntent);
            		}
            		// Saving runs after the expanded broadcast, so a save failure does not undo
            		// EXPANDED.
            		if (saveAfterExpanding)
            			savePlaylist(playlist, filename);
        			return;
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError((String) null, src_playlist_id);
            	}
        		return;
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        		// Saves whatever playlist is current; when none exists, savePlaylist reports
        		// ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
            	savePlaylist(currentPlaylist, filename);
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       if (intent != null) {
         	String action = intent.getAction();
            	if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	// Nothing in this class resets the flag, so later LOAD and EXPAND intents on this
            	// instance end up cancelled.
            	cancelled = true;
            	if (loadTask != null)
            		loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	if (expandTask != null)
            		expandTask.cancel();
            	stopSelf();
            }
        }
        return super.onStartCommand(intent,  flags,  startId);
    }

}
