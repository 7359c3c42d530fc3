/*
 * An IntentService that loads, expands and saves playlists on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL action intents. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static helpers (getStatus, isLoading and others)
 * can read progress from any component with a Context. Results go out as local broadcasts carrying
 * filename, playlist id or status extras. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so EXPAND needs an earlier LOAD or
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, marking the loader
 * and expander that onHandleIntent then checks.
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

public class Radio249836_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy cancel these objects from the main thread
     * while onHandleIntent creates and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND test it to report
     * CANCELLED_LOADING or CANCELLED_EXPANDING instead of a result.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value persisted by setStatus; broadcastError and the not-loaded broadcast send
     * its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; EXPAND, SAVE and getCurrentPlaylist all read it.
     */
    private static Playlist currentPlaylist;

	/**
	 * Creates an intent that loads the given playlist file, accepting a saved
	 * copy of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.syrania.operamusicradio.Radio249836.PlaylistManager.action.LOAD", null, context, Radio249836_PlaylistManager.class);
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, which applies it only
		// when the value is above 0; without this extra onHandleIntent uses 86400000 ms (one day).
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
    /**
     * Reads the status last written by setStatus, falling back to UNKNOWN when no key is stored;
     * valueOf accepts only enum constant names, which is all setStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.syrania.operamusicradio.Radio249836.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
           status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
	
	/**
	 * Every action and broadcast name used here begins with this prefix; the extra keys use a
	 * different one.
	 */
	public static String getActionPrefix() {
		return "com.syrania.operamusicradio.Radio249836.PlaylistManager.";
	}
	
		
    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio249836_PlaylistManager() {
        super("Radio249836_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Obtained before any intent is handled; every result and error is sent through it, so
    	// only receivers registered in this app process get them.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	
    	// A loader still running or pending is marked cancelled, except while saving, so a save in
    	// progress is not cut short; the expander is cancelled whatever the status.
    	if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
        	this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on the worker thread, so LOAD, EXPAND
        // and SAVE never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.syrania.operamusicradio.Radio249836.PlaylistManager.action.LOAD".equals(action))
            {
            	// Persisted first so isLoading reports true for the whole load.
            	this.setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename ends the load with ERROR_LOADING; broadcastError then
                // adds no FILENAME extra for null.
                if (filename == null || "".equals(filename)) {
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
                	this.broadcastError(filename, null);
                	
                } else {
	                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
	                
	                // Cancellation is checked before the result, so a cancelled run reports
	                // CANCELLED_LOADING even if loadPlaylist returned a playlist; the expander
	                // test covers an expander left from an earlier EXPAND in this instance.
	                if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
	                	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	this.broadcastError(filename, null);
	                	
	                } else if (playlist != null) {
	                	if (playlist != null) {
	                        final Intent playlistLoadedIntent = new Intent();
	                        playlistLoadedIntent.setAction("com.syrania.operamusicradio.Radio249836.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Stored before sending so a receiver calling getCurrentPlaylist
	                        // already sees the new playlist.
	                        Radio249836_PlaylistManager.currentPlaylist = playlist;
	                        playlistLoadedIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
	                        playlistLoadedIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                        this.broadcastManager.sendBroadcast(playlistLoadedIntent);
	                    }
	                } else {
	                    // Here the status is whatever loadPlaylist left: STALE, NOT_FOUND,
	                    // ERROR_LOADING, or still LOADING when the loader reports failure without
	                    // throwing.
	                    final Intent playlistNotLoadedIntent = new Intent();
	                    playlistNotLoadedIntent.setAction("com.syrania.operamusicradio.Radio249836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    playlistNotLoadedIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS", this.status.name());
	                    playlistNotLoadedIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
	                    this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
	                }
                }
            }
            else if ("com.syrania.operamusicradio.Radio249836.PlaylistManager.action.EXPAND".equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	
                // Expands the playlist kept from the last LOAD or setCurrentPlaylist; when none is
                // held the branch at the end reports ERROR_EXPANDING with no id.
                final Playlist playlist = Radio249836_PlaylistManager.currentPlaylist;
                String playlistId = null;
                
                if (playlist != null) {
                	playlistId = playlist.id;

                	// Resource ids of four string arrays; each defaults to 0, which is no valid
                	// resource id, so getStringArray below would throw Resources.NotFoundException
                	// when an extra is absent.
                	final int listItemsResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", 0);
                	final int listTitlesResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                	final int listDescriptionsResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	final int listTrackTypesResId = intent.getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	
                	final String filename = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
                	// Saving after expansion needs both a non-empty filename and the flag; a null
                	// filename still reads the flag, and savePlaylist later rejects it with
                	// ERROR_SAVING.
                	final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                	
                	Playlist expandedPlaylist = null;
                	
	                if (this.cancelled) {
	                	expandedPlaylist = null;
	                	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	this.broadcastError(null, playlist.id);
                	
	                } else if (playlist != null) {
	                	final Resources res = this.getResources();
	                	if (res != null) {
			                // Kept in the field before expanding so CANCEL or onDestroy can cancel
			                // this expander while expand runs.
			                this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			                if (this.playlistExpander != null) {
				        		final String[] listItemFiles = res.getStringArray(listItemsResId);
				        		final String[] listItemTitles = res.getStringArray(listTitlesResId);
				        		final String[] listItemDescriptions = res.getStringArray(listDescriptionsResId);
				        		final String[] listItemTrackTypes = res.getStringArray(listTrackTypesResId);
			
				        		// Copies the source playlist's folder and playback modes so the
				        		// expanded playlist keeps them.
				        		this.playlistExpander.folder = playlist.folder;
				        		this.playlistExpander.shuffleMode = playlist.shuffleMode;
				        		this.playlistExpander.repeatMode = playlist.repeatMode;
				        		this.playlistExpander.expandMode = playlist.expandMode;
			        		
					            // The four arrays are passed side by side, one entry per track
					            // across files, titles, descriptions and track types.
					            expandedPlaylist = this.playlistExpander.expand(listItemFiles, listItemTitles, listItemDescriptions, listItemTrackTypes).build();
			                }
	                	}
	                }
		            
		            // A cancel that arrives during expand takes priority over any playlist it
		            // produced.
		            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
		            	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	this.broadcastError(null, playlistId);
		            	
		            } else if (expandedPlaylist != null) {
		            	this.setStatus(PlaylistStatus.EXPANDED);
		            	
		            	// AudioService receives the source playlist object, not expandedPlaylist.
		            	AudioService.onPlaylistExpanded(playlist);
		            	
		            	if (expandedPlaylist != null) {
		                    final Intent playlistExpandedIntent = new Intent();
		                    playlistExpandedIntent.setAction("com.syrania.operamusicradio.Radio249836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Replaces the current playlist before broadcasting, so a later SAVE
		                    // writes the expanded version.
		                    Radio249836_PlaylistManager.currentPlaylist = expandedPlaylist;
		                    playlistExpandedIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		                    this.broadcastManager.sendBroadcast(playlistExpandedIntent);
		                }
		            	
		            	// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
		            	// EXPANDED is not the last persisted status in this case.
		            	if (saveAfterExpanding) {
		            		this.savePlaylist(expandedPlaylist, filename);
		            	}
		            	
		            } else {
		            	// Reached when no expanded playlist was built, for example when
		            	// getResources returned null.
		            	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	this.broadcastError(null, playlistId);
		            }
	                
                } else {
                	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                	this.broadcastError(null, null);
                }
            }
            else if ("com.syrania.operamusicradio.Radio249836.PlaylistManager.action.SAVE".equals(action)) {
            	this.setStatus(PlaylistStatus.SAVING);
            	
                // Saves whatever is current; a null playlist or missing filename ends in
                // ERROR_SAVING inside savePlaylist.
                final Playlist playlist = Radio249836_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, filename);
            }
            else if ("com.syrania.operamusicradio.Radio249836.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once instead of waiting behind the intent being handled.
		if (intent != null && "com.syrania.operamusicradio.Radio249836.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    		this.cancelled = true;
    		
	        if (this.playlistLoader != null) {
	            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
	        
	        if (this.playlistExpander != null) {
	            this.playlistExpander.cancel();
	        }
	        
    		// Asks the system to stop the service, which leads to onDestroy and its own
    		// cancellation checks.
    		this.stopSelf();
    	}
		
		// The superclass queues the intent for onHandleIntent, where CANCEL does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
     * Load the specified playlist file.
     *
     * @param filename the name of the playlist file
     * @param maxAgeMillisecs maximum number of milliseconds old we are willing to accept when reconstructing a playlist from a saved copy
     * @return null if the playlist is stale (age > maxAgeMillisecs) or could not be loaded (IO error); otherwise a new Playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
		    try {
		    	// Taken before loading, so the time spent reading the file does not count toward
		    	// the playlist's age.
		    	final long now = System.currentTimeMillis();
		        
		        this.playlistLoader.load(this, filename);
		        
		        if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
		            playlist = null;
		        } else {
			        final long loadedAt = this.playlistLoader.timestamp;
			        final long age = now - loadedAt;
			        
			        // Only a positive limit is enforced: with 86400000 and a timestamp 25 hours
			        // old, age is 90000000 and the copy is STALE; a timestamp in the future gives
			        // a negative age, also STALE.
			        if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
			            playlist = null;
			            this.setStatus(PlaylistStatus.STALE);
			            
			        } else {
			            playlist = this.playlistLoader.getPlaylist(this);
			            
			            this.setStatus(PlaylistStatus.FRESH);
			            
			        	// AudioService hears of the playlist before onHandleIntent sends the
			        	// PLAYLIST_LOADED broadcast.
			        	AudioService.onPlaylistLoaded(playlist);
			        }
		        }
		        
		    } catch (FileNotFoundException e) {
		        playlist = null;
		        this.setStatus(PlaylistStatus.NOT_FOUND);
		        
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	
		        playlist = null;
		        this.setStatus(PlaylistStatus.ERROR_LOADING);
		        
		    }
        }
        
        return playlist;
    }
    
    /**
     * Save the specified playlist to the specified file.
     *
     * @param playlist the Playlist to be saved
     * @param filename the name of the file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
        // the loader.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            
            // SAVING is set before this loader replaces the field, so onDestroy sees SAVING and
            // leaves it running.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
	            try {
	                this.playlistLoader.save(this, filename);
	                
	                this.setStatus(PlaylistStatus.SAVED);
	                
	                final Intent playlistSavedIntent = new Intent();
	                playlistSavedIntent.setAction("com.syrania.operamusicradio.Radio249836.PlaylistManager.broadcast.PLAYLIST_SAVED");
	                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                playlistSavedIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
	                this.broadcastManager.sendBroadcast(playlistSavedIntent);
	                
	            } catch (IOException e) {
	            	e.printStackTrace();
	            	
	            	this.setStatus(PlaylistStatus.ERROR_SAVING);
	            	this.broadcastError(filename, null);
	            }
            }
        } else {
        	this.setStatus(PlaylistStatus.ERROR_SAVING);
        	this.broadcastError(filename, null);
        }
    }
    
    /**
     * Update the current status of the service and store it in SharedPreferences.
     * 
     * @param newStatus the new value of status
     */
    private void setStatus(PlaylistStatus newStatus) {
    	this.status = newStatus;

        SharedPreferences prefs = this.getSharedPreferences("com.syrania.operamusicradio.Radio249836.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
		        editor.putString("STATUS", newStatus.name());
		        // commit writes synchronously, so getStatus called from another thread right after
		        // sees the new value.
		        editor.commit();
	        }
    	}
    }
    
    /**
     * Notify the registered BroadcastReceivers that an error occurred during loading, expanding
     * or saving and give details.
     * 
     * @param filename the name of the playlist file involved, or null
     * @param playlistId the value of the id attribute in the Playlist object involved, or null
     */
    private void broadcastError(final String filename, final String playlistId) {
    	final Intent errorIntent = new Intent();
    	errorIntent.setAction("com.syrania.operamusicradio.Radio249836.PlaylistManager.broadcast.ERROR");
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status name lets receivers tell which stage failed and whether it was a
    	// cancellation.
    	errorIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS", this.status.name());
    	// Null arguments leave the extra out entirely rather than storing a null value.
    	if (filename != null) {
    		errorIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		errorIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
        this.broadcastManager.sendBroadcast(errorIntent);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These checks read the persisted status, not the field, so callers need only a Context and no
	 * bound service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
	
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading too, so callers treat expansion as part of getting a
        // playlist ready.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
