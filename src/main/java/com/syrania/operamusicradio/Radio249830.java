/*
 * Shows a radio playlist, lets the user play, pause and browse its tracks, and keeps its controls
 * in step with a bound AudioService. onCreate either builds the playlist from resource arrays or
 * asks Radio249830_PlaylistManager to load or expand it. The manager answers with local
 * broadcasts, which PlaylistManagerReceiver turns into a new playlist that syncServicePlaylist and
 * refreshPlaylistView pass to the service and to the list. Buttons, list taps and context-menu
 * choices become start-service intents to AudioService, AudioCacheService or SetRingtoneService,
 * while AudioServiceReceiver updates title, time, seek bar and buttons only when the service plays
 * this activity's playlist. Binding and the three receivers are set up in onStart and removed in
 * onStop, and dialog state, pending permission requests and the list position survive restarts
 * through saved instance state and preferences.
 */
package com.syrania.operamusicradio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio249830 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
	private static boolean sEnabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private int toolbarColor;

	// Theme
	int themeColor = -1;
	/**
	 * Last colour applied to the control icons and texts by applyToolbarTheme; it keeps its
	 * previous value when neither a swatch colour nor a toolbar theme is available.
	 */
	private int resolvedColor = -536870913;
	/**
	 * Accent colour derived from the toolbar theme in applyToolbarTheme, falling back to
	 * resolvedColor when the theme attribute resolves to 0.
	 */
	private int tintColor = -536870913;
	// Activity keys
	private String statusText;
	// Playback
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True between the cache connection's connect and disconnect callbacks; cacheService is the
	 * field that callers check before using the cache.
	 */
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	/**
	 * serviceBound is set by the connection callback and serviceBinding as soon as bindService is
	 * called, so onStart does not bind a second time while a bind is still in flight; onStop
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Read from preferences in onStart; the intents sent to AudioService in this class carry the
	 * player type as the literal 3.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	// Syncing
	private CacheSyncTask cacheTask;
	// Track info
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied
	 * by onPrepareDialog so a rotated dialog reopens at the same place.
	 */
	int trackInfoScrollY;
	/**
	 * trackInfoTitle through trackInfoDescription hold the text shown by dialog 2; showTrackInfo
	 * fills them, onSaveInstanceState stores them and onCreate restores them, and an empty or null
	 * value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Getting track info
	AudioItem pendingItem;
	/**
	 * pendingItem is the track whose info is being fetched and pendingTask the running fetch; a
	 * non-null pendingItem is saved as a parcelable, so after a restart onCreate treats the track
	 * info dialog as still in progress.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri of the station whose info query last failed; isNewBadHtml compares against it so that
	 * station is not queried again. Being volatile, a write on one thread is seen by reads on
	 * another.
	 */
	volatile String lastBadHtml;
	// State
	private boolean playlistExpandable;
	/**
	 * Request to start the first track once both the playlist and the service exist; consumed in
	 * the connection callback or in refreshPlaylistView.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Both are -1 when no sound request is waiting. Otherwise pendingRequestCode holds the sound
	 * kind (1 ringtone, 2 notification, 3 alarm) and pendingRequestExtra the track index, kept
	 * across the permission dialog and the system settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestExtra = -1;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it takes
	 * priority over autoPlayPending and is reset to -1 once handled.
	 */
	private int autoPlayTrack = -1;
	// Lists/icons
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action found in the inflated menu; null when the menu is not built yet or the
	 * refresh item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a spinner was requested before refreshItem existed; onCreateOptionsMenu then starts
	 * the spinner, and it is saved across restarts.
	 */
	private boolean refreshSpinning;
	/**
	 * Keeps the refresh action in the options menu; true only for playlists that must be expanded.
	 */
	private boolean refreshNeeded;
	/**
	 * True while dialog 2 is on screen; cleared by the dialog's OK and cancel handlers and saved
	 * so the dialog is restored after rotation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheBindingTask infoTask;
	// Controls
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * One Toast is reused by showToast so a new message replaces the text shown instead of
	 * queueing another toast.
	 */
	private Toast toast = null;
	// Context menu options
	private boolean ringtoneAllowed = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries both when the context
	 * menu is built and when an entry is chosen; with all of them false only the track info entry
	 * is offered.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareVisible = false;
	/**
	 * Visibility phase of the time text, flipped on each blink tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with no looper argument, so it posts to the thread that constructs the activity;
	 * showTrackInfo relies on it to reach the UI thread from a background task.
	 */
	private final Handler handler = new Handler();

	/**
	 * On connect it takes the service from the binder, refreshes the controls, shares one playlist
	 * object with the service, and then serves any pending autoplay request.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder holds the service through serviceRef, and the null checks that follow
			// guard the case where get() yields no service.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			// A paused track on this playlist restarts the blinking time text after a reconnect.
			if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (progressBlinker != null)
				{
					progressBlinker.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service already plays a matching playlist, its instance replaces
					// ours so both sides see the same current index and playback state, and the
					// adapter is pointed at it as well.
					if (playlist.matches(servicePlaylist))
					{
						// Use the version of the playlist that the service is playing
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service has no playlist yet, so it is handed ours without starting
					// playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the intent wins and the return skips the generic request;
				// for example autoPlayTrack 3 plays track 3 and clears both requests. With no
				// local playlist both requests are left for refreshPlaylistView.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last reference, and onStart
			// binds again once serviceBinding has also been reset in onStop.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Same binder pattern as the playback connection; the service is used right away, so a
			// null reference here would throw.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// Points the service at the shared cache file, then calls mergeAndDelete with the file
			// name specific to this activity.
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeAndDelete("Radio249830_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			infoTask = null;
		}
	};

	// Toggles the visibility of the time text
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeView != null)
			{
				// blinkOn starts false, so the first tick hides the time text, the second shows
				// it, and so on while the blinker runs.
				if (blinkOn)
				{
					timeView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	// Updates the seek bar and time text once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// The updater reposts itself every 1000 ms only while the service reports
					// playing, so pausing or stopping ends the loop on its own; a position of -1
					// shows "0:00".
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				// Without a seek bar only the time text is updated, and the next tick is posted
				// through the time view instead.
				int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					timeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Static helpers that take the activity as an argument; each either forwards to showTrackInfo
	 * or clears one piece of track-info state and returns the cleared value.
	 */
	static void showTrackInfo(Radio249830 radio, AudioItem item, ListenerStats stats)
	{
		radio.showTrackInfo(item, stats);
	}

	/**
	 * Returns 0, the value just stored.
	 */
	static int resetTrackInfoScroll(Radio249830 radio)
	{
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingItem(Radio249830 radio)
	{
		radio.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearPendingTask(Radio249830 radio)
	{
		radio.pendingTask = null;
		return null;
	}

	/**
	 * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
	 * screen; on return the stored sound request continues only if the permission is now granted.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			// Does the app have permission to write system settings now?
			if (canWriteSettings())
			{
				// Both parts of the request must be present; setSoundWithPermission then checks
				// storage permission next.
				if (pendingRequestCode != -1 && pendingRequestExtra != -1)
				{
					setSoundWithPermission(pendingRequestCode, pendingRequestExtra);
				}
			}
			else
			{
				// Declined or unchanged, so the waiting sound request is dropped.
				pendingRequestCode = -1;
				pendingRequestExtra = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// OnClickListener methods
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		// Each control button maps to one start-service intent or a local playlist change; calls
		// with a null view are ignored.
		int viewId = v.getId();

		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				// The service is given this playlist before the play intent, so pressing play on
				// this screen always switches the service to this list. The track index sent is
				// the playlist's current index, or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				// Play or resume the current track
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio249830");
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// While the service plays this playlist, previous is delegated to it; otherwise only
			// the local cursor moves and the list is redrawn to show the new current row. Next
			// below follows the same pattern.
			if (isPlayingCurrent())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingCurrent())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Toggle shuffle mode
			if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL)
			{
				// With no playlist the current mode comes from getPlaylistMode; setShuffleMode
				// applies the new mode to both playlist copies, persists it and shows the toast.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Repeat mode off -> single -> all -> off
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Each click moves one step: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast naming the new mode. Without a playlist the cycle always starts from OFF.
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	// OnContextMenuItemSelectedListener
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index and the group id the action; onCreateItemContextMenu
		// adds groups 6 (track info), 1 (ringtone), 2 (notification), 3 (alarm) and 4 (share) this
		// way.
		int index = item.getItemId();

		// An id of -1 is not a track index, so the superclass handles it.
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		Intent intent = null;
		AudioItem audioItem = null;

		switch (groupId)
		{
			// Track info
			case 6:
			{
				if (playlist == null)
				{
					break;
				}
				audioItem = playlist.getItem(index);
				if (audioItem == null)
				{
					break;
				}

				// pendingItem must be set before showDialog(3), because onPrepareDialog for dialog
				// 3 reads it to start the fetch; a null item there shows an error instead.
				pendingItem = audioItem;

				// Show a "Loading Track Info ..." indefinite progress dialog
				showDialog(3);

				break;
			}

			// Play button
			case 14:
			// Groups 14 and 15 both play the chosen track through playTrack.
			case 15:
			{
				playTrack(index);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio249830");
				break;
			}

			// Pause button
			case 16:
			{
				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current track; any other row is ignored.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
				{
					if (playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}

			// Stop button
			case 17:
			{
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
				{
					if (playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}

			// Reset list item
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean notify = false;
					// For the current track playback is reset as well as the stored progress; for
					// any other track only the stored progress is zeroed, and only when the cache
					// service is bound.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getUri(index), 0);
						}
						notify = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getUri(index), 0);
						notify = true;
					}
					if (notify)
					{
						// Update the recyclerview list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Download
			case 12:
			{
				if (playlist == null)
				{
					break;
				}
				audioItem = playlist.getItem(index);
				if (audioItem == null)
				{
					break;
				}
				// Live streams and items that cannot be downloaded are skipped silently.
				if (!audioItem.isDownloadable() || audioItem.type.isLive())
				{
					break;
				}

				if (cacheService != null)
				{
					cacheService.download(audioItem.uri);
				}
				else
				{
					// Start the AudioCacheService and request downloading this file
					intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					// With no bound cache service the request goes through a started service; the
					// uri names the file and autoplay is off.
					intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}

			// Download and play
			case 11:
			{
				if (playlist == null)
				{
					break;
				}
				audioItem = playlist.getItem(index);
				if (audioItem == null)
				{
					break;
				}

				if (!audioItem.isDownloadable() || audioItem.type.isLive())
				{
					break;
				}

				// Play this item when it is downloaded
				int id = IdGenerator.next();
				Playlist currentPlaylist = playlist;
				String title = audioItem.title;
				Intent playIntent = new Intent("com.syrania.operamusicradio.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
				if (currentPlaylist != null)
				{
					playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio249830_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
				{
					playIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", title);
				}

				Intent loadIntent = Radio249830_PlaylistManager.createLoadIntent(this, "Radio249830_playlist.json");
				playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

				PendingIntent autoplayIntent = PendingIntent.getService(this, id, playIntent, 0);
				if (autoplayIntent == null)
				{
					// Display a toast, as the activity may be closing or closed
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				}

				if (cacheService != null)
				{
					cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
				}
				else
				{
					// Start the AudioCacheService and request downloading this file now
					intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
					intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", autoplayIntent);
					startService(intent);
				}

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio249830");
				break;
			}

			case 13:
			{
				if (playlist == null)
				{
					break;
				}
				// Cancelling needs a bound cache service; without one the choice does nothing.
				if (cacheService == null)
				{
					break;
				}
				audioItem = playlist.getItem(index);
				if (audioItem == null)
				{
					break;
				}

				// Cancel the download
				cacheService.cancelDownload(audioItem.uri);
				break;
			}

			// Delete cache
			case 19:
			{
				if (playlist == null)
				{
					break;
				}
				audioItem = playlist.getItem(index);
				if (audioItem == null)
				{
					break;
				}

				// Delete the cached file
				if (cacheService != null)
				{
					// Delete the file asynchronously if the cache service is ready
					cacheService.deleteCached(audioItem.uri);
				}
				else
				{
					// Start the AudioCacheService and request it delete the file asynchronously
					intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
					startService(intent);
				}
				break;
			}

			// Groups 1, 2 and 3 work the same way: with write-settings permission they go on to
			// the storage permission check, otherwise the user is first sent to the system
			// settings screen, and the request is kept in the pending fields.
			case 1:
			{
				if (!ringtoneAllowed)
				{
					break;
				}

				if (canWriteSettings())
				{
					setSoundWithPermission(1, index);
				}
				else
				{
					requestWriteSettingsPermission(1, index);
				}
				break;
			}

			case 2:
			{
				if (!notificationAllowed)
				{
					break;
				}

				if (canWriteSettings())
				{
					setSoundWithPermission(2, index);
				}
				else
				{
					requestWriteSettingsPermission(2, index);
				}
				break;
			}

			case 3:
			{
				if (!alarmAllowed)
				{
					break;
				}

				if (canWriteSettings())
				{
					setSoundWithPermission(3, index);
				}
				else
				{
					requestWriteSettingsPermission(3, index);
				}
				break;
			}

			case 4:
			{
				if (!shareAllowed)
				{
					break;
				}

				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// describeTrack builds the text from the item's title, album, artist, year
						// and uri; an empty result falls back to a message naming the station.
						String sharingMessage = describeTrack(audioItem);
						if (sharingMessage.length() == 0)
						{
							String stationName = StationNames.getName(this, themeColor);
							sharingMessage = getString(R.string.listening_to, stationName);
						}

						// Share this item
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, sharingMessage);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null)
				{
					startActivity(intent);
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}

		}

		// Every handled group reports the selection as consumed, even when a guard stopped the
		// action.
		return true;
	}

	/**
	 * Order matters here: controls are inflated and wired before saved state is restored, and the
	 * playlist is then either built at once, requested from Radio249830_PlaylistManager or left to
	 * another instance that is already working on it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set default activity title
		setToolbarTitle(R.string.Radio249830_activity_title);

		// Access the layout's view objects
		ViewStub placeholder = (ViewStub)findViewById(R.id.music_controls);
		if (placeholder != null)
		{
			// NO_ID lets the inflated controls keep the id from their own layout rather than
			// taking a new one.
			placeholder.setLayoutResource(R.layout.radio_controls);
			placeholder.setInflatedId(View.NO_ID);
			View flipper = placeholder.inflate();
			if (flipper == null)
			{
				placeholder.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Define the RecyclerView and its layout manager
		recyclerView = (RecyclerView)findViewById(R.id.recycler); // activity's RecyclerView
		// Row changes do not alter the list's size, so the RecyclerView can skip relayout of
		// itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means no station chosen; StationNames supplies a default that share texts later use
		// to name the station.
		if (themeColor == -1)
		{
			themeColor = StationNames.getDefaultId(this);
		}

		// Restore last lists and other activity keys
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// restoringTrackInfo becomes true if the info dialog was open or an info fetch was in
			// progress, which later selects a zero max age when loading the playlist.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// Check intent
		Intent intent = getIntent();
		if (intent != null)
		{
			// Read on every creation, so a restarted activity may autoplay again if its intent
			// still carries the extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// Only one instance starts a load or expansion; a second instance waits for the manager's
		// broadcasts instead.
		if (!Radio249830_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Read track list type from arrays.xml
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio249830_track_types, R.array.Radio249830_track_files);

			if (playlistExpandable)
			{
				// Read the playlist from a file (or start refreshing from the station servers)
				refreshNeeded = true;
				// 86400000 ms is 24 hours; while track info is shown or being restored the age
				// limit passed is 0 instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Build the playlist right away from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same folder is used to build asset paths for track info and is sent to the
				// ringtone service.
				expander.folder = "Radio249830/radio_playlist_889780_740234_249830";
				expander = expander.withResources(this, R.array.Radio249830_track_files, R.array.Radio249830_track_titles, R.array.Radio249830_track_descriptions, R.array.Radio249830_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.playlistId = getClass().getName();
				// A non-expandable playlist is complete at once, so the list is filled without
				// waiting for any broadcast.
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Expansion is happening in another instance
			if (savedInstanceState == null)
			{
				// Force the menu refresh item to appear
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio249830_track_types, R.array.Radio249830_track_files);
			}

			// While the manager is expanding, the refresh item shows a spinner, which is deferred
			// until the menu exists.
			if (Radio249830_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// Make volume keys adjust song volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad bar into the content area
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the current display rotation
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			// The WindowManager default display may be null, so the rotation stays -1 in that
			// case.
			displayRotation = display.getRotation();
		}

		// -1 means no swatch yet; the colour is taken from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows track info and dialog 3 is the loading spinner. The activity creates each
		// once and reuses it until removeDialog, and onPrepareDialog fills it on every show.
		switch (id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
				// its child views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
				                                    .setView(trackInfoView)
				                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int whichButton)
                                                        {
                                                            showingTrackInfo = false;
                                                        }
                                                    })
				                                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                                                    {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog)
                                                        {
                                                            showingTrackInfo = false;
                                                        }
                                                    })
				                                    .create();
			}
			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and clears the pending state; removeDialog
						// makes the next showDialog(3) build a fresh dialog. Cancelling with no
						// task running leaves the state as it is.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is kept and pinned to the toolbar only when shareVisible is set;
		// otherwise it is removed from the menu.
		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable playlists; if a spinner was requested
		// before the menu existed, it starts now.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Load the ad bar into the content area
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled so it cannot report into a destroyed activity, and the service
		// reference is dropped.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.share:
				String nowPlaying = "";
				// Share text is built from the service's now-playing text plus the uri of a
				// shareable item; without a service track it describes the local current item, and
				// the last fallback names the station.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isShareable())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = describeTrack(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0)
				{
					String stationName = StationNames.getName(this, themeColor);
					nowPlaying = getString(R.string.listening_to, stationName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			case R.id.refresh:
			{
				// The list position is saved first because the expansion replaces the playlist and
				// refreshPlaylistView later scrolls back to the saved index.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio249830");

				Analytics.logEvent("Radio", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			default:
				break;
		}

		// Items not handled here go to the superclass, and its answer is returned.
		if (!handled)
		{
			// If we did not handle the command here, see if it is handled by the superclass
			if (!super.onOptionsItemSelected(item))
			{
				// And if not, return that the selection was not processed
				return false;
			}
			return true;
		}
		return true;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list position and playback state on every pause so refreshPlaylistView can
		// restore them.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Dialog 2 is refilled from the trackInfo fields each time it is shown; each section's
			// heading, rule line and text are hidden together when its value is null or empty.
			case 2:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView text2 = trackInfoView.findViewById(R.id.title_text);
					if (text2 != null)
					{
						String title = trackInfoTitle;
						// A missing title shows a placeholder string instead of an empty line.
						if (title == null || title.length() == 0)
						{
							title = getString(R.string.track_has_no_title);
						}
						text2.setText(title);
					}

					View view = trackInfoView.findViewById(R.id.artist_heading);
					View view2 = trackInfoView.findViewById(R.id.artist_line);
					text2 = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}
						if (view2 != null)
						{
							view2.setVisibility(View.VISIBLE);
						}
						if (text2 != null)
						{
							text2.setText(trackInfoArtist);
							text2.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
						if (view2 != null)
						{
							view2.setVisibility(View.GONE);
						}
						if (text2 != null)
						{
							text2.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.album_heading);
					view2 = trackInfoView.findViewById(R.id.album_line);
					text2 = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}
						if (view2 != null)
						{
							view2.setVisibility(View.VISIBLE);
						}
						if (text2 != null)
						{
							text2.setText(trackInfoAlbum);
							text2.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
						if (view2 != null)
						{
							view2.setVisibility(View.GONE);
						}
						if (text2 != null)
						{
							text2.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.year_heading);
					view2 = trackInfoView.findViewById(R.id.year_line);
					text2 = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}
						if (view2 != null)
						{
							view2.setVisibility(View.VISIBLE);
						}
						if (text2 != null)
						{
							text2.setText(trackInfoYear);
							text2.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
						if (view2 != null)
						{
							view2.setVisibility(View.GONE);
						}
						if (text2 != null)
						{
							text2.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					view2 = trackInfoView.findViewById(R.id.shoutcast_line);
					text2 = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}
						if (view2 != null)
						{
							view2.setVisibility(View.VISIBLE);
						}
						if (text2 != null)
						{
							text2.setText(trackInfoShoutcast);
							text2.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
						if (view2 != null)
						{
							view2.setVisibility(View.GONE);
						}
						if (text2 != null)
						{
							text2.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.description_heading);
					view2 = trackInfoView.findViewById(R.id.description_line);
					text2 = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}
						if (view2 != null)
						{
							view2.setVisibility(View.VISIBLE);
						}
						if (text2 != null)
						{
							text2.setText(trackInfoDescription);
							text2.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the views just changed
								// here have been laid out; without that the stored offset could
								// not be reached yet.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
						if (view2 != null)
						{
							view2.setVisibility(View.GONE);
						}
						if (text2 != null)
						{
							text2.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
			{
				// Dialog 3 starts the fetch for pendingItem; the handlers created here receive the
				// result, and showTrackInfo later clears pendingTask and pendingItem.
				final AudioItem audioItem = pendingItem;
				if (audioItem != null)
				{
					// Live streams query station statistics unless this uri is the one that failed
					// last; a repeat failure shows the dialog at once with empty stats.
					if (audioItem.type.isLive())
					{
						// For internet streams, only query the station if its 7.html page did not fail before
						if (isNewBadHtml(audioItem.uri))
						{
							// Get the listener stats from the radio station servers
							pendingItem = audioItem;
							Radio249830Closure15 streamHandler = new Radio249830Closure15(this, audioItem);
							StreamInfoTask streamTask = new StreamInfoTask(streamHandler);
							pendingTask = streamTask;
							streamTask.execute(new String[]{audioItem.uri});
						}
						else
						{
							showTrackInfo(audioItem, ListenerStats.empty());
						}
					}
					else
					{
						pendingItem = audioItem;
						Radio249830Closure16 remoteHandler = new Radio249830Closure16(this, audioItem);
						// Tracks stored as assets are read from the app's assets, with the
						// playlist folder prefixed. For example uri "a.mp3" and folder "f" open
						// "f/a.mp3".
						if (audioItem.isAsset())
						{
							// Get the requested track info asynchronously from the asset
							AssetInfoTask assetTask = new AssetInfoTask(remoteHandler);
							pendingTask = assetTask;
							try
							{
								String assetName = audioItem.uri;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder))
								{
									assetName = folder + "/" + assetName;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetName);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the pending state is cleared and
								// the failure is reported through a posted handler instead of a
								// dialog with data.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Radio249830Closure17(this, audioItem));
								}
							}
						}
						else
						{
							// Get the requested track info asynchronously
							RemoteInfoTask remoteTask = new RemoteInfoTask(remoteHandler);
							pendingTask = remoteTask;
							remoteTask.execute(new String[]{audioItem.uri});
						}
					}
				}
				else
				{
					// Reached when dialog 3 is shown without an item, such as a restore with
					// nothing pending.
					if (handler != null)
					{
						handler.post(new Radio249830Closure18(this));
					}

					Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}

				break;
			}

			default:
				break;

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the storage permission requests from setSoundWithPermission; a grant
		// applies the matching sound type to the track index stored in pendingRequestExtra.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared for every code, whether granted, denied or handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingRequestExtra = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// The playlist receiver is unregistered while stopped, so a manager broadcast may have
		// been missed; the status is checked directly on restart.
		if (playlistExpandable)
		{
			AdManager.refresh();

			// If the Radio249830_PlaylistManager was in the process of expanding/saving/loading the playlist,
			// we might have missed the broadcast, so check the status here
			PlaylistStatus status = Radio249830_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, the same one-day limit onCreate uses.
				long maxAgeMillis = 24 * 60 * 60 * 1000L;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	// Save the current state of the activity
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Every key written here is read back in onCreate; pendingItem is written only when a
		// fetch is in progress.
		super.onSaveInstanceState(savedInstanceState);

		// Retain the item we were getting track info for
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// Retain the last 7.html that produced an error
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Retain the current track info dialog status
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The live scroll offset is read from the dialog view, since that view is only
				// reachable while the dialog exists.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Retain whether we should start or restart the refresh button showing progress
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

		// Retain status variables needed by us
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Retain the status text shown to the user
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		// onStart binds to AudioService with BIND_AUTO_CREATE and registers three receivers on the
		// local broadcast manager, which delivers broadcasts only within this app's process;
		// onStop undoes each step.
		super.onStart();

		// Get player preference
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to a running service or start the service if it is not already running
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.syrania.operamusicradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null, so repeated onStart calls without
		// onStop do not register twice.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
			filter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.Radio249830.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.syrania.operamusicradio.Radio249830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.syrania.operamusicradio.Radio249830.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.syrania.operamusicradio.Radio249830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.syrania.operamusicradio.Radio249830.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Before the connection callback this does nothing, because audioService is still null;
		// the callback calls it again once bound.
		updateNowPlaying();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved on each stop unless the manager is already saving or expanding.
		if (playlistExpandable)
		{
			if (!Radio249830_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// Cancel the cache sync task if it is running
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also clears serviceBinding so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing titleView makes the next updateNowPlaying look the view up and write the title
		// again, since it sets the title only when titleView is null.
		titleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int darkerColor)
	{
		// -1 means no swatch colour; the controls background keeps its layout colour, and the
		// icons are still themed.
		if (color != -1)
		{
			// Set the background color of the music controls
			toolbarColor = color;
			LinearLayout placeholder = (LinearLayout)findViewById(R.id.music_controls);
			if (placeholder != null)
			{
				placeholder.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(darkerColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Inflate our UI from its XML layout description.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio249830_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Uses the shared static checker with the "material" argument.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes from the adapter are ignored; any other row plays at once and is logged
		// as a play event.
		if (index < 0)
		{
			return;
		}

		playTrack(index);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio249830");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null)
		{
			return;
		}
		// Invalid indexes produce an empty menu; each entry's item id is the track index that
		// onContextItemSelected reads back.
		if (!playlist.isValidIndex(index))
		{
			return;
		}

		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone radio; a device without telephony never sees it.
		if (ringtoneAllowed && hasTelephony())
		{
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed)
		{
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed)
		{
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed)
		{
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Returns the analytics event name
	 *
	 * @return The analytics event name
	 */
	private static String getAnalyticsEvent()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private String describeTrack(AudioItem playlistItem)
	{
		String nowPlaying = "";
		if (playlistItem != null)
		{
			// With no title the bare uri is used; with a title, any album, artist and year are
			// appended in parentheses. For example title "Song", no album, artist "Band", year
			// "2001" gives "Song (Band, 2001)", then " " plus the uri when shareable, all passed
			// to the listening_to string.
			String title = playlistItem.title;
			if (title == null || title.length() <= 0)
			{
				String uri = playlistItem.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlaying = playlistItem.uri;
				}
			}
			else
			{
				String album = playlistItem.album;
				String artist = playlistItem.artist;
				String year = playlistItem.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				if (playlistItem.isShareable())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += playlistItem.uri;
				}
				nowPlaying = title;
			}
		}
		// A null item or a track with neither title nor uri passes an empty string into the
		// listening_to template.
		return getString(R.string.listening_to, nowPlaying);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart through its which argument;
		// dismissing the dialog goes to cancelListener.
		AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
		alertDialog.show();
	}

	private void savePlaylist()
	{
		// Save the playlist to a file asynchronously
		Intent saveIntent = new Intent("com.syrania.operamusicradio.Radio249830.PlaylistManager.action.SAVE", null, this, Radio249830_PlaylistManager.class);
		// The file name is passed in the intent, while the playlist itself goes through the
		// manager's static setter before the service starts.
		saveIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249830_playlist.json");
		Radio249830_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// Load the playlist from a file (or start refreshing from the station servers)
		Intent loadIntent = new Intent("com.syrania.operamusicradio.Radio249830.PlaylistManager.action.LOAD", null, this, Radio249830_PlaylistManager.class);
		loadIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249830_playlist.json");
		// The age limit is sent with the file name; onCreate and onRestart both pass one day, or 0
		// while track info is shown.
		loadIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(loadIntent);
	}

	private void expandPlaylist()
	{
		// Expand the playlist in another thread/process
		Intent expandIntent = new Intent("com.syrania.operamusicradio.Radio249830.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249830_PlaylistManager.class);
		// Unlike onCreate, the expander gets no resource arrays; their ids travel as extras so the
		// manager can build the list itself.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio249830/radio_playlist_889780_740234_249830";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.playlistId = getClass().getName();
		Radio249830_PlaylistManager.setCurrentPlaylist(expander.build());

		// Send the array resource IDs used to build the initial playlist
		expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249830_track_files);
		expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249830_track_titles);
		expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249830_track_descriptions);
		expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249830_track_types);

		// Send a request to save the playlist in a file
		expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249830_playlist.json");
		// The manager saves the expanded playlist to the same file that loadPlaylist and
		// savePlaylist use.
		expandIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start expanding the playlist
		startService(expandIntent);

		// The spinner appears now and stays until an expanded or expansion-error broadcast hides
		// it.
		showRefreshItem();
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		// The adapter is created once and later only given the new playlist, which keeps the
		// RecyclerView's existing adapter instance.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249830));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the saved list index
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls back to the index saved by savePlaybackState, 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex); // restore scroll position
			}
		}

		// Start playing the requested track, if the service is idle or paused on another playlist
		if (playlist != null && audioService != null)
		{
			// Autoplay happens only when the service is stopped, or is paused on a different
			// playlist; with the && binding tighter, a service paused on this same list is left
			// alone. The request is cleared either way.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					// Play this playlist and track
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					// Play the first track in this playlist
					playTrack(0);
				}
			}
			else
			{
				// With no autoplay request, nothing else is changed.
				return;
			}
			autoPlayPending = false;
		}
	}

	private void showTrackInfo(final AudioItem playlistItem, final ListenerStats stats)
	{
		// Clearing the pending state before posting lets a new fetch start right away; all dialog
		// work is posted to the UI thread because callers may run on a background thread.
		pendingTask = null;
		pendingItem = null;

		// Create the dialog on the UI thread
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The loading dialog is removed before the info dialog is shown.
					removeDialog(3);

					String metadataDescription;

					// Stats count only when they are not the shared ListenerStats.empty()
					// instance; they then add the song title after two line separators, for
					// example "Station", blank line, "Song", and the online, listener and bitrate
					// lines go into the stream metadata section.
					boolean hasStats = (stats != null && stats != ListenerStats.empty());
					if (hasStats)
					{
						// Build the title and description for a stream station
						String separator = System.getProperty("line.separator");
						String title = playlistItem.title;
						if (stats.getSongTitle().length() > 0)
						{
							title += separator + separator + stats.getSongTitle();
						}
						trackInfoTitle = title;
						metadataDescription = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator + getString(R.string.metadata_max_listeners, stats.maxListeners) + separator
								+ getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else
					{
						trackInfoTitle = playlistItem.title;
						metadataDescription = "";
					}
					trackInfoShoutcast = metadataDescription;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = playlistItem.description;
					// Artist, album and year are emptied so values from an earlier track do not
					// appear, and the new dialog starts at the top.
					trackInfoScrollY = 0;

					// Show the dialog with the retrieved track info
					showingTrackInfo = true;
					showDialog(2);

					// The logged label depends on whether this uri differs from the last failed
					// one.
					Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(playlistItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private void applyToolbarTheme(int swatchColor)
	{
		// Compute toolbar color and darker color
		if (swatchColor == -1)
		{
			// Without a swatch the colour comes from the toolbar theme's text colour; if the theme
			// attribute is 0, resolvedColor keeps its previous value.
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, theme));
				resolvedColor = swatchColor;
			}
		}
		else
		{
			resolvedColor = swatchColor;
		}
		tintColor = resolvedColor;

		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, theme), resolvedColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			// SRC_IN replaces the icon's colour with resolvedColor while keeping its shape; play,
			// pause, stop, title and time are all coloured the same way.
			imageView.setColorFilter(resolvedColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(resolvedColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(resolvedColor);
		}
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null)
		{
			timeText.setTextColor(resolvedColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(resolvedColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setTimeText(String description)
	{
		// The time view is looked up lazily and cached, so calls made before the controls exist do
		// nothing.
		if (timeView == null)
		{
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if (timeView != null)
		{
			timeView.setText(description);
		}
	}

	private String getSoundTypeName(int ringtoneType)
	{
		int resId;
		// Maps a RingtoneManager type to a display name used in error messages; any other type
		// throws IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private void setAsSound(int trackIndex, int ringtoneType)
	{
		// Checks run in this order: mounted external storage, a playlist, a valid index, not a
		// live stream, and telephony when a ringtone is asked for; each failure shows its own
		// toast.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Set the ringtone asynchronously
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						// The work runs in SetRingtoneService, which receives the item, the asset
						// folder and the sound type; its results come back as broadcasts to
						// SetRingtoneReceiver.
						ringtoneIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
		// false.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				// No telephony (e.g. WiFi-only phone or tablet)
				return false;
			}
		}
		return true;
	}

	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The local current index changes even when no service is bound, so the list
			// highlights the choice.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is fetched through the adapter; without an adapter or service nothing is sent.
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", index);
			startService(intent);

			// titleView is cleared so updateNowPlaying rewrites the title. If the service is not
			// bound, the play intent is also used to bind, and the connection callback refreshes
			// the controls.
			titleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		// The request is stored first because both the rationale dialog and the system permission
		// result continue from these fields.
		pendingRequestCode = requestCode;
		pendingRequestExtra = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, a dialog explains it and OK then requests the
			// permission; otherwise the request goes straight out with requestCode 1 to 3,
			// answered in onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							ActivityCompat.requestPermissions(Radio249830.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
						}
						else
						{
							pendingRequestCode = -1;
							pendingRequestExtra = -1;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// Permission is already granted, so the sound is set now and the pending request cleared.
		switch (requestCode)
		{
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingRequestExtra = -1;
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// The system write-settings screen is opened for this package with request code 50;
		// onActivityResult checks the permission on return.
		pendingRequestCode = requestCode;
		pendingRequestExtra = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.syrania.operamusicradio"));
					startActivityForResult(intent, 50);
				}
				else
				{
					pendingRequestCode = -1;
					pendingRequestExtra = -1;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestExtra = -1;
			}
		});
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The mode is written to both the local and the service playlist, which may be the same
		// object after a sync, and persisted under PLAYLIST_MODE.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes the preference synchronously on the calling thread.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service gets the mode through its setter while the local playlist field is set
		// directly; the name is persisted under REPEAT_MODE.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updatePlayButtons(boolean playing)
	{
		// Pause shows only when playing on this activity's playlist; exactly one of play and pause
		// is visible whenever both views exist.
		boolean showPause = playing && isPlayingCurrent();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	// Returns true if the cached file exists in the cache directory
	private boolean cacheFileExists(String filename)
	{
		// False for a null or empty name or an unbound cache service; otherwise asks the file
		// system whether the cache path exists.
		return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getCachePath(filename)).exists();
	}

	// Returns true unless the uri is the last 7.html that produced an error
	private boolean isNewBadHtml(String uri)
	{
		// A null uri counts as known-bad, so no station query is made for it.
		return uri != null && !uri.equals(lastBadHtml);
	}

	// Connect the given playlist to the version of the playlist being played in the audio service
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Both callers pass the activity's own playlist, so when the service already holds an
		// equal playlist the index is left as is. Otherwise a non-matching playlist is not handed
		// over at all.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepare();

				if (!oldPlaylist.isEqualTo((Object)playlist))
				{
					if (!oldPlaylist.matches(newPlaylist))
					{
						return;
					}

					// Keep the same current index, unless the item is not the same
					int index = oldPlaylist.getCurrentIndex();
					// The service's index is kept only if its item is still the service's current
					// item; otherwise that item is searched for in the new list, first by item and
					// then by uri. For example, index 4 reordered to 7 becomes 7, and a missing
					// item leaves the new index unchanged.
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// Restore the current item and index (by item, then by URI)
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// Restore the new current index if it was found
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Set the current state in the playlist
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Play the new playlist in the audio service
			audioService.setPlaylist(newPlaylist);
			// Reached also when the service had no playlist, which simply installs the new one.
			audioService.playerType = 3;
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				// The toast is created once with empty text and then only given new text.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTitleText(String text)
	{
		// statusText keeps the shown text so onSaveInstanceState can store it and onCreate can
		// restore it.
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// A shared preference file, unlike getPreferences in savePlaybackState, which is private
		// to this activity.
		return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved, or 0 when no row is fully visible; playback
			// state and current track are added only when a playlist exists.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrent()
	{
		// Gate for reacting to the service: true only when the service plays a playlist that
		// matches this activity's.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API 23 the write-settings permission is granted at install, so the check passes.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void showRefreshItem()
	{
		boolean spinning;
		// With a menu item the spinner view is attached at once; without one the request is
		// remembered in refreshSpinning for onCreateOptionsMenu.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			spinning = false;
		}
		else
		{
			// Start the progress once the menu item is available
			spinning = true;
		}
		refreshSpinning = spinning;
	}

	private void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			// Detaching the action view restores the normal refresh icon.
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshSpinning = false;
	}

	private void updateNowPlaying()
	{
		// Only a service playing this playlist updates the controls; the title is written only
		// when no title view is cached, and the once-a-second updater starts when playing.
		if (audioService != null && isPlayingCurrent())
		{
			if (audioService.hasTrack())
			{
				if (titleView == null)
				{
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeView != null)
				{
					timeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are ignored unless the service plays this playlist, so another playlist's
			// playback never changes this screen.
			String action = intent.getAction();

			// Ignore all changes in state when the activity is not playing the current track
			if (!isPlayingCurrent())
			{
				return;
			}

			if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
				intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);

				// The state name must be a PlaybackState constant; Enum.valueOf throws on a null
				// or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (progressBlinker != null && timeView != null)
						{
							progressBlinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// Stopped resets seek bar, time and buttons and stops the blinker; the title
					// is cleared unless it already shows the no-track text.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);
						if (progressBlinker != null && timeView != null)
						{
							progressBlinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;

					case Playing:
					{
						updateNowPlaying();
						updatePlayButtons(true);
						if (progressBlinker != null && timeView != null)
						{
							progressBlinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					// Paused switches to the play button and starts the blinking time text.
					case Paused:
						updatePlayButtons(false);
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so the current row shows the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string; while stopped, any other title is
				// replaced with an empty one.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTitleText(nowPlayingText);
			}
			else if ("com.syrania.operamusicradio.broadcast.ERROR".equals(action))
			{
				// A null message leaves the title unchanged.
				String text = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTitleText(text);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Loaded and expanded playlists replace the current one; not-loaded triggers an
			// expansion and only expansion errors change the UI.
			String action = intent.getAction();
			if ("com.syrania.operamusicradio.Radio249830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it compares the service against the
				// old list; a service with no playlist also counts as the same.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Get the playlist from the Radio249830_PlaylistManager service
				Playlist.RepeatMode newRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode newShuffle = getPlaylistMode();
				Playlist newPlaylist = Radio249830_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					// Replace the old playlist object with the new one
					playlist = newPlaylist;

					// Update modes
					playlist.repeatMode = newRepeat;
					// Repeat is reset to OFF on every load, and shuffle is taken from
					// getPlaylistMode.
					playlist.shuffleMode = newShuffle;

					// Restore our current index
					syncServicePlaylist(playlist);

					// Refresh the playlist view
					refreshPlaylistView();

					// Save the playlist again
					savePlaylist();

					// Switch back to the same playlist, if needed
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Update the activity button status
					updateNowPlaying();

					// A paused track on this playlist restarts the blinker, as in the connection
					// callback.
					if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
					}
				}
			}
			else if ("com.syrania.operamusicradio.Radio249830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Start expanding the playlist, as it may have gotten purged
				expandPlaylist();
			}
			else if ("com.syrania.operamusicradio.Radio249830.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Get the playlist from the Radio249830_PlaylistManager service
				Playlist.RepeatMode newRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode newShuffle = getPlaylistMode();
				Playlist newPlaylist = Radio249830_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					// Replace the old playlist object with the new one
					playlist = newPlaylist;

					// Update modes
					playlist.repeatMode = newRepeat;
					playlist.shuffleMode = newShuffle;

					// Restore our current index
					syncServicePlaylist(playlist);

					// Refresh the playlist view
					refreshPlaylistView();

					// Switch back to the same playlist, if needed
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is hidden after every expanded broadcast, even when the manager
				// supplied no playlist.
				hideRefreshItem();
			}
			else if ("com.syrania.operamusicradio.Radio249830.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Get the error code from the Radio249830_PlaylistManager service
				String codeString = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
				if (codeString != null)
				{
					// The status string must name a PlaylistStatus constant or valueOf throws;
					// only ERROR_EXPANDING hides the spinner.
					PlaylistStatus code = PlaylistStatus.valueOf(codeString);
					switch (code)
					{
						case ERROR_EXPANDING:
							// Hide the progress action button
							hideRefreshItem();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Represents an asynchronous task used to sync cache items to the cache service
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The task reads the owner's playlist and services directly; doInBackground needs a
		 * non-null owner.
		 */
		Radio249830 owner;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] args)
		{
			// Set whenever any cache entry was changed, so onPostExecute redraws the list only
			// when needed.
			boolean queued = false;

			if (owner.playlist != null && owner.cacheService != null)
			{
				// ready gates whether cached files can be checked, and background whether queued
				// downloads may start.
				boolean ready = NetworkState.isStorageAvailable();
				boolean background = NetworkState.isOnline();

				if (owner.audioService != null)
				{
					boolean isPlayingCurrent = owner.playlist.matches(owner.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in for the
					// current one.
					AudioItem currentItem = isPlayingCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();

					// See which cache items should be marked or not marked
					for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null)
						{
							continue;
						}

						// Get the cache item description from the service
						String uri = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameAs(currentItem);
						if (owner.cacheService.isReady(uri))
						{
							CacheItem item = owner.cacheService.getCacheItem(uri);
							// A marked entry whose file is gone loses its mark; an unmarked
							// DOWNLOADED entry is marked if its file exists, or reset to NONE if
							// it does not.
							if (item.marked)
							{
								// If the file was deleted from the cache directory, remove the mark
								if (!(ready && owner.cacheFileExists(item.fileName)))
								{
									owner.cacheService.setMarked(uri, false);
									queued = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Mark or remove the mark depending on whether it is in the cache directory
								if (ready && owner.cacheFileExists(item.fileName))
								{
									owner.cacheService.setMarked(uri, true);
								}
								else
								{
									owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								queued = true;
							}

							// Start downloading queued items in the background if we are allowed
							CacheItem.CacheState state = item.state;
							// Queued downloadable, non-live items are downloaded when background
							// is true; otherwise a PLAYING or STREAMING entry that is no longer
							// this playlist's current item is set to STOPPED.
							if (background && state == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isDownloadable() && !audioItem.type.isLive())
								{
									owner.cacheService.download(audioItem.uri);
								}
							}
							// Stop items that are no longer being played
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingCurrent || !isCurrentItem))
							{
								owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								queued = true;
							}
						}

						// If we are playing this item, make sure the state is correct
						if (isPlayingCurrent && isCurrentItem)
						{
							AudioCacheService service;
							CacheItem.CacheState newState;
							// The current item's cache state follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and nothing is written
							// in any other state.
							if (owner.audioService.isPlaying())
							{
								if (owner.audioService.isStreaming())
								{
									service = owner.cacheService;
									newState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									service = owner.cacheService;
									newState = CacheItem.CacheState.PLAYING;
								}
							}
							else
							{
								if (!owner.audioService.isPaused())
								{
									continue;
								}
								service = owner.cacheService;
								newState = CacheItem.CacheState.PAUSED;
							}
							service.setStatus(uri, newState);
							queued = true;
						}
					}
				}
				else
				{
					// Without a playback service only the mark and DOWNLOADED checks run, and no
					// playback states are set.
					for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null)
						{
							continue;
						}

						// Get the cache item description from the service
						String uri = audioItem.uri;
						if (owner.cacheService.isReady(uri))
						{
							CacheItem item = owner.cacheService.getCacheItem(uri);
							if (item.marked)
							{
								if (ready && owner.cacheFileExists(item.fileName))
								{
									continue;
								}

								// The file was deleted from the cache directory, remove the mark
								owner.cacheService.setMarked(uri, false);
							}
							else
							{
								if (item.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}

								// Mark or remove the mark depending on whether it is in the cache directory
								if (ready && owner.cacheFileExists(item.fileName))
								{
									owner.cacheService.setMarked(uri, true);
								}
								else
								{
									owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							queued = true;
						}
					}
				}
			}

			return new Boolean(queued);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean queued = (Boolean)result;
			// The list is redrawn only when some cache entry changed, the task was not cancelled,
			// and the list view still exists.
			if (!isCancelled() && queued && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
