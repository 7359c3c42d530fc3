/*
 * Runs one radio-playlist screen: it obtains a playlist, hands it to a bound AudioService for
 * playback, and mirrors the service's state in its controls, list and title. The playlist is
 * either built at once from resource arrays or loaded, expanded and saved by the
 * Radio249846_PlaylistManager service, which answers with local broadcasts. onStart binds the
 * audio service and registers three local receivers, and onStop saves, unbinds and unregisters
 * them. Between those calls, the connection callback, the receivers, the menus and the click
 * handlers share the playlist, audioService, the bind flags, the auto-play index and the
 * pending-permission pair. Track details are fetched by background tasks and shown through the
 * managed dialogs 2 and 3.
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
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the control buttons and as the row and context-menu listener
 * of its PlaylistAdapter, so a row tap reaches playTrack and a long press reaches
 * onCreateItemContextMenu.
 */
public class Radio249846 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
	/**
	 * Called by the superclass when ads are loaded late; it fills the same contentAdLayout that
	 * onCreate fills at its end.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Shared by every instance; isParentReachable asks it whether a "material" parent screen can
	 * be reached.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	private ImageButton stopButton;

	private TextView trackTitleView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet chosen; onCreate replaces it with StationNames.getDefaultId, and the share
	 * actions pass it to StationNames.getName for their fallback text.
	 */
	int accentColor = -1;

	/**
	 * Reloaded from PodcastPreferences on each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the one on
	 * screen instead of queueing another toast.
	 */
	private Toast toast = null;

	/**
	 * Default text and tint colour until applyThemeColor resolves one from the theme or from the
	 * toolbar swatch.
	 */
	private int lastTextColor = 0xdfffffff;

	private int iconColor = 0xdfffffff;

	/**
	 * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
	 */
	private boolean serviceBound = false;

	/**
	 * Set as soon as bindService is requested, so onStart and playTrack do not bind twice while
	 * the connection is still being made; only onStop clears it again.
	 */
	private boolean serviceBindPending = false;

	/**
	 * These four flags gate the ringtone, notification, alarm and share entries, both when the
	 * context menu is built and when an entry is chosen.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private boolean shareAllowed = false;

	/**
	 * When true, the share action is pinned to the toolbar; otherwise onCreateOptionsMenu removes
	 * it.
	 */
	private boolean shareVisible = false;

	/**
	 * Next visibility to apply; the blink runnable applies it and then flips it, so each tick
	 * alternates the view.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so the Runnables posted to it run on the thread that created the
	 * activity, where the dialog calls are made.
	 */
	final private Handler handler = new Handler();

	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Receives the AudioService instance, then reconciles playlists and runs any auto-play that
	 * was waiting for the connection.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// The binder exposes the service through serviceRef, and get() may give null, so every
			// later step checks audioService.
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// A paused track of this list resumes the blinking time display, the same way a Paused
			// broadcast does.
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					final AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == AudioService.PlaybackState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			}

			// An empty service takes this screen's list; a matching one is kept and adopted here
			// instead, so the activity, the adapter and the service share one instance and its
			// current index. A service playing an unrelated list is left alone.
			if ((playlist != null) && (audioService != null)) {
				final Playlist serviceList = audioService.getPlaylist();
				if ((serviceList == null) || (serviceList.size() == 0)) {
					audioService.setPlaylist(playlist);
					// Player type 3 is the value this class uses in every hand-off to the service
					// and in its play intents.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// An explicit index from the launch intent wins over the generic pending flag,
				// which starts track 0; both are cleared so the auto-play happens only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
		// to null.
		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connection, "audio_cache.dat" is made the current cache before the per-screen
	 * "Radio249846_cache.dat" is merged into it and deleted, so the merge has a target.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeAndDelete("Radio249846_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			// Clearing cacheConnection here lets a later bind start over.
			cacheBound = false;
			cacheConnection = null;
		}
	};

	private AudioService audioService;

	private AudioCacheService cacheService;

	/**
	 * Flashes the elapsed-time view while playback is paused; it is started on Paused and stopped,
	 * with the view forced visible, on Preparing, Playing and Stopped.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it is playing and reposts itself only in that state,
	 * so the updates stop when playback pauses or stops. A position of -1 means none is known, and
	 * the time then shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// The repost goes through whichever view is present: the seek bar when it
						// has been looked up, otherwise the time view.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					final int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Obtained in onCreate; all three receivers are registered on it in onStart and unregistered
	 * in onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Cleared by the cache connection when the cache service disconnects.
	 */
	private CacheBindingTask cacheConnection;

	private boolean cacheBound;

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Cancelled and dropped in onStop so that a sync does not run on after the screen stops.
	 */
	private CacheSyncTask cacheSyncTask;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private int toolbarColor;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
	 */
	private View trackInfoView;

	/**
	 * showingTrackInfo and trackInfoScrollY survive recreation through the instance state, so the
	 * track dialog can be shown again at the same scroll position.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;

	/**
	 * Text of the track dialog: fillTrackInfo writes these, onPrepareDialog reads them, and they
	 * are saved and restored with the instance state.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Item whose details are being fetched; it is parcelled as "GettingTrackInfo", and when
	 * restored it makes onCreate treat a fetch as in progress.
	 */
	AudioItem pendingTrack;

	static private boolean firstRun = true;

	/**
	 * Running details loader; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask infoTask;

	/**
	 * Compared by isNewBadHtml and carried across recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist goes through the playlist manager service (load, expand, save); false
	 * when onCreate builds it directly.
	 */
	private boolean playlistExpandable;

	private boolean autoPlayPending;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The refresh menu entry; it stays null while no menu exists or when needRefresh removed the
	 * entry.
	 */
	private MenuItem refreshItem;

	/**
	 * Records that a refresh spinner was asked for before the menu existed; onCreateOptionsMenu
	 * applies it once the item is there.
	 */
	private boolean progressWhenReady;

	/**
	 * Whether the refresh entry stays in the options menu; onCreate sets it when the playlist is
	 * expandable.
	 */
	private boolean needRefresh;

	/**
	 * Last title shown; restored in onCreate so the title survives recreation even before the
	 * service reconnects.
	 */
	private String statusText;

	/**
	 * These static helpers let code that holds a Radio249846 reach its fields; each clearing
	 * helper also returns the value it stored (0 or null).
	 */
	static void showTrackInfo(final Radio249846 radio, final AudioItem item, final ListenerStats info) {
		radio.showTrackInfo(item, info);
	}

	static int resetTrackInfoScroll(Radio249846 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingItem(Radio249846 radio) {
		radio.pendingTrack = null;
		return null;
	}

	static TrackInfoTask clearPendingTask(Radio249846 radio) {
		radio.infoTask = null;
		return null;
	}

	/**
	 * A textColor of -1 means "resolve it from the toolbar_theme attribute"; any other value is
	 * taken as is. Either way, lastTextColor then tints the play, pause and stop icons and colours
	 * the title and time text. iconColor is derived from the theme's accent colour, with
	 * lastTextColor as the fallback.
	 */
	private void applyThemeColor(int textColor) {
		if (textColor == -1) {
			int textColorThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (textColorThemeResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, textColorThemeResId));
				lastTextColor = textColor;
			}
		}
		else {
			lastTextColor = textColor;
		}

		iconColor = lastTextColor;

		// The same variable first holds the attribute's resource id and then the theme id that
		// ThemeUtils.getTheme returns for it.
		int iconColorThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (iconColorThemeResId != 0) {
			iconColorThemeResId = ThemeUtils.getTheme(this, iconColorThemeResId);
			iconColor = ThemeUtils.getAccentColor(iconColorThemeResId, lastTextColor);
		}

		final ImageView imageView1 = (ImageView) findViewById(R.id.play);
		if (imageView1 != null) {
			imageView1.setColorFilter(lastTextColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView imageView2 = (ImageView) findViewById(R.id.pause);
		if (imageView2 != null) {
			imageView2.setColorFilter(lastTextColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView textView3 = (TextView) findViewById(R.id.track_title);
		if (textView3 != null) {
			textView3.setTextColor(lastTextColor);
		}

		final TextView textView4 = (TextView) findViewById(R.id.time_current);
		if (textView4 != null) {
			textView4.setTextColor(lastTextColor);
		}

		final ImageView imageView5 = (ImageView) findViewById(R.id.stop);
		if (imageView5 != null) {
			imageView5.setColorFilter(lastTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Asks the playlist manager service to read "Radio249846_playlist.json"; the answer arrives as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast at PlaylistManagerReceiver. The maximum
	 * age passed here is one day or 0.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent intent = new Intent("com.syrania.operamusicradio.Radio249846.PlaylistManager.action.LOAD",
				null, this, Radio249846_PlaylistManager.class);
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249846_playlist.json");
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * May be called from a loader callback, so the dialog work is posted to the handler: the
	 * progress dialog 3 is removed, the fields are filled, the scroll resets to the top and dialog
	 * 2 is shown.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats info) {
		infoTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					Analytics.logEvent("Radio", "Show Track Info",
							isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Live statistics are used only when present and not the ListenerStats.empty() instance
	 * (compared by reference). Example: title "Radio X" and song "Aria" give "Radio X", two line
	 * separators, then "Aria". Without stats, the details stay empty, so onPrepareDialog hides
	 * that section. Artist, album and year are always cleared here.
	 */
	private void fillTrackInfo(final AudioItem item, final ListenerStats info) {
		final String details;

		if ((info != null) && (info != ListenerStats.empty())) {
			final String newline = System.getProperty("line.separator");

			trackTitle = info.getSongTitle().length() > 0
					? item.title + newline + newline + info.getSongTitle() : item.title;

			// Five lines: online or offline status, current and unique listeners, peak listeners,
			// maximum listeners and bitrate, each from a formatted string resource.
			details = new StringBuilder()
					.append(getString(info.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		}
		else {
			trackTitle = item.title;
			details = "";
		}

		trackShoutcast = details;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * False when the cache service is not connected or the name is null or empty; otherwise it
	 * checks the cache service's path for that name on disk.
	 */
	private boolean cacheFileExists(final String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Hands a freshly loaded list to the service while keeping its position. When the service
	 * holds a different list that does not match the new one, the method returns without replacing
	 * it. A service with no list takes the new one as is.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.prepare();

				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}

					// The service's own index is trusted only when it points at the item actually
					// playing. Otherwise the playing item is searched in the new list, first as an
					// item and then by URI. Example: stored index 2, but the playing item sits at
					// 5 in the new list, so 5 is used.
					int index = serviceList.getCurrentIndex();

					if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index),
							audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The playback state is copied over so the new list reports the same playing,
				// paused or stopped state as the one it replaces.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Stores a list configured with the folder and the modes but no tracks as the manager's
	 * current playlist, then sends EXPAND with the resource-array ids. The manager saves the
	 * result and answers with PLAYLIST_EXPANDED, and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.syrania.operamusicradio.Radio249846.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio249846_PlaylistManager.class);

		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.folder = "Radio249846/radio_playlist_889780_740234_249846";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.playlistId = this.getClass().getName();

		Radio249846_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio249846_track_files);
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio249846_track_titles);
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio249846_track_descriptions);
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio249846_track_types);

		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249846_playlist.json");
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		updateRefreshItem();
	}

	/**
	 * Does nothing beyond moving the list's index unless the adapter has an item at that row and
	 * the service is connected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem entry = adapter != null ? adapter.getItem(trackIndex) : null;

		if (entry != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Clearing the cached title view makes updatePlaybackUi fetch the view and write
				// the now-playing text again, because it only sets the title when this reference
				// is null.
				trackTitleView = null;

				// When not yet bound, the same play intent is used to bind, and onServiceConnected
				// then updates the UI.
				if (!serviceBound) {
					serviceBindPending = true;

					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved under "listIndex" by savePlaylistState.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio249846));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// A pending auto-play starts only when the service is stopped, or paused on a list that
		// does not match this one, so playback of this same list is not interrupted. The flags are
		// cleared whether or not it started.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				final boolean sameList = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				final boolean sameList = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameList)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * The requested type (1 ringtone, 2 notification, 3 alarm menu choice) and the row are stored
	 * first, because both the permission dialog and the system request finish later in other
	 * callbacks. The type also serves as the permission request code that
	 * onRequestPermissionsResult switches on.
	 */
	private void requestSaveAsSound(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionSource = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an expanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				final String message = getString(R.string.file_save_permission_request);

				// showPermissionDialog attaches this one listener to both buttons, so the switch
				// tells OK from Cancel.
				final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio249846.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Canceled.
								pendingPermissionType = -1;
								pendingPermissionSource = -1;
								break;
						}
					}
				};

				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface di) {
						// Canceled.
						pendingPermissionType = -1;
						pendingPermissionSource = -1;
					}
				};

				showPermissionDialog(message, okListener, cancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// Maps the menu choice to RingtoneManager types: 1 stays TYPE_RINGTONE (1), 2 stays
			// TYPE_NOTIFICATION (2), and 3 becomes TYPE_ALARM (4).
			switch (pendingPermissionType) {
				case 1:
					type = 1;
					setAsSound(pendingPermissionSource, type);
					break;

				case 2:
					type = 2;
					setAsSound(pendingPermissionSource, type);
					break;

				case 3:
					type = 4;
					setAsSound(pendingPermissionSource, type);
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionSource = -1;
		}
	}

	/**
	 * Explains the need to the user, then opens the system write-settings screen for this package
	 * with request code 50; onActivityResult checks again and continues with the storage step
	 * using the stored pair.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionSource = trackIndex;

		final String message = getString(R.string.write_settings_permission_request);

		final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.syrania.operamusicradio"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Canceled.
						pendingPermissionType = -1;
						pendingPermissionSource = -1;
						break;
				}
			}
		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface di) {
				// Canceled.
				pendingPermissionType = -1;
				pendingPermissionSource = -1;
			}
		};

		showPermissionDialog(message, okListener, cancelListener);
	}

	/**
	 * Inflates the controls, restores the dialog and refresh state, reads the auto-play index from
	 * the launch intent, and then either asks the playlist manager for the list or builds it
	 * directly.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio249846_activity_title);

		// The controls layout is swapped into the stub; inflating with View.NO_ID keeps the
		// music_controls id, which onToolbarSwatchReady later looks up.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain the recycler; it is used without a null check here and in many
		// later handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = StationNames.getDefaultId(this);
		}

		boolean gettingTrackInfo;

		// A saved state brings back the track dialog, a fetch in progress, the title and the
		// refresh-spinner flags.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A parcelled pending track means a details fetch was under way, which counts as
			// getting track info for the max-age choice below.
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				gettingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested; any other value is played once the list and the
			// service are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Only when the manager is idle does this screen start a load or build a list itself; a
		// load already running will answer through the receiver.
		if (!Radio249846_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio249846_track_types,
					R.array.Radio249846_track_files);

			if (playlistExpandable) {
				// Playlist is expandable; load saved one (or expand if not found).

				needRefresh = true;

				// Fresh screens accept a saved list up to DateUtils.DAY_IN_MILLIS (86,400,000 ms)
				// old; when a track dialog or fetch is being restored, 0 is passed.
				final long maxAge = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylist(maxAge);
			}
			else {
				// Playlist not expandable. Create playlist directly.

				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.folder = "Radio249846/radio_playlist_889780_740234_249846";
				builder =
						builder.withResources(this, R.array.Radio249846_track_files,
								R.array.Radio249846_track_titles,
								R.array.Radio249846_track_descriptions,
								R.array.Radio249846_track_types);

				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.playlistId = Radio249846.this.getClass().getName();

				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else {
			// With a load already running, only a first start recomputes whether the list is
			// expandable; on recreation the saved values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio249846_track_types,
						R.array.Radio249846_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio249846_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColor take the colours from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Dialog 2 shows track details, dialog 3 is the indeterminate progress shown while they load;
	 * both are managed dialogs, so onPrepareDialog runs before each showing.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 2: {
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Both OK and cancel clear the flag, so the dialog is not shown again
						// after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				return builder.create();
			}

			case 3: {
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Cancelling aborts the loader and removes dialog 3, so the next
						// showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});

				return dialog;
			}

			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each of the five sections (artist, album, year, stream details, description) is hidden
		// as a whole, heading and divider included, when its text is null or empty.
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle
							: getString(R.string.track_has_no_title));
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackArtist != null) && (trackArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackYear != null) && (trackYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackDescription != null) && (trackDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// Restore the scroll position saved with the instance state.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 starts the fetch that matches the item's kind: live streams, packaged
			// assets or remote files. Each path stores its loader in infoTask and returns.
			final AudioItem track = pendingTrack;

			if (track != null) {
				// A live stream whose URI is not the one in lastBadHtml is queried with
				// StreamInfoTask; otherwise the dialog opens at once with empty statistics.
				if (track.type.isLive()) {
					if (isNewBadHtml(track.uri)) {
						pendingTrack = track;

						final Radio249846Closure15 callback = new Radio249846Closure15(this, track);
						final StreamInfoTask loader = new StreamInfoTask(callback);
						infoTask = loader;
						loader.execute(new String[] {track.uri});
						return;
					}

					showTrackInfo(track, ListenerStats.empty());
					return;
				}

				pendingTrack = track;

				final Radio249846Closure16 callback = new Radio249846Closure16(this, track);

				if (track.isAsset()) {
					final AssetInfoTask loader = new AssetInfoTask(callback);
					infoTask = loader;

					try {
						final String url = track.uri;
						final String folder = playlist.folder;
						// A non-empty folder is joined to the URI with a slash. Example: folder
						// "f" and URI "t.mp3" open the asset "f/t.mp3"; a null or empty folder
						// opens "t.mp3".
						final String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
						loader.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						// If the asset cannot be opened, the fetch state is cleared and
						// Radio249846Closure17 is posted with the activity and the track.
						e.printStackTrace();

						infoTask = null;
						pendingTrack = null;

						if (handler != null) {
							handler.post(new Radio249846Closure17(this, track));
						}
						return;
					}
				}

				final RemoteInfoTask loader = new RemoteInfoTask(callback);
				infoTask = loader;
				loader.execute(new String[] {track.uri});
				return;
			}

			// Reached only when no pending track is set; Radio249846Closure18 is posted with the
			// activity and the failure is logged to analytics.
			if (handler != null) {
				handler.post(new Radio249846Closure18(this));
			}

			Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * The share and refresh entries are kept or removed according to shareVisible and needRefresh.
	 * A spinner requested earlier through updateRefreshItem is applied here, once the refresh item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshItem();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Options that are not handled fall through to the superclass; the two shuffle entries never
	 * set handled, so they also reach it after changing the mode.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved before expanding, so refreshPlaylistView can scroll
				// back to it when the expanded list arrives.
				savePlaylistState();
				expandPlaylist();

				Analytics.trackEvent("Radio", "Refresh", "Radio249846");
				Analytics.logEvent("Radio", "Refresh", null);

				handled = true;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.share: {
				String message = "";

				// The share text is built from the service's now-playing text, unless that is
				// empty or the no_track text, plus the item's URI when the item is shareable.
				// Example: "Aria" with a shareable URI u gives listening_to("Aria") followed by a
				// space and u. The station name is the last fallback.
				if ((audioService != null) && audioService.hasTrack()) {
					final String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					final AudioItem currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && currentItem.isShareable()) {
						if (message.length() > 0) {
							message = message + " ";
						}

						message = message + currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					message = getAudioDescription(playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, StationNames.getName(this, accentColor));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * The dialog's scroll offset is captured only while the dialog is showing; all other fields
	 * are written every time, nulls included.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Saves the list's scroll position and playback state on every pause, so a later
	 * refreshPlaylistView can restore them.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancelling the loader means AsyncTask skips its completion callback, so no result reaches
	 * this activity after it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Binds to the audio service with the START action and player type 3 unless a bind is active
	 * or pending, then registers the three local receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;

			final Intent intent = new Intent("com.syrania.operamusicradio.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null, and onStop nulls it after
		// unregistering, so one registration exists per started period.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
			filter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter filter =
					new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.syrania.operamusicradio.Radio249846.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.syrania.operamusicradio.Radio249846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.syrania.operamusicradio.Radio249846.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.syrania.operamusicradio.Radio249846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.syrania.operamusicradio.Radio249846.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// This finds a connected service only when one is already known; otherwise
		// onServiceConnected updates the UI later.
		updatePlaybackUi();
	}

	/**
	 * The list goes to the manager through setCurrentPlaylist, not through the intent, which
	 * carries only the file name, so it must be set before the service starts.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.syrania.operamusicradio.Radio249846.PlaylistManager.action.SAVE",
				null, this, Radio249846_PlaylistManager.class);
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249846_playlist.json");
		Radio249846_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, then cancels the
	 * cache sync, unbinds, unregisters every receiver and drops the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio249846_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * statusText is stored even when the view cannot be found, so onSaveInstanceState keeps the
	 * text.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void showToast(final String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Play sends the list's current index, or 0 with no list. Previous and next go to the service
	 * when it holds this list; otherwise they only move the local index and redraw the rows.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						final Intent intent =
								new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
						startService(intent);

						Analytics.trackEvent("Radio", "Play", "Radio249846");
					}

					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						final Intent intent =
								new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				}
				case R.id.prev: {
					if (isPlayingPlaylist()) {
						final Intent intent =
								new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;
				}
				case R.id.next: {
					if (isPlayingPlaylist()) {
						final Intent intent =
								new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;
				}
				case R.id.indicator_shuffle: {
					if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}

					break;
				}
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode; a missing list counts as OFF.
				case R.id.indicator_repeat: {
					final Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

					switch (currentMode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}

					break;
				}
			}
		}
	}

	/**
	 * True when the service holds a list that matches this one, whether or not audio is currently
	 * playing.
	 */
	private boolean isPlayingPlaylist() {
		final boolean playing = (audioService != null) &&
				(playlist != null) && playlist.matches(audioService.getPlaylist());

		return playing;
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts, appends the URI for shareable
	 * items, and wraps the result in the listening_to string. Example: title "Aria", album "A",
	 * year "1900", no artist gives "Aria (A, 1900)". An empty title falls back to the URI alone.
	 */
	private String getAudioDescription(final AudioItem item) {
		String description = "";

		if (item != null) {
			String track = item.title;

			if ((track != null) && (track.length() > 0)) {
				final String album = item.album;
				boolean hasAlbum = false;
				if ((album != null) && (album.length() > 0)) {
					hasAlbum = true;
				}

				final String artist = item.artist;
				boolean hasArtist = false;
				if ((artist != null) && (artist.length() > 0)) {
					hasArtist = true;
				}

				final String year = item.year;
				boolean hasYear = false;
				if ((year != null) && (year.length() > 0)) {
					hasYear = true;
				}

				if (hasAlbum || hasArtist || hasYear) {
					String text = track + " (";

					if (hasAlbum) {
						text = text + album;

						if (hasArtist) {
							text = text + ", " + artist;
						}

						if (hasYear) {
							text = text + ", " + year;
						}
					}
					else if (hasArtist) {
						text = text + artist;

						if (hasYear) {
							text = text + ", " + year;
						}
					}
					else if (hasYear) {
						text = text + year;
					}

					track = text + ")";
				}

				if (item.isShareable()) {
					description = (track.length() > 0 ? track + " " : track) + item.uri;
				}
				else {
					description = track;
				}
			}
			else {
				final String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					description = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Looks the time view up on first use and leaves it cached until the activity ends.
	 */
	private void setTimeText(final String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Applies the mode to both this list and the service's list, then stores its name under
	 * "PLAYLIST_MODE". A toast appears only for a non-empty message, so the menu paths, which pass
	 * null, change it silently.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		final Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		else {
			serviceList = null;
		}

		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Like setShuffleMode, but the service applies the mode itself, and the name is stored under
	 * "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Negative row indexes are ignored.
	 */
	@Override
	public void onItemClick(final int index) {
		if (index >= 0) {
			playTrack(index);

			Analytics.trackEvent("Radio", "Play", "Radio249846");
		}
	}

	/**
	 * Accepts only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other
	 * value throws IllegalArgumentException.
	 */
	private String soundTypeName(final int type) {
		final String name;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * Keep the requested sound type and row while the permission dialog or settings screen is
	 * open; -1 means nothing is pending, and every outcome resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionSource = -1;

	/**
	 * Checks that external storage is mounted, that the row exists, that it is not a live stream,
	 * and that a ringtone (type 1) is set only on a device with telephony. It then starts
	 * SetRingtoneService with the item, the folder and the type.
	 */
	private void setAsSound(int sourceIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem entry = playlist.isValidIndex(sourceIndex) ? playlist.getItem(sourceIndex) : null;

				if (entry != null) {
					if (entry.type.isLive()) {
						final String name = soundTypeName(type);

						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name),
								Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasTelephony() && (type == 1)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", entry);
							intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A named preferences file holds the shuffle and repeat modes, separate from the
	 * activity-private preferences that savePlaylistState writes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * As written, the mode starts at SEQUENTIAL, so that is the result.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		if (mode == null) {
			if (playlist != null) {
				// Get current mode.

				return playlist.shuffleMode;
			}

			if (audioService != null) {
				return audioService.getShuffleMode();
			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, 0 when none is, as "listIndex", together with the list's
	 * playback state and current index.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor state = prefs.edit();
				if (state != null) {
					state.putInt("listIndex", index);

					if (playlist != null) {
						state.putString("playerState", playlist.playbackState.name());
						state.putInt("currentTrack", playlist.getCurrentIndex());
					}

					state.commit();
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Below API 23 no permission is needed to write system settings, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Only a reported PHONE_TYPE_NONE counts as no telephony; a missing manager is treated as
	 * having it.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			final int phoneType = telephonyManager.getPhoneType();

			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Shows the spinner now if the menu item exists; otherwise it sets progressWhenReady so
	 * onCreateOptionsMenu shows it later.
	 */
	private void updateRefreshItem() {
		boolean wait = true;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			wait = false;
		}

		progressWhenReady = wait;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		progressWhenReady = false;
	}

	/**
	 * Acts only while the service holds this list. The title is written only when trackTitleView
	 * was cleared, and the one-second progress polling starts while audio plays.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			final boolean playlistPlaying = isPlayingPlaylist();

			if (playlistPlaying) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int position = audioService.getPosition();

					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							timeCurrentView.postDelayed(progressRunnable, 1000);
						}
					}
				}
				else {
					setTimeText("0:00");
				}

				// Make sure play buttons are correctly set.

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button id;
	 * dismissing the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
			final DialogInterface.OnClickListener okListener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * On return to an expandable screen, the manager's last status decides what to do: EXPANDED
	 * expands again, SAVED reloads with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus status = Radio249846_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Each entry carries the action as its group id and the row index as its item id, which
	 * onContextItemSelected reads back. Track info (group 6) is offered for any real item; the
	 * other entries depend on the allowed flags.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			final AudioItem entry = playlist.getItem(index);

			if (entry != null) {
				menu.setHeaderTitle(entry.title);

				final int menuId = 6;
				MenuItem menuItem = menu.add(menuId, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				final int menuId = 1;
				MenuItem menuItem = menu.add(menuId, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				final int menuId = 2;
				MenuItem menuItem = menu.add(menuId, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				final int menuId = 3;
				MenuItem menuItem = menu.add(menuId, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				final int menuId = 4;
				MenuItem menuItem = menu.add(menuId, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * True for any non-null value that differs from lastBadHtml.
	 */
	private boolean isNewBadHtml(final String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * The item id is the row index, and the group id selects the action; unknown groups and index
	 * -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		int position = menuItem.getItemId();
		boolean handled = true;

		if (position != -1) {
			switch (menuItem.getGroupId()) {
				// Ringtone, notification and alarm first need the write-settings permission and
				// then external storage; both steps hand off the same type and row.
				case 1: {
					// Set ringtone.

					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestSaveAsSound(1, position);
						}
						else {
							requestWriteSettingsPermission(1, position);
						}
					}

					break;
				}
				case 14:
				case 15: {
					// Play item.

					playTrack(position);

					Analytics.trackEvent("Radio", "Play", "Radio249846");
					break;
				}
				case 2: {
					// Set notification sound.

					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestSaveAsSound(2, position);
						}
						else {
							requestWriteSettingsPermission(2, position);
						}
					}

					break;
				}
				case 3: {
					// Set alarm sound.

					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestSaveAsSound(3, position);
						}
						else {
							requestWriteSettingsPermission(3, position);
						}
					}

					break;
				}
				case 4: {
					// Share item.

					if (shareAllowed) {
						Intent intent = null;
						int messageId = 0;

						if (playlist != null) {
							final AudioItem entry = playlist.getItem(position);

							if (entry != null) {
								String description = getAudioDescription(entry);
								if (description.length() == 0) {
									description = getString(R.string.listening_to,
											StationNames.getName(this, accentColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else {
								messageId = R.string.error_could_not_get_selected_item;
							}
						}
						else {
							messageId = R.string.error_no_playlist;
						}

						if (intent != null) {
							startActivity(intent);
						}
						else if (messageId != 0) {
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
					}

					break;
				}
				// Setting pendingTrack before showDialog(3) lets onPrepareDialog start the
				// matching details loader.
				case 6: {
					// Display track information.

					if (playlist != null) {
						final AudioItem entry = playlist.getItem(position);

						if (entry != null) {
							pendingTrack = entry;
							showDialog(3);
						}
					}

					break;
				}
				// Downloads the track and plays it once cached, through a PendingIntent that
				// starts AudioService with the row, player type, playlist id, manager prefix and
				// title. A nested PendingIntent reloads the playlist file first. Fresh request
				// codes from IdGenerator keep these PendingIntents distinct from earlier ones.
				case 11: {
					// Download track to cache and play it when ready.

					if (playlist != null) {
						final AudioItem entry = playlist.getItem(position);

						if ((entry != null) && entry.isDownloadable() && !entry.type.isLive()) {
							final int randomValue = IdGenerator.next();

							final Playlist autoPlaylist = playlist;
							final String trackTitle =
									entry.title;

							final Intent playWhenReadyIntent = new Intent(
									"com.syrania.operamusicradio.audio.action.PLAY", null, this,
									AudioService.class);
							playWhenReadyIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", position);
							playWhenReadyIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);

							if (autoPlaylist != null) {
								playWhenReadyIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID",
										autoPlaylist.id);
							}

							playWhenReadyIntent.putExtra(
									"com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX",
									Radio249846_PlaylistManager.getPrefix());

							if (trackTitle != null && !trackTitle.isEmpty()) {
								playWhenReadyIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", trackTitle);
							}

							final Intent loadIntent = Radio249846_PlaylistManager.createLoadIntent(this,
									"Radio249846_playlist.json");

							playWhenReadyIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							final PendingIntent playPendingIntent = PendingIntent.getService(this, randomValue,
									playWhenReadyIntent, 0);
							if (playPendingIntent != null) {
								// A connected cache service starts the download directly;
								// otherwise a DOWNLOAD intent carries the URI and the autoplay
								// PendingIntent.
								if (cacheService != null) {
									cacheService.startDownload(entry.uri, false, true, playPendingIntent);
								}
								else {
									final Intent downloadIntent =
											new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", entry.uri);
									downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT",
											playPendingIntent);

									startService(downloadIntent);
								}

								Analytics.trackEvent("Radio", "Play", "Radio249846");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
										.show();
							}
						}
					}

					break;
				}

				case 12: {
					// Download track to cache.

					if (playlist != null) {
						final AudioItem entry = playlist.getItem(position);

						if ((entry != null) && entry.isDownloadable() && !entry.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(entry.uri);
							}
							else {
								final Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", entry.uri);
								intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
				}
				case 13: {
					// Cancel download.

					if ((playlist != null) && (cacheService != null)) {
						final AudioItem entry = playlist.getItem(position);

						if (entry != null) {
							cacheService.cancelDownload(entry.uri);
						}
					}

					break;
				}
				// Pause, stop and reset act on the service only when it holds this list and the
				// row is its current track.
				case 16: {
					// Pause item.

					if (audioService != null) {
						if (playlist != null) {
							final boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
							boolean validSelection = playlistsMatch && playlist.isCurrentIndex(position);

							if (validSelection) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								final Intent intent =
										new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}

					break;
				}
				case 17: {
					// Stop item.

					if (audioService != null) {
						if (playlist != null) {
							final boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
							boolean validSelection = playlistsMatch && playlist.isCurrentIndex(position);

							if (validSelection) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								final Intent intent =
										new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}

					break;
				}
				// For the current track, playback is reset and the cached progress set to 0; for
				// any other row only the cached progress is cleared. Either way the rows are
				// redrawn.
				case 18: {
					// Reset pause position.

					if (audioService != null) {
						if (playlist != null) {
							final boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
							boolean validSelection = playlistsMatch && playlist.isCurrentIndex(position);

							if (validSelection) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.resetPlayback();

								if (cacheService != null) {
									cacheService.setProgress2(playlist.getUri(position), 0);
								}

								validSelection = true;
							}
							else {
								if (cacheService != null) {
									cacheService.setProgress2(playlist.getUri(position), 0);

									validSelection = true;
								}
							}

							if (validSelection) {
								final RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}

					break;
				}
				case 19: {
					// Delete cached file.

					if (playlist != null) {
						final AudioItem entry = playlist.getItem(position);

						if (entry != null) {
							if (cacheService != null) {
								cacheService.deleteCached(entry.uri);
							}
							else {
								final Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", entry.uri);
								startService(intent);
							}
						}
					}

					break;
				}
				default: {
					handled = super.onContextItemSelected(menuItem);
					break;
				}
			}
		}
		else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * The request code is the menu type from requestSaveAsSound (1, 2 or 3), mapped here to
	 * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. The pending pair is cleared after every
	 * result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPermissionSource, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPermissionSource, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPermissionSource, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionSource = -1;
	}

	/**
	 * Code 50 returns from the write-settings screen; when the permission is now granted and a
	 * request is pending, the storage step continues with the saved type and row.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if ((pendingPermissionType != -1) && (pendingPermissionSource != -1)) {
						requestSaveAsSound(pendingPermissionType, pendingPermissionSource);
					}
				}
				else {
					pendingPermissionType = -1;
					pendingPermissionSource = -1;
				}

				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Pause shows only when the service reports playing and holds this list; play shows in every
	 * other case, so exactly one of the two is visible when both exist.
	 */
	private void updatePlayPauseButtons(final boolean playerState) {
		boolean playing = false;

		if (playerState) {
			if (isPlayingPlaylist()) {
				playing = true;
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A buttonColor of -1 means no swatch colour, and the controls background is then left as it
	 * is; the text colour is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(final int buttonColor, final int textColor) {
		if (buttonColor != -1) {
			toolbarColor = buttonColor;

			final LinearLayout bottomControlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (bottomControlLayout != null) {
				bottomControlLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio249846_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.syrania.operamusicradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Ignores every broadcast while the service holds a different list, so another screen's
	 * playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
				int playerType = intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
				// The extra must name a PlaybackState constant; valueOf throws on anything else.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if (blinkHandler != null) {
							if (timeCurrentView != null) {
								blinkHandler.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						break;

					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);

						if (blinkHandler != null) {
							if (timeCurrentView != null) {
								blinkHandler.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}

						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (blinkHandler != null) {
							blinkHandler.start();
						}

						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkHandler != null) {
							if (timeCurrentView != null) {
								blinkHandler.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}

						// On stop the title is cleared unless it already shows the no_track text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							// Clear the title once playback has stopped.

							setTrackTitle("");
						}

						break;

					default:
						break;
				}

				// Every state change redraws the rows so their playing markers follow the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position =
							intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					final int position =
							intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty title becomes the no_track text; while playback is stopped, any other
				// title is blanked, in step with the Stopped branch above.
				String title = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						final AudioService.PlaybackState state = audioService.getPlaybackState();

						if (state == AudioService.PlaybackState.Stopped) {
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								// Keep the title cleared while playback is stopped.

								title = "";
							}
						}
					}
				}

				setTrackTitle(title);
			}
			else if ("com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the service's
	 * playback. The owner field must be set before execute, since there is no constructor, and the
	 * loop stops early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio249846 owner;

		@Override
		protected Object doInBackground(final Object[] params) {
			boolean needUpdate = false;

			if ((owner.playlist != null) && (owner.cacheService != null)) {
				// wifiState holds NetworkState.isStorageAvailable(); when it is false, every
				// marked or downloaded item is treated as missing.
				final boolean wifiState = NetworkState.isStorageAvailable();
				final boolean netState = NetworkState.isOnline();

				// Check if downloaded tracks still exist.

				if (owner.audioService != null) {
					final boolean playlistsMatch = owner.playlist.matches(owner.audioService.getPlaylist());
					final AudioItem currentItem =
							playlistsMatch ? owner.audioService.getCurrentItem() : AudioItem.empty();

					final int count = owner.playlist.size();

					for (int i = 0; (i < count) && !isCancelled(); i++) {
						final AudioItem item = owner.playlist.getItem(i);

						if (item != null) {
							final String url = item.uri;
							final boolean isSong = item.isSameAs(currentItem);

							if (owner.cacheService.isReady(url)) {
								final CacheItem cacheItem =
										owner.cacheService.getCacheItem(url);

								// Marked items whose file is gone are unmarked; DOWNLOADED items
								// are marked when their file exists and reset to NONE when it does
								// not.
								if (cacheItem.marked) {
									final boolean exists = owner.cacheFileExists(cacheItem.fileName);

									if (!wifiState || !exists) {
										owner.cacheService.setMarked(url, false);

										needUpdate = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean exists = wifiState && owner.cacheFileExists(cacheItem.fileName);

									if (exists) {
										owner.cacheService.setMarked(url, true);
									}
									else {
										owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									needUpdate = true;
								}

								final CacheItem.CacheState cacheState = cacheItem.state;

								// Queued items are downloaded again when online; items recorded as
								// PLAYING or STREAMING that are not the service's current track go
								// to STOPPED.
								if (netState && (cacheState == CacheItem.CacheState.QUEUED)) {
									// Item is queued.

									if (item.isDownloadable() && !item.type.isLive()) {
										owner.cacheService.download(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING)) {
									if (!playlistsMatch || !isSong) {
										owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);

										needUpdate = true;
									}
								}
							}

							// The current track of a matching list gets STREAMING or PLAYING while
							// audio plays, or PAUSED while paused.
							if (playlistsMatch && isSong) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}

									needUpdate = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);

									needUpdate = true;
								}
							}
						}
					}
				}
				else {
					// With no audio service, only the file checks run: a marked item whose file
					// exists and a non-downloaded item are skipped; every other item is updated
					// and counts as a change.
					final int count = owner.playlist.size();

					for (int i = 0; (i < count) && !isCancelled(); i++) {
						final AudioItem item = owner.playlist.getItem(i);

						if (item != null) {
							final String url = item.uri;

							if (owner.cacheService.isReady(url)) {
								final CacheItem cacheItem =
										owner.cacheService.getCacheItem(url);

								if (cacheItem.marked) {
									final boolean exists = wifiState && owner.cacheFileExists(cacheItem.fileName);

									if (exists) {
										continue;
									}

									owner.cacheService.setMarked(url, false);
								}
								else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								else {
									final boolean exists = wifiState && owner.cacheFileExists(cacheItem.fileName);

									if (exists) {
										owner.cacheService.setMarked(url, true);
									}
									else {
										owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}

								needUpdate = true;
							}
						}
					}
				}
			}
			else {
				if (owner.playlist != null) {
					final AudioCacheService cache = owner.cacheService;
				}
			}

			return new Boolean(needUpdate);
		}

		/**
		 * The rows are redrawn only when a record changed and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(final Object result) {
			Boolean needUpdate = (Boolean) result;

			if (!isCancelled()) {
				if (needUpdate) {
					if (owner.recyclerView != null) {
						final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Applies the results of the manager's load, expand and error broadcasts to this screen and to
	 * the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			boolean sync = false;

			if ("com.syrania.operamusicradio.Radio249846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sync is worked out before playlist is replaced, against the old list: the
				// service gets the new list when it has none or its list matched the old one.
				sync = audioService != null ?
						(audioService.getPlaylist() == null) ||
								audioService.getPlaylist().matches(playlist)
						: false;

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode playMode = getShuffleMode();

				Playlist newList = Radio249846_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					// The loaded list always starts with repeat OFF and the current shuffle mode,
					// is reconciled with the service, shown, and saved again.
					playlist = newList;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playMode;

					// Check if equal to playlist loaded by audio service.

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					savePlaylist();

					if (sync) {
						audioService.setPlaylist(playlist);

						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// A paused track of this list resumes the blinking time display after the
					// reload.
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							final AudioService.PlaybackState playbackState = audioService.getPlaybackState();
							if (playbackState == AudioService.PlaybackState.Paused) {
								if (blinkHandler != null) {
									blinkHandler.start();
								}
							}
						}
					}
				}
			}
			else if ("com.syrania.operamusicradio.Radio249846.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}
			else if ("com.syrania.operamusicradio.Radio249846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved list could be used, so it is rebuilt by expanding the resource arrays.
				expandPlaylist();
			}
			else if ("com.syrania.operamusicradio.Radio249846.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same as the loaded case but without saving, since the manager saves after
				// expanding; the spinner stops even when no list came back.
				sync = audioService != null ?
						(audioService.getPlaylist() == null) ||
								audioService.getPlaylist().matches(playlist)
						: false;

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode playMode = getShuffleMode();

				Playlist newList = Radio249846_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playMode;

					// Check if equal to playlist loaded by audio service.

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (sync) {
						audioService.setPlaylist(playlist);

						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.syrania.operamusicradio.Radio249846.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status =
						intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only an expansion error stops the refresh spinner; save and load errors
					// leave the screen as it is.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Row to play once both the list and the service are ready; -1 means none, and it is reset
	 * after use.
	 */
	private int autoPlayTrack = -1;
}
