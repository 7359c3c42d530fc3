/*
 * Runs the radio screen. It builds or loads a playlist from resource arrays, shows it in a
 * RecyclerView, and drives playback by sending action intents to a bound AudioService, while
 * AudioCacheService handles downloads and cached state. Loading, saving and expansion go through
 * Radio250269_PlaylistManager intents, whose results come back as local broadcasts to
 * PlaylistManagerReceiver; that receiver replaces the playlist, syncs it into the service and
 * redraws the list. Player state, position and now-playing text arrive through
 * AudioServiceReceiver and update the controls, a one-second progress ticker and a blinking time
 * label. onStart binds and registers everything, and onStop undoes it, so both exist only while
 * the screen is visible.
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

public class Radio250269 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
	//region Members

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one ParentChecker; isParentReachable passes
     * it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    /**
     * Station id used only for the share fallback text; -1 means not chosen yet, so onCreate
     * replaces it with StationNames.getDefaultId.
     */
    int genreId = -1;
    /**
     * Last real swatch color from onToolbarSwatchReady, also painted on the music controls
     * background.
     */
    private int toolbarColor;
    /**
     * Text last shown as the track title. setTrackTitle writes it, onSaveInstanceState keeps it
     * under "StatusText", and the receivers compare it with the no_track string to decide whether
     * to blank the title.
     */
    private String notificationText;

    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and list position held while a
     * permission prompt is open; -1 in both means nothing is pending.
     * requestWriteSettingsPermission and setRingtoneWithPermission fill them, and the permission
     * callbacks read them and then reset them to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestCode = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private int lastAppliedColor = -536870913;
    private int lastToolbarColor = -536870913;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
	 * null because it is absent until binding completes.
	 */
	private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and unbinding. serviceBinding records that
     * bindService was already called, so onStart does not bind a second time while a connection is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound cache service. Context menu actions fall back to starting AudioCacheService with an
     * explicit intent when this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
	/**
	 * Flags that decide which context menu entries onCreateItemContextMenu adds and which
	 * onContextItemSelected acts on; all start false here.
	 */
	private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareVisible = false;
	/**
	 * Visibility the blink runnable applies on its next tick; it flips after every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the UI thread; info results go through it before any dialog is touched.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Screen rotation read in onCreate; stays -1 when no display is available.
	 */
	private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, to be played once both playlist and
     * service are ready; -1 means none. autoPlayPending asks for track 0 instead.
     * onServiceConnected and refreshList each consume and reset these, whichever finds both pieces
     * ready first.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	/**
	 * Playlist shown in the list. It is replaced whole when the manager reports a loaded or
	 * expanded playlist, or swapped for the service's own instance when onServiceConnected finds
	 * the two match.
	 */
	private Playlist playlist;
	private CacheBindingTask trackInfoLoader;
    /**
     * Value compared with an item's uri by isNewTrackInfoHtml; when they are equal,
     * onPrepareDialog skips the stream info task and shows empty stats. Saved as "LastBad7Html".
     * Volatile, so a write made on another thread is seen by the next read here.
     */
    volatile String lastBadTrackInfoHtml;

    /**
     * True when Playlist.isExpandable reports that the track arrays need expansion. Only then are
     * the refresh item, loading from disk, save-on-stop and the onRestart reload used.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * starts the spinner when it sees this flag, and the flag survives rotation as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshProgressRunning;
    /**
     * Whether the options menu keeps the refresh item; false removes it and leaves refreshMenuItem
     * null.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    // Indicates whether we're using retained non-configuration instance
    private boolean retainingInstance;

    // Keeps the cached items in sync with the playlist
    private PlaylistCacheSyncTask cacheSyncTask;

    // Playback controls
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; the blink and progress runnables use it once it is
     * set.
     */
    private TextView currentTimeView;
    /**
     * Lazily found title label. playTrack and onStop set it to null, which is the signal
     * syncPlaybackUi uses to write the now-playing text again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Track information
    String trackInfoTitle;
    /**
     * Values shown by the track info dialog. setTrackInfo fills them, onPrepareDialog hides any
     * section whose value is null or empty, and all of them are saved across rotation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is open. Its OK and cancel handlers clear it, onPrepareDialog fills
     * nothing when it is false, and onCreate uses it to choose the load age.
     */
    boolean showingTrackInfo; // When rotated
    /**
     * Content view inflated for dialog 2; onPrepareDialog and onSaveInstanceState look up its
     * children.
     */
    View trackInfoView;
    /**
     * Item whose info dialog 3 is fetching. It is set before showDialog(3), saved as
     * "GettingTrackInfo", and cleared when the info is shown, cancelled or fails.
     */
    AudioItem pendingTrackItem;
    /**
     * Background info task in flight; the progress dialog's cancel handler and onDestroy cancel
     * it.
     */
    TrackInfoTask pendingTrackTask;

	//endregion

    //region Service connections and timers

    // Notifies when the audio service is bound
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // On bind, stores the service, redraws the controls, and starts blinking when this
        // playlist is paused in the service. It then reconciles playlists. If the service holds a
        // non-empty playlist that matches ours, the activity adopts the service's instance so both
        // refer to one object. If the service playlist is empty, ours is handed over. A non-empty,
        // non-matching service playlist is left untouched. Autoplay in the service is switched
        // off, so only the explicit playTrack calls below start a track.
        @Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
			syncPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Set the service playlist the same
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) // Non-empty playlist
                {
                    if (playlist.matches(servicePlaylist)) // Same playlist
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Refresh the list after updating playlist
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null)
                        {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else // Empty service playlist
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Autoplay that waited for the binding runs here. A specific index wins over
                // autoPlayPending, and both are reset so refreshList does not start the track
                // again.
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
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
    };

    // Binds to the audio cache service so that file requests can be made
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Stores the service from the binder and marks it bound. It then names the current
            // cache file before asking mergeAndDelete to fold in this screen's own cache file, so
            // the merge runs against the cache just selected.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

			// Ready the service
            audioCacheService.setCurrentCache("audio_cache.dat");

            // Update the cached items
            audioCacheService.mergeAndDelete("Radio250269_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Losing the cache connection also discards trackInfoLoader.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    // Blinks the current time label
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        // Each tick flips the time label between visible and invisible. BlinkTimer decides the
        // timing, and stopBlinking forces the label visible again afterwards.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time while playing
    private Runnable progressTicker = new Runnable()
    {
        // Reads the service position and writes it to the seek bar and time label, then reposts
        // itself one second later only while the service reports playing. It therefore stops on
        // its own after a pause or stop. The seek bar branch and the label-only branch do the same
        // work and differ only in which view the repost goes through.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getPosition();
                    // -1 is the service's value for no position. The seek bar receives it
                    // unchanged, and ProgressBar clamps it to 0, while the label shows "0:00".
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // 1000 ms gives one update per second; posting through the view runs the
                        // next tick on the UI thread.
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                    return;
                }
                int progress = audioService.getPosition();
                if (progress != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    //endregion

	//region Overrides

    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        // Builds the controls, the list and the first playlist. The controls are inflated from a
        // ViewStub, and the buttons are wired to onClick. Saved state restores the track info
        // fields, status text and refresh flags. Unless the manager is already loading or
        // expanding, an expandable playlist is requested from disk through loadPlaylist, while a
        // fixed playlist is built at once from resource arrays and drawn.
        super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio250269_activity_title);

		// Inflate the playback controls
		ViewStub stubControls = (ViewStub)findViewById(R.id.music_controls);
		if (stubControls != null)
		{
			// Swaps the stub's layout for the radio controls; with NO_ID the inflated root keeps
			// the id from its own layout. A null result hides the stub.
			stubControls.setLayoutResource(R.layout.radio_controls);
			stubControls.setInflatedId(ViewStub.NO_ID);
            View controlsView = stubControls.inflate();
			if (controlsView == null)
			{
				stubControls.setVisibility(View.GONE);
			}
		}

		// Each button is fetched only if it is not already held, and each gets this activity as
		// click listener; a button missing from the layout is skipped.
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
		
		// Listview
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Lets RecyclerView skip re-measuring itself when adapter contents change, since changes
        // here only affect rows.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
				
		// Load the station
		if (genreId == -1)
		{
			// The default station id is resolved once; genreId only feeds the share fallback text.
			genreId = StationNames.getDefaultId(this);
		}

        // Restore the state
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // restoringTrackInfo becomes true when the dialog was open or an info fetch was in
            // progress. It later selects a zero max age for the playlist load.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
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
            notificationText = savedInstanceState.getString("StatusText");
            if (notificationText != null)
            {
                setTrackTitle(notificationText);
            }
            refreshProgressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

		// Playlist loading
        Intent startingIntent = getIntent();
        if (startingIntent != null)
        {
            // The "AutoPlayTrack" extra, -1 when absent, is played once both playlist and service
            // are ready.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
		// autoPlayPending always starts false here, so from onCreate only an explicit
		// "AutoPlayTrack" index triggers autoplay.
		autoPlayPending = false;
		// Skips starting another load when the playlist manager is already busy; the manager's
		// later broadcast is handled by PlaylistManagerReceiver.
		if (!Radio250269_PlaylistManager.isLoadingOrExpanding(this)) // Not already loading
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio250269_track_types,
				R.array.Radio250269_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The max age is 1000*60*60*24 = 86,400,000 ms, one day. When the info dialog was
				// showing or being fetched, it is 0 instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? (1000L * 60 * 60 * 24) : 0L); // 1 day, or 0 when restoring track info
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with the same folder, modes and id that expandPlaylist uses, and is drawn
				// immediately.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio250269/radio_playlist_889780_740234_250269";
				Playlist.PlaylistExpander trackBuilder = builder.withResources(this,
					R.array.Radio250269_track_files,
					R.array.Radio250269_track_titles,
					R.array.Radio250269_track_descriptions,
					R.array.Radio250269_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// Using the class name gives the same playlist id here and in expandPlaylist.
				trackBuilder.playlistId = getClass().getName();
				playlist = trackBuilder.build();
				refreshList(); // Update the UI
			}
		}
		else // Already loading
		{
			// After rotation the restored flags are already correct, so they are recomputed only
			// on a fresh start.
			if (savedInstanceState == null) // Not retaining after rotate
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio250269_track_types,
					R.array.Radio250269_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only a running expansion shows the spinner. The menu does not exist yet, so
			// startRefreshAnimation only records the request for onCreateOptionsMenu.
			if (Radio250269_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
		{
            displayRotation = display.getRotation();
		}

        // -1 means take the text color from the toolbar theme rather than from a swatch.
        applyToolbarColors(-1); // Set base colors
	}

    // Lifecycle: Application is placed in foreground
    @Override
    protected void onRestart()
    {
        // Runs when the screen returns from stopped. For expandable playlists it refreshes the ads
        // and checks the manager status. EXPANDED starts a fresh expansion, SAVED reloads from
        // disk with a one-day max age, and any other status changes nothing.
        super.onRestart();

        // Perform deferred playlist actions after app comes back
        if (playlistExpandable)
        {
            AdManager.refresh();

            // Check playlist status
            PlaylistStatus status = Radio250269_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Reload the playlist
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) // Playlist is readable from disk
            {
                // Load the playlist
                loadPlaylist(1000L * 60 * 60 * 24); // 1 day
            }
        }
    }

    @Override
	protected void onResume()
    {
        super.onResume();
	}

	@Override
    protected void onPause()
	{
		super.onPause();

        // Saves the list scroll position and playlist state to preferences whenever the screen
        // leaves the foreground; refreshList restores the position from them.
        savePlaybackState();

        retainingInstance = false;
    }

	// Creates the dialog
    @Override
	protected Dialog onCreateDialog(int id)
	{
		// Builds managed dialogs by id. Id 2 is the track info view with an OK button, and id 3 is
		// an indeterminate progress dialog shown while info is fetched. Content is filled in
		// onPrepareDialog, which runs on every showDialog call, not only on creation.
		Dialog dialog = null;
		switch (id)
		{
			case 2: // Track info
			{
				// Kept in a field because onPrepareDialog and onSaveInstanceState need its
				// children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                	.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both clear the flag, so onPrepareDialog and the next
							// onCreate no longer treat the dialog as open.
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
				break;
			}
			case 3: // Getting track info
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the running info task and forgets
						// its item. removeDialog(3) discards the dialog so the next request builds
						// a fresh one. Nothing happens when no task is held.
						if (pendingTrackTask != null)
						{
							pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
	                        pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
                dialog = progressDialog;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	// Prepares the dialog
    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For id 2, copies the track info fields into the dialog, and only when showingTrackInfo
		// is set and trackInfoView exists. For id 3, starts the background fetch whose result
		// leads to showTrackInfo and dialog 2.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2: // Track info
			{
				// These should be set
				if (!showingTrackInfo || trackInfoView == null) { return; }

						// Set the title
						TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
						// An empty or missing title shows the track_has_no_title text instead.
						if (titleTextView != null)
						{
							titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
									? trackInfoTitle
									: getString(R.string.track_has_no_title));
						}

						// Set the artist
						View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
						View artistLineView = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						// Each section (artist, album, year, shoutcast, description) shows its
						// heading, divider and text only when its value is non-empty, and is taken
						// out of the layout with GONE otherwise. setTrackInfo leaves artist, album
						// and year empty, so those three sections end up hidden.
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (artistHeadingView != null) { artistHeadingView.setVisibility(View.VISIBLE); }
							if (artistLineView != null) { artistLineView.setVisibility(View.VISIBLE); }
							if (artistTextView != null)
							{
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeadingView != null) { artistHeadingView.setVisibility(View.GONE); }
							if (artistLineView != null) { artistLineView.setVisibility(View.GONE); }
							if (artistTextView != null) { artistTextView.setVisibility(View.GONE); }
						}

						// Set the album
						View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
						View albumLineView = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (albumHeadingView != null) { albumHeadingView.setVisibility(View.VISIBLE); }
							if (albumLineView != null) { albumLineView.setVisibility(View.VISIBLE); }
							if (albumTextView != null)
							{
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeadingView != null) { albumHeadingView.setVisibility(View.GONE); }
							if (albumLineView != null) { albumLineView.setVisibility(View.GONE); }
							if (albumTextView != null) { albumTextView.setVisibility(View.GONE); }
						}

						// Set the year
						View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
						View yearLineView = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (yearHeadingView != null) { yearHeadingView.setVisibility(View.VISIBLE); }
							if (yearLineView != null) { yearLineView.setVisibility(View.VISIBLE); }
							if (yearTextView != null)
							{
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeadingView != null) { yearHeadingView.setVisibility(View.GONE); }
							if (yearLineView != null) { yearLineView.setVisibility(View.GONE); }
							if (yearTextView != null) { yearTextView.setVisibility(View.GONE); }
						}

						// Set the shoutcast status
						View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (shoutcastHeadingView != null) { shoutcastHeadingView.setVisibility(View.VISIBLE); }
							if (shoutcastLineView != null) { shoutcastLineView.setVisibility(View.VISIBLE); }
							if (shoutcastTextView != null)
							{
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeadingView != null) { shoutcastHeadingView.setVisibility(View.GONE); }
							if (shoutcastLineView != null) { shoutcastLineView.setVisibility(View.GONE); }
							if (shoutcastTextView != null) { shoutcastTextView.setVisibility(View.GONE); }
						}
						
						// Set the description
						View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (descriptionHeadingView != null) { descriptionHeadingView.setVisibility(View.VISIBLE); }
							if (descriptionLineView != null) { descriptionLineView.setVisibility(View.VISIBLE); }
							if (descriptionTextView != null)
							{
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
								// The scroll is posted so it runs after the new text is laid out.
								// It restores the offset saved before rotation, or 0 for a freshly
								// shown dialog.
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									scrollView.post(new Runnable()
                                    {
                                        @Override
										public void run()
                                        { scrollView.scrollTo(0, trackInfoScrollY); }
                                    });
								}
							}
						}
						else
						{
							if (descriptionHeadingView != null) { descriptionHeadingView.setVisibility(View.GONE); }
							if (descriptionLineView != null) { descriptionLineView.setVisibility(View.GONE); }
							if (descriptionTextView != null) { descriptionTextView.setVisibility(View.GONE); }
						}

					return;
			}
			case 3: // Getting track info
			{
				// Picks the fetch by item kind. A live stream uses StreamInfoTask unless its uri
				// equals lastBadTrackInfoHtml, in which case empty stats are shown at once. An
				// asset uses AssetInfoTask on an opened asset descriptor, and anything else uses
				// RemoteInfoTask on the uri. Each task gets a closure bound to this activity and
				// item, and is kept in pendingTrackTask so it can be cancelled.
				AudioItem item = pendingTrackItem;
				if (item != null)
				{
					if (item.type.isLive()) // Online stream data
					{
						if (isNewTrackInfoHtml(item.uri))
						{
							pendingTrackItem = item;
							Radio250269Closure15 streamCallback = new Radio250269Closure15(this, item);
							StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
							pendingTrackTask = streamTask;
							streamTask.execute(new String[] {item.uri});
							return;
						}

						// Show empty info - no data available
						showTrackInfo(item, ListenerStats.empty());
						return;
					}

					// Asset or remote file
					pendingTrackItem = item;
					Radio250269Closure16 infoCallback = new Radio250269Closure16(this, item);
					if (item.isAsset()) // Asset
					{
						AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
						pendingTrackTask = assetTask;
						try
						{
							String assetName = item.uri;
							String folder = playlist.folder;
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
							// or empty folder uses the uri alone.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
							return;
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the pending state is cleared and a
							// closure is posted to the UI thread in place of showing info.
							e.printStackTrace();
							pendingTrackTask = null;
							pendingTrackItem = null;
							if (uiHandler != null)
							{
								uiHandler.post(new Radio250269Closure17(this, item));
							}
							return;
						}
					}

					// Remote file
					RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
					pendingTrackTask = remoteTask;
					remoteTask.execute(new String[] {item.uri});
					return;
				}

				// Reached when no pending item exists: a closure is posted to the UI thread and
				// the missing item is logged.
				if (uiHandler != null)
				{
					uiHandler.post(new Radio250269Closure18(this));
				}
				Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				break;
			}
		}
	}

    @Override
	public void onBackPressed()
    {
		super.onBackPressed();
	}

    @Override
	protected void onDestroy()
    {
        // Cancels any info fetch so it does not keep running after the activity is gone, then
        // drops the item and service references.
        if (pendingTrackTask != null)
        {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
	    pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	// Creates the options menu
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// shareVisible promotes the share item to an always-shown icon; otherwise the item is
		// removed. The refresh item is kept only when needRefreshAction is set. Its reference is
		// stored so the spinner calls can swap its action view, and a spinner requested earlier is
		// started now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
		}
		else
		{
			menu.removeItem(R.id.share);
		}

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressRunning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	// Handles item selections
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handled decides whether the base class also sees the item. Shuffle choices set the mode
		// and still pass to super, repeat choices pass to super only when there is no playlist,
		// and unknown ids always pass.
		boolean handled = true;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId())
		{
            case R.id.refresh: // Refresh the playlist
            {
                // The scroll state is saved before expanding, because the reloaded playlist is
                // drawn by refreshList, which restores from the saved index.
                savePlaybackState(); // Save before expanding (uses layoutManager)
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio250269");
                Analytics.logEvent("Radio", "Refresh", null);
                break;
            }
            case R.id.goto_current_track: // Goto current track
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
			}
			case R.id.share: // Share
			{
                String text = "";
                // Share text: with an active service track it is listening_to with the now-playing
                // text (unless that is the no_track string), plus the item's uri when shareable.
                // Otherwise it comes from the playlist's current item through buildListeningText.
                // If it is still empty, the station name is used.
                if (audioService != null && audioService.hasTrack())
                {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, track);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) // Selected item previously played
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildListeningText(audioItem);
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, StationNames.getName(this, genreId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				break;
			}
            case R.id.shuffle_mode_off:
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
                handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
                handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					// Stop is sent through startService with the service's own stop action rather
					// than by calling the service directly.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}
		if (handled)
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", notificationText);
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
	protected void onStart()
	{
		// Reads the player type and binds the audio service once; serviceBinding guards against a
		// second bind before the callback arrives. It registers three local receivers only when
		// they are not already registered, then redraws the controls. onStop undoes all of this.
		super.onStart();

        // Gets the player mode
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE
            // extra travel in the binding intent.
            Intent startIntent = new Intent("com.syrania.operamusicradio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
		
		// Set up a receiver for updates from the audio service
		if (audioServiceReceiver == null)
		{
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this app
            // process arrive.
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
		}

        // Set up a receiver for updates from the set ringtone service
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Set up a receiver for updates from the playlist manager
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.Radio250269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio250269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio250269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syrania.operamusicradio.Radio250269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syrania.operamusicradio.Radio250269.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

		// Update views
		syncPlaybackUi();
	}

    // Lifecycle: Application fully hidden
    @Override
	protected void onStop()
	{
		// Saves an expandable playlist unless the manager is already saving or expanding. It then
		// cancels the cache sync, unbinds, unregisters receivers, drops view references and stops
		// the spinner, so the next onStart sets everything up again.
		super.onStop();

        if (playlistExpandable && !Radio250269_PlaylistManager.isSavingOrExpanding(this))
        {
            // Save the playlist
            savePlaylist();
        }

        // Stop the cache sync task
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from audio service
        if (serviceBound)
        {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unbind receivers
		if (audioServiceReceiver != null)
		{
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		// Clear the views
		trackTitleView = null;
		// Clearing trackTitleView makes the next syncPlaybackUi rewrite the title; resetSeekBar
		// looks the seek bar up again.
		seekBar = null;

		// Stop the refresh progress
        stopRefreshAnimation();
	}

	//endregion

	//region Content view
	
	@Override
	protected void setContentView()
	{
		// Layout installed for the base class. onCreate expects it to hold the music_controls
		// stub, the recycler and the contentAdLayout, and uses the recycler without a null check.
		setContentView(R.layout.audio_main);
	}

    @Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
    protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false; }

	//endregion

	//region Analytics

	@Override
	protected String getActivityTitleForAnalytics()
	{
        return getString(R.string.Radio250269_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    // Gets the analytics event name
    private static String getEventName()
    {
        // Example: returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    //endregion

	//region Activity results

	// Returning from an activity
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Request 50 comes back from the system write-settings screen. The outcome is read from
        // canWriteSettings, not from resultCode. When writing is allowed and a request is pending,
        // it moves on to the storage permission step; when it is not, the pending values are
        // cleared.
        if (requestCode == 50) // Write settings permission
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRequestCode != -1)
                {
                    setRingtoneWithPermission(pendingRequestType, pendingRequestCode);
                }
            }
            else // Permission denied
            {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        }

		super.onActivityResult(requestCode, resultCode, data);
	}

	//endregion

	//region UI
	
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch color, which leaves the control background unchanged; text colors are
		// applied either way.
		if (color != -1)
		{
			toolbarColor = color;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

    @Override
	protected boolean isParentReachable()
	{
		// Reachability is decided by the shared checker for this activity.
		return sharedHelper.isReachable(this, "material");
	}

    @Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from the activity_000_classes array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Called when a delayed ad loads
	@Override
	public void onDelayedAdLoad()
	{
        super.onDelayedAdLoad();
        // Retries the content ad once a delayed ad becomes available.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    // Handles click events on control buttons
    @Override
    public void onClick(View view)
    {
        // Play hands the playlist to the service and starts it at the playlist's current index, or
        // 0 with no playlist. Pause and stop send the matching actions. Previous and next step the
        // service when it holds this playlist; otherwise they move only the local index and
        // redraw, so the selection changes without sound.
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Example: a current index of 4 sends TRACK_INDEX 4; PLAYER_TYPE carries the
                    // same value assigned to playerType just above.
                    startIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio250269");
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // isPlayingThisPlaylist checks audioService for null, so the else branch can use
                // the service directly.
                if (!isPlayingThisPlaylist())
                {
                    // Go to previous track index
                    if (playlist != null)
                    {
                        playlist.previous();

                        // Update the recycler view
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null)
                        {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                else
                {
                    // Go to next track index
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // Update the recycler view
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null)
                        {
                            listAdapter.notifyDataSetChanged();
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
                // With no playlist, the mode returned by getPlaylistMode decides which way to
                // toggle.
                if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step
                // is announced with a toast; no playlist counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF: // off to single
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: // single to playlist
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: // playlist to off
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0) { return; }

        playTrack(position);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio250269");
    }

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the list position as its item id and a group id per action (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected reads back. An
        // invalid position adds nothing.
        if (playlist != null && playlist.isValidIndex(position))
        {
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				// Track info
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone
			if (ringtoneAllowed && isCellularUnavailable())
			{
                // The ringtone entry also needs isCellularUnavailable() to return true, the same
                // condition setRingtoneFromItem checks again.
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

            // Notification
            if (notificationSoundAllowed)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            // Alarm
            if (alarmSoundAllowed)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            // Share
            if (shareAllowed)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
	
	// Handles context items
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the list position and the group id is the action. Ringtone, notification
		// and alarm go straight to setRingtoneWithPermission when settings are writable, and
		// otherwise ask for write-settings access first. Groups 11 to 19 cover download, playback
		// and cache actions. An id of -1 or an unknown group goes to the base class.
		int position = item.getItemId();
		if (position != -1)
		{
            int menuGroupId = item.getGroupId();
            switch (menuGroupId)
            {
                case 1: // Ringtone
                {
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(1, position);
                        }
                        else // Await settings permission
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: // Notification sound
                {
                    if (notificationSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(2, position);
                        }
                        else // Await settings permission
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: // Alarm sound
                {
                    if (alarmSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(3, position);
                        }
                        else // Await settings permission
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: // Share
                {
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String text = buildListeningText(audioItem);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, StationNames.getName(this, genreId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: // Track info
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLive();
                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog reads it to choose and start the info task.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: // Download and play
                {
                    if (playlist != null)
                    {
                        AudioItem stationItem = playlist.getItem(position);
                        // Only downloadable items that are not live qualify.
                        if (stationItem != null && stationItem.isDownloadable() && !stationItem.type.isLive())
                        {
                            // The play request is wrapped in a PendingIntent and given to the
                            // cache service as the autoplay intent. It carries the track index,
                            // player type, playlist id, manager prefix, optional title, and a
                            // nested PendingIntent that loads "Radio250269_playlist.json". Each
                            // PendingIntent gets a new IdGenerator request code, so it is not
                            // matched to an earlier one with an equal intent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = stationItem.title;
                            Intent playIntent = new Intent("com.syrania.operamusicradio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio250269_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio250269_PlaylistManager.createLoadIntent(this, "Radio250269_playlist.json");
                            playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null)
                            {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent carrying the same uri, the autoplay flag and the pending
                                // intent starts the service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(stationItem.uri, false, true, playPendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", stationItem.uri);
                                    downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }

                                // Analytics
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio250269");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: // Download
                {
                    if (playlist != null)
                    {
                        AudioItem stationItem = playlist.getItem(position);
                        if (stationItem != null && stationItem.isDownloadable() && !stationItem.type.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(stationItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", stationItem.uri);
                                downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: // Cancel download
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem stationItem = playlist.getItem(position);
                        if (stationItem != null)
                        {
                            // Cancel the download
                            audioCacheService.cancelDownload(stationItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: // Play
                {
                    playTrack(position);

                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio250269");
                    break;
                }
                case 16: // Pause
                {
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track; on any other row they do nothing.
                    if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))
                    {
                        // Pause the current track
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: // Stop
                {
                    if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case 18: // Reset progress
                {
                    // Reset clears the stored progress for the row's uri. On the current track of
                    // this playlist it also resets the player. On other rows only the cache entry
                    // changes, and only if the cache service is bound. The list is redrawn
                    // whenever something was reset.
                    boolean requestRefresh = false;
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            requestRefresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            requestRefresh = true;
                        }

                        if (requestRefresh)
                        {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null)
                            {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: // Delete
                {
                    if (playlist != null)
                    {
                        AudioItem stationItem = playlist.getItem(position);
                        if (stationItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(stationItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", stationItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
	}

    //endregion

    //region Refresh

    // Expands the playlist and reloads it
    private void expandPlaylist()
    {
        // Start the playlist manager using the expand action
        Intent managerIntent = new Intent("com.syrania.operamusicradio.Radio250269.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio250269_PlaylistManager.class);
        // A freshly built playlist with this screen's folder, modes and id goes into the manager's
        // static slot before the EXPAND intent starts. The intent carries the four resource array
        // ids, the save filename and SAVE_AFTER_EXPANDING true. The result arrives in
        // PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, and both stop the spinner started
        // here.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio250269/radio_playlist_889780_740234_250269";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = getClass().getName();
        Radio250269_PlaylistManager.setLoadedPlaylist(builder.build());
        managerIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250269_track_files);
        managerIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250269_track_titles);
        managerIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250269_track_descriptions);
        managerIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250269_track_types);
        managerIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio250269_playlist.json");
        managerIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);

        // Show the refresh animation
        startRefreshAnimation();
    }

    // Updates the recycler view
    private void refreshList()
    {
        // Creates the adapter on first use and otherwise swaps in the current playlist. It then
        // scrolls to the "listIndex" stored by savePlaybackState, 0 when none is stored, and
        // finally handles pending autoplay.
        if (recyclerView == null) { return; }

        // Update the list adapter
        if (recyclerView.getAdapter() == null) // Create an adapter
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250269));
        }
        else // Update the playlist
        {
            PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (listAdapter != null)
            {
                listAdapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto play audio
        if (playlist != null && audioService != null)
        {
            // Autoplay starts only when the service is stopped, or paused on a different playlist;
            // a service busy with this playlist is left alone. The request is consumed either way.
            // Example: the service is paused on this same playlist and autoPlayTrack is 2, so
            // nothing plays and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Loads the playlist or expands the playlist if the save file is missing
    private void loadPlaylist(long maxAgeMillis)
    {
        // Start the playlist manager using the load action
        Intent managerIntent = new Intent("com.syrania.operamusicradio.Radio250269.PlaylistManager.action.LOAD", null, this, Radio250269_PlaylistManager.class);
        // Asks the manager to read "Radio250269_playlist.json" within the given max age. The
        // outcome arrives as PLAYLIST_LOADED, which adopts the playlist, or PLAYLIST_NOT_LOADED,
        // which starts expandPlaylist.
        managerIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio250269_playlist.json");
        managerIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    // Saves the playlist
    private void savePlaylist()
    {
        // Puts the current playlist in the manager's static slot before starting SAVE, on the same
        // filename that loadPlaylist reads.
        Intent managerIntent = new Intent("com.syrania.operamusicradio.Radio250269.PlaylistManager.action.SAVE", null, this, Radio250269_PlaylistManager.class);
        managerIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio250269_playlist.json");
        Radio250269_PlaylistManager.setLoadedPlaylist(playlist);
        startService(managerIntent);
    }

    // Gets the preferences that have shuffle/repeat modes
    private SharedPreferences getAudioPreferences()
    {
        // Separate preference file holding PLAYLIST_MODE and REPEAT_MODE, written by
        // setPlaylistMode and setRepeatMode.
        return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    // Gets the playlist mode
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Returns SEQUENTIAL. Every built, loaded and expanded playlist takes this as its shuffle
        // mode.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // Saves the playback state
    private void savePlaybackState()
    {
        // Stores the first fully visible row, the playlist state name and the current index in
        // this activity's preferences.
        if (layoutManager != null)
        {
            // Save list position and audio service state
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible; that
            // is stored as 0.
            if (listIndex == -1) { listIndex = 0; }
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
                    // commit writes synchronously, so the values are on disk before onPause or the
                    // refresh continues.
                    editor.commit();
                }
            }
        }
    }

    // Passes a newly loaded playlist to the audio service, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a newly loaded playlist to the service while keeping its place. If the service
        // playlist differs from ours and does not match the new one, the method returns and the
        // service keeps its own list. Otherwise the current track index is carried over, the
        // service's playback state is copied, and the new playlist is installed. With no service
        // playlist, the new one is installed directly.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3, but its current item differs from item
                    // 3. The item is then looked up in the new list, first with indexOf and then
                    // with indexOfUri. If it is found at 5, the new playlist's current index
                    // becomes 5; -1 leaves the index unchanged.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state so rows draw the right
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    //endregion

    //region Others

    // Gets a value indicating whether a playlist is playing
    private boolean isPlayingThisPlaylist()
    {
        // True when the service's playlist matches ours, whether or not sound is playing. Most
        // service commands and broadcasts in this class are gated on it.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    // Sets the shuffle mode and displays a brief notification
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Sets shuffle on both the local and the service playlist, saves it under PLAYLIST_MODE,
        // and shows the message if one is given. Menu choices pass null to stay silent.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        // Save the preference
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show the message
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    // Sets the repeat mode and displays a brief notification
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Set the mode
        if (audioService != null)
        {
            // The service receives the mode through its setter and the local playlist is changed
            // directly; the mode is saved under REPEAT_MODE.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show the message
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    // Shows a toast message
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is created once with empty text and then reused; setText followed by show
            // replaces the message on screen.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
	}

    // Starts playing a specific track.
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // Moves the local index and reads the row's item from the adapter. Only when both item
            // and service exist does it hand over the playlist and start PLAY at that index.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = listAdapter != null ? listAdapter.getItem(position) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Nulling the label makes the next syncPlaybackUi write the new now-playing text.
            trackTitleView = null;

            // If not yet bound, binding with the same intent defers the UI sync to
            // onServiceConnected.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Already bound to the service
            syncPlaybackUi();
        }
    }

    // Applies the toolbar colors
    private void applyToolbarColors(int textColor)
    {
        // Get the text colors
        if (textColor == -1)
        {
            // Get the theme toolbar text color
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // The text color comes from the toolbar theme when textColor is -1 and the theme
            // attribute resolves to a non-zero id; a 0 id leaves the previous color.
            if (toolbarThemeId != 0)
            {
                int toolbarTheme = ThemeUtils.getTheme(this, toolbarThemeId);
                lastAppliedColor = ThemeUtils.getTextColor(toolbarTheme);
            }
        }
        else // Manual color set
        {
            lastAppliedColor = textColor;
        }

        // Get the blended color
        lastToolbarColor = lastAppliedColor;
        // The accent derived from the theme is kept in lastToolbarColor. Play, pause, stop and the
        // two labels are then tinted with lastAppliedColor.
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            int toolbarTheme = ThemeUtils.getTheme(this, toolbarThemeId);
            lastToolbarColor = ThemeUtils.getAccentColor(toolbarTheme, lastAppliedColor);
        }

		// Tint playback controls
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
		{
            playImage.setColorFilter(lastAppliedColor, PorterDuff.Mode.SRC_IN);
		}
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(lastAppliedColor, PorterDuff.Mode.SRC_IN);
        }
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(lastAppliedColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(lastAppliedColor);
		}
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null)
        {
            stopImage.setColorFilter(lastAppliedColor, PorterDuff.Mode.SRC_IN);
        }
	}

    // Shows a confirmation dialog
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both OK and cancel, so callers switch on the button constant; a back
        // press goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Gets the name of a ringtone type
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId;
        // RingtoneManager.TYPE_ALARM is 4, so it is tested first. TYPE_RINGTONE and
        // TYPE_NOTIFICATION map to their strings, and any other value throws
        // IllegalArgumentException.
        if (ringtoneType != 4)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resourceId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resourceId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else
        {
            resourceId = R.string.alarm_sound;
        }
        return getString(resourceId);
    }

    // Sets the ringtone, notification sound, or alarm sound
    private void setRingtoneFromItem(int position, int ringtoneType)
    {
        // Requires mounted external storage, a playlist and a valid item. Live streams are
        // refused, and a ringtone is refused when isCellularUnavailable() returns false. Otherwise
        // SetRingtoneService receives the item, folder and type. Every refusal shows a long toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellularUnavailable() && ringtoneType == 1)
                    {
                        // Applies only to TYPE_RINGTONE (1); notification and alarm sounds skip
                        // this check.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else // OK to set ringtone
                    {
                        // The folder travels with the item so the service can find asset-backed
                        // files.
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
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else // No external storage
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // Shows the current time text label
    private void setCurrentTimeText(String text)
    {
        // The label is looked up on first use; if it is missing, nothing is written.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    // Sets the formatted track title
    private void setTrackTitle(String text)
    {
        // The text is stored even when the view is missing, so it is still saved and restored as
        // StatusText.
        notificationText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    // Updates the play, pause button visibilities
    private void updatePlayPauseButtons(boolean playingThisPlaylist)
    {
        // The pause button shows only when the caller says playing and this playlist is in the
        // service; otherwise the play button shows. Example: an argument of true while the service
        // plays another playlist gives showPlay true.
        boolean showPlay = !playingThisPlaylist || !isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPlay)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPlay)
            {
                pauseButton.setVisibility(View.GONE);
            }
            else
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    // Zeroes the seek bar and the current time
    private void resetSeekBar()
    {
        // Zeroes both the seek bar and the time label; the seek bar is looked up again if onStop
        // cleared it.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Starts blinking the current time label
    private void startBlinking()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    // Stops blinking and shows the current time label
    private void stopBlinking()
    {
        // Stopping also forces the label visible, since the last tick may have hidden it; without
        // a label nothing is done.
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Starts the refresh progress, or defers it until the menu item exists
    private void startRefreshAnimation()
    {
        // With the refresh item present, its action view becomes the refresh_progress layout.
        // Without it, the request is recorded in refreshProgressRunning for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressRunning = false;
        }
        else
        {
            refreshProgressRunning = true;
        }
    }

    // Stops the refresh progress
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // A null action view restores the plain refresh icon.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshProgressRunning = false;
    }

    // Synchronizes the play time, play/pause buttons, track title
    private void syncPlaybackUi()
    {
        // Acts only when the service holds this playlist. With a track loaded, it writes the title
        // if the label was reset, shows the position and starts the ticker when playing; without
        // one it shows 0:00. The buttons follow isPlaying.
        if (audioService != null && isPlayingThisPlaylist())
        {
            boolean isActive = audioService.hasTrack();
            if (isActive)
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                setCurrentTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Starts the one-second ticker, which keeps reposting itself while the service
                    // is playing.
                    currentTimeView.postDelayed(progressTicker, 1000L);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Tells whether the device has a telephony radio
    private boolean isCellularUnavailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when no TelephonyManager is available or its phone type is anything but
        // PHONE_TYPE_NONE; it is false only for a device reporting PHONE_TYPE_NONE.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    //endregion

    //region Settings

    // Tells whether the app is able to write to device settings
    private boolean canWriteSettings()
    {
        // Before API 23, writing settings has no runtime grant, so the answer is true; from 23 on,
        // the user's WRITE_SETTINGS choice decides.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    // Requests access to write settings
    private void requestWriteSettingsPermission(int ringtoneType, int position)
    {
        // Remembers type and position, then asks. OK opens the system write-settings screen for
        // this package with request code 50, which onActivityResult checks. Cancel, back or any
        // other button clears the pending values.
        pendingRequestType = ringtoneType;
        pendingRequestCode = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE: // No
                        {
                            pendingRequestType = -1;
                            pendingRequestCode = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: // Yes
                        {
                            // The package uri limits the settings screen to this app's own entry.
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:com.syrania.operamusicradio"));
                            startActivityForResult(permissionIntent, 50);
                            break;
                        }
                        default:
                        {
                            pendingRequestType = -1;
                            pendingRequestCode = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingRequestCode = -1;
                }
            });
    }

    //endregion

    //region Permissions

    // Asks the user for permission to write to files (Android 6 or later)
    private void setRingtoneWithPermission(int ringtoneType, int position)
    {
        // Records the pending values first, because onRequestPermissionsResult reads the position
        // from pendingRequestCode. Without WRITE_EXTERNAL_STORAGE it requests the grant directly,
        // or first shows a rationale dialog when the system says one should be shown. The ringtone
        // kind, 1 to 3, serves as the request code.
        pendingRequestType = ringtoneType;
        pendingRequestCode = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog is shown only after an earlier denial; otherwise the system
            // prompt appears at once.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
            else
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE: // No
                            {
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: // Yes
                            {
                                ActivityCompat.requestPermissions(Radio250269.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            }
                            default:
                            {
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                                break;
                            }
                        }
                    }
                },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                            }
                        });
            }
            return;
        }

        // With the grant already held, kinds 1, 2 and 3 map to the ringtone, notification and
        // alarm types; pending values are cleared afterwards.
        switch (ringtoneType)
        {
            case 1: // Ringtone
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // Notification sound
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // Alarm sound
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    // Handles the response by Android to permission requests
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the ringtone kinds set in setRingtoneWithPermission, and a
        // grant applies that kind at pendingRequestCode. An empty grantResults array means the
        // request was cancelled. The pending values are cleared for every code.
        switch (requestCode)
        {
            case 1: // Ringtone
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: // Notification sound
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: // Alarm sound
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    //endregion

    //region Retain instance

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    //endregion

    //region Broadcast receivers

    // Broadcast listener that is notified when state changes
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
		{
			// Receives service broadcasts on the UI thread and updates the controls and list rows.
			String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so another playlist's
            // playback never changes these controls.
            if (!isPlayingThisPlaylist()) { return; }
			
			// State changed
			if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the state
				String stateStr = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
				intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
				// The STATE extra is a PlaybackState constant name, parsed with valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				
				// Update UI
				switch (state)
				{
					// Preparing shows the title, the pause button, a steady label and zero
					// progress.
					case Preparing: // Player preparing
					{
                        // Show the current song
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

						// Show play/pause buttons
						updatePlayPauseButtons(true);

					    // Show the time
						stopBlinking();

                        // Set the progress
					    if (seekBar != null)
						{
							seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

						break;
					}
					// Stopped zeroes the progress, shows play, and blanks the title unless it
					// already reads no_track.
					case Stopped: // Player stopped
					{
						// Zero out the seekbar and current time
						resetSeekBar();

					    // Show the play button and hide pause
                        updatePlayPauseButtons(false);

						// Show the time
						stopBlinking();

						// Clear the track title
                        if (notificationText != null && !notificationText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

						break;
					}
					// Playing resyncs time and title through syncPlaybackUi, which also restarts
					// the ticker.
					case Playing: // Player playing
					{
						// Sync the time and title
                        syncPlaybackUi();

						// Show play/pause buttons
                        updatePlayPauseButtons(true);

						// Show the current time label
						stopBlinking();

						break;
					}
					// Paused shows play and blinks the time label until the next state change
					// stops it.
					case Paused: // Player paused
					{
						// Hide the pause button and show play
                        updatePlayPauseButtons(false);

						// Blink the time to indicate the pause state
						startBlinking();

						break;
					}
					default:
						break;
				}
                // Rows are redrawn after any state change so their per-item state follows the
                // player.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
			}
			else if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Show the track
				String nowPlayingText = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, a title other than no_track is
                // blanked instead of replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (notificationText != null && !notificationText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
			else if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action))
			{
				// Set the seek position
                if (seekBar != null)
				{
					// The position extra defaults to 0 when missing, and the label shows it
					// formatted.
					int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.syrania.operamusicradio.broadcast.ERROR".equals(action))
			{
				// Show the error message
				String errorMessage = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
                // An error message replaces the title; a null message is ignored.
                if (errorMessage != null)
				{
                    setTrackTitle(errorMessage);
                }
			}
		}
	}

    // Receives results from the set ringtone service
	public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
				"com.syrania.operamusicradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

    // Broadcast listener for the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // When the playlist updates reload the list
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist,
            // NOT_LOADED starts expandPlaylist, and ERROR may stop the spinner.
            String action = intent.getAction();
            if ("com.syrania.operamusicradio.Radio250269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) // Loaded playlist from disk
            {
                // notifyChange is computed before the playlist is replaced, so it compares the
                // service's playlist with the old one, and it is true when the service has none.
                boolean notifyChange = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Update repeat/shuffle mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Show the playlist
                Playlist loadedPlaylist = Radio250269_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    // The loaded playlist is adopted with repeat OFF and the stored shuffle mode.
                    // It is then synced into the service, drawn, saved back, handed to the service
                    // again when notifyChange is set, and the controls are resynced, with blinking
                    // resumed if paused.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Set the service playlist the same
                    syncServicePlaylist(playlist);

                    // Draw the list view
                    refreshList();

                    // Save the playlist
                    savePlaylist();

                    // Notify the audio service
                    if (notifyChange)
                    {
                        // notifyChange implies audioService was non-null when it was computed.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Sync UI
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.syrania.operamusicradio.Radio250269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Attempt to expand the playlist
                expandPlaylist();
            }
            else if ("com.syrania.operamusicradio.Radio250269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) // Expanded the playlist
            {
                // Same comparison as for LOADED, taken before the playlist is replaced.
                boolean notifyChange = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Update repeat/shuffle mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Show the playlist
                Playlist loadedPlaylist = Radio250269_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    // As for LOADED, but no save follows here, since expandPlaylist sent
                    // SAVE_AFTER_EXPANDING.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Set the service playlist the same
                    syncServicePlaylist(playlist);

                    // Draw the list view
                    refreshList();

                    // Notify the audio service
                    if (notifyChange)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stop refresh progress
                stopRefreshAnimation();
            }
            else if ("com.syrania.operamusicradio.Radio250269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.syrania.operamusicradio.Radio250269.PlaylistManager.broadcast.ERROR".equals(action)) // An error occurred
            {
                String readyStatusText = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
                if (readyStatusText != null)
                {
                    // Only ERROR_EXPANDING stops the spinner; load and save errors are not shown
                    // to the user.
                    PlaylistStatus readyStatus = PlaylistStatus.valueOf(readyStatusText);
                    switch (readyStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    //endregion

    //region Sync playlist and cache

    // Keeps the cached item states in sync with the playlist and the player
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because every step reads playlist and services through it.
         */
        Radio250269 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            // Runs off the UI thread and reconciles each playlist item's cache record with files
            // on disk and with the player. It returns whether any record changed, and stops early
            // between items once cancelled.
            Playlist currentPlaylist = activity.playlist;
            boolean itemsChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // isOnWifi holds NetworkState.isStorageAvailable() and gates whether a cached file
                // counts as valid. allowExpensive holds NetworkState.isOnline() and gates starting
                // queued downloads.
                boolean isOnWifi = NetworkState.isStorageAvailable();
                boolean allowExpensive = NetworkState.isOnline();

                if (activity.audioService != null)
                {
                    boolean isTrackPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // currentItem is AudioItem.empty() when the service holds another playlist, so
                    // no row matches.
                    AudioItem currentItem = isTrackPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) { continue; }
                        String uri = playlistItem.uri;
                        // match is true only for the item the service is on while it holds this
                        // playlist.
                        boolean match = playlistItem.isSameAs(currentItem);
                        if (activity.audioCacheService.isReady(uri)) // Exists in local cache
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A marked record stays marked only when isOnWifi is true, its file
                            // name is non-empty, and that file exists in the cache path; otherwise
                            // the mark is removed.
                            if (cacheItem.marked)
                            {
                                boolean validMark = false;
                                if (isOnWifi &&
                                    (activity.audioCacheService != null &&
                                     (cacheItem.fileName != null &&
                                      cacheItem.fileName.length() > 0 &&
                                      new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()
                                     )
                                    )
                                   )
                                {
                                    validMark = true;
                                }
                                if (!validMark)
                                {
                                    activity.audioCacheService.setMarked(uri, false); // File doesn't exist on disk
                                    itemsChanged = true;
                                }
                            }
                            else // Unmarked
                            {
                                // An unmarked DOWNLOADED record is marked when its file checks out
                                // and is otherwise reset to NONE; either way the list needs
                                // redrawing.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean validFile = false;
                                    if (isOnWifi &&
                                        (activity.audioCacheService != null &&
                                         (cacheItem.fileName != null &&
                                          cacheItem.fileName.length() > 0 &&
                                          new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()
                                         )
                                        )
                                       )
                                    {
                                        validFile = true;
                                    }

                                    if (validFile)
                                    {
                                        activity.audioCacheService.setMarked(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                            }
                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued items start downloading only when allowExpensive is true and
                            // the item is downloadable and not live.
                            if (allowExpensive && itemState == CacheItem.CacheState.QUEUED)
                            {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLive())
                                {
                                    // Start the download
                                    activity.audioCacheService.download(playlistItem.uri);
                                }
                            }
                            else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING record for anything but the current item
                                // is set back to STOPPED.
                                if (!isTrackPlaying || !match)
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                        }
                        // The current item's record then follows the player: STREAMING or PLAYING
                        // while sound plays, PAUSED when paused. It is written even when the item
                        // is not cached, and it marks the result changed on every pass.
                        if (isTrackPlaying && match)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    itemsChanged = true;
                                }
                                else // Download playing
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    itemsChanged = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                itemsChanged = true;
                            }
                        }
                    }
                }
                else // Service not started
                {
                    // Without a service only the mark and file checks run, and no playback states
                    // are touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) { continue; }
                        String uri = playlistItem.uri;
                        if (activity.audioCacheService.isReady(uri)) // Exists in local cache
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.marked)
                            {
                                boolean validMark = false;
                                if (isOnWifi &&
                                    (activity.audioCacheService != null &&
                                     (cacheItem.fileName != null &&
                                      cacheItem.fileName.length() > 0 &&
                                      new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()
                                     )
                                    )
                                   )
                                {
                                    validMark = true;
                                }
                                if (!validMark)
                                {
                                    activity.audioCacheService.setMarked(uri, false); // File doesn't exist on disk
                                    itemsChanged = true;
                                }
                            }
                            else // Unmarked
                            {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean validFile = false;
                                    if (isOnWifi &&
                                        (activity.audioCacheService != null &&
                                         (cacheItem.fileName != null &&
                                          cacheItem.fileName.length() > 0 &&
                                          new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()
                                         )
                                        )
                                       )
                                    {
                                        validFile = true;
                                    }

                                    if (validFile)
                                    {
                                        activity.audioCacheService.setMarked(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed so onPostExecute can cast the Object result back.
            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Redraws only when not cancelled and something changed; onStop cancels the task.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    //endregion

    //region Track information

    static void showTrackInfo(Radio250269 radio, AudioItem item, ListenerStats stats)
    {
        // Static entry points that let other classes in the package act on a given activity's
        // private track info state; each reset returns the value it wrote.
        radio.showTrackInfo(item, stats);
    }

    static int resetTrackInfoScroll(Radio250269 radio)
    {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio250269 radio)
    {
        radio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearPendingTask(Radio250269 radio)
    {
        radio.pendingTrackTask = null;
        return null;
    }

    // Gets the message text that is shared for a track
    private String buildListeningText(AudioItem audioItem)
    {
        // Example: title "Aria", artist "A", year "1901" and no album give "Aria (A, 1901)", and a
        // shareable item appends a space and its uri. With no title, the uri alone is used, or
        // empty text. The result always passes through the listening_to format string, even when
        // empty.
        String text = "";
        if (audioItem != null)
        {
            String trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0)
            {
                text = trackName;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) // No artist
                    {
                        text += album;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }

                // Append the uri for items that show it
                if (audioItem.isShareable())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else // No track name
            {
                text = audioItem.uri;
                if (text == null || text.length() <= 0)
                {
                    text = "";
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
	}

    // Shows the track information dialog
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats metrics)
    {
        // Clears the pending fetch state at once, then does the dialog work on the UI thread.
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is discarded before dialog 2 opens, so the next info
                    // request builds a fresh one. The fields, scroll offset and flag are set
                    // before showDialog(2), because onPrepareDialog reads them. The analytics
                    // label depends on isNewTrackInfoHtml for the item's uri.
                    removeDialog(3);
                    setTrackInfo(audioItem, metrics);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Radio", "Show Track Info", isNewTrackInfoHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    // Fills the track information fields from an item and its listener stats
    private void setTrackInfo(AudioItem audioItem, ListenerStats metrics)
    {
        String shoutcastText;
        // Stats count only when non-null and not the object returned by ListenerStats.empty(). The
        // shoutcast text then lists online status, current and unique listeners, peak, max and
        // bitrate, one per line; otherwise it is empty.
        if (metrics != null && metrics != ListenerStats.empty())
        {
            String newline = System.getProperty("line.separator");
            // Example: title "Radio X" with song "Song Y" gives "Radio X", a blank line, then
            // "Song Y"; an empty song title leaves the item title alone.
            trackInfoTitle = metrics.getSongTitle().length() > 0
                    ? audioItem.title + newline + newline + metrics.getSongTitle()
                    : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metrics.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metrics.currentListeners), Integer.valueOf(metrics.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metrics.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metrics.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metrics.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared, which hides those sections in the dialog; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // Checks if a given 7.html is new and should be processed
    private boolean isNewTrackInfoHtml(String html)
    {
        // True when the value is non-null and differs from lastBadTrackInfoHtml; a null input
        // gives false.
        boolean valid = false;
        if (html != null && !html.equals(lastBadTrackInfoHtml))
        {
            valid = true;
        }
        return valid;
    }

    //endregion
}
