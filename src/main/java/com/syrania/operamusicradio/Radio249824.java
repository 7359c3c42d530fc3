/*
 * Shows one station's track list and plays it through a bound AudioService, with downloads in
 * AudioCacheService and playlist loading, expanding and saving done by
 * Radio249824_PlaylistManager. onCreate asks the manager for the saved JSON list or builds one at
 * once from resource arrays; the manager answers by local broadcast, and PlaylistManagerReceiver
 * installs the list, reconciles it with the service's and refreshes the RecyclerView. The service
 * binding and the receivers are set up in onStart and released in onStop. User actions send
 * indexed intents to the service, whose state broadcasts drive the buttons, the time text and its
 * blinking. Setting a system sound carries pendingType and pendingTrackIndex through the
 * permission prompts.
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

/**
 * The activity is its own click listener for the control buttons and the adapter's row-click and
 * row-context-menu listener, so taps and long-press menus from PlaylistAdapter arrive in
 * onItemClick and onCreateItemContextMenu here.
 */
public class Radio249824 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
	/**
	 * Stays -1 until onCreate replaces it with StationNames.getDefaultId; the id only feeds the
	 * station name used as fallback share text.
	 */
	int stationId = -1;

	private static boolean enabled = true;
	/**
	 * Last text put in the track title view; kept so it can be written to and restored from the
	 * instance state, and compared with the no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * Alternates the elapsed-time view between visible and invisible while playback is paused;
	 * each path that stops it also forces the view back to visible.
	 */
	private BlinkTimer blinkHandler;
	private int toolbarColor;

	/**
	 * Set by the binding callback and cleared in onDestroy, so it stays null until the first bind
	 * completes; nearly every action checks it before use.
	 */
	private AudioService audioService = null;
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Root view of the track info dialog, kept so onPrepareDialog can fill its fields and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, filled by the info loaders before showDialog and saved in
	 * the instance state so a recreated activity shows the same text and scroll position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Track whose information is being fetched while the loading dialog is up; saved to the bundle
	 * so that after recreation the fetch can start again.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running info task; cancelled when the loading dialog is cancelled and in onDestroy, and
	 * cleared once a result arrives.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * URL of the last live stream whose status query gave no stats; isNewHtml compares against it
	 * so the same stream is not queried again, and it is kept across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources can be expanded; then the playlist is loaded from and saved to
	 * its JSON file, the refresh action is offered and onStop saves the list.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Request to start the first track once the service and playlist are both ready; onCreate sets
	 * it false, and both consumers clear it after use.
	 */
	private boolean playFromStart;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, null until the options menu is created and whenever the refresh action
	 * has been removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
	 * starts the spinner then. Kept in the bundle across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Static, so every instance shares one checker for isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * True while the track info dialog is shown; cleared by its OK button and by cancelling it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBindingTask cacheConnection;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track chosen from the context menu
	 * while permission prompts are pending; -1 in both means nothing is pending. The type also
	 * serves as the permission request code.
	 */
	private int pendingType = -1, pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Built in the constructor so they exist before onStart binds.
	 */
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	/**
	 * A single Toast reused by showToast so repeated messages replace the shown text instead of
	 * queueing behind each other.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyIconColor during onCreate and again when the toolbar swatch is ready.
	 */
	private int iconColor = -536870913;
	private int themeColor = -536870913;
	/**
	 * audioServiceBound reflects a live connection and bindRequested a bind already sent; together
	 * they keep onStart from binding twice, and onStop resets both after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it; used to
	 * defer dialog changes made from loader callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Self-rescheduling refresher for the seek bar and time text, built in the constructor.
	 */
	private Runnable progressRunnable;
	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; played once by
	 * whichever of onServiceConnected or updatePlaylistView first finds both service and playlist
	 * present, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Creates the two service connections and the two timer runnables up front; they capture the
	 * activity and read its fields when they fire, not when they are created.
	 */
	public Radio249824() {
		super();

		audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// This is called when the connection with the service has been
				// established, giving us the service object we can use to
				// interact with the service. Because we have bound to a explicit
				// service that we know is running in our own process, we can
				// cast its IBinder to a concrete class and directly access it.
				audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
				// Marking the binding live before updatePlaybackUi lets later playTrack calls skip
				// rebinding; the UI refresh itself does nothing unless the service holds a list
				// matching ours.
				audioServiceBound = true;
				updatePlaybackUi();

				// If the playlist is paused, blink the time view
				if (audioService != null) {
					if (isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkHandler != null) {
								blinkHandler.start();
							}
						}
					}
				}

				// A service with no list or an empty one receives ours, while a service already
				// holding a list that matches this station's keeps it and we adopt that instance,
				// so the track index and playback state shown here follow the service. A list for
				// another station is left alone.
				if (playlist != null && audioService != null) {
					// verify that the current playlist matches
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else {
						// There is a playlist in process. If it is for the current station,
						// update our playlist reference and use this current playlist.
						if (playlist.matches(currentPlaylist)) {
							playlist = currentPlaylist;

							// Explicitly set the player type when reusing the current playlist.
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							// recyclerView is assigned in onCreate before onStart binds; the
							// adapter is moved onto the service's instance so rows reflect its
							// current track.
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(currentPlaylist);
							}
						}
					}

					// A specific track from the launching intent wins over starting at the first
					// track; both requests are cleared so a later reconnection does not restart
					// playback.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playFromStart = false;
					} else if (playFromStart) {
						playTrack(0);
						playFromStart = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				audioServiceBound = false;
			}
		};

		// On connection, makes audio_cache.dat the current cache file and calls mergeAndDelete
		// with this activity's own cache file name; neither call can happen before the service
		// reference exists.
		cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// This is called when the connection with the service has been
				// established, giving us the service object we can use to
				// interact with the service. Because we have bound to a explicit
				// service that we know is running in our own process, we can
				// cast its IBinder to a concrete class and directly access it.
				audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
				audioCacheBound = true;

				// Initialize the file cache since the service has now been created.
				audioCacheService.setCurrentCache("audio_cache.dat");
				audioCacheService.mergeAndDelete("Radio249824_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				audioCacheBound = false;
				// cacheConnection is cleared too so nothing keeps the old binding task after
				// disconnection.
				cacheConnection = null;
			}
		};

		// Each tick shows the view if blinkOn is set and hides it otherwise, then flips blinkOn,
		// giving an on/off blink at the BlinkTimer's interval.
		blinkHandler = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (timeCurrentView != null) {
					timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		});

		// Reads the service position and writes it to the seek bar, when one exists, and to the
		// time text, showing 0:00 when the service reports -1. It reposts itself after 1000 ms
		// only while the service is playing, so the loop ends by itself on pause or stop.
		progressRunnable = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setTimeText(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(position);
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressRunnable, 1000);
						}
					} else {
						int position = audioService.getPosition();
						if (position != -1) {
							setTimeText(TimeFormatter.format(position));
						} else {
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							timeCurrentView.postDelayed(progressRunnable, 1000);
						}
					}
				}
			}
		};
	}

	/**
	 * Second step of setting a system sound. With storage write permission already held it calls
	 * setAsSound at once and clears the pending values; otherwise it asks for the permission,
	 * after a rationale dialog or directly, and the answer arrives in onRequestPermissionsResult
	 * with the type as request code.
	 */
	private void setWithStoragePermission(int type, int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;

		AndromoActivity activity = this;
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously*
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType, set on entry, is reused as the request code so the
								// result handler knows which sound type to set.
								ActivityCompat.requestPermissions(Radio249824.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or cancelling drops the pending request so a later
								// permission result cannot act on it.
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Maps the context menu's sound types to RingtoneManager types: 1 ringtone, 2
			// notification, 3 alarm; other values do nothing.
			switch (type) {
				case 1: // ringtone
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2: // notification sound
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: // alarm sound
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, passing the maximum
	 * acceptable age in milliseconds; the answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers pass one day,
	 * 24*60*60*1000 = 86,400,000 ms, or 0 when a track info dialog is being restored.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent managerIntent = new Intent("com.syrania.operamusicradio.Radio249824.PlaylistManager.action.LOAD", null, this, Radio249824_PlaylistManager.class);
		managerIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249824_playlist.json");
		managerIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(managerIntent);
	}

	/**
	 * Completion path for live-stream info. Clears the loader state at once, then posts to the
	 * handler to remove the loading dialog and show the info dialog. With stats, the title gains
	 * the stream's song title after a blank line and the stats text lists online status,
	 * listeners, peak, maximum and bitrate, one per line; without stats only the item's title and
	 * description remain. Artist, album and year are blanked so onPrepareDialog hides those
	 * sections.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ListenerStats trackInfo) {
		trackInfoLoader = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String racInfo = "";
					// A null result and the shared ListenerStats.empty() instance are both treated
					// as no stats.
					if (trackInfo != null && trackInfo != ListenerStats.empty()) {
						String newline = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newline + newline + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						racInfo = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
							+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
							+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline
							+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline
							+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = racInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label reflects whether this stream URL is still considered
					// readable, which the result listener has just updated.
					Analytics.logEvent("Radio", "Show Track Info", isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Applies the mode to our playlist and to the service's list separately, since the two can be
	 * different objects, then stores it under PLAYLIST_MODE in the named preferences file; the
	 * toast is skipped for a null or empty message, which the options menu passes.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String userMessage) {
		// If there is a playlist reference, set its shuffle mode.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		// If there is an audio service up and running, make sure it stays in sync
		// with our playlist.
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
		}

		// Save the shuffle mode choice as the default mode for all playlists.
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Let the user know what happened.
		if (userMessage != null && userMessage.length() > 0) {
			showToast(userMessage);
		}
	}

	/**
	 * Same pattern as setShuffleMode: the service, our playlist and the REPEAT_MODE preference are
	 * each updated when present, and a toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String userMessage) {
		// If a service is running, change its repeat mode.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		// If we have a reference to a playlist, change its repeat mode.
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		// Remember the repeat mode choice as the default mode for all playlists.
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		// Let the user know what we just did.
		if (userMessage != null && userMessage.length() > 0) {
			showToast(userMessage);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant;
	 * dismissing with back or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * The pause button shows only when the service is playing our station's list; in every other
	 * case the play button stays visible. The buttons are looked up lazily because the control bar
	 * comes from a ViewStub.
	 */
	private void setPlayingButtons(boolean playing) {
		playing = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URL other than the last one that yielded no stats. Example: after a
	 * stream at URL U returned no stats, lastBadHtml is U, so a second info request for U skips
	 * the network and shows empty stats.
	 */
	private boolean isNewHtml(String source) {
		return source != null && !source.equals(lastBadHtml);
	}

	/**
	 * First step of setting a system sound when WRITE_SETTINGS is not granted. On OK the system's
	 * write-settings screen for this package opens with request code 50, and onActivityResult
	 * re-checks the grant before continuing with setWithStoragePermission; declining or cancelling
	 * clears the pending values.
	 */
	private void requestWriteSettings(int type, int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;

		// Show an explanation to the user *asynchronously*
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.syrania.operamusicradio"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Keeps the audio service's playlist in sync with the incoming playlist.
	private void syncServicePlaylist(Playlist incoming) {
		// Does nothing without a service or an incoming list. When the service has a list, the
		// incoming one inherits its current track and playback state so installing it does not
		// disturb what is playing.
		if (audioService != null && incoming != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			// if there is an active playlist, make sure that we stay in sync with it
			if (currentPlaylist != null) {
				Playlist.prepare();
				// The comparison uses the playlist field, which callers set to the incoming list
				// beforehand. Content differences are tolerated only for a list of the same
				// station; for another station's list the method returns without installing
				// anything.
				if (!currentPlaylist.isEqualTo(playlist)) {
					// the lists aren't equal in content; only continue if they are compatible
					if (!currentPlaylist.matches(incoming)) {
						return;
					}

					// Get the index of the current track.
					int index = currentPlaylist.getCurrentIndex();
					// The service's index is kept while it still points at the service's current
					// item; otherwise that item is looked up in the incoming list, first as an
					// item and then by URI. Example: if the current item sits at index 2 of the
					// incoming list, indexOf gives 2 and that becomes the incoming current index;
					// -1 leaves the incoming index unchanged.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						// Try to use the index of the current track in the incoming playlist.
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = incoming.indexOf(item);
							if (index == -1) {
								index = incoming.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}

					if (incoming.isValidIndex(index)) {
						incoming.setCurrentIndex(index);
					}
				}
				// Update the incoming playlist with the audio service's state.
				incoming.playbackState = audioService.getPlaybackState();
			}

			// Set the incoming playlist.
			audioService.setPlaylist(incoming);
			// Same player type value the activity's play intents carry as PLAYER_TYPE.
			audioService.playerType = 3;
		}
	}

	/**
	 * Ignores null and empty messages; reusing the one Toast makes a new message replace the
	 * current one.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Builds share text as the listening_to string around the title followed, in brackets, by the
	 * non-empty ones of album, artist and year, with the URI appended when the item is shareable.
	 * Example: title "Aria", album "Comp", empty artist and year "1950" give "Aria (Comp, 1950)".
	 * An item without a title falls back to its URI, and a null item to an empty string, before
	 * wrapping.
	 */
	private String buildListeningText(AudioItem currentSong) {
		String songTitle = "";
		if (currentSong != null && currentSong.title != null && currentSong.title.length() > 0) {
			String composer = currentSong.album;
			boolean isComposerAvailable = composer != null && composer.length() > 0;

			String conductor = currentSong.artist;
			boolean isConductorAvailable = conductor != null && conductor.length() > 0;

			String musicians = currentSong.year;
			boolean areMusiciansAvailable = musicians != null && musicians.length() > 0;

			// build the song description
			String songFullName = currentSong.title;
			// Each later field gets a comma prefix only after an earlier one was written, so no
			// leading or doubled separators appear.
			if (isComposerAvailable || isConductorAvailable || areMusiciansAvailable) {
				songFullName += " (";
				if (isComposerAvailable) {
					songFullName += composer;
					if (isConductorAvailable) {
						songFullName += ", " + conductor;
					}

					if (areMusiciansAvailable) {
						songFullName += ", " + musicians;
					}
				} else if (isConductorAvailable) {
					songFullName += conductor;
					if (areMusiciansAvailable) {
						songFullName += ", " + musicians;
					}
				} else if (areMusiciansAvailable) {
					songFullName += musicians;
				}

				songFullName += ")";
			}

			if (currentSong.isShareable()) {
				if (songFullName.length() > 0) {
					songFullName += " ";
				}

				songTitle = songFullName + currentSong.uri;
			} else {
				songTitle = songFullName;
			}
		} else if (currentSong != null && currentSong.uri != null && currentSong.uri.length() > 0) {
			songTitle = currentSong.uri;
		} else {
			songTitle = "";
		}

		return getString(R.string.listening_to, songTitle);
	}

	/**
	 * -1 asks for the toolbar theme's text colour; any other value is used as the tint directly.
	 * themeColor becomes the theme's accent, falling back to iconColor. SRC_IN replaces the button
	 * images' colour with the tint while keeping their shapes.
	 */
	private void applyIconColor(int iconTint) {
		if (iconTint == -1) {
			int themeLightDark = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeLightDark != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeLightDark));
			}
		} else {
			iconColor = iconTint;
		}

		themeColor = iconColor;
		int themeLightDark = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeLightDark != 0) {
			themeColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, themeLightDark), iconColor);
		}

		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Set a song as the ringtone for the phone, notification, or alarm.
	private void setAsSound(int trackIndex, int type) {
		// Setting a sound needs mounted external storage; otherwise the user is told which sound
		// type could not be set.
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			// get the audio item that was selected
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					// Live streams cannot become system sounds, and the ringtone type is refused
					// on devices without telephony; anything else goes to SetRingtoneService with
					// the item, the playlist's asset folder and the RingtoneManager type.
					if (audioItem.type.isLive()) {
						// can't set a live stream as ringtone
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up on first use and kept; nothing happens if the layout has no such view.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Moves our playlist's cursor first, then hands the playlist to the service and sends its play
	 * action with the track index. The item comes from the adapter, so nothing is sent when the
	 * adapter or service is missing. Clearing trackTitleView makes the next updatePlaybackUi
	 * reread the now-playing text; when the binding has dropped, a new bind is requested and the
	 * connection callback refreshes the UI instead.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			trackTitleView = null;

			if (!audioServiceBound) {
				bindRequested = true;
				bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText mirrors the shown title so it can be saved in the instance state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio249824");
	}

	/**
	 * Lower-cases the type name and adds a suffix: "Radio" gives "radio_event".
	 */
	private static String getEventName() {
		String eventName = "Radio".toLowerCase();
		return eventName + "_event";
	}

	// Playlist / track list code
	private void expandPlaylist() {
		// Registers a template playlist (folder, expand mode, shuffle and repeat modes, id from
		// the class name) with the manager through its static setter, then sends EXPAND with the
		// resource array ids for files, titles, descriptions and types and asks for the result to
		// be saved to the JSON file. The reply is a PLAYLIST_EXPANDED or ERROR broadcast, and
		// either stops the refresh spinner started here.
		Intent intent = new Intent("com.syrania.operamusicradio.Radio249824.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249824_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio249824/radio_playlist_889780_740234_249824";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.playlistId = getClass().getName();
		Radio249824_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249824_track_files);
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249824_track_titles);
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249824_track_descriptions);
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249824_track_types);
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249824_playlist.json");
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only gives it the new playlist, then
	 * scrolls to the row saved by savePosition, or 0 if none was saved.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249824));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// If we need to start an automatic playback this might be a good time
		// to do that.
		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on another station's
			// list, so a paused track of this station stays paused. Both requests are cleared
			// whether or not playback started, so each runs at most once.
			if (autoPlayTrack >= 0) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean playlistMatch = playlist.matches(currentPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playFromStart = false;
			} else if (playFromStart) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean playlistMatch = playlist.matches(currentPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
					playTrack(0);
				}
				playFromStart = false;
			}
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes; getPreferences, used for the
	 * list position, is a separate file private to this activity.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences preferences = getSharedPreferences("com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
		return preferences;
	}

	/**
	 * Supplies the shuffle mode for the template playlist and for each loaded or expanded
	 * playlist; the value returned is SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first completely visible row (0 when none is, as with an empty list) and, with a
	 * playlist, its playback state and current index; commit writes synchronously, so the values
	 * are stored before the call returns.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The gate for service-driven UI changes: true only when a service is bound and its list
	 * matches this station's playlist.
	 */
	private boolean isPlayingPlaylist() {
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		return audioService != null && playlist != null && playlist.matches(audioServicePlaylist);
	}

	/**
	 * Before API 23 there is no runtime grant for writing settings, so access is assumed.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;
		int version = Build.VERSION.SDK_INT;
		if (version >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	/**
	 * A TelephonyManager reporting PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, means no phone; a
	 * missing TelephonyManager counts as having one.
	 */
	private boolean isPhoneAvailable() {
		boolean isAvailable = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			isAvailable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return isAvailable;
	}

	/**
	 * Replaces the refresh item with a progress view. If the menu does not exist yet, the request
	 * is remembered and onCreateOptionsMenu calls this again once it has found the item.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the remembered request as well, so a menu created later does not start a spinner that
	 * nothing would stop.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Refreshes the control bar only for our station's list. The title is rewritten only when
	 * trackTitleView was cleared by playTrack or onStop, so a title set by a broadcast is not
	 * overwritten. While playing, the progress loop is started after one second.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			setPlayingButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands our playlist to the manager as its current one before sending SAVE, because the save
	 * request itself carries only the file name.
	 */
	private void savePlaylistToFile() {
		Intent managerIntent = new Intent("com.syrania.operamusicradio.Radio249824.PlaylistManager.action.SAVE", null, this, Radio249824_PlaylistManager.class);
		managerIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249824_playlist.json");
		Radio249824_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio249824_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names toward which the toolbar's parent navigation can lead, read from a resource
	 * array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettings. If writing settings is now allowed and a
	 * request is still pending, the flow continues to the storage permission step; otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			boolean permissionSet = canWriteSettings();
			if (permissionSet) {
				if (pendingType != -1 && pendingTrackIndex != -1) {
					setWithStoragePermission(pendingType, pendingTrackIndex);
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands our playlist to the service and resumes at its current index, or 0 without a
	 * playlist; pause and stop forward the service's actions. Previous and next go to the service
	 * only when it is playing our list; otherwise they move our playlist's cursor and redraw the
	 * rows without starting playback. Shuffle toggles between sequential and shuffled, and repeat
	 * steps through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
						startService(playIntent);

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio249824");
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				case R.id.prev: {
					if (isPlayingPlaylist()) {
						Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(previousIntent);
					} else {
						if (playlist != null) {
							// Change the current playlist
							playlist.previous();

							// Tell the adapter about the change
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.next: {
					if (isPlayingPlaylist()) {
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					} else {
						if (playlist != null) {
							// Change the current playlist
							playlist.advance(Playlist.AdvanceReason.MANUAL);

							// Tell the adapter about the change
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode currentMode = playlist != null ? playlist.shuffleMode : getShuffleMode();
					if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
						Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
						setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
					} else {
						Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
						setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					// A missing playlist counts as OFF, so the first press turns on single-track
					// repeat.
					Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

					switch (currentMode) {
						case OFF: {
							Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode(newMode, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode(newMode, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
							setRepeatMode(newMode, getString(R.string.repeat_is_off));
							break;
						}
						default:
							break;
					}
					break;
				}
			}
		}
	}

	/**
	 * Each menu item's group id names the action and its item id is the track index, which is how
	 * onContextItemSelected recovers the row. Track info is offered only for a real item, the
	 * ringtone entry only where a phone exists, and the other sound and share entries only when
	 * their flags are set.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && isPhoneAvailable()) {
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Item id -1 means no track row, and unknown groups go to the superclass. Sound entries first
	 * check write-settings access and request it when missing; share sends plain text built by
	 * buildListeningText; track info opens the loading dialog, whose preparation starts the fetch.
	 * Groups 11 to 19 handle download, playback and cache actions for the row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1: // ringtone
				if (ringtoneEnabled) {
					boolean permissionSet = canWriteSettings();
					if (permissionSet) {
						setWithStoragePermission(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2: // notification sound
				if (notificationEnabled) {
					boolean permissionSet = canWriteSettings();
					if (permissionSet) {
						setWithStoragePermission(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmEnabled) {
					boolean permissionSet = canWriteSettings();
					if (permissionSet) {
						setWithStoragePermission(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			case 4: // share
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String listenText = buildListeningText(audioItem);
							String extraTextStr;
							if (listenText.length() == 0) {
								// get the name of the station
								String stationName = StationNames.getName(this, stationId);
								extraTextStr = getString(R.string.listening_to, stationName);
							} else {
								extraTextStr = listenText;
							}

							// Create the intent and add stuff to it
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, extraTextStr);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					// If we created a share intent, then use it.
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLive();
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11: // download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						// Create a play intent to be started once the download is ready.
						PendingIntent pendingIntent = null;
						// The play intent carries the track index, playlist id, manager action
						// prefix, title and a PendingIntent that reloads the playlist JSON, and is
						// wrapped in a PendingIntent that the cache fires once the download is
						// ready. Each PendingIntent gets a fresh request code from IdGenerator
						// because Android treats PendingIntents whose intents differ only in
						// extras as the same one.
						int errorResId = R.string.error_unable_to_start_audio_service;
						int reqId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String itemTitle = audioItem.title;

						Intent playIntent = new Intent("com.syrania.operamusicradio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio249824_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", itemTitle);
						}

						Intent managerIntent = Radio249824_PlaylistManager.createLoadIntent(this, "Radio249824_playlist.json");
						int managerReqId = IdGenerator.next();
						PendingIntent managerPendingIntent = PendingIntent.getService(this, managerReqId, managerIntent, 0);
						playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT", managerPendingIntent);

						pendingIntent = PendingIntent.getService(this, reqId, playIntent, 0);
						if (pendingIntent != null) {
							// Without a cache reference the download is requested by starting
							// AudioCacheService with the URI, the autoplay flag and the play
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent startIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
								startIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
								startIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(startIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio249824");
						} else {
							Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // download only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						// Same two routes as download-and-play, but with autoplay false and no
						// play intent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent startIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
							startIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
							startService(startIntent);
						}
					}
				}
				break;
			case 13: // cancel download
				// Cancelling needs a connected cache; without one this entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			// Both play-now groups play the row exactly as a tap on it does.
			case 15: {
				// play now
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio249824");
				break;
			}
			case 16: {
				// pause the current track
				boolean playingCurrentStream = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if (playingCurrentStream) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case 17: {
				// stop the current track
				boolean playingCurrentStream = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if (playingCurrentStream) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			case 18: {
				// remove the track
				boolean refreshList = false;
				// If the row is the current track, the service's playback is reset; in both cases
				// its saved progress in the cache is set to 0 through setProgress2 and the rows
				// are redrawn. Nothing changes without a service.
				if (audioService != null && playlist != null) {
					boolean playingCurrentStream = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (playingCurrentStream) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						}
						refreshList = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(index), 0);
						refreshList = true;
					}

					if (refreshList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletion goes to the connected cache or, without one, to AudioCacheService through a
			// DELETE intent.
			case 19: // delete the cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String uri = audioItem.uri;
						if (audioCacheService != null) {
							audioCacheService.deleteCached(uri);
						} else {
							Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the control bar and list, restores dialog and title state, reads the auto-play
	 * request, then chooses how the playlist arrives. If the manager is idle, an expandable
	 * playlist is requested from JSON while a fixed one is built from resource arrays and shown at
	 * once; if the manager is busy, its coming broadcast supplies the playlist and only the
	 * refresh state is set here. Volume keys control the music stream, and icons take the theme
	 * colour until the toolbar swatch arrives.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio249824_activity_title);

		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID keeps the id the inflated layout declares for its root instead of
			// overwriting it; a null inflation result hides the stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Get a reference to the play button.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		// Get a reference to the pause button.
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Get a reference to the stop button.
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that adapter changes do not alter the list
		// container's own size, so it can skip relayout of the container.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = StationNames.getDefaultId(this);
		}

		boolean showingDialog = false;
		// A non-null bundle means recreation; a pending info fetch sets showingDialog so the
		// playlist is requested below with a maximum age of 0.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			gettingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				showingDialog = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFromStart = false;

		if (!Radio249824_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio249824_track_types, R.array.Radio249824_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Load from JSON file if the playlist is expandable
				long maxAge = showingTrackInfo || showingDialog ? 0l : (24 * 60 * 60 * 1000);
				loadPlaylist(maxAge);
			} else {
				// Expand the playlist and don't save it if the playlist isn't expandable
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio249824/radio_playlist_889780_740234_249824";
				Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Radio249824_track_files, R.array.Radio249824_track_titles, R.array.Radio249824_track_descriptions, R.array.Radio249824_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.playlistId = getClass().getName();
				playlist = tracksBuilder.build();

				updatePlaylistView();
			}
		} else {
			// Expandability is recomputed only on a fresh start; after recreation the bundle
			// already supplied it.
			if (bundle == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio249824_track_types, R.array.Radio249824_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			// Keeps the spinner going across recreation while an expansion is still running.
			if (Radio249824_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display disp = windowManager.getDefaultDisplay();
		if (disp != null) {
			lastRotation = disp.getRotation();
		}

		// -1 takes the colour from the toolbar theme; onToolbarSwatchReady later applies the
		// swatch tint.
		applyIconColor(-1);
	}

	/**
	 * Dialog 2 inflates the info layout and keeps it in trackInfoView; both its OK button and
	 * cancelling clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
	 * stops the running loader and removes the dialog, so the next showDialog(3) builds a fresh
	 * one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: // track info
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3: // loading track info
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pd;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is forced into the toolbar with its icon when sharing is enabled and removed
	 * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
	 * requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean parentResult = false;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		parentResult = super.onCreateOptionsMenu(inflater, menu, true);

		return parentResult;
	}

	/**
	 * Ads loaded after a delay go into the same content layout used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and drops the service reference before the superclass tears the
	 * activity down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Refresh saves the list position and re-expands the playlist from resources. Share prefers
	 * the service's now-playing text, ignoring the no_track placeholder, plus the current item's
	 * URI when shareable, then the playlist's current item, and finally the station name. Items
	 * not handled here go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int menuId = item.getItemId();
		switch (menuId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: {
				// Save current state
				savePosition();

				// Expand the playlist again
				expandPlaylist();

				// Analytics
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio249824");

				Analytics.logEvent("Radio", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String songTitle = audioService.getNowPlayingText();
					if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, songTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildListeningText(playlist.getCurrentItem());
				}

				// Handle empty situations.
				String extraTextStr;
				if (text.length() == 0) {
					// get the name of the station
					String stationName = StationNames.getName(this, stationId);
					extraTextStr = getString(R.string.listening_to, stationName);
				} else {
					extraTextStr = text;
				}

				// Create the intent and add stuff to it
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, extraTextStr);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			default:
				break;
		}

		if (!handled) {
			boolean result = super.onOptionsItemSelected(item);
			if (result) {
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Writes the list position and current track on every pause, so they are stored before the
	 * activity can stop.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePosition();

		retainingInstance = false;
	}

	/**
	 * For dialog 2 each optional section, artist, album, year, stream stats and description, shows
	 * its heading, separator and text only when the text is non-empty. For dialog 3 this is where
	 * the fetch starts, with the loader chosen by item type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleLabel = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleLabel != null) {
				String newText = trackInfoTitle;
				if (newText == null || newText.length() <= 0) {
					newText = getString(R.string.track_has_no_title);
				}
				titleLabel.setText(newText);
			}

			View headerView = trackInfoView.findViewById(R.id.artist_heading);
			View separatorView = trackInfoView.findViewById(R.id.artist_line);
			TextView infoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (separatorView != null) {
					separatorView.setVisibility(View.VISIBLE);
				}
				if (infoTextView != null) {
					infoTextView.setText(trackInfoArtist);
					infoTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (separatorView != null) {
					separatorView.setVisibility(View.GONE);
				}
				if (infoTextView != null) {
					infoTextView.setVisibility(View.GONE);
				}
			}

			headerView = trackInfoView.findViewById(R.id.album_heading);
			separatorView = trackInfoView.findViewById(R.id.album_line);
			infoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (separatorView != null) {
					separatorView.setVisibility(View.VISIBLE);
				}
				if (infoTextView != null) {
					infoTextView.setText(trackInfoAlbum);
					infoTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (separatorView != null) {
					separatorView.setVisibility(View.GONE);
				}
				if (infoTextView != null) {
					infoTextView.setVisibility(View.GONE);
				}
			}

			headerView = trackInfoView.findViewById(R.id.year_heading);
			separatorView = trackInfoView.findViewById(R.id.year_line);
			infoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (separatorView != null) {
					separatorView.setVisibility(View.VISIBLE);
				}
				if (infoTextView != null) {
					infoTextView.setText(trackInfoYear);
					infoTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (separatorView != null) {
					separatorView.setVisibility(View.GONE);
				}
				if (infoTextView != null) {
					infoTextView.setVisibility(View.GONE);
				}
			}

			headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
			separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
			infoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (separatorView != null) {
					separatorView.setVisibility(View.VISIBLE);
				}
				if (infoTextView != null) {
					infoTextView.setText(trackInfoShoutcast);
					infoTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (separatorView != null) {
					separatorView.setVisibility(View.GONE);
				}
				if (infoTextView != null) {
					infoTextView.setVisibility(View.GONE);
				}
			}

			headerView = trackInfoView.findViewById(R.id.description_heading);
			separatorView = trackInfoView.findViewById(R.id.description_line);
			infoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (separatorView != null) {
					separatorView.setVisibility(View.VISIBLE);
				}
				if (infoTextView != null) {
					infoTextView.setText(trackInfoDescription);
					infoTextView.setVisibility(View.VISIBLE);

					// Posting runs scrollTo after the pending layout pass, when the scroll view
					// has content to scroll; the saved offset is restored only for the description
					// section.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (separatorView != null) {
					separatorView.setVisibility(View.GONE);
				}
				if (infoTextView != null) {
					infoTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = gettingTrackInfoItem;
			if (audioItem != null) {
				// Live streams fetch listener stats with StreamInfoTask unless the same URL failed
				// last time, in which case empty stats are shown at once. Other items read tag
				// metadata, from the asset file for bundled tracks and from the URI otherwise.
				if (audioItem.type.isLive()) {
					if (isNewHtml(audioItem.uri)) {
						gettingTrackInfoItem = audioItem;
						final String streamUrl = audioItem.uri;

						StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(ListenerStats trackInfo) {
								// Remember a stream whose status page could not be read.
								if (trackInfo == null || trackInfo == ListenerStats.empty()) {
									lastBadHtml = streamUrl;
								} else {
									lastBadHtml = null;
								}
								showTrackInfo(audioItem, trackInfo);
							}

							@Override
							public void onError(String url, int code) {
							}
						};
						trackInfoLoader = new StreamInfoTask(callback);
						((StreamInfoTask)trackInfoLoader).execute(streamUrl);
					} else {
						ListenerStats trackInfo = ListenerStats.empty();
						showTrackInfo(audioItem, trackInfo);
					}
				} else {
					gettingTrackInfoItem = audioItem;
					MetadataListener callback = new MetadataListener() {
						// Clears the fetch state, swaps the loading dialog for the info dialog and
						// fills artist, album and year from the metadata, using empty strings when
						// none was found so those sections stay hidden.
						@Override
						public void onMetadata(TrackInfo trackInfo) {
							trackInfoLoader = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = audioItem.title;
							trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
							trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
							trackInfoYear = trackInfo != null ? trackInfo.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
						}
					};
					if (audioItem.isAsset()) {
						trackInfoLoader = new AssetInfoTask(callback);
						try {
							// Get the asset path
							String assetPath = audioItem.uri;
							// Asset paths are relative to the playlist folder: folder "f" and URI
							// "a.mp3" give "f/a.mp3"; an empty folder leaves the URI unchanged.
							String groupPath = playlist.folder;
							if (groupPath != null && !"".equals(groupPath)) {
								assetPath = groupPath + "/" + assetPath;
							}

							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							((AssetInfoTask)trackInfoLoader).execute(afd);
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// loading dialog is removed by a posted runnable, which runs after the
							// current showDialog call returns.
							e.printStackTrace();

							trackInfoLoader = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						trackInfoLoader = new RemoteInfoTask(callback);
						((RemoteInfoTask)trackInfoLoader).execute(audioItem.uri);
					}
				}
			} else {
				// Without an item to describe, the loading dialog is removed the same deferred way
				// and the case is logged.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
				Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the pendingType values used by setWithStoragePermission, and the
	 * track comes from pendingTrackIndex. A denied or empty result sets nothing, and the pending
	 * values are cleared for every request code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: // ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int index = pendingTrackIndex;
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // notification sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int index = pendingTrackIndex;
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // alarm sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int index = pendingTrackIndex;
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed on return: a list the manager reports as EXPANDED is
	 * expanded again, and one reported SAVED is reloaded from JSON with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistIsExpandable) {
			// update the ads
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio249824_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Records that the instance is being retained across a configuration change; onPause resets
	 * the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
	 * while it is showing; otherwise no scroll value is saved and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				int scrollY = view.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binding uses the START action with the same player type value the play intents carry and
	 * completes later in onServiceConnected. Each receiver is created and registered only when its
	 * reference is null; onStop unregisters and nulls them, so every start registers a fresh set.
	 * The final updatePlaybackUi matters on restart, when the service reference from the previous
	 * binding is still held.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service, if not already bound, and if a bind hasn't been requested yet
		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;

			Intent playIntent = new Intent("com.syrania.operamusicradio.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Create the audio service receiver if it hasn't been created already
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			// Register the audio service receiver with the local broadcast manager
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		// Create the set ringtone receiver if it hasn't been created already
		if (setRingtoneReceiver == null) {
			IntentFilter encodeFilter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
			encodeFilter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
			encodeFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			// Register the set ringtone receiver with the local broadcast manager
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, encodeFilter);
			}
		}

		// Create the playlist manager receiver if it hasn't been created already
		if (playlistManagerReceiver == null) {
			IntentFilter expandFilter = new IntentFilter("com.syrania.operamusicradio.Radio249824.PlaylistManager.broadcast.PLAYLIST_LOADED");
			expandFilter.addAction("com.syrania.operamusicradio.Radio249824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			expandFilter.addAction("com.syrania.operamusicradio.Radio249824.PlaylistManager.broadcast.PLAYLIST_SAVED");
			expandFilter.addAction("com.syrania.operamusicradio.Radio249824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			expandFilter.addAction("com.syrania.operamusicradio.Radio249824.PlaylistManager.broadcast.ERROR");
			expandFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			// Register the playlist manager receiver with the local broadcast manager
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, expandFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Saves the playlist unless the manager is already saving it, cancels a running cache sync,
	 * unbinds and resets both bind flags so the next onStart binds again, and unregisters the
	 * receivers. Clearing trackTitleView makes the next updatePlaybackUi rewrite the title, and
	 * stopping the spinner clears any remembered spinner request.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save out the playlist if it's not already going to be saved by the
		// expand/save operation.
		if (playlistIsExpandable && !Radio249824_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}

		// Cancel the cache sync task if it is running.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
		}

		// Release the audio service receiver reference
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Release the set ringtone receiver reference
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Release the playlist manager receiver reference
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Release the view references
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 leaves the control bar background unchanged; the icon value goes to
	 * applyIconColor, where -1 means the theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int icon) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyIconColor(icon);
	}

	@Override
	protected void onUserLeaveHint() {
		// Nothing to do
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handles the service's local broadcasts, ignoring all of them unless the service is playing
	 * our station's list. Playing, Preparing and Stopped end the blink and leave the time visible,
	 * Paused starts it, and each state change redraws the rows so the adapter can show the current
	 * track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Do nothing if this activity isn't managing the playlist
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
				intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Playing: {
						updatePlaybackUi();
						setPlayingButtons(true);

						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused: {
						setPlayingButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayingButtons(true);

						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						setPlayingButtons(false);
						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// On stop the title is blanked, unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}
					default:
						break;
				}

				// Tell the adapter to update the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
				// Seek position updates move the seek bar when one is present and update the time
				// text in both cases.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows the no_track placeholder. A non-empty text
				// arriving while the service is stopped is blanked unless the title already shows
				// the placeholder; for example, after a stop with "Aria" shown, a late text update
				// leaves the title empty.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
				// Service errors replace the title with the message.
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.syrania.operamusicradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED both install the manager's current
	 * playlist with repeat OFF and the shuffle mode from getShuffleMode, reconcile it with the
	 * service's list and refresh the view; NOT_LOADED falls back to expanding from resources, and
	 * an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.syrania.operamusicradio.Radio249824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check to see if the audio service is holding an active playlist.
				boolean startPlayback = false;
				// Decided before playlist is replaced, so it compares the service's list with the
				// previous playlist: the new one goes to the service when the service has none or
				// was on this station. A null service leaves it false, which guards the service
				// calls below.
				if (audioService != null) {
					Playlist checkPlaylist = audioService.getPlaylist();
					startPlayback = checkPlaylist == null || checkPlaylist.matches(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio249824_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Apply shuffle/repeat
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Stay in sync with a playlist the audio service may already be playing.
					syncServicePlaylist(playlist);

					updatePlaylistView();
					// Saves the list with the repeat and shuffle modes just applied.
					savePlaylistToFile();

					if (startPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Update the playback UI
					updatePlaybackUi();

					// If the playlist is paused, blink the time view
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkHandler != null) {
									blinkHandler.start();
								}
							}
						}
					}
				}
			} else if ("com.syrania.operamusicradio.Radio249824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved playlist couldn't be loaded, so expand it now.
				expandPlaylist();
			} else if ("com.syrania.operamusicradio.Radio249824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check to see if the audio service is holding an active playlist.
				boolean startPlayback = false;
				if (audioService != null) {
					Playlist checkPlaylist = audioService.getPlaylist();
					startPlayback = checkPlaylist == null || checkPlaylist.matches(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio249824_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Apply shuffle/repeat.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the audio service.
					syncServicePlaylist(playlist);

					// No save is sent here, since EXPAND was requested with SAVE_AFTER_EXPANDING.
					updatePlaylistView();

					if (startPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			} else if ("com.syrania.operamusicradio.Radio249824.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here as playlist is saved and we're done.
			} else if ("com.syrania.operamusicradio.Radio249824.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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

	/**
	 * Reconciles the cache service's records for each playlist track with the files on disk and
	 * with the service's playback state, on a background thread; onPostExecute redraws the rows
	 * when something changed and the task was not cancelled. The activity field must be set before
	 * execute, and the loop checks isCancelled on each track so onStop's cancel ends it early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio249824 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// See which network connection we have
				boolean hasNetwork = NetworkState.isStorageAvailable();
				boolean hasWifi = NetworkState.isOnline();

				if (activity.audioService != null) {
					boolean isOurPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another list, isCurrent is computed against
					// AudioItem.empty(), and the isOurPlaylist checks below keep such tracks from
					// being treated as current.
					AudioItem currentItem = isOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.isReady(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A marked entry whose file is missing is unmarked; a DOWNLOADED
								// entry becomes marked if its file exists and NONE if not.
								// Example: a DOWNLOADED entry with an empty file name gets NONE
								// and modified becomes true.
								if (cacheItem.marked) {
									// we have a disk file
									boolean hasFile = false;
									if (hasNetwork && activity.audioCacheService != null) {
										String sourceFileName = cacheItem.fileName;
										hasFile = sourceFileName != null && sourceFileName.length() > 0 && new File(activity.audioCacheService.getCachePath(sourceFileName)).exists();
									}

									// trim the cache item if we don't have the file
									if (!hasFile) {
										activity.audioCacheService.setMarked(uri, false);
										modified = true;
									}
								} else {
									CacheItem.CacheState itemState = cacheItem.state;
									if (itemState == CacheItem.CacheState.DOWNLOADED) {
										// validate that the file is there
										boolean hasFile = false;
										if (hasNetwork && activity.audioCacheService != null) {
											String sourceFileName = cacheItem.fileName;
											hasFile = sourceFileName != null && sourceFileName.length() > 0 && new File(activity.audioCacheService.getCachePath(sourceFileName)).exists();
										}

										if (hasFile) {
											activity.audioCacheService.setMarked(uri, true);
										} else {
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}

								// check to see if we've got queued items we need to download.
								CacheItem.CacheState itemState = cacheItem.state;
								// Queued tracks start downloading only when
								// NetworkState.isOnline() is true and the track is downloadable
								// and not live; a PLAYING or STREAMING entry that is not the
								// service's current track of our list becomes STOPPED.
								if (hasWifi && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
									// Trim the cache item state unless we're playing this track in the current
									// playlist.
									if (!isOurPlaylist || !isCurrent) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The service's current track of our list gets STREAMING or PLAYING
							// while playing and PAUSED while paused, overwriting whatever the
							// cache had.
							if (isOurPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.audioCacheService.setStatus(uri, state);
									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Cancel out any states that don't seem to apply to the current network
					// connection. Don't do anything with the audio service.
					int count = activity.playlist.size();
					// Without a service only the file checks run; playback states are left as they
					// are.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isReady(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.marked) {
									// check that the disk file is still there
									boolean hasFile = false;
									if (hasNetwork && activity.audioCacheService != null) {
										String sourceFileName = cacheItem.fileName;
										hasFile = sourceFileName != null && sourceFileName.length() > 0 && new File(activity.audioCacheService.getCachePath(sourceFileName)).exists();
									}

									// trim the cache item if we don't have the file
									if (!hasFile) {
										activity.audioCacheService.setMarked(uri, false);
										modified = true;
									}
								} else {
									CacheItem.CacheState itemState = cacheItem.state;
									if (itemState == CacheItem.CacheState.DOWNLOADED) {
										// validate that the file is there
										boolean hasFile = false;
										if (hasNetwork && activity.audioCacheService != null) {
											String sourceFileName = cacheItem.fileName;
											hasFile = sourceFileName != null && sourceFileName.length() > 0 && new File(activity.audioCacheService.getCachePath(sourceFileName)).exists();
										}

										if (hasFile) {
											activity.audioCacheService.setMarked(uri, true);
										} else {
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean modified = (Boolean)o;
			// A cancelled task or a missing list view leaves the rows as they are.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
