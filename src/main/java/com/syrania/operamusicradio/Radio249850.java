/*
 * Drives a radio screen that shows a playlist of stations in a list and forwards play, pause,
 * stop, previous and next requests to a bound AudioService through intents. Loading, expanding and
 * saving the playlist run in Radio249850_PlaylistManager. The results arrive as local broadcasts
 * at PlaylistManagerReceiver, which replaces the playlist field and passes it to the service.
 * AudioServiceReceiver turns service broadcasts into button, title and time updates, and a blink
 * timer flashes the time while playback is paused. Context menu actions set ringtones after
 * permission checks, share track text, open a track info dialog filled by background tasks, and
 * drive cache downloads. onStart binds the service and registers the receivers, and onStop saves
 * the playlist, unbinds and unregisters them.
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

public class Radio249850 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
	private static boolean enabledFlag = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it about the "material" key.
	 */
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
	private int controlsBackgroundColor;
	/**
	 * Last text set through setTrackTitle, kept even when the title view is missing so
	 * onSaveInstanceState can store it and onCreate can restore it; the receivers compare it with
	 * the no_track string before blanking it.
	 */
	private String statusText;
	/**
	 * Set in playerConnection when binding completes and cleared in onDestroy; binding is
	 * asynchronous, so nearly every handler tests it for null before sending a play, pause or stop
	 * intent.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * When null, the cache actions in onContextItemSelected start AudioCacheService with DOWNLOAD
	 * or DELETE intents instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The three receivers are registered with this manager in onStart and unregistered in onStop,
	 * so they only hear broadcasts while the screen is started.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; onSaveInstanceState reads it from the live
	 * ScrollView, and onPrepareDialog reapplies it with a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * These strings hold the content of track info dialog 2 and are saved and restored with the
	 * instance state, so the dialog can be rebuilt after recreation without another fetch.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; a non-null value restored in onCreate counts as a pending
	 * fetch and makes the playlist load with a zero maximum age.
	 */
	AudioItem trackInfoItem;
	/**
	 * Background fetch that feeds the info dialog; the progress dialog's cancel listener and
	 * onDestroy cancel it, and the static helpers used by the callbacks clear it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A URI that isNewTrackInfo reports as not new; for a live item with this URI, onPrepareDialog
	 * shows empty stats instead of starting a StreamInfoTask. Being volatile, a write on one
	 * thread is seen by reads on another.
	 */
	volatile String lastBadTrackInfoHtml;
	/**
	 * True when the track resources describe an expandable playlist; such a playlist is loaded,
	 * expanded and saved through Radio249850_PlaylistManager, and onRestart and onStop act only
	 * when this is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to play once both the playlist and the service exist; onCreate sets it to
	 * false, and playerConnection or updatePlaylistView clear it after use.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu calls updateRefreshState again when it sees this.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is open; the dialog's OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list. When the service already holds a matching playlist, this field
	 * is replaced by the service's instance, so index and mode changes made here are seen by the
	 * service too.
	 */
	private Playlist playlist;
	private CacheBindingTask cacheLoader;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Stays -1 until onCreate replaces it with StationNames.getDefaultId; the share actions use it
	 * to name the station when no track text is available.
	 */
	int themeId = -1;
	/**
	 * Ringtone request held while a permission dialog or the settings screen is open; -1 means
	 * none, and every outcome resets both fields to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast that showToast reuses.
	 */
	private Toast toast = null;
	private int toolbarTextColor = -536870913;
	private int toolbarAccentColor = -536870913;
	private boolean audioServiceBound = false;
	private boolean audioServiceStarting = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;
	/**
	 * Current phase of the blinking time view; each tick of progressTicker toggles it.
	 */
	private boolean timeBlinkState = false;
	/**
	 * Created with the activity, so it posts to the main thread; dialog work from the track info
	 * callbacks goes through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 when that extra is
	 * absent; the track is played once and this is reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs when the bind started in onStart or playTrack completes; it adopts or pushes the
	 * playlist, then starts any autoplay that was waiting for the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the service; every step below still tests
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;
			isTimeDisplayEnabled();
			refreshPlaybackUi();
			// Restores the blinking time when the service is found already paused on this screen's
			// playlist.
			if(audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service holds a nonempty playlist that matches this one, the service's
				// instance is taken over so both sides share index and state. If the service holds
				// no playlist or an empty one, this screen's playlist is handed over. A nonempty
				// playlist that does not match is left as it is.
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if(playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						// This screen sets playerType to 3 every time it hands a playlist to the
						// service.
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheInfoEnabled());
						isCacheInfoEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheInfoEnabled());
				}
				isCacheInfoEnabled();
				// An index from the launch intent takes precedence over pendingAutoPlay, and both
				// are cleared so only one track starts. Example: AutoPlayTrack 4 plays track 4 and
				// returns before the track 0 autoplay is checked.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
					return;
				}
				if(pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			audioServiceBound = false;
		}
	};

	/**
	 * When the cache service binds, it is given the shared cache file name and also this screen's
	 * own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio249850_cache.dat");
			isCacheInfoEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// Dropping the loader reference lets a later bind start over.
			cacheLoader = null;
			isCacheInfoEnabled();
		}
	};

	/**
	 * Scheduler that blinks the time view.
	 */
	private BlinkTimer progressTicker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips visibility, which makes the time blink; stopBlinking forces it back
			// to VISIBLE so the time is not left hidden in the off phase.
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
				timeBlinkState = !timeBlinkState;
			}
		}
	});

	/**
	 * Updates the seek bar and time once, then posts itself again after 1000 ms only while the
	 * service reports playing, so the loop ends by itself on pause or stop; refreshPlaybackUi
	 * starts it.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService == null) return;
			if(progressBar != null)
			{
				int position = audioService.getPosition();
				// The service returns -1 when it has no position, and the time then reads 0:00.
				if(position != -1)
				{
					progressBar.setProgress(position);
					setCurrentTime(formatTime(position));
				}
				else
				{
					progressBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if(audioService.isPlaying())
				{
					progressBar.postDelayed(this, 1000L);
				}
				return;
			}
			// Without a seek bar, only the time text is updated, and the next tick is posted on
			// the time view instead.
			isTimeDisplayEnabled();
			int position = audioService.getPosition();
			if(position != -1)
			{
				setCurrentTime(formatTime(position));
			}
			else
			{
				setCurrentTime("0:00");
			}
			if(audioService.isPlaying())
			{
				currentTimeView.postDelayed(this, 1000L);
			}
		}
	};

	// Returns a descriptive label for the current track item.
	private String buildTrackLabel(AudioItem item)
	{
		String trackLabel = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Metadata goes in parentheses after the title, comma separated, with empty parts
				// skipped. Example: title T, artist A, no album and year Y give "T (A, Y)"; with
				// only an album B it gives "T (B)".
				if(hasArtist || hasAlbum || hasYear)
				{
					String metadataTitle = title + " (";
					if(hasArtist)
					{
						metadataTitle += artist;
						if(hasAlbum)
						{
							metadataTitle += ", " + album;
						}
						if(hasYear)
						{
							metadataTitle += ", " + year;
						}
					}
					else if(hasAlbum)
					{
						metadataTitle += album;
						if(hasYear)
							metadataTitle += ", " + year;
					}
					else if(hasYear)
						metadataTitle += year;

					metadataTitle += ")";
					title = metadataTitle;
				}
				// A shareable item gets its URI appended after a space, so the shared text
				// includes the link.
				if(item.isShareable())
				{
					if(title.length() > 0)
						title += " ";
					title += item.uri;
				}
				trackLabel = title;
			}
			else
			{
				// Without a title the URI alone is used; with neither a title nor a URI, the label
				// stays empty.
				String uri = item.uri;
				if(uri != null && uri.length() > 0)
					trackLabel = item.uri;
			}
		}
		// The result is always wrapped in the listening_to string, even when the label is empty.
		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Attempts to set the ringtone after enabling appropriate permissions.
	 * @param requestType 1 = ringtone, 2 = notification sound, 3 = alarm sound
	 * @param trackIndex The track index
	 */
	private void setRingtoneWithPermission(int requestType, int trackIndex)
	{
		// Stored before any check so the permission callbacks can finish the request later.
		pendingRingtoneType = requestType;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system suggests a rationale, the user confirms first. OK then requests the
			// permission with requestType as the request code, and onRequestPermissionsResult maps
			// that code back to a ringtone type.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio249850.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, clickListener, cancelListener);
				return;
			}
			// Without a rationale the permission is requested at once; the pending fields stay set
			// for onRequestPermissionsResult, which clears them.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestType);
			return;
		}
		// With the permission already held, 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and
		// TYPE_ALARM; any other value does nothing.
		switch(requestType)
		{
			case 1:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks Radio249850_PlaylistManager to load the saved playlist JSON; PlaylistManagerReceiver
	 * handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers. Callers pass 86400000, which is
	 * 24 hours, or 0 as the maximum age.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.syrania.operamusicradio.Radio249850.PlaylistManager.action.LOAD", null,
				this, Radio249850_PlaylistManager.class);
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249850_playlist.json");
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Shows the track info dialog.
	 * @param item AudioItem
	 * @param metadata ListenerStats
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats metadata)
	{
		// The fetch is over, so the task and item are cleared before the dialog work starts.
		trackInfoTask = null;
		trackInfoItem = null;
		if(handler == null) return;
		// The dialog changes are posted to handler rather than done in the caller.
		handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				// Removes the "getting track info" progress dialog before showing the result.
				removeDialog(3);
				String shoutcastText;
				// Without statistics, the dialog shows only the item title. Otherwise the current
				// song title follows the item title after a blank line, and a block lists online
				// status, current and unique listeners, peak, maximum and bitrate, one per line.
				if(metadata == null || metadata == ListenerStats.empty())
				{
					trackInfoTitle = item.title;
					shoutcastText = "";
				}
				else
				{
					String newline = System.getProperty("line.separator");
					if(metadata.getSongTitle().length() > 0)
						trackInfoTitle = item.title + newline + newline +
							metadata.getSongTitle();
					else
						trackInfoTitle = item.title;
					StringBuilder buffer = new StringBuilder();
					if(metadata.online != 0)
						buffer.append(getString(R.string.metadata_status_online));
					else
						buffer.append(getString(R.string.metadata_status_offline));
					buffer.append(newline);
					buffer.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
					buffer.append(newline).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
					buffer.append(newline).append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
					buffer.append(newline).append(getString(R.string.metadata_bitrate, metadata.bitrate));
					shoutcastText = buffer.toString();
				}
				trackInfoShoutcast = shoutcastText;
				// Artist, album and year are cleared so onPrepareDialog hides those sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				// The analytics label depends on whether the URI equals lastBadTrackInfoHtml.
				boolean newTrackInfo = isNewTrackInfo(item.uri);
				Analytics.logEvent("Radio", "Show Track Info", newTrackInfo ? "Valid 7.html" : "Invalid 7.html");
			}
		});
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, which may be the
	 * same object, then stores its name under PLAYLIST_MODE with a synchronous commit. A null or
	 * empty message shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if(playlist != null) playlist.shuffleMode = mode;
		Playlist servicePlaylist = null;
		if(audioService != null) servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null) servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Works like setPlaylistMode, but goes through audioService.setRepeatMode and stores the name
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if(audioService != null) audioService.setRepeatMode(mode);
		if(playlist != null) playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * a touch outside the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button shows only when playing is true and the service is on this screen's
	 * playlist; otherwise the play button shows, so the two swap visibility. Both button lookups
	 * are cached on first use.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean pause = playing && isPlaybackActive();
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(pause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(pause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static boolean isSeekEnabled()
	{
		return false;
	}

	/**
	 * Returns false when there is no cache service or no file name; otherwise it checks that the
	 * cache service's path for that name exists on disk.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Null is never new; any other URI is new unless it equals lastBadTrackInfoHtml.
	 */
	private boolean isNewTrackInfo(String uri)
	{
		if(uri == null) return false;
		return !uri.equals(lastBadTrackInfoHtml);
	}

	static String formatTime(int milliseconds)
	{
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * Asks the user to grant the WRITE_SETTINGS permission in the system settings.
	 * @param requestType The request type
	 * @param trackIndex The track index
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex)
	{
		// Stored so onActivityResult can resume the request after the settings screen closes.
		pendingRingtoneType = requestType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system page where the user grants WRITE_SETTINGS for this
						// package; onActivityResult matches request code 50.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.syrania.operamusicradio"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, clickListener, cancelListener);
	}

	// Called from the track info callbacks.
	static void showTrackInfo(Radio249850 radio, AudioItem item, ListenerStats metadata)
	{
		radio.showTrackInfo(item, metadata);
	}

	/**
	 * Always returns 0 after resetting the scroll offset.
	 */
	static int resetTrackInfoScroll(Radio249850 radio)
	{
		radio.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Clears the pending item; the return value is always null.
	 */
	static AudioItem clearPendingItem(Radio249850 radio)
	{
		radio.trackInfoItem = null;
		return null;
	}

	static TrackInfoTask clearPendingTask(Radio249850 radio)
	{
		radio.trackInfoTask = null;
		return null;
	}

	// Hands the new playlist to the audio service, keeping the current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing when there is no service or no new playlist.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			// If the service has no playlist yet, the new one is handed over as it is.
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist differs from the current one, the new playlist is
				// passed on only if it matches the service's, and the current index is then
				// carried over.
				if(!servicePlaylist.isEqualTo(playlist))
				{
					if(!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the item the service is
					// playing; otherwise that item is searched in the new playlist, first as an
					// item, then by URI. Example: the service plays the item at index 2, and the
					// new list puts it at 5, so index becomes 5.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new playlist's own current
					// index unchanged.
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the list shows the right play state for the
				// track.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast for every message instead of creating a new one each time.
	 */
	private void showToast(String text)
	{
		if(text == null || text.length() == 0) return;
		if(toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if(toast == null) return;
		toast.setText(text);
		toast.show();
	}

	private static boolean isTimeDisplayEnabled()
	{
		return true;
	}

	/**
	 * A value of -1 means no color was given; the text color then comes from the toolbar theme
	 * attribute, if the theme defines one. The accent color starts equal to the text color and is
	 * then refined from the same theme. The play, pause and stop icons are tinted with SRC_IN, and
	 * the title and time texts are recolored.
	 */
	private void applyToolbarColor(int toolbarColor)
	{
		if(toolbarColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(toolbarThemeId != 0)
			{
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarThemeId));
			}
		}
		else
		{
			toolbarTextColor = toolbarColor;
		}
		toolbarAccentColor = toolbarTextColor;
		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0)
		{
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, toolbarThemeId), toolbarTextColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if(imageView != null) imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if(imageView != null) imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if(textView != null) textView.setTextColor(toolbarTextColor);

		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null) textView.setTextColor(toolbarTextColor);

		imageView = (ImageView) findViewById(R.id.stop);
		if(imageView != null) imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Sets the specified track item as the ringtone.
	 *
	 * @param trackIndex The index of the track to convert and set
	 * @param ringtoneType The ringtone type
	 */
	private void setRingtoneFromTrack(int trackIndex, int ringtoneType)
	{
		// Checks run in order: external storage mounted, playlist present, index valid, item not
		// live, and, for TYPE_RINGTONE, a device with phone service. Each failure shows a long
		// toast and stops.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else
		{
			AudioItem item = null;
			if(playlist != null)
			{
				// An invalid index leaves item null, which ends in the could_not_get_selected_item
				// toast.
				if(playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if(item != null)
			{
				if(item.type.isLive())
				{
					String streamType = getRingtoneTypeName(ringtoneType);
					String message = getString(R.string.unable_to_set_live_stream, streamType);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				else
				{
					if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService does the work; it receives the item, the playlist folder
					// and the ringtone type.
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setRingtoneIntent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void setCurrentTime(String text)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private static boolean isNowPlayingEnabled()
	{
		return true;
	}

	/**
	 * The order matters: the playlist index moves first, the service gets the playlist, and only
	 * then is the start intent sent with the index. The item is looked up through the adapter; if
	 * it or the service is missing, the index change stays but nothing plays.
	 */
	private void playTrack(int trackIndex)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if(item == null || audioService == null)
		{
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		String action = audioService.getPlayAction();
		Intent startIntent = new Intent(action, null, this, audioService.getClass());
		startIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", trackIndex);
		startService(startIntent);
		// Clearing the cached title view makes refreshPlaybackUi look it up again and write the
		// service's now-playing text, because it sets the title only while this field is null.
		trackTitleView = null;
		// If the service is not bound yet, the same intent is used to bind; audioServiceStarting
		// keeps onStart from binding a second time.
		if(!audioServiceBound)
		{
			audioServiceStarting = true;
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlaybackUi();
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is set even when the view does not exist.
		statusText = title;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private static boolean isCacheInfoEnabled()
	{
		return false;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Gets the name of the specified ringtone type.
	 * @param ringtoneType The type of ringtone
	 * @return String
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		// Any value other than the three RingtoneManager types throws IllegalArgumentException;
		// the callers here pass only those three.
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	// Asks the playlist manager to expand the playlist from the track resources and save it.
	private void expandPlaylist()
	{
		// The playlist to expand is built here and handed to the manager through the static
		// setCurrentPlaylist, because the intent carries only resource ids and the file name.
		// SAVE_AFTER_EXPANDING asks for the result to be written to the JSON file.
		Intent intent = new Intent("com.syrania.operamusicradio.Radio249850.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio249850_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio249850/radio_playlist_889780_740234_249850";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.playlistId = getClass().getName();
		Radio249850_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249850_track_files);
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249850_track_titles);
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249850_track_descriptions);
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249850_track_types);
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249850_playlist.json");
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the refresh spinner now, or defers it until the menu exists.
		updateRefreshState();
	}

	// Binds the playlist to the adapter, then restores the scroll position, if necessary,
	// and determines whether to start playing the next track or continue a resumed track.
	private void updatePlaylistView()
	{
		// Without a list view nothing happens, not even autoplay.
		if(recyclerView == null)
		{
			return;
		}
		// The first call creates the adapter with this activity as click and context listener;
		// later calls swap in the new playlist.
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249850));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			// Scrolls back to the first fully visible row saved by saveListState, or to row 0 by
			// default.
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		if(playlist != null && audioService != null)
		{
			// Autoplay starts only when the service is stopped, or paused on a different playlist;
			// a pause on this same playlist is left alone. Example: with the service paused on
			// this playlist and autoPlayTrack 3, nothing plays and autoPlayTrack is reset to -1.
			if(autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// With no autoplay requested there is nothing more to do.
				if(!pendingAutoPlay)
				{
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			// Reached only when both playlist and service exist, so an autoplay request gets a
			// single attempt.
			pendingAutoPlay = false;
		}
	}

	/**
	 * Returns the audio playlist preferences, if any.
	 *
	 * @return SharedPreferences
	 */
	private SharedPreferences getPrefs()
	{
		// Mode settings live in a named file shared across activities, while the list position
		// uses this activity's own getPreferences store.
		return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if(mode == null)
		{
			if(playlist != null)
			{
				return playlist.shuffleMode;
			}
			if(audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	// Remembers the list position and the playlist state.
	private void saveListState()
	{
		// Runs only when the layout manager exists; a result of -1, meaning no row is fully
		// visible, is saved as 0. The playlist's playback state name and current index are stored
		// with it.
		if(layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible == -1)
			{
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlaybackActive()
	{
		// The gate for most playback UI: true only when the service is bound and its playlist
		// matches this screen's.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void stopBlinking()
	{
		if(progressTicker != null && currentTimeView != null)
		{
			progressTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings()
	{
		// WRITE_SETTINGS is a runtime grant only from API 23; on earlier releases this always
		// returns true.
		if(Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhoneService()
	{
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
		// as having none.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updateRefreshState()
	{
		boolean startWhenReady;
		// If the menu item exists, its action view becomes the refresh progress layout now;
		// otherwise the request is remembered for onCreateOptionsMenu.
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startWhenReady = false;
		}
		else
		{
			startWhenReady = true;
		}
		startProgressWhenReady = startWhenReady;
	}

	private void resetProgress()
	{
		if(progressBar == null)
		{
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(progressBar != null)
		{
			progressBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Removing the action view restores the plain refresh item, and the deferred start flag is
	 * cleared as well.
	 */
	private void stopRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void refreshPlaybackUi()
	{
		// Does nothing unless the service is on this playlist. With a track loaded, it sets the
		// time from the service position, starts progressRunnable after 1000 ms if playing, and
		// syncs the buttons.
		if(audioService != null && isPlaybackActive())
		{
			if(audioService.hasTrack())
			{
				if(trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				if(audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
			else
			{
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.syrania.operamusicradio.Radio249850.PlaylistManager.action.SAVE", null,
				this, Radio249850_PlaylistManager.class);
		intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249850_playlist.json");
		// The playlist to save travels through the static setter, not through the intent.
		Radio249850_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if(progressTicker != null)
		{
			progressTicker.start();
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if(position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio249850");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group ids carry the action and item ids carry the row position, and
				// onContextItemSelected decodes both: group 6 is track info, 1 to 3 are the
				// ringtone kinds, and 4 is share.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires phone service, matching the check in
			// setRingtoneFromTrack.
			if(ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio249850_activity_title);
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
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the one used by requestWriteSettingsPermission. If the grant is now present,
		// the request is retried, which moves on to the storage permission step; otherwise it is
		// dropped.
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if(view == null)
		{
			return;
		}
		int id = view.getId();
		// Play hands over the playlist first, then sends the play intent with the current index (0
		// with no playlist) and player type 3.
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio249850");
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.prev)
		{
			// If the service is on this playlist, it moves tracks itself; otherwise only the local
			// cursor moves and the list is redrawn, and no playback starts.
			if(isPlaybackActive())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.next)
		{
			if(isPlaybackActive())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if(playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
			if((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if(id == R.id.indicator_repeat)
		{
			// Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF; a null
			// playlist counts as OFF.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					return;
				default:
					return;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// An item id of -1 carries no row position, so the base class handles it.
		if(itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info stores the item and shows progress dialog 3; onPrepareDialog for dialog 3
		// starts the fetch.
		if(groupId == 6)
		{
			if(playlist != null)
			{
				AudioItem track = playlist.getItem(itemId);
				if(track != null)
				{
					track.type.isLive();
					trackInfoItem = track;
					showDialog(3);
				}
			}
			return true;
		}
		Intent shareIntent = null;
		boolean removed = false;
		// The ringtone groups first ask for WRITE_SETTINGS through the settings screen, then go on
		// to the storage permission. A disabled group falls through to return true.
		outer: switch(groupId)
		{
			case 1:
				if(ringtoneEnabled)
				{
					if(canWriteSettings())
					{
						setRingtoneWithPermission(1, itemId);
						return true;
					}
					requestWriteSettingsPermission(1, itemId);
					return true;
				}
				break;
			case 2:
				if(notificationEnabled)
				{
					if(canWriteSettings())
					{
						setRingtoneWithPermission(2, itemId);
						return true;
					}
					requestWriteSettingsPermission(2, itemId);
					return true;
				}
				break;
			case 3:
				if(alarmEnabled)
				{
					if(canWriteSettings())
					{
						setRingtoneWithPermission(3, itemId);
						return true;
					}
					requestWriteSettingsPermission(3, itemId);
					return true;
				}
				break;
			case 4:
				if(shareEnabled)
				{
					if(playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if(track != null)
						{
							String label = buildTrackLabel(track);
							// Falls back to naming the station from themeId when the label is
							// empty.
							String shareText = label.length() == 0
									? getString(R.string.listening_to, StationNames.getName(this, themeId)) : label;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
					if(shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			default:
			{
				// Groups 11 to 19 act on the cache and the player. Only the plain breaks in group
				// 11 and groups 14/15 reach the analytics event at the end; every break outer
				// skips it.
				switch(groupId)
				{
					case 11:
						if(playlist != null)
						{
							AudioItem track = playlist.getItem(itemId);
							if(track != null && track.isDownloadable() && !track.type.isLive())
							{
								// Fresh request codes keep each PendingIntent from matching an
								// earlier one that has the same action and component and differs
								// only in extras.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = track.title;
								Intent playIntent = new Intent("com.syrania.operamusicradio.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
								if(currentPlaylist != null)
								{
									playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID",
											currentPlaylist.id);
								}
								playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX",
										Radio249850_PlaylistManager.getPrefix());
								if(title != null && !title.isEmpty())
								{
									playIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", title);
								}
								Intent loadIntent = Radio249850_PlaylistManager.createLoadIntent(this,
										"Radio249850_playlist.json");
								playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								// The download is started with this PendingIntent, which starts
								// AudioService with the PLAY action for this track, its playlist
								// id, the manager prefix, the title, and a second PendingIntent
								// for loading the saved playlist.
								PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if(autoplayIntent != null)
								{
									// With the cache service bound, it is called directly;
									// otherwise the same request goes out as a DOWNLOAD intent.
									if(audioCacheService != null)
									{
										audioCacheService.startDownload(track.uri, false, true, autoplayIntent);
										break;
									}
									Intent downloadIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", track.uri);
									downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT",
											autoplayIntent);
									startService(downloadIntent);
									break;
								}
								// A null PendingIntent leads to an error toast.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break outer;
					case 12:
						if(playlist != null)
						{
							AudioItem track = playlist.getItem(itemId);
							if(track != null && track.isDownloadable() && !track.type.isLive())
							{
								if(audioCacheService != null)
								{
									audioCacheService.download(track.uri);
									return true;
								}
								Intent downloadIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
						break outer;
					case 13:
						if(playlist != null && audioCacheService != null)
						{
							AudioItem track = playlist.getItem(itemId);
							if(track != null)
							{
								audioCacheService.cancelDownload(track.uri);
								return true;
							}
						}
						break outer;
					case 14:
					case 15:
						playTrack(itemId);
						break;
					case 16:
						// Pause and stop apply only when the service is on this playlist and the
						// row is its current track; autoplay is switched off first.
						if(audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							return true;
						}
						break outer;
					case 17:
						if(audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							return true;
						}
						break outer;
					case 18:
						if(audioService != null && playlist != null)
						{
							// Resets the saved progress of the track to 0; for the current track,
							// the service's playback is reset as well. The list is redrawn only
							// when a reset took place.
							if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.resetPlayback();
								if(audioCacheService != null)
								{
									audioCacheService.setProgress2(playlist.getUri(itemId), 0);
								}
								removed = true;
							}
							else if(audioCacheService != null)
							{
								audioCacheService.setProgress2(playlist.getUri(itemId), 0);
								removed = true;
							}
							if(removed)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if(adapter != null)
								{
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break outer;
					case 19:
						if(playlist != null)
						{
							AudioItem track = playlist.getItem(itemId);
							if(track != null)
							{
								if(audioCacheService != null)
								{
									// Deletes directly or through a DELETE intent, in the same way
									// as downloads.
									audioCacheService.deleteCached(track.uri);
									return true;
								}
								Intent deleteIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", track.uri);
								startService(deleteIntent);
								return true;
							}
						}
						break outer;
					default:
						// Unknown groups go to the base class.
						return super.onContextItemSelected(item);
				}
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio249850");
				return true;
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio249850_activity_title);
		// The stub is inflated before the buttons below are looked up, and it is hidden if
		// inflation yields nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if(stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(themeId == -1)
		{
			themeId = StationNames.getDefaultId(this);
		}
		boolean trackInfoPending;
		if(savedInstanceState != null)
		{
			// A restored track info fetch also counts as pending, alongside an open dialog.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if(intent != null)
		{
			// A track index in the launching intent is played once the service and the playlist
			// are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// While the manager is loading or expanding, its broadcast will deliver the playlist, so
		// nothing is started here.
		if(!Radio249850_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio249850_track_types,
					R.array.Radio249850_track_files);
			// 86400000 ms is 24 hours.
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// Reload right away while track info is being shown or fetched.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built straight from the track resources and shown
				// at once, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio249850/radio_playlist_889780_740234_249850";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio249850_track_files,
						R.array.Radio249850_track_titles,
						R.array.Radio249850_track_descriptions,
						R.array.Radio249850_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.playlistId = getClass().getName();
				playlist = tracks.build();
				updatePlaylistView();
			}
		}
		else
		{
			// On a fresh start with the manager busy, the expandable and refresh flags come from
			// the resources; after recreation they were already restored from the bundle.
			if(savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio249850_track_types,
						R.array.Radio249850_track_files);
			}
			// While the manager is expanding, the spinner shows until the expansion broadcast or
			// an expand error arrives.
			if(Radio249850_PlaylistManager.isExpanding(this))
			{
				updateRefreshState();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null)
		{
			lastRotation = defaultDisplay.getRotation();
		}
		// A value of -1 makes the toolbar text color come from the theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case 2:
				// The inflated view is kept so onPrepareDialog can fill it each time dialog 2 is
				// shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
			case 3:
			{
				// Shows indeterminate progress during a fetch; cancelling aborts the task and
				// removes the dialog, so the next showDialog(3) builds and prepares it again.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action stays only when shareMenuVisible is set; otherwise it is removed.
		if(shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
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
		// Refresh is kept only when needed, and the reference is held so updateRefreshState can
		// swap in the spinner.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
			{
				updateRefreshState();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// A running fetch is cancelled with interruption allowed, and the references are dropped.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The list position is saved first so the rebuilt list scrolls back to the same row.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio249850");
				Analytics.logEvent("Radio", "Refresh", null);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// The share text prefers the service's now-playing text, skipped when it equals
			// no_track, plus the current item's URI when the item is shareable. With no track in
			// the service, it uses the playlist's current item, and with nothing at all, the
			// station name.
			case R.id.share:
			{
				String text = "";
				if(audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isShareable())
					{
						if(text.length() > 0)
						{
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildTrackLabel(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, StationNames.getName(this, themeId)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if(!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving here keeps the list position and current track when the user leaves the screen.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// For dialog 2, each section's heading, line and text show only when its string is
		// non-empty, and the title falls back to track_has_no_title.
		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null) artistHeading.setVisibility(View.GONE);
					if(artistLine != null) artistLine.setVisibility(View.GONE);
					if(artistText != null) artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null) albumHeading.setVisibility(View.GONE);
					if(albumLine != null) albumLine.setVisibility(View.GONE);
					if(albumText != null) albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null) yearHeading.setVisibility(View.GONE);
					if(yearLine != null) yearLine.setVisibility(View.GONE);
					if(yearText != null) yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// Restore the saved scroll position once the layout is done.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if(id == 3)
		{
			// Dialog 3 starts the fetch whose result fills dialog 2.
			AudioItem item = trackInfoItem;
			if(item != null)
			{
				// For live items, a new URI starts a StreamInfoTask; the URI held in
				// lastBadTrackInfoHtml gets empty stats without starting a task.
				if(item.type.isLive())
				{
					if(isNewTrackInfo(item.uri))
					{
						trackInfoItem = item;
						Radio249850Closure15 callback = new Radio249850Closure15(this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, ListenerStats.empty());
					return;
				}
				trackInfoItem = item;
				Radio249850Closure16 callback = new Radio249850Closure16(this, item);
				// Asset items are opened at folder/uri, or at uri alone when the folder is empty;
				// for example, folder F and uri a.mp3 give F/a.mp3. All other items use
				// RemoteInfoTask with the URI.
				if(item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try
					{
						String uri = item.uri;
						String folder = playlist.folder;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					}
					catch(IOException e)
					{
						// If the asset cannot be opened, the pending state is cleared and a
						// callback is posted to the handler.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if(handler != null)
						{
							handler.post(new Radio249850Closure17(this, item));
						}
						return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask(callback);
				trackInfoTask = task;
				task.execute(new String[] { item.uri });
				return;
			}
			// With a null item, a callback is posted and an error event is logged.
			if(handler != null)
			{
				handler.post(new Radio249850Closure18(this));
			}
			Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the requestType values passed by setRingtoneWithPermission. A
		// denied or empty result does nothing, and the pending fields are cleared in every case.
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed: EXPANDED status starts a new expansion, and
		// SAVED starts a load with a 24 hour maximum age.
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio249850_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The keys match those read in onCreate. The scroll offset is read from the live dialog
		// view only while the dialog is showing.
		if(trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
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
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when the service is neither bound nor already being bound; the START intent
		// carries player type 3, and BIND_AUTO_CREATE creates the service if it is not running.
		if(!audioServiceBound && !audioServiceStarting)
		{
			audioServiceStarting = true;
			Intent intent = new Intent("com.syrania.operamusicradio.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered once per start; onStop unregisters it and sets
		// the field to null, so the next onStart registers it again.
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
			filter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.Radio249850.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.syrania.operamusicradio.Radio249850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.syrania.operamusicradio.Radio249850.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.syrania.operamusicradio.Radio249850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.syrania.operamusicradio.Radio249850.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Brings the controls up to date with the service state right away.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if(playlistExpandable && !Radio249850_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding resets both flags so the next onStart binds again.
		if(audioServiceBound)
		{
			unbindService(playerConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
		}
		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so later calls look them up again.
		trackTitleView = null;
		progressBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A background of -1 means no color is set; the text color is applied either way.
		if(backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if(layout != null)
			{
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.syrania.operamusicradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean loaded = "com.syrania.operamusicradio.Radio249850.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			boolean updateService = false;
			if(loaded)
			{
				// Decided before the playlist field is replaced, because it compares the service's
				// playlist with the old one: the service takes the new playlist only if it had
				// none or held the old one.
				if(audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
				{
					updateService = true;
				}
				// The loaded playlist gets the default repeat mode and the current shuffle mode,
				// then goes to the service and the list, and is written back to the file.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio249850_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					savePlaylist();
					if(updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekEnabled();
					isTimeDisplayEnabled();
					refreshPlaybackUi();
					if(audioService != null && isPlaybackActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
					isCacheInfoEnabled();
				}
				return;
			}
			// No saved playlist could be loaded, so it is rebuilt by expanding the resources.
			if("com.syrania.operamusicradio.Radio249850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				expandPlaylist();
				return;
			}
			// Handled like a load, except that nothing is saved here, because expandPlaylist
			// already asks for a save after expanding, and the spinner stops.
			if("com.syrania.operamusicradio.Radio249850.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				if(audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
				{
					updateService = true;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio249850_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					if(updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheInfoEnabled();
				}
				stopRefreshProgress();
				return;
			}
			if(!"com.syrania.operamusicradio.Radio249850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.syrania.operamusicradio.Radio249850.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus constant, because valueOf throws
				// IllegalArgumentException otherwise; only ERROR_EXPANDING changes the UI, by
				// stopping the spinner.
				String statusName = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheInfoEnabled();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is on this screen's playlist, so playback
			// of another playlist does not change these controls.
			if(!isPlaybackActive())
			{
				return;
			}
			if("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must be present and name a PlaybackState constant, or valueOf
				// throws.
				String state = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
				intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
				switch(AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the service's title and the pause button, stops the blinking
					// and resets the time to 0:00.
					case Preparing:
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if(progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped clears the title unless it already shows no_track.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						isSeekEnabled();
						isTimeDisplayEnabled();
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and starts the time blinking.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn so each row's play state follows the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action))
			{
				if(progressBar != null)
				{
					// A missing SEEK_POSITION extra reads as 0.
					int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTime(formatTime(position));
					return;
				}
				isTimeDisplayEnabled();
				int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
				setCurrentTime(formatTime(position));
				return;
			}
			if("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingEnabled();
				String nowPlaying = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track; a non-empty text is blanked while the
				// service is stopped and the title shows something other than no_track.
				if(nowPlaying != null && nowPlaying.length() != 0)
				{
					if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				else
				{
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
				return;
			}
			// Only ERROR changes anything here: a non-null message replaces the title.
			if(!"com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.syrania.operamusicradio.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist tracks in line with the files and the player.
	final class CacheSyncTask extends AsyncTask
	{
		Radio249850 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs off the main thread and returns whether any cache state changed, so
			// onPostExecute knows whether to redraw.
			Playlist list = activity.playlist;
			boolean changed = false;
			if(list != null && activity.audioCacheService != null)
			{
				// Storage and network state are read once for the whole pass.
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean online = NetworkState.isOnline();
				if(activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop stops early once the task is cancelled, which onStop does.
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if(track != null)
						{
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(currentItem);
							if(activity.audioCacheService.isReady(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A marked entry whose file is missing, or whose storage is
								// unavailable, is unmarked. An unmarked DOWNLOADED entry is marked
								// if its file exists, and otherwise reset to NONE.
								if(cacheItem.marked)
								{
									if(!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setMarked(uri, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(storageAvailable && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setMarked(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued items start downloading only when online and only if they
								// are downloadable and not live. A PLAYING or STREAMING entry that
								// is not the service's current track is set to STOPPED.
								if(online && status == CacheItem.CacheState.QUEUED)
								{
									if(track.isDownloadable() && !track.type.isLive())
									{
										activity.audioCacheService.download(track.uri);
									}
								}
								else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent))
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED
							// according to the service; a current track that is neither playing
							// nor paused keeps its status.
							if(samePlaylist && isCurrent)
							{
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if(!activity.audioService.isPaused())
									{
										continue;
									}
									service = activity.audioCacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the service, only the file checks run, and no play states are
					// touched.
					int count = activity.playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if(track != null)
						{
							String uri = track.uri;
							if(activity.audioCacheService.isReady(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if(cacheItem.marked)
								{
									if(storageAvailable && activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setMarked(uri, false);
								}
								else
								{
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if(storageAvailable && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setMarked(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// Boxed so the flag fits the raw AsyncTask's Object result.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the task finished without being cancelled and
			// something changed.
			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
