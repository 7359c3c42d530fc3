/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives a bound AudioService
 * through start intents, with a play, pause and stop control bar. The playlist is either built at
 * once from resource arrays or loaded and expanded in the background by
 * Radio249849_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver; each result is then synced into the audio service. onStart binds the
 * service and registers three local receivers, and onStop undoes all of this and saves the
 * playlist, so the two must stay paired. Ringtone, notification and alarm actions pass through a
 * write-settings check and a storage permission check, with the pending request parked in
 * permissionRequestCode and permissionRequestType across dialogs and system callbacks. Track
 * details are fetched by a background task behind progress dialog 3 and shown in dialog 2, and the
 * dialog fields survive rotation through the saved instance state.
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
 * The activity is its own click listener for the control buttons and its own row click and row
 * context-menu listener for PlaylistAdapter, so taps on the list and on the control bar both come
 * back into this class.
 */
public class Radio249849 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable hands it this activity and the
     * "material" key to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate replaces it with StationNames.getDefaultId, and the
     * share paths use it to build the fallback "listening to" text from the station name.
     */
    int appNameResId = -1;

    /**
     * Pending ringtone-style request; -1 means none. It holds one of the three
     * *_PERMISSION_REQUEST constants and is reset to -1 after every outcome: success, denial,
     * cancel or a dialog's negative button.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name this holds the playlist index of the row the sound should come from;
     * onRequestPermissionsResult and onActivityResult pass it on as the index argument. -1 means
     * nothing pending.
     */
    private int permissionRequestType = -1;
    /**
     * Overwritten in onStart from PodcastPreferences, so the initial STREAM value only stands
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, so a quick run of mode changes replaces
     * the text on screen instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint for the control bar; applyThemeColors replaces it from the toolbar theme or
     * from a swatch color before the controls are tinted.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * Set by onToolbarSwatchReady and used as the background of the music_controls layout.
     */
    private int swatchColor;
    /**
     * Text last shown in the track title view; it is kept even when the view is missing, saved
     * under "StatusText", and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * True between onServiceConnected and onStop or a disconnect; the bind-requested flag stops
     * onStart and playTrack from issuing a second bindService while one is still pending.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;

    private AudioService audioService;
    /**
     * These four flags each gate both the context-menu entry for a row and the handling of that
     * entry in onContextItemSelected, so both places must agree.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    /**
     * When false onCreateOptionsMenu removes the share action from the options menu entirely.
     */
    private boolean shareMenuVisible = false;
    /**
     * Phase of the blinking time display; the blinker shows the view when this is true and then
     * flips it.
     */
    private boolean indicatorVisible = false;
    /**
     * Main-thread handler created with the activity; track-info results are posted through it so
     * dialog work happens on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 for none. It is
     * consumed once, by updateAdapter or by the service connection, whichever finds both the
     * playlist and the service first.
     */
    private int autoPlayTrack = -1;
    private boolean cacheServiceBound;
    /**
     * Background pass that reconciles cache flags with files and playback; onStop cancels it and
     * clears the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheBindingTask pendingCacheTask;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
     * reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog; all of them are written to the saved state so a rotated
     * activity can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a lookup is in flight. It is saved as
     * "GettingTrackInfo", and onCreate uses its presence to choose a zero max age when loading the
     * playlist.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; cancelling the progress dialog and onDestroy both cancel it and
     * drop the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream URI by isNewBadHtml and persisted under the "LastBad7Html" key;
     * while it equals an item's URI, live items skip the stream lookup and show empty stats.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expanding by the playlist manager; it decides whether
     * onCreate loads asynchronously, whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both the playlist and the audio service are available;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SetRingtoneReceiver setRingtoneReceiver;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Only set when needRefreshAction is true, otherwise null; showRefreshAction and
     * hideRefreshAction swap its action view for the progress spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can show it once the item is found; saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved across rotation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; saved so the dialog content and scroll position
     * are restored after rotation.
     */
    boolean showingTrackInfo;

    /**
     * Static entry point that forwards to the private showTrackInfo, for callers that hold only a
     * reference to the activity.
     */
    static void showTrackInfo(Radio249849 radio, AudioItem item, ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }

    /**
     * Each of these helpers clears one field and returns the cleared value (0 or null), so a
     * caller can reset state and use the result in a single expression.
     */
    static int resetTrackInfoScroll(Radio249849 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio249849 radio) {
        radio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearPendingTask(Radio249849 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Analytics category for every event this screen reports, matching the "Radio" strings
        // passed to Analytics.trackEvent.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249849_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        // Delegates to the shared checker with the "material" key instead of keeping per-instance
        // state.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by handleWriteSettingsPermission. If the
        // permission is now granted and a request is still parked, the flow resumes at the
        // storage-permission step; otherwise the parked request is dropped. super still sees every
        // result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionRequestType != -1)) {
                    setAudioWithPermission(permissionRequestCode, permissionRequestType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons and the shuffle and repeat indicators by view id; an
     * unknown or null view does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The activity's playlist is handed to the service before the play intent, so
                    // the service plays this list starting from its current index, or 0 when there
                    // is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio249849");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service already holds this playlist, previous is sent to the service so
                // playback moves; otherwise only the local cursor moves and the list is redrawn to
                // show the new current row.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: service-driven skip when this playlist is loaded in the
                // service, else a manual advance of the local playlist followed by a redraw.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; with no playlist yet the current mode is
                // taken from getPlaylistMode. setPlaylistMode also stores the choice and shows the
                // matching toast.
                Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
                // current mode counts as OFF, so the first press picks ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the playlist position of the row (onCreateItemContextMenu passes it
     * to menu.add), and the group id picks the action. An id of -1 goes straight to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean consumed = true;

        if (index != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Ringtone: with write-settings access the flow moves on to the storage-permission
                // step, otherwise the user is first asked to grant write settings; in both cases
                // the row index rides along as the request type.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(RINGTONE_PERMISSION_REQUEST, index);
                        } else {
                            handleWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, index);
                        } else {
                            handleWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(ALARM_SOUND_PERMISSION_REQUEST, index);
                        } else {
                            handleWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST, index);
                        }
                    }
                    break;

                // Share builds a plain-text ACTION_SEND intent; if the built message is empty it
                // falls back to "listening to" plus the station name. A missing item or playlist
                // gives a toast and no intent.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String message = buildListeningToText(audioItem);
                                if (message.length() == 0) {
                                    String name = StationNames.getName(this, appNameResId);
                                    message = getString(R.string.listening_to, name);
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Group 5 and any unmatched group go to the base class; case 6 and the later cases
                // are still matched by value even though they follow default in the source.
                case 5:
                default:
                    consumed = super.onContextItemSelected(item);
                    break;

                // Info: the item is parked in pendingTrackItem and progress dialog 3 is shown;
                // onPrepareDialog then starts the lookup for that item.
                case 6:
                    // Get information.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean isStream = audioItem.type.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download and play: a play intent for AudioService is wrapped in a PendingIntent
                // and handed to the cache service with a second PendingIntent that reloads the
                // playlist file. A null, non-downloadable or live item leaves the switch early
                // through break with ok still false.
                case 11: {
                    // Download and play.
                    boolean ok = false;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLive()) {
                            break;
                        }

                        // Each PendingIntent gets a fresh request code from IdGenerator; with
                        // flags 0, PendingIntents that differ only in extras would otherwise
                        // resolve to the same one and keep the first extras.
                        int requestCode = IdGenerator.next();
                        Playlist newPlaylist = playlist;
                        String title = audioItem.title;
                        Intent service = new Intent("com.syrania.operamusicradio.audio.action.PLAY", null, this, AudioService.class);
                        service.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", index);
                        service.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);

                        if (newPlaylist != null) {
                            service.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", newPlaylist.id);
                        }

                        service.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio249849_PlaylistManager.getPackagePrefix());

                        if ((title != null) && !title.isEmpty()) {
                            service.putExtra("com.syrania.operamusicradio.extra.TITLE", title);
                        }

                        Intent intent = Radio249849_PlaylistManager.createLoadIntent(this, "Radio249849_playlist.json");
                        service.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, service, 0);

                        // A bound cache service is called directly; otherwise the DOWNLOAD action
                        // is sent to AudioCacheService with the same URI, the autoplay flag and
                        // the play PendingIntent.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            ok = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                    // Only a download that was actually started is reported as a play to
                    // analytics.
                    if (ok) {
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio249849");
                    }
                    break;
                }

                // Download only: the same item checks as download-and-play, without the autoplay
                // intents; falls back to starting the service when it is not bound.
                case 12:
                    // Download.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLive()) {
                            break;
                        }

                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                // Cancel needs a bound cache service; there is no intent fallback, so nothing
                // happens while it is unbound.
                case 13:
                    // Cancel.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both play groups behave like a row tap: select the index, start playback and
                // report a play event.
                case 14:
                case 15: {
                    // Play
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio249849");
                    break;
                }

                // Pause is sent only when the service holds this playlist and the chosen row is
                // its current track; autoplay is turned off first. Any other row does nothing.
                case 16: {
                    // Pause
                    boolean playing = false;

                    if (audioService != null) {
                        if ((playlist != null) && playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                playing = true;
                            }
                        }
                    }

                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Stop follows the same rule as pause: only the current track of the playlist
                // loaded in the service can be stopped from a row.
                case 17: {
                    // Stop
                    boolean playing = false;

                    if (audioService != null) {
                        if ((playlist != null) && playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                playing = true;
                            }
                        }
                    }

                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Reset: when the row is the service's current track, playback is reset and its
                // stored progress zeroed; any other row only has its cache progress zeroed, and
                // only when the cache service is bound. The list is redrawn only when something
                // was reset.
                case 18: {
                    // Reset
                    boolean reset = false;

                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                reset = true;
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPlayback();

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(index), 0);
                                }
                            }
                        }

                        if (!reset && (audioCacheService != null)) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                            reset = true;
                        }
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Delete goes to the bound cache service directly, or is sent as a DELETE action
                // to AudioCacheService when it is not bound.
                case 19: {
                    // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is expected to set the content view, so the view lookups below only work
        // after this call.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio249849_activity_title);

        // The stub in the base layout is replaced with radio_controls; an inflated id of NO_ID
        // lets the inflated view keep the id from its own layout. The buttons can only be found
        // after this inflation.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        // The list, its fixed size and its linear layout manager are set up before any adapter is
        // attached, because updateAdapter only runs once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = StationNames.getDefaultId(this);
        }

        boolean gettingTrackInfo = false;
        AudioItem item;

        // Restores the track-info dialog fields and the refresh flags; a restored status text is
        // pushed straight back into the title view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            item = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackItem = item;
            if (item != null) {
                gettingTrackInfo = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An "AutoPlayTrack" extra on the launching intent asks for that track to start once the
        // playlist and service are both ready.
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle: an expandable playlist is loaded in the background, with a max
        // age of 0 when track info was being fetched or shown and 86400000 ms (24 hours)
        // otherwise; a plain playlist is built now from the resource arrays and attached.
        if (!Radio249849_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249849_track_types, R.array.Radio249849_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The ternary binds looser than ||, so this reads (gettingTrackInfo ||
                // showingTrackInfo) ? 0 : 86400000; for example a restore with the info dialog
                // open passes 0.
                loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio249849/radio_playlist_889780_740234_249849";
                expander = expander.withResources(this, R.array.Radio249849_track_files, R.array.Radio249849_track_titles, R.array.Radio249849_track_descriptions, R.array.Radio249849_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            // While the manager is still busy, no new load is requested: only on a fresh start are
            // the flags recomputed, and the spinner is shown if an expansion is running. The
            // outcome arrives later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio249849_track_types, R.array.Radio249849_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio249849_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (android.view.WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the control tint from the toolbar theme instead of a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Dialog 3 is the lookup progress and dialog 2 the track details; other ids go to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog(3) builds a fresh one and onPrepareDialog starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            // The details view is inflated once and kept in trackInfoView; both OK and cancel
            // clear showingTrackInfo so a later saved state does not reopen the dialog.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is promoted to the toolbar when visible, otherwise taken out of the
        // menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed; if a spinner was
        // requested before the menu existed, it is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops any lookup and drops references so no late result works on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            // The list position and playback state are saved before a refresh starts, then
            // expansion is requested and the spinner shown.
            case R.id.refresh: {
                savePlaybackState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio249849");
                Analytics.logEvent("Radio", "Refresh", null);
                consumed = true;
                break;
            }

            // The repeat-mode menu entries apply the mode without a toast (message null), and only
            // when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;

            // The shuffle entries also pass no message; consumed stays false for them, so the base
            // class also receives the item.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            // This entry always shows the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;

            case R.id.share: {
                String message = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isShareable()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + item2.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem item2 = playlist.getCurrentItem();
                        message = buildListeningToText(item2);
                    }
                }

                if (message.length() == 0) {
                    String name = StationNames.getName(this, appNameResId);
                    message = getString(R.string.listening_to, name);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                consumed = true;
                break;
            }
        }

        // Items not handled here return the base class's result.
        if (!consumed) {
            boolean ok = super.onOptionsItemSelected(item);

            if (ok) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are stored on every pause so a later updateAdapter
        // can scroll back to the same row.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Dialog 2 is refilled each time it is shown, since the view is reused. Each section's
            // heading, divider and text are shown only when the value is non-empty and hidden
            // otherwise, so a short track never shows stale fields from a previous one.
            case 2:
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        String title;
                        // An empty or missing title is replaced by the track_has_no_title string
                        // instead of a blank line.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }

                        titleView.setText(title);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the new description
                            // has been laid out; scrolling earlier would clamp to the old content
                            // height.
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
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the lookup for the parked item when the progress dialog is shown.
            case 3: {
                final AudioItem audioItem = pendingTrackItem;

                if (audioItem != null) {
                    // Live items: a stream lookup runs only when isNewBadHtml is true for the URI,
                    // that is a non-null URI different from lastBadHtml; otherwise the details are
                    // shown at once with empty stats.
                    if (audioItem.type.isLive()) {
                        // Request the necessary information.
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            Radio249849Closure15 listener = new Radio249849Closure15(this, audioItem);
                            StreamInfoTask newTask = new StreamInfoTask(listener);
                            trackInfoTask = newTask;
                            newTask.execute(audioItem.uri);
                        } else {
                            ListenerStats stats = ListenerStats.empty();
                            showTrackInfo(audioItem, stats);
                        }
                    } else {
                        // Request the necessary information.
                        pendingTrackItem = audioItem;
                        Radio249849Closure16 listener = new Radio249849Closure16(this, audioItem);
                        boolean isAsset = audioItem.isAsset();

                        // Local asset items are opened through the asset manager, with the
                        // playlist folder prefixed when set; for example folder "a" and URI
                        // "b.mp3" open "a/b.mp3". Other items use a remote lookup on the URI.
                        if (isAsset) {
                            AssetInfoTask newTask = new AssetInfoTask(listener);
                            trackInfoTask = newTask;

                            try {
                                String filename = audioItem.uri;
                                String folder = playlist.folder;

                                if ((folder != null) && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                newTask.execute(getAssets().openFd(filename));
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Radio249849Closure17(this, audioItem));
                                }
                            }
                        } else {
                            RemoteInfoTask newTask = new RemoteInfoTask(listener);
                            trackInfoTask = newTask;
                            newTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no parked item, a follow-up is posted and the failure is logged to
                    // analytics.
                    if (handler != null) {
                        handler.post(new Radio249849Closure18(this));
                    }

                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the requestType handed to requestPermissions, and
        // permissionRequestType holds the row index; only the first grant result is checked.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsType(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsType(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsType(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The parked request is cleared after every result, granted or not, including codes
        // handled by the base class.
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reread on restart: an EXPANDED status triggers a fresh
        // expansion, a SAVED one a load that accepts a file up to 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio249849_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is handing over state; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys here must match those read in onCreate. The parked item is stored only when a
        // lookup was in flight, and its presence is what onCreate uses to spot that case.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise it is not written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type; the requested flag prevents a
        // second bind while the first is still connecting.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent start = new Intent("com.syrania.operamusicradio.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
            bindService(start, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering, so start and stop stay balanced and nothing registers twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.syrania.operamusicradio.Radio249849.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio249849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio249849.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syrania.operamusicradio.Radio249849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syrania.operamusicradio.Radio249849.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls from the service; it does nothing while audioService is null or
        // holds another playlist.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, so two writes of the same file are not started at once.
        if (playlistExpandable) {
            boolean saving = !Radio249849_PlaylistManager.isSavingOrExpanding(this);

            if (saving) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both binding flags are reset so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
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

        // Cached views are dropped so they are looked up again later; a null title view also makes
        // updatePlaybackUi write the now-playing text again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchType, int swatchColor) {
        // When the first argument is not -1, the music_controls background is set from it;
        // applyThemeColors then gets the second argument, where -1 means use the theme.
        if (swatchType != -1) {
            this.swatchColor = swatchType;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Entries are added only for a valid position; each one uses the position as its item id and a
     * group id that onContextItemSelected maps to an action. The ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions from the adapter are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio249849");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for one item. Example: title "Aria", album "Gala", artist "Choir", no
     * year gives "Aria (Gala, Choir)", followed by a space and the URI when the item is shareable.
     * With no title the URI alone is used, and the result is put into the listening_to string.
     */
    private String buildListeningToText(AudioItem audioItem) {
        String trackInfo = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                trackInfo = title;
            } else {
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackInfo = audioItem.uri;
                }
            }
        }

        String message = getString(R.string.listening_to, trackInfo);

        return message;
    }

    /**
     * Parks the request, then checks storage permission. If it is missing, either a rationale
     * dialog is shown or the request goes straight to the system, with requestType as the code so
     * onRequestPermissionsResult can switch on it. If it is held, the sound is set now and the
     * request cleared.
     */
    private void setAudioWithPermission(int requestType, int index) {
        permissionRequestCode = requestType;
        permissionRequestType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // No permission yet.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    // -1 and -2 are the dialog's positive and negative buttons;
                                    // only the positive one asks the system, anything else drops
                                    // the parked request.
                                    case -1:
                                        // Ask for permission.
                                        // After that, execution will continue in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio249849.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;

                                    case -2:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });
            } else {
                // Ask for permission.
                // After that, execution will continue in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case Radio249849.RINGTONE_PERMISSION_REQUEST:
                    setAudioAsType(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case Radio249849.NOTIFICATION_SOUND_PERMISSION_REQUEST:
                    setAudioAsType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case Radio249849.ALARM_SOUND_PERMISSION_REQUEST:
                    setAudioAsType(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file if it is not older than the given
     * age in milliseconds; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long checkExpiration) {
        Intent service = new Intent("com.syrania.operamusicradio.Radio249849.PlaylistManager.action.LOAD", null, this, Radio249849_PlaylistManager.class);
        service.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249849_playlist.json");
        service.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", checkExpiration);
        startService(service);
    }

    /**
     * Clears the lookup state at once, then on the main thread removes the progress dialog, fills
     * the detail fields and shows dialog 2. With stats, the title gets the current song two line
     * breaks below it and the stats lines become the trackInfoShoutcast text;
     * ListenerStats.empty() is matched by identity.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if ((stats != null) && (stats != ListenerStats.empty())) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = (stats.getSongTitle().length() > 0) ? (audioItem.title + separator + separator + stats.getSongTitle()) : audioItem.title;
                        trackInfoShoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so values from an earlier track never
                    // appear; the description comes from the item and the scroll position restarts
                    // at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    String status = isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent("Radio", "Show Track Info", status);
                }
            });
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Shared preference file where setPlaylistMode and setRepeatMode store PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * False for a null URI; otherwise true unless the URI equals lastBadHtml.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False without a bound cache service or with an empty path; otherwise checks the file at the
     * cache service's path for that name.
     */
    private boolean cachedFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object, then commits it synchronously under PLAYLIST_MODE. A toast appears only
     * for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();

            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the local playlist is
     * updated and the mode is committed under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The adapter is created once and later only given the new playlist, so scroll and row views
     * survive a reload. The saved "listIndex" from savePlaybackState is then restored.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249849));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and the service. A requested track starts only if the
        // service is stopped, or paused on a different playlist; for example, paused on this same
        // playlist it is left alone. The request is consumed either way.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Returning here leaves autoPlayPending as it is; the service connection handles a
                // pending start if the service arrives later.
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, with -1 for an empty list mapped to 0, plus the
     * playlist's playback state and current index, in the activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int index = 0;

            if (listIndex != -1) {
                index = listIndex;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (null != editor) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        String stateName = playlist.playbackState.name();
                        int currentTrack = playlist.getCurrentIndex();

                        editor.putString("playerState", stateName);
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that matches this one, whether or not it is
     * actually playing; most controls use it to decide whether to talk to the service.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime write-settings permission, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        }
        return writeSettings;
    }

    /**
     * A missing telephony service counts as telephony present; only an explicit PHONE_TYPE_NONE
     * reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (null == telephonyManager) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which value;
     * cancelListener handles back or outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows the spinner in place of the refresh icon if the menu item exists; otherwise records
     * the request so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            startProgressWhenReady = false;
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, even when the menu item does not exist yet.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Only acts when the service holds this playlist. The title is written only when the view has
     * not been cached yet, a position of -1 shows "0:00", and while playing the progress updater
     * is scheduled one second ahead.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String formattedPosition = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(formattedPosition);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Showing play or pause requires both a true argument and this playlist being loaded in the
     * service; exactly one of the two buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    /**
     * The playlist is published through the manager's static setter before the service starts,
     * because the intent only carries the file name.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.syrania.operamusicradio.Radio249849.PlaylistManager.action.SAVE", null, this, Radio249849_PlaylistManager.class);
        service.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249849_playlist.json");
        Radio249849_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track when it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service playlist the new one is handed over as is. Otherwise, if the service
        // list is not equal to the activity's list, the new one is taken only when it matches the
        // service list, and the current track is carried over: first the old index if its item is
        // still the service's current item, then a search by item, then by URI.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int newCurrentIndex = -1;
                    int oldCurrentIndex = servicePlaylist.getCurrentIndex();

                    if (oldCurrentIndex != -1) {
                        AudioItem audioItem = servicePlaylist.getItem(oldCurrentIndex);

                        if (AudioItem.areSame(audioItem, audioService.getCurrentItem())) {
                            newCurrentIndex = oldCurrentIndex;
                        }
                    }

                    if (newCurrentIndex == -1) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            newCurrentIndex = newPlaylist.indexOf(audioItem);

                            if (newCurrentIndex == -1) {
                                newCurrentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(newCurrentIndex)) {
                        newPlaylist.setCurrentIndex(newCurrentIndex);
                    }
                }

                // The service's playback state is copied onto the new playlist so the list shows
                // the same playing or paused row after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Parks the request and asks the user to open the system write-settings screen for this
     * package with request code 50; the flow resumes in onActivityResult. Declining or cancelling
     * drops the parked request.
     */
    private void handleWriteSettingsPermission(int requestCode, int requestType) {
        permissionRequestCode = requestCode;
        permissionRequestType = requestType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case -1:
                                // Ask for permission.  Start Settings screen.
                                // After that, execution will continue in onActivityResult.
                                Intent changeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                changeSettings.setData(Uri.parse("package:com.syrania.operamusicradio"));
                                startActivityForResult(changeSettings, 50);
                                break;

                            case -2:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * -1 means take the text color of the toolbar theme; if that theme attribute resolves to 0,
     * themeColor keeps its earlier value. The accent color is worked out from the same theme,
     * while the play, pause and stop icons and both text views are tinted with themeColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // Try to get the theme color based on the style.
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (theme != 0) {
                int theColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, theme));
                themeColor = theColor;
            }
        } else {
            themeColor = color;
        }

        themeAccentColor = themeColor;
        int accentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (accentTheme != 0) {
            int theColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, accentTheme), themeColor);
            themeAccentColor = theColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Setting a sound needs mounted external storage, a valid row, and a non-live item. Ringtones
     * also need telephony; notification and alarm sounds do not. The work is handed to
     * SetRingtoneService with the item, the playlist folder and the type, and each failure case
     * shows its own toast.
     */
    private void setAudioAsType(int index, int ringtoneType) {
        boolean mediaMounted = false;

        String externalStorageState = Environment.getExternalStorageState();
        String mediaStateMounted = Environment.MEDIA_MOUNTED;
        mediaMounted = mediaStateMounted.equals(externalStorageState);

        if (mediaMounted) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (audioItem != null) {
                    boolean livestream = audioItem.type.isLive();

                    if (livestream) {
                        String trackName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, trackName), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        // No telephony on this device.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String trackName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, trackName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist cursor first, then reads the item through the adapter; nothing plays when
     * the adapter has no item there or the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = (adapter != null) ? (PlaylistAdapter)adapter : null;
        AudioItem audioItem = (playlistAdapter != null) ? playlistAdapter.getItem(index) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next updatePlaybackUi write the new
                // track's title.
                trackTitleView = null;
                // If the service is not bound yet, the play intent is also used to bind it and the
                // connection callback refreshes the controls; otherwise they are refreshed now.
                if (!audioServiceBound) {
                    audioServiceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a skeleton playlist with the folder, modes and id but no tracks, and asks the
     * manager to expand the resource arrays, passed by resource id, into it and save the result to
     * the playlist file. The spinner runs until an EXPANDED or expansion ERROR broadcast arrives.
     */
    private void refreshPlaylist() {
        Intent service = new Intent("com.syrania.operamusicradio.Radio249849.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249849_PlaylistManager.class);
        Playlist.PlaylistExpander expander;

        expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio249849/radio_playlist_889780_740234_249849";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        Playlist playlist = expander.build();
        Radio249849_PlaylistManager.setCurrentPlaylist(playlist);

        service.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249849_track_files);
        service.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249849_track_titles);
        service.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249849_track_descriptions);
        service.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249849_track_types);
        service.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio249849_playlist.json");
        service.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        showRefreshAction();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        // Only the three RingtoneManager types used here are accepted; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // On connect the service is taken from the binder and the controls refreshed; a paused
        // service on this playlist starts the blinking time display.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            updatePlaybackUi();

            if ((audioService != null) && isPlaylistPlaying()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();

                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // An empty service gets this playlist; a matching one replaces the activity's list, so
            // both then share the service's object and its current index. A parked autoplay
            // request is served afterwards, at most once.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        // Once bound, the cache service is pointed at the shared cache file and the per-screen
        // cache file is merged into it.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio249849_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Background pass over the playlist that brings cache flags in line with the files on disk and
     * with what the service is playing. All data is reached through activity, which must be
     * assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio249849 activity;

        @Override
        protected final void onPostExecute(Object arg) {
            // The Boolean from doInBackground says whether any flag changed; the list is redrawn
            // only for a pass that changed something and was not cancelled.
            boolean refresh = ((Boolean) arg).booleanValue();

            if (!isCancelled() && refresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // wifi holds NetworkState.isStorageAvailable() and gates every file check below;
                // connected gates re-queueing downloads.
                boolean wifi = NetworkState.isStorageAvailable();
                boolean connected = NetworkState.isOnline();
                int index = 0;
                int size = 0;

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for the
                    // current one, so no row of this list is treated as current.
                    AudioItem audioItemCurrent = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    size = activity.playlist.size();

                    for (index = 0; index < size; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean thisIsCurrentItem = audioItem.isSameAs(audioItemCurrent);

                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A marked entry whose file is gone is unmarked; an unmarked
                                // DOWNLOADED entry is marked when its file exists and reset to
                                // NONE when it does not.
                                if (cacheItem.marked) {
                                    boolean available = wifi && activity.cachedFileExists(cacheItem.fileName);

                                    if (!available) {
                                        activity.audioCacheService.setMarked(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = wifi && activity.cachedFileExists(cacheItem.fileName);

                                    if (available) {
                                        activity.audioCacheService.setMarked(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    refresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads are requested again only while online, and
                                // never for live or non-downloadable items.
                                if (connected && (state == CacheItem.CacheState.QUEUED)) {
                                    // Re-queue download.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !thisIsCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }

                            // The current row's flag follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (samePlaylist && thisIsCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback flags are left
                    // untouched.
                    size = activity.playlist.size();

                    for (index = 0; index < size; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.marked) {
                                    boolean available = wifi && activity.cachedFileExists(cacheItem.fileName);

                                    if (!available) {
                                        activity.audioCacheService.setMarked(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = wifi && activity.cachedFileExists(cacheItem.fileName);

                                    if (available) {
                                        activity.audioCacheService.setMarked(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The flag is boxed because AsyncTask passes the result as an Object.
            return new Boolean(refresh);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's broadcasts for load, expand, save and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syrania.operamusicradio.Radio249849.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so the comparison is against the old
                // list: the new one is pushed to the service only if the service had no playlist
                // or was on this screen's list.
                boolean playOnLoad = false;

                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)) {
                        playOnLoad = true;
                    }
                }

                // A loaded playlist always restarts with repeat OFF and the shuffle mode from
                // getPlaylistMode, then is synced into the service, attached to the adapter and
                // saved again.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio249849_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Radio249849.this.playlist = playlist;
                    Radio249849.this.playlist.repeatMode = repeatMode;
                    Radio249849.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio249849.this.playlist);
                    updateAdapter();
                    savePlaylist();

                    if (playOnLoad) {
                        audioService.setPlaylist(Radio249849.this.playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && isPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();

                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.syrania.operamusicradio.Radio249849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is rebuilt from the resource arrays.
                refreshPlaylist();
            } else if ("com.syrania.operamusicradio.Radio249849.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, but without saving, since the expand request already asked the
                // manager to save; the spinner is hidden whether or not a playlist arrived.
                boolean playOnLoad = false;

                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)) {
                        playOnLoad = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio249849_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Radio249849.this.playlist = playlist;
                    Radio249849.this.playlist.repeatMode = repeatMode;
                    Radio249849.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio249849.this.playlist);
                    updateAdapter();

                    if (playOnLoad) {
                        audioService.setPlaylist(Radio249849.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.syrania.operamusicradio.Radio249849.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.syrania.operamusicradio.Radio249849.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only expansion errors need a visible change, hiding the spinner; loading and
                // saving errors leave the screen as is.
                String statusName = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // Loading and saving errors are ignored.
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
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
     * Updates the controls from the audio service's local broadcasts, but only while the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
                intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
                // The state arrives by enum name. Stopped resets the seek bar and time, shows
                // play, stops blinking and blanks the title unless it already reads no_track.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (Radio249849.this.statusText != null) {
                            if (!Radio249849.this.statusText.equals(Radio249849.this.getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Paused shows play and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Preparing shows the new title, switches to the pause button and resets the
                    // time to "0:00" before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Playing refreshes the controls, which also restarts the progress updater,
                    // and stops the blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }

                // Rows show per-track state, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position drives the seek bar, when present, and the formatted time
                // text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String formattedPosition = TimeFormatter.format(position);
                    setCurrentTimeText(formattedPosition);
                } else {
                    int position = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    String formattedPosition = TimeFormatter.format(position);
                    setCurrentTimeText(formattedPosition);
                }
            } else if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows no_track; while stopped, a non-empty text is
                // blanked unless the title currently reads no_track.
                if ((message == null) || (message.length() == 0)) {
                    message = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }

                setTrackTitle(message);
            } else if ("com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title with the message when one is given.
                String message = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Each tick shows or hides the time view according to indicatorVisible and then flips it, so
     * the time blinks while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                boolean visible = indicatorVisible;
                currentTimeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                indicatorVisible = !indicatorVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time from the service position, with -1 shown as "0:00", and
     * reposts itself every 1000 ms for as long as the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String formattedDuration = TimeFormatter.format(progress);
                        setCurrentTimeText(formattedDuration);
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();

                    if (progress != -1) {

                        String formattedDuration = TimeFormatter.format(progress);
                        setCurrentTimeText(formattedDuration);
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * These codes go into permissionRequestCode and are passed to requestPermissions as request
     * codes; their values match the context-menu group ids 1 to 3 for ringtone, notification and
     * alarm.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;
}
