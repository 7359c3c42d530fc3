/*
 * Drives a radio playlist screen: a RecyclerView of tracks, a footer with play, pause and stop
 * buttons, a now-playing title and an elapsed-time label, all kept in step with a bound
 * AudioService. The playlist comes either straight from resource arrays or from
 * Radio249839_PlaylistManager, which loads, expands and saves a JSON file in the background and
 * answers through local broadcasts that receivers registered in onStart handle until onStop.
 * Autoplay requests from the launching intent are held in autoPlayTrack and autoPlayPending and
 * consumed by whichever runs first with both a playlist and a service: onServiceConnected or
 * refreshTrackList. Track details go through two managed dialogs: id 3 shows progress while a
 * background task fetches data, then showTrackInfo swaps it for id 2. Setting a track as a system
 * sound can pass through a write-settings screen and a storage permission prompt, with
 * pendingRequestType and pendingRequestArg carrying the request across them.
 */
package com.syrania.operamusicradio;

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
 * One instance is the click listener for the footer buttons and the row-click and row-context-menu
 * listener for its PlaylistAdapter, so all user input funnels into onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio249839
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not chosen yet; onCreate then takes StationNames.getDefaultId, and the share paths
     * use it to name the station when no track text is available.
     */
    int appIconRes = -1;
    /**
     * pendingRequestType holds the sound kind (1 ringtone, 2 notification, 3 alarm) and
     * pendingRequestArg the track index while a permission prompt or the settings screen is open;
     * -1 in either means nothing is pending, and every outcome path resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestArg = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private int toolbarColor;
    /**
     * ARGB value (mostly opaque white) used until applyToolbarColors resolves the theme or swatch
     * color.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarSwatchColor = 0xDFFFFFFF;
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect;
     * serviceBindRequested stops onStart and playTrack from binding a second time while a bind is
     * still waiting for its callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * Flipped on each blink tick so the time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on that
     * thread; the dialog calls in showTrackInfo rely on this.
     */
    private final Handler mainHandler = new Handler();
    private Radio249839.CacheSyncTask cacheSyncTask;
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none, and it
     * is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder only carries a reference to the service; the null checks below cover the
            // case where get() yields nothing.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Updates title, time and buttons first, so the footer reflects whatever the service
            // is already doing before any new track is started.
            syncPlayerUi();
            // When the service is paused on this screen's playlist the time label starts blinking,
            // the same cue the Paused broadcast gives.
            if (audioService != null && isPlayingPlaylist()) {

                if (audioService.getPlaybackState() == AudioService.PlaybackState
                    .Paused) {
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                }
            }

            // Three cases: the service has no playlist, so it receives this one; the service
            // already holds a matching playlist, so this screen adopts the service's instance so
            // both share one object and its current index; or it holds some other playlist, which
            // is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null ||
                    servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Marks the service with player type 3, the same value this activity passes in
                    // its PLAYER_TYPE extras.
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the service's instance too, so highlighted rows
                    // follow the index the service advances.
                    PlaylistAdapter playlistAdapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the intent wins over the generic "play the first track"
                // request; both flags are cleared so refreshTrackList will not start playback
                // again.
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

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // setCurrentCache runs before mergeAndDelete, so the merge happens with the current
            // cache file already chosen.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio249839_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // cacheSession is dropped together with the binding.
            cacheSession = null;
        }
    };
    private boolean cacheBound;
    /**
     * Set in onCreate for a fresh launch that did not come from the notification; asks for track 0
     * to start once a playlist and the service are both ready.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track resources need expansion through the playlist manager; decides whether
     * onStop saves the file and onRestart reloads it. Kept across recreation as
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private CacheBindingTask cacheSession;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set back to null when that item
     * is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means a refresh spinner was requested before the menu existed; onCreateOptionsMenu applies
     * it and clears the flag.
     */
    private boolean refreshProgressShown;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Each tick applies the current blinkVisible value to the time label and then flips it, so
     * successive ticks hide and show it; started on Paused and stopped on Playing, Preparing and
     * Stopped.
     */
    private BlinkTimer blinkRunnable =
        new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible)
                    visibility = View.VISIBLE;
                else
                    visibility = View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the elapsed time once and reposts itself every 1000 ms for as long as the service
     * reports playing, so the loop ends by itself on pause or stop. A position of -1 means the
     * service has none, and the label shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText
                            (TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress
                            (position);
                        setCurrentTimeText
                            ("0:00");
                    }
                    // The repost goes through whichever view exists, the seek bar when present and
                    // otherwise the time label.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable,
                            1000L);
                    }
                }
                else {
                    int position =
                        audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText
                            (TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText
                            ("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed
                            (progressRunnable,
                            1000L);
                    }
                }
            }
        }
    };
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * Builds the share text for one item. Example: title "Aida", album "Live", no artist, year
     * "1990" gives "Aida (Live, 1990)"; album with artist gives "Aida (Live, Verdi)". When the
     * item is shareable its uri is appended after a space. A null item yields the template filled
     * with an empty string.
     */
    private String getListeningText(AudioItem paramAudioItem)
    {
        String listeningText = "";
        if (paramAudioItem == null) {
            return getString(R.string.listening_to, listeningText);
        }
        String trackName = paramAudioItem.title;
        // No title: the uri stands in as the whole text, and this path returns before the
        // shareable uri would be appended.
        if ((trackName == null) || (trackName.length() <= 0))
        {
            trackName = paramAudioItem.uri;
            if ((trackName != null) && (trackName.length() > 0)) {
                listeningText = paramAudioItem.uri;
            }
            return getString(R.string.listening_to, listeningText);
        }

        trackName = paramAudioItem.title;
        String trackAlbum = paramAudioItem.album;
        String trackArtist = paramAudioItem.artist;
        String trackYear = paramAudioItem.year;
        // i, j and k flag whether album, artist and year are non-empty; they decide which parts go
        // inside the parentheses and where commas are needed.
        int i = 0;
        if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
            i = 1;
        }
        int j = 0;
        if ((trackArtist != null) && (trackArtist.length() > 0)) {
            j = 1;
        }
        int k = 0;
        if ((trackYear != null) && (trackYear.length() > 0)) {
            k = 1;
        }
        if ((i != 0) || (j != 0) || (k != 0))
        {
            listeningText = trackName + " (";
            if (i != 0)
            {
                listeningText = listeningText + trackAlbum;
                if (j != 0) {
                    listeningText = listeningText + ", " + trackArtist;
                }
                if (k != 0) {
                    listeningText = listeningText + ", " + trackYear;
                }
            }
            else if (j != 0)
            {
                listeningText = listeningText + trackArtist;
                if (k != 0) {
                    listeningText = listeningText + ", " + trackYear;
                }
            }
            else if (k != 0)
            {
                listeningText = listeningText + trackYear;
            }
            listeningText = listeningText + ")";
        }
        else
        {
            listeningText = trackName;
        }
        // Adds the link after the description, e.g. "Aida (Live, 1990) " followed by the uri.
        if (paramAudioItem.isShareable()) {
            if (listeningText.length() > 0) {
                listeningText = listeningText + " ";
            }
            listeningText = listeningText + paramAudioItem.uri;
        }
        return getString(R.string.listening_to, listeningText);
    }
    /**
     * Second step of the sound-setting flow. typeId (1 ringtone, 2 notification, 3 alarm) doubles
     * as the permission request code, so onRequestPermissionsResult can tell which sound kind was
     * granted. A result other than 0 (PERMISSION_GRANTED) from checkSelfPermission starts a
     * prompt; otherwise the sound is set at once and the pending pair is cleared.
     */
    private void requestPermissionThenSetRingtone(int typeId, int track)
    {
        pendingRequestType = typeId;
        pendingRequestArg = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android advises a rationale, the request is only made after the user presses OK
            // in the explanation dialog; negative, any other button or cancel drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonIndex)
                    {
                        switch (buttonIndex) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestType as request code, which equals
                                // typeId because it was saved just above.
                                ActivityCompat.requestPermissions(Radio249839.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestArg = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, typeId);
            return;
        }
        // Any typeId other than 1, 2 or 3 sets nothing, but the pending pair is still cleared.
        switch (typeId) {
            case 1:
                setRingtoneFromTrack(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(track, RingtoneManager.TYPE_ALARM);
        }
        pendingRequestType = -1;
        pendingRequestArg = -1;
    }
    /**
     * Asks the playlist manager service to load the saved JSON file, passing paramLong as the
     * maximum age in milliseconds, e.g. 86400000 for 24 hours. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylistIfStale(long paramLong)
    {
        Intent localIntent = new Intent("com.syrania.operamusicradio.Radio249839.PlaylistManager.action.LOAD", null, this, Radio249839_PlaylistManager.class);
        localIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249839_playlist.json");
        localIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
        startService(localIntent);
    }

    /**
     * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState, restored
     * in onCreate and applied in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Final step of the track info flow. The task and pending item are cleared at once so a state
     * save no longer records a fetch in progress; the dialog work is posted to mainHandler so it
     * runs on its thread. Dialog 3 (progress) is removed, not just dismissed, so it is built fresh
     * next time, then dialog 2 is shown with the new fields.
     */
    private void showTrackInfo(final AudioItem track, final ListenerStats stats)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(3);
                setTrackInfo(track, stats);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                // The analytics label depends on isNewBadHtml, i.e. whether the uri differs from
                // lastBadHtml.
                String eventAction =
                    isNewBadHtml(track.uri) ? "Valid 7.html" : "Invalid 7.html";
                Analytics.logEvent("Radio", "Show Track Info", eventAction);
            }
        });
    }

    /**
     * Static bridges give code holding an instance access to the track info state: this one
     * forwards to the private method, and the others below clear one field each and return its new
     * value.
     */
    static void showTrackInfo(Radio249839 radio, AudioItem track, ListenerStats stats)
    {
        radio.showTrackInfo(track, stats);
    }

    static int resetTrackInfoScroll(Radio249839 radio)
    {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio249839 radio)
    {
        radio.pendingTrack = null;
        return null;
    }

    static TrackInfoTask clearPendingTask(Radio249839 radio)
    {
        radio.trackInfoTask = null;
        return null;
    }

    // Fills the track info dialog fields from the item and the listener statistics of its stream.
    private void setTrackInfo(AudioItem track, ListenerStats stats)
    {
        // Stats count only when non-null and not the very instance returned by
        // ListenerStats.empty(), since the check compares references. With stats, the title gets
        // the stream's song title two line breaks below it, and a five-line block lists online
        // status, current and unique listeners, peak, maximum and bitrate.
        String shoutcastText;
        if ((stats != null) && (stats != ListenerStats.empty())) {
            String systemEol = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + systemEol + systemEol + stats.getSongTitle();
            }
            else {
                trackInfoTitle = track.title;
            }
            shoutcastText =
                getString(stats.online != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline) +
                systemEol +
                getString(R.string.metadata_current_listeners,
                stats.currentListeners, stats.uniqueListeners) +
                systemEol +
                getString(R.string.metadata_peak_listeners,
                stats.peakListeners) +
                systemEol +
                getString(R.string.metadata_max_listeners,
                stats.maxListeners) +
                systemEol +
                getString(R.string.metadata_bitrate,
                stats.bitrate);
        }
        else {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked so onPrepareDialog hides those sections; only title,
        // the listener block and the description can appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }
    /**
     * Writes the order to both the screen's playlist and the service's, which may be the same
     * object, then stores its name under "PLAYLIST_MODE" with commit, which writes synchronously.
     * The toast only appears for a non-empty message; the options menu passes null for a silent
     * change.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist localPlaylist = null;
        if (audioService != null) {
            localPlaylist = audioService.getPlaylist();
        }
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences localSharedPreferences = getAppPrefs();
        if (localSharedPreferences != null)
        {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null)
            {
                localEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                localEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    /**
     * pendingTrack is the item whose info is being fetched and is saved as "GettingTrackInfo" so a
     * recreated activity restarts the fetch; trackInfoTask is the running fetch, cancelled from
     * the progress dialog and in onDestroy.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a write from another thread is seen at once by isNewBadHtml; saved across
     * recreation as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The service is told first and the local playlist second; the name goes to "REPEAT_MODE" in
     * the same preferences file as the shuffle order, and a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString) {
        if (audioService != null) {
            audioService.setRepeatMode(paramRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = paramRepeatMode;
        }
        SharedPreferences localSharedPreferences = getAppPrefs();
        if (localSharedPreferences != null)
        {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null)
            {
                localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
                localEditor.commit();
            }
        }
        if ((paramString != null) && (paramString.length() > 0)) {
            showToast(paramString);
        }
    }
    /**
     * One click listener serves both buttons, so callers tell them apart by the button index
     * argument; dismissing with back goes to the separate cancel listener.
     */
    private void showChoiceDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
    {
        AlertDialog.Builder localA = new AlertDialog.Builder(this);
        localA.setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
    }
    /**
     * Exactly one of play and pause ends up visible when both buttons exist: pause only when
     * playing is true and the service holds this screen's playlist, otherwise play. Buttons are
     * looked up lazily because onStop does not clear these fields but they may still be null on
     * first use.
     */
    private void updatePlayPauseVisibility(boolean playing)
    {
        boolean b = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (playButton != null)
        {
            int visibility = View.GONE;
            if (b) {
                visibility = View.GONE;
            }
            else {
                visibility = View.VISIBLE;
            }
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseButton != null)
        {
            if (b) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise asks the
     * file system whether the cache path for the name exists.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && (new File(audioCacheService.getCachePath(fileName)).exists());
    }

    /**
     * True for any non-null url that differs from lastBadHtml; a null url gives false. A live
     * stream whose url matches is shown with empty stats instead of being fetched again.
     */
    private boolean isNewBadHtml(String url)
    {
        return
            (url != null) &&
            (!url.equals(lastBadHtml));
    }
    /**
     * First step when the app cannot write system settings: explains why, and on OK (index -1,
     * BUTTON_POSITIVE) opens the write-settings screen for this package with request code 50. The
     * pending pair survives that screen so onActivityResult can resume with the storage permission
     * step; Cancel (-2), any other index or back clears it.
     */
    private void requestWriteSettingsThenSetRingtone(int type, int track)
    {
        pendingRequestType = type;
        pendingRequestArg = track;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int buttonIndex)
            {
                switch (buttonIndex) {
                    case -2:
                        pendingRequestType = -1;
                        pendingRequestArg = -1;
                    return;

                    case -1:
                        Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        localIntent.setData(Uri.parse("package:com.syrania.operamusicradio"));
                        startActivityForResult(localIntent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestArg = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingRequestArg = -1;
            }
        });
    }

    // Keeps the service playlist in step with a newly loaded one, carrying over the current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service already holds the screen's current playlist, the index search
                // is skipped and only the playback state is copied.
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service playlist that does not match the new one belongs to other content;
                    // the method returns without replacing it.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the item the service
                    // is playing. Otherwise the playing item is looked up in the new playlist,
                    // first as an item and then by uri; e.g. if it moved from row 4 to row 6,
                    // index 6 is used.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem xTrack = audioService.getCurrentItem();
                        if (xTrack != null)
                        {
                            trackIndex = newPlaylist.indexOf(xTrack);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(xTrack.uri);
                        } else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // Copies Playing, Paused and so on so the new playlist reports the same state as
                // the service; a service with no playlist simply receives the new one below.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    private void showToast(String str)
    {
        if ((str != null) && (str.length() > 0))
        {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(str);
                toast.show();
            }
        }
    }
    /**
     * -1 means resolve the text color from the toolbar_theme attribute; any other value is used as
     * is. The swatch color starts equal to the text color and becomes the theme's accent when the
     * theme resolves. The text color is then applied as an SRC_IN tint to the play, pause and stop
     * icons and to the title and time labels.
     */
    private void applyToolbarColors(int paramInt1)
    {
        if (paramInt1 == -1)
        {
            int i = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (i != 0)
            {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, i));
            }
        }
        else
        {
            toolbarTextColor = paramInt1;
        }
        toolbarSwatchColor = toolbarTextColor;
        int j = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (j != 0)
        {
            toolbarSwatchColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, j), toolbarTextColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView localTextView1 = (TextView)findViewById(R.id.track_title);
        if (localTextView1 != null) {
            localTextView1.setTextColor(toolbarTextColor);
        }
        TextView localTextView2 = (TextView)findViewById(R.id.time_current);
        if (localTextView2 != null) {
            localTextView2.setTextColor(toolbarTextColor);
        }
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
     * IllegalArgumentException. setRingtoneFromTrack only passes TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int j = 0;
        switch (ringtoneType)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                int i = R.string.ringtone;
                j = i;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                j = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                j = R.string.alarm_sound;
                break;
        }
        return getString(j);
    }

    /**
     * Looks the time label up on first use, since onStop does not clear currentTimeView but it
     * starts out null.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = ((TextView)findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "radio_event", the lower-cased type followed by "_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Marks the position as current, then only proceeds when the adapter has an item there and the
     * service reference exists. The service is handed this playlist before the play intent with
     * TRACK_INDEX is sent, so the index refers to these rows. recyclerView must already be set up
     * in onCreate.
     */
    private void playTrack(int position) {
        PlaylistAdapter localPlaylistAdapter1 = null;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        localPlaylistAdapter1 = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (localPlaylistAdapter1 != null) {
            audioItem = localPlaylistAdapter1.getItem(position);
        }
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoPlay(false);
            Intent localIntent7 =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            localIntent7.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", position);

            startService(localIntent7);
            // Clearing the cached title view makes syncPlayerUi look it up again and write the new
            // now-playing text, because it only sets the title while that field is null.
            trackTitleView = null;
            // Without a binding the play intent also binds, and onServiceConnected then syncs the
            // UI; with one the UI is synced right away.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(localIntent7, playerConnection, 1);
            }
            else {
                syncPlayerUi();
            }
        }
    }
    /**
     * The base playlist is built and registered with
     * Radio249839_PlaylistManager.setCurrentPlaylist before the EXPAND intent goes out, since that
     * intent only carries resource ids, the file name and the save flag. The result comes back as
     * a PLAYLIST_EXPANDED broadcast; meanwhile the refresh item shows a spinner.
     */
    private void expandPlaylist()
    {
        Context localContext = getApplicationContext();
        Intent localIntent1 = new Intent("com.syrania.operamusicradio.Radio249839.PlaylistManager.action.EXPAND", null, localContext, Radio249839_PlaylistManager.class);

        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.folder = "Radio249839/radio_playlist_889780_740234_249839";
        localPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        localPlaylistExpander.shuffleMode = getPlaylistOrder();
        localPlaylistExpander.repeatMode = Playlist.RepeatMode.OFF;
        localPlaylistExpander.playlistId = getClass().getName();
        Radio249839_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
        localIntent1.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249839_track_files);
        localIntent1.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249839_track_titles);
        localIntent1.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249839_track_descriptions);
        localIntent1.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249839_track_types);
        localIntent1.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249839_playlist.json");
        localIntent1.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent1);

        updateRefreshMenuItem();
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls back
     * to the row saved as "listIndex", 0 when absent. Autoplay then starts only if the service is
     * stopped, or paused on a different playlist, so it never interrupts playback. Example: the
     * service is paused on this same playlist, so nothing starts and the request is dropped. With
     * no playlist or service both flags stay set for onServiceConnected.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null) {
            return;
        }
        int i = -1;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter localPlaylistAdapter1 = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249839);

            recyclerView.setAdapter(localPlaylistAdapter1);
        }
        else
        {
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (localPlaylistAdapter != null) {
                localPlaylistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            i = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Early return when no autoplay was asked for; autoPlayPending is already false
                // then.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }
    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; the scroll index and playback
     * state go to the activity's own preferences instead.
     */
    private SharedPreferences getAppPrefs()
    {
        return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Returns SEQUENTIAL, the order given to playlists built in onCreate and expandPlaylist and to
     * playlists loaded by PlaylistManagerReceiver.
     */
    private Playlist.ShuffleMode getPlaylistOrder()
    {
        Playlist.ShuffleMode localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (localShuffleMode == null)
        {
            if (playlist != null) {
                localShuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                localShuffleMode = audioService.getShuffleMode();
            }
            else {
                localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return localShuffleMode;
    }

    /**
     * Records the first fully visible row (0 when none is fully visible, where the layout manager
     * returns -1) and, with a playlist, its playback state name and current index, committing
     * synchronously. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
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

    /**
     * True only when the service holds a playlist matching this screen's; most UI updates check
     * this so playback started from another screen does not overwrite this footer.
     */
    private boolean isPlayingPlaylist()
    {
        boolean samePlaylist = false;
        if (audioService != null)
        {
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
               samePlaylist =  playlist.matches(servicePlaylist);
            }
        }
        return samePlaylist;
    }

    /**
     * WRITE_SETTINGS needs a runtime grant from API 23; older versions always allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true when no TelephonyManager is available or the device reports a phone type other
     * than PHONE_TYPE_NONE; used to hide and block the ringtone option on devices without
     * telephony.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService("phone");
        return
            (telephonyManager == null) ||
            (telephonyManager.getPhoneType() !=
            TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Replaces the refresh item with the refresh_progress layout. Before the menu exists
     * refreshMenuItem is null, so the request is only recorded in refreshProgressShown and
     * onCreateOptionsMenu repeats this call once the item is found.
     */
    private void updateRefreshMenuItem()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressShown = false;
        }
        else {
            refreshProgressShown = true;
        }
    }

    /**
     * Restores the plain refresh icon; called when expansion finishes or fails and in onStop.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressShown = false;
    }

    /**
     * Does nothing until the service is bound and playing this screen's playlist. Writes the title
     * only when the title view is not cached, shows the position or "0:00", starts the one-second
     * progress loop while playing, and sets the play/pause buttons.
     */
    private void syncPlayerUi()
    {
        if (audioService == null) {
            return;
        }
        if (!isPlayingPlaylist()) {
            return;
        }
        if (audioService.hasTrack())
        {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                setCurrentTimeText("0:00");
            }
            if ((audioService.isPlaying()) && (currentTimeView != null))
            {
                currentTimeView.postDelayed(progressRunnable, 1000L);
            }
        }
        else
        {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseVisibility(audioService.isPlaying());
    }

    /**
     * The text is also stored in statusText so it can be saved as "StatusText" and shown again
     * after recreation.
     */
    private void setTrackTitle(String message)
    {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = ((TextView)findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }
    /**
     * The SAVE intent carries only the file name, so the playlist is handed over through
     * Radio249839_PlaylistManager.setCurrentPlaylist beforehand.
     */
    private void savePlaylistFile()
    {
        Intent localIntent1 = new Intent("com.syrania.operamusicradio.Radio249839.PlaylistManager.action.SAVE", null, this, Radio249839_PlaylistManager.class);

        localIntent1.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249839_playlist.json");
        Radio249839_PlaylistManager.setCurrentPlaylist(playlist);
        startService(localIntent1);
    }
    /**
     * Checks in turn that external storage is mounted, that the index is valid, that the item is
     * not a live stream and, for ringtones, that the device has phone service; each failure gives
     * a long toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type i.
     */
    private void setRingtoneFromTrack(int position, int i)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            AudioItem audioItem = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLive())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(i) });
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // RingtoneManager.TYPE_RINGTONE is 1, so only ringtones need phone service;
                    // notification and alarm sounds go through on any device.
                    if ((hasPhoneService()) || (i != 1))
                    {
                        Intent localIntent1 = new Intent(this, SetRingtoneService.class);
                        localIntent1.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        localIntent1.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        localIntent1.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", i);
                        startService(localIntent1);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            String message = getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(i) });
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int paramInt)
    {
        if (paramInt < 0) {
            return;
        }
        playTrack(paramInt);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio249839");
    }
    /**
     * The group id encodes the action and the item id carries the row position, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Invalid positions get no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
           AudioItem audioItem =
                playlist.getItem(position);
            if (audioItem != null)
            {
                paramContextMenu.setHeaderTitle(audioItem.title);

                paramContextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);

            }
            else
            {
                paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            }
            // The ringtone entry needs both the feature flag and phone service, matching the check
            // in setRingtoneFromTrack.
            if ((ringtoneMenuEnabled) && (hasPhoneService()))
            {
                paramContextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            }
            if (notificationMenuEnabled)
            {
                paramContextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            }
            if (alarmMenuEnabled)
            {
                paramContextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            }
            if (shareMenuEnabled)
            {
                paramContextMenu.add(4, position, 0, R.string.audio_context_menu_share);

            }
        }
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio249839_activity_title);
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
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSetRingtone.
     * If access was granted, the saved type and track continue into the storage permission step;
     * otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestType != -1) && (pendingRequestArg != -1)) {
                    requestPermissionThenSetRingtone(pendingRequestType, pendingRequestArg);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop send actions to the service and are ignored while it is not bound.
     * Previous and next go to the service when it plays this playlist; otherwise they only move
     * the local current index and redraw rows. Shuffle toggles between SHUFFLE and SEQUENTIAL;
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        switch (view.getId())
        {
            case R.id.play:
                if (audioService == null) {
                    break;
                }
                // The service is given this playlist first so TRACK_INDEX refers to this screen's
                // rows.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent localIntent13 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int i = playlist != null ? playlist.getCurrentIndex() : 0;
                localIntent13.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", i);
                localIntent13.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                startService(localIntent13);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio249839");
                break;
            case R.id.pause:
                if (audioService == null) {
                    break;
                }
                Intent localIntent15 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(localIntent15);
                break;
            case R.id.stop:
                if (audioService == null) {
                    break;
                }
                Intent localIntent14 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(localIntent14);
                break;
            case R.id.prev:
                if (isPlayingPlaylist())
                {
                    Intent localIntent6 = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(localIntent6);
                }
                else if (playlist != null)
                {
                    // Without service playback only the highlighted row changes; no audio starts.
                    playlist.previous();
                    RecyclerView.Adapter localAdapter9 = recyclerView.getAdapter();
                    if (localAdapter9 != null) {
                        localAdapter9.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist())
                {
                    Intent localIntent5 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(localIntent5);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter localAdapter8 = recyclerView.getAdapter();
                    if (localAdapter8 != null) {
                        localAdapter8.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode localShuffleMode = playlist != null ? playlist.shuffleMode : getPlaylistOrder();
                if (localShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode localRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (localRepeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;
        }
    }
    /**
     * Group id picks the action and item id is the row. Groups 11 to 19 cover download with
     * autoplay, download, cancel download, play, pause, stop, reset progress and delete cached
     * copy; 1 to 3 start the sound-setting flow, 4 shares and 6 shows track info. Item id -1 and
     * unknown groups go to super; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        boolean handled = true;
        AudioItem audioItem = null;
        Intent serviceIntent = null;
        switch (menuItem.getGroupId()) {
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);

                    // Download actions apply only to items that are downloadable and not live
                    // streams.
                    if ((audioItem != null) &&
                        (audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                        // Fresh request codes keep each PendingIntent separate, since extras are
                        // not part of PendingIntent matching and a reused code would return an
                        // existing intent with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.syrania.operamusicradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio249839_PlaylistManager.getPackagePrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent that loads the saved playlist
                        // file, alongside the playlist id and manager prefix.
                        Intent localIntent18 = Radio249839_PlaylistManager.createLoadIntent(this, "Radio249839_playlist.json");

                        PendingIntent localPendingIntent13 = PendingIntent.getService(this, IdGenerator.next(), localIntent18, 0);
                        playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT", localPendingIntent13);
                        PendingIntent localPendingIntent8 = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (localPendingIntent8 != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // the service is started with a DOWNLOAD intent carrying the same uri,
                            // autoplay flag and play intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, localPendingIntent8);
                            }
                            else
                            {

                                Intent localIntent25 = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                localIntent25.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                                localIntent25.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                                localIntent25.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", localPendingIntent8);
                                startService(localIntent25);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio249839");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);

                    if ((audioItem != null) &&
                        (audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            serviceIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case 13: if ((playlist != null) &&
                (audioCacheService != null)) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
            playTrack(itemId);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio249839");
            break;
            case 16: if ((audioService == null) || (playlist == null)) {
                break;
            }
                // Pause, like stop below, acts only when the service plays this playlist and this
                // row is its current item; otherwise nothing is sent, but the method still returns
                // true.
                handled = (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId));

                if (handled) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                }
                break;
            case 17:
                if ((audioService == null) || (playlist == null)) {
                    break;
                }
                handled = (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId));

                if (handled) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                }
                break;
            case 18:if ((audioService == null) || (playlist == null)) {
            break;
        }
            // For the service's current item, playback is reset and the cached progress for its
            // uri set to 0; for any other row only the cached progress is reset, which needs the
            // cache service. Rows are redrawn when either happened.
            handled = false;
                handled = (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId));
                if (handled)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();
                    handled = true;
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                    }
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                    handled = true;
                }
                if (handled)
                {
                    RecyclerView.Adapter localAdapter2 = recyclerView.getAdapter();
                    if (localAdapter2 != null) {
                        localAdapter2.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                if (audioCacheService != null)
                {
                audioCacheService.deleteCached(audioItem.uri);
                }
                else
                {
                Intent localIntent31 = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                localIntent31.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                startService(localIntent31);
                }
                }
                }
                break;
            // Without write-settings access the flow starts at the settings screen; with it, it
            // goes straight to the storage permission check.
            case 1:
                if (!ringtoneMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestPermissionThenSetRingtone(1, itemId);
                } else {
                    requestWriteSettingsThenSetRingtone(1, itemId);
                }
                return true;
            case 2:
                if (!notificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestPermissionThenSetRingtone(2, itemId);
                } else {
                    requestWriteSettingsThenSetRingtone(2, itemId);
                }
                return true;
            case 3:
                if (!alarmMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestPermissionThenSetRingtone(3, itemId);
                } else {
                    requestWriteSettingsThenSetRingtone(3, itemId);
                }
                return true;
            case 4:
                if (!shareMenuEnabled) {
                    break;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem trackToShare = playlist.getItem(itemId);

                    if (trackToShare != null) {
                        String listeningText = getListeningText(trackToShare);
                        // The station name fills in when the listening text comes back empty.
                        if (listeningText.length() == 0) {
                            listeningText = getString(R.string.listening_to, StationNames.getName(this, appIconRes));
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", listeningText);
                    } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            case 6:
                if (playlist != null) {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                audioItem.type.isLive();

                // The item is stored before showDialog(3) because onPrepareDialog for id 3 reads
                // pendingTrack to decide which fetch to start.
                pendingTrack = audioItem;
                showDialog(3);
                }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Setup order matters: the footer stub is inflated before its buttons are looked up, and the
     * RecyclerView and layout manager exist before any call to refreshTrackList. Saved state is
     * restored before the playlist source is chosen because a restored track info dialog changes
     * the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio249839_activity_title);


        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = ((ImageButton)findViewById(R.id.stop));
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appIconRes == -1) {
            appIconRes = StationNames.getDefaultId(this);
        }
        // Set when a track info dialog was showing or being fetched before recreation.
        boolean trackInfoOpen = false;
        if (savedInstanceState != null)
        {
            trackInfoOpen = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoOpen;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));

            // A fetch that was in progress counts as an open dialog, so the playlist is reloaded
            // without an age limit.
            if (pendingTrack != null) {
                    trackInfoOpen = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner requested before recreation is applied again when the menu is built.
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        Intent localIntent2 = getIntent();
        boolean fromNotification = false;
        if (localIntent2 != null)
        {
            autoPlayTrack = localIntent2.getIntExtra("AutoPlayTrack", -1);
            fromNotification = localIntent2.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track is asked for only on a fresh launch that did not come from
        // the notification, so rotation or tapping the notification does not restart playback.
        if ((savedInstanceState == null) && (!fromNotification)) {
            autoPlayPending = true;
        }
        // With the playlist manager idle: an expandable playlist is loaded from its file,
        // accepting a copy up to 24 hours old (86400000 ms) or, when a track info dialog was open,
        // passing 0; a plain one is built now from the resource arrays. While the manager is busy
        // its broadcast will deliver the playlist later.
        if (!Radio249839_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249839_track_types, R.array.Radio249839_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                long maxAgeMillis;
                if ((!showingTrackInfo) && (!trackInfoOpen)) {
                    maxAgeMillis = 86400000L;
                    loadPlaylistIfStale(maxAgeMillis);
                }
                else
                {
                    maxAgeMillis = 0L;
                    loadPlaylistIfStale(maxAgeMillis);
                }
            }
            else
            {
                Playlist.PlaylistExpander playlistExpander =
                    new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio249839/radio_playlist_889780_740234_249839";

                playlistExpander = playlistExpander.withResources(this, R.array.Radio249839_track_files, R.array.Radio249839_track_titles, R.array.Radio249839_track_descriptions, R.array.Radio249839_track_types);

                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistOrder();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.playlistId = getClass().getName();
                playlist = playlistExpander.build();
                refreshTrackList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Expandability is computed only on a fresh start; after recreation the saved
                // "PlaylistIsExpandable" value is kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio249839_track_types, R.array.Radio249839_track_files);

                refreshNeeded = playlistExpandable;
            }
            // An expansion already running gets its spinner back on the new instance.
            if (Radio249839_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the footer use the toolbar theme's text color until onToolbarSwatchReady
        // supplies a swatch.
        applyToolbarColors(-1);
    }

    private View trackInfoView;

    /**
     * True while dialog 2 is on screen; cleared by its OK button or cancel and saved across
     * recreation. The trackInfo strings below feed that dialog and are saved and restored with it.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Id 2 is the track info dialog; its inflated view is kept in trackInfoView because
     * onPrepareDialog fills it each time it is shown. Id 3 is an indeterminate progress dialog
     * whose cancel stops the fetch and removes the dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int paramInt)
    {
        switch (paramInt) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return trackInfoDialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(paramInt);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is either forced into the action bar with its icon or removed entirely.
        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed is applied now.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                updateRefreshMenuItem();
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
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * A running fetch is cancelled so it cannot post to this activity afterwards, and the service
     * and pending item references are released.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share text comes from the service's now-playing text when it has a track, skipping the
     * no_track placeholder and appending the uri of a shareable item; otherwise from the
     * playlist's current item; otherwise from the station name. The shuffle items leave handled
     * false, so their result comes from super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;
        Intent serviceIntent = null;
        switch (menuItem.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String labelName = "";
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String name = audioService.getNowPlayingText();
                    if ((name != null) && (name.length() > 0) && (!name.equals(getString(R.string.no_track)))) {
                        labelName = getString(R.string.listening_to, name);
                    }
                    AudioItem track =
                        audioService.getCurrentItem();
                    if ((track != null) && (track.isShareable())) {
                        if (labelName.length() > 0) {
                            labelName = labelName + " ";
                        }
                        labelName = labelName + track.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem track = playlist.getCurrentItem();
                    labelName = getListeningText(track);
                }
                if (labelName.length() == 0) {
                    labelName = getString(R.string.listening_to, StationNames.getName(this, appIconRes));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", labelName);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();


                handled = true;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // The scroll position is saved before the playlist is rebuilt, so refreshTrackList can
            // scroll back to it when the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio249839");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
        }
        if (handled)
        {
            return true;
        }
        if (super.onOptionsItemSelected(menuItem))
        {
            return true;
        }
        return false;
    }

    /**
     * List position and playback state are saved on every pause so a later refreshTrackList
     * restores them.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For id 2, does nothing unless showingTrackInfo is set. Title falls back to
     * track_has_no_title; artist, album, year, listener and description sections each show
     * heading, divider and text only when their string is non-empty, and are hidden otherwise. For
     * id 3 the fetch for pendingTrack is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!showingTrackInfo) {
                return;
            }
            if (trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = "";
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    String artist = trackInfoArtist;
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    String album = trackInfoAlbum;
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(album);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    String year = trackInfoYear;
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(year);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    String shoutcast = trackInfoShoutcast;
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(shoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    String description = trackInfoDescription;
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(description);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new description text
                        // has been laid out; scrolling before layout would have no content to
                        // move.
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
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
            // No item: a runnable is posted and the failure logged. Live stream: stats are fetched
            // unless the uri equals lastBadHtml, which shows the info with empty stats at once.
            // Asset: its file is opened under the playlist folder and read by AssetInfoTask.
            // Anything else: RemoteInfoTask reads the uri.
            AudioItem track = pendingTrack;
            if (track == null)
            {
                if (mainHandler != null) {
                    mainHandler.post(new Radio249839Closure18(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
            else if (track.type.isLive())
            {
                // Stream statistics are only fetched for a URL that has not already failed.
                if (isNewBadHtml(track.uri))
                {
                    pendingTrack = track;
                    Radio249839Closure15 streamListener = new Radio249839Closure15(this, track);
                    StreamInfoTask localStreamInfoTask = new StreamInfoTask(streamListener);
                    trackInfoTask = localStreamInfoTask;
                    localStreamInfoTask.execute(new String[] { track.uri });
                }
                else
                {
                    showTrackInfo(track, ListenerStats.empty());
                }
            }
            else
            {
                pendingTrack = track;
                Radio249839Closure16 localOnFinishedListener = new Radio249839Closure16(this, track);

                if (track.isAsset())
                {
                    AssetInfoTask localAssetInfoTask = new AssetInfoTask(localOnFinishedListener);
                    trackInfoTask = localAssetInfoTask;
                    try
                    {
                        String uri =  track.uri;
                        String folder =  playlist.folder;
                        // Assets live under the playlist's folder; e.g. folder "f" and uri "a.mp3"
                        // open "f/a.mp3". An empty folder leaves the uri as is.
                        if ((folder != null) && (!"".equals(folder))) {
                            uri = folder + "/" + uri;
                        }
                        AssetFileDescriptor fd =  getAssets().openFd(uri);

                        localAssetInfoTask.execute(new AssetFileDescriptor[] { fd });
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Radio249839Closure17(this, track));
                        }
                    }
                }
                else
                {
                    RemoteInfoTask localRemoteInfoTask = new RemoteInfoTask(localOnFinishedListener);
                    trackInfoTask = localRemoteInfoTask;
                    localRemoteInfoTask.execute(new String[] { track.uri });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound kind chosen in requestPermissionThenSetRingtone;
     * grantResults[0] of 0 is PERMISSION_GRANTED. An empty result array, as after an interrupted
     * prompt, sets nothing. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtoneFromTrack(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtoneFromTrack(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtoneFromTrack(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestArg = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: a status of EXPANDED runs the expansion
     * again, and SAVED reloads the file if it is older than 24 hours (86400000 ms).
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus localPlaylistStatus = Radio249839_PlaylistManager.readStatus(this);
            if (localPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (localPlaylistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * pendingTrack is written only when a fetch is in progress, so its absence tells onCreate no
     * fetch was running. The scroll offset is read live only while dialog 2 shows; otherwise the
     * key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null))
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

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action and flag 1 (Context.BIND_AUTO_CREATE), which creates the service
     * if needed; the bind-requested flag prevents a second bind before the callback. The three
     * receivers are registered only when their field is null, and onStop unregisters and nulls
     * them, so each start/stop pair registers once. syncPlayerUi returns early when the service is
     * not bound yet.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBindRequested))
        {
            serviceBindRequested = true;
            Intent localIntent2 = new Intent("com.syrania.operamusicradio.audio.action.START", null, this, AudioService.class);
            localIntent2.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);

            bindService(localIntent2, playerConnection, 1);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
            iFilter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
            iFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");

            iFilter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
            iFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.syrania.operamusicradio.Radio249839.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.syrania.operamusicradio.Radio249839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.syrania.operamusicradio.Radio249839.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.syrania.operamusicradio.Radio249839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            iFilter.addAction("com.syrania.operamusicradio.Radio249839.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }
        syncPlayerUi();
    }
    @Override
    protected void onStop()
    {
        // The expanded playlist is written out when leaving, unless the manager is already saving
        // or expanding.
        super.onStop();
        if ((playlistExpandable) &&
            (!Radio249839_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both binding flags are cleared so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again on return; syncPlayerUi in
        // particular rewrites the title only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }
    /**
     * subtitle -1 means no background color was produced, leaving the footer as it is; body goes
     * to applyToolbarColors, where -1 again means the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int subtitle, int body)
    {
        if (subtitle != -1)
        {
            toolbarColor = subtitle;
            LinearLayout footer = (LinearLayout)findViewById(R.id.music_controls);
            if (footer != null) {
                footer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(body);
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


    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk
     * and, when the service is bound, with what it is playing. The activity field must be set
     * before execute. The pass returns whether any record changed, and onPostExecute then redraws
     * the rows. The loops check isCancelled each step, so cancelling in onStop ends them early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio249839 activity;
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist tracks = activity.playlist;
            boolean updated = false;
            if ((tracks != null) && (activity.audioCacheService != null))
            {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isOnline();
                if (activity.audioService != null)
                {
                    // When the service is not on this playlist, AudioItem.empty() stands in for
                    // the playing item, so no row counts as current.
                    boolean isInQueue = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (isInQueue) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    updated = false;
                    for (int k = 0; (k < count) && (!isCancelled()); k++)
                    {
                        AudioItem track = activity.playlist.getItem(k);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(playingItem);
                            if (activity.audioCacheService.isReady(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A marked record whose file is gone, or whose storage is
                                // unavailable, loses its mark; an unmarked DOWNLOADED record gets
                                // marked when the file exists and drops to NONE when it does not.
                                if (cacheItem.marked)
                                {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setMarked(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setMarked(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState trackState = cacheItem.state;
                                // Queued items are downloaded only while online and only if
                                // downloadable and not live; any other row still shown as PLAYING
                                // or STREAMING is set to STOPPED.
                                if (downloadAllowed && trackState == CacheItem.CacheState.QUEUED)
                                {
                                    if ((track.isDownloadable()) && (!track.type.isLive()))
                                    {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                }
                                else if (((trackState == CacheItem.CacheState.PLAYING) || (trackState == CacheItem.CacheState.STREAMING))
                                    && ((!isInQueue) || (!isCurrent)))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item is set to STREAMING or PLAYING while the service
                            // plays, or to PAUSED; in any other state it is skipped without
                            // counting as a change.
                            if ((isInQueue) && (isCurrent))
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound service only the mark and DOWNLOADED checks run; rows
                    // needing no change continue without setting updated.
                    int n = activity.playlist.size();
                    updated = false;
                    for (int j = 0; (j < n) && (!isCancelled()); j++)
                    {
                        AudioItem track = activity.playlist.getItem(j);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (activity.audioCacheService.isReady(uri))
                            {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.marked)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setMarked(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setMarked(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }
        @Override
        protected final void onCancelled() {}
        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean updated = (Boolean)obj;
            // Rows are redrawn only after an uncancelled pass that changed something and while the
            // list still exists.
            if ((!isCancelled()) && (updated.booleanValue()) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Every broadcast is ignored unless the service plays this screen's playlist. STATE_CHANGED
     * switches on the state name through Enum.valueOf, which throws for a missing or unknown name.
     * After any state the rows are redrawn so their status icons follow playback.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        public AudioServiceReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(intentAction))
            {
                String stateName = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
                int typeInt = intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Playing and Preparing stop the blink and leave the time label visible;
                    // Preparing also resets the seek bar and time to zero and shows the new title.
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseVisibility(true);
                        if ((blinkRunnable != null) &&
                                (currentTimeView != null)) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if ((blinkRunnable != null) &&
                                (currentTimeView != null)) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows the play button and starts blinking the time label.
                    case Paused:
                        updatePlayPauseVisibility(false);

                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar)findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseVisibility(false);
                        if ((blinkRunnable != null) &&
                                (currentTimeView != null)) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(
                                    View.VISIBLE);
                        }
                        // On Stopped the title is blanked, except when statusText is null or
                        // already shows the no_track placeholder.
                        boolean hasStatusText = (statusText != null) && (!statusText
                                .equals(getString(R.string.no_track)));
                        if (hasStatusText) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter localAdapter2 = recyclerView.getAdapter();
                if (localAdapter2 != null) {
                    localAdapter2.notifyDataSetChanged();
                }
                return;
            }
            if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(intentAction))
            {
                int paramInt;
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra counts as 0, which shows "0:00".
                    paramInt = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(paramInt);
                    setCurrentTimeText(TimeFormatter.format(paramInt));
                }
                else
                {
                    paramInt = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(paramInt));
                }
                return;
            }
            if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
                // Empty text becomes the no_track placeholder. Non-empty text is replaced by ""
                // while the service is stopped and a real status is shown, so a stop is not
                // followed by the old track name reappearing.
                String text = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0))
                {
                    boolean stoppedWithStatus = (audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)));

                    if (stoppedWithStatus) {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is accepted but changes nothing here; ERROR shows its message in place
            // of the title when present.
            if (!"com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(intentAction))
            {
                if ("com.syrania.operamusicradio.broadcast.ERROR".equals(intentAction))
                {
                    String errorMessage = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    /**
     * Turns playlist manager results into screen state. LOADED and EXPANDED both replace the
     * playlist with the manager's current one, reset it to repeat OFF and the default order, pass
     * it to the service and rebuild the list; LOADED also saves the file and resyncs the footer.
     * NOT_LOADED starts an expansion; an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean isInQueue = false;
            String intentAction = intent.getAction();
            if ("com.syrania.operamusicradio.Radio249839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Checked before the playlist is replaced: true when the service has no playlist
                // or holds this screen's old one, and in that case the service receives the new
                // playlist afterwards.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                    isInQueue = true;
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getPlaylistOrder();
                Playlist xPlaylist = Radio249839_PlaylistManager.getCurrentPlaylist();
                if (xPlaylist != null)
                {
                    playlist = xPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylistFile();
                    if (isInQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    // A paused service resumes the blinking time label on the freshly loaded list.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkRunnable != null)
                        {
                            blinkRunnable.start();
                        }
                    }
                }
                return;
            }
            if ("com.syrania.operamusicradio.Radio249839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                expandPlaylist();
                return;
            }
            if ("com.syrania.operamusicradio.Radio249839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                    isInQueue = true;
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getPlaylistOrder();
                Playlist xPlaylist = Radio249839_PlaylistManager.getCurrentPlaylist();
                if (xPlaylist != null)
                {
                    playlist = xPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (isInQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
                return;
            }
            if (!"com.syrania.operamusicradio.Radio249839.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.syrania.operamusicradio.Radio249839.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                String statusName = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // PlaylistStatus.valueOf throws for a name that is not a known status.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.syrania.operamusicradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
